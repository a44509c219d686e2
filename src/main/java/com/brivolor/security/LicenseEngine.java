/*
 * Keeps licenses, an environment snapshot, a registration record and server-authentication keys
 * inside the engine's LicenseEngineInitializer properties, and answers whether named licenses are
 * active. The license, environment and registration blocks share one format: an object is
 * encrypted into a SelfDecrypter and Base64 encoded, and reading reverses those two steps, so each
 * getter/setter pair goes through matching static encode and decode helpers. During initialization
 * the engine checks server authentication first, then online registration, then an online version
 * check. The last two post license and environment data over HTTP, either directly through doPost
 * or through a network proxy, and the version check overwrites local jar files with any matching
 * packets the server returns. Demo usage is counted both in the license block and in a hidden
 * serialized file in the user's directory, and the higher of the two counts is the one enforced.
 */
package com.brivolor.security;

import com.brivolor.data.MD5SumUtility;
import com.brivolor.distributed.DistributedEngine;
import com.brivolor.distributed.DistributedEngineInitializer;
import com.brivolor.distributed.HyperTextTransferProtocolEngine;
import com.brivolor.distributed.HyperTextTransferProtocolEngineInitializer;
import com.brivolor.distributed.NetworkEngine;
import com.brivolor.distributed.UpdatePacket;
import com.brivolor.email.Base64Utility;
import com.brivolor.engine.Engine;
import com.brivolor.engine.EngineInitializer;
import com.brivolor.engine.EngineRegistry;
import com.brivolor.engine.XMLEngine;
import com.brivolor.exception.BaseException;
import com.brivolor.exception.DataResourceException;
import com.brivolor.exception.FriendlyException;
import com.brivolor.exception.InitializeException;
import com.brivolor.gui.swing.GUIEngine;
import com.brivolor.gui.swing.GUIUtility;
import com.brivolor.gui.swing.SkinLookAndFeelObject;
import com.brivolor.io.ArrayUtility;
import com.brivolor.io.FileUtility;
import com.brivolor.io.ResourceReader;
import com.brivolor.io.SafeRandom;
import com.brivolor.io.SerialUtility;
import com.brivolor.io.xml.XMLFileResource;
import com.brivolor.io.xml.XMLUtility;

import java.awt.BorderLayout;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

import javax.activation.MimetypesFileTypeMap;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * All persistent state lives in the properties object, which every accessor casts to
 * LicenseEngineInitializer; getDefaultEngineInitializer supplies that type, and saveProperties is
 * what writes changes back to storage.
 */
public class LicenseEngine extends DistributedEngine {


  /**
   * Set of engine names that isAutoLicensed reports as licensed; each name is stored as both key
   * and value, so only membership matters. The static helpers and main also lock on this map while
   * they look up or create the default engine, so those creations happen one at a time.
   */
  private static HashMap autoLicensed = new HashMap();

  /**
   * System property name that checkForRegistration looks for, case-insensitively, in both the
   * stored and the current environment snapshots to decide whether the host has changed.
   */
  private static final String UNIQUE_ID = "host.name";
  /**
   * Compared against the lowercased server reply in wasRegistrationGood; because this literal is
   * already lowercase, the match ignores case in the reply.
   */
  private static final String SUCCESS_REG_STRING = "was successful";

  /**
   * Prefix of the hidden demo usage file names.
   */
  public static String mp = "";
  /**
   * Posted as the "version" parameter during registration; while it is left empty, an empty
   * version value is sent.
   */
  public static String productVersion = "";


  /** The name of this engine. */
  public static final transient String DEFAULT_NAME = "License Engine";

  /**
   * Lazily filled by getESAdminLoginId and cleared by setESAdministratorBlock and
   * reinitializePropertiesCallback, so a changed admin block or reloaded properties always forces
   * a fresh read.
   */
  private transient String adminLoginCache;
  /**
   * Holds the password that last unlocked the admin block in isESAdministrator; once it and the
   * login cache are both set, later checks compare against these values and never decrypt the
   * block again until the caches are cleared.
   */
  private transient String adminPasswordCache;
  /**
   * Set only in initializeCallback; a later direct call to checkForServerAuthentication returns a
   * new result but leaves this field unchanged.
   */
  private transient boolean serverAuthenticated;

  /** Default constructor. */
  public LicenseEngine() {}

  /**
   * Creates the engine with the specified name.
   * @param name The name of the engine.
   */
  public LicenseEngine(String name) throws InitializeException {
    super(name);
  }

  /**
   * Creates the engine with the specified name.
   * @param name The name of the engine.
   * @param xmlString The XML string.
   */
  public LicenseEngine(String name, String xmlString) throws InitializeException {
    super(name, xmlString);
  }

  /**
   * Creates the engine with the specified name.
   * @param name The name of the engine.
   * @param dei The engine initializer.
   */
  public LicenseEngine(String name, DistributedEngineInitializer dei) throws InitializeException {
    super(name, dei);
  }



  /**
   * Updates the number of allowed uses for every license in a file.
   * @param xmlFileName The XML file name to process.
   * @param maxUses The number of allowed uses.
   */
  private static void setMaxLicenseUsage(String xmlFileName, int maxUses) {
    // Rewrites a license engine XML file so that every license gets the given limit and a use
    // count of zero. For example, with maxUses 30 each license starts again with 30 uses
    // available. Failures are printed and never thrown.
    String licenseFile = xmlFileName;
    int maxLicenseUses = maxUses;
    try {
      // A file whose initializer is not a LicenseEngineInitializer is skipped entirely, and
      // nothing is written back.
      EngineInitializer engineInit = XMLEngine.getEngineInitializerFromXMLFile(licenseFile);
      if (engineInit instanceof LicenseEngineInitializer) {
        LicenseEngineInitializer licenseInit = (LicenseEngineInitializer)engineInit;
        String licenseBlock = licenseInit.getLicenseBlock();
        License[] licenses = getLicenses(licenseBlock);

        if (licenses != null) {
          for (int i = 0; i < licenses.length; i++) {
            licenses[i].setMaxNumberOfUses(maxLicenseUses);
            // The use count is reset along with the limit, so a license that was already exhausted
            // under the old limit becomes usable again under the new one.
            licenses[i].setNumberOfUses(0);
            System.out.println("Updated max usage count to '"+maxLicenseUses+"' for license '"+licenses[i].toString()+"'");
          }
        }
        String newLicenseBlock = LicenseEngine.getLicenseBlock(licenses);
        licenseInit.setLicenseBlock(newLicenseBlock);
        // The whole initializer is encoded again and the same file is overwritten, so every other
        // setting in the file is kept as it was.
        String xml = XMLUtility.encode(licenseInit);
        FileUtility.write(licenseFile, xml.getBytes());
      }
    } catch (ThreadDeath death) {
      // ThreadDeath is always rethrown so that stopping the thread is never swallowed; the same
      // pattern recurs throughout this class.
      throw death;
    } catch (Throwable t) {
      t.printStackTrace();
    }
  }


  /**
   * Adds an automatic license.
   */
  public final static void addAutoLicense(String name) {
    // Adding a name that is already present has no further effect, and a single removeAutoLicense
    // call clears it.
    autoLicensed.put(name, name);
  }

  /**
   * Determines if an automatic license exists.
   */
  public final static boolean isAutoLicensed(String name) {
    // Only presence counts; because the value stored is the name itself, any name that was added
    // reads back as non-null.
    Object o = autoLicensed.get(name);
    if (o != null) return true;
    return false;
  }

  /**
   * Removes the automatic license.
   */
  public final static void removeAutoLicense(String name) {
    autoLicensed.remove(name);
  }



  /**
   * The three private flag readers cast the properties each time they are called, so the flags
   * always reflect the current initializer, including after the properties are reinitialized.
   */
  private boolean getRegisterDemoLicense() {
    return ((LicenseEngineInitializer)getProperties())
      .getRegisterDemoLicense();
  }

  private boolean getUseProxy() {
    return ((LicenseEngineInitializer)getProperties())
      .getUseProxy();
  }

  private boolean getCheckForVersionUpdate() {
    return ((LicenseEngineInitializer)getProperties())
      .getCheckForVersionUpdate();
  }

  /**
   * Callback to initialize the data.
   */
  protected void initializeCallback() throws InitializeException {
    // Server authentication runs first because a successful check calls setRegistered(true);
    // checkForRegistration then sees isRegistered as true and can skip the online post, unless the
    // environment check asks for a resubmission.
    serverAuthenticated = checkForServerAuthentication();
    // checkForRegistration logs most failures instead of throwing; only an InitializeException
    // raised while its rethrow flag is set escapes and aborts initialization.
    checkForRegistration();
    // Runs last and, when enabled, throws InitializeException on any failure, which aborts
    // initialization even after registration has succeeded.
    checkForVersionUpdate();
  }

  /**
   * Determines if the server session is authenticated.
   */
  public boolean isServerSessionAuthenticated() {
    // Reports the value captured during initialization, not a fresh check.
    return serverAuthenticated;
  }


  /**
   * Checks for server authentication.
   */
  public boolean checkForServerAuthentication() throws InitializeException {
    // Checks in a fixed order: any OEM license passes at once, no site license fails at once, and
    // only site-licensed installs go on to compare the stored authentication key with the stored
    // public key.
    try {
      // Automatically pass OEM licensed software.
      if (isOEMLicensed()) return true;

      // NOT site licensed?
      if (!isSiteLicensed()) return false;

      // let's do the server authentication.
      String s = getServerAuthenticationPublicKey();
      boolean authenticated = false;
      if (s != null && s.length() > 0) {

        // The stored public key may be either encrypted or plain text. A successful decrypt marks
        // it as encrypted; if decrypting throws, the raw stored value is kept and treated as plain
        // text.
        boolean encrypted = false;
        try {
          s = EncryptionUtility.decryptString(s, "esserverauthblockpwd");
          encrypted = true;
        } catch (ThreadDeath death) {
          throw death;
        } catch (Throwable t) {}

        // A plain-text key is encrypted and saved so that the next start finds it encrypted, while
        // the plain-text value in s is still used for the validation that follows.
        if (!encrypted) {
          // The key was stored unencrypted; encrypt and save it.
          String reencrypted = EncryptionUtility.encryptString(s, "esserverauthblockpwd");
          setServerAuthenticationPublicKey(reencrypted);
          saveProperties();
        }


        String authenticationKey = getServerAuthenticationKey();
        // A missing or empty authentication key means not authenticated, even when a public key is
        // present.
        if (authenticationKey != null && authenticationKey.length() > 0) {
          // The decrypted public key is used as the encryption password in the comparison; see
          // validateServerAuthenticationKey for how the key is tied to this host.
          boolean valid = validateServerAuthenticationKey(authenticationKey, s);
          authenticated = valid;
        } else authenticated = false;
      } else authenticated = false;

      // Authentication also marks the software as registered and saves that flag through
      // setRegistered.
      if (authenticated && !isRegistered()) {
        setRegistered(true);
      }

      return authenticated;
    } catch (ThreadDeath death) {
      throw death;
    } catch (Throwable t) {
      // Any failure, including a DataResourceException while reading the license block, is turned
      // into an InitializeException, so a corrupt block aborts initialization.
      InitializeException ie = new InitializeException(t.getMessage(), t);
      throw ie;
    }

  }

