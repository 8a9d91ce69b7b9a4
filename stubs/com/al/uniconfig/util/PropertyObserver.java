/*
 * Stand-in for the configuration-centre client (UniConfig), which no package registry serves.
 * It keeps only what this library calls; see README.
 */
package com.al.uniconfig.util;

import java.util.Properties;

/**
 * Told of every push of the configuration centre.
 */
public interface PropertyObserver {

	/**
	 * @param props all properties the centre holds after the push, keyed module + "." + key
	 */
	void handleProperty(Properties props);
}
