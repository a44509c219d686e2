package com.brivolor.soap;

import com.brivolor.exception.DataResourceException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.Vector;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
This class implements a simple http client mechanism.
*/
public class SOAPRequestBuilder
{
	/**
	 * Public fields are read at send time, so changes apply to the next request.
	 */
	public String Server = "";
	public String WebServicePath = "";
	public String SoapAction = "";
	public String MethodName = "";
	public String XmlNamespace = "";
	/**
	 * Port also decides TLS: 443, or any number longer than three digits that ends in 443, such as
	 * 8443, opens an SSL socket.
	 */
	public int Port = 80;
	/**
	 * ParamNames and ParamData are parallel; index t of one pairs with index t of the other, so
	 * both are always added to and cleared together.
	 */
	private Vector ParamNames = new Vector();
	private Vector ParamData = new Vector();
	/**
	 * Cached socket and streams are kept only when a request asks to leave the connection open;
	 * later calls reuse them.
	 */
	private Socket sock = null;
	private PrintWriter output = null;
	private BufferedReader input = null;

	/**
	This function adds a name/value pair to the SOAP envelope.
	*/
	public void AddParameter(String Name, String Data)
	{
		// A null name means the data is copied into the body as raw XML without escaping.
		ParamNames.addElement(Name);
		ParamData.addElement(Data);
	}
	
	/**
	Clear call parameters.
	*/
	public void ClearParameters()
	{
		ParamNames.clear();
		ParamData.clear();
	}
	
	/**
	Encodes a value for use as XML element text.
	*/
	private static String escapeXmlText(String value)
	{
		// Null passes through, and the builder then appends the text "null".
		if(value == null) {
			return null;
		}
		
		StringBuilder sb = new StringBuilder(value.length());
		
		for(int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			
			// Only the three markup characters are escaped; quotes are kept, which is valid in
			// element text.
			if(c == '&') {
				sb.append("&amp;");
			} else if(c == '<') {
				sb.append("&lt;");
			} else if(c == '>') {
				sb.append("&gt;");
			} else {
				sb.append(c);
			}
		}
		
		return sb.toString();
	}
	
	/**
	This function sends the SOAP request to the call server and returns the response.
	*/
	public String sendRequest()
		throws DataResourceException {
		return sendRequest(true);
	}
	
	/**
	This function sends the SOAP request to the call server and returns the response.
	*/
	public String sendRequest(boolean closeSocketAfter)
		throws DataResourceException {
		// Default timeout of 30 is read as seconds, since sendRequest multiplies it by 1000.
		return sendRequest(closeSocketAfter, 30, null);
	}
	
	/**
	This function sends the SOAP request to the call server and returns the response,
	or writes the returned value to the given OutputStream.  The timeoutSeconds 
	parameter indicates the number of seconds to wait until a timeout occurs.
	*/
	public String sendRequest(boolean closeSocketAfter, int timeoutSeconds, OutputStream realOutputStream)
		throws DataResourceException {
		return sendRequest(closeSocketAfter, timeoutSeconds, realOutputStream, 0);
	}
	
