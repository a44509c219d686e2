/*
 * Upgrades an installed sync application. It stops the application's launch agent, overwrites
 * es_file_sync.jar with the copy bundled in the installer, and refreshes the agent plist. It then
 * creates an empty ids.essync store when none exists and starts the agent again. The target folder
 * is found first under the system application folder, then by a depth-first disk walk for the jar.
 * Every privileged step goes through chmod, which runs sudo -S and pipes in a password from a
 * Swing dialog when sudo asks; main ends with a dialog and System.exit(0) on success or on any
 * caught failure.
 */
package com.brivolor.installer.storage;

import com.brivolor.engine.Engine;
import com.brivolor.exception.DataResourceException;
import com.brivolor.gui.swing.GUIEngine;
import com.brivolor.io.ConsoleProcessExecutor;
import com.brivolor.io.ConsoleProcessPanel;
import com.brivolor.io.FileUtility;
import com.brivolor.io.ResourceReader;

import java.awt.BorderLayout;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;

/**
 * Upgrades an installed ES File Sync with the binaries and launch agent
 * bundled in this installer.
 */
public final class MacOSXFileSyncUpgrade
{
	public static void main( String[] args )
	{
	    try
	    {
			// Holds the bundled es_file_sync.jar; its bytes are read only after the target folder
			// has been located.
			ResourceReader licenseFile = 
			    	new ResourceReader( "/es_file_sync.jar" );
			
			String agentsDir = "/Library/LaunchAgents";
			String syncPlistFile = agentsDir+File.separator+
			"com.brivolor.storage.FileSystemStorageSyncEngine.plist";
			// -S makes sudo read the password from standard input, which is how chmod supplies it.
			// Unloading first stops the running agent before its files are replaced.
			String[] stopParameters = { "-S", "launchctl", "unload",
			        syncPlistFile };
			String stopName = "";
		    // Joins the parameters with spaces, e.g. -S launchctl unload
		    // /Library/LaunchAgents/com.brivolor.storage.FileSystemStorageSyncEngine.plist.
		    for ( int i = 0; i < stopParameters.length; i++ )
		    {
		        if ( i > 0 )
		            stopName += " ";
		        stopName += stopParameters[ i ];
		    }
		    // chmod only prints launchctl's final output and does not check it, so the upgrade
		    // continues even if the agent was not loaded.
		    chmod( "sudo", stopParameters, true );
			
			String installDir = null;
			String f = null;
			String baseDir = null;
			
			// Pass 0 uses the application folder; pass 1, reached only if the jar is missing
			// there, searches the whole disk. A StackOverflowError from the walk is not caught
			// here and ends in the outer friendly error dialog.
			for (int i = 0; i < 2; i++) {

				installDir = null;
				boolean different = false;
				if (i>=1) {
					installDir =
								findLicenseEngineFile( "/" );
					
					if (installDir != null)
						different = true;
				} else {
					installDir = getApplicationFolderPath();
				}

				// When the jar is found by the disk walk, baseDir is the parent of the folder
				// holding it.
				if (!different) {
					// Assigns /Applications only when no folder was resolved; any other resolved
					// path is kept.
					if ( ( installDir == null ) || !installDir.equalsIgnoreCase(
					"/Applications" ) && (installDir==null))
						installDir = "/Applications";
					// For base /Applications, baseDir becomes /Applications//ES File Sync/ES File
					// Sync.app/Contents/Resources and installDir its Java subfolder, where the jar
					// is expected.
					baseDir = installDir + 
							File.separator+ File.separator +"ES File Sync" +
							File.separator +
							"ES File Sync.app" +File.separator+ "Contents"+
							File.separator+"Resources";
					installDir +=  File.separator
						+ File.separator + "ES File Sync" + File.separator +
						"ES File Sync.app" +File.separator+ "Contents"+
						File.separator+"Resources"+File.separator+"Java" ;
				} else {
					baseDir = new File( installDir ).getParent();
				}

				f = installDir + File.separator+ "es_file_sync.jar";
				
				File ft = new File( f );
				
				// On pass 0 a missing jar is silent and the disk walk follows; on pass 1 the
				// program exits.
				if (!ft.exists()) {
				    
				    if (i>=1) {
				        GUIEngine.showMessageDialog(
						"The ES File Sync binaries could not be found " +
				        "to upgrade.",
				        "Problem with Upgrade",
				        null, 300, 100, true );
				        System.exit( 0 );
				    }
				} else {
				    
				    // An unwritable jar only triggers a warning; the write below still runs and a
				    // failure reaches the outer catch.
				    if (!ft.canWrite()) {
				        GUIEngine.showMessageDialog(
				        "WARNING: May not have write permission to upgrade the binaries.  " +
				        "If upgrade fails, execute the installer as the system administrator.",
				        "Problem with Upgrade",
				        null, 300, 100, true );

				        break;
				    } else {
				        break;
				    }
				}
			}
			
			byte[] bytes = null;
			
			try {
			    
			    bytes = licenseFile.getBytes();
			}
			catch( FileNotFoundException fnfe ) {
			    
			    GUIEngine.showMessageDialog(
			    "No ES File Sync binaries could be found inside the installer.  " +
			    "Please contact 'info@vendor.example'.",
			    "Problem with Upgrade",
				null, 300, 100, true );
				System.exit( 0 );
			}
			
			// Written after the agent was unloaded at the start of main.
			FileUtility.write( f, bytes );

			ResourceReader plist = 
			    	new ResourceReader( 
			    	"/com.brivolor.storage.FileSystemStorageSyncEngine.plist" );
			
			// The plist is first written into baseDir with ordinary file IO, then copied into
			// /Library/LaunchAgents by sudo cp.
			f = baseDir + File.separator+ 
			    	"com.brivolor.storage.FileSystemStorageSyncEngine.plist";
			
			try {
			    
			    bytes = plist.getBytes();
			}
			catch( FileNotFoundException fnfe ) {
			    
			    // A missing plist resource is reported with the same message as a missing jar.
			    GUIEngine.showMessageDialog(
			    "No ES File Sync binaries could be found inside the installer.  " +
			    "Please contact 'info@vendor.example'.",
			    "Problem with Upgrade",
				null, 300, 100, true );
				System.exit( 0 );
			}
			
			FileUtility.write( f, bytes );
			
			String tofile = "/Library/LaunchAgents/"
			    +"com.brivolor.storage.FileSystemStorageSyncEngine.plist";
			
			String[] parameters2 = { "-S", "cp", f, tofile };
			
			String name2 = "";
		    for ( int i = 0; i < parameters2.length; i++ )
		    {
		        if ( i > 0 )
		            name2 += " ";
		        name2 += parameters2[ i ];
		    }

			chmod( "sudo", parameters2, true );
			
			
	        // Data folder for the sync engine under baseDir, created only when absent.
	        String appFolder = baseDir+File.separator+ 
			   		      "File System Storage Sync Engine";
	        File sf = new File( appFolder );
			if ( !sf.exists() )
			    FileUtility.createDirectory( appFolder );
			
			// An empty SyncItem array, used as the initial content of a new ids.essync.
			String idstr = 
				"<com.brivolor.storage.SyncItem-array></com.brivolor.storage.SyncItem-array>";

	        f = baseDir+File.separator+ 
				"File System Storage Sync Engine"+File.separator+"ids.essync";
	        sf = new File( f );
	        // An existing ids.essync is left untouched, so current sync entries survive the
	        // upgrade. Only a newly written file is given mode 777 through sudo, making it
	        // readable, writable and executable by every user.
	        if ( !sf.exists() )
	        {
	            bytes = idstr.getBytes();
	            FileUtility.write( f, bytes );
	            
				String[] parameters = { "-S", "chmod", "777", f };
				
				String name = "";
			    for ( int i = 0; i < parameters.length; i++ )
			    {
			        if ( i > 0 )
			            name += " ";
			        name += parameters[ i ];
			    }
						
				chmod( "sudo", parameters, true );

	        }
	        
	        
	        // Reloads the agent from the same plist path that was unloaded, which now holds the
	        // copied file.
	        String[] startParameters = { "-S", "launchctl", "load",
			        syncPlistFile };
			String startName = "";
		    for ( int i = 0; i < startParameters.length; i++ )
		    {
		        if ( i > 0 )
		            startName += " ";
		        startName += startParameters[ i ];
		    }
		    chmod( "sudo", startParameters, true );

	        
			GUIEngine.showMessageDialog(
	        "Upgrade is complete!",
	        "ES File Sync Upgrade",
	        null, 300, 100, true );
	        System.exit( 0 );
	    }
	    catch (Throwable t) {
	        // Any uncaught failure, including one from the disk walk or a sudo step, is logged and
	        // shown before exiting with status 0.
	        Engine.log(t);
	        GUIEngine.showFriendlyErrorDialog(
	        		t, "the Mac OS X ES File Sync Upgrade" );
	        System.exit( 0 );
	    }
	}

    
	/**
	 * Runs program with parameters and waits for it to finish, printing its final output to
	 * standard out; null parameters return without running anything. With sudoCheck true, output
	 * is polled every 10 ms first: no tty present shows an error and returns at once, unknown uid
	 * exits the JVM with status 2, and password: opens a modal prompt. The prompt's text plus the
	 * line separator is written to the process input before the 100 ms wait loop, because sudo -S
	 * waits on its input until it gets a line.
	 */
	public static void chmod( final String program, final String[] parameters,
			boolean sudoCheck )
	throws DataResourceException
	{
		try
		{
			if (parameters==null)
				return;
			if ( program == null )
				throw new DataResourceException(
						"Please supply a valid console program to execute." );
			
			String password = null;
			ConsoleProcessExecutor executor =
				new ConsoleProcessExecutor( program, parameters );
			executor.setWriteToStandardStream( true );
			ConsoleProcessPanel consolePanel =
				new ConsoleProcessPanel( executor );
			executor.addConsoleProcessListener( consolePanel );
			executor.start();

			while ( true )
			{
				if ( sudoCheck )
				{
					// Watch the sudo output for errors or a password prompt
					do
					{
		        		String val = consolePanel.getText();
						if ( val != null && val.length() > 0 )
						{
						    // Returns without waiting for the process, so main carries on with its
						    // next step.
						    if ( val.toLowerCase().indexOf( "no tty present") >= 0 )
						    {
						        GUIEngine.showErrorDialog( "Please install a JDK and make sure the JAR file is opened with that version of Java." );
						        return;
						    }
						    
						    if ( val.toLowerCase().indexOf( "unknown uid") >= 0 )
						    {
						        GUIEngine.showErrorDialog( "There is a problem with the current user logged in.  Please try rebooting and then launching the installer again." );
						        System.exit(2);
						    }
						    
                            if ( val.toLowerCase().indexOf( "password:" ) >= 0 )
                            {
                                JPanel panel = new JPanel();
                                panel.setLayout( new BorderLayout() );
                                JLabel label = new JLabel( "Password:           " );
                                panel.add( "West", label );
                                JPasswordField passwordField = new JPasswordField();
                                passwordField.setColumns( 20 );
                                panel.add( "East", passwordField );
                                
                                JScrollPane scrollPane = new JScrollPane( panel );
                                
                                JOptionPane optionPane = new JOptionPane();
                                String[] buttons = { "Ok" };
                                optionPane.setOptions( buttons );
                                if ( buttons.length > 0 && buttons[ 0 ] != null )
                                    optionPane.setInitialValue( buttons[ 0 ] );
                                optionPane.setMessage( scrollPane );
                                
                                JDialog dialog = optionPane.createDialog( panel,
                                        "Please Authenticate To Continue Upgrade" );
                                dialog.setModal( true );
                                dialog.setVisible( true );
                                Object value = optionPane.getValue();
                                dialog.dispose();
                                
                                // Cancelling or closing the dialog leaves password null, and the
                                // process receives no input.
                                if ( value != null && value.equals( buttons[ 0 ] ) )
                                {
                                    password = passwordField.getText();
                                }
                                break;
                            }
						}
						Thread.sleep( 10 );
					}
					while ( !consolePanel.isFinished() );
				
					if ( password != null )
					{
						Process process = consolePanel.getProcess();
						if ( process != null )
						{
							OutputStream outputStream = process.getOutputStream();
							password += ResourceReader.getLineSeparator();
							outputStream.write( password.getBytes() );
							outputStream.flush();
						}
					}
				}
				
				// Checked on every pass of the outer loop; with sudoCheck false this is the only
				// check, repeated every 100 ms until the process ends.
				if ( consolePanel.isFinished() )
				{
	        		String val = consolePanel.getText();
					if ( val != null )
					{
					    System.out.println( program+" result: " + val );
					}
					
					break;
				}
				
				Thread.sleep( 100 );
			}
		}
		catch ( DataResourceException t )
		{
			throw t;
		}
		catch ( Throwable t )
		{
			throw new DataResourceException( t.getMessage(), t );
		}
	}
	
