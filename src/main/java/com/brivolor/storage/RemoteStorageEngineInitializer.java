package com.brivolor.storage;

//=========================================================
//= The remote storage engine initializer class.
//=========================================================
/**
 *
 * The remote storage engine initializer class: where the storage
 * web service is and how to log in to it.<br>
 *
 * <p>
 *
 */

public class RemoteStorageEngineInitializer
extends ImportEngineInitializer
{
    /**
     * A domain or an ip address, optionally followed by ':' and a port.
     * Empty until set; the engine refuses to call without a host.
     */
    private String host = "";
    /**
     * The path of the web service on the host.
     */
    private String webServicePath = "/axis/services/StorageWebService";
    /**
     * The id of the capture queue folder used by the import.
     */
    private String captureQueue = "";
    /**
     * The folder type of the folders the import creates.
     */
    private String folderType = "";
    /**
     * The login id for the web service; empty until set, while the password starts as null.
     */
    private String loginId = "";
    /**
     * The password; the engine stores it encrypted after its first start.
     */
    private String password = null;


    //=========================================================
    //= Remote Storage Engine Initializer default constructor.
    //=========================================================
    /**
     * Remote Storage Engine Initializer default constructor.
     */


    public RemoteStorageEngineInitializer()
    {
        super();
    }


    //=========================================================
    //= Remote Storage Engine Initializer constructor.
    //=========================================================
    /**
     * Remote Storage Engine Initializer constructor.
     *
     * @param engineName                The engine name.
     */


    public RemoteStorageEngineInitializer(String engineName)
    {
        // The engine name goes to ImportEngineInitializer.
        super(engineName);
    }

    /**
     * The host may carry a ':port' suffix; nothing here splits or checks it.
     */
    public String getHost()
    {
        return(host);
    }

    public void setHost(String value)
    {
        host = value;
    }

    /**
     * Starts with a default path, so only the host needs setting for a standard install.
     */
    public String getWebServicePath()
    {
        return(webServicePath);
    }

    public void setWebServicePath(String value)
    {
        webServicePath = value;
    }

    public String getCaptureQueue()
    {
        return(captureQueue);
    }

    public void setCaptureQueue(String value)
    {
        captureQueue = value;
    }

    public String getFolderType()
    {
        return(folderType);
    }

    public void setFolderType(String value)
    {
        folderType = value;
    }

    public String getLoginId()
    {
        return(loginId);
    }

    public void setLoginId(String value)
    {
        loginId = value;
    }

    /**
     * May return null until a password is set; the panel compares it as an empty string in that
     * case.
     */
    public String getPassword()
    {
        return(password);
    }

    /**
     * Stored as given; a new password is plain text until the engine encrypts it.
     */
    public void setPassword(String value)
    {
        password = value;
    }

}