  /**
   * Posts the licenses, environment and engine versions to the update
   * server and writes back any jar updates that are returned.
   */
  public void checkForVersionUpdate() throws InitializeException {
    // Prefix for every wrapped error from this method; the underlying message is appended after
    // it.
    String errorStr = "Online version update failed.  " +
      "If the problem persists, please contact Contoso Labs (http://www.contoso.example) for version updates.  Error details: ";
    try {
      // When the check is disabled in the properties, the method returns before it reads any state
      // or contacts the network.
      if (!getCheckForVersionUpdate()) return; // checking disabled.
      String envBlock = getEnvBlock();
      getRegBlock();

      boolean resubmit = false;
      boolean same = false;


      // With no stored environment block, a snapshot of the current system properties is saved so
      // that later runs have one to compare against.
      if (envBlock == null) {
        resubmit = true;
        // Make sure the env block is good for checking next time.
        envBlock = getSystemEnvBlock();
        setEnvBlock(envBlock);
        saveProperties();
      }

      new HyperTextTransferProtocolEngineInitializer();

      String engineName = "Brivolor Software Update Hyper Text Transfer Protocol Engine";
      // The name is added to the auto-licensed set before the HTTP engine is created under that
      // same name, so isAutoLicensed reports it as licensed from then on.
      LicenseEngine.addAutoLicense(engineName);
      HyperTextTransferProtocolEngine httEngine = new HyperTextTransferProtocolEngine(engineName);


      License[] licenses = getLicenses();
      String[] names = null;
      String[] values = null;
      int count = 0;

      // The license, environment and engine-version pairs are built only when at least one license
      // exists; otherwise names and values start out null and only the jar entries below are
      // added.
      if (licenses != null && licenses.length > 0) {
        String licenseBlock = getLicenseBlock();

        names = new String[2];
        values = new String[2];

        names[0] = "licenses";
        // A null block is sent as the literal text "null" so the parameter is always present; the
        // same is done for the environment block.
        values[0] = licenseBlock; if (values[0] == null) values[0] = "null";
        names[1] = "env";
        values[1] = envBlock; if (values[1] == null) values[1] = "null";

        // Get the version for each engine.
        EngineInitializer[] engineInitializers = XMLEngine.getEngineInitializersFromXMLDirectory();
        if (engineInitializers != null && engineInitializers.length > 0) {
          for (int i = 0; i < engineInitializers.length; i ++) {
            String className = engineInitializers[i].getClassName();
            Class cls = Class.forName(className);
            Method method = cls.getMethod("getVersion");
            Object versionObj = SerialUtility.callUsingReflection(cls, method, null);
            if (versionObj instanceof String) {
              // The arrays grow by one slot for each pair, and the new pair goes into the last
              // slot.
              names = (String[])ArrayUtility.incrementArraySize(names);
              values = (String[])ArrayUtility.incrementArraySize(values);
              names[names.length-1] = className;
              values[values.length-1] = (String)versionObj;
            }
          }
        }

      }


      // Add the name and size of each jar file.
      String xmlDir = XMLEngine.getXMLDirectory();
      // For each jar, two pairs are appended and numbered from 1: jarN with the file name and
      // jarsizeN with its length in bytes. For example, two jars add jar1, jarsize1, jar2 and
      // jarsize2.
      File[] jarFiles = FileUtility.getESJarFiles(xmlDir);

      if (jarFiles != null) {
        for (int i = 0; i < jarFiles.length; i++) {
          names = (String[])ArrayUtility.incrementArraySize(names);
          values = (String[])ArrayUtility.incrementArraySize(values);
          names[names.length-1] = "jar" + String.valueOf(i + 1);
          values[values.length-1] = jarFiles[i].getName();

          names = (String[])ArrayUtility.incrementArraySize(names);
          values = (String[])ArrayUtility.incrementArraySize(values);
          names[names.length-1] = "jarsize" + String.valueOf(i + 1);
          values[values.length-1] = String.valueOf(jarFiles[i].length());
        }
      }

      try {

        // This flag decides whether a failed post is retried: when it is set, the first failure is
        // final.
        boolean forceSecure = getForceSecureRegistration();
        String url = httEngine.getURL();
        if (getForceSecureRegistration() && url != null && url.length() > 5) {
          url = url.replaceAll("http://", "https://");
        }

        try {
          byte[] result = null;

          // The proxy path is taken only when proxying is enabled and a network engine name is
          // configured. The proxy is asked to run doPost with the same names and values, and any
          // reply that is not a byte array is treated as no reply. Otherwise the local doPost is
          // used, which waits at most one minute.
          if (getUseProxy() && getNetworkEngineName() != null) {
            String netEng = getNetworkEngineName();
            NetworkEngine nei = getNetworkEngine();
            Serializable[] proxyArgs = { names, values };
            Object proxyResponse = nei.callNetworkProxy("Brivolor Software Proxy Register Hyper Text Transfer Protocol Engine", null, "doPost", proxyArgs);
            if (proxyResponse instanceof byte[]) {
              result = (byte[])proxyResponse;
            }
          } else result = doPost(names, values);

          // An empty or missing reply means there is nothing to update. Only a deserialized
          // UpdatePacket array is acted on; any other object is ignored.
          if (result != null && result.length > 0) {
            Object obj = SerialUtility.deserialize(result);
            if (obj instanceof UpdatePacket[]) {
              UpdatePacket[] packets = (UpdatePacket[])obj;
              for (int p = 0; p < packets.length; p++) {
                if (jarFiles != null) {
                  for (int i = 0; i < jarFiles.length; i++) {
                    String fileName = jarFiles[i].getName();
                    // Packet names are matched to local jar file names ignoring case, so a packet
                    // named core.jar replaces Core.jar; a packet with no matching jar is dropped.
                    if (fileName.equalsIgnoreCase(packets[p].getName())) {
                      byte[] update = packets[p].getValue();
                      // Only a non-empty payload overwrites the jar, so an empty packet leaves the
                      // file as it was.
                      if (update != null && update.length > 0) {
                        FileUtility.write(jarFiles[i], update);
                        log("Updated resource '"+fileName+"' with " + String.valueOf(update.length)+" bytes.", "info");
                      }
                    }
                  }
                }
              }
            }
          }
        }
        catch (ThreadDeath death) {
          throw death;
        }
        catch (Throwable t) {
          // Without forced security the same post is tried exactly once more, with the same
          // arguments; a second failure is rethrown from the inner catch.
          if (forceSecure) throw t;

          url = url.replaceAll("https://", "http://");

          try {
            byte[] result = null;
            if (getUseProxy() && getNetworkEngineName() != null) {
              String netEng = getNetworkEngineName();
              NetworkEngine nei = getNetworkEngine();
              Serializable[] proxyArgs = { names, values };
              Object proxyResponse = nei.callNetworkProxy("Brivolor Software Proxy Register Hyper Text Transfer Protocol Engine", null, "doPost", proxyArgs);
              if (proxyResponse instanceof byte[]) {
                result = (byte[])proxyResponse;
              }
            } else result = doPost(names, values);
            if (result != null && result.length > 0) {
              Object obj = SerialUtility.deserialize(result);
              if (obj instanceof UpdatePacket[]) {
                UpdatePacket[] packets = (UpdatePacket[])obj;
                for (int p = 0; p < packets.length; p++) {
                  if (jarFiles != null) {
                    for (int i = 0; i < jarFiles.length; i++) {
                      String fileName = jarFiles[i].getName();
                      if (fileName.equalsIgnoreCase(packets[p].getName())) {
                        byte[] update = packets[p].getValue();
                        if (update != null && update.length > 0) {
                          FileUtility.write(jarFiles[i], update);
                          log("Updated resource '"+fileName+"' with " + String.valueOf(update.length)+" bytes.", "info");
                        }
                      }
                    }
                  }
                }
              }
            }
          }
          catch (ThreadDeath death) {
            throw death;
          }
          catch (Throwable retryError) {
            throw retryError;
          }
        }

      } catch (ThreadDeath death) {
        throw death;
      } catch (Throwable t) {
        InitializeException ie = new InitializeException(errorStr + t.getMessage(), t);
        throw t;
      }

    } catch (InitializeException t) {
      throw t;
    } catch (ThreadDeath death) {
      throw death;
    } catch (Throwable t) {
      InitializeException ie = new InitializeException(errorStr + t.getMessage(), t);
      throw ie;
    }
  }


  /**
   * Determines if the default license engine is demo licensed.
   * Returns true if the engine cannot be obtained.
   */
  public static boolean isDemoLicensedStatic() {
    try {
      synchronized (autoLicensed) {
        // The default engine is looked up by name; when none is registered, a new one is built
        // under the same name, which loads its own properties.
        LicenseEngine le = (LicenseEngine)EngineRegistry.getEngine(DEFAULT_NAME);
        if (le == null) le = new LicenseEngine(DEFAULT_NAME);
        return le.isDemoLicensed();
      }
    } catch (ThreadDeath death) {
      throw death;
    } catch (Throwable t) {
      // If the engine cannot be obtained or queried, the caller is told the software is demo
      // licensed.
      return true;
    }
  }


  /**
   * Returns the ES Admin login id of the default license engine,
   * or null if it cannot be obtained.
   */
  public static String getESAdminLoginIdStatic() {
    try {
      // Unlike the other static helpers, this lookup does not lock on autoLicensed; any failure
      // returns null.
      LicenseEngine le = (LicenseEngine)EngineRegistry.getEngine(DEFAULT_NAME);
      if (le == null) le = new LicenseEngine(DEFAULT_NAME);
      return le.getESAdminLoginId();
    } catch (ThreadDeath death) {
      throw death;
    } catch (Throwable t) {
      return null;
    }
  }


  /**
   * Determines if the specified login id and password are that of the ES
   * Administrator login.  Calls {@link #isESAdministrator(String, String)}
   * on the default license engine.
   */
  public static boolean isESAdministratorStatic(String loginId, String password) {
    try {
      synchronized (autoLicensed) {
        LicenseEngine le = (LicenseEngine)EngineRegistry.getEngine(DEFAULT_NAME);
        if (le == null) le = new LicenseEngine(DEFAULT_NAME);
        // Delegates to the instance check on the default engine, under the same lock used by the
        // other static helpers.
        return le.isESAdministrator(loginId, password);
      }
    } catch (ThreadDeath death) {
      throw death;
    } catch (Throwable t) {
      return true;
    }
  }


  /**
   * Registers the licenses and environment with the registration server
   * when the software is not yet registered or the host has changed.
   */
  public void checkForRegistration() throws InitializeException {
    // Marks an InitializeException that must escape this method; every other failure below is only
    // logged by the outer handlers.
    boolean rethrow = false;
    try {
      // A demo-licensed install registers only when registering demo licenses is enabled. Note
      // that isDemoLicensed is true when there are no licenses at all, so an empty block also
      // skips registration unless that flag is set.
      if (!getRegisterDemoLicense() && isDemoLicensed()) return; // built in locking.
      // OEM-licensed installs never register online.
      if (isOEMLicensed()) return; // do not register.

      // Do not re-register products when the disable register flag is set.
      License[] licenses = getLicenses();
      // A single license with its register flag off cancels registration for the whole install,
      // whatever the other licenses say.
      if (licenses != null) {
        for (int i = 0; i < licenses.length; i++) {
          if (!licenses[i].getRegister()) return;
        }
      }

      String envBlock = getEnvBlock();
      getRegBlock();

      boolean resubmit = false;
      boolean same = false;


      // With no stored environment block, registration is forced and the current snapshot is saved
      // for next time.
      if (envBlock == null) {
        resubmit = true;
        // Make sure the env block is good for checking next time.
        envBlock = getSystemEnvBlock();
        setEnvBlock(envBlock);
        saveProperties();
      } else {
        // Otherwise the stored snapshot is compared with the current system properties. same
        // becomes true when both contain an entry named host.name, checked case-insensitively by
        // name; if either side lacks that entry, registration is resubmitted.
        Env[] cur = ResourceReader.getSystemProperties();
        Env[] old = getEnv(envBlock);
        if (cur != null && old != null) {
          for (int i = 0; i < old.length; i++) {
            if (old[i] != null) {
              String oldn = old[i].getName();
              if (oldn != null && oldn.equalsIgnoreCase(UNIQUE_ID)) {
                for (int j = 0; j < cur.length; j++) {
                  if (cur[j] != null) {
                    String newn = cur[j].getName();
                    if (newn != null && newn.equalsIgnoreCase(UNIQUE_ID)) {
                      same = true;
                      break;
                    }
                  }
                }

              }
              // Leaves the outer loop after the first stored entry that produced a match.
              if (same == true) break;
            }
          }
        }

        if (!same) resubmit = true;
      }


      // Posts when the software is not yet registered, or when the snapshot check asked for a
      // resubmission.
      if (!isRegistered() || resubmit) {

        new HyperTextTransferProtocolEngineInitializer();

        String engineName = "Brivolor Software Register Hyper Text Transfer Protocol Engine";
        LicenseEngine.addAutoLicense(engineName);
        HyperTextTransferProtocolEngine httEngine = new HyperTextTransferProtocolEngine(engineName);


        // Licenses are read again here, so any change made earlier in this method is included in
        // the post.
        licenses = getLicenses();
        String[] names = null;
        String[] values = null;
        int count = 0;
        boolean skip = false;

        // The three parameters (licenses, env, version) are set only when licenses exist; with
        // none, names and values stay null when they are passed to the post.
        if (licenses != null && licenses.length > 0) {
          String licenseBlock = getLicenseBlock();

          names = new String[3];
          values = new String[3];

          names[0] = "licenses";
          values[0] = licenseBlock; if (values[0] == null) values[0] = "null";
          names[1] = "env";
          values[1] = envBlock; if (values[1] == null) values[1] = "null";
          names[2] = "version";
          values[2] = LicenseEngine.productVersion;
        }


        if (!skip) {
          byte[] result = null;
          try {

            boolean forceSecure = getForceSecureRegistration();


            String url = httEngine.getURL();
            // A missing URL is raised inside the try, so it is handled by the failure
            // classification below like any other post error.
            if (url == null) throw new DataResourceException("A valid registration URL must be set to register.");

            if (getForceSecureRegistration() && url != null && url.length() > 5) {
              url = url.replaceAll("http://", "https://");
            }

            try {
              if (getUseProxy() && getNetworkEngineName() != null) {
                String netEng = getNetworkEngineName();
                NetworkEngine nei = getNetworkEngine();
                Serializable[] proxyArgs = { names, values };
                Object proxyResponse = nei.callNetworkProxy("Brivolor Software Proxy Register Hyper Text Transfer Protocol Engine", null, "doPost", proxyArgs);
                if (proxyResponse instanceof byte[]) {
                  result = (byte[])proxyResponse;
                }
              } else result = doPost(names, values);
            }
            catch (ThreadDeath death) {
              throw death;
            }
            catch (Throwable t) {
              // With forced security, the first failure is final; otherwise the identical post is
              // attempted once more.
              if (forceSecure) throw t;

              url = url.replaceAll("https://", "http://");

              try {
                if (getUseProxy() && getNetworkEngineName() != null) {
                  String netEng = getNetworkEngineName();
                  NetworkEngine nei = getNetworkEngine();
                  Serializable[] proxyArgs = { names, values };
                  Object proxyResponse = nei.callNetworkProxy("Brivolor Software Proxy Register Hyper Text Transfer Protocol Engine", null, "doPost", proxyArgs);
                  if (proxyResponse instanceof byte[]) {
                    result = (byte[])proxyResponse;
                  }
                } else result = doPost(names, values);
              }
              catch (ThreadDeath death) {
                throw death;
              }
              catch (Throwable retryError) {
                throw retryError;
              }
            }

          } catch (ThreadDeath death) {
            throw death;
          } catch (Throwable t) {
            // The failure is classified by license type, and every branch rethrows the original
            // throwable. The outer handlers log anything that is not an InitializeException, so a
            // failed post normally ends as a log entry and initialization continues.
            if (isOEMLicensed()) {
              throw t;
            } else if (isSiteLicensed()) {
              InitializeException ie = new InitializeException("Online registration failed.  " +
                "If the problem persists, please contact Contoso Labs (http://www.contoso.example) for registration.  Error details: " + t.getMessage(), t);
              rethrow = true;
              throw t;
            } else if (isUniqueSiteLicensed()) {
              throw t;
            } else if (isDemoLicensed()) throw t;
            else {
              InitializeException ie = new InitializeException("Online registration failed.  " +
                "If the problem persists, please contact Contoso Labs (http://www.contoso.example) for registration.  Error details: " + t.getMessage(), t);
              rethrow = true;
              throw t;
            }
          }
          // A null or empty reply counts as success, so the reply is non-empty whenever this
          // failure branch builds its message from the reply bytes.
          if (!wasRegistrationGood(result)) {
            rethrow = true;
            // The server's reply text becomes the message. rethrow is set first, so this
            // InitializeException escapes and aborts initialization.
            FriendlyException fe = new FriendlyException("Online registration failed: " + new String(result));
            throw new InitializeException(fe.getMessage(), fe);
          } else {
            // Record the successful registration.
            if (!same) {
              envBlock = getSystemEnvBlock();
              setEnvBlock(envBlock);
            }

            // setRegistered saves on its own; the extra save also persists the environment block
            // that was just replaced.
            setRegistered(true);
            saveProperties();
          }
        }
      }
    } catch (InitializeException t) {
      // Only an InitializeException raised with rethrow set propagates; one raised without it is
      // logged and registration is treated as non-fatal.
      if (rethrow) throw t;
      else log(t, "error");
    } catch (ThreadDeath death) {
      throw death;
    } catch (Throwable t) {
      log(t, "error");
    }
  }

