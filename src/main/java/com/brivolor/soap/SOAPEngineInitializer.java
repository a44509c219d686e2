/*
 * Holds the settings for one SOAP web service call: each is a field with a default value plus a
 * getter and setter, added to what the distributed engine initializer superclass carries. Setters
 * store the value as given, with no check, so null or empty values pass straight through to the
 * getters.
 */
package com.brivolor.soap;

/**
Class containing engine initializer data for calling a SOAP web service.
*/
public class SOAPEngineInitializer extends com.brivolor.distributed.DistributedEngineInitializer
{
	private String httpEngineName = "SOAP Hyper Text Transfer Protocol Engine";
	private String methodName = "setImage";
	private String variableName = "image";
	private String fileVariableName = "fileName";
	/**
	 * Host has no default; getHost returns the empty string until setHost is called.
	 */
	private String host = "";
	private String soapAction = "es_soap";
	private String idVariableName = "id";
	/**
	 * The id value is likewise empty until set, unlike the id variable name above, which defaults
	 * to a name.
	 */
	private String idValue = "";
	private String xmlNameSpace = "http://storage.webservice.brivolor.com";
	private String webServicePath = "/axis/services/StorageWebService";

	public SOAPEngineInitializer() { }

	/**
	 * Hands the engine name to the superclass, while the no-argument constructor above implicitly
	 * calls the superclass no-argument constructor.
	 */
	public SOAPEngineInitializer(String engineName) { super(engineName); }

	public String getHTTPEngineName() { return this.httpEngineName; }
	public void setHTTPEngineName(String value) { this.httpEngineName = value; }

	public String getMethodName() { return this.methodName; }
	public void setMethodName(String value) { this.methodName = value; }

	public String getVariableName() { return this.variableName; }
	public void setVariableName(String value) { this.variableName = value; }

	public String getFileVariableName() { return this.fileVariableName; }
	public void setFileVariableName(String value) { this.fileVariableName = value; }

	public String getHost() { return this.host; }
	public void setHost(String value) { this.host = value; }

	public String getSOAPAction() { return this.soapAction; }
	public void setSOAPAction(String value) { this.soapAction = value; }
	
	public String getIDVariableName() { return this.idVariableName; }
	public void setIDVariableName(String value) { this.idVariableName = value; }

	public String getIDValue() { return this.idValue; }
	public void setIDValue(String value) { this.idValue = value; }
	
	public String getXMLNameSpace() { return this.xmlNameSpace; }
	public void setXMLNameSpace(String value) { this.xmlNameSpace = value; }

	public String getWebServicePath() { return this.webServicePath; }
	public void setWebServicePath(String value) { this.webServicePath = value; }

}
