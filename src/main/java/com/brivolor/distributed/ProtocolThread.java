/*
 * Empty base type for the protocol's background threads, which subclasses extend with their own
 * run loops.
 */
package com.brivolor.distributed;

public abstract class ProtocolThread extends Thread {
 
}