  /**
   * For example, a reply of "Registration WAS SUCCESSFUL" is lowercased, contains the success text
   * and returns true, while "denied" returns false.
   */
  private final static boolean wasRegistrationGood(byte[] ret) {
    if (ret != null && ret.length > 0) {
      String s = new String(ret);
      s = s.toLowerCase();
      if (s.indexOf(SUCCESS_REG_STRING) >= 0) return true;
      else return false;
    } else return true;
  }


  /**
   * Gets the default EngineInitializer for the specified engine name.
   * @param name The name of the engine.
   */
  protected EngineInitializer getDefaultEngineInitializer(String name) throws InitializeException {
    LicenseEngineInitializer nei = new LicenseEngineInitializer(name);
    // The default configuration names the network engine that the proxy paths reach through
    // getNetworkEngineName and getNetworkEngine.
    nei.setNetworkEngineName("Network Engine");
    return nei;
  }


  /**
   * Set the registered flag.
   */
  public void setRegistered(boolean value) throws DataResourceException {
    Reg rg = getReg();
    if (rg == null) {
      // When no registration record exists, a new one is created as registered and tagged with the
      // current host name.
      rg = new Reg(true, ResourceReader.getHostName());
      setReg(rg);
    } else {
      if (!rg.isRegistered()) rg.setRegistered(true);
      setReg(rg);
    }
    // The record is persisted immediately, so callers do not need to call saveProperties
    // themselves.
    saveProperties();
  }

  /**
   * Gets a value indicating whether or not the software is registered.
   */
  public boolean isRegistered() throws DataResourceException {
    Reg rg = getReg();
    boolean regVal = false;
    // A missing record is replaced by a new unregistered one in the registration block, so later
    // reads find a record. This replacement is not saved here.
    if (rg == null) {
      regVal = false;
      rg = new Reg(regVal);
      setReg(rg);
    } else regVal = rg.isRegistered();

    return regVal;
  }


  /**
   * Gets whether registration must use https.  When false, registration
   * falls back to http if the secure attempt fails.
   * @return True if https is used exclusively.
   */
  public boolean getForceSecureRegistration() {
    return ((LicenseEngineInitializer)getProperties())
      .getForceSecureRegistration();
  }


  /**
   * Sets the internal license block as an EID encrypted Base64
   * formatted String which documents the licenses installed in this
   * application or product.
   */
  public void setLicenseBlock(String value) {
    ((LicenseEngineInitializer)getProperties())
      .setLicenseBlock(value);
  }


  /**
   * Gets the internal license block as an EID encrypted Base64
   * formatted String which documents the licenses installed in this
   * application or product.
   */
  public String getLicenseBlock() {
    // These block accessors only read or write the in-memory properties; changes are persisted
    // only when saveProperties is called.
    return ((LicenseEngineInitializer)getProperties())
      .getLicenseBlock();
  }


  /**
   * Sets the internal registration block as an encrypted Base64
   * formatted String.
   */
  public void setRegBlock(String value) {
    ((LicenseEngineInitializer)getProperties())
      .setRegBlock(value);
  }


  /**
   * Gets the internal registration block as an encrypted Base64
   * formatted String.
   */
  public String getRegBlock() {
    return ((LicenseEngineInitializer)getProperties())
      .getRegBlock();
  }


  /**
   * Sets the internal environment block as an encrypted Base64
   * formatted String.
   */
  public void setEnvBlock(String value) {
    ((LicenseEngineInitializer)getProperties())
      .setEnvBlock(value);
  }


  /**
   * Gets the internal environment block as an encrypted Base64
   * formatted String.
   */
  public String getEnvBlock() {
    return ((LicenseEngineInitializer)getProperties())
      .getEnvBlock();
  }


  /**
   * Gets the stored server authentication public key.
   */
  public String getServerAuthenticationPublicKey() {
    return ((LicenseEngineInitializer)getProperties())
      .getServerAuthenticationPublicKey();
  }


  /**
   * Sets the stored server authentication public key.
   */
  public void setServerAuthenticationPublicKey(String value) {
    ((LicenseEngineInitializer)getProperties())
      .setServerAuthenticationPublicKey(value);
  }


  /**
   * Gets the stored server authentication key.
   */
  public String getServerAuthenticationKey() {
    return ((LicenseEngineInitializer)getProperties())
      .getServerAuthenticationKey();
  }


  /**
   * Sets the stored server authentication key.
   */
  public void setServerAuthenticationKey(String value) {
    ((LicenseEngineInitializer)getProperties())
      .setServerAuthenticationKey(value);
  }


  /**
   * Gets a Base 64 EID encrypted String that stores a serialized
   * object representing the license block for this facility.
   */
  public final static String getLicenseBlock(String[] lics)
  throws DataResourceException {
    // Each name is wrapped in a new License before encoding; a null array fails when its length is
    // read.
    License[] licArray = new License[lics.length];
    for (int i = 0; i < lics.length; i++) {
      licArray[i] = new License(lics[i]);
    }
    return getLicenseBlock(licArray);
  }


  /**
   * Gets a Base 64 EID encrypted String that stores a serialized
   * object representing the license block for this facility.
   */
  public final static String getLicenseBlock(License[] lics) throws DataResourceException {
    // The licenses are encrypted into a SelfDecrypter that can later decrypt itself, then Base64
    // encoded. getLicenses(String) reverses these exact steps, so both sides must change together.
    SelfDecrypter selfDecrypter = EncryptionUtility.encrypt(lics);
    try {
      String encoded = Base64Utility.encode(selfDecrypter);
      return encoded;
    } catch (ThreadDeath death) {
      throw death;
    } catch (Throwable t) {
      // Encoding failures are reported as DataResourceException with the original cause attached.
      throw new DataResourceException(t.getMessage(), t);
    }
  }


  /**
   * Gets a Base 64 encrypted String that stores the current
   * system properties.
   */
  public final static String getSystemEnvBlock() throws DataResourceException {
    // Captures the current system properties as Env entries, in the same format that
    // checkForRegistration reads back through getEnv.
    Env[] env = ResourceReader.getSystemProperties();
    return getEnvBlock(env);
  }


  /**
   * Gets a Base 64 encrypted String that stores the serialized
   * environment values.
   */
  public final static String getEnvBlock(Env[] lics) throws DataResourceException {
    // Same encrypt-then-Base64 format as the license block, applied to environment entries.
    SelfDecrypter selfDecrypter = EncryptionUtility.encrypt(lics);
    try {
      String encoded = Base64Utility.encode(selfDecrypter);
      return encoded;
    } catch (ThreadDeath death) {
      throw death;
    } catch (Throwable t) {
      throw new DataResourceException(t.getMessage(), t);
    }
  }

  /**
   * Gets a Base 64 encrypted String that stores the serialized
   * registration.
   */
  public final static String getRegBlock(Reg lics) throws DataResourceException {
    // Same format again, applied to a single registration record.
    SelfDecrypter selfDecrypter = EncryptionUtility.encrypt(lics);
    try {
      String encoded = Base64Utility.encode(selfDecrypter);
      return encoded;
    } catch (ThreadDeath death) {
      throw death;
    } catch (Throwable t) {
      throw new DataResourceException(t.getMessage(), t);
    }
  }


  /**
   * Encrypts the licenses and stores the final result in the
   * license block.
   */
  public void setLicenses(License[] lics) throws DataResourceException {
    try {
      // Unlike setEnv and setReg, this setter saves the properties right away, so each license
      // change is persistent when it returns.
      String licenseBlock = getLicenseBlock(lics);
      setLicenseBlock(licenseBlock);
      saveProperties();
    } catch (ThreadDeath death) {
      throw death;
    } catch (Throwable t) {
      throw new DataResourceException(t.getMessage(), t);
    }
  }


  /**
   * Encrypts the Envs and stores the final result in the
   * env block.
   */
  public void setEnv(Env[] lics) throws DataResourceException {
    try {
      // The encoded block is stored but not saved; callers persist it with saveProperties.
      String licenseBlock = LicenseEngine.getEnvBlock(lics);
      setEnvBlock(licenseBlock);
    } catch (ThreadDeath death) {
      throw death;
    } catch (Throwable t) {
      throw new DataResourceException(t.getMessage(), t);
    }
  }


  /**
   * Encrypts the Regs and stores the final result in the
   * reg block.
   */
  public void setReg(Reg lics) throws DataResourceException {
    try {
      // Stored but not saved; setRegistered performs the save for the usual path.
      String licenseBlock = getRegBlock(lics);
      setRegBlock(licenseBlock);
    } catch (ThreadDeath death) {
      throw death;
    } catch (Throwable t) {
      throw new DataResourceException(t.getMessage(), t);
    }
  }


  /**
   * Gets the licenses after decrypting the license data from the license EID block.
   */
  public final static License[] getLicenses(String block) throws DataResourceException {
    // A null block returns null. A block that decodes to the wrong outer type, or decrypts to
    // something other than a License array, also returns null, so callers cannot tell a missing
    // block from a mismatched one. Only decoding or decryption errors throw.
    if (block != null) {
      try {
        Object o = Base64Utility.decodeAsObject(block);
        if (!(o instanceof SelfDecrypter)) return null;

        SelfDecrypter selfDecrypter = (SelfDecrypter)o;
        Object decryptedObj = selfDecrypter.decryptSelfAsObject();
        if (!(decryptedObj instanceof License[])) return null;

        return (License[])decryptedObj;
      } catch (ThreadDeath death) {
        throw death;
      } catch (Throwable t) {
        throw new DataResourceException("Error trying to read licenses: "+t.getMessage(), t);
      }
    } else return null;
  }




