package com.brivolor.imaging;

import com.brivolor.exception.ImageException;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

//=========================================================
//= The image decoder utility class.
//=========================================================
/**
 *
 * The image decoder utility class.  Images are decoded and
 * encoded with the javax.imageio codecs of the JDK.
 * <p>
 *
 */

public final class JAIDecoderUtility
{


    //=========================================================
    //= Convert the image format.
    //=========================================================
    /**
     * Convert the images of the supplied stream to another format.
     * Image i of the stream (page i of a multi-page image) is written
     * to output i; images beyond the number of outputs are not written.
     *
     * @param is                        The stream holding the image.
     * @param outs                      The output streams, one per image.
     * @param format                    The image format name, such as
     *                                  "png", "jpeg", "bmp", "gif" or "tiff".
     * @exception ImageException        If the stream does not hold an image
     *                                  or the format is not supported.
     */

    public static void convertImageFormat(InputStream is, OutputStream[] outs, String format)
    throws ImageException
    {
        if(is == null || outs == null || outs.length <= 0 || format == null || format.length() <= 0)
        {
            throw(new ImageException("An input stream, at least one output stream and a format must be supplied to convert an image."));
        }
        // Checked before the input is touched, so an unsupported format fails without reading the
        // stream.
        if(!ImageIO.getImageWritersByFormatName(format).hasNext())
        {
            throw(new ImageException("The image format '" + format + "' is not supported."));
        }
        try
        {
            ImageInputStream iis = ImageIO.createImageInputStream(is);
            Iterator readers = ImageIO.getImageReaders(iis);
            if(iis == null || !readers.hasNext())
            {
                throw(new ImageException("The supplied bytes are not an image that can be decoded."));
            }
            // The first reader that claims the stream is used.
            ImageReader reader = (ImageReader) readers.next();
            try
            {
                reader.setInput(iis);
                // true makes the reader scan the whole stream to count the pages. Only as many
                // pages as there are outputs are written: a 3-page TIFF with 2 outputs writes
                // pages 0 and 1.
                int count = reader.getNumImages(true);
                for(int i=0; i<count && i<outs.length; i++)
                {
                    BufferedImage bi = reader.read(i);
                    // write returns false when no writer takes this image type; an I/O failure
                    // throws instead.
                    if(!ImageIO.write(bi, format, outs[i]))
                    {
                        // The writer can't take this color model (e.g. alpha into jpeg): use plain RGB.
                        BufferedImage rgb = new BufferedImage(bi.getWidth(), bi.getHeight(), BufferedImage.TYPE_INT_RGB);
                        Graphics2D g = rgb.createGraphics();
                        // Transparent pixels are drawn over white, so they turn white rather than
                        // black.
                        g.drawImage(bi, 0, 0, java.awt.Color.WHITE, null);
                        g.dispose();
                        if(!ImageIO.write(rgb, format, outs[i]))
                        {
                            throw(new ImageException("The image could not be written as '" + format + "'."));
                        }
                    }
                    // Outputs are flushed, not closed; closing them is left to the caller.
                    outs[i].flush();
                }
            }
            finally
            {
                // Runs even when a page fails, so the reader and the image stream are always
                // released.
                reader.dispose();
                iis.close();
            }
        }
        catch(IOException ioe)
        {
            // Only IOExceptions are wrapped; an ImageException thrown above passes through as it
            // is.
            throw(new ImageException("The image could not be converted to '" + format + "': " + ioe.getMessage(), ioe));
        }
    }

}
