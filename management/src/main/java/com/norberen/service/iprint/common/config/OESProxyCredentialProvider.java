/*
 * Gets the proxy user's name and password from a local service on the loopback address at
 * CASA_SERVICE_PORT. getOESProxyUserCredentials calls getCASAUserDetails, which calls
 * decryptUserNamePassword, and that calls decryptAES. The exchange sends one request byte and
 * reads a length-prefixed reply. The reply is turned into hex text and back into bytes, decrypted
 * with AES/CBC, and split on a space into user name and password. Errors in the lower steps are
 * logged or rethrown, and getOESProxyUserCredentials returns null after logging them, which
 * CredentialStoreService turns into a ConfigurationException.
 */
package com.norberen.service.iprint.common.config;

import com.norberen.service.iprint.common.GlobalSettings;
import com.norberen.service.iprint.common.util.CryptoUtils;
import com.norberen.service.iprint.common.util.Utils;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.StringTokenizer;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component("oesProxyCredentialProvider")
public class OESProxyCredentialProvider {
    protected static Logger logger = LoggerFactory.getLogger(OESProxyCredentialProvider.class);
    private final static String hostName = "127.0.0.1";
    private final static int CASA_SERVICE_PORT = 10507;

    private static final byte REQUEST_USERNAME = 0x01;               // asks for the stored credentials
    private static final byte EOT_USERCREDS = 0x04;

    private static final String SALT = "CASA_AES_KEY_PLACEHOLDER";

    /**
     * Returns null on any failure; the host name comes from a reverse lookup of the local address.
     */
    public AppCredential getOESProxyUserCredentials() {
        try {
            HashMap<String, String> casaUser = getCASAUserDetails();
            if (casaUser != null) {
                // These keys must match the ones put in getCASAUserDetails.
                return new AppCredential(casaUser.get("userName"), casaUser.get("passWord"),
                        GlobalSettings.getLocalHostName());
            }
            logger.warn("Error getting oes proxy user !!!!");
        } catch (Exception ex) {
            logger.error("Exception while getting OES proxy credentials ", ex);
        }
        return null;
    }

    /**
     * Reads the proxy user name and password from the local CASA service.
     *
     * @return map with "userName" and "passWord", or null on failure
     */
    private HashMap<String, String> getCASAUserDetails() {
        try {
            HashMap<String, String> casaUserDetails = new HashMap<String, String>();
            String casaCreds = decryptUserNamePassword();
            if (casaCreds == null)
                return null;
            // The first token is the user name and the second is the password; any later tokens
            // are ignored. With fewer than two tokens, nextToken throws and the catch below
            // returns null.
            StringTokenizer tokenize = new StringTokenizer(casaCreds, " ");
            casaUserDetails.put("userName", tokenize.nextToken());
            casaUserDetails.put("passWord", tokenize.nextToken());
            return casaUserDetails;
        } catch (Exception e) {
            logger.warn("Error getting casa creds " + e.getMessage());

        }
        return null;

    }

    /**
     * Connects, writes REQUEST_USERNAME, reads the reply, then writes EOT_USERCREDS. Returns the
     * decrypted text, or null if the hex could not be decoded.
     */
    private String decryptUserNamePassword() throws Exception {
        Socket echoSocket = null;
        InputStream in = null;
        OutputStream out = null;
        byte[] fromCASA;

        try {
            echoSocket = new Socket(hostName, CASA_SERVICE_PORT);
            out = echoSocket.getOutputStream();
            out.write(REQUEST_USERNAME);

            fromCASA = new byte[1024];
            StringBuilder builder = new StringBuilder();
            int byteOverStream;
            in = echoSocket.getInputStream();
            DataInputStream dis = new DataInputStream(in);

            // first byte is the length of the reply, the rest is the encrypted payload
            int lengthOfInput = dis.readUnsignedByte();
            // The loop starts at 1, so the length byte counts itself. For example, a length of 17
            // reads 16 payload bytes.
            for (int i = 1; i < lengthOfInput; i++) {
                try {
                    byteOverStream = dis.readUnsignedByte();
                    String hexValue = Integer.toHexString(byteOverStream);
                    // Pads single-digit hex values so every byte takes two characters; for
                    // example, 0x0a becomes "0a" and decodeHex stays aligned.
                    if (hexValue.length() == 1) {
                        builder.append("0");
                        builder.append(hexValue);
                    } else {
                        builder.append(hexValue);
                    }
                } catch (Exception e) {
                    throw e;
                }
            }
            try {
                fromCASA = Hex.decodeHex(builder.toString().toCharArray());
                return decryptAES(fromCASA);
            } catch (DecoderException e) {
                logger.warn("could not decode casa input ");
            } finally {
                // Runs whether decryption succeeded or a DecoderException was logged, and before
                // the outer finally closes the stream.
                out.write(EOT_USERCREDS);
            }
        } catch (IOException | GeneralSecurityException e) {
            // IO and crypto errors propagate to getCASAUserDetails, which logs them and returns
            // null.
            throw e;
        } finally {
            Utils.closeIOStream(out);
            Utils.closeIOStream(in);
            if (echoSocket != null) {
                try {
                    echoSocket.close();
                } catch (Exception e) {

                }
            }
        }
        // Reached only after a DecoderException.
        return null;
    }

    String decryptAES(byte[] encryptedPassword) throws GeneralSecurityException {
        try {
            // The UTF-8 bytes of SALT serve directly as the key, so their length must be a valid
            // AES key size, or init throws InvalidKeyException.
            byte[] key = CryptoUtils.getUTF8Bytes(SALT);
            // A fixed IV the size of one AES block, as CBC mode requires.
            byte[] iv = new byte[16];
            SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
            IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
            String transform = "AES/CBC/PKCS5Padding";
            Cipher decryptCipher = Cipher.getInstance(transform);
            decryptCipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec);
            // The plaintext is decoded with the platform default charset.
            return new String(decryptCipher.doFinal(encryptedPassword));
        } catch (IllegalBlockSizeException | BadPaddingException | InvalidKeyException | InvalidAlgorithmParameterException | NoSuchAlgorithmException
                | NoSuchPaddingException e) {
            throw e;
        }
    }
}
