package com.brivolor.io;

import java.io.Serializable;

/**
 * Interface <b>Output</b> is a serializable marker interface used for identifying output types.
 */
public interface Output extends Serializable {
}
