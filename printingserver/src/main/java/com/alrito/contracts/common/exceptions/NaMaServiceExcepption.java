/*
 * Unchecked exception that carries only a cause, so checked failures can pass up unchecked.
 */
package com.alrito.contracts.common.exceptions;

public class NaMaServiceExcepption extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public NaMaServiceExcepption(Throwable cause) {
		super(cause);
	}
}
