package com.brivolor.security;

import com.brivolor.distributed.DistributedEngineInitializer;

/**
 * Settings of the LicenseEngine, saved as the engine's XML file: the encrypted
 * license, registration, environment and administrator blocks, the server
 * authentication keys and the registration and version update flags.
 */
public class LicenseEngineInitializer extends DistributedEngineInitializer
{
	/**
	 * Changing this breaks deserialization of previously serialized initializers.
	 */
	static final long serialVersionUID = 1L;

	/**
	 * If this object is written with XMLUtility, the field names are the element names. Renaming a
	 * field would then lose its value in existing files.
	 */
	private String licenseBlock;
	private String regBlock;
	private String envBlock;
	private String serverAuthenticationPublicKey;
	private String serverAuthenticationKey;
	private String ESAdministratorBlock;
	private String ESAdminLoginId;
	/**
	 * All four flags start false, so a new initializer registers no demo licenses, uses no proxy,
	 * checks for no updates and does not force https until they are set.
	 */
	private boolean registerDemoLicense;
	private boolean useProxy;
	private boolean checkForVersionUpdate;
	private boolean forceSecureRegistration;

	public LicenseEngineInitializer()
	{
		super();
	}

	public LicenseEngineInitializer(String engineName)
	{
		super(engineName);
	}

	/** Gets the encrypted Base64 license block. */
	public String getLicenseBlock()
	{
		return licenseBlock;
	}

	public void setLicenseBlock(String value)
	{
		licenseBlock = value;
	}

	/** Gets the encrypted Base64 registration block. */
	public String getRegBlock()
	{
		return regBlock;
	}

	public void setRegBlock(String value)
	{
		regBlock = value;
	}

	/** Gets the encrypted Base64 environment block. */
	public String getEnvBlock()
	{
		return envBlock;
	}

	public void setEnvBlock(String value)
	{
		envBlock = value;
	}

	/** Gets the encrypted public key that validates the server authentication key. */
	public String getServerAuthenticationPublicKey()
	{
		return serverAuthenticationPublicKey;
	}

	public void setServerAuthenticationPublicKey(String value)
	{
		serverAuthenticationPublicKey = value;
	}

	/** Gets the server authentication key. */
	public String getServerAuthenticationKey()
	{
		return serverAuthenticationKey;
	}

	public void setServerAuthenticationKey(String value)
	{
		serverAuthenticationKey = value;
	}

	/** Gets the encrypted Base64 ES Administrator login block. */
	public String getESAdministratorBlock()
	{
		return ESAdministratorBlock;
	}

	public void setESAdministratorBlock(String value)
	{
		ESAdministratorBlock = value;
	}

	/** Gets the ES Administrator login id. */
	public String getESAdminLoginId()
	{
		return ESAdminLoginId;
	}

	public void setESAdminLoginId(String value)
	{
		ESAdminLoginId = value;
	}

	/** Gets whether demo licensed software registers with the registration server. */
	public boolean getRegisterDemoLicense()
	{
		return registerDemoLicense;
	}

	public void setRegisterDemoLicense(boolean value)
	{
		registerDemoLicense = value;
	}

	/** Gets whether the server is reached through the network engine's proxy. */
	public boolean getUseProxy()
	{
		return useProxy;
	}

	public void setUseProxy(boolean value)
	{
		useProxy = value;
	}

	/** Gets whether the engine checks for version updates when initialized. */
	public boolean getCheckForVersionUpdate()
	{
		return checkForVersionUpdate;
	}

	public void setCheckForVersionUpdate(boolean value)
	{
		checkForVersionUpdate = value;
	}

	/** Gets whether registration must use https. */
	public boolean getForceSecureRegistration()
	{
		return forceSecureRegistration;
	}

	public void setForceSecureRegistration(boolean value)
	{
		forceSecureRegistration = value;
	}
}
