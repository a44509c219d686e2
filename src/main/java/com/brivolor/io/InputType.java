package com.brivolor.io;

import java.io.Serializable;

/**
 * InputType identifies an input type supported by an InputOutputInterface entry.  
 * 
 * @see InputOutputInterface
 */

public final class InputType implements Serializable
{
}
