/*
 * Stand-in for the part of the agent that loads and runs a collector, which can't be had here.
 * Usage: java com.ibm.jac.RunCollector COLLECTOR_CLASS [VALUE ...]
 * It prints what the collector says of itself, hands the values to its parameter, runs it and
 * prints each returned Message: a table's name and its rows, one a line with the columns
 * separated by '|' (the first row is the column names), or an error's id and text.
 */
package com.ibm.jac;

import java.util.Arrays;
import java.util.Vector;

public class RunCollector {

	public static void main(String[] args) throws Exception {
		CollectorV2 collector =
			(CollectorV2) Class.forName(args[0]).getDeclaredConstructor().newInstance();
		System.out.println(collector.getDescription());
		System.out.println("Release: " + collector.getReleaseNumber());
		System.out.println("Compatible OS: " + Arrays.asList(collector.getCompatibleOS()));
		Vector parameters = collector.getParameters();
		System.out.println("Parameters: " + parameters);
		collector.setParameterValues(
			(String) parameters.firstElement(),
			new Vector(Arrays.asList(args).subList(1, args.length)));
		Message[] messages = collector.executeV2();
		for (int i = 0; i < messages.length; i++) {
			if (messages[i].getId() != null) {
				System.out.println(messages[i].getId() + " " + messages[i].getText());
				continue;
			}
			System.out.println(messages[i].getTableName());
			for (int r = 0; r < messages[i].getDataVector().size(); r++) {
				Object[] row = (Object[]) messages[i].getDataVector().elementAt(r);
				StringBuffer line = new StringBuffer();
				for (int col = 0; col < row.length; col++) {
					line.append(col == 0 ? "" : "|").append(row[col]);
				}
				System.out.println(line);
			}
		}
	}
}