  /**
   * Decrypts the license data from the license EID block and returns the result.
   */
  public License[] getLicenses() throws DataResourceException {
    String s = getLicenseBlock();
    // The block is decoded on every call, so changes made to the returned licenses are kept only
    // if they are passed back through setLicenses.
    return getLicenses(s);
  }


  /**
   * Gets the Envs after decrypting the data from the env block.
   */
  public final static Env[] getEnv(String block) throws DataResourceException {
    // Same decoding rules as getLicenses(String), expecting an Env array instead.
    if (block != null) {
      try {
        Object o = Base64Utility.decodeAsObject(block);
        if (!(o instanceof SelfDecrypter)) return null;

        SelfDecrypter selfDecrypter = (SelfDecrypter)o;
        Object decryptedObj = selfDecrypter.decryptSelfAsObject();
        if (!(decryptedObj instanceof Env[])) return null;

        return (Env[])decryptedObj;
      } catch (ThreadDeath death) {
        throw death;
      } catch (Throwable t) {
        throw new DataResourceException("Error trying to read licenses: "+t.getMessage(), t);
      }
    } else return null;
  }




  /**
   * Decrypts the data from the env block and returns the result.
   */
  public Env[] getEnv() throws DataResourceException {
    String s = getEnvBlock();
    return getEnv(s);
  }


  /**
   * Gets the Reg after decrypting the data from the reg block.
   */
  public final static Reg getReg(String block) throws DataResourceException {
    // Same decoding rules, expecting a single Reg.
    if (block != null) {
      try {
        Object o = Base64Utility.decodeAsObject(block);
        if (!(o instanceof SelfDecrypter)) return null;

        SelfDecrypter selfDecrypter = (SelfDecrypter)o;
        Object decryptedObj = selfDecrypter.decryptSelfAsObject();
        if (!(decryptedObj instanceof Reg)) return null;

        return (Reg)decryptedObj;
      } catch (ThreadDeath death) {
        throw death;
      } catch (Throwable t) {
        throw new DataResourceException("Error trying to read licenses: "+t.getMessage(), t);
      }
    } else return null;
  }




  /**
   * Decrypts the data from the reg block and returns the result.
   */
  public Reg getReg() throws DataResourceException {
    String s = getRegBlock();
    return getReg(s);
  }


  /**
   * Gets a static initializer string value for the EID configuration encoded XML file.
   */
  public static String getStaticInitializerString() {
    try {
      EngineInitializer ei = null;
      // A throwaway engine made with the no-argument constructor supplies the default initializer,
      // which is then encoded as XML; a BaseException yields null.
      ei = (new LicenseEngine()).getDefaultEngineInitializer();
      return XMLUtility.encode(ei);
    } catch (BaseException ie) {
      return null;
    }
  }



  /**
   * Gets the mime type for the specified file name.
   */
  public static String getMimeTypeFromFileName(String fileName) {
    // Uses the JavaBeans Activation Framework's default type tables, keyed by file extension;
    // unknown extensions get the generic binary type.
    MimetypesFileTypeMap ftm = new MimetypesFileTypeMap();
    String mt = ftm.getContentType(fileName);
    return mt;
  }



  /**
   * Submits the log files, if any.
   * @return An int value of the number of files sent.
   */
  public int submitLogFile() throws DataResourceException {
    try {

      new HyperTextTransferProtocolEngineInitializer();
      String engineName = "Brivolor Software Submit Hyper Text Transfer Protocol Engine";
      LicenseEngine.addAutoLicense(engineName);
      new HyperTextTransferProtocolEngine(engineName);

      // Log files are taken from the logs folder under the XML directory; when that folder is
      // missing or empty, the method returns 0 and nothing is posted.
      String logDirPath = XMLEngine.getXMLDirectory() + File.separator + "logs";
      File logDir = new File(logDirPath);
      if (!logDir.isDirectory()) return 0;
      File[] logFiles = logDir.listFiles();
      if (logFiles == null || logFiles.length <= 0) return 0;

      // Sized for every directory entry plus the licenses and env pairs; count tracks the slots
      // actually filled, because entries that are not regular files are skipped.
      String[] names = new String[logFiles.length + 2];
      String[] values = new String[logFiles.length + 2];
      int count = 0;


      // Add the license string.
      String licenseBlock = getLicenseBlock();


      // Add an email address?
      boolean askForEmail = true;

      for (int i = 0; i < logFiles.length; i++) {
        if (logFiles[i].isFile()) {
          // Parameter names use the listing index rather than count, so skipped entries leave
          // gaps. For example, listing [a.log, sub, b.log] gives logFile1 and logFile3.
          names[count] = "logFile" + String.valueOf(i+1);
          byte[] bytes = FileUtility.read(logFiles[i]);
          // File bytes are turned into text with the platform default charset.
          String contents = new String(bytes);
          values[count] = contents;
          count++;
        }
      }
      if (askForEmail) {
        // A modal, always-on-top dialog with Notify and Do Not Notify buttons asks for an optional
        // email address. The method blocks here until the user closes the dialog.
        JOptionPane optionPane = new JOptionPane();
        String[] buttons = new String[2];
        buttons[0] = "Notify";
        buttons[1] = "Do Not Notify";
        optionPane.setOptions(buttons);
        if (buttons.length > 0 && buttons[0] != null) optionPane.setInitialValue(buttons[0]);
        JPanel msg = new JPanel();
        msg.setLayout(new BorderLayout());
        JLabel emailLabel = new JLabel("Email Address for bug fix notification: ");
        msg.add("West", emailLabel);
        JTextField emailField = new JTextField();
        emailField.setColumns(30);
        msg.add("East", emailField);
        optionPane.setMessage(msg);
        JDialog dialog = optionPane.createDialog(null, "Submit Error Logs");
        dialog.setModal(true);
        GUIUtility.setAlwaysOnTop(dialog, true);
        dialog.setVisible(true);
        Object choice = optionPane.getValue();
        dialog.dispose();

        // Only pressing Notify adds the address; closing the dialog or choosing the other button
        // leaves the parameters unchanged, and an empty field still adds an empty address.
        if (buttons[0].equals(choice)) {

          String newName = emailField.getText();
          // Both arrays grow by one slot so that the email entry fits without taking the space
          // kept for licenses and env.
          names = (String[])ArrayUtility.incrementArraySize(names);
          names[count] = "emailaddress";
          values = (String[])ArrayUtility.incrementArraySize(values);
          values[count] = newName;
          count++;

        }

      }


      names[count] = "licenses";
      if (licenseBlock == null) licenseBlock = "null";
      values[count] = licenseBlock;
      count++;

      // The environment is captured fresh from the current system properties rather than taken
      // from the stored block.
      String envBlock = getSystemEnvBlock();
      names[count] = "env";
      if (envBlock == null) envBlock = "null";
      values[count] = envBlock;
      count++;

      // Trims the slots left empty by skipped entries so that no null names are posted.
      if (count < values.length) {
        names = (String[])ArrayUtility.changeArraySizeTo(names, count);
        values = (String[])ArrayUtility.changeArraySizeTo(values, count);
      }


      byte[] result = null;
      if (getUseProxy() && getNetworkEngineName() != null) {
        String netEng = getNetworkEngineName();
        NetworkEngine nei = getNetworkEngine();
        Serializable[] proxyArgs = { names, values };
        Object proxyResponse = nei.callNetworkProxy("Brivolor Software Proxy Register Hyper Text Transfer Protocol Engine",
          null, "doPost", proxyArgs);
        if (proxyResponse instanceof byte[]) {
          result = (byte[])proxyResponse;
        }
      } else result = doPost(names, values);

      // Returns the number of parameters minus the licenses and env pairs. For example, three log
      // files plus an email address give 6 values and return 4; with no email the result is 3.
      return values.length - 2;
    } catch (DataResourceException t) {
      throw t;
    } catch (ThreadDeath death) {
      throw death;
    } catch (Throwable t) {
      throw new DataResourceException(t.getMessage(), t);
    }
  }


  /**
   * Does a Hyper Text Transfer Protocol Engine post on a background
   * thread, waiting up to one minute for the response.
   * @param names The parameter names.
   * @param values The parameter values.
   */
  public byte[] doPost(String[] names, String[] values) throws DataResourceException {
    // Each call builds a fresh HTTP engine under the register name and adds that name to the
    // auto-licensed set first.
    new HyperTextTransferProtocolEngineInitializer();
    String engineName = "Brivolor Software Register Hyper Text Transfer Protocol Engine";
    LicenseEngine.addAutoLicense(engineName);
    HyperTextTransferProtocolEngine httInst = null;
    try {
      httInst = new HyperTextTransferProtocolEngine(engineName);
    } catch (InitializeException ie) {
      throw new DataResourceException(ie.getMessage(), ie);
    }
    // Final copies let the worker thread use the engine, and the three lists share results; all
    // access to the lists is guarded by the results monitor.
    final HyperTextTransferProtocolEngine engine = httInst;
    final ArrayList finished = new ArrayList();
    final ArrayList results = new ArrayList();
    final ArrayList errors = new ArrayList();
    Thread worker = new Thread() {
      public void run() {
        try {
          // The worker records a non-null response, or the error it hit, and then always marks
          // itself finished, so the polling loop can tell a null reply apart from a reply that has
          // not arrived yet.
          byte[] response = engine.doPost(names, values);
          synchronized (results) { if (response != null) results.add(response); }
        }
        catch (ThreadDeath death) {
          throw death;
        }
        catch (Throwable t) {
          synchronized (results) { errors.add(t); }
        }
        synchronized (results) { finished.add(new Boolean(true)); }
      }
    };
    // A daemon thread does not keep the JVM alive if it is abandoned after the timeout.
    worker.setDaemon(true);
    worker.start();
    int maxWait = 60000; // 1 minute
    long startTime = System.currentTimeMillis();
    byte[] result = null;
    // Polls once per second and checks before sleeping, so a reply that is already there is
    // returned without delay. The elapsed time is checked after each sleep; once it passes 60000
    // ms the loop ends without a final check, giving about 61 polls at most.
    while (true) {
      synchronized (results) {
        if (finished.size() > 0) {
          if (errors.size() > 0) {
            // A worker error takes priority over any result and is reported with its cause
            // attached.
            Throwable error = (Throwable)errors.get(0);
            throw new DataResourceException("An error occurred while trying to verify license information from the server: '" +
              error.getMessage() + "", error);
          }
          if (results.size() > 0) {
            result = (byte[])results.get(0);
          }
          // Returns null when the post itself returned null.
          return result;
        }
      }
      try { Thread.sleep(1000); }
      catch (ThreadDeath death) {
        throw death;
      }
      catch (Throwable t) {
        // An interrupted sleep is logged and polling continues.
        log(t, "error");
      }
      if (System.currentTimeMillis() - startTime > maxWait) break;
    }
    // On timeout the worker is left running and the caller gets this exception.
    throw new DataResourceException("The license information could not be verified from the server.  " +
      "This could mean the Contoso Labs server is down or having issues.  Please try again later or contact 'info@contoso.example'");
  }


  /**
   * Determines if the demo license has expired.
   */
  public boolean hasDemoLicenseExpired() throws DataResourceException {
    // Only licenses named DEMO, ignoring case, can expire here; any other license never makes this
    // method return true.
    License[] licenses = getLicenses();
    if (licenses != null) {
      for (int i = 0; i < licenses.length; i++) {
        if (licenses[i] != null) {
          String ss = licenses[i].getName();
          if (ss != null && ss.equalsIgnoreCase("DEMO")) {
            int uses = licenses[i].getNumberOfUses();
            int max = licenses[i].getMaxNumberOfUses();
            // The first test uses the stored count and applies only when a positive limit is set.
            // For example, with max 30 and 30 uses, the demo has expired.
            if (max > 0 && uses >= max) {
              return true;
            }

            // Compare against the hidden usage count.
            int hiddenUses = getTrueDemoNumberOfUses();
            int used = licenses[i].getNumberOfUses();
            // A value of -1 means no hidden file was found, so the stored count stands in for it.
            if (hiddenUses == -1) hiddenUses = used;
            // When the hidden count is higher, it raises the in-memory count on the license, so
            // the larger of the two counts is the one compared below.
            if (hiddenUses > used) {
              licenses[i].setNumberOfUses(hiddenUses);
              saveProperties();
            }

            // This second test has no positive-limit guard: with max 0, even a hidden count of 0
            // reports the demo as expired.
            if (hiddenUses >= max) {
              return true;
            }
          }
        }
      }
    }
    return false;
  }

