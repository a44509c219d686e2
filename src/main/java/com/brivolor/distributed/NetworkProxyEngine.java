/*
 * Runs a proxy engine that forwards calls to a network engine and writes the XML engine
 * configuration that a license proxy setup needs. Calls are wrapped in a DispatchPacket that names
 * this engine as caller and are handed to the static NetworkEngine.callNetworkEngine. main turns
 * on automatic licenses for two engine names, builds the engine from the name given and starts the
 * HTTP register engine. generateLicenseProxyXMLFiles builds a chain of initializers for client and
 * server that refer to each other by engine name, then writes each one under a client or server
 * directory.
 */
package com.brivolor.distributed;

import com.brivolor.engine.Engine;
import com.brivolor.engine.EngineInitializer;
import com.brivolor.engine.XMLEngine;
import com.brivolor.exception.BaseException;
import com.brivolor.exception.DataResourceException;
import com.brivolor.exception.InitializeException;
import com.brivolor.gui.swing.GUIEngine;
import com.brivolor.security.LicenseEngine;
import com.brivolor.security.LicenseEngineInitializer;

import java.io.File;
import java.io.IOException;

public class NetworkProxyEngine extends DistributedEngine {

	public NetworkProxyEngine() {
		super();
	}

	public NetworkProxyEngine(String engineName) throws InitializeException {
		super(engineName);
	}

	public NetworkProxyEngine(String inEngineName, String xmlString) throws InitializeException {
		super(inEngineName, xmlString);
	}

	public NetworkProxyEngine(String engineName, DistributedEngineInitializer dei) throws InitializeException {
		super(engineName, dei);
	}

	protected void initializeCallback() throws InitializeException {
	}

	/**
	 * Default setup when no initializer is given: the network engine is "Network Engine", which is
	 * also a name main adds as an automatic license, and the license engine is "License Engine".
	 */
	protected EngineInitializer getDefaultEngineInitializer(String engineName) throws InitializeException{
		NetworkProxyEngineInitializer npei = new NetworkProxyEngineInitializer(engineName);
		npei.setNetworkEngineName("Network Engine");
		npei.setLicenseEngineName("License Engine");
		return npei;
	}
	
	/**
	 * Uses the network engine this engine already resolved through getNetworkEngine, then
	 * delegates to the four-argument overload.
	 */
	public java.io.Serializable callNetworkEngine(DispatchType dt, String methodName, java.io.Serializable[] pars) throws DataResourceException{
		NetworkEngine ne = getNetworkEngine();
		
		return callNetworkEngine(dt,methodName,pars,ne);
	}
	
	/**
	 * The packet carries the method name, the arguments, the dispatch type and this engine as
	 * caller; the network engine returns the result.
	 */
	public java.io.Serializable callNetworkEngine(DispatchType dt, String methodName, java.io.Serializable[] pars, NetworkEngine ne) throws DataResourceException{
		DispatchPacket dp = new DispatchPacket();
		dp.setMethodName( methodName );
		dp.setArguments( pars );
		dp.setDispatchType( dt );
		dp.setCallingEngine( this );
		
		return NetworkEngine.callNetworkEngine(dp, ne);
		
	}

	/**
	 * Encodes the default initializer of a new engine built with the no-argument constructor as
	 * XML; returns null if a BaseException is thrown.
	 */
	public static String getStaticInitializerString() {
		try{
			EngineInitializer ei = null;
			ei = (new NetworkProxyEngine()).getDefaultEngineInitializer();
			return com.brivolor.io.xml.XMLUtility.encode ( ei );
		}catch(BaseException ie){
			return null;
		}
	}

	/**
	 * Always reports itself as licensed, so no license check applies to this engine.
	 */
	public boolean isLicensed() throws InitializeException {
		return true;
	}
	/**
	 * Same as getStaticInitializerString but returns the initializer object; callers that cast its
	 * result will fail on a null return.
	 */
	public static EngineInitializer getStaticInitializer() {
		try{
			EngineInitializer ei = null;
			ei = (new NetworkProxyEngine()).getDefaultEngineInitializer();
			return ei;
		}catch(BaseException ie){
			return null;
		}
	}