	/**
	 * Same depth-first search shape as the registration's, but for es_file_sync.jar: returns the
	 * parent folder of the first match after a dialog, or null. Unlistable folders give null,
	 * entries whose canonical path fails are skipped, and symbolic links are followed through
	 * canonical paths.
	 */
	private static String findLicenseEngineFile(String dir)
	throws DataResourceException {
	
	    File f = new File(dir);
	    File[] fs = f.listFiles();
	    if (fs != null) {
	        String par;
	        for (int i=0;i<fs.length;i++) {
	            if (fs[i]==null) {
	                
	            }
	            else{
	            if (!fs[i].isFile()) {
	                try {
	                    String res = 
	                        findLicenseEngineFile(fs[i].getCanonicalPath());
	                    if (res!=null) {
	                        return res;
	                    }
	                }
	                catch (IOException ioe) {}
	            } else {
		    String n = fs[i].getName();
		    if (n!=null && n.equals("es_file_sync.jar" )) {
		        par = fs[i].getParent();
			    GUIEngine.showMessageDialog("Found ES File Sync binaries at '"
                    +par+ "'", "Success",
                    300, 100 );
			    return par;
		    }}
	            }
	        }
	    }
	    return null;
	}
	
	/**
	 * Reflective lookup of a Mac OS folder of the given kind: FileManager.findFolder(int) first,
	 * then MRJFileUtils.findFolder with an MRJOSType. Any failure in one step moves on to the
	 * next, and null means both failed.
	 */
	public static String getFolderPath( int folderKind )
	{
	    try
	    {
	        Class clazz = Class.forName( "com.apple.eio.FileManager" );
	        Method m = clazz.getMethod( "findFolder",
	        new Class[]
	        {
	            int.class
	        } );
	        
	        return ( String )m.invoke( null, new Object[]
	        {
	            new Integer( folderKind )
	        } );
	    }
	    catch ( Throwable t )
	    {
	    }
	    
	    // Fall back to the older MRJ file utilities
	    try
	    {
	        Class clazz = Class.forName( "com.apple.mrj.MRJFileUtils" );
	        
	        Class macOsTypeClazz = Class.forName( "com.apple.mrj.MRJOSType" );
	        
	        Constructor c = macOsTypeClazz.getConstructor(
	        new Class[]
	        {
	            int.class
	        } );
	        Object macOsType = c.newInstance( new Object[]
	        {
	            new Integer( folderKind )
	        } );
	        
	        Method m = clazz.getMethod( "findFolder",
	        new Class[]
	        {
	            macOsTypeClazz
	        } );
	        
	        return ( ( File )m.invoke( null, new Object[]
	        {
	            macOsType
	        } ) ).getCanonicalPath();
	    }
	    catch ( Throwable t1 )
	    {
	    }
	    
	    return null;
	}
	
	/**
	 * A null result makes main fall back to /Applications.
	 */
	public static String getApplicationFolderPath()
	{
	    int kApplicationFolder = 1634758771; // 'apps'
	    
	    return getFolderPath( kApplicationFolder );
	}

}
