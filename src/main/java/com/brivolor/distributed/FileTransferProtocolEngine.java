package com.brivolor.distributed;

import com.brivolor.data.StringValue;
import com.brivolor.engine.Engine;
import com.brivolor.engine.EngineInitializer;
import com.brivolor.exception.BaseException;
import com.brivolor.exception.DataResourceException;
import com.brivolor.exception.InitializeException;
import com.brivolor.io.ArrayUtility;
import com.brivolor.io.FileUtility;
import com.brivolor.io.Log;
import com.brivolor.io.xml.XMLUtility;
import com.brivolor.security.EncryptionUtility;
import com.brivolor.security.LicenseEngine;
import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.Vector;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

/**
 * FTP Engine is a transmission wrapper around the FTP protocol. A client mode is
 * provided.
 */
public class FileTransferProtocolEngine
		extends
			ProtocolEngine
		implements
			ClientProtocolEngineInterface {

	/**
	 * FileTransferProtocolEngine. The constructor calls the "super(...)" method of the same arity on ProtocolEngine
	 *  with the same parameters as passed into the constructor. See ProtocolEngine for more information.
	 *
	 */
	public FileTransferProtocolEngine() {
		super();
	}

	/**
	 * FileTransferProtocolEngine. The constructor calls the "super(...)" method of the same arity on ProtocolEngine
	 *  with the same parameters as passed into the constructor. See ProtocolEngine for more information.
	 *
	 * @param name String
	 * @throws InitializeException
	 */
	public FileTransferProtocolEngine(String name)
			throws InitializeException {
		super(name);
	}

	/**
	 * FileTransferProtocolEngine. The constructor calls the "super(...)" method of the same arity on ProtocolEngine
	 *  with the same parameters as passed into the constructor. See ProtocolEngine for more information.
	 *
	 * @param s String
	 * @param engineInitializer String
	 * @throws InitializeException
	 */
	public FileTransferProtocolEngine(String s,
			String engineInitializer)
			throws InitializeException {
		super(s, engineInitializer);
	}

	/**
	 * FileTransferProtocolEngine. The constructor calls the "super(...)" method of the same arity on ProtocolEngine
	 *  with the same parameters as passed into the constructor. See ProtocolEngine for more information.
	 *
	 * @param s String
	 * @param engineInitializer ProtocolEngineInitializer
	 * @throws InitializeException
	 */
	public FileTransferProtocolEngine(String s,
			ProtocolEngineInitializer engineInitializer)
			throws InitializeException {
		super(s, engineInitializer);
	}

	/**
	 * initializeCallback
	 *
	 *
	 * @throws InitializeException
	 */
	protected void initializeCallback()
			throws InitializeException {
		// ThreadDeath is rethrown untouched here and throughout the class so thread stops are
		// never wrapped or swallowed. Every other failure becomes an InitializeException.
		try {
			checkForPasswordUpdate();
		}
		catch (ThreadDeath td) {
			throw td;
		} //catch
		catch (Throwable e) {
			throw new InitializeException(e.getMessage(), e);
		} //catch
	}

	/**
	 * reinitializePropertiesCallback
	 *
	 * @param oldInitializer EngineInitializer
	 * @throws DataResourceException
	 */
	protected void reinitializePropertiesCallback(
			EngineInitializer oldInitializer)
			throws DataResourceException {
		checkForPasswordUpdate();
	}

	private String getDecryptedPassword()
			throws DataResourceException {
		String pw = getPassword();
		if (pw != null) {
			try {
				// Returns the stored value unchanged when it cannot be decrypted, so a password
				// that was never encrypted is still usable as plain text.
				pw = EncryptionUtility.decryptString(pw, this.encryptionPassword);
			}
			catch (ThreadDeath td) {
				throw td;
			} //catch
			catch (Throwable e) {
			} //catch
		}
		return pw;
	}

	/**
	 * Key used to encrypt the stored password.
	 */
	private final static String encryptionPassword = "ENCRYPTION_KEY_PLACEHOLDER";

	/**
	 * Makes sure the stored password ends up encrypted. If decryption fails, the value is taken as
	 * plain text, encrypted and saved back, so later loads decrypt it. A failure while saving is
	 * only logged and does not stop initialization.
	 */
	private void checkForPasswordUpdate()
			throws DataResourceException {
		String decryptedPW = null;

		// If the password is not null, see if it is encrypted or not:
		String pw = getPassword();

		if (pw != null) {
			decryptedPW = null;
			// Try to decrypt the password:
			try {
				decryptedPW = EncryptionUtility.decryptString(pw,
						this.encryptionPassword);
			}
			catch (ThreadDeath td) {
				throw td;
			} //catch
			catch (Throwable e) {
				// assume the password was not encrypted:
				decryptedPW = pw;
				// encrypt the password as entered and store it:
				try {
					// Runs only when decryption failed. A value that already decrypts is left as
					// it is, so calling this again never encrypts twice.
					String encryptedPW = EncryptionUtility.encryptString(
							decryptedPW, this.encryptionPassword);
					setPassword(encryptedPW);
					saveProperties();
				}
				catch (ThreadDeath td) {
					throw td;
				} //catch
				catch (Throwable e2) {
					Log.put(e2);
				} //catch
			} //catch
		} //if pw!=null
	}

	/**
	 * getDefaultEngineInitializer
	 *
	 * @param name String
	 * @return EngineInitializer
	 * @throws InitializeException
	 */
	protected EngineInitializer getDefaultEngineInitializer(String name)
			throws InitializeException {
		FileTransferProtocolEngineInitializer initializer = new FileTransferProtocolEngineInitializer(
				name);
		// The panel class name is stored as Class.toString(), which starts with "class ".
		initializer.setGUIClassName(FileTransferProtocolEnginePanel.class.toString());
		return initializer;
	}

	/**
	 * getStaticInitializer
	 *
	 * @return EngineInitializer
	 */
	public static EngineInitializer getStaticInitializer() {
		try {
			EngineInitializer ei = null;
			// Builds a throwaway engine only to obtain the default settings. Any BaseException
			// results in null.
			ei = (new FileTransferProtocolEngine()).getDefaultEngineInitializer();
			return ei;
		}
		catch (BaseException e) {
		} //catch
		return null;
	}

	/**
	 * getStaticInitializerString
	 *
	 * @return String
	 */
	public static String getStaticInitializerString() {
		try {
			EngineInitializer ei = null;
			ei = (new FileTransferProtocolEngine()).getDefaultEngineInitializer();
			return XMLUtility.encode(ei);
		}
		catch (BaseException e) {
		} //catch
		return null;
	}

	/**
	 * setRemotePort
	 *
	 * @param value short
	 */
	public void setRemotePort(short value) {
		((FileTransferProtocolEngineInitializer) getProperties()).setRemotePort(value);
	}

	/**
	 * getRemotePort
	 *
	 * @return short
	 */
	public short getRemotePort() {
		return ((FileTransferProtocolEngineInitializer) getProperties()).getRemotePort();
	}

	/**
	 * setLocalNetworkEngineName
	 *
	 * @param value String
	 */
	public void setLocalNetworkEngineName(String value) {
		((FileTransferProtocolEngineInitializer) getProperties()).setLocalNetworkEngineName(value);
	}

	/**
	 * getLocalNetworkEngineName
	 *
	 * @return String
	 */
	public String getLocalNetworkEngineName() {
		return ((FileTransferProtocolEngineInitializer) getProperties()).getLocalNetworkEngineName();
	}

	/**
	 * setRemoteHostName
	 *
	 * @param value String
	 */
	public void setRemoteHostName(String value) {
		((FileTransferProtocolEngineInitializer) getProperties()).setRemoteHostName(value);
	}

	/**
	 * getRemoteHostName
	 *
	 * @return String
	 */
	public String getRemoteHostName() {
		return ((FileTransferProtocolEngineInitializer) getProperties()).getRemoteHostName();
	}

	/**
	 * setRemoteFileName
	 *
	 * @param value String
	 */
	public void setRemoteFileName(String value) {
		((FileTransferProtocolEngineInitializer) getProperties()).setRemoteFileName(value);
	}

	/**
	 * getRemoteFileName
	 *
	 * @return String
	 */
	public String getRemoteFileName() {
		return ((FileTransferProtocolEngineInitializer) getProperties()).getRemoteFileName();
	}

	/**
	 * setRemoteDirectory
	 *
	 * @param value String
	 */
	public void setRemoteDirectory(String value) {
		((FileTransferProtocolEngineInitializer) getProperties()).setRemoteDirectory(value);
	}

	/**
	 * getUseRemoteFileName
	 *
	 * @return boolean
	 */
	public boolean getUseRemoteFileName() {
		return ((FileTransferProtocolEngineInitializer) getProperties()).getUseRemoteFileName();
	}

	/**
	 * setUseRemoteFileName
	 *
	 * @param value boolean
	 */
	public void setUseRemoteFileName(boolean value) {
		((FileTransferProtocolEngineInitializer) getProperties()).setUseRemoteFileName(value);
	}

	/**
	 * getUseSFTP
	 *
	 * @return boolean
	 */
	public boolean getUseSFTP() {
		return ((FileTransferProtocolEngineInitializer) getProperties()).getUseSFTP();
	}

	/**
	 * setUseSFTP
	 *
	 * @param value boolean
	 */
	public void setUseSFTP(boolean value) {
		((FileTransferProtocolEngineInitializer) getProperties()).setUseSFTP(value);
	}

	/**
	 * getRemoteDirectory
	 *
	 * @return String The directory that a remote file name is joined to: "" for the server root,
	 * else ending in a separator.
	 */
	public String getRemoteDirectory() {
		String dir = ((FileTransferProtocolEngineInitializer) getProperties()).getRemoteDirectory();
		if (dir == null) {
			return "";
		}
		return (dir.length() == 0 || dir.endsWith("/") || dir.endsWith("\\")) ? dir : dir + "/";
	}

	/**
	 * getDetectExistingRemoteFileNames
	 *
	 * @return boolean
	 */
	public boolean getDetectExistingRemoteFileNames() {
		return ((FileTransferProtocolEngineInitializer) getProperties()).getDetectExistingRemoteFileNames();
	}

	/**
	 * setDetectExistingRemoteFileNames
	 *
	 * @param value boolean
	 */
	public void setDetectExistingRemoteFileNames(boolean value) {
		((FileTransferProtocolEngineInitializer) getProperties()).setDetectExistingRemoteFileNames(value);
	}

	/**
	 * getLocalURL
	 *
	 * @return String
	 */
	public String getLocalURL()
			throws DataResourceException {
		String value = null;
		String hostName = getLocalHostName();
		// Built from the local host name and the configured remote port.
		value = "lbp://" + hostName + ":" + this.getRemotePort();
		return value;
	}

	/**
	 * startListening
	 *
	 *
	 */
	private final void startListening()
			throws InitializeException {
		try {
			bind();
		}
		catch (ThreadDeath td) {
			throw td;
		} //catch
		catch (Throwable e) {
			throw new InitializeException(e.getMessage(), e);
		} //catch
	}

	private final void bind()
			throws InitializeException {
	}

	/**
	 * getLocalHostName
	 *
	 * @return String
	 */
	public final static String getLocalHostName()
			throws DataResourceException {
		String value = null;
		try {
			InetAddress addr = InetAddress.getLocalHost();
			value = addr.getHostName();
		}
		catch (ThreadDeath td) {
			throw td;
		} //catch
		catch (Throwable e) {
			throw new DataResourceException(e.getMessage(), e);
		} //catch
		return value;
	}

	/**
	 * shutDownCallback
	 *
	 *
	 * @throws DataResourceException
	 */
	protected void shutDownCallback()
			throws DataResourceException {
		// Shutting down drops the shared SFTP session. Open FTP clients are not touched here.
		disconnectSFTP();
	}

	/**
	 * getLoginId
	 *
	 * @return String
	 */
	public String getLoginId() {
		return ((FileTransferProtocolEngineInitializer) getProperties()).getLoginId();
	}

	/**
	 * setLoginId
	 *
	 * @param String value
	 */
	public void setLoginId(String value) {
		((FileTransferProtocolEngineInitializer) getProperties()).setLoginId(value);
	}

	/**
	 * getPassword
	 *
	 * @return String
	 */
	public String getPassword() {
		String value = ((FileTransferProtocolEngineInitializer) getProperties())
				.getPassword();
		String enc = value;
		return enc;
	}

	/**
	 * setPassword
	 *
	 * @param value String
	 */
	public void setPassword(String value) {
		try {
			((FileTransferProtocolEngineInitializer) getProperties())
					.setPassword(value);
		}
		catch (ThreadDeath td) {
			throw td;
		} //catch
		catch (Throwable e) {
			Engine.log(e);
		} //catch
	}

	/**
	 * Sends the packet to an FTP URL built from the configured host, port, directory and file
	 * name, and returns the same packet unchanged.
	 */
	public DispatchPacket callRemote(DispatchPacket dp)
			throws DataResourceException {
		DispatchPacket res = null;

		String remoteHost = getRemoteHostName();

		if (remoteHost != null) {
			remoteHost = StringValue.expandString(remoteHost);
		}

		// Support blank remote directory
		// e.g. - directly to the FTP root
		String remoteDirectory = getRemoteDirectory();
		String remoteFileName = getRemoteFileName();

		if (remoteFileName == null) {
			throw new DataResourceException(
					"A valid filename must be supplied to call the remote FTP host.");
		} //if

		remoteFileName = StringValue.expandString(remoteFileName);

		int remotePort = getRemotePort() & 0xFFFF;

		// A null directory means the server root, and a non-empty one is given a trailing "/". For
		// example, "in" becomes "in/", giving ".../in/name".
		if (remoteDirectory == null) {
			remoteDirectory = "";
		}

		if (remoteDirectory.length() > 0) {
			char ch = remoteDirectory.charAt(remoteDirectory.length() - 1);
			if (ch != '/') {
				remoteDirectory += "/";
			}
			remoteDirectory = StringValue.expandString(remoteDirectory);
		}

		String lidpw = "";

		// Use a loginId and password, if supplied:
		String lid = this.getLoginId();

		if (lid != null && lid.length() > 0) {
			lidpw = "" + lid;
			String encpw = getDecryptedPassword();
			if (encpw != null) {
				lidpw += ":" + encpw;
			} //if
		} //if

		// Login and password are placed into the URL unencoded, and "@" is added even when no
		// login is configured.
		String url = "ftp://" + lidpw + "@" + remoteHost + ":" + remotePort
				+ "/" + remoteDirectory + remoteFileName;
		FileTransferProtocol clientSocket = new FileTransferProtocol(
				"FTP Call Remote", url);
		try {
			clientSocket.sendObject(dp);
		}
		catch (DataResourceException e) {
			throw new DataResourceException(
					"An error occurred while sending to remote protocol engine: "
							+ e.getMessage(), e);
		} //catch
		res = dp;
		return res;
	}

	/**
	 * Drops the shared SSH session so the next connectSFTP builds a new one. Errors while
	 * disconnecting are ignored, and in that case the field is not cleared.
	 */
	private void disconnectSFTP() {
		if (session != null) {
			try {
				session.disconnect();
				session = null;
			}
			catch (ThreadDeath td) {
				throw td;
			} //catch
			catch (Throwable t) {
			} //catch
		} //if
	}

	private JSch jsch = null;
	private Session session = null;

	private Object criticalSection = new Object();

	private ChannelSftp connectSFTP(String lid,
			String encpw,
			String remoteHost,
			int remotePort)
			throws DataResourceException {
		ChannelSftp channelSftp = null;

		// One JSch instance and one Session are shared by every caller on this engine. The lock
		// ensures only one thread creates them, and that channels are never opened on a half-built
		// session.
		synchronized (this.criticalSection) {
			try {
				if (this.jsch == null) {
					this.jsch = new JSch();
					File knownHosts = new File(System.getProperty("user.home"),
							".ssh" + File.separator + "known_hosts");
					// Host keys are loaded only when the user's known_hosts file exists. Otherwise
					// JSch keeps its own default host key handling.
					if (knownHosts.isFile()) {
						this.jsch.setKnownHosts(knownHosts.getAbsolutePath());
					}
				}

				// The session is shared; only channels are opened per call:
				if (this.session == null) {
					// The session is created and connected only once. Later calls reuse it until
					// disconnectSFTP clears the field, which every retry loop below does after a
					// first failure.
					this.session = jsch.getSession(lid, remoteHost, remotePort);

					session.setPassword(encpw);
					// Set before connect, which starts the session thread.
					session.setDaemonThread(true);
					session.connect();

					// Sends a keep-alive to the server every 2000 ms so the shared session is not
					// dropped while idle between calls.
					session.setServerAliveInterval(2000);
				}

				Channel channel = null;
				// Each call gets its own sftp channel. The caller owns it and must disconnect it;
				// every caller in this class does so in a finally block.
				channel = session.openChannel("sftp");

				channel.connect();

				channelSftp = (ChannelSftp) channel;
			}
			catch (ThreadDeath td) {
				throw td;
			} //catch
			catch (Throwable e) {
				throw new DataResourceException(
						"An error occurred with connecting via SFTP: "
								+ e.getMessage(), e);
			} //catch
		} //synchronized

		return channelSftp;
	}

	/**
	 * getFile
	 *
	 * @param remoteFileName String
	 * @return byte[]
	 * @throws DataResourceException
	 */
	public byte[] getFile(String remoteFileName)
			throws DataResourceException {
		// Passes zero for both the byte limit and the offset straight through to
		// ArrayUtility.copyInputStream.
		return this.getFile(remoteFileName, 0, 0);
	}

	/**
	 * getFile
	 *
	 * @param remoteFileName String
	 * @param maxBytesToRead int
	 * @param startOffset int
	 * @return byte[]
	 * @throws DataResourceException
	 */
	public byte[] getFile(String remoteFileName,
			int maxBytesToRead,
			int startOffset)
			throws DataResourceException {
		byte[] bytes = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		BufferedOutputStream bos = new BufferedOutputStream(baos);
		this.getFileInternal(remoteFileName, maxBytesToRead, startOffset, bos);
		try {
			bos.flush();
		}
		catch (IOException ioe) {
			throw new DataResourceException(ioe.getMessage(), ioe);
		} //catch
		bytes = baos.toByteArray();
		return bytes;
	}

	/**
	 * getFileInternal
	 *
	 * @param remoteFileName String
	 * @param maxBytesToRead int
	 * @param startOffset int
	 * @param os OutputStream
	 * @throws DataResourceException
	 */
	public void getFileInternal(String remoteFileName,
			int maxBytesToRead,
			int startOffset,
			OutputStream os)
			throws DataResourceException {

		String remoteHost = this.getRemoteHostName();

		if (remoteHost != null) {
			remoteHost = StringValue.expandString(remoteHost);
		}

		String remoteDirectory = getRemoteDirectory();

		int remoteTryCount = 1;
		boolean breakOut = false;

		String lid = this.getLoginId();
		int remotePort = getRemotePort() & 0xFFFF;

		String encpw = getDecryptedPassword();

		String lidpw = "";

		if (lid != null && lid.length() > 0) {
			lid = StringValue.expandString(lid);
			lidpw = "" + lid;
			if (encpw != null) {
				lidpw += ":" + encpw;
			} //if
		} //if

		if (this.getUseSFTP() == true) {
			String dst = null;
			int mode = 0;
			// At most two attempts. A failure on the first attempt is taken to mean a stale shared
			// session: it is discarded and the download is retried once. A failure on the second
			// attempt is thrown.
			for (int z = 0; z < 2; z++) {
				dst = remoteDirectory + remoteFileName;
				try {
					ChannelSftp channelSftp = this.connectSFTP(lid,
							encpw,
							remoteHost,
							remotePort);
					try {
						InputStream is = channelSftp.get(dst);

						if (is != null) {
							try {
								ArrayUtility.copyInputStream(is,
										os,
										null,
										maxBytesToRead,
										startOffset);
							} //try
							finally {
								is.close();
							} //finally
							// Returns only after the whole stream has been copied. If get returns
							// null, the loop moves on to the next attempt.
							return;
						} //if
					} //try
					finally {
						try {
							channelSftp.disconnect();
						}
						catch (ThreadDeath td) {
							throw td;
						} //catch
						catch (Throwable e) {
						}
					} //finally
				} //try
				catch (ThreadDeath td) {
					throw td;
				} //catch
				catch (Throwable e) {
					if (z > 0) {
						throw new DataResourceException(
								"SFTP failed when trying to download '"
										+ dst + "': " + e.getMessage(), e);
					} //if
					else {
						// The first time, we don't complain
						// because we were using an old connection
						// to the FTP server.
						this.disconnectSFTP();
					} //else
				} //catch
			} //for
			// Reached only when both attempts ended without returning, for example when get
			// returned null twice.
			throw new DataResourceException("FTP download failed.");
		} //if
		else {
			String dst = null;

			dst = remoteDirectory + remoteFileName;

			byte[] bytes = null;
			try {
				FTPClient ftpc = this.getFTPClient(remoteHost,
						remotePort,
						lid,
						encpw);
				try {

					// Existence is checked against the listing of the parent of the file that is
					// downloaded, remoteDirectory plus remoteFileName.
					File f = new File(dst);
					String pn = f.getParent();
					pn = StringValue.replaceAll(pn, "\\", "/");
					String n = f.getName();

					ftpc.setFileType(FTP.BINARY_FILE_TYPE);

					String[] names = ftpc.listNames(pn);

					boolean found = false;
					if (names != null && names.length > 0) {
						for (int i = 0; i < names.length; i++) {
							if (names[i].equals(n)) {
								found = true;
								break;
							} //if
						} //for
					} //if

					ftpc.setFileType(FTP.BINARY_FILE_TYPE);
					// A name missing from the listing is reported as a missing file before any
					// transfer starts.
					if (!found) {
						throw new DataResourceException("No such file called '"
								+ dst + "' exists, or it couldn't be read.");
					} //if
					InputStream is = ftpc.retrieveFileStream(dst);
					try {
						ArrayUtility.copyInputStream(is,
								os,
								null,
								maxBytesToRead,
								startOffset);
					} //try
					finally {
						is.close();
					} //finally
				} //try
				finally {
					// Forces a disconnect, so this client is reconnected and logged in again on
					// its next use.
					releaseFTPClient(ftpc, true);
				} //finally
			} //try
			catch (IOException ioe) {
				throw new DataResourceException(
						"FTP failed when trying to download '" + dst + "': "
								+ ioe.getMessage(), ioe);
			} //catch
		} //else
	} //getFileInternal

	/**
	 * FTP clients are looked up by host and port. Port 21 on "host" gives the key "host21".
	 */
	private HashMap ftpClients = new HashMap();

	private FTPClient getFTPClient(String remoteHost,
			int remotePort,
			String loginId,
			String password)
			throws IOException {
		FTPClient ftpc = null;
		String key = remoteHost + remotePort;
		ftpc = (FTPClient) this.ftpClients.get(key);
		if (ftpc == null) {
			ftpc = new FTPClient();
			// Waits at most 20000 ms (20 s) to open the control connection.
			ftpc.setConnectTimeout(20000);
			ftpc.connect(remoteHost, remotePort);
			ftpc.login(loginId, password);
		} //if
		else if (!ftpc.isConnected()) {
			ftpc.setConnectTimeout(20000);
			ftpc.connect(remoteHost, remotePort);
			ftpc.login(loginId, password);
		} //else
		// Passive mode is set again on every fetch, including for a cached client that is already
		// connected.
		ftpc.enterLocalPassiveMode();
		return ftpc;
	}

	private void releaseFTPClient(FTPClient ftpc)
			throws IOException {
		releaseFTPClient(ftpc, true);
	}

	/**
	 * Clients are not cached, so the one-argument form disconnects as well and no call leaves an
	 * FTP connection open.
	 */
	private void releaseFTPClient(FTPClient ftpc, boolean forceRelease)
			throws IOException {
		if (forceRelease) {
			ftpc.disconnect();
		} //if
	}

	/**
	 * getFileDate
	 *
	 * @param remoteFileName String
	 * @return long
	 * @throws DataResourceException
	 */
	public long getFileDate(String remoteFileName)
			throws DataResourceException {
		String remoteHost = this.getRemoteHostName();

		if (remoteHost != null) {
			remoteHost = StringValue.expandString(remoteHost);
		}

		String remoteDirectory = getRemoteDirectory();

		int remoteTryCount = 1;
		boolean breakOut = false;

		String lid = this.getLoginId();
		int remotePort = getRemotePort() & 0xFFFF;

		String encpw = getDecryptedPassword();

		String lidpw = "";

		if (lid != null && lid.length() > 0) {
			lid = StringValue.expandString(lid);
			lidpw = "" + lid;
			if (encpw != null) {
				lidpw += ":" + encpw;
			} //if
		} //if

		String dst = remoteDirectory + remoteFileName;

		try {
			FTPClient ftpc = this.getFTPClient(remoteHost,
					remotePort,
					lid,
					encpw);

			try {

				// The MDTM query uses remoteFileName as given, without remoteDirectory prepended.
				// The reply is echoed to standard output.
				String md = ftpc.getModificationTime(remoteFileName);
				System.out.println(md);
				// The reply is expected as "<code> yyyyMMddHHmmss":
				int sp = (md == null) ? -1 : md.indexOf(" ");
				// Requires a space after a non-empty reply code. A reply without one, or one that
				// starts with a space, is rejected as unparsable.
				if (sp > 0) {
					md = md.substring(sp + 1);

					// Splits the 14 digits into fields of 4, 2, 2, 2 and 2, with the seconds
					// taking the rest. For example, "YYYYMMDDhhmmss" becomes "YYYY-MM-DD hh:mm:ss"
					// for Timestamp.valueOf, which reads it in the JVM's default time zone.
					String year = md.substring(0, 4);
					String month = md.substring(4, 6);
					String day = md.substring(6, 8);
					String hr = md.substring(8, 10);
					String minute = md.substring(10, 12);
					String second = md.substring(12);

					Timestamp ts = Timestamp.valueOf(year + "-" + month + "-"
							+ day + " " + hr + ":" + minute + ":" + second);

					return ts.getTime();
				}
				else {
					throw new DataResourceException(
							"The time returned '" + md
									+ "' was not in a parsable format.");
				}
			} //try
			finally {
				releaseFTPClient(ftpc);
			}
		} //try
		catch (IOException ioe) {
			throw new DataResourceException(
					"FTP failed when trying to download '" + dst + "': "
							+ ioe.getMessage(), ioe);
		} //catch
	}

	/**
	 * getFileLength
	 *
	 * @param remoteFileName String
	 * @return long
	 * @throws DataResourceException
	 */
	public long getFileLength(String remoteFileName)
			throws DataResourceException {
		String remoteHost = this.getRemoteHostName();

		if (remoteHost != null) {
			remoteHost = StringValue.expandString(remoteHost);
		}

		String remoteDirectory = getRemoteDirectory();

		int remoteTryCount = 1;
		boolean breakOut = false;

		String lid = this.getLoginId();
		int remotePort = getRemotePort() & 0xFFFF;

		String encpw = getDecryptedPassword();

		String lidpw = "";

		if (lid != null && lid.length() > 0) {
			lid = StringValue.expandString(lid);
			lidpw = "" + lid;
			if (encpw != null) {
				lidpw += ":" + encpw;
			} //if
		} //if

		String dst = remoteDirectory + remoteFileName;

		try {
			FTPClient ftpc = this.getFTPClient(remoteHost,
					remotePort,
					lid,
					encpw);

			try {

				File f = new File(remoteFileName);
				String pn = f.getParent();
				String n = f.getName();

				pn = StringValue.replaceAll(pn, "\\", "/");
				Engine.log("^%%%%%%1:" + pn);

				// The size is taken from the parent directory's listing, matched by the bare file
				// name.
				FTPFile[] names = ftpc.listFiles(pn);
				Engine.log("^%%%%%%2:" + names.length);

				if (names != null && names.length > 0) {
					boolean found = false;
					for (int i = 0; i < names.length; i++) {
						if (names[i].getName().equals(n)) {
							found = true;
							return names[i].getSize();
						} //if
					} //for
				} //if
				// A file that is not listed gives 0, the same as an existing empty file.
				return 0;
			} //try
			finally {
				releaseFTPClient(ftpc);
			}
		} //try
		catch (IOException ioe) {
			throw new DataResourceException(
					"FTP failed when trying to download '" + dst + "': "
							+ ioe.getMessage(), ioe);
		} //catch
	}

	/**
	 * deleteFile
	 *
	 * @param remoteFileName String
	 * @throws DataResourceException
	 */
	public void deleteFile(String remoteFileName)
			throws DataResourceException {
		String remoteHost = this.getRemoteHostName();

		if (remoteHost != null) {
			remoteHost = StringValue.expandString(remoteHost);
		}

		String remoteDirectory = getRemoteDirectory();

		int remoteTryCount = 1;
		boolean breakOut = false;
		String url = null;

		String lid = this.getLoginId();
		int remotePort = getRemotePort() & 0xFFFF;

		String encpw = getDecryptedPassword();

		String lidpw = "";

		if (lid != null && lid.length() > 0) {
			lid = StringValue.expandString(lid);
			lidpw = "" + lid;
			if (encpw != null) {
				lidpw += ":" + encpw;
			} //if
		} //if

		if (this.getUseSFTP() == true) {
			String dst = null;
			// Same two-attempt pattern as the download: the first failure discards the shared
			// session, and the second is thrown.
			for (int z = 0; z < 2; z++) {
				dst = remoteDirectory + remoteFileName;
				try {
					ChannelSftp channelSftp = this.connectSFTP(lid,
							encpw,
							remoteHost,
							remotePort);

					try {
						channelSftp.rm(dst);
					}
					finally {
						try {
							channelSftp.disconnect();
						}
						catch (ThreadDeath td) {
							throw td;
						} //catch
						catch (Throwable e) {
						} //catch
					} //finally

					return;
				} //try
				catch (ThreadDeath td) {
					throw td;
				} //catch
				catch (Throwable e) {
					if (z >= 1) {
						throw new DataResourceException(
								"SFTP failed when trying to delete '" + dst
										+ "': " + e.getMessage(), e);
					} //if
					else {
						disconnectSFTP();
					} //else
				} //catch
			} //for

			throw new DataResourceException(
					"FTP failed when trying to delete '" + remoteFileName
							+ "' from '" + remoteHost + "'.");
		} //if
		else {
			String dst = remoteDirectory + remoteFileName;
			try {
				FTPClient ftpc = this.getFTPClient(remoteHost,
						remotePort,
						lid,
						encpw);

				try {
					boolean res = ftpc.deleteFile(dst);
					// When the server refuses the delete, the parent listing is checked so the
					// message can tell a missing file apart from a refused delete.
					if (!res) {
						boolean exists = false;

						// Find out whether the file exists at all:
						File f = new File(dst);
						String pn = f.getParent();
						pn = StringValue.replaceAll(pn, "\\", "/");
						String n = f.getName();

						String[] names = ftpc.listNames(pn);

						if (names != null && names.length > 0) {
							for (int i = 0; i < names.length; i++) {
								if (names[i].equals(n)) {
									exists = true;
									break;
								} //if
							} //for
						} //if
						if (!exists) {
							throw new DataResourceException(
									"No such file called '" + dst
											+ "' exists.");
						} //if
						else {
							throw new DataResourceException("FTP delete failed.");
						} //else
					} //if
				} //try
				finally {
					releaseFTPClient(ftpc);
				}
			} //try
			catch (DataResourceException cte) {
				throw new DataResourceException(
						"FTP failed when trying to delete '" + dst + "' from '"
								+ remoteHost + "': " + cte.getMessage(), cte);
			} //catch
			catch (ThreadDeath td) {
				throw td;
			} //catch
			catch (Throwable t) {
				throw new DataResourceException(
						"FTP failed when trying to delete '" + remoteFileName
								+ "' from '" + remoteHost + "': "
								+ t.getMessage(), t);
			} //catch
		} //else
	}

	/**
	 * Collects regular files under src into fileList, recursing into subdirectories when asked.
	 * alreadyAdded holds every path already visited, which prevents duplicate entries and
	 * revisiting the same directory.
	 */
	private void listFiles(ChannelSftp channelSftp,
			String src,
			ArrayList fileList,
			HashMap alreadyAdded,
			String lid,
			String encpw,
			String remoteHost,
			int remotePort,
			boolean recurseDirectories)
			throws Throwable {

		// The whole listing of src is tried up to 5 times. Each entry is tried up to 10 times in
		// the inner loop.
		for (int z = 0; z < 5; z++) {
			try {
				channelSftp.cd(src);
				Vector vv = channelSftp.ls("*");
				int i2 = vv.size();
				for (int i = 0; i < i2; i++) {
					for (int i3 = 0; i3 < 10; i3++) {
						ChannelSftp.LsEntry e = (ChannelSftp.LsEntry) vv.get(i);
						String filename = e.getFilename();
						if (filename != null) {
							// The "." and ".." entries are skipped so recursion never climbs back
							// up or loops on itself.
							if (filename.equals(".")
									|| filename.equals("..")) {
								break;
							} //if
						} //if
						String dst = null;
						if (filename != null) {
							dst = src + "/" + e.getFilename();
							try {
								if (!alreadyAdded.containsKey(dst)) {
									alreadyAdded.put(dst, dst);

									if (e.getAttrs().isDir()) {
										if (recurseDirectories) {
											listFiles(channelSftp,
													dst,
													fileList,
													alreadyAdded,
													lid,
													encpw,
													remoteHost,
													remotePort,
													recurseDirectories);
										} //if
									} //if
									else {
										fileList.add(dst);
									} //else
								} //if
								break;
							} //try
							catch (ThreadDeath td) {
								throw td;
							} //catch
							catch (Throwable e2) {
								// A failed entry is forgotten unless it already reached fileList,
								// so a later attempt can add it again.
								if (alreadyAdded.containsKey(dst)) {
									if (!fileList.contains(dst)) {
										alreadyAdded.remove(dst);
									}
								} //if
								String msg = e2.getMessage();
								if (msg != null) {
									// An entry that vanished between listing and processing is
									// skipped rather than retried.
									if (msg.toLowerCase().indexOf("no such file") >= 0) {
										break;
									} //if
								} //if
								boolean multiTryQuit = false;
								if (msg != null) {
									if (msg.toLowerCase().indexOf(
											"session is down") >= 0) {
										// A dropped session waits 5 s and then forces a full
										// reconnect. From the fifth attempt on an entry, a
										// reconnect is forced anyway.
										Thread.sleep(5000);
										multiTryQuit = true;
									} //if
								} //if
								if (i3 >= 4) {
									multiTryQuit = true;
								} //if
								if (multiTryQuit) {
									try {
										channelSftp.disconnect();
									} //try
									catch (ThreadDeath td) {
										throw td;
									} //catch
									catch (Throwable tx) {
									} //catch

									try {
										disconnectSFTP();
									} //try
									catch (ThreadDeath td) {
										throw td;
									} //catch
									catch (Throwable tx) {
									} //catch
									// Up to 10 reconnect attempts, 2 s apart. If all fail,
									// channelSftp is null for the next attempt.
									for (int i4 = 0; i4 < 10; i4++) {
										try {
											channelSftp = this
													.connectSFTP(lid,
															encpw,
															remoteHost,
															remotePort);
											break;
										} //try
										catch (ThreadDeath td) {
											throw td;
										} //catch
										catch (Throwable tz) {
											channelSftp = null;
											Thread.sleep(2000);
										} //catch
									} //for
								} //if
								if (z >= 9) {
									log("Failed 9 times. Continuing on. Original error: "
													+ e2.getMessage(),
											"error");
									break;
								} //if
							} //catch
						} //if
						else {
							break;
						}
					} //for
				}
				break;
			} //try
			catch (ThreadDeath td) {
				throw td;
			} //catch
			catch (Throwable e2) {
				String msg = e2.getMessage();
				if (msg != null) {
					// If src itself is missing, it yields no entries instead of an error.
					if (msg.toLowerCase().indexOf("no such file") >= 0) {
						break;
					} //if
				} //if
				if (msg != null) {
					if (msg.toLowerCase().indexOf("session is down") >= 0) {
						Thread.sleep(5000);
					} //if
				} //if

				// From the second to the fourth failure of the whole listing, the channel and the
				// shared session are rebuilt before the next attempt. The first failure retries on
				// the same channel, and the fifth is thrown.
				if (z >= 1 && z < 4) {
					try {
						channelSftp.disconnect();
					}
					catch (ThreadDeath td) {
						throw td;
					} //catch
					catch (Throwable e3) {
					} //catch

					this.disconnectSFTP();

					channelSftp = this.connectSFTP(lid,
							encpw,
							remoteHost,
							remotePort);
				} //if
				else if (z >= 4) {
					throw e2;
				} //else if
			} //catch
		} //for
	}

	/**
	 * Like listFiles, but it collects directories. Each directory is added before recursing into
	 * it, so a parent always comes before its children. Entries are matched against directoryMask,
	 * which defaults to ".*".
	 */
	private void listDirectories(ChannelSftp channelSftp,
			String src,
			ArrayList fileList,
			HashMap alreadyAdded,
			String lid,
			String encpw,
			String remoteHost,
			int remotePort,
			boolean recurseDirectories,
			String directoryMask)
			throws Throwable {

		for (int z = 0; z < 5; z++) {
			try {

				if (directoryMask == null) {
					directoryMask = ".*";
				}

				// Lists by mask after a cd into src, and the result paths are built from src.
				channelSftp.cd(src);
				Vector vv = channelSftp.ls(directoryMask);
				int i2 = vv.size();
				for (int i = 0; i < i2; i++) {
					for (int i3 = 0; i3 < 10; i3++) {
						ChannelSftp.LsEntry e = (ChannelSftp.LsEntry) vv.get(i);
						String filename = e.getFilename();
						if (filename != null) {
							if (filename.equals(".")
									|| filename.equals("..")) {
								break;
							} //if
						} //if
						String dst = null;
						if (filename != null) {
							dst = src + "/" + e.getFilename();
							try {
								if (!alreadyAdded.containsKey(dst)) {
									alreadyAdded.put(dst, dst);

									if (e.getAttrs().isDir()) {
										fileList.add(dst);
										if (recurseDirectories) {
											listDirectories(channelSftp,
													dst,
													fileList,
													alreadyAdded,
													lid,
													encpw,
													remoteHost,
													remotePort,
													recurseDirectories,
													directoryMask);
										} //if
									} //if
								} //if
								break;
							} //try
							catch (ThreadDeath td) {
								throw td;
							} //catch
							catch (Throwable e2) {
								if (alreadyAdded.containsKey(dst)) {
									if (!fileList.contains(dst)) {
										alreadyAdded.remove(dst);
									}
								} //if
								String msg = e2.getMessage();
								if (msg != null) {
									if (msg.toLowerCase().indexOf("no such file") >= 0) {
										break;
									} //if
								} //if
								boolean multiTryQuit = false;
								if (msg != null) {
									if (msg.toLowerCase().indexOf(
											"session is down") >= 0) {
										Thread.sleep(5000);
										multiTryQuit = true;
									} //if
								} //if
								if (i3 >= 4) {
									multiTryQuit = true;
								} //if
								if (multiTryQuit) {
									try {
										channelSftp.disconnect();
									} //try
									catch (ThreadDeath td) {
										throw td;
									} //catch
									catch (Throwable tx) {
									} //catch

									try {
										disconnectSFTP();
									} //try
									catch (ThreadDeath td) {
										throw td;
									} //catch
									catch (Throwable tx) {
									} //catch
									for (int i4 = 0; i4 < 10; i4++) {
										try {
											channelSftp = this
													.connectSFTP(lid,
															encpw,
															remoteHost,
															remotePort);
											break;
										} //try
										catch (ThreadDeath td) {
											throw td;
										} //catch
										catch (Throwable tz) {
											channelSftp = null;
											Thread.sleep(2000);
										} //catch
									} //for
								} //if
								if (z >= 9) {
									log("Failed 9 times. Continuing on. Original error: "
													+ e2.getMessage(),
											"error");
									break;
								} //if
							} //catch
						} //if
						else {
							break;
						}
					} //for
				}
				break;
			} //try
			catch (ThreadDeath td) {
				throw td;
			} //catch
			catch (Throwable e2) {
				String msg = e2.getMessage();
				if (msg != null) {
					if (msg.toLowerCase().indexOf("no such file") >= 0) {
						break;
					} //if
				} //if
				if (msg != null) {
					if (msg.toLowerCase().indexOf("session is down") >= 0) {
						Thread.sleep(5000);
					} //if
				} //if

				if (z >= 1 && z < 4) {
					try {
						channelSftp.disconnect();
					}
					catch (ThreadDeath td) {
						throw td;
					} //catch
					catch (Throwable e3) {
					} //catch

					this.disconnectSFTP();

					channelSftp = this.connectSFTP(lid,
							encpw,
							remoteHost,
							remotePort);
				} //if
				else if (z >= 4) {
					throw e2;
				} //else if
			} //catch
		} //for
	}

	/**
	 * getPathNames
	 *
	 * @param remoteDirName String
	 * @return String[]
	 * @throws DataResourceException
	 */
	public String[] getPathNames(String remoteDirName)
			throws DataResourceException {
		return getPathNames(remoteDirName, true);
	}

	/**
	 * getPathNames
	 *
	 * @param remoteDirName String
	 * @param includeTree boolean
	 * @return String[]
	 * @throws DataResourceException
	 */
	public String[] getPathNames(String remoteDirName, boolean includeTree)
			throws DataResourceException {
		String remoteHost = this.getRemoteHostName();

		if (remoteHost != null) {
			remoteHost = StringValue.expandString(remoteHost);
		}

		String remoteDirectory = getRemoteDirectory();

		int remoteTryCount = 1;
		boolean breakOut = false;
		String url = null;

		String lid = this.getLoginId();
		int remotePort = getRemotePort() & 0xFFFF;

		String encpw = getDecryptedPassword();

		String lidpw = "";

		if (lid != null && lid.length() > 0) {
			lid = StringValue.expandString(lid);
			lidpw = "" + lid;
			if (encpw != null) {
				lidpw += ":" + encpw;
			} //if
		} //if

		// Only SFTP is supported for listing files:
		if (this.getUseSFTP() == true) {
			String dst = null;

			ArrayList al = new ArrayList();
			HashMap alreadyAdded = new HashMap();

			// Backslashes become slashes and doubled slashes are collapsed, so "a\\b//c" becomes
			// "a/b/c".
			remoteDirName = StringValue.replaceAll(remoteDirName,
					"\\",
					"/");

			remoteDirName = StringValue.replaceAll(remoteDirName,
					"//",
					"/");

			// Up to 5 attempts. Each failure before the last discards the shared session, and the
			// fifth failure is thrown.
			for (int z = 0; z < 5; z++) {
				ChannelSftp channelSftp = null;
				dst = remoteDirectory + remoteDirName;
				// Paths are made absolute. With remoteDirectory "data/" and the name "in", dst is
				// "/data/in".
				if (dst.charAt(0) != '/') {
					dst = "/" + dst;
				} //if
				try {
					channelSftp = this.connectSFTP(lid,
							encpw,
							remoteHost,
							remotePort);
					try {
						listFiles(channelSftp,
								dst,
								al,
								alreadyAdded,
								lid,
								encpw,
								remoteHost,
								remotePort,
								includeTree);

						break;
					} //try
					finally {
						try {
							channelSftp.disconnect();
						}
						catch (ThreadDeath td) {
							throw td;
						} //catch
						catch (Throwable e) {
						} //catch
					} //finally
				} //try
				catch (ThreadDeath td) {
					throw td;
				} //catch
				catch (Throwable e) {
					if (z >= 4) {
						throw new DataResourceException(
								"SFTP failed when trying to get a list of files in remote directory '"
										+ dst + "': " + e.getMessage(), e);
					} //if
					else {
						this.disconnectSFTP();
					} //else
				} //catch
			} //for
			// Results gathered across attempts are kept, and alreadyAdded stops a retry from
			// listing the same path twice.
			Object[] o = al.toArray(new String[0]);
			return (String[]) o;
		} //if
		// Every non-SFTP call ends here.
		throw new DataResourceException("Only SFTP is supported for deleting files.");
	}

	/**
	 * getDirectoryNames
	 *
	 * @param remoteDirName String
	 * @return String[]
	 * @throws DataResourceException
	 */
	public String[] getDirectoryNames(String remoteDirName)
			throws DataResourceException {
		return this.getDirectoryNames(remoteDirName, null, true);
	}

	/**
	 * getDirectoryNames
	 *
	 * @param remoteDirName String
	 * @param directoryMask String
	 * @param includeTree boolean
	 * @return String[]
	 * @throws DataResourceException
	 */
	public String[] getDirectoryNames(String remoteDirName,
			String directoryMask,
			boolean includeTree)
			throws DataResourceException {
		String remoteHost = this.getRemoteHostName();

		if (remoteHost != null) {
			remoteHost = StringValue.expandString(remoteHost);
		}

		String remoteDirectory = getRemoteDirectory();

		int remoteTryCount = 1;
		boolean breakOut = false;
		String url = null;

		String lid = this.getLoginId();
		int remotePort = getRemotePort() & 0xFFFF;

		String encpw = getDecryptedPassword();

		String lidpw = "";

		if (lid != null && lid.length() > 0) {
			lid = StringValue.expandString(lid);
			lidpw = "" + lid;
			if (encpw != null) {
				lidpw += ":" + encpw;
			} //if
		} //if

		if (this.getUseSFTP() == true) {
			String dst = null;

			ArrayList al = new ArrayList();
			HashMap alreadyAdded = new HashMap();

			remoteDirName = StringValue.replaceAll(remoteDirName,
					"\\",
					"/");

			remoteDirName = StringValue.replaceAll(remoteDirName,
					"//",
					"/");

			for (int z = 0; z < 5; z++) {
				ChannelSftp channelSftp = null;
				dst = remoteDirectory + remoteDirName;
				if (dst.charAt(0) != '/') {
					dst = "/" + dst;
				} //if
				try {
					channelSftp = this.connectSFTP(lid,
							encpw,
							remoteHost,
							remotePort);
					try {
						listDirectories(channelSftp,
								dst,
								al,
								alreadyAdded,
								lid,
								encpw,
								remoteHost,
								remotePort,
								includeTree,
								directoryMask);

						break;
					} //try
					finally {
						try {
							channelSftp.disconnect();
						}
						catch (ThreadDeath td) {
							throw td;
						} //catch
						catch (Throwable e) {
						} //catch
					} //finally
				} //try
				catch (ThreadDeath td) {
					throw td;
				} //catch
				catch (Throwable e) {
					if (z >= 4) {
						throw new DataResourceException(
								"SFTP failed when trying to get a list of files in remote directory '"
										+ dst + "': " + e.getMessage(), e);
					} //if
					else {
						this.disconnectSFTP();
					} //else
				} //catch
			} //for
			Object[] o = al.toArray(new String[0]);
			return (String[]) o;
		} //if
		else {
			String dst = null;

			dst = remoteDirName;
			try {

				FTPClient ftpc = this.getFTPClient(remoteHost,
						remotePort,
						lid,
						encpw);

				try {

					// Plain FTP lists only the immediate subdirectories of remoteDirName, by bare
					// name. The mask and includeTree are ignored on this path.
					FTPFile[] names = ftpc.listDirectories(dst);
					Engine.log("*******2:" + names.length);

					ArrayList nameList = new ArrayList();

					if (names != null && names.length > 0) {
						boolean found = false;
						for (int i = 0; i < names.length; i++) {
							nameList.add(names[i].getName());
						} //for
					} //if
					Object[] o = nameList.toArray(new String[0]);
					return (String[]) o;
				} //try
				finally {
					releaseFTPClient(ftpc);
				}
			} //try
			catch (IOException ioe) {
				throw new DataResourceException(
						"FTP failed when trying to download '" + dst + "': "
								+ ioe.getMessage(), ioe);
			} //catch
		} //else
	}

	/**
	 * removeDirectory
	 *
	 * @param remoteDirectoryName String
	 * @throws DataResourceException
	 */
	public void removeDirectory(String remoteDirectoryName)
			throws DataResourceException {
		String remoteHost = this.getRemoteHostName();

		if (remoteHost != null) {
			remoteHost = StringValue.expandString(remoteHost);
		}

		String remoteDirectory = getRemoteDirectory();

		int remoteTryCount = 1;
		boolean breakOut = false;
		String url = null;

		String lid = this.getLoginId();
		int remotePort = getRemotePort() & 0xFFFF;

		String encpw = getDecryptedPassword();

		String lidpw = "";

		if (lid != null && lid.length() > 0) {
			lid = StringValue.expandString(lid);
			lidpw = "" + lid;
			if (encpw != null) {
				lidpw += ":" + encpw;
			} //if
		} //if

		if (this.getUseSFTP() == true) {
			String dst = null;
			for (int z = 0; z < 2; z++) {
				dst = remoteDirectory + remoteDirectoryName;
				try {
					ChannelSftp channelSftp = this.connectSFTP(lid,
							encpw,
							remoteHost,
							remotePort);
					try {
						// The directory is only removed once it is empty,
						// i.e. its listing holds no more than "." and "..".
						Vector v = channelSftp.ls(dst);
						if (v == null || v.size() <= 2) {
							channelSftp.rmdir(dst);
						} //if
					} //try
					catch (ThreadDeath td) {
						throw td;
					} //catch
					catch (Throwable t) {
						String msg = t.getMessage();
						// A missing directory is only logged as a warning, and the call then
						// returns normally.
						if (msg != null
								&& msg.toLowerCase().indexOf(
										"no such file") >= 0) {
							// A missing directory is only reported as a warning:
							log(t, "warning");
						} //if
						else {
							throw t;
						} //else
					} //catch
					finally {
						try {
							channelSftp.disconnect();
						}
						catch (ThreadDeath td) {
							throw td;
						} //catch
						catch (Throwable e) {
						} //catch
					} //finally

					return;
				} //try
				catch (ThreadDeath td) {
					throw td;
				} //catch
				catch (Throwable e) {
					if (z > 0) {
						throw new DataResourceException(
								"SFTP failed when trying to delete remote directory '"
										+ dst + "': " + e.getMessage(), e);
					} //if
					else {
						disconnectSFTP();
					} //else
				} //catch
			} //for
		} //if
		else {
			String dst = null;

			dst = remoteDirectory + remoteDirectoryName;
			try {

				FTPClient ftpc = this.getFTPClient(remoteHost,
						remotePort,
						lid,
						encpw);

				try {
					boolean res = ftpc.removeDirectory(dst);
					// When the server refuses, the parent listing is checked to tell a missing
					// directory apart from a refused remove.
					if (!res) {
						boolean exists = false;

						// Find out whether the directory exists at all:
						File f = new File(dst);
						String pn = f.getParent();
						pn = StringValue.replaceAll(pn, "\\", "/");
						String n = f.getName();

						FTPFile[] names = ftpc.listDirectories(pn);

						if (names != null && names.length > 0) {
							for (int i = 0; i < names.length; i++) {
								if (names[i].getName().equals(n)) {
									exists = true;
									break;
								} //if
							} //for
						} //if
						if (!exists) {
							throw new DataResourceException(
									"No such directory called '" + dst
											+ "' exists.");
						} //if
						else {
							throw new DataResourceException("FTP delete failed.");
						} //else
					} //if
				} //try
				finally {
					releaseFTPClient(ftpc);
				}
			} //try
			catch (DataResourceException cte) {
				throw new DataResourceException(
						"FTP failed when trying to delete '" + dst + "' from '"
								+ remoteHost + "': " + cte.getMessage(), cte);
			} //catch
			catch (ThreadDeath td) {
				throw td;
			} //catch
			catch (Throwable t) {
				throw new DataResourceException(
						"FTP failed when trying to delete '"
								+ remoteDirectoryName + "' from '" + remoteHost
								+ "': " + t.getMessage(), t);
			} //catch
		} //else
	}

	/**
	 * moveFile
	 *
	 * @param source String
	 * @param destination String
	 * @throws DataResourceException
	 */
	public void moveFile(String source, String destination)
			throws DataResourceException {
		if (source != null && source.length() > 0) {
			if (destination != null && destination.length() > 0) {
				File f = new File(source);
				String remoteFileName = f.getName();
				String remoteHost = getRemoteHostName();
				if (remoteHost != null) {
					remoteHost = StringValue.expandString(remoteHost);
				}

				String url = null;

				String lid = this.getLoginId();
				int remotePort = getRemotePort() & 0xFFFF;

				String encpw = getDecryptedPassword();

				String lidpw = "";

				if (lid != null && lid.length() > 0) {
					lid = StringValue.expandString(lid);
					lidpw = "" + lid;
					if (encpw != null) {
						lidpw += ":" + encpw;
					} //if
				} //if

				url = "ftp://";

				if (lidpw != null && lidpw.length() > 0) {
					url += lidpw + "@";
				} //if

				url += remoteHost + ":" + remotePort
						+ remoteFileName;

				if (this.getUseSFTP() == true) {
					ChannelSftp channelSftp = null;
					// Rename is tried 4 times, with the session discarded after each of the first
					// three failures. After the fourth, the file is copied and the source deleted
					// instead.
					for (int z = 0; z < 4; z++) {
						String dst = destination;
						try {

							// Make sure the remote directory exists:
							File ff = new File(dst);
							String par = ff.getParent();
							par = StringValue.replaceAll(par, "\\", "/");
							channelSftp = this.connectSFTP(lid,
									encpw,
									remoteHost,
									remotePort);

							try {
								// The target's parent directory is created first, because the
								// rename needs it to exist.
								if (par != null) {
									mkdir(par, channelSftp);
								} //if
								channelSftp.rename(source, dst);
								break;
							} //try
							finally {
								try {
									channelSftp.disconnect();
								}
								catch (ThreadDeath td) {
									throw td;
								} //catch
								catch (Throwable e) {
								} //catch
							} //finally
						} //try
						catch (ThreadDeath td) {
							throw td;
						} //catch
						catch (Throwable e) {
							if (z >= 3) {
								// Fall back to copying the file and deleting the source:
								try {
									byte[] fileBytes = getFile(source);
									moveFile(fileBytes, source, destination);
									return;
								} //try
								catch (ThreadDeath td) {
									throw td;
								} //catch
								catch (Throwable ee) {
									throw new DataResourceException(
											"SFTP failed when trying to rename '"
													+ source + "' to '" + dst
													+ "' on '" + remoteHost
													+ "': " + e.getMessage(),
											e);
								} //catch
							} //if
							else {
								this.disconnectSFTP();
							} //else
						} //catch
					} //for
				} //if
				else {
					// Plain FTP always moves by download, upload and delete.
					byte[] fileBytes = getFile(source);
					moveFile(fileBytes, source, destination);
				} //else
			} //if has destination
			else {
				throw new DataResourceException(
						"The file to move with FTP must have a file name supplied.");
			} //else
		} //if has source
		else {
			throw new DataResourceException(
					"The file to move with FTP must have a file name supplied.");
		} //else
	}

	/**
	 * moveFile
	 *
	 * @param fileBytes byte[]
	 * @param source String
	 * @param destination String
	 * @throws DataResourceException
	 */
	public void moveFile(byte[] fileBytes, String source, String destination)
			throws DataResourceException {

		// Upload comes before delete, so a failed upload leaves the source in place. Afterwards
		// the source's parent is removed, which on SFTP happens only if it is now empty.
		sendFile(destination, fileBytes);
		deleteFile(source);

		// Now that the move is complete, try to remove the source directory
		// as well:
		File f = new File(source);
		String par = f.getParent();
		if (par != null && par.length() > 0) {
			try {
				removeDirectory(par);
			}
			catch (DataResourceException dre) {
				// FTP refuses to remove a directory that still holds files; it stays.
				log(dre, "warning");
			} //catch
		} //if
	}

	/**
	 * sendFile
	 *
	 * @param file String
	 * @throws DataResourceException
	 */
	public void sendFile(String file)
			throws DataResourceException {
		String[] files = new String[]{file};
		this.sendFiles(files);
	}

	/**
	 * sendFile
	 *
	 * @param fileName String
	 * @param fileBytes byte[]
	 * @throws DataResourceException
	 */
	public void sendFile(String fileName, byte[] fileBytes)
			throws DataResourceException {
		if (fileName != null && fileName.length() > 0) {
			if (fileBytes != null) {
				File f = new File(fileName);
				String remoteFileName = f.getName();
				String remoteHost = getRemoteHostName();
				if (remoteHost != null) {
					remoteHost = StringValue.expandString(remoteHost);
				}

				String url = null;

				String lid = this.getLoginId();
				int remotePort = getRemotePort() & 0xFFFF;

				String encpw = getDecryptedPassword();

				String lidpw = "";

				if (lid != null && lid.length() > 0) {
					lid = StringValue.expandString(lid);

					try {
						// Only this path URL-encodes the login and password.
						lidpw = URLEncoder.encode(lid, "UTF-8");

						if (encpw != null) {
							lidpw += ":" + URLEncoder.encode(encpw, "UTF-8");
						} //if

					}
					catch (IOException ioe) {
						throw new DataResourceException(ioe.getMessage(), ioe);
					} //catch
				} //if

				url = "ftp://";

				if (lidpw != null && lidpw.length() > 0) {
					url += lidpw + "@";
				} //if

				url += remoteHost
						+ ":" + remotePort + remoteFileName;

				// Two methods are supported: FTP and SFTP.
				// Depending on the method selected, an attempt to transfer the bytes
				// is made at this stage:
				if (this.getUseSFTP() == true) {
					ChannelSftp channelSftp = null;
					int mode = 0;
					// Up to 4 upload attempts. Each failure before the last discards the shared
					// session.
					for (int z = 0; z < 4; z++) {

						ByteArrayInputStream bais = null;
						// A new stream is made on every attempt, because a failed put may already
						// have consumed part of the previous one.
						bais = new ByteArrayInputStream(fileBytes);

						BufferedInputStream bis = new BufferedInputStream(bais);
						try {
							String dst = fileName;
							try {
								// Make sure the remote directory exists:
								File ff = new File(dst);
								String par = ff.getParent();
								if (par != null) {
									par = StringValue.replaceAll(par, "\\", "/");
								} //if
								channelSftp = this.connectSFTP(lid,
										encpw,
										remoteHost,
										remotePort);
								try {
									if (par != null) {
										mkdir(par, channelSftp);
									} //if
									// Mode 0 is JSch's OVERWRITE, so an existing remote file is
									// replaced.
									channelSftp.put(bis, dst, mode);
								} //try
								finally {
									try {
										channelSftp.disconnect();
									}
									catch (ThreadDeath td) {
										throw td;
									} //catch
									catch (Throwable e) {
									} //catch
								} //finally

								break;
							} //try
							catch (ThreadDeath td) {
								throw td;
							} //catch
							catch (Throwable e) {
								if (z >= 3) {
									throw new DataResourceException(
											"SFTP failed when trying to upload '"
													+ dst + "' to '"
													+ remoteHost + "': "
													+ e.getMessage(), e);
								} //if
								else {
									this.disconnectSFTP();
								} //else
							} //catch
						} //try
						finally {
							try {
								bis.close();
								bais.close();
							}
							catch (ThreadDeath td) {
								throw td;
							} //catch
							catch (Throwable e) {
							} //catch
						} //finally
					} //for

				} //if
				else {

					try {
						FTPClient ftpc = this.getFTPClient(remoteHost,
								remotePort,
								lid,
								encpw);

						try {
							ByteArrayInputStream bais = null;
							bais = new ByteArrayInputStream(fileBytes);

							BufferedInputStream bis = new BufferedInputStream(bais);

							// create directories, if needed:
							String[] dirs = this.getFlattenedDirs(fileName);
							// Every ancestor directory is created in turn, from the top down. A
							// false result, such as for a directory that already exists, is only
							// logged.
							if (dirs != null && dirs.length > 0) {
								for (int i = 0; i < dirs.length; i++) {
									boolean createResult = ftpc.makeDirectory(
											dirs[i]);
									Engine.log("!@@@@@@@@@2a:" + dirs[i]);
									Engine.log("!@@@@@@@@@2:"
											+ createResult);
								} //for
							} //if

							ftpc.setFileType(FTP.BINARY_FILE_TYPE);
							// The store call uses fileName as given, without remoteDirectory
							// prepended.
							boolean res = ftpc.storeFile(fileName, bis);
							bis.close();
							bais.close();

							Engine.log("!@@@@@@@@@3a:" + fileName);
							Engine.log("!@@@@@@@@@3:" + res);

							if (!res) {
								throw new DataResourceException(
										"FTP upload failed.");
							} //if

						} //try
						finally {
							releaseFTPClient(ftpc);
						}
					} //try
					catch (DataResourceException cte) {
						throw new DataResourceException(
								"FTP failed when trying to upload '" + fileName
										+ "' to '" + remoteHost + "': "
										+ cte.getMessage(), cte);
					} //catch
					catch (ThreadDeath td) {
						throw td;
					} //catch
					catch (Throwable t) {
						throw new DataResourceException(
								"FTP failed when trying to upload '" + fileName
										+ "' to '" + remoteHost + "': "
										+ t.getMessage(), t);
					} //catch
				} //else
			} //if
			else {
				throw new DataResourceException(
						"The file to send with FTP must have some bytes set.");
			} //else
		} //if
		else {
			throw new DataResourceException(
					"The file to send with FTP must have a file name supplied.");
		} //else
	}

	/**
	 * getFlattenedDirs
	 *
	 * @param fileName String
	 * @return String[]
	 */
	public String[] getFlattenedDirs(String fileName) {
		// Returns every ancestor directory of fileName, from the top down. For example,
		// "a\\b//c.txt" is normalized to "/a/b/c.txt" and gives ["/a", "/a/b"]. fileName must not
		// be empty.
		ArrayList dirsList = new ArrayList();
		int count = 0;
		fileName = StringValue.replaceAll(fileName, "\\", "/");
		fileName = StringValue.replaceAll(fileName, "//", "/");

		int last = 0;
		if (fileName.charAt(0) != '/') {
			fileName = '/' + fileName;
		} //if

		for (int x = 0; x < fileName.length(); x++) {
			if (fileName.charAt(x) == '/') {

				// The leading "/" at index 0 is skipped so the root is never listed as a
				// directory.
				if (x > 0) {
					String sub = fileName.substring(0, x);
					dirsList.add(sub);
					last = x + 1;

				} //if

			} //if
		} //for

		// Don't add final filename (only the directories)

		return (String[]) dirsList.toArray(new String[0]);

	}

	/**
	 * sendFile
	 *
	 * @param fileName String
	 * @param is InputStream
	 * @throws DataResourceException
	 */
	public void sendFile(String fileName, InputStream is)
			throws DataResourceException {
		if (fileName != null && fileName.length() > 0) {
			if (is != null) {
				File f = new File(fileName);
				String remoteFileName = f.getName();
				String remoteHost = getRemoteHostName();
				if (remoteHost != null) {
					remoteHost = StringValue.expandString(remoteHost);
				}

				String url = null;

				String lid = this.getLoginId();
				int remotePort = getRemotePort() & 0xFFFF;

				String encpw = getDecryptedPassword();

				String lidpw = "";

				if (lid != null && lid.length() > 0) {
					lid = StringValue.expandString(lid);
					lidpw = "" + lid;
					if (encpw != null) {
						lidpw += ":" + encpw;
					} //if
				} //if

				url = "ftp://";

				if (lidpw != null && lidpw.length() > 0) {
					url += lidpw + "@";
				} //if

				String urlPath = StringValue.replaceAll(fileName, "\\", "/");
				url += remoteHost
						+ ":" + remotePort + (urlPath.startsWith("/") ? "" : "/") + urlPath;

				// Two methods are supported: FTP and SFTP.
				// Depending on the method selected, an attempt to transfer the bytes
				// is made at this stage:
				if (this.getUseSFTP() == true) {
					// No retry on this path, because a consumed InputStream cannot be replayed.
					ChannelSftp channelSftp = null;
					int mode = 0;

					String dst = fileName;
					try {

						// Make sure the remote directory exists:
						File ff = new File(dst);
						String par = ff.getParent();
						par = StringValue.replaceAll(par, "\\", "/");
						channelSftp = this.connectSFTP(lid,
								encpw,
								remoteHost,
								remotePort);

						try {
							if (par != null) {
								mkdir(par, channelSftp);
							} //if

							channelSftp.put(is, dst, mode);
						} //try
						finally {
							try {
								channelSftp.disconnect();
							}
							catch (ThreadDeath td) {
								throw td;
							} //catch
							catch (Throwable e) {
							} //catch
						} //finally
					} //try
					catch (ThreadDeath td) {
						throw td;
					} //catch
					catch (Throwable e) {
						throw new DataResourceException(
								"SFTP failed when trying to upload '" + dst
										+ "' to '" + remoteHost + "': "
										+ e.getMessage(), e);
					} //catch
				} //if
				else {

					FileTransferProtocol clientSocket = new FileTransferProtocol(
							"FTP Call Remote", url);
					byte[] fileBytes = null;
					try {
						// The plain FTP path reads the entire stream into memory before sending.
						fileBytes = ArrayUtility.inputStreamToByteArray(is);
					} //try
					catch (IOException ioe) {
						throw new DataResourceException(ioe.getMessage(), ioe);
					} //catch
					try {
						clientSocket.sendObject(fileBytes);
					} //try
					catch (DataResourceException dre) {
						throw new DataResourceException(
								"FTP failed when trying to upload '" + fileName
										+ "' to '" + remoteHost + "': "
										+ dre.getMessage(), dre);
					} //catch
					catch (ThreadDeath td) {
						throw td;
					} //catch
					catch (Throwable t) {
						throw new DataResourceException(
								"FTP failed when trying to upload '" + fileName
										+ "' to '" + remoteHost + "': "
										+ t.getMessage(), t);
					} //catch

				} //else
			} //if
			else {
				throw new DataResourceException(
						"The file to send with FTP must have an InputStream provided.");
			} //else
		} //if
		else {
			throw new DataResourceException(
					"The file to send with FTP must have a file name supplied.");
		} //else
	}

	/**
	 * mkdir
	 *
	 * @param remoteDirectory String
	 * @param channelSftp ChannelSftp
	 * @throws DataResourceException
	 */
	public void mkdir(String remoteDirectory, ChannelSftp channelSftp)
			throws DataResourceException {
		// Starts from the full path and walks up until an existing ancestor is found, then creates
		// the missing levels below it.
		mkdirRecursively(remoteDirectory, remoteDirectory, channelSftp);
	}

	/**
	 * exists
	 *
	 * @param path String
	 * @param channelSftp ChannelSftp
	 * @return boolean
	 */
	private boolean exists(String path, ChannelSftp channelSftp) {
		boolean success = false;

		try {
			SftpATTRS attrs = channelSftp.lstat(path);
			if (attrs == null) {
				success = false;
			} //if
			else {
				success = true;
			} //else
		} //try
		catch (ThreadDeath td) {
			throw td;
		} //catch
		catch (Throwable e) {
			success = false;
		} //catch
		return success;
	}

	/**
	 * mkdirRecursively
	 *
	 * @param currentPathToTry String
	 * @param directoryName String
	 * @param channelSftp ChannelSftp
	 */
	private void mkdirRecursively(String currentPathToTry,
			String directoryName,
			ChannelSftp channelSftp)
			throws DataResourceException {

		String remoteFileSeparator = "/";

		if (exists(currentPathToTry, channelSftp) == true) {

			// The part below the existing ancestor is created one level at a time. With "/a"
			// existing and the target "/a/b/c", the remainder "/b/c" splits into "", "b" and "c",
			// creating "/a/b/" and then "/a/b/c/".
			String missingDirectoryPath = directoryName.substring(currentPathToTry
					.length());
			String[] missingDirectories = missingDirectoryPath.split(remoteFileSeparator);

			String newDirectoryToCreate = currentPathToTry + remoteFileSeparator;

			for (int i = 0; i < missingDirectories.length; i++) {
				if (missingDirectories[i] != null
						&& missingDirectories[i].length() > 0) {
					newDirectoryToCreate = newDirectoryToCreate
							+ missingDirectories[i] + remoteFileSeparator;
					try {
						channelSftp.mkdir(newDirectoryToCreate);
					} //try
					catch (ThreadDeath td) {
						throw td;
					} //catch
					catch (Throwable t) {
						// A failed mkdir is only logged, so a level created concurrently by
						// someone else does not stop the walk.
						DataResourceException de2 = new DataResourceException(
								"Error creating remote ftp directory: '"
										+ newDirectoryToCreate + "': "
										+ t.getMessage(), t);
						Engine.log(de2);
					} //catch
				} //if
			} //for

		} //if
		else {

			int nextSeparatorIndex = currentPathToTry
					.lastIndexOf(remoteFileSeparator);
			// Walks up one level. For "/a/b/c" the next path tried is "/a/b", then "/a".
			if (nextSeparatorIndex > 0) {
				currentPathToTry = currentPathToTry.substring(0,
						nextSeparatorIndex);
				mkdirRecursively(currentPathToTry, directoryName, channelSftp);
			} //if
			else {
				// Root reached, at this point, we should be able to create the directory:
				try {
					// No existing ancestor was found. The top level is created here, and then the
					// walk restarts from the full path. If this fails, the error is thrown.
					channelSftp.mkdir(currentPathToTry);
					mkdirRecursively(directoryName, directoryName, channelSftp);
				}
				catch (ThreadDeath td) {
					throw td;
				}
				catch (Throwable t) {
					DataResourceException de2 = new DataResourceException(
							"Error creating remote ftp directory: '"
									+ currentPathToTry + "': "
									+ t.getMessage(), t);
					Engine.log(de2);
					throw new DataResourceException(
							"Failed to auto-create directory '" + directoryName
									+ "'");
				}

			}
		}
	}

	/**
	 * sendFiles
	 *
	 * @param files String[]
	 * @throws DataResourceException
	 */
	public void sendFiles(String[] files)
			throws DataResourceException {

		if (files == null) {
			return;
		} //if

		String remoteHost = getRemoteHostName();
		if (remoteHost != null) {
			remoteHost = StringValue.expandString(remoteHost);
		}

		String remoteDirectory = getRemoteDirectory();

		// Numbering continues across files and is raised by one after each file. If the first file
		// ends on "2_x", the next file starts at 3.
		int remoteTryCount = 1;
		boolean breakOut = false;

		String url = null;

		String lid = this.getLoginId();
		int remotePort = getRemotePort() & 0xFFFF;

		String encpw = this.getDecryptedPassword();

		String lidpw = "";

		if (lid != null && lid.length() > 0) {
			lid = StringValue.expandString(lid);
			lidpw = "" + lid;
			if (encpw != null) {
				lidpw += ":" + encpw;
			} //if
		} //if

		for (int i = 0; i < files.length; i++) {
			String remoteFileName = files[i];
			// With existence detection on and a configured remote name, names "1_name", "2_name"
			// and so on are probed until getAvailableSize reports a negative value, which is
			// treated as no existing file. Otherwise the loop leaves after a single pass using the
			// local file name.
			while (true) {

				// Stops numbering instead of overflowing the counter.
				if (remoteTryCount == Integer.MAX_VALUE) {
					break;
				} //if
				remoteFileName = files[i];
				if (!getDetectExistingRemoteFileNames()) {
					breakOut = true;
				} //if
				if (remoteFileName == null) {
					throw new DataResourceException(
							"A valid filename must be supplied to call the remote FTP host.");
				} //if

				if (getUseRemoteFileName()) {
					if (getRemoteFileName() != null
							&& getRemoteFileName().length() > 0) {
						remoteFileName = remoteTryCount + "_"
								+ getRemoteFileName();
						remoteFileName = StringValue.expandString(
								remoteFileName);
					} //if
					else {
						remoteFileName = FileUtility.getFileName(files[i]);
						breakOut = true;
					} //else
				} //if
				else {
					remoteFileName = FileUtility.getFileName(files[i]);
					breakOut = true;
				} //else

				// Support blank remote directory
				// e.g. - directly to the FTP root
				if (remoteDirectory == null) {
					remoteDirectory = "";
				} //if

				if (remoteDirectory.length() > 0) {
					char ch = remoteDirectory.charAt(remoteDirectory.length() - 1);
					if (ch != '/' && ch != '\\') {
						// A "/" is appended here, whatever the local platform's separator.
						remoteDirectory += '/';
					} //if
					remoteDirectory = StringValue.expandString(remoteDirectory);
				} //if

				url = "ftp://";

				if (lidpw != null && lidpw.length() > 0) {
					url += lidpw + "@";
				} //if

				boolean useLeadingSlash = false;
				if (remoteDirectory.length() > 0) {
					// A leading backslash is dropped and "/" added after the port. A leading slash
					// is kept as it is, so it is not doubled.
					if (remoteDirectory.charAt(0) == '\\'
							|| remoteDirectory.charAt(0) == '/') {
						if (remoteDirectory.charAt(0) == '\\') {
							remoteDirectory = remoteDirectory.substring(1);
						} //if
						else {
							useLeadingSlash = true;
						} //else
					} //if
				} //if

				if (useLeadingSlash) {
					url += remoteHost + ":" + remotePort + remoteDirectory
							+ remoteFileName;
				} //if
				else {
					url += remoteHost + ":" + remotePort + "/" + remoteDirectory
							+ remoteFileName;
				} //else

				if (breakOut) {
					break;
				} //if
				// Try the next numbered name while the remote file already exists:
				int avail = FileTransferProtocol.getAvailableSize(url);
				if (avail < 0) {
					break;
				} //if
				remoteTryCount++;
			} //while
			remoteTryCount++;

			byte[] fileBytes = null;

			try {
				fileBytes = FileUtility.read(files[i]);
			} //try
			catch (ThreadDeath td) {
				throw td;
			} //catch
			catch (Throwable tx) {
				throw new DataResourceException("The file named '" + files[i]
						+ "' could not be read.");
			} //catch

			// Two methods are supported: FTP and SFTP.
			// Depending on the method selected, an attempt to transfer the bytes
			// is made at this stage:
			if (this.getUseSFTP() == true) {
				int mode = 0;
				ByteArrayInputStream bais = null;
				// Two attempts per file, each with a fresh stream. The first failure discards the
				// shared session.
				for (int z = 0; z < 2; z++) {
					bais = new ByteArrayInputStream(fileBytes);
					BufferedInputStream bis = new BufferedInputStream(bais);
					try {
						// SFTP writes to remoteDirectory plus the chosen name, ignoring the URL
						// built above.
						String dst = remoteDirectory + remoteFileName;
						try {
							ChannelSftp channelSftp = this.connectSFTP(lid,
									encpw,
									remoteHost,
									remotePort);
							try {
								channelSftp.put(bis, dst, mode);
							} //try
							finally {
								try {
									channelSftp.disconnect();
								}
								catch (ThreadDeath td) {
									throw td;
								} //catch
								catch (Throwable e) {
								} //catch
							} //finally
							break;
						} //try
						catch (ThreadDeath td) {
							throw td;
						} //catch
						catch (Throwable e) {
							if (z > 0) {
								throw new DataResourceException(
										"SFTP failed when trying to upload '"
												+ files[i] + "' to '" + remoteHost
												+ "': " + e.getMessage(), e);
							} //if
							else {
								this.disconnectSFTP();
							} //else
						} //catch
					} //try
					finally {
						try {
							bis.close();
							bais.close();
						}
						catch (ThreadDeath td) {
							throw td;
						} //catch
						catch (Throwable e) {
						} //catch
					} //finally
				} //for
			} //if
			else {
				FileTransferProtocol clientSocket = new FileTransferProtocol(
						"FTP Call Remote", url);
				try {
					clientSocket.sendObject(fileBytes);
				} //try
				catch (DataResourceException cte) {
					throw new DataResourceException(
							"FTP failed when trying to upload '" + files[i]
									+ "' to '" + remoteHost + "': "
									+ cte.getMessage(), cte);
				} //catch
				catch (ThreadDeath td) {
					throw td;
				} //catch
				catch (Throwable e) {
					throw new DataResourceException(
							"FTP failed when trying to upload '" + files[i]
									+ "' to '" + remoteHost + "': "
									+ e.getMessage(), e);
				} //catch
			} //else
		} //for
	}

	/**
	 * getVersion
	 *
	 * @return String
	 */
	public static String getVersion() {
		return "1.1.1";
	}

	public String getLicenseName() {
		return "File Transfer Protocol Engine";
	}

	public static void main(String[] args) {

		// Expects an engine name, then "send" or anything else for receive, then at least one
		// file. With fewer than three arguments the engine is started and shut down without
		// transferring anything.
		if (args.length < 1) {
			System.out.println("Usage: FTPEngine <engineName> %option% <file1> <file2> ...");
			System.out.println("%option%=send or receive");
			return;
		}

		try {
			LicenseEngine.mp = "ftpe";
			FileTransferProtocolEngine ftpe = new FileTransferProtocolEngine(
					args[0]);

			if (args.length > 2) {
				args = (String[]) ArrayUtility.removeFromArray(args, 0);
				String option = args[0];
				args = (String[]) ArrayUtility.removeFromArray(args, 0);

				if (args.length > 0) {
					if (option.equalsIgnoreCase("send")) {
						ftpe.sendFiles(args);
					} //if
					else {

						for (int i = 0; i < args.length; i++) {
							String remoteFileName = args[i];
							byte[] bytes = ftpe.getFile(remoteFileName);
							// Each download is written to the current directory under its bare
							// file name.
							FileUtility.write(new File(remoteFileName).getName(), bytes);
							System.out.println("Downloaded " + bytes.length
									+ " bytes.");
						}
					} //else
				} //if
			} //if
			ftpe.shutDown();
		}
		catch (ThreadDeath td) {
			throw td;
		} //catch
		catch (Throwable t) {
			com.brivolor.engine.Engine.log(t);
		} //catch

	}
}