  /**
   * Reads the demo usage count from the hidden file in the user's
   * directory, or -1 if there is none.
   */
  public int getTrueDemoNumberOfUses() throws DataResourceException {
    String userDir = null;
    try {
      // Both candidate file names start with the shared prefix mp; the loops below append a
      // different suffix to each of them.
      String[] names = { LicenseEngine.mp, LicenseEngine.mp };

      // The file name suffix: sys.ini
      String[] suffix = new String[7];
      suffix[0] = "s";
      suffix[1] = "y";
      suffix[2] = "s";
      suffix[3] = ".";
      suffix[4] = "i";
      suffix[5] = "n";
      suffix[6] = "i";
      for (int c = 0; c < suffix.length; c++) {
        names[0] += suffix[c];
      }

      // The file name suffix: syscache.ini
      suffix = new String[12];
      suffix[0] = "s";
      suffix[1] = "y";
      suffix[2] = "s";
      suffix[3] = "c";
      suffix[4] = "a";
      suffix[5] = "c";
      suffix[6] = "h";
      suffix[7] = "e";
      suffix[8] = ".";
      suffix[9] = "i";
      suffix[10] = "n";
      suffix[11] = "i";
      for (int c = 0; c < suffix.length; c++) {
        names[1] += suffix[c];
      }


      // Scan the user's directory for these possibilities.
      userDir = FileUtility.getUserDirectory();
      File[] files = null;
      boolean usingTempDir = false;
      if (userDir == null || userDir.length() <= 0) {
        userDir = FileUtility.getTempDirectory();
        usingTempDir = true;
      }

      File userDirFile = null;

      // Creates the directory if it is missing, trying mkdir when the utility did not create it.
      // On FileNotFoundException the temp directory is tried once, unless it was already the one
      // in use, in which case the error is rethrown.
      try {
        userDirFile = new File(userDir);
        if (!userDirFile.exists()) {
          FileUtility.createDirectory(userDirFile);
          if (!userDirFile.exists()) {
            userDirFile.mkdir();
          }
        }
      }
      catch (FileNotFoundException ex) {
        if (usingTempDir) throw ex;

        try {
          userDir = FileUtility.getTempDirectory();
          userDirFile = new File(userDir);
          if (!userDirFile.exists()) {
            FileUtility.createDirectory(userDirFile);
            if (!userDirFile.exists()) {
              userDirFile.mkdir();
            }
          }
        }
        catch (FileNotFoundException ex2) {
          // If the temp directory also fails, the first error is reported rather than the second.
          throw ex;
        }
      }

      try {
        // A listing failure is ignored; files stays null and the method ends by returning -1.
        files = FileUtility.getFiles(userDirFile);
      }
      catch (FileNotFoundException fnfe) {}


      // The break only leaves the inner loop over names, so when both files exist, the one that
      // comes last in the listing is used.
      File match = null;
      if (files != null && files.length > 0) {
        for (int i = 0; i < files.length; i++) {
          if (files[i] != null) {
            String s = files[i].getName();
            if (s != null) {
              for (int j = 0; j < names.length; j++) {
                if (s.equalsIgnoreCase(names[j])) {
                  match = files[i];
                  break;
                }
              }
            }
          }
        }
      }


      if (match != null) {
        // The file must hold a serialized String containing a license block, which is the format
        // setTrueDemoNumberOfUses writes.
        byte[] bytes = FileUtility.read(match);
        Object obj = null;
        try {
          obj = SerialUtility.deserialize(bytes);
        } catch (ThreadDeath death) {
          throw death;
        } catch (Throwable t) {
          throw new DataResourceException(t.getMessage(), t);
        }
        if (obj instanceof String) {
          String licenseBlock = (String)obj;
          License[] licenses = LicenseEngine.getLicenses(licenseBlock);
          if (licenses != null) {
            for (int i = 0; i < licenses.length; i++) {
              if (licenses[i] != null) {
                String ss = licenses[i].getName();
                // The first DEMO license found supplies the count, and counts of zero or below are
                // reported as 0; for example, -3 becomes 0.
                if (ss.equalsIgnoreCase("DEMO")) {
                  int numuses = licenses[i].getNumberOfUses();
                  if (numuses <= 0) return 0;
                  return numuses;
                }
              }
            }
          } else return -1;
        }

      }
      return -1;
    }
    catch (IOException ioe) {
      // I/O errors while reading are reported as a DataResourceException.
      throw new DataResourceException("An error occurred while trying to read the number of demo uses left.", ioe);
    }

  }

  /**
   * Increments the number of demo uses on this facility by calling
   * {@link #incrementNumberOfLicenseUses} with the demo license.
   */
  public void incrementDemoLicenseUses() throws DataResourceException {
    incrementNumberOfLicenseUses("DEMO");
  }


  /**
   * Increments the number of times the specified license has been used.
   * Throws a NullPointerException if the value is not valid.
   */
  protected void incrementNumberOfLicenseUses(String value)
  throws DataResourceException {
    // Wraps the name in a new License and delegates to the License overload.
    incrementNumberOfLicenseUses(new License(value));
  }


  /**
   * Increments the number of times the specified license has been used.
   * OEM, site and demo licenses are incremented as well.
   * Throws a NullPointerException if the value is not valid.
   */
  protected void incrementNumberOfLicenseUses(License value)
  throws DataResourceException {
    // Walks every license and increments each one that matches by exact name, plus every OEM
    // license, every license whose name contains "site license", and every DEMO license. For
    // example, with licenses [Foo, DEMO] and the value Foo, both counts go up by one and the
    // hidden demo file is rewritten.
    if (value == null) throw new NullPointerException("A valid license must be supplied.");
    if (value.getName() == null) throw new NullPointerException("A valid license name must be supplied.");
    License[] licenses = getLicenses();
    if (licenses != null) {
      for (int i = 0; i < licenses.length; i++) {
        if (licenses[i] != null) {
          String ss = licenses[i].getName();
          if (ss != null) {
            if (ss.equalsIgnoreCase(value.getName())) {
              int uses = licenses[i].getNumberOfUses();
              uses++;
              licenses[i].setNumberOfUses(uses);
              // The whole array is stored after each increment, so later increments in the same
              // loop build on the earlier ones before being saved.
              setLicenses(licenses);

              // An exact DEMO match also rewrites the hidden file, so both counts stay in step.
              if (ss.equalsIgnoreCase("DEMO")) {
                setTrueDemoNumberOfUses(licenses);
              }

              saveProperties();
            } else if (ss.equalsIgnoreCase("OEM")) {
              int uses = licenses[i].getNumberOfUses();
              uses++;
              licenses[i].setNumberOfUses(uses);
              setLicenses(licenses);
              saveProperties();
            } else if (ss.toLowerCase().indexOf("SITE LICENSE".toLowerCase()) >= 0) {
              int uses = licenses[i].getNumberOfUses();
              uses++;
              licenses[i].setNumberOfUses(uses);
              setLicenses(licenses);
              saveProperties();
            } else if (ss.equalsIgnoreCase("DEMO")) {
              int uses = licenses[i].getNumberOfUses();
              uses++;
              licenses[i].setNumberOfUses(uses);
              setLicenses(licenses);

              setTrueDemoNumberOfUses(licenses);
              saveProperties();
            }
          }
        }
      }
    }
  }


  /**
   * Writes the licenses to the hidden demo usage file in the user's
   * directory, creating it under a randomly picked name if missing.
   */
  public void setTrueDemoNumberOfUses(License[] lcs) throws DataResourceException {
    String userDir = null;
    try {
      String[] names = { LicenseEngine.mp, LicenseEngine.mp };

      // The file name suffix: sys.ini
      String[] suffix = new String[7];
      suffix[0] = "s";
      suffix[1] = "y";
      suffix[2] = "s";
      suffix[3] = ".";
      suffix[4] = "i";
      suffix[5] = "n";
      suffix[6] = "i";
      for (int c = 0; c < suffix.length; c++) {
        names[0] += suffix[c];
      }

      // The file name suffix: syscache.ini
      suffix = new String[12];
      suffix[0] = "s";
      suffix[1] = "y";
      suffix[2] = "s";
      suffix[3] = "c";
      suffix[4] = "a";
      suffix[5] = "c";
      suffix[6] = "h";
      suffix[7] = "e";
      suffix[8] = ".";
      suffix[9] = "i";
      suffix[10] = "n";
      suffix[11] = "i";
      for (int c = 0; c < suffix.length; c++) {
        names[1] += suffix[c];
      }

      // Scan the user's directory for these possibilities.
      userDir = FileUtility.getUserDirectory();
      File[] files = null;


      boolean usingTempDir = false;
      if (userDir == null || userDir.length() <= 0) {
        userDir = FileUtility.getTempDirectory();
        usingTempDir = true;
      }



      File userDirFile = null;
      try {
        files = FileUtility.getFiles(userDir);
      }
      catch (IOException ex) {
        if (usingTempDir) throw ex;

        try {
          userDir = FileUtility.getTempDirectory();
          files = FileUtility.getFiles(userDir);
        }
        catch (IOException ex2) {
          throw ex;
        }
      }
      catch (Exception ex) {
        if (usingTempDir) throw new DataResourceException(ex.getMessage(), ex);

        try {
          userDir = FileUtility.getTempDirectory();
          files = FileUtility.getFiles(userDir);
        }
        catch (IOException ex2) {
          throw new DataResourceException(ex.getMessage(), ex);
        }
      }


      File match = null;
      if (files != null && files.length > 0) {
        for (int i = 0; i < files.length; i++) {
          // Only regular files are considered, and the search stops at the first match in listing
          // order, while the reader keeps the last match it sees.
          if (files[i] != null && files[i].isFile()) {
            String s = files[i].getName();
            if (s != null) {
              for (int j = 0; j < names.length; j++) {
                if (s.equalsIgnoreCase(names[j])) {
                  match = files[i];
                  break;
                }
              }
              if (match != null) break;
            }
          }
        }
      }

      // With no existing file, one of the two names is chosen with SafeRandom, using an index
      // drawn from 0 to names.length-1, and the file is created in the chosen directory.
      if (match == null) {
        String picked = null;
        SafeRandom sr = new SafeRandom();
        int r = sr.getInt(0, names.length-1);
        picked = names[r];
        match = new File(userDir + File.separator + picked);
      }


      if (match != null) {
        // The whole license array is encoded as a block, and the block String is serialized, so
        // getTrueDemoNumberOfUses can deserialize it back to a String. Any existing file is
        // overwritten.
        String licenseBlock = getLicenseBlock(lcs);
        byte[] bytes = SerialUtility.serialize(licenseBlock);
        FileUtility.write(match, bytes);
      }

    } catch (IOException ioe) {
      throw new DataResourceException("An error occurred while trying to write the number of demo uses left.", ioe);
    }
  }


  /**
   * The license engine itself is always licensed.
   */
  public boolean isLicensed() throws InitializeException {
    // The license engine does not check licensing for itself.
    return true;
  }


  /**
   * Gets the maximum number of times this license can be used.
   */
  public int getMaxNumberOfUses(String licenseName) throws DataResourceException {
    // For each stored license in order, the tests are: exact name, name plus " SITE LICENSE", a
    // name containing "<name> site license" starting at index 2 or later, OEM, and DEMO. The first
    // license that passes any test supplies the answer. For example, with [DEMO (max 30), Foo (max
    // 5)], a query for Foo returns 30.
    License value = new License(licenseName);
    if (value == null) throw new NullPointerException("A valid license must be supplied.");
    if (value.getName() == null) throw new NullPointerException("A valid license name must be supplied.");
    License[] licenses = getLicenses();
    if (licenses != null) {
      for (int i = 0; i < licenses.length; i++) {
        if (licenses[i] != null) {
          String ss = licenses[i].getName();
          if (ss != null) {
            if (ss.equalsIgnoreCase(value.getName())) {
              return licenses[i].getMaxNumberOfUses();
            } else if (ss.equalsIgnoreCase(value.getName() + " " + "SITE LICENSE")) {
              return licenses[i].getMaxNumberOfUses();
            } else if (ss.toLowerCase().indexOf(value.getName().toLowerCase() + " " + "SITE LICENSE".toLowerCase()) > 1) {
              // A site license whose name contains this license name followed by 'site license'.
              return licenses[i].getMaxNumberOfUses();
            } else if (ss.equalsIgnoreCase("OEM")) {
              return licenses[i].getMaxNumberOfUses();
            } else if (ss.equalsIgnoreCase("DEMO")) {
              return licenses[i].getMaxNumberOfUses();
            }
          }
        }
      }
    }
    // Thrown when no license passes any of the tests, including when the block is missing.
    throw new DataResourceException("There is no license with the name '" +
      licenseName + "'");
  }


