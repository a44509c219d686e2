package com.brivolor.io;

import com.brivolor.exception.DataResourceException;
import com.brivolor.exception.VetoException;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.io.BufferedOutputStream;
import java.io.OutputStream;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 *  <p> ConsoleProcessPanel displays the output of a running console program and forwards key
 *  presses to the input of that program.  It receives the output through the
 *  ConsoleProcessListener events of a ConsoleProcessExecutor.</p>
 *
 * @see ConsoleProcessExecutor
 * @see ConsoleProcessListener
 */
public class ConsoleProcessPanel extends JPanel implements ConsoleProcessListener
{
   /**
    * The process that is effecting the panel
    */
   Process proc = null;

   /**
    * The BufferedOutputStream that is built from the process OutputStream
    */
   BufferedOutputStream bos = null;

   /**
    * The OutputStream that is received from the process
    */
   OutputStream os = null;

   /**
    * Whether or not the process has finished executing
    */
   boolean finished = false;

   /**
    * The ConsoleProcessExecutor event handler to communicate events through.
    */
   ConsoleProcessExecutor cpe = null;

   /**
    * Default constructor.
    *
    * @param value The event handler for this panel.
    */
   public ConsoleProcessPanel(ConsoleProcessExecutor value)
   {
      cpe = value;
      initComponents();
   }

   /**
    * Pass in whether process has finished.
    *
    * @param value boolean
    */
   public void setFinished(boolean value)
   {
      finished = value;
   }

   /**
    * Return current process.
    *
    * @return Process
    */
   public Process getProcess()
   {
      return (proc);
   }

   /**
    * Set the text in the window.
    *
    * @param value java.lang.String
    */
   public void setText(String value)
   {
      synchronized (this)
      {
         if (consoleTextArea != null)
         {
            consoleTextArea.setText(value);
         }
      }
   }

   /**
    * Return the contents of the console text area.
    *
    * @return java.lang.String
    */
   public java.lang.String getText()
   {
      synchronized (this)
      {
         if (consoleTextArea != null)
         {
            return (consoleTextArea.getText());
         }
         else
         {
            return (null);
         }
      }
   }

   /**
    * Holds value of property consoleTextArea.
    */
   private JTextArea consoleTextArea;

   /**
    * Holds value of property scrollPane.
    */
   private JScrollPane scrollPane;

   /**
    * Initialize the visual components of the panel.
    */
   private void initComponents()
   {
      // We need to add a JScrollPane to handle scrolling.
      scrollPane = new JScrollPane();
      scrollPane.setBounds(0, 0, 400, 400);

      consoleTextArea = new JTextArea();
      // The text area shares the panel's 400 x 400 size so the scroll pane starts with a full
      // view; BorderLayout and the scroll pane size it after that.
      consoleTextArea.setBounds(0, 0, 400, 400);

      // A monospaced font keeps the columns of console output lined up as the program printed
      // them.
      Font f = new Font("Monospaced", Font.PLAIN, 12);
      consoleTextArea.setFont(f);

      this.setLayout(new BorderLayout());

      this.setPreferredSize(new Dimension(400, 400));

      // Key presses are caught on the panel, the scroll pane and the text area, so they reach the
      // process whichever of the three holds focus.
      this.addKeyListener(new java.awt.event.KeyAdapter()
         {
            public void keyPressed(java.awt.event.KeyEvent evt)
            {
               ConsoleProcessPanel.this.keyPressed(evt);
            }
         });

      scrollPane.addKeyListener(new java.awt.event.KeyAdapter()
         {
            public void keyPressed(java.awt.event.KeyEvent evt)
            {
               ConsoleProcessPanel.this.keyPressed(evt);
            }
         });
      
      // The text area is read only, so typed keys show up only through the echo in keyPressed and
      // never get edited in place.
      consoleTextArea.setEditable(false);
      // When lines get too long, wrap text to the next line.  Otherwise, a
      // single sentence gets printed in a single line across the print area.  
      consoleTextArea.setLineWrap(true);
      consoleTextArea.addKeyListener(new java.awt.event.KeyAdapter()
         {
            public void keyPressed(java.awt.event.KeyEvent evt)
            {
               ConsoleProcessPanel.this.keyPressed(evt);
            }
         });

      scrollPane.setViewportView(consoleTextArea);
      this.add(scrollPane, BorderLayout.CENTER);
   }

