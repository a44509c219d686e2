package com.brivolor.io;

import java.io.Serializable;

/**
 * Holds available output types
 * 
 * @see OutputInputArray
 */
public final class OutputType implements Serializable {
}