  /**
   * Gets the maximum number of concurrent uses of this license.
   */
  public int getMaxNumberOfConcurrentUses(String licenseName) throws DataResourceException {
    // Uses the same matching order as getMaxNumberOfUses, but returns the concurrent-use limit.
    License value = new License(licenseName);
    if (value == null) throw new NullPointerException("A valid license must be supplied.");
    if (value.getName() == null) throw new NullPointerException("A valid license name must be supplied.");
    License[] licenses = getLicenses();
    if (licenses != null) {
      for (int i = 0; i < licenses.length; i++) {
        if (licenses[i] != null) {
          String ss = licenses[i].getName();
          if (ss != null) {
            if (ss.equalsIgnoreCase(value.getName())) {
              return licenses[i].getMaxNumberOfConcurrentUses();
            } else if (ss.equalsIgnoreCase(value.getName() + " " + "SITE LICENSE")) {
              return licenses[i].getMaxNumberOfConcurrentUses();
            } else if (ss.toLowerCase().indexOf(value.getName().toLowerCase() + " " + "SITE LICENSE".toLowerCase()) > 1) {
              return licenses[i].getMaxNumberOfConcurrentUses();
            } else if (ss.equalsIgnoreCase("OEM")) {
              return licenses[i].getMaxNumberOfConcurrentUses();
            } else if (ss.equalsIgnoreCase("DEMO")) {
              return licenses[i].getMaxNumberOfConcurrentUses();
            }
          }
        }
      }
    }
    // Thrown when no license matches, exactly as in getMaxNumberOfUses.
    throw new DataResourceException("There is no license with the name '" +
      licenseName + "'");
  }


  /**
   * Sets the maximum number of allowed uses.
   */
  public void setMaxNumberOfUses(String licenseName, int max) throws DataResourceException {
    // Updates only the first license that passes the same tests used by getMaxNumberOfUses, then
    // stops.
    License value = new License(licenseName);
    if (value == null) throw new NullPointerException("A valid license must be supplied.");
    if (value.getName() == null) throw new NullPointerException("A valid license name must be supplied.");
    boolean found = false;
    License[] licenses = getLicenses();
    if (licenses != null) {
      for (int i = 0; i < licenses.length; i++) {
        if (licenses[i] != null) {
          String ss = licenses[i].getName();
          if (ss != null) {
            if (ss.equalsIgnoreCase(value.getName())) {
              licenses[i].setMaxNumberOfUses(max);
              found = true;
              break;
            } else if (ss.equalsIgnoreCase(value.getName() + " " + "SITE LICENSE")) {
              licenses[i].setMaxNumberOfUses(max);
              found = true;
              break;
            } else if (ss.toLowerCase().indexOf(value.getName().toLowerCase() + " " + "SITE LICENSE".toLowerCase()) > 1) {
              // A site license whose name contains this license name followed by 'site license'.
              licenses[i].setMaxNumberOfUses(max);
              found = true;
              break;
            } else if (ss.equalsIgnoreCase("OEM")) {
              licenses[i].setMaxNumberOfUses(max);
              found = true;
              break;
            } else if (ss.equalsIgnoreCase("DEMO")) {
              licenses[i].setMaxNumberOfUses(max);
              found = true;
              break;
            }
          }
        }
      }
    }

    // When nothing matches, a new "<name> SITE LICENSE" license with this limit is appended. For
    // example, an empty block and the name Foo with max 10 produce [Foo SITE LICENSE, max 10].
    if (!found) {
      // Add site license to the end of the licenses array.
      License l = new License();
      String name = value.getName() + " " + "SITE LICENSE";
      l.setName(name);
      l.setMaxNumberOfUses(max);

      // A missing block is treated as an empty list, so the appended license becomes the only one.
      if (licenses == null) licenses = new License[0];
      License[] newl = new License[licenses.length+1];
      for (int i = 0; i < licenses.length; i++) newl[i] = licenses[i];
      newl[newl.length-1] = l;
      licenses = newl;
    }

    // setLicenses encrypts and saves the result immediately.
    setLicenses(licenses);
  }


  /**
   * Sets the number of concurrent uses allowed.
   */
  public void setMaxNumberOfConcurrentUses(String licenseName, int max) throws DataResourceException {
    // Same matching and append rules as setMaxNumberOfUses, applied to the concurrent-use limit.
    License value = new License(licenseName);
    if (value == null) throw new NullPointerException("A valid license must be supplied.");
    if (value.getName() == null) throw new NullPointerException("A valid license name must be supplied.");
    boolean found = false;
    License[] licenses = getLicenses();
    if (licenses != null) {
      for (int i = 0; i < licenses.length; i++) {
        if (licenses[i] != null) {
          String ss = licenses[i].getName();
          if (ss != null) {
            if (ss.equalsIgnoreCase(value.getName())) {
              licenses[i].setMaxNumberOfConcurrentUses(max);
              found = true;
              break;
            } else if (ss.equalsIgnoreCase(value.getName() + " " + "SITE LICENSE")) {
              licenses[i].setMaxNumberOfConcurrentUses(max);
              found = true;
              break;
            } else if (ss.toLowerCase().indexOf(value.getName().toLowerCase() + " " + "SITE LICENSE".toLowerCase()) > 1) {
              // A site license whose name contains this license name followed by 'site license'.
              licenses[i].setMaxNumberOfConcurrentUses(max);
              found = true;
              break;
            } else if (ss.equalsIgnoreCase("OEM")) {
              licenses[i].setMaxNumberOfConcurrentUses(max);
              found = true;
              break;
            } else if (ss.equalsIgnoreCase("DEMO")) {
              licenses[i].setMaxNumberOfConcurrentUses(max);
              found = true;
              break;
            }
          }
        }
      }
    }

    if (!found) {
      // Add site license to the end of the licenses array.
      License l = new License();
      String name = value.getName() + " " + "SITE LICENSE";
      l.setName(name);
      l.setMaxNumberOfConcurrentUses(max);

      if (licenses == null) licenses = new License[0];
      License[] newl = new License[licenses.length+1];
      for (int i = 0; i < licenses.length; i++) newl[i] = licenses[i];
      newl[newl.length-1] = l;
      licenses = newl;
    }

    setLicenses(licenses);
  }


  /**
   * Determines if the specified license is active.
   */
  public boolean isLicensed(String value) throws DataResourceException {
    // Wraps the name in a new License and delegates.
    return isLicensed(new License(value));
  }


  /**
   * Determines if the specified license is active.  Throws a
   * FriendlyException if only an expired demo license applies.
   */
  public boolean isLicensed(License value) throws DataResourceException {
    // Each stored license is tested in order: exact name, the two site-license forms, a name
    // beginning with "OEM " (case-sensitive), OEM, and finally DEMO with the hidden-count check.
    // The first license that passes decides the result.
    if (value == null) throw new NullPointerException("A valid license must be supplied.");
    if (value.getName() == null) throw new NullPointerException("A valid license name must be supplied.");
    License[] licenses = getLicenses();
    if (licenses != null) {
      for (int i = 0; i < licenses.length; i++) {
        if (licenses[i] != null) {
          String ss = licenses[i].getName();
          if (ss != null) {
            if (ss.equalsIgnoreCase(value.getName())) {
              return true;
            } else if (ss.equalsIgnoreCase(value.getName() + " " + "SITE LICENSE")) {
              return true;
            } else if (ss.toLowerCase().indexOf(value.getName().toLowerCase() + " " + "SITE LICENSE".toLowerCase()) > 1) {
              // A site license whose name contains this license name followed by 'site license'.
              return true;
            } else if (ss.indexOf("OEM ") == 0) {
              return true;
            } else if (ss.equalsIgnoreCase("OEM")) {
              return true;
            } else if (ss.equalsIgnoreCase("DEMO")) {

              // Compare against the hidden usage count.
              int hiddenUses = getTrueDemoNumberOfUses();

              int max = licenses[i].getMaxNumberOfUses();
              int used = licenses[i].getNumberOfUses();
              if (hiddenUses == -1) hiddenUses = used;
              if (hiddenUses > used) {
                licenses[i].setNumberOfUses(hiddenUses);
                saveProperties();
              }

              if (hiddenUses >= max) {
                throw new FriendlyException("The demo has expired.  Please visit 'www.contoso.example' to purchase a license.");
              } else {
                return true;
              }
            }
          }
        }
      }
    }
    // No matching license, including a missing block, means not licensed.
    return false;
  }


  /**
   * Convenience method that can be used to determine if any of the
   * licenses are served by OEM licensing.
   */
  public boolean isOEMLicensed() throws DataResourceException {
    License[] lcs = getLicenses();
    if (lcs != null) {
      for (int i = 0; i < lcs.length; i++) {
        if (lcs[i] != null) {
          // The single-license overload scans the full list and ignores which entry it was given,
          // so the first non-null entry already yields the final answer.
          boolean v = isOEMLicensed(lcs[i]);
          if (v) return true;
        }
      }
    }
    return false;
  }


  /**
   * Gets whether or not an OEM license is installed.
   */
  public boolean isOEMLicensed(License value) throws DataResourceException {
    if (value == null) throw new NullPointerException("A valid license must be supplied.");
    if (value.getName() == null) throw new NullPointerException("A valid license name must be supplied.");
    License[] licenses = getLicenses();
    if (licenses != null) {
      for (int i = 0; i < licenses.length; i++) {
        if (licenses[i] != null) {
          String ss = licenses[i].getName();
          if (ss != null) {
            if (ss.equalsIgnoreCase("OEM")) {
              return true;
            } else if (ss.toLowerCase().indexOf("OEM".toLowerCase()) == 0) {
              return true;
            }
          }
        }
      }
    }
    return false;
  }


  /**
   * Convenience method that can be used to determine if any of the
   * licenses are served by site licensing.
   */
  public boolean isSiteLicensed() throws DataResourceException {
    License[] lcs = getLicenses();
    if (lcs != null) {
      for (int i = 0; i < lcs.length; i++) {
        if (lcs[i] != null) {
          boolean v = isSiteLicensed(lcs[i]);
          if (v) return true;
        }
      }
    }
    return false;
  }


  /**
   * Convenience method that can be used to determine if any of the
   * licenses are served by unique site licensing.
   */
  public boolean isUniqueSiteLicensed() throws DataResourceException {
    License[] lcs = getLicenses();
    if (lcs != null) {
      for (int i = 0; i < lcs.length; i++) {
        if (lcs[i] != null) {
          // As with the OEM check, the overload scans every license, so the first non-null entry
          // decides the result.
          boolean v = isUniqueSiteLicensed(lcs[i]);
          if (v) return true;
        }
      }
    }
    return false;
  }


  /**
   * Gets whether or not a site license is installed.
   */
  public boolean isSiteLicensed(License value) throws DataResourceException {
    if (value == null) throw new NullPointerException("A valid license must be supplied.");
    if (value.getName() == null) throw new NullPointerException("A valid license name must be supplied.");
    License[] licenses = getLicenses();
    if (licenses != null) {
      for (int i = 0; i < licenses.length; i++) {
        if (licenses[i] != null) {
          String ss = licenses[i].getName();
          // Any license whose name contains "site license", ignoring case, counts; the argument
          // itself is only checked for null.
          if (ss != null && ss.toLowerCase().indexOf("SITE LICENSE".toLowerCase()) >= 0) return true;
        }
      }
    }
    return false;
  }


  /**
   * Gets whether or not a unique site license is installed, that is,
   * a license whose name contains 'Printer Driver Engine Site License'
   * after a prefix.
   * @param value A license to check against the installed licenses.
   */
  public boolean isUniqueSiteLicensed(License value) throws DataResourceException {
    if (value == null) throw new NullPointerException("A valid license must be supplied.");
    if (value.getName() == null) throw new NullPointerException("A valid license name must be supplied.");
    License[] licenses = getLicenses();
    if (licenses != null) {
      for (int i = 0; i < licenses.length; i++) {
        if (licenses[i] != null) {
          String ss = licenses[i].getName();
          if (ss != null) {
            // The phrase must start at index 3 or later, so "Acme Printer Driver Engine Site
            // License" (index 5) matches while the bare phrase at index 0 does not.
            int ind = ss.toLowerCase().indexOf("Printer Driver Engine Site License".toLowerCase());

            if (ind > 2) {
              return true;
            }

          }
        }
      }
    }
    return false;
  }


  /**
   * The administrator block is an encrypted login id for an
   * administrative user of the ES License Engine.
   * @param value A Base 64 encoded block.
   */
  public void setESAdministratorBlock(String value) {
    // Clearing both caches forces the next isESAdministrator call to decrypt the new block.
    adminPasswordCache = null;
    adminLoginCache = null;
    ((LicenseEngineInitializer)getProperties())
      .setESAdministratorBlock(value);
  }


  /**
   * The administrator block is an encrypted login id for an
   * administrative user of the ES License Engine.
   * @return A Base 64 encoded block.
   */
  public String getESAdministratorBlock() {
    return ((LicenseEngineInitializer)getProperties())
      .getESAdministratorBlock();
  }


  /**
   * Sets the ES Administrator login id.
   * @see #getESAdminLoginId
   */
  public void setESAdminLoginId(String value) {
    ((LicenseEngineInitializer)getProperties())
      .setESAdminLoginId(value);
  }


  /**
   * Gets the ES Administrator login id.
   * @see #isESAdministrator
   */
  public String getESAdminLoginId() throws DataResourceException {
    // A null login id is not cached, so it is read again on every call until one is present.
    if (adminLoginCache == null) {
      adminLoginCache = ((LicenseEngineInitializer)getProperties())
        .getESAdminLoginId();
    }
    return adminLoginCache;
  }


