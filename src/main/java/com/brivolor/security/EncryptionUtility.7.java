package com.brivolor.security;

import com.brivolor.data.BooleanValue;
import com.brivolor.data.MD5SumUtility;
import com.brivolor.data.StringValue;
import com.brivolor.engine.Engine;
import com.brivolor.exception.DataResourceException;
import com.brivolor.exception.VetoException;
import com.brivolor.gui.swing.DialogVirtualKeyboardReal;
import com.brivolor.gui.swing.GUIEngine;
import com.brivolor.gui.swing.GUIKeyboard;
import com.brivolor.gui.swing.GUIUtility;
import com.brivolor.io.FileUtility;
import com.brivolor.io.memory.ClipboardUtility;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

public final class EncryptionUtility
{


	private static boolean writeSession( String mode , String sessionDirectory , String session , ArrayList monitorThread , long expireTime ) throws DataResourceException
	{
		String fp = sessionDirectory + File.separator + mode + ".estmp";
		
		File f = new File( fp );
		
		try
		{
			
			boolean startMonitor = false;
			if ( f.exists() == false )
			{
				if ( expireTime > 0L )
				{
					startMonitor = true;
				}
			}
			
			final long now0 = System.currentTimeMillis();
			
			String sysVal = "";
			
			sysVal = StringValue.expandString( "%host.address%" + "%user.name%" );
			try
			{
				sysVal = MD5SumUtility.getSum( sysVal.getBytes() );
			}
			catch ( Exception e )
			{
			
			}
			
			String key = "es" + mode + String.valueOf( now0 ) + sysVal;
			
			if ( key.length() > 32 )
			{
				key = key.substring( 0 , 32 );
			}
			
			
			String hp = String.valueOf( now0 );
			
			InputStream is = new ByteArrayInputStream( session.getBytes() );
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			
			encryptDataToStream( is , os , key , true , hp );
			
			FileUtility.write( f , os.toByteArray() );
			f.setLastModified( now0 );
			
			final long start = now0;
			
			if ( startMonitor )
			{
				// removes the session file once it has not been touched for expireTime
				Thread tdmon = new Thread()
				{
					private long myStart = start;
					
					public void run()
					{
						while ( true )
						{
							try
							{
								if ( f.exists() == false )
								{
									//f was deleted,  this session is done
									return;
								}
								else if ( f.lastModified() != myStart )
								{
									//f was touched!
									myStart = f.lastModified();
								}
							}
							catch ( Exception ex )
							{
								return;
							}
							
							final long now = System.currentTimeMillis();
							if ( now >= expireTime + myStart )
							{
								// timed out, shred the session file
								
								try
								{
									FileUtility.shred( f );
								}
								catch ( Exception ex )
								{
									try
									{
										FileUtility.delete( f , false , true );
									}
									catch ( Exception e )
									{
									
									}
								}
								return;
							}
							
							try
							{
								Thread.sleep( 10000L ); // Ten seconds
							}
							catch ( InterruptedException ie )
							{
								return;
							}
							catch ( Exception ex )
							{
								ex.printStackTrace();
								return;
							}
						}
					}
					
				};
				
				monitorThread.add( tdmon );
				
				tdmon.start();
				
			}
			
			return true;
			
		}
		catch ( IOException e )
		{
		
		}
		
		return false;
	}
	