	/**
	 * Builds the HTTP engine under the exact name that generateLicenseProxyXMLFiles gives its
	 * server initializer htt, so that engine's written configuration is the one it finds.
	 */
	public void startProxy() throws InitializeException{
		//Register the http server engine.
		HyperTextTransferProtocolEngine htte = new HyperTextTransferProtocolEngine("Brivolor Software Proxy Register Hyper Text Transfer Protocol Engine");
	}

	//Startup the proxy server engine
	//ARG is the engine name
	public static void main(String[] args) {

		final String usage = "Usage: java com.brivolor.distributed.NetworkProxyEngine <ENGINE_NAME>";
		
		// Only the first argument is used, as the engine name; with no arguments just the usage
		// line is logged.
		if(args != null && args.length > 0){
				
			//Auto turn on some license engines.
			LicenseEngine.addAutoLicense("Network Engine");
			LicenseEngine.addAutoLicense("Large Buffer Protocol Engine");
			
			try{
				// Any Throwable from building or starting the engine is logged and then shown in
				// an error dialog, and main then returns normally.
				NetworkProxyEngine ne = new NetworkProxyEngine(args[0]);
				ne.startProxy();
			}catch( Throwable t ) {
				//Whoops..It still blew up.
				Engine.log(t);
				GUIEngine.showFriendlyErrorDialog(t, "the ES License Proxy Engine");
			}

		}else{
			Engine.log(usage);
		}

	}

	public static String getVersion(){
		return "1.0.0";
	}

