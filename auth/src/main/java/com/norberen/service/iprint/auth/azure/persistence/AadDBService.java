/*
 * Stores and reads Azure OAuth2 app records through OAuth2AppRepository. The client secret is
 * encrypted before it is saved, and callers get it back decrypted. Both read methods decrypt
 * whatever the repository returns. Create and update both run through createAadOAuth2App, which
 * merges the caller's object onto any stored app so that the stored database id, id, name, type,
 * redirect URI and scope are kept. It then encrypts, saves and decrypts the saved result. Crypto
 * failures are logged and swallowed, which leaves the secret as it was.
 */
package com.norberen.service.iprint.auth.azure.persistence;

import com.norberen.service.iprint.auth.azure.persistence.model.OAuth2App;
import com.norberen.service.iprint.auth.common.util.CryptoUtils;

import java.util.UUID;

import javax.persistence.EntityNotFoundException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service("aadDBService")
public class AadDBService {
    protected static Logger logger = LoggerFactory.getLogger(AadDBService.class);

    /**
     * These defaults are applied only when no app is stored yet; later saves keep the stored
     * values instead.
     */
    private static final String DB_OAUTH_APP_NAME = "iPrintAadApp";
    private static final String DB_OAUTH_APP_TYPE = "azure";
    private static final String DB_OAUTH_REDIRECT_URI = "http://localhost/iprintauth/aad/auth";
    private static final String DB_OAUTH_APP_SCOPE = "openid";

    private final OAuth2AppRepository oAuth2AppRepository;

    public AadDBService(OAuth2AppRepository oAuth2AppRepository) {
        this.oAuth2AppRepository = oAuth2AppRepository;
    }

    /**
     * Returns null when the repository finds no app. Otherwise the returned object carries the
     * decrypted secret, or the stored value if decryption failed.
     */
    public OAuth2App getAadOAuth2App() {
        OAuth2App oAuth2App = oAuth2AppRepository.findLatest();
        if (oAuth2App != null)
            decrypt(oAuth2App);
        return oAuth2App;
    }

    public OAuth2App getAadOAuth2App(String id) {
        OAuth2App oAuth2App = oAuth2AppRepository.findById(id);
        if (oAuth2App != null)
            decrypt(oAuth2App);
        return oAuth2App;
    }

    /**
     * The caller's object is mutated and saved, so the client secret and any fields not
     * overwritten below come from the caller.
     */
    public OAuth2App createAadOAuth2App(OAuth2App oAuth2App_new) {
        //Get current OAuth2App in db.
        OAuth2App oAuth2App_current = null;
        if (StringUtils.isEmpty(oAuth2App_new.getId()))
            oAuth2App_new.setId(UUID.randomUUID().toString()); //id can be random.
        else
            //Use the stored app with the given id if it still exists.
            oAuth2App_current = oAuth2AppRepository.findById(oAuth2App_new.getId());
        // The lookup falls back to the latest app both for a fresh random id and for a given id
        // with no match. An unknown id therefore still updates an existing app whenever one is
        // stored.
        if (oAuth2App_current == null)
            oAuth2App_current = oAuth2AppRepository.findLatest();

        if (oAuth2App_current != null) {
            //Account already in db, need to preserve important params
            decrypt(oAuth2App_current);

            // The rId is copied so the save targets the stored record. The id is copied too, which
            // replaces any random id generated above with the stored one.
            oAuth2App_new.setrId(oAuth2App_current.getrId()); //db id
            oAuth2App_new.setId(oAuth2App_current.getId());
            oAuth2App_new.setAppName(oAuth2App_current.getAppName());
            oAuth2App_new.setType(oAuth2App_current.getType());
            oAuth2App_new.setRedirectUri(oAuth2App_current.getRedirectUri());
            oAuth2App_new.setScope(oAuth2App_current.getScope());

        } else {
            //first time.
            oAuth2App_new.setAppName(DB_OAUTH_APP_NAME);
            oAuth2App_new.setType(DB_OAUTH_APP_TYPE);
            oAuth2App_new.setRedirectUri(DB_OAUTH_REDIRECT_URI);
            oAuth2App_new.setScope(DB_OAUTH_APP_SCOPE);
        }

        //encrypt secret
        encrypt(oAuth2App_new);

        // The secret is encrypted just before the save, and the saved copy is then decrypted for
        // the caller.
        OAuth2App oAuth2App = oAuth2AppRepository.saveAndGet(oAuth2App_new);
        decrypt(oAuth2App);
        return oAuth2App;
    }

    /**
     * Works as a create with the given id forced on, so an id with no match falls back to the
     * latest stored app rather than failing.
     */
    public OAuth2App updateAadOAuth2App(final String id, final OAuth2App oAuth2App_up) {
        oAuth2App_up.setId(id); //create looks up the stored app by this id
        return createAadOAuth2App(oAuth2App_up);
    }

    /**
     * Throws EntityNotFoundException and deletes nothing when no app has the given id.
     */
    public void deleteAadOAuth2App(String id) throws Exception {
        OAuth2App oAuth2App = oAuth2AppRepository.findById(id);
        if (oAuth2App != null) {
            oAuth2AppRepository.delete(oAuth2App);
        } else {
            String errMsg = "Delete failed. OAuth2App not found with id: " + id;
            logger.error(errMsg);
            throw new EntityNotFoundException("OAuth2App delete failed. OAuth2App not found with id: " + id);
        }
    }

    /**
     * On failure the error is only logged, the secret keeps its previous value, and the caller
     * carries on.
     */
    private void encrypt(OAuth2App oAuth2App) {
        if (oAuth2App != null) {
            try {
                oAuth2App.setClientSecret(CryptoUtils.encrypt(oAuth2App.getClientSecret()));
            } catch (Exception ex) {
                logger.error("Exception while encrypting OAuth2App", ex);
            }
        }
    }

    /**
     * Failures are logged and not rethrown, so readers then receive the secret exactly as stored.
     */
    private void decrypt(OAuth2App oAuth2App) {
        if (oAuth2App != null) {
            try {
                oAuth2App.setClientSecret(CryptoUtils.decrypt(oAuth2App.getClientSecret()));
            } catch (Exception ex) {
                logger.error("Exception while decrypting OAuth2App", ex);
            }
        }
    }
}
