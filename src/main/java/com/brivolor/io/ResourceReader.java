/*
 * Resolves named resources through the class loader and reads them as streams, byte arrays,
 * deserialized objects or modification times, or opens them for writing. A shared static mount
 * string is prepended to each name when a reader is built. When the class loader cannot find a
 * name, getBytes tries the name as a file path, while getLastModified and getOutputStream find the
 * classpath root by cutting this class's own location at its package path. Static methods serve
 * JVM properties merged with host and network values and with a static map filled through
 * setSystemProperty; the mount and the map are shared by every instance.
 */
package com.brivolor.io;

import com.brivolor.exception.DataResourceException;
import com.brivolor.security.Env;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.Set;

/**
 * Can return data from any resources on the system.
 */
public final class ResourceReader {

	/**
	 * Shared by all readers; setSystemProperty fills it, getSystemProperty reads it only after
	 * every other lookup fails, and getSystemProperties appends its entries last.
	 */
	private static HashMap instanceEnvironmentVariables = new HashMap();
	
	private String resourceName = null;

	/**
	 * Applied only in the constructor, so changing it later leaves existing readers unchanged, and
	 * setResourceName stores its argument without the prefix.
	 */
	private static String resourceMount = null;

	public final String getResourceName() {
		return resourceName;
	}

	/**
	 * Sets the current resource mount prefix.  (Makes the ResourceMount more "on the fly")
	 * 
	 * @param value a string that can be added on before each & every resource called on the system.
	 */
	public final static void setResourceMount(String value) {
		resourceMount = value;
	}
	
	public final static String getResourceMount() {
		return resourceMount;
	}
	
	/**
	 * Sets the current resource name, can be called multiple times
	 * for the same resource reader object.
	 */ 
	public final void setResourceName(String _resourceName) throws MissingResourceException {
		this.resourceName = _resourceName;
	}
	
	/**
	 * Gets the user.name property, for accessing user specific directories.
	 * 
	 * @return the user.name property, for accessing user specific directories.
	 */
	public static final String getUserName() {

		String userName = System.getProperty("user.name");

		return userName;
	}

	/**
	 * Example: with mount "/conf/" and name "a.txt" the stored name is "/conf/a.txt"; a null mount
	 * keeps the name as given.
	 */
	public ResourceReader(String resourceName) throws MissingResourceException {

		if (resourceMount != null) {
			resourceName = resourceMount + resourceName;
		}

		setResourceName(resourceName);
	}

	/**
	 * Returns the length of the input stream for the resource.
	 *  
	 * @return The length of the bytes of this resource.
	 * @throws MissingResourceException 
	 * @throws IOException 
	 */
	public final int getLength() throws MissingResourceException, IOException {
		// Opens a fresh stream and returns what available() reports on it, which the InputStream
		// contract treats as an estimate rather than a guaranteed total size.
		InputStream is = getInputStream();

		try {
			return is.available();
		} finally {
			is.close();
		}
	}

	/**
	 * Returns true if this resource exists, false if it does not.
	 * 
	 * @return true if this resource exists, false if it does not.
	 */
	public final boolean exists() {
		// Only the class-loader lookup counts, so a file that getBytes could reach through its
		// path fallback is reported as missing; the stream is opened just to test and then closed.
		InputStream is = getInputStream();
		if (is!=null) {
			try {
				is.close();
			} catch (IOException e) {}
			return true;
		}
		return false;
	}

	public final URL getURL() throws MissingResourceException {
		// Class.getResource resolves a name without a leading slash relative to com/brivolor/io,
		// and one with a leading slash from the classpath root.
		return this.getClass().getResource(resourceName);
	}

	public final InputStream getInputStream() throws MissingResourceException {
		return this.getClass().getResourceAsStream(resourceName);
	}

	public final long getLastModified() throws IOException {
		URL url = this.getClass().getResource(resourceName);

		URLConnection urc = null;

		if (url == null) {
			// Fallback for resources not on the classpath: the directory holding com/brivolor/io
			// is used as the root and the name is looked up as a file there. Assumes the class's
			// own location contains that path.
			url = this.getClass().getResource(".");

			String protocol = url.getProtocol();

			if (protocol != null && protocol.equalsIgnoreCase("file")) {

				String subs = "com/brivolor/io";

				String path = url.getPath();

				// Example: a class location of "/app/classes/com/brivolor/io/" is cut to
				// "/app/classes/", and the file checked becomes "/app/classes//" plus the resource
				// name.
				path = path.substring(0, path.indexOf(subs));

				File f = new File(path + "/" + resourceName);

				if (f.exists()) return f.lastModified();

				// A missing file yields 0 rather than an exception, as in the other branches
				// below.
				return 0;
			}
		}
		
		// If the resource is missing, url is the class location here, which is not a file URL
		// (for example a jar entry), and 0 is returned below.
		if (url!=null) urc = url.openConnection();
		
		urc.connect();
		
		try {
			boolean doOutput = urc.getDoOutput();

			// A connection set up for output has no file time to read here, so 0 is returned.
			if (doOutput) return 0;
			
			url = urc.getURL();
			
			String protocol = url.getProtocol();
			
			if (protocol != null && protocol.equalsIgnoreCase("file")) {
				
				String path = url.getPath();
				
				// Only the %20 escape is turned back into a space; any other percent escape stays
				// in the file name.
				path = SerialUtility.replaceAll(path, "%20", " ");
				
				File f = new File(path);
				
				if (f.exists()) return f.lastModified();
				
				return 0;
			}
			
		} finally {
			try {
				// Runs whichever branch returns, closing the connection's input stream; close
				// failures are ignored, but ThreadDeath is rethrown so a stopped thread still
				// ends.
				urc.getInputStream().close();
			} catch (ThreadDeath tdd) {
				throw tdd;
			} catch (Throwable t) {
			}
		}
		
		return 0;
	}

