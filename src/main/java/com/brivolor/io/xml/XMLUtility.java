package com.brivolor.io.xml;

import com.brivolor.exception.DataResourceException;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.reflection.SunUnsafeReflectionProvider;

import java.io.Serializable;

/**
 * Encodes objects as XML and decodes them again (XStream's format: class names as elements,
 * fields as child elements, arrays as &lt;type-array&gt;), and escapes text placed inside XML.
 * Only the framework's own types (com.brivolor) and XStream's default JDK types are decoded.
 * Objects are made with their no-argument constructor, so a field the XML leaves out keeps its default.
 */
public final class XMLUtility
{
	private XMLUtility() {}

	/**
	 * Objects are made through their no-argument constructor, so field initializers and
	 * constructor code run before the XML fields are set.
	 */
	private static final XStream xstream = new XStream(new SunUnsafeReflectionProvider()
	{
		public Object newInstance(Class type)
		{
			try
			{
				java.lang.reflect.Constructor c = type.getDeclaredConstructor();
				// Private and package no-argument constructors are used as well.
				c.setAccessible(true);
				return c.newInstance();
			}
			catch (Exception e)
			{
				// no usable no-argument constructor: made without one, as XStream does by default
				return super.newInstance(type);
			}
		}
	});

	static
	{
		// "**" also matches subpackages. Any other type, beyond XStream's defaults, makes fromXML
		// throw, and decode reports that as DataResourceException.
		xstream.allowTypesByWildcard(new String[] { "com.brivolor.**" });
	}

	/**
	 * @param object The object.
	 * @return The object as XML.
	 * @throws DataResourceException If the object cannot be encoded.
	 */
	public static final String encode(Serializable object)
		throws DataResourceException
	{
		try
		{
			return xstream.toXML(object);
		}
		catch (RuntimeException e)
		{
			throw new DataResourceException("The object could not be encoded as XML: " + e.getMessage(), e);
		}
	}

	/**
	 * @param xml XML written by encode.
	 * @return The object.
	 * @throws DataResourceException If the XML cannot be decoded.
	 */
	public static final Serializable decode(String xml)
		throws DataResourceException
	{
		try
		{
			return (Serializable)xstream.fromXML(xml);
		}
		catch (RuntimeException e)
		{
			throw new DataResourceException("The XML could not be decoded: " + e.getMessage(), e);
		}
	}

	/**
	 * @param xml XML written by encode, in the platform's default charset.
	 * @return The object.
	 * @throws DataResourceException If the XML cannot be decoded.
	 */
	public static final Serializable decode(byte[] xml)
		throws DataResourceException
	{
		// Bytes written in a charset other than the platform default can decode into different
		// text.
		return decode(new String(xml));
	}

	/**
	 * Escapes text for use inside an XML element or attribute.
	 * @param s The text.
	 * @return The escaped text.
	 */
	public static final String encodeString(String s)
	{
		if (s == null)
			return null;
		// The 16 extra characters leave room for a few escapes before the buffer grows.
		StringBuffer sb = new StringBuffer(s.length() + 16);
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			switch (c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				// Both quote characters are escaped, so the result fits attributes quoted either
				// way.
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Escapes text for use inside XML; the same as encodeString.
	 * @param s The text.
	 * @return The escaped text.
	 */
	public static final String encodeStringDuplicate(String s)
	{
		return encodeString(s);
	}

	/**
	 * Undoes XML escaping: the five named entities and numeric character references.
	 * @param s The escaped text.
	 * @return The text.
	 */
	public static final String decodeString(String s)
	{
		// With no '&' there is nothing to undo, and the same instance is returned.
		if (s == null || s.indexOf('&') < 0)
			return s;
		StringBuffer sb = new StringBuffer(s.length());
		int i = 0;
		while (i < s.length())
		{
			char c = s.charAt(i);
			// Only an '&' with a later ';' can start a reference. Any other '&' is copied as is.
			int semi = c == '&' ? s.indexOf(';', i) : -1;
			if (semi > i)
			{
				String e = s.substring(i + 1, semi);
				String r = null;
				if (e.equals("amp")) r = "&";
				else if (e.equals("lt")) r = "<";
				else if (e.equals("gt")) r = ">";
				else if (e.equals("quot")) r = "\"";
				else if (e.equals("apos")) r = "'";
				else if (e.startsWith("#"))
				{
					try
					{
						// "&#65;" and "&#x41;" both give "A". A bad number or an invalid code
						// point leaves the text literal.
						int cp = e.startsWith("#x") || e.startsWith("#X")
							? Integer.parseInt(e.substring(2), 16) : Integer.parseInt(e.substring(1));
						r = new String(Character.toChars(cp));
					}
					catch (IllegalArgumentException nfe)
					{
					}
				}
				// Unknown entities such as "&nbsp;" are copied character by character, unchanged.
				if (r != null)
				{
					sb.append(r);
					i = semi + 1;
					continue;
				}
			}
			sb.append(c);
			i++;
		}
		return sb.toString();
	}
}
