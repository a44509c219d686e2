package com.brivolor.storage;

import com.brivolor.distributed.DistributedEngineInitializer;

//=========================================================
//= The clipboard monitor engine initializer class.
//=========================================================
/**
 *
 * The clipboard monitor engine initializer class.<br>
 *
 * <p>
 *
 */

public class ClipboardMonitorEngineInitializer
extends DistributedEngineInitializer
{
    /**
     * The serial version id is fixed so that stored or transmitted initializers stay readable
     * while the field set is unchanged; adding or removing fields without changing it can break
     * deserialization of older copies.
     */
    static final long serialVersionUID = 1769393215154720378L;

    /**
     * Defaults to the engine name "Printer Driver Engine"; any value set here must match the name
     * under which that engine is registered.
     */
    private String printerDriverEngineName = "Printer Driver Engine";    
    /**
     * Defaults to true, so a capture is confirmed unless this is turned off.
     */
    private boolean confirmClipboardCapture = true;
    /**
     * Defaults to false, so the clipboard contents are left in place after a capture.
     */
    private boolean clearClipboardAfterCapture = false;
    /**
     * Defaults to true, so the tray icon is shown unless this is turned off.
     */
    private boolean showSystemTrayIcon = true;
    /**
     * Of the three capture kinds, html and files default to true and text defaults to false.
     */
    private boolean captureHtml = true;
    private boolean captureText = false;
    private boolean captureFiles = true;


    //=========================================================
    //= Clipboard Monitor Engine Initializer default constructor.
    //=========================================================
    /**
     * Clipboard Monitor Engine Initializer default constructor.
     */
    public ClipboardMonitorEngineInitializer()
    {
        // Leaves every field at its declared default; the engine name is left to the parent
        // initializer.
        super();
    }


    //=========================================================
    //= Clipboard Monitor Engine Initializer constructor.
    //=========================================================
    /**
     * Clipboard Monitor Engine Initializer constructor.
     *
     * @param engineName                The engine name.
     */
    public ClipboardMonitorEngineInitializer(String engineName)
    {
        // The engine name is handed to the parent; the clipboard settings keep their declared
        // defaults.
        super(engineName);
    }


    //=========================================================
    //= Get printer driver engine Name.
    //=========================================================
    /**
     * Get printer driver engine Name.
     *
     * @return                          The printer driver engine Name.
     */
    public String getPrinterDriverEngineName()
    {
        return(printerDriverEngineName);
    }


    //=========================================================
    //= Set printer driver engine Name.
    //=========================================================
    /**
     * Set printer driver engine Name.
     *
     * @param value                     The printer driver engine Name.
     */
    public void setPrinterDriverEngineName(String value)
    {
        // No check is made, so null or an empty name is stored as given.
        printerDriverEngineName = value;
    }


    //=========================================================
    //= Get confirm clipboard capture variable.
    //=========================================================
    /**
     * Get confirm clipboard capture variable.
     *
     * @return                          The confirm clipboard capture variable.
     */
    public boolean getConfirmClipboardCapture()
    {
        return(confirmClipboardCapture);
    }


    //=========================================================
    //= Set confirm clipboard capture variable.
    //=========================================================
    /**
     * Set confirm clipboard capture variable.
     *
     * @param value                     The confirm clipboard capture variable.
     */
    public void setConfirmClipboardCapture(boolean value)
    {
        confirmClipboardCapture = value;
    }


    //=========================================================
    //= Get show system tray icon variable.
    //=========================================================
    /**
     * Get show system tray icon variable.
     *
     * @return                          The show system tray icon variable.
     */
    public boolean getShowSystemTrayIcon()
    {
        return(showSystemTrayIcon);
    }


    //=========================================================
    //= Set show system tray icon variable.
    //=========================================================
    /**
     * Set show system tray icon variable.
     *
     * @param value                     The show system tray icon variable.
     */
    public void setShowSystemTrayIcon(boolean value)
    {
        showSystemTrayIcon = value;
    }


    //=========================================================
    //= Get clear clipboard after capture variable.
    //=========================================================
    /**
     * Get clear clipboard after capture variable.
     *
     * @return                          The clear clipboard after capture variable.
     */
    public boolean getClearClipboardAfterCapture()
    {
        return(clearClipboardAfterCapture);
    }


    //=========================================================
    //= Set clear clipboard after capture variable.
    //=========================================================
    /**
     * Set clear clipboard after capture variable.
     *
     * @param value                     The clear clipboard after capture variable.
     */
    public void setClearClipboardAfterCapture(boolean value)
    {
        clearClipboardAfterCapture = value;
    }


    //=========================================================
    //= Get capture html variable.
    //=========================================================
    /**
     * Get capture html variable.
     *
     * @return                          The capture html variable.
     */
    public boolean getCaptureHtml()
    {
        return(captureHtml);
    }


    //=========================================================
    //= Set capture html variable.
    //=========================================================
    /**
     * Set capture html variable.
     *
     * @param value                     The capture html variable.
     */
    public void setCaptureHtml(boolean value)
    {
        captureHtml = value;
    }


    //=========================================================
    //= Get capture text variable.
    //=========================================================
    /**
     * Get capture text variable.
     *
     * @return                          The capture text variable.
     */
    public boolean getCaptureText()
    {
        return(captureText);
    }


    //=========================================================
    //= Set capture text variable.
    //=========================================================
    /**
     * Set capture text variable.
     *
     * @param value                     The capture text variable.
     */
    public void setCaptureText(boolean value)
    {
        captureText = value;
    }


    //=========================================================
    //= Get capture files variable.
    //=========================================================
    /**
     * Get capture files variable.
     *
     * @return                          The capture files variable.
     */
    public boolean getCaptureFiles()
    {
        return(captureFiles);
    }


    //=========================================================
    //= Set capture files variable.
    //=========================================================
    /**
     * Set capture files variable.
     *
     * @param value                     The capture files variable.
     */
    public void setCaptureFiles(boolean value)
    {
        captureFiles = value;
    }

}
