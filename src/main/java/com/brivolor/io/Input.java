package com.brivolor.io;

import java.io.Serializable;

/**
 * Input.java is a marker interface for the input passed to an InputOutputInterface.
 */

public interface Input extends Serializable
{
}
