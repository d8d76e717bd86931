package com.soltator.monterey.clouds.mementos;

import com.soltator.monterey.clouds.MontereyNetworkSummary;

import java.io.Serializable;

/**
 * Stand-in for the host platform's CloudNetworkCustomMemento: what a deployment service records of a network it started.
 */
public interface CloudNetworkCustomMemento extends Serializable {

    MontereyNetworkSummary getNetworkSummary();

    boolean isTransient();
}
