/*
 * Stand-in for the configuration-centre client (UniConfig), which no package registry serves.
 * It holds the centre's properties in this process, and push() does what the centre does on a
 * change; see README.
 */
package com.al.uniconfig.util;

import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The properties the configuration centre holds now, and the observers told of each change.
 */
public class ObservablePropertyHolder {
	private static Logger log = LoggerFactory.getLogger(ObservablePropertyHolder.class);

	private static final List<PropertyObserver> observers = new CopyOnWriteArrayList<PropertyObserver>();

	private static volatile Properties properties = new Properties();

	public static void addObserver(PropertyObserver observer) {
		observers.add(observer);
	}

	/**
	 * @return the value of module + "." + key in props, or null
	 */
	public static Object getPropertyFrom(Properties props, String module, String key) {
		return props.get(module + "." + key);
	}

	/**
	 * @return the properties the centre holds now
	 */
	public static Properties getProperties() {
		return properties;
	}

	/**
	 * Replaces the centre's properties and calls every observer with them. An observer that fails
	 * is logged, and the others are still called.
	 */
	public static void push(Properties props) {
		properties = props;
		for (PropertyObserver observer : observers) {
			try {
				observer.handleProperty(props);
			} catch (RuntimeException e) {
				log.error("Observer {} failed on a push", observer, e);
			}
		}
	}
}
