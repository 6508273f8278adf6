package com.norberen.service.iprint.common.config;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import org.apache.commons.codec.binary.Base64InputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CredStoreUtils
{
	private static Logger log = LoggerFactory.getLogger( CredStoreUtils.class );
	private static final String CREDENTIALS_FILE = "/etc/opt/novell/iprintmobile/conf/credstore.conf";
	public static final String EDIR_ADMIN_USERNAME = "edir.username";
	public static final String EDIR_ADMIN_PASSWORD = "edir.password";
	public static final String EDIR_HOST_NAME = "edir.hostname";
	public static final String EDIR_PORT = "edir.port";
	private static CredStoreUtils credStoreInstance = null;
	private Properties properties;

	private CredStoreUtils()
	{
	}

	/**
	 * Synchronized so the file is read only once. Later changes to the file are not seen by this
	 * process.
	 */
	public static synchronized CredStoreUtils getInstance()
	{
		if ( credStoreInstance == null )
		{
			log.debug( "Loading Credstore configuration." );
			credStoreInstance = new CredStoreUtils();
			credStoreInstance.properties = credStoreInstance.loadCredStore();
		}

		return credStoreInstance;
	}

	/**
	 * Returns null when nothing was loaded. EDIR_PORT is not read here.
	 */
	public AppCredential getCredStoreCredentials()
	{
		if( isValid() )
		{
			AppCredential appCredential = new AppCredential();
			appCredential.setUsername( getValue( CredStoreUtils.EDIR_ADMIN_USERNAME ) );
			appCredential.setPassword( getValue( CredStoreUtils.EDIR_ADMIN_PASSWORD ) );
			appCredential.setHostname( getValue( CredStoreUtils.EDIR_HOST_NAME ) );

			return appCredential;
		}

		return null;
	}
	/**
	 * Test the validity of this credential store object by simply seeing if it has some properties loaded
	 * into it
	 * 
	 * @return true if any properties were loaded
	 */
	public boolean isValid()
	{
		return properties.size() > 0;
	}

	/**
	 * Get the value for key
	 * 
	 * @param key
	 *            - EDIR_ADMIN_USERNAME, EDIR_ADMIN_PASSWORD, EDIR_HOST_NAME, EDIR_PORT, etc
	 * @return the value for the key in the configuration file
	 */
	public String getValue( String key )
	{
		// A null key returns null instead of throwing, as Properties.getProperty would.
		if ( key != null )
			return properties.getProperty( key );
		else
			return null;
	}

	private Properties loadCredStore()
	{
		Properties properties = new Properties();
		File credentialsFile = new File( CREDENTIALS_FILE );
		if ( credentialsFile.exists() )
		{
			// The file holds base64-encoded properties XML, which is decoded while it is parsed.
			try ( Base64InputStream input = new Base64InputStream( new FileInputStream( credentialsFile ) ) )
			{
				properties.loadFromXML( input );
			}
			catch (Exception e)
			{
				log.warn( "Unable to load file: " + CREDENTIALS_FILE );
				log.warn( "Unable to load file: " + e.getMessage() );
			}
		}

		return properties;
	}
}
