package com.brivolor.io;

import java.io.IOException;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;

/**
 * Implements helper functions for interfacing with network resources.
 */
public final class AdvancedNetworkUtility 
  {  

  /**
   * Gets the primary hardware address of the current machine.
   * @return the primary hardware address of the current machine, or null if the address cannot be determined.
   * @throws IOException if an I/O error occurs.
   */
  public static final String getPrimaryHardwareAddress() throws IOException
    {
    // get the list of hardware addresses
    String[] adr = getHardwareAddresses();
    // A single address is returned as is. A null or empty array falls through to null.
    if (adr != null && adr.length == 1)
      return adr[0];
    else if (adr != null && adr.length > 1)
      {
      String best = null;
      for (int i=0; i<adr.length; i++)
        {
        if (best == null)
          best = adr[i];
        if (best.indexOf("00:00:00:00") < 0)
          break;
        }
      return best;
      }
    else
      return null;
    }
  
  
  /**
   * Gets the primary network device on the current machine.
   * @return the primary network device name on the current machine, or null if the address cannot be determined.
   * @throws IOException if an I/O error occurs.
   */
  public static final String getPrimaryNetworkDeviceName() throws IOException
    {
    // get the list of hardware addresses
    String[] adr = getHardwareAddresses();
    // The names come from a second enumeration with the same filter as the addresses, so index i
    // is meant to pair with the address at index i.
    String[] names = getNetworkDeviceNames();
    if (adr != null && adr.length == 1)
      return names[0];
    else if (adr != null && adr.length > 1)
      {
      String best = null;
      String bname = null;
      for (int i=0; i<adr.length; i++)
        {
        if (best == null)
          {
          best = adr[i];
          bname = names[i];
          }
        if (best.indexOf("00:00:00:00") < 0)
          break;
        }
      return bname;
      }
    else
      return null;
    }
  
  
  /**
   * Gets the hardware address (also known as a MAC address) of the local network devices, if available.
   * @return an array of the hardware addresses of the local network devices, or null if no addresses could be found.
   * @throws IOException if an I/O error occurs.
   */
  public static final String[] getHardwareAddresses() throws IOException
    {
    // The platform call returns null when the machine has no network interfaces. In that case null
    // is returned instead of an empty array.
    Enumeration ei = NetworkInterface.getNetworkInterfaces();
    ArrayList al = new ArrayList();
    if (ei != null)
      {
      while (ei.hasMoreElements())
        {
        NetworkInterface ni = (NetworkInterface) ei.nextElement();
        if (ni == null)
          break;
        byte[] adr = ni.getHardwareAddress();
        // Loopback, virtual and address-less interfaces are skipped. getNetworkDeviceNames applies
        // the same test so both lists stay in step.
        if (adr != null && adr.length > 0 && !ni.isLoopback() && !ni.isVirtual())
          {
          // Holds six bytes as "xx" pairs joined by five colons, which is 17 characters, so 18
          // avoids growing.
          StringBuilder sb = new StringBuilder(18);
          for (byte b : adr)
            {
            if (sb.length() > 0)
              sb.append(':');
            // Masking turns the signed byte into 0 to 255, so -1 gives "ff" instead of "ffffffff".
            // A value of 10 gives "a", which is padded to "0a".
            String s = Integer.toHexString(b & 0xFF);
            if (s.length() < 2)
              s = "0" + s;
            sb.append(s);
            }
            al.add(sb.toString());
          }
        }
      // When an enumeration exists but no interface passes the filter, the result is an empty
      // array, not null.
      return (String[]) al.toArray(new String[0]);
      }
    else
      return null;
    }
  
  
  /**
   * Gets the network device names of the local machine, if available.
   * @return an array of the network device names of the local machine, or null if no names could be found.
   * @throws IOException if an I/O error occurs.
   */
  public static final String[] getNetworkDeviceNames() throws IOException
    {
    Enumeration ei = NetworkInterface.getNetworkInterfaces();
    ArrayList al = new ArrayList();
    if (ei != null)
      {
      while (ei.hasMoreElements())
        {
        NetworkInterface ni = (NetworkInterface) ei.nextElement();
        if (ni == null)
          break;
        byte[] adr = ni.getHardwareAddress();
        if (adr != null && adr.length > 0 && !ni.isLoopback() && !ni.isVirtual())
          {
          String n = ni.getDisplayName();
          // Interfaces with a null or empty display name are left out of the list.
          if (n != null && n.length() > 0)
            al.add(n);
          }
        }
      return (String[]) al.toArray(new String[0]);
      }
    else
      return null;
    }
  
  
  /**
   * Prints the hardware addresses of the local network devices, if available to <code>System.out</code>.
   * No address will be printed if <code>getHardwareAddresses()</code> returns <code>null</code>.
   * @throws IOException if an I/O error occurs.
   */
  public static void printHardwareAddresses() throws IOException
    {
    String[] adr = getHardwareAddresses();
    String[] names = getNetworkDeviceNames();
      // Only a null address array is checked here; the names array is indexed by the same
      // position.
      if (adr != null)
        {
        for (int i=0; i<adr.length; i++)
          System.out.println(names[i] + " - " + adr[i]);
        }
    }
  

  /**
   * A test routine for <code>printHardwareAddresses</code>.
   */
  public static void main(String[] args)
    {       
    // An I/O failure is printed as a stack trace and the program ends normally.
    try
      {
      printHardwareAddresses();
      }
    catch (IOException ioe)
      { ioe.printStackTrace(); }
    }
  }
