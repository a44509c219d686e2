package com.brivolor.distributed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brivolor.data.LongValue;
import com.brivolor.performance.TimerUtility;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Both storage servlet threads drop, on their first pass a minute after start, the entries that
 * are an hour old or more and keep the newer ones.
 */
class StorageServletThreadsTest
{
	@Test
	void threadsRemoveEntriesOlderThanAnHour(@TempDir File dir) throws Exception
	{
		long now = TimerUtility.getTime();
		// 2 × 60 × 60 × 1000 = 7,200,000 ms, two hours back, so past the one-hour limit.
		long old = now - 2 * 60 * 60 * 1000L;

		HashMap library = new HashMap();
		library.put("10.0.0.1", "old image");
		library.put("10.0.0.2", "new image");
		// Pairs of time and address. Dropping the old pair leaves 2 entries, with the address at
		// index 1.
		ArrayList images = new ArrayList(Arrays.asList(new LongValue(old), "10.0.0.1", new LongValue(now), "10.0.0.2"));

		File link = new File(dir, "upload.tmp");
		assertTrue(link.createNewFile());
		// An array so the anonymous stream can record its close.
		boolean[] closed = { false };
		OutputStream stream = new ByteArrayOutputStream()
		{
			public void close()
			{
				closed[0] = true;
			}
		};
		HashMap tokens = new HashMap();
		// A token's keys share a prefix such as "t1". Dropping an old token closes its stream and
		// deletes its link file, as the last asserts check.
		tokens.put("t1datetime", Long.valueOf(old));
		tokens.put("t1stream", stream);
		tokens.put("t1streamlink", link.getPath());
		tokens.put("t2datetime", Long.valueOf(now));
		tokens.put("t2stream", "kept");
		Object lock = new Object();

		Thread images1 = new StorageServletImageVerificationThread(library, images);
		Thread tokens1 = new StorageServletSecurityTokenThread(tokens, lock);
		images1.start();
		tokens1.start();
		// The first pass comes a minute after start, so 63 s leaves a 3 s margin.
		Thread.sleep(63000);
		images1.interrupt();
		tokens1.interrupt();

		// Reads under the same objects that were handed to the threads.
		synchronized (library)
		{
			assertEquals(Arrays.asList("10.0.0.2"), new ArrayList(library.keySet()));
			assertEquals(2, images.size());
			assertEquals("10.0.0.2", images.get(1));
		}
		synchronized (lock)
		{
			assertEquals(2, tokens.size());
			assertTrue(tokens.containsKey("t2datetime") && tokens.containsKey("t2stream"));
		}
		assertTrue(closed[0]);
		assertFalse(link.exists());
	}
}
