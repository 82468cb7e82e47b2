/*
 * Stand-in for the agent's Message, which can't be had here: a table's rows, or an error's id and
 * text. Written from the calls of win.any.FileAuditV1 and of the stand-in runner.
 */
package com.ibm.jac;

import java.util.Vector;

public class Message {

	private final String tableName;
	private final String id;
	private final String text;
	private final Vector dataVector = new Vector();

	public Message(String tableName) {
		this(tableName, null, null);
	}

	Message(String id, String text) {
		this(null, id, text);
	}

	private Message(String tableName, String id, String text) {
		this.tableName = tableName;
		this.id = id;
		this.text = text;
	}

	public String getTableName() {
		return tableName;
	}

	/**
	 * The error's id, null for a table.
	 */
	public String getId() {
		return id;
	}

	public String getText() {
		return text;
	}

	/**
	 * The first element is the row of column names; the result rows follow it.
	 */
	public Vector getDataVector() {
		return dataVector;
	}
}
