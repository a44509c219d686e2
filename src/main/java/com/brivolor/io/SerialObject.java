/*
 * An empty Serializable type with a fixed serialVersionUID.
 */
package com.brivolor.io;

import java.io.Serializable;

public class SerialObject
	implements Serializable
{
	static final long serialVersionUID = -3917655043636346128L;
}
