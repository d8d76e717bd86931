package com.soltator.monterey.clouds.dto;

import java.io.Serializable;

/**
 * Stand-in for the host platform's CloudAccountDto: the account a provisioner is made for; the plug-in reads nothing from it.
 */
public class CloudAccountDto implements Serializable {

    private static final long serialVersionUID = 1L;
}
