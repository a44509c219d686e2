package com.brivolor.distributed;

/**
 * Properties of a FileTransferProtocolEngine: the FTP (or SFTP, when useSFTP is
 * set) server it talks to, the login, the remote directory, and how the names of
 * sent files are chosen. The password is kept encrypted once the engine has
 * started.
 */
public class FileTransferProtocolEngineInitializer extends ProtocolEngineInitializer {
	static final long serialVersionUID = 1L;

	private String remoteHostName = null;
	/**
	 * Kept in a short, so ports 32768 to 65535 are stored negative and must be read as (port &
	 * 0xFFFF). Default 21 is the FTP control port.
	 */
	private short remotePort = 21;
	/**
	 * Directory on the server, prefixed to remote file names; "" is the login directory.
	 */
	private String remoteDirectory = "";
	/**
	 * Name given to sent files, as "N_name", when useRemoteFileName is set.
	 */
	private String remoteFileName = null;
	private boolean useRemoteFileName = false;
	/**
	 * With useRemoteFileName, raises N while a file of that name exists on the server.
	 */
	private boolean detectExistingRemoteFileNames = false;
	private boolean useSFTP = false;
	private String loginId = null;
	/**
	 * Holds the stored form, which is encrypted once the engine has started; the panel shows and
	 * writes back that form.
	 */
	private String password = null;

	public FileTransferProtocolEngineInitializer(){
		super();
	}

	public FileTransferProtocolEngineInitializer(String engineName) {
		super(engineName);
	}

	public String getRemoteHostName() {
		return remoteHostName;
	}

	public void setRemoteHostName(String value) {
		this.remoteHostName = value;
	}

	public short getRemotePort() {
		return remotePort;
	}

	public void setRemotePort(short value) {
		// Ports above 32767 must be passed as their short cast, e.g. 40000 as -25536.
		this.remotePort = value;
	}

	public String getRemoteDirectory() {
		return remoteDirectory;
	}

	public void setRemoteDirectory(String value) {
		// Null is not turned into ""; the panel always stores the text, so an empty field means
		// the login directory.
		this.remoteDirectory = value;
	}

	public String getRemoteFileName() {
		return remoteFileName;
	}

	public void setRemoteFileName(String value) {
		this.remoteFileName = value;
	}

	public boolean getUseRemoteFileName() {
		return useRemoteFileName;
	}

	public void setUseRemoteFileName(boolean value) {
		this.useRemoteFileName = value;
	}

	public boolean getDetectExistingRemoteFileNames() {
		return detectExistingRemoteFileNames;
	}

	public void setDetectExistingRemoteFileNames(boolean value) {
		this.detectExistingRemoteFileNames = value;
	}

	public boolean getUseSFTP() {
		return useSFTP;
	}

	public void setUseSFTP(boolean value) {
		this.useSFTP = value;
	}

	public String getLoginId() {
		return loginId;
	}

	public void setLoginId(String value) {
		this.loginId = value;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String value) {
		this.password = value;
	}
}