	public final OutputStream getOutputStream() throws IOException {

		URL url = this.getClass().getResource(resourceName);

		URLConnection urc = null;

		if (url == null) {
			url = this.getClass().getResource(".");

			String protocol = url.getProtocol();

			if (protocol != null && protocol.equalsIgnoreCase("file")) {

				String subs = "com/brivolor/io";

				String path = url.getPath();

				path = path.substring(0, path.indexOf(subs));

				File f = new File(path + "/" + resourceName);

				// Creates the file or truncates an existing one under the classpath root found
				// above.
				FileOutputStream fos = new FileOutputStream(f);
				BufferedOutputStream bos = new BufferedOutputStream(fos);
				return bos;
			}
		}
		
		if (url!=null) urc = url.openConnection();
		
		urc.connect();
		
		boolean doOutput = urc.getDoOutput();

		// File URLs are written straight through a FileOutputStream on the decoded path; other
		// protocols, and connections already set for output, are left to the connection's own
		// output stream.
		if (!doOutput) {
			url = urc.getURL();
			
			String protocol = url.getProtocol();
			
			if (protocol != null && protocol.equalsIgnoreCase("file")) {
				
				String path = url.getPath();
				
				path = SerialUtility.replaceAll(path, "%20", " ");
				
				File f = new File(path);

				FileOutputStream fos = new FileOutputStream(f);
				BufferedOutputStream bos = new BufferedOutputStream(fos);
				return bos;
			}
		}
		
		return urc.getOutputStream();
	}

	public final byte[] getBytes() throws MissingResourceException, IOException {
		InputStream is = getInputStream();

		// Fallback when the class loader has no such resource. Example: "data/x.bin" is tried
		// against the working directory, then as "./data/x.bin"; if both fail, the first
		// FileNotFoundException is thrown.
		if (is == null) {
			FileInputStream fis;
			try {
				fis = new FileInputStream(resourceName);
			} catch (FileNotFoundException fe) {
				try {
					fis = new FileInputStream("." + File.separator + resourceName);
				} catch (FileNotFoundException fe2) {
					throw fe;
				}
			}
			BufferedInputStream bis = new BufferedInputStream(fis);

			try {
				byte[] ba = ArrayUtility.inputStreamToByteArray(bis);

				return ba;
			} finally {
				try {
					fis.close();
				} catch (ThreadDeath tdd) {
					throw tdd;
				} catch (Throwable t) {
				}
			}
		}

		return ArrayUtility.inputStreamToByteArray(is);
	}

	public final Serializable getObject() throws IOException, ClassNotFoundException {
		// The whole resource is read into memory by getBytes, including its file fallbacks, before
		// being deserialized.
		return SerialUtility.deserialize(getBytes());
	}

	public static final String getLineSeparator() {
		return System.getProperty("line.separator");
	}
	
	public final static void setSystemProperty(String name, String value) {
		// A null value removes the key, so a later getSystemProperty for that name falls through
		// to null.
		if (value == null) {
			instanceEnvironmentVariables.remove(name);
		} else {
			instanceEnvironmentVariables.put(name, value);
		}
	}

