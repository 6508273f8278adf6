package com.norberen.service.iprint.auth.common.util;

import java.io.Closeable;
import java.io.IOException;
import java.net.HttpURLConnection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Utils {
	protected static final Logger logger = LoggerFactory.getLogger(Utils.class);
	/**
	 * Method to close the object with IO streams
	 * 
	 * @param closeableObj The object to be closed
	 */
	public static void closeIOStream(final Closeable closeableObj) {
		try {
			if(closeableObj != null) {
				closeableObj.close();
			}
		} catch (IOException ioException) {
			logger.warn("Exception occured while closing the stream. " + ioException.getMessage());
		}
	}
	
	/**
	 * Close the HttpURLConnection
	 * @param connection The object of the the HttpURLConnection
	 */
	public static void closeConnection(final HttpURLConnection connection) {
		if(connection != null) {
			connection.disconnect();
		}
	}

}
