package com.brivolor.storage;

import com.brivolor.exception.DataResourceException;
import com.brivolor.hierarchy.HierarchyObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

//=========================================================
//= The storage event class.
//=========================================================
/**
 *
 * The storage event class.  An event runs on an action of a
 * storage engine; its settings are a serialized settings object.<br>
 *
 * <p>
 *
 */

public abstract class Event
implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * The settings of this event, as made by getSettingsFromObject.
     */
    private byte[] settings = null;


    //=========================================================
    //= Get the settings.
    //=========================================================
    /**
     * Get the settings.
     *
     * @return                          The settings.
     */

    public byte[] getSettings()
    {
        return(settings);
    }


    //=========================================================
    //= Set the settings.
    //=========================================================
    /**
     * Set the settings.
     *
     * @param value                     The settings.
     */

    public void setSettings(byte[] value)
    {
        settings = value;
    }


    //=========================================================
    //= Get the settings from an object.
    //=========================================================
    /**
     * Get the settings bytes of a settings object.
     *
     * @param o                         The settings object.
     * @return                          The settings.
     * @exception DataResourceException If the object could not
     *                                  be serialized.
     */

    public static byte[] getSettingsFromObject(Object o)
    throws DataResourceException
    {
        try
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Java serialization: the object and all it references must be Serializable, or
            // writeObject fails.
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(o);
            // Closing flushes the object stream's buffer into baos; reading the array before this
            // could miss the tail.
            oos.close();
            return(baos.toByteArray());
        }
        catch(Exception e)
        {
            // Every failure, unchecked ones too, is wrapped so callers handle a single exception
            // type.
            throw(new DataResourceException("The event settings could not be written: " + e.getMessage(), e));
        }
    }


    //=========================================================
    //= Get the object from the settings.
    //=========================================================
    /**
     * Get the settings object back from the settings bytes.
     *
     * @param settings                  The settings.
     * @return                          The settings object.
     * @exception DataResourceException If the settings could not
     *                                  be read.
     */

    public static Object getObjectFromSettings(byte[] settings)
    throws DataResourceException
    {
        // Null or empty settings fail here with a clear message instead of a stream header error.
        if(settings == null || settings.length <= 0)
        {
            throw(new DataResourceException("No event settings were supplied."));
        }
        try
        {
            ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(settings));
            try
            {
                // The classes of the stored object must be loadable here, or readObject fails and
                // the error is wrapped below.
                return(ois.readObject());
            }
            finally
            {
                ois.close();
            }
        }
        catch(Exception e)
        {
            throw(new DataResourceException("The event settings could not be read: " + e.getMessage(), e));
        }
    }


    //=========================================================
    //= Is the source a new object.
    //=========================================================
    /**
     * Is the source a new object, one that has not been stored
     * yet (it has no id).
     *
     * @param source                    The event source.
     * @return                          True if the source is new.
     */

    public static boolean isNewObject(Object source)
    {
        // A source that is not a HierarchyObject is never counted as new.
        return(source instanceof HierarchyObject && ((HierarchyObject) source).getId() == null);
    }

}
