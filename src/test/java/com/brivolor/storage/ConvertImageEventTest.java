/*
 * Checks that a convert-image event whose settings ask for jpeg rewrites a PNG stored through a
 * storage engine over an operating system volume, and that it refuses bytes that are not an image.
 * The test builds the volume and the storage engine, saves files through the engine, fires the
 * event, then reads the stored bytes back to see what was written. Both engines are shut down in
 * the finally block, storage engine first.
 */
package com.brivolor.storage;

import static org.junit.jupiter.api.Assertions.*;

import com.brivolor.data.GUIDId;
import com.brivolor.exception.DataResourceException;
import com.brivolor.hierarchy.HierarchyFile;
import com.brivolor.security.LicenseEngine;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.UUID;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConvertImageEventTest
{
	/**
	 * Returns the lower-cased format name of the first ImageIO reader that recognises the bytes,
	 * or null when no reader does.
	 */
	private static String formatOf(byte[] b) throws Exception
	{
		ImageInputStream iis = ImageIO.createImageInputStream(new ByteArrayInputStream(b));
		Iterator<ImageReader> it = ImageIO.getImageReaders(iis);
		return it.hasNext() ? it.next().getFormatName().toLowerCase() : null;
	}

	@Test
	void convertsAStoredPngToTheFormatOfItsSettings(@TempDir Path dir) throws Exception
	{
		BufferedImage img = new BufferedImage(40, 30, BufferedImage.TYPE_INT_ARGB);
		img.setRGB(5, 5, Color.RED.getRGB());
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(img, "png", png);

		String vn = "Image Volume " + UUID.randomUUID();
		OperatingSystemVolumeEngineInitializer vi = new OperatingSystemVolumeEngineInitializer();
		vi.setMountName(dir.toString());
		OperatingSystemVolumeEngine ve = new OperatingSystemVolumeEngine(vn, vi);
		String sn = "Storage Engine " + UUID.randomUUID();
		LicenseEngine.addAutoLicense(sn);
		StorageEngineInitializer si = new StorageEngineInitializer();
		si.setVolumeEngineName(vn);
		StorageEngine se = new StorageEngine(sn, si);
		try
		{
			HierarchyFile hf = new HierarchyFile(new GUIDId(UUID.randomUUID().toString()), "picture.png");
			hf.setBytes(png.toByteArray());
			se.saveFile(hf, false);

			ConvertImageEvent ev = new ConvertImageEvent();
			ConvertImageEventEntity settings = new ConvertImageEventEntity();
			settings.setImageFormat("jpeg");
			// The settings object goes through Event.getSettingsFromObject and then
			// updateSettingsBeforeSave before the event takes it.
			ev.setSettings(ev.updateSettingsBeforeSave(se, Event.getSettingsFromObject(settings)));
			assertTrue(ev.isSupported(se, hf));

			// With the in-memory bytes cleared, the result depends on what the engine stored
			// rather than on what the object holds.
			hf.setBytes(null);
			assertEquals("'picture.png' converted to jpeg.", ev.execute(se, null, "saveFile", "eventFired", false, hf, null, null, null));
			byte[] stored = se.getFileBytes(hf.getId().toString());
			assertEquals("jpeg", formatOf(stored));
			// The width still being 40 shows that the same picture was converted.
			assertEquals(40, ImageIO.read(new ByteArrayInputStream(stored)).getWidth());

			// Bytes that are not an image fail the event instead of being saved empty.
			HierarchyFile text = new HierarchyFile(new GUIDId(UUID.randomUUID().toString()), "notes.txt");
			text.setBytes("plain text".getBytes());
			se.saveFile(text, false);
			assertThrows(DataResourceException.class, () -> ev.execute(se, null, "saveFile", "eventFired", false, text, null, null, null));
			// The failed event leaves the stored text exactly as it was saved.
			assertEquals("plain text", new String(se.getFileBytes(text.getId().toString())));
		}
		finally
		{
			se.shutDown();
			ve.shutDown();
		}
	}
}
