package com.brivolor.distributed;

import com.brivolor.security.LicenseEngine;

/**
 * Test start of NetworkProxyEngine's main in its own JVM: the HTTP engine the proxy registers is
 * licensed with the code's own auto licence first, as LicenseEngine does before it creates one.
 */
public class ProxyServerLauncher
{
	public static void main(String[] args)
	{
		// Must come before main, which creates the HTTP engine that needs this licence.
		LicenseEngine.addAutoLicense("Brivolor Software Proxy Register Hyper Text Transfer Protocol Engine");
		NetworkProxyEngine.main(args);
	}
}
