/*
 * Unchecked exception that carries only a message, so it can be thrown without a throws clause.
 */
package com.soltator.monterey.jclouds;

public class StartupException extends RuntimeException {

	private static final long serialVersionUID = -8287763306032655988L;

	public StartupException(String msg) {
		super(msg);
	}
}
