package com.norberen.service.iprint.auth.azure.common;

import com.google.common.hash.HashCode;
import com.google.common.hash.HashFunction;
import com.google.common.hash.Hashing;

import jakarta.annotation.PostConstruct;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.Cache;
import org.springframework.cache.CacheManager;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.stereotype.Component;

/**
 * Wraps the request_cache and token_cache Spring caches. Entries are keyed by the SHA-256 hex of
 * the given value. EnableCaching brings in Spring Boot's cache manager, which makes each cache when
 * it is first asked for.
 */
@EnableCaching
@Component("cacheHelper")
public class CacheHelper {
    protected static final Logger logger = LoggerFactory.getLogger(CacheHelper.class);

    private static final String REQUEST_CACHE = "request_cache";
    private static final String TOKEN_CACHE = "token_cache";

    @Autowired
    CacheManager cacheManager;
    private Cache requestCache;
    private Cache tokenCache;

    /**
     * Runs after injection. Both cache names must exist in the CacheManager for the later calls to
     * work.
     */
    @PostConstruct
    private void Init() {
        requestCache =  cacheManager.getCache(REQUEST_CACHE);
        tokenCache =  cacheManager.getCache(TOKEN_CACHE);
    }

    /**
     * Returns the hashed key for callers to keep instead of the token. Saving the same token twice
     * gives the same key and overwrites the entry.
     */
    public String saveToken(String token) {
        String cacheKey = getCacheKey(token);
        tokenCache.put(cacheKey, token);

        return cacheKey;
    }

    public String getCachedToken(String cacheKey) {
        return tokenCache.get(cacheKey, String.class);
    }

    public void removeToken(String cacheKey) {
        tokenCache.evict(cacheKey);
    }

    /**
     * Keyed by the hash of state, so get and remove must be given the same state value.
     */
    public void saveRequestData(String state, HashMap<String, Object> requestData) {
        String cacheKey = getCacheKey(state);
        requestCache.put(cacheKey, requestData);
    }

    public HashMap<String, Object> getRequestData(String state) {
        String cacheKey = getCacheKey(state);

        // Returns null when nothing is stored for this state.
        HashMap<String, Object> requestData = requestCache.get(cacheKey, HashMap.class);

        return requestData;
    }

    public void removeRequestData(String state) {
        String cacheKey = getCacheKey(state);
        requestCache.evict(cacheKey);
    }

    /**
     * Always returns 64 lowercase hex characters for any input. A null key fails.
     */
    public String getCacheKey(String key) {
        // Get the SHA-256 hash function
        HashFunction hashFunction = Hashing.sha256();

        // Hash the input string using the SHA-256 hashing algorithm
        HashCode hashCode = hashFunction.hashString(key, StandardCharsets.UTF_8);

        // Get the hexadecimal representation of the hash value
        String hashHex = hashCode.toString();

        return hashHex;
    }

}
