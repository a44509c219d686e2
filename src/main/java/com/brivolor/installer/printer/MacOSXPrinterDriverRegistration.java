/*
 * Registers the installed printer driver. It finds the driver's Resources folder, overwrites the
 * License Engine.xml there with the copy bundled on the installer's classpath, and then constructs
 * a LicenseEngine on that folder. main makes up to two passes to find the target: first under the
 * folder from getApplicationFolderPath, which relies on getFolderPath's reflective lookups, then
 * by a depth-first walk of the whole disk in findLicenseEngineFile. Every outcome of main, success
 * or failure, ends with a dialog and System.exit(0). chmod is a separate helper that runs a
 * console program and feeds it a password typed into a Swing dialog when its output asks for one.
 */
package com.brivolor.installer.printer;

import com.brivolor.engine.Engine;
import com.brivolor.exception.DataResourceException;
import com.brivolor.gui.swing.GUIEngine;
import com.brivolor.io.ConsoleProcessExecutor;
import com.brivolor.io.ConsoleProcessPanel;
import com.brivolor.io.FileUtility;
import com.brivolor.io.ResourceReader;
import com.brivolor.security.LicenseEngine;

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
 * Registers the printer driver by writing the license bundled with this
 * installer into the resources of the installed driver application.
 */
public final class MacOSXPrinterDriverRegistration
{
	public static void main( String[] args )
	{
	    try
	    {
			// Only the reader is created here; its bytes are read with getBytes after a target
			// folder has been chosen.
			ResourceReader licenseFile = 
			    	new ResourceReader( "/License Engine.xml" );
			
			String installDir = null;
			String f = null;
			// Pass 0 tries the system application folder. Pass 1 runs only if pass 0 found no
			// License Engine.xml, and it searches the entire disk from the root. The loop ends
			// early through a break as soon as an existing file is found.
			for (int i = 0; i < 2; i++) {

				installDir = null;
				boolean different = false;
				if (i>=1) {
					try {
						installDir =
								findLicenseEngineFile( "/" );
					} catch (StackOverflowError so) {
						Engine.log( so );
						GUIEngine.showMessageDialog(
								"The printer driver license information could not "+
						        "be found to register.  The stack overflowed " +
						        "while trying to recurse the folders (do you have " +
						        "a symbolic link in a directory pointing to a parent?)",
						        "Problem with Registration",
						        null, 300, 100, true );
						System.exit( 0 );
					}
					// A folder found by the walk is used as is, skipping the path building below;
					// a null result falls through to it.
					if (installDir != null)
						different = true;
				} else {
					installDir = getApplicationFolderPath();
				}

				if (!different) {
					// The assignment happens only when installDir is null, so any resolved
					// application folder is kept, including one other than /Applications.
					if ( ( installDir == null ) || !installDir.equalsIgnoreCase(
					"/Applications" ) && (installDir==null))
						installDir = "/Applications";
					String baseFolder = installDir;
					// First candidate is <base>/es_image_printer_driver/ES Image Printer
					// Driver.app/Contents/Resources; if License Engine.xml is not there, the
					// Utilities subfolder of the same base is tried instead.
					installDir +=  File.separator
						+ File.separator + "es_image_printer_driver/ES "
						+"Image Printer Driver.app/Contents/Resources" ;
					f = installDir+File.separator+ "License Engine.xml";
					File ft = new File( f );
					
					if ( !ft.exists() ) {
						installDir = baseFolder;
						installDir += File.separator 
							+ "Utilities" + File.separator
							+ "es_image_printer_driver/ES "
									+"Image Printer Driver.app/Contents/Resources" ;
						f = installDir+File.separator+  "License Engine.xml";
					}
				}

				// Recomputed on every pass, so f always matches the installDir chosen above,
				// including a path returned by the disk walk.
				f = installDir + File.separator+  "License Engine.xml";
				
				File ft = new File( f );
				
				// On pass 0 a missing file is silent and the loop moves on to the disk walk; on
				// pass 1 it is final and the program exits.
				if (!ft.exists()) {
				    
				    if (i>=1) {
				        GUIEngine.showMessageDialog(
						"The printer driver license information could not be found " +
				        "to register.",
				        "Problem with Registration",
				        null, 300, 100, true );
				        System.exit( 0 );
				    }
				} else {
				    
				    // An unwritable file only produces a warning; the write is still attempted and
				    // any failure surfaces through the outer catch.
				    if (!ft.canWrite()) {
				        GUIEngine.showMessageDialog(
				        "WARNING: May not have write permission to register the driver.  " +
				        "If registration fails, register as the system administrator.",
				        "Problem with Registration",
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
			    "No license could be found inside the registration " +
			    "installer.  Please contact 'info@vendor.example'.",
			    "Problem with Registration",
				null, 300, 100, true );
				System.exit( 0 );
			}
			
			FileUtility.write( f, bytes );
			
			// Built from the same installDir the license was just written into, with the base name
			// License Engine.
			new LicenseEngine( installDir+ File.separator 
			        +"License Engine" );
			
			GUIEngine.showMessageDialog(
	        "Registration is complete!",
	        "ES Image Printer Driver Registration",
	        null, 300, 100, true );
	        System.exit( 0 );
	    }
	    catch (Throwable t) {
	        // Any unexpected failure, including IO errors from the write, is logged and shown in a
	        // friendly dialog; the exit status stays 0 as on every other path.
	        Engine.log(t);
	        
	        GUIEngine.showFriendlyErrorDialog( t, "the Mac OS X ES Image Printer "
	                +"Driver Registration" );
	        System.exit( 0 );
	    }
	}
	
	/**
	 * Depth-first search from dir for a regular file named exactly License Engine.xml, returning
	 * the folder that holds it, or null. listFiles gives null for a non-folder or an unreadable
	 * one, which ends that branch with null. An IOException from getCanonicalPath skips just that
	 * entry. The first match in listing order wins and is announced in a dialog before returning.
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
		    if (n!=null && n.equals("License Engine.xml" )) {
		        par = fs[i].getParent();
			    GUIEngine.showMessageDialog("Found license file at '"
                    +par+ "'", "Registration",
                    300, 100 );
			    return par;
		    }}
	            }
	        }
	    }
	    return null;
	}

    
	/**
	 * Starts program with parameters, then polls the captured output every 10 ms until it contains
	 * password: (case-insensitive) or the process ends. On a prompt it shows a modal password
	 * dialog; if Ok was chosen, the password plus the line separator is written to the process's
	 * standard input. The method returns right after that write, or once the process finishes,
	 * without waiting further. Failures other than DataResourceException are wrapped in one.
	 */
	public static void chmod( final String program, final String[] parameters )
	throws DataResourceException
	{
		try
		{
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

			// Wait for a password prompt from the process, or for it to finish
			do
			{
				String val = consolePanel.getText();
				if (val != null && val.toLowerCase().indexOf( "password:" ) >= 0)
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
							"Please Authenticate To Continue Install" );
					dialog.setModal( true );
					dialog.setVisible( true );
					Object value = optionPane.getValue();
					dialog.dispose();
					
					// Closing the dialog without pressing Ok leaves password null, so nothing is
					// sent to the process.
					if ( value != null && value.equals( buttons[ 0 ] ) )
					{
						password = passwordField.getText();
					}
					break;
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
	 * Looks up a Mac OS folder of the given kind by reflection, so the class compiles and loads
	 * without the Apple classes present. It first tries com.apple.eio.FileManager.findFolder(int),
	 * which returns a path string. If that fails in any way, it tries MRJFileUtils.findFolder with
	 * an MRJOSType built from the same int and returns the File's canonical path. Returns null
	 * when both attempts fail.
	 */
	public static String getFolderPath( int folderKind )
	{
	    try
	    {
	        Class clazz = Class.forName( "com.apple.eio.FileManager" );
	        Method m = clazz.getMethod( "findFolder",
	        new Class[] { int.class } );
	        
	        return ( String )m.invoke( null, new Object[] { new Integer( folderKind ) } );
	    }
	    catch ( Throwable e )
	    {
	    }
	    
	    // Fall back to the older MRJ file utilities
	    try
	    {
	        Class clazz = Class.forName( "com.apple.mrj.MRJFileUtils" );
	        
	        Class macOsTypeClazz = Class.forName( "com.apple.mrj.MRJOSType" );
	        
	        Constructor c = macOsTypeClazz.getConstructor(
	        new Class[] { int.class } );
	        Object macOsType = c.newInstance(
	        new Object[] { new Integer( folderKind ) } );
	        
	        Method m = clazz.getMethod( "findFolder",
	        new Class[] { macOsTypeClazz } );
	        
	        return ( ( File )m.invoke( null, new Object[] { macOsType } ) ).getCanonicalPath();
	    }
	    catch ( Throwable e )
	    {
	    }
	    
	    return null;
	}
	
	/**
	 * A null result, for example off Mac OS, makes main fall back to /Applications.
	 */
	public static String getApplicationFolderPath()
	{
	    int kApplicationFolder = 1634758771; // 'apps'
	    
	    return getFolderPath( kApplicationFolder );
	}
}