	private static String getSession( String mode , String sessionDirectory , long expireTime ) throws DataResourceException
	{
		if ( expireTime <= 0L )
		{
			return null;
		}
		
		String fp = sessionDirectory + File.separator + mode + ".estmp";
		File f = new File( fp );
		if ( f.exists() )
		{
			long fileMod = f.lastModified();
			long now = System.currentTimeMillis();
			
			if ( now >= fileMod + expireTime )
			{
				try
				{
					FileUtility.delete( f , false , false );
				}
				catch ( ThreadDeath td )
				{
				}
				catch ( Throwable e )
				{
				}
				
				return null; // expired
			}
			
			try
			{
				byte[] bs = FileUtility.read( f );
				
				String sysVal = "";
				
				sysVal = StringValue.expandString( "%host.address%" + "%user.name%" );
				try
				{
					sysVal = MD5SumUtility.getSum( sysVal.getBytes() );
				}
				catch ( Exception e )
				{
				
				}
				
				String key = "es" + mode + String.valueOf( f.lastModified() ) + sysVal;
				
				if ( key.length() > 32 )
				{
					key = key.substring( 0 , 32 );
				}
				
				String hp = String.valueOf( f.lastModified() );
				
				InputStream is = new ByteArrayInputStream( bs );
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				decryptDataToStream( is , os , key , 1 , hp );
				
				bs = os.toByteArray();
				
				String s = new String( bs );
				
				return s;
			}
			catch ( IOException ioe )
			{
				try
				{
					FileUtility.delete( f , false , false );
				}
				catch ( ThreadDeath td )
				{
				}
				catch ( Throwable e )
				{
				}
				
				return null; // didn't decrypt, probably messed up file
			}
		}
		else
		{
			return null;
		}
	}
	
	
	public static String promptForEncryptionPassword() throws VetoException , DataResourceException
	{
		return promptForEncryptionPassword( null , "ES Encryption" );
	}
	
	public static String promptForEncryptionPassword( final String fileName , String title ) throws VetoException , DataResourceException
	{
		return promptForEncryptionPassword( fileName , title , true , new HashMap() , null , true , true , null , 15 * 60 * 1000L , new ArrayList() );
	}
	