  /**
   * Clears the cached administrator credentials when the properties
   * are reinitialized.
   */
  protected void reinitializePropertiesCallback(EngineInitializer oldInitializer)
  throws DataResourceException {
    // Clears the credentials cached under the old properties, then reloads the login id from the
    // new ones.
    adminLoginCache = null;
    adminPasswordCache = null;
    getESAdminLoginId();
  }


  /**
   * Determines if the specified login id and password are that of the ES
   * Administrator login.
   */
  public boolean isESAdministrator(String loginId, String password)
  throws DataResourceException {
    String block = getESAdministratorBlock();
    String cachedLoginId = getESAdminLoginId();

    // Once a password has been cached, only the cached pair is checked: the login id ignoring case
    // and the password through passwordMatch. A mismatch returns false without trying the block,
    // and a null loginId throws inside the try, which also yields false.
    if (cachedLoginId != null && adminPasswordCache != null) {
      try {
        if (loginId.equalsIgnoreCase(cachedLoginId) &&
            EncryptionUtility.passwordMatch(password, adminPasswordCache)) {
          return true;
        }
      } catch (Exception e) {}
      return false;
    }

    // With no admin block stored, no one is an administrator.
    if (block != null) {
      String eb = block;
      try {
        // The Base64 text is decoded to ciphertext, and bs is replaced only after a successful
        // decrypt, so each later attempt reads fresh streams over the same ciphertext.
        byte[] bs = Base64Utility.decode(eb);
        try {
          try {
            // Try the password as supplied.
            InputStream is = new ByteArrayInputStream(bs);
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            // Candidate keys are tried in order: the password as given, its MD5 sum, its
            // XOR-decoded form, and the MD5 sum of that form. The first one that decrypts without
            // throwing is used, and a failure of the last one ends the check with false.
            EncryptionUtility.decryptDataToStream(is, os, password, 0);
            bs = os.toByteArray();
          }
          catch (ThreadDeath death) {
            throw death;
          }
          catch (Throwable t) {
            InputStream is = new ByteArrayInputStream(bs);
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            try {
              // Try the MD5 sum of the password.
              EncryptionUtility.decryptDataToStream(is, os, MD5SumUtility.getSum(password.getBytes()), 0);
              bs = os.toByteArray();
            }
            catch (ThreadDeath death) {
              throw death;
            }
            catch (Throwable t2) {
              // Try the XOR-decoded password.
              String np = EncryptionUtility.decryptStringXORAsString(password);
              is = new ByteArrayInputStream(bs);
              os = new ByteArrayOutputStream();
              try {
                EncryptionUtility.decryptDataToStream(is, os, np, 0);
                bs = os.toByteArray();
              }
              catch (ThreadDeath death) {
                throw death;
              }
              catch (Throwable t3) {
                // Try the MD5 sum of the XOR-decoded password.
                is = new ByteArrayInputStream(bs);
                os = new ByteArrayOutputStream();
                EncryptionUtility.decryptDataToStream(is, os, MD5SumUtility.getSum(np.getBytes()), 0);
                bs = os.toByteArray();
              }
            }
          }
          // A wrong key that still decrypts without error produces bytes that fail to deserialize
          // or cast, which is caught below as a plain false.
          AdminBlock ab = (AdminBlock)SerialUtility.deserialize(bs);
          String adminLogin = ab.getValue();
          // The login id stored in the block must match the supplied id, ignoring case.
          if (adminLogin != null && adminLogin.equalsIgnoreCase(loginId)) {
            // On success the login id is written to the properties, both caches are filled and the
            // properties are saved, so later checks take the cached path.
            setESAdminLoginId(adminLogin);
            adminLoginCache = adminLogin;
            adminPasswordCache = password;
            saveProperties();
            return true;
          } else return false;
        } catch (Exception dre) {
          return false;
        }
      } catch (ThreadDeath death) {
        throw death;
      } catch (Throwable t) {
        // Errors outside the decrypt attempts, such as bad Base64, are logged and reported as
        // false.
        DataResourceException ex = new DataResourceException("Could not decrypt the ES Admin block: " +
          t.getMessage(), t);
        Engine.log(ex);
        return false;
      }
    } else return false;
  }


  /**
   * Gets the encrypted block for the ES Administrator using the specified login id
   * and password key combination used to encrypt the block.
   * No validation is performed here.
   */
  public static String getEncryptedAdminBlock(String loginId, String password)
  throws DataResourceException {
    // Builds the same AdminBlock format that isESAdministrator decrypts: a serialized block named
    // loginId, encrypted with the password exactly as given, then Base64 encoded. Nothing is
    // stored here.
    AdminBlock ab = new AdminBlock();
    ab.setName("loginId");
    ab.setValue(loginId);

    byte[] bs = null;
    try {
      bs = SerialUtility.serialize(ab);
    } catch (IOException ioe) {
      throw new DataResourceException("Encryption failed: " + ioe.getMessage(), ioe);
    }
    bs = EncryptionUtility.encryptData(bs, password);
    return Base64Utility.encode(bs);
  }


  /**
   * Saves the encrypted block for the ES Administrator using the specified login id
   * and password key combination used to encrypt the block.
   * @param loginId The ES Admin login id.
   * @param password The ES Admin password.  Make sure you pass in the MD5 manually.
   * @return The encrypted block.
   */
  public static String saveEncryptedAdminBlock(String loginId, String password) throws DataResourceException {
    // A 32-character password is accepted as an MD5 sum, 32 being the length of a hex MD5 digest;
    // a null password passes this length check.
    if (password != null && password.length() != 32) throw new DataResourceException("The password must be an MD5 sum. " +
      " Please provide an MD5 Sum of the password.");
    AdminBlock ab = new AdminBlock();
    ab.setName("loginId");
    ab.setValue(loginId);

    byte[] bs = null;
    try {
      bs = SerialUtility.serialize(ab);
    } catch (IOException ioe) {
      throw new DataResourceException("Encryption failed: " + ioe.getMessage(), ioe);
    }
    bs = EncryptionUtility.encryptData(bs, password);
    String encoded = Base64Utility.encode(bs);


    // Finds or creates the default engine, creating it under the shared lock.
    LicenseEngine le = (LicenseEngine)EngineRegistry.getEngine(DEFAULT_NAME);
    synchronized (autoLicensed) {
      if (le == null) {
        try {
          le = new LicenseEngine(DEFAULT_NAME);
        } catch (InitializeException ie) {
          throw new DataResourceException(ie.getMessage(), ie);
        }
      }
    }
    String loginIdNow = le.getESAdminLoginId();
    // The block is replaced only when the supplied login id matches the stored one, ignoring case,
    // so this method can change the password but not the login id.
    if (loginIdNow.equalsIgnoreCase(loginId)) {
      le.setESAdministratorBlock(encoded);
      // The new block is persisted right away, and setESAdministratorBlock has already cleared the
      // cached credentials.
      le.saveProperties();
    } else {
      throw new DataResourceException("The supplied login id doesn't match the login id " +
        "already in the ES Admin Block.  The password cannot be changed because of the login id match failure.");
    }


    return encoded;
  }


  private String getServerAuthenticationPublicKeyValue()
  throws DataResourceException {
    // The stored public key is kept encrypted; a missing key gives null so callers can fall back
    // to a default.
    String s = getServerAuthenticationPublicKey();
    if (s != null) {
      return EncryptionUtility.decryptString(s, "esserverauthblockpwd");
    } else return null;
  }

  /**
   * Encrypts and stores the public key used to validate the
   * authentication key.
   */
  public void setServerAuthenticationPublicKeyValue(String value)
  throws DataResourceException {
    // Encrypts the key before storing it, which is the form checkForServerAuthentication expects
    // to decrypt.
    String enc = EncryptionUtility.encryptString(value, "esserverauthblockpwd");
    setServerAuthenticationPublicKey(enc);
    saveProperties();
  }


  /**
   * Validates the server authentication key against the stored public key.
   * @see #setServerAuthenticationPublicKey
   */
  public boolean validateServerAuthenticationKey(String authenticationKey)
  throws DataResourceException {
    String ap = getServerAuthenticationPublicKeyValue();
    // Without a stored public key, a built-in default password is used, the same one
    // getEncryptedServerKey() falls back to.
    if (ap == null) ap = "esencvalkey";
    return validateServerAuthenticationKey(authenticationKey, ap);
  }


  /**
   * Validates the server authentication key using the specified
   * encryption password.
   */
  public boolean validateServerAuthenticationKey(String authenticationKey, String password)
  throws DataResourceException {
    try {
      // The authentication key decrypts to an expected MD5 sum. The host's own server key, with
      // "~approved" appended to its value, is serialized, encrypted with the password and hashed,
      // and the key is valid only when the two sums are equal. This ties the key to this host's
      // identity string.
      String sum = EncryptionUtility.decryptString(authenticationKey, "esauthenticateenc");
      AdminBlock ab = getServerKey();
      String val = ab.getValue();
      ab.setValue(val + "~approved");
      byte[] bs = null;
      try {
        bs = SerialUtility.serialize(ab);
      } catch (IOException ioe) {
        throw new DataResourceException("Encryption failed: " + ioe.getMessage(), ioe);
      }
      bs = EncryptionUtility.encryptData(bs, password);
      String sum2 = MD5SumUtility.getSum(bs);
      if (sum2 != null && sum != null && sum2.equals(sum)) return true;
      else return false;
    } catch (Exception ex) {
      DataResourceException dre = new DataResourceException("Error validating server key: " + ex.getMessage(), ex);
      Engine.log(dre);
      return false;
    }
  }


  private static AdminBlock getServerKey() throws DataResourceException {
    AdminBlock ab = new AdminBlock();
    ab.setName("serverKey");

    String hn = ResourceReader.getHostName();
    String country = ResourceReader.getSystemProperty("user.country");
    String mac = ResourceReader.getSystemProperty("macaddress");
    // The identity string is host name, country and the macaddress property joined by "~". A null
    // lookup appears as the text "null"; for example, host build01, country US and no MAC give
    // build01~US~null.
    String key = hn + "~" + country + "~" + mac;
    ab.setValue(key);
    return ab;
  }


  /**
   * Gets the server key encrypted with the public key.
   * Make sure to call {@link #setServerAuthenticationPublicKey}
   * with the public key first.
   * @see #setServerAuthenticationPublicKey
   */
  public String getEncryptedServerKey()
  throws DataResourceException {
    // Uses the stored public key, or the same built-in default that validation uses.
    String ap = getServerAuthenticationPublicKeyValue();
    if (ap == null) ap = "esencvalkey";
    return getEncryptedServerKey(ap);
  }


  /**
   * Gets the server key encrypted with the specified password.
   */
  public String getEncryptedServerKey(String password)
  throws DataResourceException {
    // The block is encrypted without the "~approved" suffix; validation later adds that suffix and
    // compares against the same password.
    AdminBlock ab = getServerKey();
    byte[] bs = null;
    try {
      bs = SerialUtility.serialize(ab);
    } catch (IOException ioe) {
      throw new DataResourceException("Encryption failed: " + ioe.getMessage(), ioe);
    }
    bs = EncryptionUtility.encryptData(bs, password);
    return Base64Utility.encode(bs);
  }


  /**
   * Gets whether or not any of the licenses is demo licensed.
   */
  public boolean isDemoLicensed() throws DataResourceException {
    License[] lcs = getLicenses();
    // No licenses at all counts as demo; otherwise any license named DEMO, ignoring case, counts.
    if (lcs != null && lcs.length > 0) {
      for (int i = 0; i < lcs.length; i++) {
        if (lcs[i] != null) {
          // The overload rescans the full list and ignores its argument apart from the null
          // checks, so the first non-null entry decides the result.
          boolean v = isDemoLicensed(lcs[i]);
          if (v) return true;
        }
      }
      return false;
    } else return true; // no licenses defaults to true
  }


  /**
   * Gets whether or not a demo license is installed.
   */
  public boolean isDemoLicensed(License value) throws DataResourceException {
    if (value == null) throw new NullPointerException("A valid license must be supplied.");
    if (value.getName() == null) throw new NullPointerException("A valid license name must be supplied.");
    License[] licenses = getLicenses();
    if (licenses != null && licenses.length > 0) {
      for (int i = 0; i < licenses.length; i++) {
        if (licenses[i] != null) {
          String ss = licenses[i].getName();
          if (ss != null && ss.equalsIgnoreCase("DEMO")) return true;
        }
      }
      return false;
    } else return true; // no licenses defaults to true;
  }


  /**
   * Obtains the default engine initializer.
   * @return The engine initializer for this class.
   */
  public static EngineInitializer getStaticInitializer() {
    try {
      EngineInitializer initializer;
      // Creation is serialized on the shared lock, the same as the other static helpers.
      synchronized (autoLicensed) {
        EngineInitializer ei = null;
        ei = (new LicenseEngine()).getDefaultEngineInitializer();
        initializer = ei;
      }
      return initializer;
    } catch (BaseException ie) {
      return null;
    }
  }


