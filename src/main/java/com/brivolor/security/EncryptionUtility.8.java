package com.brivolor.security;

import com.brivolor.data.BooleanValue;
import com.brivolor.data.DateValue;
import com.brivolor.data.StringValue;
import com.brivolor.distributed.HyperTextTransferProtocol;
import com.brivolor.email.Base64Utility;
import com.brivolor.exception.DataResourceException;
import com.brivolor.exception.VetoException;
import com.brivolor.gui.swing.AccessibleLabel;
import com.brivolor.gui.swing.DialogVirtualKeyboardReal;
import com.brivolor.gui.swing.GUIEngine;
import com.brivolor.gui.swing.GUIKeyboard;
import com.brivolor.gui.swing.GUIUtility;
import com.brivolor.io.FileUtility;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.io.IOException;
import java.util.Date;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

public final class EncryptionUtility {

  public static String checkForSyncFile(HyperTextTransferProtocol hp, StringValue in, String tranId, String passwordFile) throws VetoException, DataResourceException {
    String verb = null;
    String name = null;
    String value = null;
    String[] names = { name };
    String[] values = { value };
    String enctranId = null;
    Date dt = null;
    JDialog jd2 = null;
    JPanel top = null;
    AccessibleLabel topi = null;
    JPanel topinst = null;
    JOptionPane c = null;
    Object o = null;
    String lastmod = null;
    String[] buttons = new String[] { "Yes", "No" };
    File file = null;
    byte[] res = null;
    enctranId = encryptString(tranId, "estransactionidencrypt");
    names = new String[2];
    values = new String[2];
    name = "operation";
    value = "getMostRecentSyncFileDateTime";
    names[0] = "registration_id";
    values[0] = enctranId;
    names[1] = name;
    values[1] = value;
    res = hp.doPost(names, values);
    if (res != null && res.length > 0) {
      if (res.length == 19) {
        lastmod = new String(res);
      }
      else {
        return null;
      }
    }
    else {
      return null;
    }
    c = new JOptionPane();
    c.setOptions(buttons);
    topinst = new JPanel();
    topinst.setLayout(new BorderLayout());
    top = new JPanel();
    top.setLayout(new BorderLayout());
    file = new File(passwordFile);
    verb = null;
    if (file.exists() && file.isFile()) {
      verb = ("A password file dated '" + lastmod + "' exists on the server.  Do you want to synchronize passwords?");
      try {
        long lastmodlocal = file.lastModified();
        dt = DateValue.parsedDate(lastmod);
        if (dt != null) {
          long lastmodremote = dt.getTime();
          if (lastmodlocal >= lastmodremote) {
            // local is newer or the same
            return null;
          }
        }
      }
      catch (Exception e) { }
    }
    else {
      verb = ("A password file dated '" + lastmod + "' exists on the server.  Do you want to synchronize passwords?");
    }
    topi = new AccessibleLabel(verb);
    top.add("North", topi);
    c.setMessage(top);
    jd2 = c.createDialog(null, "Sync");
    GUIUtility.setAlwaysOnTop(jd2, true);
    GUIUtility.center(jd2);
    jd2.setModal(true);
    jd2.setVisible(true);
    o = c.getValue();
    jd2.dispose();
    if (o != null && o.equals(buttons[0]))  {
      return sync(hp, in, tranId, passwordFile);
    }
    else {
      return null;
    }
  }  