	/**
	This function sends the SOAP request to the call server and returns the response,
	or writes the returned value to the given OutputStream.  The timeoutSeconds 
	parameter indicates the number of seconds to wait until a timeout occurs.
	
	This method takes an iteration paramter so that it knows how many times it has called
	itself to send the same message.  We will use this to prevent from calling ourselves
	in perpeptuity due to a ConcurrentModificationException occurring on the remote server.
	*/
	private String sendRequest(boolean closeSocketAfter, int timeoutSeconds, OutputStream realOutputStream, int iteration)
		throws DataResourceException {
		// iteration counts retries after a ConcurrentModificationException fault; retrying stops
		// once it reaches 10.
		String retval = "";
		Socket socket = null;
		int wait_seconds = timeoutSeconds;
		OutputStream orgRealOutputStream = realOutputStream;
		
		//ensure we only send one request at a time
		synchronized(this) {
			
			//create a socket connection
			if(this.sock != null) {
				socket = this.sock;
			}
			else {
				try {
					boolean secure = false;
					String sv = String.valueOf(this.Port);
		
					// Ports of four or more digits are tested by suffix, so 8443 is secure but
					// 4430 is not.
					if(sv != null && sv.length() > 3) {
						if(sv.endsWith("443")) {
							secure = true;
						}
					} else {
						if(this.Port == 443) {
							secure = true;
						}
					}
		
					if(secure) {
						SSLSocketFactory factory = (SSLSocketFactory)SSLSocketFactory.getDefault();
						SSLSocket sslSocket = (SSLSocket)factory.createSocket(Server, Port);
						SSLParameters sslParams = sslSocket.getSSLParameters();
						sslParams.setEndpointIdentificationAlgorithm("HTTPS");
						sslSocket.setSSLParameters(sslParams);
						socket = sslSocket;
			
						if(! closeSocketAfter) {
							this.sock = socket;
						}
					} else {
						socket = new Socket(Server, Port);
			
						if(! closeSocketAfter) {
							this.sock = socket;
						}
					}
				} catch (ThreadDeath tdd) {
					throw tdd;
				} catch (Throwable t) {
					throw new DataResourceException(t.getMessage(), t);
				}
		
				//set the socket timeout
				try {
					// Only a new socket gets a read timeout; a reused socket keeps the one it was
					// opened with.
					socket.setSoTimeout(wait_seconds * 1000);
				} catch (ThreadDeath tdd) {
					throw tdd;
				} catch (Throwable t) {
					throw new DataResourceException(t.getMessage(), t);
				}
			}
	
			//build the SOAP envelope
			StringBuilder sbin = new StringBuilder();
	
			sbin.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
	
			sbin.append("<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">");
	
			sbin.append("<SOAP-ENV:Body SOAP-ENV:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">");
			// Method name and namespace are not escaped, so they must already be valid XML.
			sbin.append("<axis2wrapped:" + this.MethodName + " xmlns:axis2wrapped=\"" + this.XmlNamespace + "\">");
	
			//add all parameters to the XML
			for(int t = 0; t < ParamNames.size(); t++) {
				String name = (String)ParamNames.elementAt(t);
	
				if(name == null) {
					String data = (String)ParamData.elementAt(t);
					sbin.append(data);
				} else {
					String data = (String)ParamData.elementAt(t);
					sbin.append("<");
					sbin.append(name);
					sbin.append(">");
					sbin.append(escapeXmlText(data));
					sbin.append("</");
					sbin.append(name);
					sbin.append(">");
				}
			}
	
			sbin.append("</axis2wrapped:"); sbin.append(this.MethodName); sbin.append(">");
	
			sbin.append("</SOAP-ENV:Body>");
			sbin.append("</SOAP-ENV:Envelope>");
	
			//convert envelope to String
			String xml = sbin.toString();

			try {
		
				OutputStream os = socket.getOutputStream();
	
				//write http headers to socket and read response
				boolean autoflush = true;
				PrintWriter out = null;
	
				if(this.output != null) {
					out = this.output;
				} else {
					out = new PrintWriter(os, autoflush);
		
					if(! closeSocketAfter) {
						this.output = out;
					}
				}
	
				BufferedReader in = null;
	
				if(this.input != null) {
					in = this.input;
				} else {
					InputStream is = socket.getInputStream();
					in = new BufferedReader(new InputStreamReader(is), 8192);
		
					if(! closeSocketAfter) {
						this.input = in;
					}
				}
	
				String inputLine;
				int length = 0;
	
				out.println("POST " + this.WebServicePath + " HTTP/1.1");
	
				out.println("Host: " + this.Server + ":" + this.Port);
	
				out.println("Content-Type: text/xml; charset=utf-8");
	
				// The byte count of the body in the writer's charset plus the line end println writes after it.
				length = xml.getBytes().length + System.lineSeparator().length();
				out.println("Content-Length: " + String.valueOf(length)); 
	
				out.println("SOAPAction: \"" + this.SoapAction + "\"");
	
				if(closeSocketAfter) {
					out.println("Connection: Close");
				} else {
					out.println("Connection: Keep-Alive");
				}
	
				out.println();
	
				out.println(xml);
	
				out.flush();
		
				//CREATE STRING BUFFER
				int bufSize = 1000;
				StringBuffer sb = new StringBuffer(bufSize);

				
				//ADJUST BYTES FROM RESPONSE
				boolean timeout = false;
		
				long m = System.currentTimeMillis();
	
				int lastLength = 0;
				int nextBytes = 0;
	
				int blankReads = 0;
				String lastInputLine = null;
				
				while(true) {

					boolean skip = false;
					boolean forceRead = false;

					 //Read the HTTP headers
					 inputLine = in.readLine();			
		
					 if(inputLine == null) {
						throw new DataResourceException("No bytes available from connection.");
					 } else {
						lastLength = inputLine.length();
					 }
		
					//Two blank lines means the end of the HTTP headers
					if(! closeSocketAfter) {
						// On a kept-alive connection the header loop ends after two blank lines; a
						// status line resets the count so a previous response does not count.
						if(lastLength == 0) {
							blankReads++;
		
							if(blankReads >= 2) {
								break;
							} else if(blankReads == 1 && lastInputLine != null) {
								// A blank line right after a Date header means the next line holds
								// the chunk size.
								if(lastInputLine.toLowerCase().indexOf("date: ") == 0) {
									//there is data in the next line
									forceRead = true;
								}
							}
						} else {
							//reset blank reads
							if(inputLine.toLowerCase().indexOf("HTTP/".toLowerCase()) == 0) {
								blankReads = 0;
							}
						}
					}
		
		
					// The headers after a Connection header are skipped up to the blank line that ends
					// them, and the line after that is parsed as the first chunk size in hex.
					if(inputLine.toLowerCase().indexOf("connection: ") >= 0) {
						//there is data after the headers
						while((inputLine = in.readLine()) != null && inputLine.length() > 0) { }
						forceRead = true;
					}

					//keep count of how many bytes of data to read
					if(forceRead) {
						//read length of request
						inputLine = in.readLine();
			
						try {
							int val = Integer.parseInt(inputLine, 16);
							nextBytes = val;
						} catch (Throwable t) {
							// A response that is not chunked has no size here to read its body by.
							throw new DataResourceException("No chunk size where the response body starts: " + inputLine, t);
						}

						//determine number of bytes to read
						break;
					}

					//determine if we should timeout - something happened to cause FIN on this socket
					if(System.currentTimeMillis() - m > 1000 * wait_seconds) {
						timeout = true;
					}

					if(timeout) {
						break;
					}
					
					//reset last input line
					lastInputLine = inputLine;
				}
		
				boolean doneWriting = false;
		
				//read the response body
				if(! timeout && nextBytes > 0) {
					boolean stillBeginning = true;
				
					//count bytes
					int count = 0;
					
					String returnparam = this.MethodName + "Return";
	
					String lastBytes = "";
				
					while(true) {
		
						//read the next line of the chunked body
						inputLine = in.readLine();
						
						if(inputLine == null) {
							break;
						}
			
						int orgLength = inputLine.length();
										
						// Short lines that parse as hex are chunk sizes, not content, and are
						// never written or kept.
						if(orgLength <= 11) { //0 - fffffffff
							int checkValue = -1;
							
							try {
								checkValue = Integer.parseInt(inputLine, 16);
								nextBytes = checkValue;
								continue;
							} catch(Exception ex) { }							
						}
						
						if(realOutputStream != null) {
							String lowerCaseInputLine = inputLine.toLowerCase();
							
							// Joining with the previous line finds the Return tags even when they
							// span a line break.
							String lb = lastBytes + inputLine;
							
							if(lb.indexOf("<faultstring>") >= 0)
								realOutputStream = null;
							else {
								int end = lb.indexOf("</" + returnparam + ">");
			
								if(end > 0) {
									// Converts the offset in the joined text back to an offset in
									// this line, for example 30 minus a 20-character lastBytes
									// gives 10.
									end -= lastBytes.length();
			
									inputLine = inputLine.substring(0, end);
									doneWriting = true;
									realOutputStream.write(inputLine.getBytes());
								} else {
									if(end == lastBytes.length()) {
										end = 0;
										doneWriting = true;
										break;
									} else {
										int start = lb.indexOf(returnparam);
		
										if(start >= 0) {
											//figure out where to start trimming
											
											start -= lastBytes.length();
		
											// Skips past the closing '>' of the opening Return tag
											// so only the value is streamed.
											for(int j = start; j < inputLine.length(); j++) {
												if(inputLine.charAt(j) == '>') {
													start = j + 1;			
													inputLine = inputLine.substring(start);
													if(inputLine.length() > 0) {
														stillBeginning = false;
														break;
													}
												}
											}
										}
									}
								}
							}
							
							lastBytes = inputLine;
						}
		
						count += orgLength;
		
						// Sizes count characters minus line ends, so they match the chunk size
						// only when no line breaks or multi-byte characters are in the chunk.
						if(count == nextBytes) {
							count = 0;
							if(realOutputStream == null || doneWriting) {
								sb.append(inputLine);
							} else {
								realOutputStream.write(inputLine.getBytes());
								if(stillBeginning) {
									sb.append(inputLine);
								}
							} 
		
							//try to get next bytes header
							inputLine = in.readLine();
							
							if(inputLine == null) {
								break;
							}
			
							boolean number = false;
	
							try {
								int val = Integer.parseInt(inputLine, 16);
	
								number = true;
								nextBytes = val;
								
								// A zero chunk size ends the chunked body.
								if(nextBytes <= 0) {
									break;
								}
							} catch(Throwable t) { }
			
							if(! number) {
								if(inputLine.length() > 0) {
									sb.append(inputLine);
									
									lastBytes = lastBytes + inputLine;
								}
							}
						} else {
							//write data
							if(realOutputStream == null || doneWriting) {
								sb.append(inputLine);
							} else {
								realOutputStream.write(inputLine.getBytes());
								if(stillBeginning) {
									sb.append(inputLine);
								}
							}
						}		
		
						//determine if we should timeout - something happened to cause FIN on this socket
						if(System.currentTimeMillis() - m > 1000 * wait_seconds) {
							timeout = true;
						}
		
						if(timeout) {
							break;
						}
					}		
				}
		
				if(closeSocketAfter) {
					in.close();
				}
		
				if(realOutputStream != null) {
					realOutputStream.flush();
				}
		
				// Once the value was streamed to the caller's stream, the return string is empty.
				if(doneWriting) {
					return "";
				}
		
				if(! timeout) {
		
					String returnparam = this.MethodName + "Return";
					String fullrv = returnparam;
		
					String res = sb.toString();
		
					int end = res.indexOf("</" + fullrv + ">");
					
					int start = res.indexOf(fullrv);
		
					if(start >= 0) {		
						for(int j = start; j < res.length(); j++) {
							if(res.charAt(j) == '>') {
								start = j + 1;
								break;
							}
						}
					}
					
					String reslow = res.toLowerCase();
					
					if(reslow.contains("<faultstring>")) {			
						// Only requests without an output stream are retried, since a partly
						// written stream cannot be taken back.
						if(orgRealOutputStream == null && reslow.contains("<faultstring>java.util.concurrentmodificationexception</faultstring>")) {
							//due to a ConcurrentModificationException, try again on a new connection, up to 10 times
							try {
								if(this.sock != null) {
									this.sock.close();
								}							
							} catch(IOException e) {
								//could not close socket
							}
							
							// The retry gets a new connection and new streams.
							this.sock = null;
							this.output = null;
							this.input = null;
							
							if(iteration >= 10) {
								throw new DataResourceException("An error occurred while calling the web service: '" + res + ".  SOAP envelope: " + xml);
							} else {							
								return sendRequest(closeSocketAfter, timeoutSeconds, realOutputStream, iteration + 1);
							}
						} else {
							throw new DataResourceException("An error occurred while calling the web service: '" + res + ".  SOAP envelope: " + xml);
						}
					} else if(start >= 0 && end > 0) {
						// Returns the text between the first Return tag and its closing tag, or an
						// empty string if either is missing.
						retval = res.substring(start, end);
					}
				} else {
					// A timeout is returned as text, not thrown.
					retval = "Error: response timed out.";
				}
			} catch (ThreadDeath tdd) {
				try {
					if(this.sock != null) {
						this.sock.close();
					}							
				} catch(IOException e) {
					//could not close socket
				}
				
				this.sock = null;
				
				this.output = null;
				this.input = null;
				throw tdd;
			} catch (Throwable t) {
				try {
					if(this.sock != null) {
						this.sock.close();
					}							
				} catch(IOException e) {
					//could not close socket
				}
				
				this.sock = null;
				
				this.output = null;
				this.input = null;
				throw new DataResourceException(t.getMessage(), t);
			} finally {
				//make sure we close the socket connection we just opened
				if(socket != null && closeSocketAfter) {
					this.output = null;
					this.input = null;
					try {
						socket.close();
					} catch(IOException e) {
						//could not close socket
					}
					
					this.sock = null;
				} 
			}
		}
		
		return retval;
	}
	
}
