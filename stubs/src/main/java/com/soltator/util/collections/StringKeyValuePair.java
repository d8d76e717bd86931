package com.soltator.util.collections;

import java.io.Serializable;

/**
 * Stand-in for the host platform's StringKeyValuePair, a system property for a node; the plug-in only passes it on.
 */
public class StringKeyValuePair implements Serializable {

    private static final long serialVersionUID = 1L;
}