  public static String sync(HyperTextTransferProtocol hp, StringValue in, String tranId, String passwordFile) throws VetoException, DataResourceException {
    String pwd = null;
    while (true) {
    JOptionPane c = new JOptionPane();
    String[] buttons = new String[] { "Ok", "Cancel" };
    c.setOptions(buttons);
    JPanel topinst = new JPanel();
    topinst.setLayout(new BorderLayout());
    JPanel top = new JPanel();
    top.setLayout(new BorderLayout());
    String verb = ("Transaction/registration id: " + tranId);
    JLabel topi = new JLabel(verb);
    JPanel msg = new JPanel();
    msg.setLayout(new BorderLayout());
    JLabel ip2 = new JLabel("Password:           ");
    msg.add("West", ip2);
    JPasswordField jt = new JPasswordField();
    jt.setColumns(30);
    msg.add("East", jt);
    top.add("North", topi);
    top.add("South", msg);
    JPanel outerfull = new JPanel();
    outerfull.setLayout(new BorderLayout());
    outerfull.add("North", top);
    GUIKeyboard k = new GUIKeyboard();
    k.setTextComponent(jt);
    final DialogVirtualKeyboardReal dlg = k.getKeyboard(null);
    outerfull.add("Center", new JLabel(" "));
    JPanel np1 = new JPanel();
    final JCheckBox jcb = new JCheckBox("Virtual Keyboard");
    jcb.setSelected(false);
    Container cp1 = dlg.getContentPane();
    cp1.setVisible(false);
    np1.setLayout(new BorderLayout());
    np1.add("North", jcb);
    np1.add("South", cp1);
    outerfull.add("South", np1);
    jt.addFocusListener(new FocusListener() {
      public void focusGained(FocusEvent e) {
        dlg.setTextComponent(jt);
      }
      public void focusLost(FocusEvent e) { }
    });
    c.setMessage(outerfull);
    // focus on input textbox
    GUIUtility.setFocus(jt);
    JDialog jd2 = c.createDialog(null, "Sync");
    BooleanValue result = new BooleanValue(false);
    jt.addKeyListener(new KeyListener() {
      public void keyPressed(KeyEvent e) {
        int kk = e.getKeyCode();
        
            if (kk == 10) {
              String pwd = jt.getText();
              if (pwd == null || pwd.length() <= 0) {
                GUIEngine.showMessageDialog("Please provide a password for synchronizing.", "Please Try Again", null, 300, 100, true);
                pwd = null;
              }
              else {
                boolean passFileExists = false;
                if (FileUtility.exists(passwordFile)) {
                  passFileExists = true;
                  try {
                    byte[] r = FileUtility.read(passwordFile);
                    String enc = new String(r);
                    String finalEnc = enc;
                    try {
                      EncryptionUtility.decryptString(finalEnc, pwd);
                      GUIEngine.showMessageDialog("For security purposes, the sync password must be different than what's used for the master password.", "Please Try Again", null, 300, 100, true);
                      pwd = null;
                    }
                    catch (Exception e1) {
                      // not the master password
                    }
                  }
                  catch (IOException ioe) {
                    pwd = null;
                  }
                }
              }
              result.setValue(true);
              jd2.dispose();
            }
      }
      public void keyReleased(KeyEvent e) {
      }
      public void keyTyped(KeyEvent e) {
        
      }
    });
    jcb.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ae) {
        if (jcb.isSelected()) {
          cp1.setVisible(true);
          jd2.getContentPane().validate();
          jd2.getContentPane().repaint();
          jd2.pack();
        }
        else {
          cp1.setVisible(false);
          jd2.getContentPane().validate();
          jd2.getContentPane().repaint();
          jd2.pack();
        }
      }
    });
    GUIUtility.setAlwaysOnTop(jd2, true);
    GUIUtility.center(jd2);
    jd2.setModal(true);
    jd2.setVisible(true);
    Object o = c.getValue();
    jd2.dispose();
    if (o != null) {
      if (!o.equals(buttons[0]) && !result.getValue()) {
        pwd = null;
      }
      else {
        pwd = jt.getText();
        if (pwd == null || pwd.length() <= 0) {
          GUIEngine.showMessageDialog("Please provide a password for synchronizing.", "Please Try Again", null, 300, 100, true);
          pwd = null;
          continue;
        }
        else {
          boolean passFileExists = false;
          if (FileUtility.exists(passwordFile)) {
          passFileExists = true;
          try {
            byte[] r = FileUtility.read(passwordFile);
            String enc = new String(r);
            String finalEnc = enc;
            try {
              decryptString(finalEnc, pwd);
              GUIEngine.showMessageDialog("For security purposes, the sync password must be different than what's used for the master password.", "Please Try Again", null, 300, 100, true);
              pwd = null;
              continue;
            }
            catch (Exception e) {
              // not the master password
            }
          }
          catch (IOException ioe) {
            throw new DataResourceException(ioe.getMessage(), ioe);
          }
            }
        }
      }
    }
    else {
      pwd = null;
    }
    if (o == null || !(o.equals(buttons[0]) || result.getValue())) {
      // pressed cancel
      // or esc/closed window
      break;
    }
    else {
      // enter pressed
      String optpwd = jt.getText();
      if (optpwd != null && optpwd.length() > 0) {
        // pwd assigned
        break;
      }
      else {
        // "Ok" but no text? loop around again!
      }
    }
  }
    if (pwd == null) {
      return null;
    }
    // query token
    String name = "operation";
    String value = "getTempSyncFileToken";
    String[] names = new String[] { name };
    String[] values = new String[] { value };
    byte[] res = hp.doPost(names, values);
    if (res != null && res.length > 0) {
      String token = new String(res);
      if (token.toLowerCase().indexOf("Maximum token count exceeded.".toLowerCase()) >= 0) {
        throw new DataResourceException(token);
      }
      String tokres = decryptString(token, "essynctokenencrypt");
      String key = tranId + tokres;
      if (key.length() > 32) {
        key = key.substring(0, 32);
      }
      String syncPass = pwd;
      String encsyncPass = encryptString(syncPass, key);
      String enctranId = encryptString(tranId, "estransactionidencrypt");
      names = new String[4];
      values = new String[4];
      name = "operation";
      value = "getTempSyncFileLastModified";
      names[0] = "registration_id";
      values[0] = enctranId;
      names[1] = "sync_password";
      values[1] = encsyncPass;
      names[2] = name;
      values[2] = value;
      names[3] = "fileName";
      values[3] = "passmgr.txt";
      res = hp.doPost(names, values);
      if (res != null && res.length > 0) {
        String lastmod = new String(res);
        String encodedFileBytes = null;
        if (lastmod.toLowerCase().indexOf("Sync file not found.".toLowerCase()) >= 0) {
          File file = new File(passwordFile);
          if (file.exists() && file.isFile()) {
            // upload the file - keys already found before here
            JOptionPane c = new JOptionPane();
            String[] buttons = new String[] { "Yes", "No" };
            c.setOptions(buttons);
            JPanel topinst = new JPanel();
            topinst.setLayout(new BorderLayout());
            JPanel top = new JPanel();
            top.setLayout(new BorderLayout());
            String verb = ("There is no password file on the server with the provided sync password.  Do you want to upload the one from this device?");
            JLabel topi = new JLabel(verb);
            top.add("North", topi);
            c.setMessage(top);
            JDialog jd2 = c.createDialog(null, "Sync");
            GUIUtility.setAlwaysOnTop(jd2, true);
            GUIUtility.center(jd2);
            jd2.setModal(true);
            jd2.setVisible(true);
            Object o = c.getValue();
            jd2.dispose();
            boolean doIt = false;
            if (o != null && o.equals(buttons[0]))  {
              doIt = true;
            }
            if (doIt) {
              byte[] bs = null;
              try {
                bs = FileUtility.read(file);
              }
              catch (IOException ioe) {
                throw new DataResourceException(ioe.getMessage(), ioe);
              }
              if (bs != null && bs.length > 0) {
                encodedFileBytes = Base64Utility.encode(bs);
                names = new String[5];
                values = new String[5];
                name = "operation";
                value = "saveTempSyncFile";
                names[0] = "registration_id";
                values[0] = enctranId;
                names[1] = "sync_password";
                values[1] = encsyncPass;
                names[2] = name;
                values[2] = value;
                names[3] = "fileName";
                values[3] = "passmgr.txt";
                names[4] = "encodedFileBytes";
                values[4] = encodedFileBytes;
                res = hp.doPost(names, values);
                if (res != null && res.length > 0) {
                  String s = new String(res);
                  if (s.indexOf(".") >= 0) {
                    throw new DataResourceException(s);
                  }
                  return "Password file uploaded to the server.";
                }
                else {
                  throw new DataResourceException("Error uploading password file.");
                }
              }
              else {
                throw new DataResourceException("Neither the server, nor this device has a valid password file to sync.");
              }
            }
            else {
              return null;
            }
          }
          else {
            throw new DataResourceException("Neither the server, nor this device has a password file to sync.");
          }
        }
        else {
          if (lastmod.indexOf(".") >= 0) {
            throw new DataResourceException(lastmod);
          }
          lastmod = decryptString(lastmod, key);
          if (res.length == 19) {
          }
          JOptionPane c = new JOptionPane();
          String[] buttons = new String[] { "Yes", "No" };
          c.setOptions(buttons);
          JPanel topinst = new JPanel();
          topinst.setLayout(new BorderLayout());
          JPanel top = new JPanel();
          top.setLayout(new BorderLayout());
          File file = new File(passwordFile);
          String verb = null;
          boolean newerLocal = false;
          boolean downloadFromServer = false;
          if (file.exists() && file.isFile()) {
            verb = ("A password file dated '" + lastmod + "' already exists on the server.  Do you want to download it to this device? (old passwords will be replaced)");
            downloadFromServer = true;
            try {
              long lastmodlocal = file.lastModified();
              Date dt = DateValue.parsedDate(lastmod);
              if (dt != null) {
                long lastmodremote = dt.getTime();
                if (lastmodlocal > lastmodremote) {
                  // local is newer
                  newerLocal = true;
                  verb = ("This device has a newer password file than what's on the server.  The password file on the server is dated '" + lastmod + "'.  Do you want to replace the file on the server with the newer one from this device?");
                }
              }
            }
            catch (Exception e) { }
          }
          else {
            verb = ("A password file dated '" + lastmod + "' exists on the server.  Do you want to download it to this device?");
            downloadFromServer = true;
          }
          AccessibleLabel topi = new AccessibleLabel(verb);
          top.add("North", topi);
          c.setMessage(top);
          JDialog jd2 = c.createDialog(null, "Sync");
          GUIUtility.setAlwaysOnTop(jd2, true);
          GUIUtility.center(jd2);
          jd2.setModal(true);
          jd2.setVisible(true);
          Object o = c.getValue();
          jd2.dispose();
          if (o != null && o.equals(buttons[0]))  {
            if (downloadFromServer && newerLocal) {
              uploadFile(hp, file, enctranId, encsyncPass);
              return "Password file uploaded to the server.";
            }
            else {
              // download it!
              downloadFile(hp, file, enctranId, encsyncPass, key, passwordFile);
              return "Password file downloaded from the server.";
            }
          }
          else {
            // not confirmed - with a local file, offer the opposite direction
            file = new File(passwordFile);
            if (file.exists() && file.isFile()) {
              c = new JOptionPane();
              c.setOptions(buttons);
              topinst = new JPanel();
              topinst.setLayout(new BorderLayout());
              top = new JPanel();
              top.setLayout(new BorderLayout());
              verb = null;
              if (downloadFromServer) {
                verb = ("The server has a newer password file than this device.  Are you sure you want to replace the server's copy with the version from this device?");
                downloadFromServer = false;
              }
              else {
                verb = ("Do you want to download the server's password file to this device? (current passwords will be replaced)");
                downloadFromServer = true;
              }
              topi = new AccessibleLabel(verb);
              top.add("North", topi);
              c.setMessage(top);
              jd2 = c.createDialog(null, "Sync");
              GUIUtility.setAlwaysOnTop(jd2, true);
              GUIUtility.center(jd2);
              jd2.setModal(true);
              jd2.setVisible(true);
              o = c.getValue();
              jd2.dispose();
              if (o != null && o.equals(buttons[0]))  {
                if (downloadFromServer) {
                  downloadFile(hp, file, enctranId, encsyncPass, key, passwordFile);
                  return "Password file downloaded from the server.";
                }
                else {
                  // upload it!
                  uploadFile(hp, file, enctranId, encsyncPass);
                  return "Password file uploaded to the server.";
                }
              }
            }
          }
        }
      }
      else {
        throw new DataResourceException("Error obtaining sync token.");
      }
    }
    else {
      throw new DataResourceException("Error obtaining sync token.");
    }
    return null;
  }

  private static void uploadFile(HyperTextTransferProtocol hp, File file, String enctranId, String encsyncPass) throws DataResourceException {
    byte[] bs = null;
    String name = null;
    String value = null;
    String encodedFileBytes = null;
    String[] names = { name };
    String[] values = { value };
    try {
      bs = FileUtility.read(file);
    }
    catch (IOException ioe) {
      throw new DataResourceException(ioe.getMessage(), ioe);
    }
    encodedFileBytes = Base64Utility.encode(bs);
    names = new String[5];
    values = new String[5];
    name = "operation";
    value = "saveTempSyncFile";
    names[0] = "registration_id";
    values[0] = enctranId;
    names[1] = "sync_password";
    values[1] = encsyncPass;
    names[2] = name;
    values[2] = value;
    names[3] = "fileName";
    values[3] = "passmgr.txt";
    names[4] = "encodedFileBytes";
    values[4] = encodedFileBytes;
    byte[] res = hp.doPost(names, values);
    if (res != null && res.length > 0) {
      String s = new String(res);
      if (s.indexOf(".") >= 0) {
        throw new DataResourceException(s);
      }
      try {
        Date dt = DateValue.parsedDate(s);
        if (dt != null) {
          file.setLastModified(dt.getTime());
        }
      }
      catch (Exception e) { }
    }
    else {
      throw new DataResourceException("Error uploading password file.");
    }
  }

  private static void downloadFile(HyperTextTransferProtocol hp, File file, String enctranId, String encsyncPass, String key, String passwordFile) throws DataResourceException {
    byte[] bs = null;
    String name = null;
    String value = null;
    String[] names = { name };
    String[] values = { value };
    names = new String[3];
    values = new String[3];
    name = "operation";
    value = "getTempSyncFile";
    names[0] = "registration_id";
    values[0] = enctranId;
    names[1] = "sync_password";
    values[1] = encsyncPass;
    names[2] = name;
    values[2] = value;
    byte[] res = hp.doPost(names, values);
    if (res != null && res.length > 0) {
      String filebytes = new String(res);
      String basebytes = decryptString(filebytes, key);
      try {
        byte[] bs2 = Base64Utility.decode(basebytes);
        FileUtility.write(passwordFile, bs2);
      }
      catch (IOException ioe) {
        throw new DataResourceException(ioe.getMessage(), ioe);
      }
    }
    else {
      throw new DataResourceException("Error downloading password file.");
    }
  }

  public static String register(HyperTextTransferProtocol hp, StringValue in) throws VetoException, DataResourceException {
    String pwd = null;
    while (true) {
    JOptionPane c = new JOptionPane();
    String[] buttons = new String[] { "Ok", "Cancel" };
    c.setOptions(buttons);
    JPanel topinst = new JPanel();
    topinst.setLayout(new BorderLayout());
    JPanel top = new JPanel();
    top.setLayout(new BorderLayout());
    String verb = "Please provide the transaction/registration id.";
    JLabel topi = new JLabel(verb);
    JPanel msg = new JPanel();
    msg.setLayout(new BorderLayout());
    JLabel ip2 = new JLabel("Transaction/Registration Id:           ");
    msg.add("West", ip2);
    JPasswordField jt = new JPasswordField();
    jt.setColumns(30);
    msg.add("East", jt);
      top.add("North", topi);
      top.add("South", msg);
      c.setMessage(top);
    // focus on input textbox
    GUIUtility.setFocus(jt);
    JDialog jd2 = c.createDialog(null, "Product Registration");
    BooleanValue result = new BooleanValue(false);
    jt.addKeyListener(new KeyListener() {
      public void keyPressed(KeyEvent e) {
        int kk = e.getKeyCode();
        
            if (kk == 10) {
              String pwd = jt.getText();
              if (pwd == null || pwd.length() <= 0) {
                GUIEngine.showMessageDialog("Please provide the registration id.", "Please Try Again", null, 300, 100, true);
                pwd = null;
              }
              result.setValue(true);
              jd2.dispose();
            }
      }
      public void keyReleased(KeyEvent e) {
      }
      public void keyTyped(KeyEvent e) {
        
      }
    });
    GUIUtility.setAlwaysOnTop(jd2, true);
    GUIUtility.center(jd2);
    jd2.setModal(true);
    jd2.setVisible(true);
    Object o = c.getValue();
    jd2.dispose();
    if (o != null) {
      if (!o.equals(buttons[0]) && !result.getValue()) {
        pwd = null;
      }
      else {
        pwd = jt.getText();
        if (pwd == null || pwd.length() <= 0) {
          GUIEngine.showMessageDialog("Please provide a registration id.", "Please Try Again", null, 300, 100, true);
          pwd = null;
          continue;
        }
      }
    }
    else {
      pwd = null;
    }
    if (o == null || !(o.equals(buttons[0]) || result.getValue())) {
      // pressed cancel
      // or esc/closed window
      break;
    }
    else {
      String optpwd = jt.getText();
      if (optpwd != null && optpwd.length() > 0) {
        // pwd assigned
        break;
      }
      else {
        // "Ok" but no text? loop around again!
      }
    }
  }
    if (pwd == null) {
      return null;
    }
    String tranId = pwd;
    in.setValue(tranId);
    tranId = encryptString(tranId, "estransactionidencrypt");
    String name = "isValidTransactionId";
    String value = tranId;
    String[] names = new String[] { name };
    String[] values = new String[] { value };
    byte[] res = hp.doPost(names, values);
    return new String(res);
  }
}
