package com.norberen.service.iprint.auth.common.util;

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
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.ArrayUtils;

public class CryptoUtils {
	// CHECKSTYLE: OFF - disable External libraries must have a logger
	// The first 16 characters are used as the AES key, and as the IV of CBC and of GCM values stored without a nonce
	private static final String SALT = "REPLACE_WITH_SECRET_KEY";
	// AES/GCM values are stored as a random nonce of this length followed by the cipher text.
	private static final int GCM_NONCE_LENGTH = 12;
	private static final SecureRandom random = new SecureRandom();
	//CHECKSTYLE: OFF
	// Additional authenticated data for AES/GCM.
	private static final String hexAuthTag = "81cc70c88bfd46e3bdd71ea9507581c9";
	private static final byte[] aadAuthTag = Base64.decodeBase64(hexAuthTag);
	//CHECKSTYLE:ON 

	// CHECKSTYLE: ON - enable External libraries must have a logger
	//CHECKSTYLE:OFF
	/**
	 * Overriding default constructor.
	 */
		
	//CHECKSTYLE:ON
	private CryptoUtils() {
		//CHECKSTYLE:OFF
		// Overriding default constructor
		//CHECKSTYLE:ON
	}

	public static byte[] encryptBase64(final byte[] plainBytes) {
		byte[] salt = new byte[16];
		Random rand = new Random(new Date().getTime());
		rand.nextBytes(salt);

		return (Base64.encodeBase64String(salt) + Base64.encodeBase64String(plainBytes)).getBytes();
	}

	public static byte[] decryptBase64(final byte[] encodedBytes) {
		if (encodedBytes != null) {
			String encodedString = new String(encodedBytes);

			if (encodedString.length() > 24) {
				return new String(Base64.decodeBase64(encodedString.substring(24))).getBytes();
			}
		}
		return null;
	}

	public static byte[] encryptAES(final byte[] plainBytes) throws NoSuchAlgorithmException, NoSuchPaddingException,
			InvalidKeyException, BadPaddingException, IllegalBlockSizeException, InvalidAlgorithmParameterException {
		try {
			return encryptAES_GCM(plainBytes);
		} catch (Exception ex) {
			throw ex;
		}
	}

	public static byte[] decryptAES(final byte[] encryptedBytes) throws BadPaddingException, IllegalBlockSizeException,
			NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException {
		try {
			return decryptAES_GCM(encryptedBytes);
		} catch (Exception ex) {
			try {
				return decryptAES_CBC(encryptedBytes);
			} catch (Exception ex2) {
				throw ex2;
			}
		}
	}

	public static String encrypt(final String strToEncrypt) throws Exception {
		return Base64.encodeBase64String(encryptAES(strToEncrypt.getBytes("UTF-8")));
	}

	public static String decrypt(final String strToDecrypt) throws Exception {
		return new String(decryptAES(Base64.decodeBase64(strToDecrypt)));
	}

	public static byte[] getUTF8Bytes(final String input) {
		return input.substring(0, 16).getBytes(StandardCharsets.UTF_8);
	}

	public static byte[] decryptAES_CBC(final byte[] encodedBytes) throws BadPaddingException,
			IllegalBlockSizeException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
			InvalidAlgorithmParameterException {
		SecretKeySpec secretKeySpec = new SecretKeySpec(getUTF8Bytes(SALT), "AES");
		IvParameterSpec ivParameterSpec = new IvParameterSpec(getUTF8Bytes(SALT));

		//CHECKSTYLE:OFF
		// false alert
		//CHECKSTYLE:ON
		String transform = "AES/CBC/PKCS5Padding";
		Cipher decryptCipher = Cipher.getInstance(transform);
		decryptCipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec);
		return decryptCipher.doFinal(encodedBytes);
	}

	public static byte[] encryptAES_GCM(final byte[] plainBytes)
			throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, BadPaddingException,
			IllegalBlockSizeException, InvalidAlgorithmParameterException {
		SecretKeySpec secretKeySpec = new SecretKeySpec(getUTF8Bytes(SALT), "AES");
		byte[] nonce = new byte[GCM_NONCE_LENGTH];
		random.nextBytes(nonce);
		GCMParameterSpec gcmSpec = new GCMParameterSpec(128, nonce);

		//CHECKSTYLE:OFF
		// false alert
		//CHECKSTYLE:ON
		String transform = "AES/GCM/NoPadding";
		Cipher encryptCipher = Cipher.getInstance(transform);
		encryptCipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, gcmSpec);
		encryptCipher.updateAAD(aadAuthTag);
		return ArrayUtils.addAll(nonce, encryptCipher.doFinal(plainBytes));
	}

	public static byte[] decryptAES_GCM(final byte[] encodedBytes) throws BadPaddingException,
			IllegalBlockSizeException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException {
		SecretKeySpec secretKeySpec = new SecretKeySpec(getUTF8Bytes(SALT), "AES");
		GCMParameterSpec gcmSpec = new GCMParameterSpec(128, getUTF8Bytes(SALT));
		
		//CHECKSTYLE:OFF
		// false alert
		//CHECKSTYLE:ON
		String transform = "AES/GCM/NoPadding";
		Cipher decryptCipher = Cipher.getInstance(transform);
		try {
			decryptCipher.init(Cipher.DECRYPT_MODE, secretKeySpec, new GCMParameterSpec(128, encodedBytes, 0, GCM_NONCE_LENGTH));
			decryptCipher.updateAAD(aadAuthTag);
			return decryptCipher.doFinal(encodedBytes, GCM_NONCE_LENGTH, encodedBytes.length - GCM_NONCE_LENGTH);
		} catch (Exception ex) {
			// Not a value with its nonce in front: one stored without a nonce is read with the fixed IV below.
		}
		decryptCipher.init(Cipher.DECRYPT_MODE, secretKeySpec, gcmSpec);
		decryptCipher.updateAAD(aadAuthTag);
		return decryptCipher.doFinal(encodedBytes);
	}
	
	// CHECKSTYLE: ON - enable External libraries must have a logger
}
