/*
 * Stand-in for the agent's collector base class, which can't be had here. It is written from the
 * calls that win.any.FileAuditV1 makes on it and holds only those, so that the collector can run
 * and be tested. Tracing is off in this stand-in: entry and exit do nothing.
 */
package com.ibm.jac;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;

public abstract class CollectorV2 {

	private final HashMap parameterValues = new HashMap();

	public abstract String[] getCompatibleOS();

	public abstract int getReleaseNumber();

	public abstract String getDescription();

	public abstract Vector getParameters();

	public abstract Message[] executeV2();

	/**
	 * The values the agent hands to the named parameter before executeV2() runs.
	 */
	public void setParameterValues(String name, Vector values) {
		parameterValues.put(name, values);
	}

	/**
	 * A copy of the parameter's values, empty when it was given none.
	 */
	public Vector getParameterValues(String name) {
		Vector values = (Vector) parameterValues.get(name);
		return values == null ? new Vector() : new Vector(values);
	}

	public void entry(Object traced, String method) {
	}

	public void exit(Object traced, String method) {
	}

	public void stackTrace(Throwable e, Object traced, String method) {
		e.printStackTrace();
	}

	/**
	 * Writes "ID text" to stderr.
	 */
	public void logMessage(String id, String catalog, String defaultText, Object[] args) {
		System.err.println(id + " " + text(id, catalog, defaultText, args));
	}

	public Message errorMessage(String id, String catalog, String defaultText, Object[] args) {
		return new Message(id, text(id, catalog, defaultText, args));
	}

	public Message errorMessage(LocalizedException e) {
		return errorMessage(e.id, e.catalog, e.defaultText, e.args);
	}

	/**
	 * The message's text from its catalog where the catalog has it, else the default text, with
	 * the args filled in.
	 */
	private static String text(String id, String catalog, String defaultText, Object[] args) {
		String pattern = defaultText;
		try {
			pattern = ResourceBundle.getBundle(catalog).getString(id);
		} catch (MissingResourceException notInCatalog) {
		}
		return MessageFormat.format(pattern, args);
	}

	public static class CollectorTable {

		private final Vector columns = new Vector();

		/**
		 * The agent keeps the table's name; nothing here reads it.
		 */
		public CollectorTable(String name) {
		}

		public void addColumn(Column column) {
			columns.addElement(column);
		}

		public Vector getColumns() {
			return columns;
		}

		public static class Column {

			private final String name;

			/**
			 * The agent keeps the SQL type and size; nothing here reads them.
			 */
			public Column(String name, int sqlType, int size) {
				this.name = name;
			}

			public String getName() {
				return name;
			}
		}
	}
}
