package any.common;

import com.ibm.jac.CollectorV2;

import java.io.IOException;

/**
 * Starts the companion utilities of the collectors. The command is found on the PATH and its
 * arguments are handed on exactly as given.
 */
public class RuntimeHelper {

	private static final String EXEC_METHOD_NAME =
		"exec(String command, String[] args, CollectorV2 collector)";

	public static Process exec(String command, CollectorV2 collector) throws IOException {
		return exec(command, new String[0], collector);
	}

	public static Process exec(String command, String[] args, CollectorV2 collector)
		throws IOException {
		collector.entry(RuntimeHelper.class, EXEC_METHOD_NAME);
		String[] cmdArray = new String[args.length + 1];
		cmdArray[0] = command;
		System.arraycopy(args, 0, cmdArray, 1, args.length);
		try {
			return Runtime.getRuntime().exec(cmdArray);
		} finally {
			collector.exit(RuntimeHelper.class, EXEC_METHOD_NAME);
		}
	}
}
