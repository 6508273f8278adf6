/*
 * Fetches the OES proxy user's name and password from a local service on loopback port 10507 and
 * returns them as an AppCredential. getOESProxyUserCredentials calls getCASAUserDetails, which
 * calls decryptUserNamePassword to run the socket exchange. That exchange sends a request byte and
 * reads a length-prefixed reply. The reply is rebuilt as a hex string, decoded back to bytes and
 * AES-decrypted by decryptAES. The decrypted text is split on spaces into name and password, and
 * any failure along the path is logged and becomes a null result rather than an exception.
 */
package com.norberen.service.iprint.auth.common.config;

import com.norberen.service.iprint.auth.common.GlobalSettings;
import com.norberen.service.iprint.auth.common.ldap.Constants;
import com.norberen.service.iprint.auth.common.util.CryptoUtils;
import com.norberen.service.iprint.auth.common.util.Utils;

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

	private static final String hostName = "127.0.0.1";
	private static final int CASA_SERVICE_PORT = 10507;
	/**
	 * Protocol bytes: REQUEST_USERNAME opens the exchange, and EOT_USERCREDS is sent back once the
	 * reply has been read.
	 */
	private static final byte REQUEST_USERNAME = 0x01;
	private static final byte EOT_USERCREDS = 0x04;
	/**
	 * Its UTF-8 bytes are used directly as the AES key in decryptAES, so their length must be a
	 * size AES accepts or Cipher.init throws InvalidKeyException.
	 */
	private static final String SALT = "d3fa4lt_k6yT1M3=M0N3Y";

	public AppCredential getOESProxyUserCredentials() {

		try {
			HashMap<String, String> casaUser = getCASAUserDetails();
			if (casaUser != null) {
				// The host part of the credential is the local host name, not the loopback address
				// used to fetch it.
				return new AppCredential(casaUser.get(Constants.USERNAME), casaUser.get(Constants.PASSWORD), GlobalSettings.getLocalHostName());
			} else { 
				logger.warn("Error getting oes proxy user !!!!");
			}
		} catch (Exception ex) {
			logger.error("Exception while getting OES proxy credentials ",ex);
		}
		// Null covers both a failed lookup and any exception, so callers must check for it.
		return null;
	}

	private HashMap<String, String> getCASAUserDetails() {
    	try {
	    	HashMap<String, String> casaUserDetails = new HashMap<String, String>();
	    	String casaCreds = decryptUserNamePassword();
	    	if (casaCreds == null) {
	    		return null;
	    	}
	    	
			// Only the first two space-separated tokens are used and any further ones are ignored;
			// with fewer than two, nextToken throws NoSuchElementException, which the catch below
			// turns into null.
			StringTokenizer token = new StringTokenizer(casaCreds, " ");
    		casaUserDetails.put(Constants.USERNAME, token.nextToken());
    		casaUserDetails.put(Constants.PASSWORD, token.nextToken());    			
    		return casaUserDetails;
		} catch (Exception e) {
			logger.warn("Error getting casa creds " +e.getMessage());
			return null;
		}
	}
	
	
	private String decryptUserNamePassword() throws Exception {
	
		Socket echoSocket = null;
        InputStream in = null;
        OutputStream out = null;     
        StringBuilder builder = new StringBuilder();
        
        try {    	
			echoSocket = new Socket(hostName, CASA_SERVICE_PORT);
	        out= echoSocket.getOutputStream();
	        
            // A single request byte starts the exchange; the service answers with a length byte
            // followed by the payload.
            out.write(REQUEST_USERNAME);
	            
            byte[] fromCASA = new byte[1024];
            String hexValue = null;
            builder = new StringBuilder();
            
            in = echoSocket.getInputStream();

           // read the first byte as a length of  data that needed to read
            DataInputStream dis = new DataInputStream(in);
            // The length byte counts itself, so the loop reads lengthOfInput - 1 payload bytes: a
            // length of 5 reads 4 bytes, and a length of 0 or 1 reads nothing.
            int lengthOfInput = dis.readUnsignedByte();

            for (int i=1; i < lengthOfInput; i++) {
            	try {
            		int byteOverStream = dis.readUnsignedByte();
            		hexValue = Integer.toHexString(byteOverStream);
            		// Pads each byte to two hex digits so decodeHex can pair them back up: 0x0a
            		// gives "a" from toHexString and is written as "0a".
            		if (hexValue.length() == 1) {
            			builder.append("0");
            			builder.append(hexValue);
            		} else  {
            			builder.append(hexValue);
            		}	
            	} catch (Exception e) {
            		throw e;
            	}
            }

            try {
            	// The hex round trip only restores the raw bytes read from the socket before they
            	// are decrypted.
            	fromCASA = Hex.decodeHex(builder.toString().toCharArray());
            	return decryptAES(fromCASA);
            } catch (DecoderException e) {
            	logger.warn("could not decode casa input ");
            } finally {	
	            // Once the payload has been read, the end byte is sent whether decryption returns,
	            // throws, or the hex decode fails, and before the socket is closed.
	            out.write(EOT_USERCREDS);
            }
        } catch (IOException | GeneralSecurityException e) {
        	throw e;
        }  finally {
	        Utils.closeIOStream(out);
	        Utils.closeIOStream(in);
	        if (echoSocket != null) {
	        	try {
	        		echoSocket.close();
	        	} catch (Exception e2) {
	        	}
	        }
        }  

        // Reached only when hex decoding fails; the caller treats null as no credentials.
        return null;
	}


	String decryptAES(byte[] encryptedPassword) throws GeneralSecurityException {
		try {
			byte[] key = CryptoUtils.getUTF8Bytes(SALT);
		 	// The IV is 16 bytes, matching the AES block size, and its elements are left at their
		 	// default value.
		 	byte[] iv = new byte[16];
			SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
			IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
			
			String transform = "AES/CBC/PKCS5Padding";
			javax.crypto.Cipher decryptCipher = javax.crypto.Cipher.getInstance(transform);
		
			decryptCipher.init(javax.crypto.Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec);
			// doFinal checks and strips the PKCS5 padding; the plain bytes become text in the
			// platform default charset.
			return (new String(decryptCipher.doFinal(encryptedPassword)));
		
		} catch (IllegalBlockSizeException | BadPaddingException | InvalidKeyException | InvalidAlgorithmParameterException | NoSuchAlgorithmException | NoSuchPaddingException e) {
			throw (e);
		}
	}
}