   /**
    * Move the scroll bar to bottom where it typically belongs for a console display.
    */
   private void scrollToBottom()
   {
      // The scroll bar is moved from a SwingWorker rather than directly from the caller.
      com.brivolor.gui.swing.SwingWorker sw = new com.brivolor.gui.swing.SwingWorker()
         {
            public Object construct()
            {
               // The scroll bar is moved to its maximum only when it is not there already, which
               // avoids needless repaints while output streams in.
               JScrollBar js = scrollPane.getVerticalScrollBar();

               if (js.getValue() != js.getMaximum())
               {
                  js.setValue(js.getMaximum());
               }

               return (null);
            }
         };

      sw.start();
   }

   /**
    * Handle key presses.
    *
    * @param evt java.awt.event.KeyEvent
    */
   public void keyPressed(java.awt.event.KeyEvent evt)
   {
      // Keys are forwarded only between consoleProcessStarted and the end of the process; before
      // the start, or after a finish or execution error, bos is unset or stale.
      if (!finished && (proc != null)
         && (evt.getKeyChar() != java.awt.event.KeyEvent.CHAR_UNDEFINED))
      {
         if (cpe != null)
         {
            // The key char is cast to a byte, so characters above 255 are truncated before
            // listeners see them.
            cpe.fireInputEvent(cpe.getFileName(), proc, (byte) evt.getKeyChar());
         }

         try
         {
            synchronized (this)
            {
               // Each key is echoed locally because the panel is not editable and the program may
               // not echo its input.
               consoleTextArea.append(String.valueOf(evt.getKeyChar()));
            }

            // The flush is needed because bos buffers, and the program would otherwise not receive
            // the key until the buffer filled.
            bos.write(evt.getKeyChar());
            bos.flush();
            this.scrollToBottom();
         }
         catch (java.io.IOException ioe)
         {
            Log.put(ioe);
         }
      }
   }

   /**
    * Append text to text area.
    *
    * @param value java.lang.String
    */
   public void appendText(String value)
   {
      synchronized (this)
      {
         // The append and the scroll happen under the same lock that the process event handlers
         // take, so text from different threads does not interleave.
         consoleTextArea.append(value);
         this.scrollToBottom();
      }
   }

   /**
    * Receive output from process.
    *
    * @param filename java.lang.String
    * @param proc java.lang.Process
    * @param value byte
    * @throws com.brivolor.exception.VetoException
    */
   public void consoleProcessOutput(String filename, Process proc, byte value) throws VetoException
   {
      synchronized (this)
      {
         // Each byte is decoded alone with the default charset, so characters that take several
         // bytes show up as separate garbled characters.
         byte[] b = new byte[] {value};
         consoleTextArea.append(new String(b));

         // If we've received a return character, then scroll to bottom.
         if ((value == 10) || (value == 13))
         {
            this.scrollToBottom();
         }
      }
   }

   /**
    * Nothing is done here; key presses are written to the process directly in keyPressed.
    *
    * @param filename java.lang.String
    * @param proc java.lang.Process
    * @param value byte
    * @throws com.brivolor.exception.VetoException
    */
   public void consoleProcessInput(String filename, Process proc, byte value) throws VetoException
   {
      ;
   }

   /**
    * Handle error output received from process.
    *
    * @param filename java.lang.String
    * @param proc java.lang.Process
    * @param value byte
    * @throws com.brivolor.exception.VetoException
    */
   public void consoleProcessError(String filename, Process proc, byte value) throws VetoException
   {
      synchronized (this)
      {
         byte[] b = new byte[] {value};
         consoleTextArea.append(new String(b));

         // If we've received a return character, then scroll to bottom.
         if ((value == 10) || (value == 13))
         {
            this.scrollToBottom();
         }
      }
   }

   /**
    * Announce that the process could not be executed and mark it as finished.
    *
    * @param filename java.lang.String
    * @param proc java.lang.Process
    * @param t java.lang.Throwable
    * @throws com.brivolor.exception.VetoException
    */
   public void consoleProcessExecutionError(String filename, Process proc, Throwable t)
      throws VetoException
   {
      synchronized (this)
      {
         // The message of t may be null, and then the text shows "null".
         String msg = t.getMessage();
         msg = filename + " had an execution error: " + msg;
         consoleTextArea.append(msg);
         this.scrollToBottom();
         finished = true;
      }
   }