  /**
   * Allows direct access for command line access.
   * args[0] Engine name.
   * args[1] Key.
   */
  public static void main(String[] args) {
    // Printed through the log whenever the arguments cannot be used.
    String usage = "Usage: LicenseEngine " +
      "[-showlicenses] " +
      "[-getserverkey <LICENSE_ENGINE_NAME> <PASSCODE>] " +
      "[-importauthenticationkey <LICENSE_ENGINE_NAME> <AUTHENTICATED_KEY>] " +
      "[-importpublickey <LICENSE_ENGINE_NAME> <KEY>] " +
      "[-submitlogs] " +
      "[-mergelicenses <SOURCE_XML1> <SOURCE_XML2> ...] " +
      "[-validlicense <LICENSE_NAME> ...] " +
      "<ENGINE_NAME> " +
      "<LICENSE_TYPE>";

    if (args == null) {
      Engine.log(usage);
      return;
    }

    // These engine names are marked as auto-licensed before any engine is created, so checks on
    // those names report them as licensed.
    LicenseEngine.addAutoLicense("Network Engine");
    LicenseEngine.addAutoLicense("Large Buffer Protocol Engine");

    boolean setAdminPassword = false;
    boolean importPublicKey = false;
    boolean importAuthenticationKey = false;
    boolean getServerKey = false;
    boolean submitLogs = false;
    boolean mergeLicenses = false;
    boolean generateDemoLicense = false;
    boolean generateLicense = false;
    boolean generateOEMLicense = false;
    boolean generateSiteLicense = false;
    boolean showLicenses = false;
    boolean checkLicense = false;
    int argIndex = 0;
    // The loop stops at the first recognized flag and removes it, so only one flag takes effect
    // per run and the remaining arguments are positional. For example, [-getserverkey, LE, pw]
    // sets getServerKey and leaves [LE, pw].
    while (argIndex < args.length) {
      String arg = args[argIndex];
      if (arg != null && arg.equalsIgnoreCase("-submitlogs")) {
        submitLogs = true;
        args = (String[])ArrayUtility.removeFromArray(args, argIndex);
        break;
      } else if (arg != null && arg.equalsIgnoreCase("-getserverkey")) {
        getServerKey = true;
        args = (String[])ArrayUtility.removeFromArray(args, argIndex);
        break;
      } else if (arg != null && arg.equalsIgnoreCase("-importauthenticationkey")) {
        importAuthenticationKey = true;
        args = (String[])ArrayUtility.removeFromArray(args, argIndex);
        break;
      } else if (arg != null && arg.equalsIgnoreCase("-importpublickey")) {
        importPublicKey = true;
        args = (String[])ArrayUtility.removeFromArray(args, argIndex);
        break;
      } else if (arg != null && arg.equalsIgnoreCase("-showlicenses")) {
        showLicenses = true;
        args = (String[])ArrayUtility.removeFromArray(args, argIndex);
        break;
      } else if (arg != null && arg.equalsIgnoreCase("-validlicense")) {
        checkLicense = true;
        args = (String[])ArrayUtility.removeFromArray(args, argIndex);
        break;
      } else if (arg != null && arg.equalsIgnoreCase("-mergelicenses")) {
        mergeLicenses = true;
        args = (String[])ArrayUtility.removeFromArray(args, argIndex);
        break;
      } else if (arg != null && arg.equalsIgnoreCase("-generatedemolicense")) {
        generateDemoLicense = true;
        args = (String[])ArrayUtility.removeFromArray(args, argIndex);
        break;
      } else if (arg != null && arg.equalsIgnoreCase("-generatelicense")) {
        generateLicense = true;
        args = (String[])ArrayUtility.removeFromArray(args, argIndex);
        break;
      } else if (arg != null && arg.equalsIgnoreCase("-generateoemlicense")) {
        generateOEMLicense = true;
        args = (String[])ArrayUtility.removeFromArray(args, argIndex);
        break;
      } else if (arg != null && arg.equalsIgnoreCase("-generatesitelicense")) {
        generateSiteLicense = true;
        args = (String[])ArrayUtility.removeFromArray(args, argIndex);
        break;
      }
      else argIndex++;
    }

    // Checks the minimum number of positional arguments each flag needs; too few prints usage and
    // exits without any work.
    if (submitLogs && args.length < 1) {
      Engine.log(usage);
      return;
    }
    if (mergeLicenses && args.length < 2) {
      Engine.log(usage);
      return;
    }
    if (getServerKey && args.length < 2) {
      Engine.log(usage);
      return;
    }
    if (importAuthenticationKey && args.length < 2) {
      Engine.log(usage);
      return;
    }
    if (importPublicKey && args.length < 2) {
      Engine.log(usage);
      return;
    }
    if (showLicenses && args.length < 1) {
      Engine.log(usage);
      return;
    }


    try {
      // MERGE LICENSES
      if (mergeLicenses) {
        // Every source must hold a LicenseEngineInitializer; one invalid file aborts the whole
        // merge before any file is written.
        String[] sources = new String[args.length];
        Object[] objs = new Object[sources.length];
        LicenseEngineInitializer[] initializers = new LicenseEngineInitializer[sources.length];

        for (int i = 0; i < args.length; i++) {
          sources[i] = args[i];
          objs[i] = XMLFileResource.readXMLFile(sources[i]);

          // Validating.
          if (!(objs[i] instanceof LicenseEngineInitializer)) {
            throw new DataResourceException(sources[i] + " is not a valid License Engine.");
          }

          initializers[i] = (LicenseEngineInitializer)objs[i];
        }

        // Store the licenses here.
        HashMap licenses = new HashMap();

        // Gather the licenses.
        for (int i = 0; i < initializers.length; i++) {
          String licenseBlock = initializers[i].getLicenseBlock();
          License[] engineLicenses = LicenseEngine.getLicenses(licenseBlock);
          if (engineLicenses != null) {
            for (int j = 0; j < engineLicenses.length; j++) {
              if (engineLicenses[j] != null) {
                String licenseName = engineLicenses[j].getName();
                if (licenseName != null) {
                  // The first license seen for each exact, case-sensitive name wins, and later
                  // duplicates are ignored.
                  Object existing = licenses.get(licenseName);
                  if (existing == null) {
                    licenses.put(licenseName, engineLicenses[j]);
                  }
                  else {
                    if (existing instanceof License) {
                      License license = (License)existing;
                    }
                  }
                }
              }
            }
          }
        }

        // Create the new license block.
        Object[] licenseValues = licenses.values().toArray();
        if (licenseValues != null) {
          License[] uniqueLicenses = new License[licenseValues.length];
          for (int i = 0; i < licenseValues.length; i++) {
            uniqueLicenses[i] = (License)licenseValues[i];
          }
          // The same merged block is written to every source file. For example, A holding {X, Y}
          // and B holding {Y, Z} both end up with {X, Y, Z}, with Y taken from A.
          String newLicenseBlock = LicenseEngine.getLicenseBlock(uniqueLicenses);

          // Now add the license to each source.
          for (int i = 0; i < sources.length; i++) {
            sources[i] = args[i];
            initializers[i].setLicenseBlock(newLicenseBlock);
            XMLFileResource.writeXMLFile(sources[i], initializers[i]);
          }
        }

        Engine.log("Merged " + licenseValues.length + " licenses into " +
                   initializers.length + " license engines.");
        return;
      }

      else if (showLicenses) {
        // Here args[0] is an XML file path rather than an engine name, and each license is printed
        // through its toString.
        LicenseEngineInitializer initializer = (LicenseEngineInitializer)
                                               XMLEngine.getEngineInitializerFromXMLFile(args[0]);
        try {
          String licenseBlock = initializer.getLicenseBlock();
          License[] siteLicenses = LicenseEngine.getLicenses(licenseBlock);
          if (siteLicenses != null) {
            for (int i = 0; i < siteLicenses.length; i++) {
              System.out.println(siteLicenses[i].toString());
            }
          }
        } catch (ThreadDeath death) {
          throw death;
        } catch (Throwable t) {
          Engine.log(t);
          GUIEngine.showFriendlyErrorDialog(t, "the ES License Engine");
        }
        return;
      }

      // Every remaining option needs an engine name as the first positional argument.
      if (args.length <= 0) {
        Engine.log(usage);
        return;
      }

      LicenseEngine engine = null;
      synchronized (autoLicensed) {
        // The named engine is created under the shared lock.
        engine = new LicenseEngine(args[0]);
      }

      if (getServerKey) {
        String pwd = args[1];
        // Prints the encrypted passcode as the public key, and the host's server key encrypted
        // with the passcode as the value to be authenticated.
        String key = engine.getEncryptedServerKey(pwd);
        String pubkey = EncryptionUtility.encryptString(pwd, "esserverauthblockpwd");

        System.out.println("Server public key: " + pubkey);
        System.out.println("Server private key requiring authentication: " + key);
        return;
      } else if (importPublicKey) {
        String value = EncryptionUtility.encryptString(args[1], "esserverauthblockpwd");
        // The key is stored as given; checkForServerAuthentication later finds it fails to
        // decrypt, treats it as plain text, and saves an encrypted copy.
        engine.setServerAuthenticationPublicKey(args[1]);
        engine.saveProperties();
        System.out.println("Imported public key.");
        return;
      } else if (importAuthenticationKey) {
        engine.setServerAuthenticationKey(args[1]);
        // The imported key is saved only when the check passes. Note the check returns true for
        // any OEM install and false for any install without a site license, whatever the key.
        boolean auth = engine.checkForServerAuthentication();
        if (!auth) {
          System.out.println("The authentication key doesn't match the server's public key.");
          return;
        } else {
          engine.saveProperties();
          System.out.println("Imported authentication key.");
        }
        return;
      } else if (submitLogs) {
        // The look and feel is set up before the log submission shows its dialog.
        SkinLookAndFeelObject.init();
        try {
          int count = engine.submitLogFile();

          if (count > 0) {
            GUIEngine.showMessage("Log files submitted to Contoso Labs successfully.",
                                  "Submit Success");
          }
          else {
            GUIEngine.showMessage("There were no log files to submit to Contoso Labs.",
                                  "Submit Success");
          }

        } catch (ThreadDeath death) {
          throw death;
        } catch (Throwable t) {
          Engine.log(t);
          GUIEngine.showFriendlyErrorDialog(t, "the ES License Engine");
        }
        return;
      } else if (checkLicense) {
        if (args.length < 1) {
          Engine.log(usage);
          System.out.println("false");
          System.exit(0);
        }
        try {
          // Prints false and exits with status 0 when a FriendlyException is raised, and prints
          // true and exits with status 1 otherwise; any other exception reaches the outer handler.
          engine.useDemoLicense();
        }
        catch (FriendlyException fe) {
          System.out.println("false");
          System.out.flush();
          System.exit(0);
        }
        System.out.println("true");
        System.out.flush();
        System.exit(1);
      } else if (!generateDemoLicense && !setAdminPassword && !generateLicense) {
        // The OEM option ends here without changing anything.
        if (generateOEMLicense) return;
        if (generateSiteLicense) {
          String siteName = null;
          // The site-license option replaces all licenses with one "<site> Storage Engine Site
          // License", taking the use limit from args[2] and the concurrent limit from args[3];
          // missing or non-numeric values fail in the outer handler.
          if (args.length > 1) siteName = args[1];
          if (siteName == null) {
            License[] ls = { new License("Brivolor Software Storage Engine Site License") };
            ls[0].setMaxNumberOfUses(new Integer(args[2]).intValue());
            ls[0].setMaxNumberOfConcurrentUses(new Integer(args[3]).intValue());
            engine.setLicenses(ls);
          } else {
            License[] ls = { new License(siteName + " Storage Engine Site License") };
            ls[0].setMaxNumberOfUses(new Integer(args[2]).intValue());
            ls[0].setMaxNumberOfConcurrentUses(new Integer(args[3]).intValue());
            engine.setLicenses(ls);
          }
          engine.saveProperties();
          return;
        }
      }

      // Default action: args[1] is treated as a license name, and the result of checking it is
      // logged.
      boolean licensed = engine.isLicensed(args[1]);
      Engine.log("licensed = " + licensed);
    } catch (ThreadDeath death) {
      throw death;
    } catch (Throwable t) {
      // Failures are logged and also shown in a dialog, so a headless run may fail again while
      // showing it.
      Engine.log(t);
      GUIEngine.showFriendlyErrorDialog(t, "the ES License Engine");
    }
  }

  /**
   * Gets the version of this software.
   */
  public static String getVersion() {
    // A static getVersion that returns a String is what checkForVersionUpdate looks up by
    // reflection on each configured engine class.
    return "1.0.8";
  }

}
