/*
 * Initializer carrying the classpath resource name that XMLClasspathResource reads and writes; the
 * name is stored as given, with no null or empty check.
 */
package com.brivolor.io.xml;

import com.brivolor.engine.Initializer;

/**
 * Class that defines XML initialization parameters.
 */
public final class XMLClasspathInitializer
	extends Initializer {
	public XMLClasspathInitializer( String resourceName ) {
		setResourceName( resourceName );
	}

	public String getResourceName() {
		return resourceName;
	}

	public void setResourceName( String _resourceName ) {
		resourceName = _resourceName;
	}

	private String resourceName = null;

	static final long serialVersionUID = 3937412378209511506L;
}