	/**
	 * Edits lei in place into its client proxy form, so callers see those changes. The pieces find
	 * each other only by engine name: the server names in snei, splb, snpe, htt and htts must
	 * match, and so must the client names in lei, nei and cnei, or a rename breaks the chain.
	 */
	public static void generateLicenseProxyXMLFiles(LicenseEngineInitializer lei, String remoteHostName, int remotePort, String outputDir) throws DataResourceException{
		//Turn on proxy mode
		lei.setUseProxy(true);
		lei.setNetworkEngineName("Client Network Engine");
		lei.setRegBlock(null);
		lei.setEnvBlock(null);
		lei.setGUID(null);
		
		//auto turn on the network proxy engine
		NetworkProxyEngineInitializer snpe = (NetworkProxyEngineInitializer) NetworkProxyEngine.getStaticInitializer();
		snpe.setNetworkEngineName("Server Network Engine");
		snpe.setEngineName("Server Proxy Network Engine");

		// The client network engine sends through the client proxy network engine, and each of the
		// two uses its own large buffer protocol engine.
		NetworkEngineInitializer nei = (NetworkEngineInitializer) NetworkEngine.getStaticInitializer();
		nei.setEngineName("Client Network Engine");
		nei.setProxyNetworkEngineName( "Client Proxy Network Engine");
		String[] pes1 = {"Client Large Buffer Protocol Engine"};
		nei.setProtocolEngineNames(pes1);
		
		NetworkEngineInitializer cnei = (NetworkEngineInitializer) NetworkEngine.getStaticInitializer();
		cnei.setEngineName("Client Proxy Network Engine");
		cnei.setProxyNetworkEngineName( null );
		String[] pes2 = {"Client Proxy Large Buffer Protocol Engine"};
		cnei.setProtocolEngineNames(pes2);
		
		LargeBufferProtocolEngineInitializer clb = (LargeBufferProtocolEngineInitializer) LargeBufferProtocolEngine.getStaticInitializer();
		clb.setEngineName("Client Large Buffer Protocol Engine");
		clb.setListenOnStartup(false);
		clb.setRemoteHostName(null);
		clb.setRemotePort(0);
		clb.setPort((short)0);
		
		// Only this client protocol engine has a remote host and port, so all client traffic
		// leaves through it to the server.
		LargeBufferProtocolEngineInitializer cplb = (LargeBufferProtocolEngineInitializer) LargeBufferProtocolEngine.getStaticInitializer();
		cplb.setEngineName("Client Proxy Large Buffer Protocol Engine");
		cplb.setListenOnStartup(false);
		cplb.setRemoteHostName(remoteHostName);
		cplb.setRemotePort(remotePort);
		cplb.setPort((short)0);
		
		//Configure a network engine with a large buffer protocol engine on the server side.
		NetworkEngineInitializer snei = (NetworkEngineInitializer) NetworkEngine.getStaticInitializer();
		snei.setEngineName("Server Network Engine");
		snei.setProxyNetworkEngineName( null );
		String[] pes3 = {"Server Large Buffer Protocol Engine"};
		snei.setProtocolEngineNames(pes3);

		
		//Configure a large buffer protocol engine.
		LargeBufferProtocolEngineInitializer splb = (LargeBufferProtocolEngineInitializer) LargeBufferProtocolEngine.getStaticInitializer();
		splb.setEngineName("Server Large Buffer Protocol Engine");
		splb.setLocalNetworkEngineName("Server Network Engine");
		splb.setListenOnStartup(true);
		splb.setRemoteHostName(null);
		splb.setRemotePort(0);
		splb.setPort((short)remotePort);
		
		
		//Now for ES Proxy Register
		HyperTextTransferProtocolEngineInitializer htt = (HyperTextTransferProtocolEngineInitializer) HyperTextTransferProtocolEngine.getStaticInitializer();
		htt.setURL("http://www.vendor.example/RegisterServlet");
		htt.setNetworkEngineName("Server Network Engine");
		htt.setEngineName("Brivolor Software Proxy Register Hyper Text Transfer Protocol Engine");
		htt.setLocalNetworkEngineName("Server Network Engine");

		//Now for ES Register		
		HyperTextTransferProtocolEngineInitializer htts = (HyperTextTransferProtocolEngineInitializer) HyperTextTransferProtocolEngine.getStaticInitializer();
		htts.setURL("http://www.vendor.example/RegisterServlet");
		htts.setNetworkEngineName("Server Network Engine");
		htts.setEngineName("Brivolor Software Register Hyper Text Transfer Protocol Engine");
		htts.setLocalNetworkEngineName("Server Network Engine");
		
		//Create output dirs for net engines
		final String coutputDir = outputDir+File.separator+"client";
		final String soutputDir = outputDir+File.separator+"server";
		
		//Create the server license
		LicenseEngineInitializer slei = null;
		// slei is taken from lei after lei's proxy edits, then set back to non-proxy values on the
		// server network engine; an IOException is rethrown as a DataResourceException.
		try{
			slei = (LicenseEngineInitializer)com.brivolor.io.SerialUtility.copy(lei);
		}catch(IOException ioe){
			throw new DataResourceException(ioe.getMessage(), ioe);
		}
		slei.setGUID(null);
		slei.setUseProxy(false);
		slei.setNetworkEngineName("Server Network Engine");;
		
		//Now just write the things to the output dirs
		XMLEngine.writeEngineInitializer(lei.getEngineName(), lei, coutputDir);

		XMLEngine.writeEngineInitializer(nei.getEngineName(), nei, coutputDir);
		
		XMLEngine.writeEngineInitializer(cnei.getEngineName(), cnei, coutputDir);
		
		XMLEngine.writeEngineInitializer(clb.getEngineName(), clb, coutputDir);
		
		XMLEngine.writeEngineInitializer(cplb.getEngineName(), cplb, coutputDir);
		
		XMLEngine.writeEngineInitializer(splb.getEngineName(), splb, soutputDir);
		
		XMLEngine.writeEngineInitializer(snei.getEngineName(), snei, soutputDir);
		
		XMLEngine.writeEngineInitializer(snpe.getEngineName(), snpe, soutputDir);
		
		XMLEngine.writeEngineInitializer(htt.getEngineName(), htt, soutputDir);
		
		XMLEngine.writeEngineInitializer(htts.getEngineName(), htts, soutputDir);
		
		XMLEngine.writeEngineInitializer(slei.getEngineName(), slei, soutputDir);
	}

}
