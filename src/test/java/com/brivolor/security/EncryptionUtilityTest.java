package com.brivolor.security;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brivolor.exception.DataResourceException;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the jobs of EncryptionUtility's main on files in a temp directory.
 */
class EncryptionUtilityTest
{
	@TempDir
	Path dir;

	private File file( String name, String text ) throws Exception
	{
		File f = dir.resolve( name ).toFile();
		Files.write( f.toPath(), text.getBytes( StandardCharsets.UTF_8 ) );
		return f;
	}

	private File list( File... files ) throws Exception
	{
		StringBuilder sb = new StringBuilder();
		for ( File f : files )
		{
			sb.append( f.getPath() ).append( "\r\n" );
		}
		return file( "list.txt", sb.toString() );
	}

	@Test
	void encryptThenDecryptRestoresFile() throws Exception
	{
		File f = file( "a.txt", "plain text to hide" );
		EncryptionUtility.main( new String[] { "-e", "s3cret", f.getPath() } );
		File enc = new File( f.getPath() + ".esenc" );
		assertTrue( enc.exists() );
		assertFalse( new String( Files.readAllBytes( enc.toPath() ), StandardCharsets.ISO_8859_1 ).contains( "plain text" ) );
		assertTrue( f.delete() );
		EncryptionUtility.main( new String[] { "-d", "s3cret", enc.getPath() } );
		assertEquals( "plain text to hide", Files.readString( f.toPath() ) );
	}

	@Test
	void wrongPasswordGivesErrorAndNoFile() throws Exception
	{
		File f = file( "b.txt", "secret content" );
		EncryptionUtility.main( new String[] { "-e", "right", f.getPath() } );
		DataResourceException ex = assertThrows( DataResourceException.class,
			() -> EncryptionUtility.decryptFile( f.getPath() + ".esenc", "wrong", true, true, true ) );
		assertTrue( ex.getMessage().contains( "password is either incorrect" ) );
		// the file of the output's name is left as it was, and no partial output stays
		assertArrayEquals( "secret content".getBytes(), Files.readAllBytes( f.toPath() ) );
		assertFalse( new File( f.getPath() + ".part" ).exists() );
		assertTrue( f.delete() );
		assertThrows( DataResourceException.class,
			() -> EncryptionUtility.decryptFile( f.getPath() + ".esenc", "wrong", true, true, true ) );
		assertFalse( f.exists() );
	}

	@Test
	void wrongPasswordOnADirectoryLeavesTheFileOfTheOutputsName() throws Exception
	{
		File f = file( "g.txt", "kept content" );
		EncryptionUtility.main( new String[] { "-e", "right", f.getPath() } );
		EncryptionUtility.main( new String[] { "-d", "wrong", dir.toString() } );
		assertArrayEquals( "kept content".getBytes(), Files.readAllBytes( f.toPath() ) );
		assertFalse( new File( f.getPath() + ".part" ).exists() );
		assertTrue( f.delete() );
		EncryptionUtility.main( new String[] { "-d", "right", dir.toString() } );
		assertArrayEquals( "kept content".getBytes(), Files.readAllBytes( f.toPath() ) );
	}

	@Test
	void encryptedStreamDecryptsWithItsPassword() throws Exception
	{
		byte[] plain = "stream of plain text".getBytes( StandardCharsets.UTF_8 );
		byte[] blocks = EncryptionUtility.encryptData( new ByteArrayInputStream( plain ), "pw" );
		assertArrayEquals( plain, EncryptionUtility.decryptDataRaw( new ByteArrayInputStream( blocks ), "pw", true ) );
		byte[] single = EncryptionUtility.encryptData( plain, "pw" );
		assertArrayEquals( plain, EncryptionUtility.decryptDataRaw( new ByteArrayInputStream( single ), "pw", false ) );
	}

	@Test
	void encryptListThenDecryptListWithAHeaderPassword() throws Exception
	{
		File a = file( "c.txt", "first" );
		File b = file( "d.txt", "second" );
		File l = list( a, b );
		EncryptionUtility.main( new String[] { "-headerpassword", "hp", "-el", "pw", l.getPath() } );
		assertTrue( a.delete() && b.delete() );
		EncryptionUtility.main( new String[] { "-headerpassword", "hp", "-dl", "pw", l.getPath() } );
		assertArrayEquals( "first".getBytes(), Files.readAllBytes( a.toPath() ) );
		assertArrayEquals( "second".getBytes(), Files.readAllBytes( b.toPath() ) );
	}

	@Test
	void shredListRemovesFiles() throws Exception
	{
		File a = file( "e.txt", "gone" );
		File b = file( "f.txt", "also gone" );
		EncryptionUtility.main( new String[] { "-shredl", list( a, b ).getPath() } );
		assertFalse( a.exists() );
		assertFalse( b.exists() );
	}
}
