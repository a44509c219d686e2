package com.brivolor.storage;

import static org.junit.jupiter.api.Assertions.*;

import com.brivolor.data.GUIDId;
import com.brivolor.data.Id;
import com.brivolor.engine.ActiveThread;
import com.brivolor.engine.EngineRegistry;
import com.brivolor.exception.DataResourceException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BufferStorageVolumeEngineTest
{
	@TempDir
	Path dir;

	private OperatingSystemVolumeEngine replica;
	private BufferStorageVolumeEngine buffer;

	/** A buffer of the given quota in front of one operating system volume. */
	private void start(long quota) throws Exception
	{
		String rn = "Replica Volume " + UUID.randomUUID();
		OperatingSystemVolumeEngineInitializer ri = new OperatingSystemVolumeEngineInitializer(rn);
		ri.setMountName(dir.resolve("replica").toString());
		replica = new OperatingSystemVolumeEngine(rn, ri);
		BufferStorageVolumeEngineInitializer bi = new BufferStorageVolumeEngineInitializer();
		bi.setMountName(dir.resolve("buffer").toString());
		bi.setReplicatedVolumeEngineNames(new String[] { rn });
		bi.setBufferQuota(quota);
		buffer = new BufferStorageVolumeEngine("Buffer Volume " + UUID.randomUUID(), bi);
	}

	@AfterEach
	void stop() throws Exception
	{
		if (buffer != null) buffer.shutDown();
		if (replica != null) replica.shutDown();
	}

	private static byte[] bytes(int n, int seed)
	{
		byte[] b = new byte[n];
		Arrays.fill(b, (byte) seed);
		return b;
	}

	private File inBuffer(String path, Id id)
	{
		return dir.resolve("buffer").resolve(path).resolve(id.toString()).toFile();
	}

	@Test
	void savesReadsMovesDeletesAndRefillsAnEvictedFileFromTheReplica() throws Exception
	{
		start(100);
		Id a = new GUIDId(UUID.randomUUID().toString());
		Id b = new GUIDId(UUID.randomUUID().toString());
		assertEquals(60, buffer.saveBytes("docs", a, bytes(60, 1)));
		assertTrue(inBuffer("docs", a).isFile());
		assertFalse(new File(inBuffer("docs", a) + ".lock").exists(), "the replica took it, so no lock is left");
		assertArrayEquals(bytes(60, 1), replica.getBytes("docs", a));

		buffer.moveBytes("docs", "moved", a);
		assertFalse(inBuffer("docs", a).exists());
		assertArrayEquals(bytes(60, 1), buffer.getBytes("moved", a));
		buffer.deleteBytes("moved", a);
		assertFalse(inBuffer("moved", a).exists());
		assertEquals(0, buffer.getUsedBufferSpace(), "a moved then deleted file no longer counts");

		// Two 60-byte files don't fit a 100-byte quota: the older one is evicted from the buffer.
		buffer.saveBytes("docs", a, bytes(60, 2));
		buffer.saveBytes("docs", b, bytes(60, 3));
		assertFalse(inBuffer("docs", a).exists());
		assertEquals(60, buffer.getUsedBufferSpace());
		// The miss is filled from the replica and cached again, evicting the other one.
		assertArrayEquals(bytes(60, 2), buffer.getBytes("docs", a));
		assertTrue(inBuffer("docs", a).isFile());
		assertFalse(inBuffer("docs", b).exists());
		assertEquals(60, buffer.getUsedBufferSpace());
		assertTrue(buffer.getFreeSpace() <= 100);
	}

	@Test
	void aDeleteOrMoveIsAlsoDoneOnTheReplica() throws Exception
	{
		start(100);
		Id a = new GUIDId(UUID.randomUUID().toString());
		Id b = new GUIDId(UUID.randomUUID().toString());
		buffer.saveBytes("inbox", a, bytes(60, 1));
		buffer.deleteBytes("inbox", a);
		assertThrows(DataResourceException.class, () -> buffer.getBytes("inbox", a));
		assertFalse(inBuffer("inbox", a).exists(), "the deleted file is not cached again");

		buffer.saveBytes("inbox", b, bytes(60, 2));
		buffer.moveBytes("inbox", "archive", b);
		buffer.saveBytes("inbox", a, bytes(60, 3));
		assertFalse(inBuffer("archive", b).exists(), "evicted");
		assertArrayEquals(bytes(60, 2), buffer.getBytes("archive", b));
	}

	@Test
	void aNullPathIsTheMountFolderForSavesReadsAndEviction() throws Exception
	{
		start(100);
		Id a = new GUIDId(UUID.randomUUID().toString());
		assertEquals(60, buffer.saveBytes(null, a, bytes(60, 1)));
		assertArrayEquals(bytes(60, 1), buffer.getBytes("", a));
		// The next save evicts it from the mount folder, where it was counted.
		buffer.saveBytes(null, new GUIDId(UUID.randomUUID().toString()), bytes(60, 2));
		assertFalse(inBuffer("", a).exists());
		assertEquals(60, buffer.getUsedBufferSpace());
		// A read with a null path caches the replica's copy in the mount folder too.
		assertArrayEquals(bytes(60, 1), buffer.getBytes(null, a));
		assertTrue(inBuffer("", a).isFile());
	}

	@Test
	void aFileTheReplicaCouldNotTakeStillCounts() throws Exception
	{
		start(100);
		// The replica's mount folder is taken by a plain file, so its save fails.
		File rm = dir.resolve("replica").toFile();
		assertTrue(rm.delete() && rm.createNewFile());
		Id a = new GUIDId(UUID.randomUUID().toString());
		assertEquals(60, buffer.saveBytes("docs", a, bytes(60, 1)));
		assertTrue(new File(inBuffer("docs", a) + ".lock").exists());
		assertEquals(60, buffer.getUsedBufferSpace());
	}

	@Test
	void cachesOnlyWholeReplicaReadsThatFitAndKeepsUnreplicatedFiles() throws Exception
	{
		start(100);
		Id big = new GUIDId(UUID.randomUUID().toString());
		Id part = new GUIDId(UUID.randomUUID().toString());
		replica.saveBytes("", big, bytes(150, 4));
		replica.saveBytes("", part, bytes(50, 5));
		// Bigger than the whole quota: read through, not cached.
		assertEquals(150, buffer.getBytes("", big).length);
		assertFalse(inBuffer("", big).exists());
		// A ranged read is not cached either.
		assertArrayEquals(bytes(10, 5), buffer.getBytes("", part, 10, 5));
		assertFalse(inBuffer("", part).exists());
		assertEquals(0, buffer.getUsedBufferSpace());

		// A file whose copy on the replica is not confirmed (its lock stays and the replica's size
		// differs) is kept even when the quota is exceeded.
		Id kept = new GUIDId(UUID.randomUUID().toString());
		buffer.saveBytes("", kept, bytes(60, 6));
		replica.saveBytes("", kept, bytes(1, 6));
		new File(inBuffer("", kept) + ".lock").createNewFile();
		buffer.saveBytes("", new GUIDId(UUID.randomUUID().toString()), bytes(60, 7));
		assertTrue(inBuffer("", kept).isFile());
		// Its replication is restarted, so the replica now holds the whole file.
		assertEquals(60, replica.getBytes("", kept).length);

		DataResourceException missing = assertThrows(DataResourceException.class, () -> buffer.getBytes("", new GUIDId(UUID.randomUUID().toString())));
		assertTrue(missing.getMessage().contains("doesn't exist in the buffer"), missing.getMessage());
	}

	@Test
	void aReplicaReadReachesTheCallersStreamOnce() throws Exception
	{
		start(100);
		Id a = new GUIDId(UUID.randomUUID().toString());
		replica.saveBytes("", a, bytes(50, 8));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ActiveThread at = new ActiveThread(null, null, null, null, buffer.getName(), a, null, "getBytes", null);
		at.setOutputStream(out);
		EngineRegistry.addActiveThread(buffer.getName(), at, true);
		try
		{
			assertArrayEquals(bytes(50, 8), buffer.getBytes("", a));
		}
		finally
		{
			EngineRegistry.removeActiveThread(buffer.getName(), at);
		}
		assertArrayEquals(bytes(50, 8), out.toByteArray());
	}
}
