package com.brivolor.distributed;

import com.brivolor.security.LicenseEngine;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.List;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.common.keyprovider.KeyPairProvider;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

/**
 * Test hosts for FileTransferProtocolEngine: an Apache FtpServer and an Apache MINA SSHD SFTP
 * server on 127.0.0.1, each over a folder, one user "tester"/"secret". The SFTP host key is
 * written to &lt;user home&gt;/.ssh/known_hosts, where the engine looks for it.
 * <pre>
 * main: servers &lt;ftpFolder&gt; &lt;sftpFolder&gt; &lt;userHome&gt;   runs both until stopped
 *       &lt;engineName&gt; send|receive &lt;name&gt; ...            FileTransferProtocolEngine.main, auto licensed
 * </pre>
 */
public class FileTransferServers
{
	public static final String LOGIN = "tester";
	public static final String PASSWORD = "secret";

	FtpServer ftp;
	SshServer sftp;
	int ftpPort;
	int sftpPort;

	public FileTransferServers(File ftpFolder, File sftpFolder, File userHome) throws Exception
	{
		FtpServerFactory sf = new FtpServerFactory();
		ListenerFactory lf = new ListenerFactory();
		lf.setServerAddress("127.0.0.1");
		lf.setPort(0);
		sf.addListener("default", lf.createListener());
		BaseUser u = new BaseUser();
		u.setName(LOGIN);
		u.setPassword(PASSWORD);
		u.setHomeDirectory(ftpFolder.getAbsolutePath());
		u.setAuthorities(List.of(new WritePermission()));
		sf.setUserManager(new PropertiesUserManagerFactory().createUserManager());
		sf.getUserManager().save(u);
		ftp = sf.createServer();
		ftp.start();
		ftpPort = sf.getListener("default").getPort();

		KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC");
		kpg.initialize(256);
		KeyPair kp = kpg.generateKeyPair();
		sftp = SshServer.setUpDefaultServer();
		sftp.setHost("127.0.0.1");
		sftp.setPort(0);
		sftp.setKeyPairProvider(KeyPairProvider.wrap(kp));
		sftp.setPasswordAuthenticator((user, pw, session) -> LOGIN.equals(user) && PASSWORD.equals(pw));
		sftp.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
		sftp.setFileSystemFactory(new VirtualFileSystemFactory(sftpFolder.toPath()));
		sftp.start();
		sftpPort = sftp.getPort();
		File ssh = new File(userHome, ".ssh");
		ssh.mkdirs();
		Files.write(new File(ssh, "known_hosts").toPath(), ("[127.0.0.1]:" + sftpPort + " "
				+ PublicKeyEntry.toString(kp.getPublic()) + "\n").getBytes(StandardCharsets.US_ASCII));
	}

	public void stop() throws Exception
	{
		ftp.stop();
		sftp.stop(true);
	}

	public static void main(String[] args) throws Exception
	{
		if (args[0].equals("servers"))
		{
			FileTransferServers s = new FileTransferServers(new File(args[1]), new File(args[2]), new File(args[3]));
			System.out.println("FTP port " + s.ftpPort + ", SFTP port " + s.sftpPort);
			Thread.sleep(Long.MAX_VALUE);
		}
		LicenseEngine.addAutoLicense(args[0]);
		FileTransferProtocolEngine.main(args);
	}
}
