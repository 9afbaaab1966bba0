/*
 * A checked exception, so callers must catch or declare it; the cause keeps the underlying
 * parser's own error.
 */
package com.dratetro.dms.utils;

/** Thrown when a text is not well-formed XML or does not describe a known document. */
public class BadDMSXMLException extends Exception {

	private static final long serialVersionUID = 1L;

	public BadDMSXMLException(String message, Throwable cause) {
		super(message, cause);
	}
}
