/*
 * Stand-in for the agent's LocalizedException, which can't be had here: an error that carries a
 * message id, its catalog, its default text and the text's args.
 */
package com.ibm.jac;

public class LocalizedException extends Exception {

	final String id;
	final String catalog;
	final String defaultText;
	final Object[] args;

	public LocalizedException(String id, String catalog, String defaultText, Object[] args) {
		super(id);
		this.id = id;
		this.catalog = catalog;
		this.defaultText = defaultText;
		this.args = args;
	}
}