	public final static String getSystemProperty(String value) throws DataResourceException {

		if (value == null) return null;

		// JVM properties are checked first, so a real property with the same name hides both the
		// special names below and the static map.
		String sysVal = System.getProperty(value);

		if (sysVal!=null) return sysVal;

		try {
			if (value.equalsIgnoreCase("host.name")) {
				java.net.InetAddress ia = java.net.InetAddress.getLocalHost();
				return ia.getHostName();
			} else
			if (value.equalsIgnoreCase("host.address")) {
				java.net.InetAddress ia = java.net.InetAddress.getLocalHost();
				return ia.getHostAddress();
			} else
			if (value.equalsIgnoreCase("canonicalhost.name")) {
				java.net.InetAddress ia = java.net.InetAddress.getLocalHost();
				return ia.getCanonicalHostName();
			} else
			if (value.equalsIgnoreCase("macaddress")) {
				try {
					return AdvancedNetworkUtility.getPrimaryHardwareAddress();
				} catch (ThreadDeath tdd) {
					throw tdd;
				} catch (Throwable t) {}
				// Failures here produce "unavailable" instead of an exception.
				return "unavailable";
			} else
			if (value.equalsIgnoreCase("macaddresses")) {
				try {
					String [] vals = AdvancedNetworkUtility.getHardwareAddresses();
					if (vals!=null&&vals.length>0) {
						// Joins the addresses with commas, e.g. ["a","b"] gives "a,b"; a null or
						// empty array ends in "unavailable".
						StringBuilder sb = new StringBuilder();
						for (int i=0;i<vals.length;i++) {
							if (i>0) sb.append(",");
							sb.append(vals[i]);
						}
						return sb.toString();
					}
				} catch (ThreadDeath tdd) {
					throw tdd;
				} catch (Throwable t) {}
				return "unavailable";
			} else
			if (value.equalsIgnoreCase("networkdevice.name")) {
				try {
					return AdvancedNetworkUtility.getPrimaryNetworkDeviceName();
				} catch (ThreadDeath tdd) {
					throw tdd;
				} catch (Throwable t) {}
				return "unavailable";
			} else
			if (value.equalsIgnoreCase("networkdevices.name")) {
				try {
					String [] vals = AdvancedNetworkUtility.getNetworkDeviceNames();
					// Only the first device name is returned.
					if (vals!=null&&vals.length>0) return vals[0];
				} catch (ThreadDeath tdd) {
					throw tdd;
				} catch (Throwable t) {}
				return "unavailable";
			} else {
				return (String) instanceEnvironmentVariables.get(value);
			}
		} catch (ThreadDeath tdd) {
			throw tdd;
		} catch (Throwable t) {
			// Any other failure, such as the local host lookup, is wrapped with its message and
			// cause.
			throw new DataResourceException(t.getMessage(), t);
		}
	}
	
	public final static Env [] getSystemProperties() throws DataResourceException {
		Env [] env = new Env[0];
		Properties p = System.getProperties();
		if (p!=null) {
			// p is stored as key value pairs
			Enumeration e = p.propertyNames();
			while (e.hasMoreElements()) {
				Object o = e.nextElement();
				// Grows the array by one slot per property name; a null name leaves that slot
				// null, which printSystemProperties skips.
				env = (Env [])ArrayUtility.incrementArraySize(env);
				if (o!=null) {
					String val = p.getProperty(o.toString());
					env[env.length-1] = new Env(o.toString(),val);
				}
			}
		}
		// Host entries follow the JVM properties, then map entries with non-null values; duplicate
		// names are not removed, and a host lookup failure discards everything gathered so far by
		// throwing.
		try {
			InetAddress ia = java.net.InetAddress.getLocalHost();
			env = (Env [])ArrayUtility.incrementArraySize(env);
			env[env.length-1] = new Env("host.name",ia.getHostName());
			env = (Env [])ArrayUtility.incrementArraySize(env);
			env[env.length-1] = new Env("host.address",ia.getHostAddress());
			env = (Env [])ArrayUtility.incrementArraySize(env);
			env[env.length-1] = new Env("canonicalhost.name",ia.getCanonicalHostName());
			Set s = instanceEnvironmentVariables.keySet();
			if (s!=null) {
				Object [] keys = s.toArray();
				for (int i=0;i<keys.length;i++) {
					if (keys[i]!=null) {
						Object o = instanceEnvironmentVariables.get(keys[i]);
						if (o!=null) {
							env = (Env [])ArrayUtility.incrementArraySize(env);
							env[env.length-1] = new Env(keys[i].toString(),(String)o);
						}
					}
				}
			}
		} catch (ThreadDeath tdd) {
			throw tdd;
		} catch (Throwable t) {
			throw new DataResourceException(t.getMessage(), t);
		}
		return env;
	}
	
	/**
	 * Returns the local host name of this machine.
	 * 
	 * @return The local host name of this machine.
	 * @throws DataResourceException
	 */
	public static String getHostName() throws DataResourceException {
		try {
			java.net.InetAddress ia = java.net.InetAddress.getLocalHost();
			return ia.getHostName();
		} catch (ThreadDeath tdd) {
			throw tdd;
		} catch (Throwable t) {
			throw new DataResourceException(t.getMessage(), t);
		}
	}

	/**
	 * Prints each non-null entry's toString and reports any failure as a stack trace instead of
	 * throwing.
	 */
	public final static void printSystemProperties() {
		try {
			Env [] p = getSystemProperties();
			
			
			
			if (p!=null) {
				for (int i=0;i<p.length;i++) {
					if (p[i]!=null) {
						System.out.println(p[i].toString());
					}
				}
			}
			
		} catch (ThreadDeath tdd) {
			throw tdd;
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
	
	public static void main(String [] args) {
		printSystemProperties();
	}
	
}
