package com.brivolor.storage;

import com.brivolor.engine.ActiveThread;
import com.brivolor.engine.EngineRegistry;
import com.brivolor.exception.DataResourceException;
import com.brivolor.exception.FriendlyException;
import com.brivolor.exception.ImageException;
import com.brivolor.exception.VetoException;
import com.brivolor.hierarchy.HierarchyActionEvent;
import com.brivolor.hierarchy.HierarchyFile;
import com.brivolor.imaging.JAIDecoderUtility;
import com.brivolor.io.ArrayUtility;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

//=========================================================
//= The convert image event class.
//=========================================================
/**
 *
 * The convert image event class.<br>
 *
 * <p>
 *
 */

public class ConvertImageEvent
extends Event
{


    //=========================================================
    //= Convert Image Event constructor.
    //=========================================================
    /**
     * Convert Image Event constructor.
     *
     */

    public ConvertImageEvent()
    {
    }


    //=========================================================
    //= Get the settings for this event type.
    //=========================================================
    /**
     * Get the settings for this event type.
     *
     * @return                          The byte[] of settings
     *                                          needed for this
     *                                          event.
     * @exception DataResourceException If the settings could not be created.
     */

    public byte[] getEmptySettings()
    throws DataResourceException
    {

        // A fresh entity has a null image format, so execute throws on these settings until a
        // format is set.
        ConvertImageEventEntity ee = new ConvertImageEventEntity();
        return(Event.getSettingsFromObject(ee));
    }


    //=========================================================
    //= Update the settings before saving.
    //=========================================================
    /**
     * Update the settings before saving.
     *
     * @param se                        The storage engine.
     * @param settings                  The current settings.
     * @return                          The settings to save.
     * @exception DataResourceException If the settings are not valid.
     */

    public byte[] updateSettingsBeforeSave(StorageEngine se, byte[] settings)
    throws DataResourceException
    {

        // Unwrap the object.
        Object o = Event.getObjectFromSettings(settings);

        // Only the type is checked here; a missing image format is caught later, when execute
        // runs.
        if(!(o instanceof ConvertImageEventEntity))
        {
            throw(new DataResourceException("The convert event save failed because the supplied settings was not an ConvertImageEventEntity object."));
        }
        // The settings are returned as given, never rebuilt from the unwrapped object.
        return(settings);
    }


    //=========================================================
    //= Is the event source supported.
    //=========================================================
    /**
     * Is the event source supported.
     *
     * @param se                        The storage engine.
     * @param source                    The object to check.
     * @return                          The boolean variable refering to
     *                                  whether or not the type is
     *                                  supported.
     */

    public boolean isSupported(StorageEngine se, Object source)
    {

        // Is the source a HierarchyFile.
        if(source instanceof HierarchyFile)
        {
            return(true);
        }
        // Is the source a string.
        else if(source instanceof String)
        {
            String s = (String) source;
            // The action names match without regard to case; any other string, or any other type,
            // is unsupported.
            if(s.equalsIgnoreCase("eventFired"))
            {
                return(true);
            }
            else if(s.equalsIgnoreCase("saveFile"))
            {
                return(true);
            }
            else if(s.equalsIgnoreCase("getFile"))
            {
                return(true);
            }
            else if(s.equalsIgnoreCase("deleteFile"))
            {
                return(true);
            }
            else if(s.equalsIgnoreCase("searchEvent"))
            {
                return(true);
            }
            else if(s.equalsIgnoreCase("checkIn"))
            {
                return(true);
            }
            else if(s.equalsIgnoreCase("checkOut"))
            {
                return(true);
            }
            else if(s.equalsIgnoreCase("ocrEvent"))
            {
                return(true);
            }
        }
        // Null and any other type fall through to false.
        return(false);
    }


    //=========================================================
    //= Run the event.
    //=========================================================
    /**
     * Run the event.
     *
     * @param se                        The storage engine.
     * @param act                       The action performed.
     * @param action                    The action executed string.
     * @param event                     The event executed string.
     * @param before                    The boolean variable refering to
     *                                  whether or not the action has
     *                                  taken place.
     * @param source                    The object to execute on.
     * @param oldSource                 The old source if the object
     *                                  is being updated.
     * @param previousResults           The previous results from other
     *                                  events for the action.
     * @param previousEvents            The previous events run for the
     *                                  action, not including this one.
     * @return                          The action results.
     * @exception DataResourceException If the event could not run.
     * @exception FriendlyException     If a friendly exception occurs.
     * @exception VetoException         If the event needs to veto the
     *                                  current action.
     */

    public Object execute(StorageEngine se, HierarchyActionEvent act, String action, String event, boolean before, Object source, Object oldSource, Object[] previousResults, ArrayList previousEvents)
    throws DataResourceException, FriendlyException, VetoException
    {

        // Unwrap the object.
        Object o = Event.getObjectFromSettings(getSettings());

        // Settings of any other type stop the event before the source is examined.
        if(!(o instanceof ConvertImageEventEntity))
        {
            throw(new DataResourceException("The convert event failed because the supplied settings was not an EncryptEntity object."));
        }
        // Get the entity.
        ConvertImageEventEntity ee = (ConvertImageEventEntity) o;

        // Get the new format.
        String format = ee.getImageFormat();
        // A null or empty format fails the whole event rather than leaving the file unchanged.
        if(format == null || format.length() <= 0)
        {
            throw(new DataResourceException("The convert event failed because there was no supplied image format."));
        }

        // Is this a HierarchyFile.
        if(source instanceof HierarchyFile)
        {

            // Cast it.
            HierarchyFile hf = (HierarchyFile) source;

            // An existing file outside of a pending save is reloaded,
            // converted and saved again.
            if(!Event.isNewObject(source) &&
                (!before || !action.equalsIgnoreCase("saveFile")))
            {

                // Reloads the stored copy by id, so changes on the supplied object that were not
                // saved are not what gets converted.
                hf = se.getFile(hf.getId());
                // The reloaded file may come back without its bytes, so they are fetched
                // separately by id.
                if(hf.getBytes() == null)
                {
                    hf.setBytes(se.getFileBytes(hf.getId().toString()));
                }
                byte[] bs = hf.getBytes();
                // With no bytes the file is still saved and reported as converted, even though
                // nothing was converted.
                if(bs != null && bs.length > 0)
                {
                    // A null result means the bytes were not converted; the file is then not
                    // saved.
                    byte[] scaled = convertImage(bs, format);
                    if(scaled == null)
                    {
                        if(hf.getName() == null)
                        {
                            return("File with id '" + hf.getId() + "' could not be converted because it wasn't an image.");
                        }
                        return("'" + hf.getName() + "' could not be converted because it wasn't an image.");
                    }
                    else
                    {
                        hf.setBytes(scaled);
                    }
                }
                // The second argument is false on this save.
                se.saveFile(hf, false);
                if(hf.getName() == null)
                {
                    return("File with id '" + hf.getId() + "' converted to " + format + ".");
                }
                return("'" + hf.getName() + "' converted to " + format + ".");
            }
            else
            {
                // This branch covers a new object, or any object during the before phase of a
                // saveFile, where the caller's own save stores the result.
                byte[] bs = hf.getBytes();
                if(bs == null || bs.length <= 0)
                {
                    // An existing file saved without bytes gets the stored bytes so that they can
                    // be converted.
                    if(!Event.isNewObject(source))
                    {
                        String[] fields = {"bytes"};
                        HierarchyFile ohf =
                            se.getFile(hf.getId(), fields);

                        // A volume id already on the object is kept; only a missing one is copied
                        // from the stored file.
                        if(hf.getVolumeId() == null)
                        {
                            hf.setVolumeId(ohf.getVolumeId());
                        }
                        bs = ohf.getBytes();

                        hf.setBytes(bs);
                    }
                    else
                    {
                        // A new file may carry no bytes and instead have its content waiting on
                        // the current thread's input stream.
                        ActiveThread at = null;
                        at = EngineRegistry.getActiveThread();
                        if(at != null)
                        {
                            InputStream is = at.getInputStream();
                            if(is != null)
                            {
                                try
                                {
                                    // The whole stream is read into memory.
                                    bs = ArrayUtility.inputStreamToByteArray(is);
                                }
                                catch(IOException ioe)
                                {
                                    throw(new DataResourceException(ioe.getMessage(), ioe));
                                }
                                hf.setBytes(bs);
                                // The stream is cleared after it has been read, so nothing later
                                // tries to read it again.
                                at.setInputStream(null);
                            }
                        }
                    }
                }
                // Only the bytes are replaced here; nothing is saved, since the surrounding save
                // does that.
                if(bs != null && bs.length > 0)
                {
                    byte[] scaled = convertImage(bs, format);
                    if(scaled != null)
                    {
                        hf.setBytes(scaled);
                        if(hf.getName() == null)
                        {
                            return("File with id '" + hf.getId() + "' converted to " + format + ".");
                        }
                        return("'" + hf.getName() + "' converted to " + format + ".");
                    }
                    if(hf.getName() == null)
                    {
                        return("File with id '" + hf.getId() + "' could not be converted because it wasn't an image.");
                    }
                    return("'" + hf.getName() + "' could not be converted because it wasn't an image.");
                }
                if(hf.getName() == null)
                {
                    return("File with id '" + hf.getId() + "' could not be converted because no bytes were set.");
                }
                return("'" + hf.getName() + "' could not be converted because no bytes were set.");
            }
        }
        else
        {
            // Any source other than a HierarchyFile fails the event, including the strings that
            // isSupported accepts.
            throw(new DataResourceException("The convert event failed because the source was not a HierarchyFile object."));
        }
    }
    

    //=========================================================
    //= Convert the supplied image bytes.
    //=========================================================
    /**
     * Convert the supplied image bytes.
     *
     * @param bytes                     The bytes to convert.
     * @param format                    The new image format.
     * @return                          The converted bytes.
     * @exception DataResourceException If the image could not
     *                                  be converted.
     */
    
    private byte[] convertImage(byte[] bytes, String format)
    throws DataResourceException
    {
        
        // Returns null for null or empty bytes, and the callers report that as "wasn't an image".
        if(bytes != null && bytes.length > 0)
        {
            byte[] orgBytes = bytes;
            if(format != null && format.length() > 0)
            {
                ByteArrayInputStream is = new ByteArrayInputStream(bytes);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // The converter writes to an array of streams; only one output is given here.
                OutputStream[] files = { baos };
                try
                {
                    JAIDecoderUtility.convertImageFormat(is, files, format);
                    // Whatever the converter wrote is returned, even if that is empty.
                    return(baos.toByteArray());
                }
                catch(ImageException ie)
                {
                    throw(new DataResourceException(ie.getMessage(), ie));
                }
            }
            else
            {
                // orgBytes always equals bytes at this point, so this branch never returns and the
                // method falls through to null.
                if(bytes != orgBytes)
                {
                    return(bytes);
                }
            }
            return(null);
        }
        return(null);
    }

}
