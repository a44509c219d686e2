/*
 * Initializer carrying the file path that XMLFileResource locks, reads and writes; the path is
 * stored unchecked, so a null one fails when the file is opened.
 */
package com.brivolor.io.xml;

import com.brivolor.engine.Initializer;

/**
 * Class that defines XML file initialization parameters.
 */
public final class XMLFileInitializer
	extends Initializer {
	public XMLFileInitializer( String fileName ) {
		setFileName( fileName );
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName( String _fileName ) {
		fileName = _fileName;
	}

	private String fileName = null;

	static final long serialVersionUID = 1358691588493072957L;
}
