package com.brivolor.storage;

import java.io.Serializable;

//=========================================================
//= The convert image event settings entity class.
//=========================================================
/**
 *
 * The convert image event settings entity class.<br>
 *
 * <p>
 *
 */
public class ConvertImageEventEntity
implements Serializable
{
	/**
	 * The serial version id is fixed so that stored event settings stay readable.
	 */
	private static final long serialVersionUID = 3830926056546779638L;

	/**
	 * Null until set; execute rejects a null or empty format.
	 */
	private String imageFormat = null;

	
    //=========================================================
    //= Get the image format.
    //=========================================================
    /**
     * Get the image format.
     * 
     * @return							The image format.
     */
    
    public String getImageFormat()
    {
    	return(imageFormat);
    }
    
    
    //=========================================================
    //= Set the image format.
    //=========================================================
    /**
     * Set the image format.
     * 
     * @param value						The image format.
     */
    
    public void setImageFormat(String value)
    {
    	imageFormat = value;
    }

			
}
