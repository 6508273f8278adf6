package com.norberen.service.iprint.common.util;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Date;
import java.util.Random;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.ArrayUtils;

/**
 * Utils for encrypt and decrypt strings.
 *
 */
public class CryptoUtils {
    // the secret key needs to be consistent
    private static final String SALT = "PLACEHOLDER_SECRET_KEY"; 
    
    // additional authenticated data used for encryption and decryption
    private static final String hexAuthTag = "81cc70c88bfd46e3bdd71ea9507581c9";
    private static final byte[] aadAuthTag = Base64.decodeBase64(hexAuthTag);
    
    private CryptoUtils() {
    }
    
    /**
     * Base64 encoding cipher test function without using SALT    
     * @param plainText  : bytes to encode
     * @return Base64 encoded random 16 byte salt followed by the Base64 encoded bytes
     */
    public static byte[] encryptBase64(byte[] plainText) 
    {
        byte[]  salt = new byte[16];
        Random r = new Random( (new Date()).getTime() );
        r.nextBytes(salt);
        
        String newBase64EncString = org.apache.commons.codec.binary.Base64.encodeBase64String(salt)
        + org.apache.commons.codec.binary.Base64.encodeBase64String( plainText );
        return newBase64EncString.getBytes();
    }

    /**
     * Base64 decoding cipher test function without using SALT  
     * @param encryptedText  : Base64 encoded bytes
     * @return decoded bytes, or null if the input is null or not longer than the encoded salt
     */
    public static byte[] decryptBase64(byte[] encryptedText) 
    {
        if (encryptedText != null) {
            // First remove the Base64 Encoded SALT
            String strBase64EncEncodedMsg = new String( encryptedText );
            // length of salt in base 64 encoded string is 24
            if (strBase64EncEncodedMsg.length() > 24 )
            {
                strBase64EncEncodedMsg = strBase64EncEncodedMsg.substring(24);
                return new String ( org.apache.commons.codec.binary.Base64.decodeBase64(strBase64EncEncodedMsg)).getBytes();
            }
        }
        
        return null;
    }
    
    /**
     * Main function used to encrypt, using AES/GCM with a key made from the first 16 characters of the salt
     * 
     * @param plainText byte array to be encrypted
     * @return a random nonce followed by the encoded bytes
     * @throws InvalidAlgorithmParameterException 
     * @throws IllegalBlockSizeException 
     * @throws BadPaddingException 
     * @throws InvalidKeyException 
     * @throws NoSuchPaddingException 
     * @throws NoSuchAlgorithmException 
     */
    public static byte[] encryptAES(byte[] plainText) 
            throws NoSuchAlgorithmException, 
                   NoSuchPaddingException, 
                   InvalidKeyException, 
                   BadPaddingException, 
                   IllegalBlockSizeException, 
                   InvalidAlgorithmParameterException {
        try {
            return encryptAES_GCM(plainText);
        } catch ( Exception ex ) {
            throw ex ;
        }
    }
    
    /**
     * Decrypts bytes encrypted by {@link #encryptAES(byte[])}
     * 
     * @param encryptedText: encrypted bytes
     * @return decrypted byte array
     * @throws InvalidAlgorithmParameterException 
     * @throws IllegalBlockSizeException 
     * @throws BadPaddingException 
     * @throws InvalidKeyException 
     * @throws NoSuchPaddingException 
     * @throws NoSuchAlgorithmException 
     */
    public static byte[] decryptAES(byte[] encryptedText) 
            throws BadPaddingException, 
                   IllegalBlockSizeException, 
                   NoSuchAlgorithmException, 
                   NoSuchPaddingException, 
                   InvalidKeyException, 
                   InvalidAlgorithmParameterException 
    { 
        try {
            return decryptAES_GCM(encryptedText);
        } catch ( Exception ex ) {
            throw ex;
        }

    }
    
    public static String encrypt(String strToEncrypt) throws Exception {
        return Base64.encodeBase64String(  encryptAES( strToEncrypt.getBytes("UTF-8"))  );
    }
    
    public static String decrypt(String strToDecrypt) throws Exception {
        return new String( decryptAES( Base64.decodeBase64(strToDecrypt) ) );
    }
    
    public static byte[] getUTF8Bytes(String input) 
    {
        return input.substring(0, 16).getBytes(StandardCharsets.UTF_8);
    }
    private static final String ENCRYPT_ALGO = "AES/GCM/NoPadding";
    private static final int TAG_LENGTH_BIT = 128;
    private static final int NONCE_LENGTH = 12;
    private static final SecureRandom random = new SecureRandom();
    public static byte[] encryptAES_GCM(byte[] plainText) throws NoSuchAlgorithmException, 
    NoSuchPaddingException, 
    InvalidKeyException, 
    BadPaddingException, 
    IllegalBlockSizeException, 
    InvalidAlgorithmParameterException { 
        SecretKeySpec key = new SecretKeySpec(getUTF8Bytes( SALT ), "AES");
        byte[] nonce = new byte[NONCE_LENGTH];
        random.nextBytes(nonce);
        GCMParameterSpec spec = new GCMParameterSpec(TAG_LENGTH_BIT, nonce);
        
        Cipher cipher = Cipher.getInstance(ENCRYPT_ALGO);

        cipher.init(Cipher.ENCRYPT_MODE, key, spec);
        cipher.updateAAD(aadAuthTag);

        return ArrayUtils.addAll(nonce, cipher.doFinal(plainText));

    }

    public static byte[] decryptAES_GCM(byte[] encodedBytes) throws BadPaddingException, 
        IllegalBlockSizeException, 
         NoSuchAlgorithmException, 
         NoSuchPaddingException, 
         InvalidKeyException, 
         InvalidAlgorithmParameterException { 
        
         SecretKeySpec key = new SecretKeySpec(getUTF8Bytes( SALT ), "AES");
         GCMParameterSpec spec = new GCMParameterSpec(TAG_LENGTH_BIT, getUTF8Bytes( SALT ));
         Cipher cipher = Cipher.getInstance(ENCRYPT_ALGO);
         try {
             cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_LENGTH_BIT, encodedBytes, 0, NONCE_LENGTH));
             cipher.updateAAD(aadAuthTag);
             return cipher.doFinal(encodedBytes, NONCE_LENGTH, encodedBytes.length - NONCE_LENGTH);
         } catch ( Exception ex ) {
             // not a value with its nonce in front: one stored without a nonce is read with the fixed nonce below
         }
         
         cipher.init(Cipher.DECRYPT_MODE, key, spec);
         cipher.updateAAD(aadAuthTag);
         
         return cipher.doFinal(encodedBytes);
    }
    
}
