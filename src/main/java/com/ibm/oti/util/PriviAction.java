package com.ibm.oti.util;

import java.security.PrivilegedAction;

/**
 * A privileged action that reads one system property.
 */
public class PriviAction implements PrivilegedAction {

	private String property;

	/**
	 * Constructs an action whose run() returns the named system property.
	 * 
	 * @param property
	 *            the name of the system property.
	 */
	public PriviAction(String property) {
		this.property = property;
	}

	/**
	 * @see java.security.PrivilegedAction#run()
	 */
	public Object run() {
		// Null when the property is not set.
		return System.getProperty(property);
	}
}
