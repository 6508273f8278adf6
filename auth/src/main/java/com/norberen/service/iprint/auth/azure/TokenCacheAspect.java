package com.norberen.service.iprint.auth.azure;

import com.norberen.service.iprint.auth.common.util.Utils;
import com.microsoft.aad.msal4j.ITokenCacheAccessAspect;
import com.microsoft.aad.msal4j.ITokenCacheAccessContext;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MSAL features an interface called ITokenCacheAccessAspect, which can be used
 * to implement a serialization mechanism for the token cache. This also ensures
 * that the token cache can be steered towards a shared cache location, should
 * multiple client applications in the same system (private desktop or a web
 * server) each obtain tokens on behalf of the same user.
 */
public class TokenCacheAspect implements ITokenCacheAccessAspect {
    protected static final Logger logger = LoggerFactory.getLogger(TokenCacheAspect.class);

    private String cacheFilePath;
    private String data;

    /**
     * The file is read only once, here. Later deserializations use the in-memory copy. A missing
     * or unreadable file yields an empty string.
     */
    public TokenCacheAspect(String filePath) {
        data = readDataFromFile(filePath);
        cacheFilePath = filePath;
    }

    @Override
    public void beforeCacheAccess(ITokenCacheAccessContext iTokenCacheAccessContext) {
        // Both callbacks lock on this instance, so a deserialize never runs while the data field
        // is being replaced.
        synchronized (this) {
            iTokenCacheAccessContext.tokenCache().deserialize(data);
        }
    }

    @Override
    public void afterCacheAccess(ITokenCacheAccessContext iTokenCacheAccessContext) {
        // The file is written only when MSAL reports a change. The in-memory copy is replaced even
        // if the file write then fails, and that failure is only logged.
        if (iTokenCacheAccessContext.hasCacheChanged()) {
            synchronized (this) {
                data = iTokenCacheAccessContext.tokenCache().serialize();
                FileOutputStream cacheFile = null;
                try {
                    cacheFile = new FileOutputStream(cacheFilePath);
                    // getBytes uses the platform default charset, as does new String(bytes) when
                    // the file is read back.
                    cacheFile.write(data.getBytes());

                } catch (Exception ex) {
                    logger.error("Error writing data to cache file: " + ex.getMessage());
                } finally {
                    Utils.closeIOStream(cacheFile);
                }
            }
        }
    }

    /**
     * Returns an empty string rather than null on any failure.
     */
    private String readDataFromFile(String cache_file_path) {
        String cacheData = "";
        try {
            File f = new File(cache_file_path);
            if (f.exists()) {
                Path fPath = Paths.get(cache_file_path);
                cacheData = new String(Files.readAllBytes(fPath));
            } else {
                cacheData = "";
            }
        } catch (Exception ex) {
            logger.error("Error reading data from cache file: " + ex.getMessage());
        }

        return cacheData;
    }
}