   /**
    * Announce process has finished execution and close the enclosing frame.
    *
    * @param filename java.lang.String
    * @param proc java.lang.Process
    * @param output byte[]
    * @param returnCode int
    * @throws com.brivolor.exception.VetoException
    */
   public void consoleProcessFinished(String filename, Process proc, byte[] output, int returnCode)
      throws VetoException
   {
      synchronized (this)
      {
         // Since we're done with process, delete it.
         this.proc = null;
         String msg = filename + " execution finished.";
         consoleTextArea.append(msg);
         this.scrollToBottom();
         finished = true;

         // If we have a valid Frame response for this element, then dispose it.
         Frame f = JOptionPane.getFrameForComponent(this);

         if (f != null)
         {
            f.dispose();
         }
      }
   }

   /**
    * Announce process has started execution.
    *
    * @param filename java.lang.String
    * @param proc java.lang.Process
    * @param self the executor that started the process
    * @throws com.brivolor.exception.VetoException
    */
   public void consoleProcessStarted(String filename, Process proc, ConsoleProcessExecutor self)
      throws VetoException
   {
      synchronized (this)
      {
         this.proc = proc;
         // bos wraps the stdin of the process, and keyPressed writes typed keys to it.
         os = proc.getOutputStream();

         // An existing BufferedOutputStream is reused rather than wrapped a second time.
         if (os instanceof BufferedOutputStream)
         {
            bos = (BufferedOutputStream) os;
         }
         else
         {
            bos = new BufferedOutputStream(os);
         }

         consoleTextArea.append(filename + " execution started.\n");
         this.scrollToBottom();
      }
   }

   /**
    * Return whether this process has finished execution.
    *
    * @return boolean
    */
   public boolean isFinished()
   {
      return (finished);
   }

   /**
    * Convenience method for running an external console program in a ConsoleProcessPanel.
    * The process runs asynchronously, so this method returns once the process has been started.
    *
    * @param program java.lang.String
    * @param parameters java.lang.String[]
    * @param showFrame boolean
    * @throws com.brivolor.exception.DataResourceException
    */
   public static void executeProgram(String program, String[] parameters, boolean showFrame)
      throws com.brivolor.exception.DataResourceException
   {
      executeProgram(program, parameters, showFrame, true);
   }

   /**
    * Convenience method for running an external console program in a ConsoleProcessPanel.
    * When asynchronous is false, this method waits until the process has finished.
    *
    * @param program java.lang.String
    * @param parameters java.lang.String[]
    * @param showFrame boolean
    * @param asynchronous boolean
    * @throws com.brivolor.exception.DataResourceException
    */
   public static void executeProgram(String program, String[] parameters, boolean showFrame,
      boolean asynchronous) throws com.brivolor.exception.DataResourceException
   {
      JFrame jf = null;

      try
      {
         if (program != null)
         {
            // The listener is added after the frame is shown but before start, so no started event
            // is missed.
            ConsoleProcessExecutor cpe = new ConsoleProcessExecutor(program, parameters);
            ConsoleProcessPanel cp = new ConsoleProcessPanel(cpe);

            if (showFrame)
            {
               jf = new JFrame();
               jf.getContentPane().add(cp);
               jf.pack();
               jf.setVisible(true);
            }

            cpe.addConsoleProcessListener(cp);

            cpe.start();

            // When running synchronously, wait until the process has finished.
            while (!asynchronous && !cp.isFinished())
            {
               try
               {
                  Thread.sleep(20);
               }
               catch (InterruptedException ie)
               {
                  // On interrupt the method returns quietly and leaves the process and frame
                  // running.
                  return;
               }
               catch (ThreadDeath tdd)
               {
                  throw tdd;
               }
               catch (Throwable t)
               {
                  ;
               }
            }
         }
         else
         {
            throw new com.brivolor.exception.DataResourceException(
               "Please supply a valid console program to execute.");
         }
      }
      catch (DataResourceException t)
      {
         if (jf != null)
         {
            jf.dispose();
         }

         throw (t);
      }
      catch (Throwable t)
      {
         if (jf != null)
         {
            jf.dispose();
         }

         throw new com.brivolor.exception.DataResourceException(t.getMessage(), t);
      }
   }
}
