package com.brivolor.io;

import com.brivolor.distributed.DistributedEngineInitializer;
import com.brivolor.engine.EngineInitializer;

public class RemoteControlEngineInitializer extends DistributedEngineInitializer {

	/**
	 * Plain string settings read through the getters below; null means none was configured.
	 */
	String remoteStorageEngine = null;
	String imageFormat = null;
	String colorFormat = null;
	String jpegCompression = null;
	/**
	 * Delays are kept as strings, presumably milliseconds, and are parsed by the caller; the
	 * defaults here apply until a setter replaces them.
	 */
	String defaultServerImageDelay = "1000";
	String defaultServerCommandsDelay = "500";
	String defaultClientImageDelay = "1000";
	/**
	 * Command polling while paused defaults to 30000, far slower than the 500 used when running.
	 */
	String defaultServerCommandsDelayWhenPaused = "30000";

	public RemoteControlEngineInitializer() {
		super();
	}

	public RemoteControlEngineInitializer(String engineName) {
		super(engineName);
	}

	/**
	 * Viewer starts with tray icon shown, view-only, and server paused unless changed.
	 */
	boolean showSystemTrayIcon = true;
	
	boolean defaultViewOnlyMode = true;
	
	boolean serverStartPaused = true;
	
	String defaultMode = null;

	/**
	 * A program to relaunch if necessary.
	 */
	String relaunchProgram = null;

	/**
	 * The parameters to pass to relaunchProgram.
	 */
	String [] relaunchProgramParameters = null;
	
	/**
	 * Transient, so the nested initializers are dropped when this object is serialized and
	 * getEngineInitializers returns null after deserializing.
	 */
	private transient EngineInitializer [] engineInitializers = null;
	
	String nativeApplicationPath = null;
	
	/**
	 * Return the RemoteStorageEgine that should be used for communication.
	 * 
	 * @return the RemoteStorageEgine that should be used for communication.
	 */
	public String getRemoteStorageEngine() {
		return this.remoteStorageEngine;
	}

	/**
	 * Sets the RemoteStorageEgine that should be used for communication.
	 * 
	 * @param remoteStorageEngine the RemoteStorageEgine that should be used for communication.
	 */
	public void setRemoteStorageEngine(String remoteStorageEngine) {
		this.remoteStorageEngine = remoteStorageEngine;
	}

	/**
	 * Get the file format for image transfers
	 * 
	 * @return The file format for image transfers
	 */
	public String getImageFormat() {
		return imageFormat;
	}

	/**
	 * Sets the file format for image transfers
	 * 
	 * @param imageFormat the file format for image transfers
	 */
	public void setImageFormat(String imageFormat) {
		this.imageFormat = imageFormat;
	}

	/**
	 * Return the color format used for image transfers
	 * 
	 * @return the color format used for image transfers
	 */
	public String getColorFormat() {
		return colorFormat;
	}

	/**
	 * Sets the color format used for image transfers
	 * 
	 * @param colorFormat the color format used for image transfers
	 */
	public void setColorFormat(String colorFormat) {
		this.colorFormat = colorFormat;
	}

	/**
	 * Get the jpeg compression setting
	 * @return the jpeg compression setting
	 */
	public String getJPEGCompression() {
		return jpegCompression;
	}

	/**
	 * Sets the jpeg compression setting
	 * 
	 * @param jpegCompression the jpeg compression setting
	 */
	public void setJPEGCompression(String jpegCompression) {
		this.jpegCompression = jpegCompression;
	}

	
	/**
	 * Sole writer of the transient engineInitializers; the panel calls it each time getInitializer
	 * is asked for.
	 */
	public void setProtectedEngineInitializers(EngineInitializer [] values) {
		this.engineInitializers = values;
	}
	
	public boolean getShowSystemTrayIcon() {
		return showSystemTrayIcon;
	}
	
	public void setShowSystemTrayIcon(boolean value) {
		this.showSystemTrayIcon = value;
	}
	
	public boolean getDefaultViewOnlyMode() {
		return this.defaultViewOnlyMode;
	}

	public void setDefaultViewOnlyMode(boolean value) {
		this.defaultViewOnlyMode = value;
	}

	boolean autoAdjustDelays = true;

	public boolean getAutoAdjustDelays() {
		return autoAdjustDelays;
	}

	public void setAutoAdjustDelays(boolean value) {
		this.autoAdjustDelays = value;
	}

	public boolean getServerStartPaused() {
		return serverStartPaused;
	}

	public void setServerStartPaused(boolean value) {
		this.serverStartPaused = value;
	}

	public String getDefaultServerImageDelay() {
		return defaultServerImageDelay;
	}

	public void setDefaultServerImageDelay(String value) {
		this.defaultServerImageDelay = value;
	}

	public String getDefaultServerCommandsDelay() {
		return defaultServerCommandsDelay;
	}

	public void setDefaultServerCommandsDelay(String value) {
		this.defaultServerCommandsDelay = value;
	}

	public String getDefaultServerCommandsDelayWhenPaused() {
		return defaultServerCommandsDelayWhenPaused;
	}

	public void setDefaultServerCommandsDelayWhenPaused(String value) {
		this.defaultServerCommandsDelayWhenPaused = value;
	}
	
	
	public String getDefaultClientImageDelay() {
		return defaultClientImageDelay;
	}

	public void setDefaultClientImageDelay(String value) {
		this.defaultClientImageDelay = value;
	}
	
	public String getDefaultMode() {
		return defaultMode;
	}

	public void setDefaultMode(String value) {
		this.defaultMode = value;
	}

	public String getRelaunchProgram() {
		return this.relaunchProgram;
	}

	public void setRelaunchProgram(String value) {
		this.relaunchProgram = value;
	}

	public String [] getRelaunchProgramParameters() {
		return this.relaunchProgramParameters;
	}

	public void setRelaunchProgramParameters(String [] value) {
		this.relaunchProgramParameters = value;
	}

	public EngineInitializer [] getEngineInitializers() {
		return engineInitializers;
	}
	
	public String getNativeApplicationPath() {
		return nativeApplicationPath;
	}
	
	public void setNativeApplicationPath(String value) {
		this.nativeApplicationPath = value;
	}

}