	public static String promptForEncryptionPassword( final String fileName , String title , boolean verify , HashMap options , String type , boolean scrambled , boolean session , String sessionDirectory , long expireTime , ArrayList monitorThread ) throws VetoException , DataResourceException
	{
		// clears the clipboard every 10ms while it holds an image, until the prompt is done
		
		final BooleanValue stop = new BooleanValue( false );
		
		Thread clipboardClearing = new Thread()
		{
			public void run()
			{
				while ( stop.getValue() == false )
				{
					try
					{
						Thread.sleep( 10 );
					}
					catch ( ThreadDeath tdd )
					{
						throw tdd;
					}
					catch ( InterruptedException ie )
					{
						return;
					}
					catch ( Throwable t )
					{
					}
					
					try
					{
						if ( ClipboardUtility.containsImage() )
						{
							ClipboardUtility.clearClipboard();
						}
					}
					catch ( ThreadDeath tdd )
					{
						throw tdd;
					}
					catch ( Throwable t )
					{
					}
				}
			}
		};
		clipboardClearing.start();
		
		try
		{
			String pwd = null;
			
			JCheckBox cbOpt1 = null;
			JCheckBox opt2 = null;
			JCheckBox opt3 = null;
			JTextField opt4 = null;
			JLabel opt4l = null;
			
			boolean waitForOther = false;
			boolean wroteModal = false;
			
			String mode = "encrypt";
			
			if ( verify == false )
			{
				// prompt for decrypt
				mode = "decrypt";
			}
			
			if ( expireTime <= 0L && session )
			{
				removeSession( mode , sessionDirectory );
			}
			
			try
			{
				if ( session )
				{
					
					while ( true )
					{
						waitForOther = isOtherRunning( mode , sessionDirectory , expireTime );
						
						if ( waitForOther == false )
						{
							boolean res = writeModal( mode , sessionDirectory );
							
							if ( res == false )
							{
								if ( waitForOther )
								{
									continue;
								}
							}
							else
							{
								// This is the first running
								
								wroteModal = true;
							}
						}
						else
						{
							// another prompt is already open, wait 1/10 second for change
							try
							{
								Thread.sleep( 100 ); // 1/10 second
								continue;
							}
							catch ( ThreadDeath tdd )
							{
								throw tdd;
							}
							catch ( Throwable t )
							{
							}
						}
						
						try
						{
							pwd = getSession( mode , sessionDirectory , expireTime );
							break;
						}
						catch ( DataResourceException dre )
						{
							String m = dre.getMessage();
							if ( m != null )
							{
								// the password from the previous session was invalid
								if ( m.toLowerCase().indexOf( "given final block not properly padded" ) >= 0 )
								{
									Engine.log( "Session password is invalid for '" + sessionDirectory + "'" );
									removeSession( mode , sessionDirectory );
									break;
								}
							}
							throw dre;
						}
					}
				}
				
				
				while ( true )
				{
					
					JOptionPane c = new JOptionPane();
					String[] buttons = { "Ok" , "Cancel" };
					c.setOptions( buttons );
					
					JPanel topinst = new JPanel();
					topinst.setLayout( new BorderLayout() );
					
					JPanel top = new JPanel();
					top.setLayout( new BorderLayout() );
					
					String verb = "Please provide the password to encrypt ";
					
					if ( verify == false )
					{
						verb = "Please provide the password to decrypt ";
					}
					
					if ( fileName == null )
					{
						verb += "the file(s).";
					}
					else
					{
						verb += fileName;
					}
					
					JLabel topi = new JLabel( verb );
					JLabel boti = new JLabel( " " );
					
					top.add( "North" , topi );
					top.add( "South" , boti );
					
					JPanel outer = new JPanel();
					outer.setLayout( new BorderLayout() );
					outer.add( "North" , top );
					
					JLabel inst = null;
					if ( verify )
					{
						inst = new JLabel( "WARNING: The file will be permanently lost if you forget the password." );
					}
					else
					{
						inst = new JLabel( " " );
					}
					inst.setForeground( Color.RED );
					
					JPanel opt1 = new JPanel();
					opt1.setLayout( new BorderLayout() );
					
					if ( verify )
					{
						
						cbOpt1 = new JCheckBox( "Permanently Delete Original File After Encryption" );
						
						if ( options.containsKey( "deleteafterencryptiondefault" ) )
						{
							cbOpt1.setSelected( true );
						}
						else
						{
							cbOpt1.setSelected( false );
						}
					}
					else
					{
						cbOpt1 = new JCheckBox( "Open File After Decryption" );
						
						if ( options.containsKey( "openafterdefault" ) )
						{
							cbOpt1.setSelected( true );
						}
						else
						{
							cbOpt1.setSelected( false );
						}
					}
					
					opt1.add( "North" , cbOpt1 );
					
					if ( verify )
					{
						opt2 = new JCheckBox( "Overwrite Existing Encrypted File" );
						
						if ( options.containsKey( "overwriteencryptiondefault" ) )
						{
							opt2.setSelected( true );
						}
						else
						{
							opt2.setSelected( false );
						}
						
						
						JPanel op2 = new JPanel();
						op2.setLayout( new BorderLayout() );
						op2.add( "North" , opt2 );
						
						JPanel merge = new JPanel();
						merge.setLayout( new BorderLayout() );
						merge.add( "North" , opt1 );
						merge.add( "South" , op2 );
						
						opt1 = merge;
					}
					
					
					opt3 = new JCheckBox( "Process Subfolders" );
					
					if ( options.containsKey( "recursivedefault" ) )
					{
						opt3.setSelected( true );
					}
					else
					{
						opt3.setSelected( false );
					}
					
					if ( type != null && ( type.toLowerCase().indexOf( "folder" ) >= 0 ) )
					{
						opt3.setVisible( true );
					}
					else
					{
						if ( type != null )
						{
							opt3.setVisible( false );
						}
					}
					
					if ( verify )
					{
						if ( opt4 != null )
						{
							opt4.setVisible( false );
						}
					}
					else
					{
						
						opt4 = new JTextField();
						opt4.setColumns( 30 );
						if ( options.containsKey( "overrideoutputpathdefault" ) )
						{
							opt4.setText( (String) options.get( "overrideoutputpathdefault" ) );
						}
						
						JPanel op2 = new JPanel();
						op2.setLayout( new BorderLayout() );
						JPanel msg = new JPanel();
						msg.setLayout( new BorderLayout() );
						JLabel ip2 = new JLabel( "Override Output Path: " );
						msg.add( "West" , ip2 );
						msg.add( "East" , opt4 );
						op2.add( "North" , msg );
						
						JPanel merge = new JPanel();
						merge.setLayout( new BorderLayout() );
						merge.add( "North" , opt1 );
						merge.add( "South" , op2 );
						
						opt1 = merge;
					}
					
					JPanel op3 = new JPanel();
					op3.setLayout( new BorderLayout() );
					op3.add( "North" , opt3 );
					op3.add( "South" , new JLabel( " " ) );
					
					JPanel merge = new JPanel();
					merge.setLayout( new BorderLayout() );
					merge.add( "North" , opt1 );
					merge.add( "South" , op3 );
					
					opt1 = merge;
					
					JPanel spaced = new JPanel();
					spaced.setLayout( new BorderLayout() );
					spaced.add( "North" , new JLabel( " " ) );
					spaced.add( "South" , inst );
					
					JPanel nb = new JPanel();
					nb.setLayout( new BorderLayout() );
					nb.add( "North" , opt1 );
					nb.add( "South" , spaced );
					
					
					topinst.add( "South" , nb );
					
					JPanel msg = new JPanel();
					msg.setLayout( new BorderLayout() );
					JLabel ip2 = new JLabel( "Password:           " );
					msg.add( "West" , ip2 );
					JPasswordField jt = new JPasswordField();
					jt.setColumns( 30 );
					
					if ( pwd != null )
					{
						jt.setText( pwd );
					}
					
					msg.add( "East" , jt );
					
					JPanel msg3 = new JPanel();
					msg3.setLayout( new BorderLayout() );
					msg3.add( "North" , msg );
					
					JPasswordField nf = jt; // default password jt
					JPasswordField jt3; // confirm password if needed
					
					if ( verify )
					{
						JPanel msg2 = new JPanel();
						msg2.setLayout( new BorderLayout() );
						JLabel ip3 = new JLabel( "Confirm Password:           " );
						msg2.add( "West" , ip3 );
						jt3 = new JPasswordField();
						
						if ( pwd != null )
						{
							jt3.setText( pwd );
						}
						
						nf = jt3;
						jt3.setColumns( 30 );
						msg2.add( "East" , jt3 );
						
						msg3.add( "South" , msg2 );
					}
					else
					{
						jt3 = null;
					}
					
					JPanel remPanel = new JPanel();
					remPanel.setLayout( new BorderLayout() );
					
					JPanel optPassPanel = new JPanel();
					optPassPanel.setLayout( new BorderLayout() );
					String sv = "Extra Scramble Password (Optional):           ";
					
					if ( verify == false )
					{
						sv = "Extra Unscramble Password (If Applicable):           ";
					}
					
					JLabel optPassLabel = new JLabel( sv );
					optPassPanel.add( "West" , optPassLabel );
					JPasswordField optPassPass = new JPasswordField();
					optPassPass.setColumns( 30 );
					optPassPanel.add( "East" , optPassPass );
					
					remPanel.add( "North" , msg3 );
					remPanel.add( "South" , optPassPanel );
					
					if ( scrambled == false && verify == false )
					{
						// don't really need the extra scramble password
						optPassPanel.setVisible( false );
					}
					
					// the confirmation of the extra scramble password goes on the bottom
					
					JPanel remPanelBottom = new JPanel();
					remPanelBottom.setLayout( new BorderLayout() );
					
					JPasswordField optPassPass2 = new JPasswordField(); // only shown when verifying
					if ( verify )
					{
						JPanel optPassPanelBottom = new JPanel();
						optPassPanelBottom.setLayout( new BorderLayout() );
						JLabel optPassLabelBottom = new JLabel( "Confirm Extra Scramble Password:           " );
						optPassPanelBottom.add( "West" , optPassLabelBottom );
						optPassPass2.setColumns( 30 );
						optPassPanelBottom.add( "East" , optPassPass2 );
						
						remPanelBottom.add( "South" , optPassPanelBottom );
					}
					
					remPanelBottom.add( "North" , remPanel );
					
					topinst.add( "North" , remPanelBottom );
					
					outer.add( "South" , topinst );
					
					JPanel outerfull = new JPanel();
					outerfull.setLayout( new BorderLayout() );
					outerfull.add( "North" , outer );
					
					GUIKeyboard kb = new GUIKeyboard();
					kb.setTextComponent( jt );
					final DialogVirtualKeyboardReal dlg = kb.getKeyboard( null );
					
					outerfull.add( "Center" , new JLabel( " " ) );
					
					JPanel np1 = new JPanel();
					JCheckBox jcb = new JCheckBox( "Virtual Keyboard" );
					jcb.setSelected( false );
					
					final Container cp1 = dlg.getContentPane();
					cp1.setVisible( false );
					
					np1.setLayout( new BorderLayout() );
					np1.add( "North" , jcb );
					np1.add( "South" , cp1 );
					
					outerfull.add( "South" , np1 );
					
					jt.addFocusListener( new FocusListener()
					{
						public void focusGained( FocusEvent arg0 )
						{
							dlg.setTextComponent( jt );
						}
						
						public void focusLost( FocusEvent arg0 )
						{
						}
					} );
					
					if ( jt3 != null )
					{
						jt3.addFocusListener( new FocusListener()
						{
							public void focusGained( FocusEvent arg0 )
							{
								dlg.setTextComponent( jt3 );
							}
							
							public void focusLost( FocusEvent arg0 )
							{
							}
						} );
					}
					
					if ( optPassPass != null )
					{
						optPassPass.addFocusListener( new FocusListener()
						{
							public void focusGained( FocusEvent arg0 )
							{
								dlg.setTextComponent( optPassPass );
							}
							
							public void focusLost( FocusEvent arg0 )
							{
							}
						} );
					}
					
					if ( optPassPass2 != null )
					{
						optPassPass2.addFocusListener( new FocusListener()
						{
							public void focusGained( FocusEvent arg0 )
							{
								dlg.setTextComponent( optPassPass2 );
							}
							
							public void focusLost( FocusEvent arg0 )
							{
							}
						} );
					}
					
					
					c.setMessage( outerfull );
					
					GUIUtility.setFocus( jt );
					
					JDialog jd2 = c.createDialog( null , title );
					
					final JDialog jd = jd2;
					
					final BooleanValue result = new BooleanValue( false );
					
					nf.addKeyListener( new KeyListener()
					{
						public void keyPressed( KeyEvent arg0 )
						{
							int kk = arg0.getKeyCode();
							if ( kk == KeyEvent.VK_ENTER )
							{
								String pwd = jt.getText();
								
								if ( pwd == null || pwd.length() <= 0 )
								{
									pwd = null;
									GUIEngine.showMessageDialog( "Encryption requires a password." , "Please Try Again" , null , 300 , 100 , true );
								}
								
								if ( verify )
								{
									if ( pwd == null )
									{
										return;
									}
									
									String pwd2 = jt3.getText();
									
									if ( pwd2 == null || pwd2.length() <= 0 )
									{
										pwd = null;
										GUIEngine.showMessageDialog( "Please re-type the password.  The verify didn't match." , "Please Try Again" , null , 300 , 100 , true );
										return;
									}
									
									if ( pwd.length() > 32 )
									{
										pwd = null;
										
										GUIEngine.showMessageDialog( "The maximum length allowed is 32 characters." , "Please Try Again" , null , 300 , 100 , true );
										return;
									}
									
									if ( pwd.equals( pwd2 ) == false )
									{
										pwd = null;
										
										GUIEngine.showMessageDialog( "Please re-type the password.  The verify didn't match." , "Please Try Again" , null , 300 , 100 , true );
									}
									else
									{
										result.setValue( true );
										jd.dispose();
									}
								}
								else
								{
									result.setValue( true );
									jd.dispose();
								}
							}
						}
						
						public void keyReleased( KeyEvent arg0 )
						{
						}
						
						public void keyTyped( KeyEvent arg0 )
						{
						}
					} );
					
					jcb.addActionListener( new ActionListener()
					{
						public void actionPerformed( ActionEvent arg0 )
						{
							if ( jcb.isSelected() == true )
							{
								cp1.setVisible( true );
								jd.getContentPane().validate();
								jd.getContentPane().repaint();
								jd.pack();
							}
							else
							{
								cp1.setVisible( false );
								jd.getContentPane().validate();
								jd.getContentPane().repaint();
								jd.pack();
							}
						}
					} );
					
					GUIUtility.setAlwaysOnTop( jd , true );
					GUIUtility.center( jd );
					
					jd.setModal( true );
					
					jd.setVisible( true );     // shows dialog here
					
					Object o = c.getValue(); // get here when its dismissed
					
					jd.dispose();
					
					if ( o == null ) // can be from escape
					{
						pwd = null;
					}
					else if ( o.equals( buttons[ 0 ] ) || result.getValue() ) // ok
					{
						pwd = jt.getText();
						if ( pwd == null || pwd.length() <= 0 )
						{
							pwd = null;
							GUIEngine.showMessageDialog( "Encryption requires a password." , "Please Try Again" , null , 300 , 100 , true );
							continue;
						}
						
						if ( verify )
						{
							String pwd2 = jt3.getText();
							
							if ( pwd2 == null || pwd2.length() <= 0 )
							{
								pwd = null;
								GUIEngine.showMessageDialog( "Please re-type the password.  The verify didn't match." , "Please Try Again" , null , 300 , 100 , true );
								continue;
							}
							
							if ( pwd.length() > 32 )
							{
								pwd = null;
								GUIEngine.showMessageDialog( "The maximum length allowed is 32 characters." , "Please Try Again" , null , 300 , 100 , true );
								continue;
							}
							
							
							if ( pwd.equals( pwd2 ) == false )
							{
								pwd = null;
								GUIEngine.showMessageDialog( "Please re-type the password.  The verify didn't match." , "Please Try Again" , null , 300 , 100 , true );
								continue;
							}
						}
					}
					else
					{
						// cancel
						pwd = null;
					}
					
					if ( o != null && ( o.equals( buttons[ 0 ] ) || result.getValue() ) )
					{
						// the optional header password is kept apart from the password
						
						String optpwd = optPassPass.getText();
						String pwd2 = optPassPass2.getText();
						
						if ( ( optpwd == null || optpwd.length() <= 0 ) && ( pwd2 == null || pwd2.length() <= 0 ) )
						{
							// no extra password given
							break;
						}
						
						if ( pwd.length() > 32 )
						{
							GUIEngine.showMessageDialog( "The maximum length allowed is 32 characters." , "Please Try Again" , null , 300 , 100 , true );
							continue;
						}
						
						
						if ( optpwd.equals( pwd2 ) == false && verify == true )
						{
							GUIEngine.showMessageDialog( "Please re-type the extra scramble password.  The verify didn't match." , "Please Try Again" , null , 300 , 100 , true );
							continue;
						}
						
						options.put( "headerpassword" , optpwd );
					}
					
					// exit the loop always.
					break;
				}
				
				if ( pwd != null )
				{
					if ( session )
					{
						writeSession( mode , sessionDirectory , pwd , monitorThread , expireTime );
					}
				}
				
				if ( verify == true )
				{
					
					if ( cbOpt1.isSelected() )
					{
						options.put( "deleteafter" , "true" );
					}
					
					if ( opt2.isSelected() )
					{
						options.put( "overwrite" , "true" );
					}
					
					if ( opt3.isSelected() )
					{
						options.put( "recursive" , "true" );
					}
					
				}
				else
				{
					
					if ( cbOpt1.isSelected() )
					{
						options.put( "openafter" , "true" );
					}
					
					if ( opt3.isSelected() )
					{
						options.put( "recursive" , "true" );
					}
					
					String ot = opt4.getText();
					if ( ot != null && ot.length() > 0 )
					{
						options.put( "overrideoutputpath" , ot );
					}
				}
				
				return pwd;
			}
			finally
			{
				if ( wroteModal )
				{
					removeModal( mode , sessionDirectory );
				}
			}
			
		}
		finally
		{
			stop.setValue( true );
		}
	}


}
