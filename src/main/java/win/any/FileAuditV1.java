/*
 * Collects the audit settings of Windows files and folders into one table by running two native
 * helper programs and parsing their text output. executeV2 drives the whole flow. It reads the
 * FILE_NAME values and runs the partition utility to build a map from drive root to drive type and
 * file system. It then passes the names through replaceEnvVars, fileCheck, resolveWildcardChar and
 * getNTFSFileNames, which either return a filtered copy or edit the same Vector in place. The
 * surviving names are split into batches that fit a command-line length limit and sent to the
 * audit utility, whose pipe-separated lines become rows. A fatal utility failure replaces the
 * whole result with a single error message.
 */
package win.any;

import any.common.RuntimeHelper;

import com.ibm.jac.CollectorV2;
import com.ibm.jac.LocalizedException;
import com.ibm.jac.Message;

import java.io.BufferedReader;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The getters below describe this collector to its framework, and executeV2 produces the data;
 * executeV2 uses getTables and the column count to shape every row it builds.
 */
public class FileAuditV1 extends CollectorV2 {

	/**
	 * Taken from the runtime class, so a subclass gets its own name and, through the next field,
	 * its own catalog for the collector-specific HCVWA warnings.
	 */
	private final String COLLECTOR_NAME = getClass().getName();
	private final String COLLECTOR_MESSAGE_CATALOG = COLLECTOR_NAME + "Messages";
	private static final String COMMON_MESSAGE_CATALOG =
		"com.ibm.jac.msg.CollectorMessages";
	private static final String EXECUTE_METHOD_NAME = "executeV2()";
	private static final int RELEASE = 4;
	/**
	 * Holds a single table, so executeV2 always writes its rows into resultMessages[0].
	 */
	private static final String[] TABLENAME = {"WIN_FILE_AUDIT_V1",};
	private static final String DESCRIPTION = 
		"Description: Returns all User Audit settings"+
		" of the files and folders specified as parameters. \n"+
		" Commands: FileAudit.exe, PartInfo.exe";
	private static final String[] PARAMETERS = {
		"FILE_NAME"};
	private static final String[] COMPATIBLE_OS =  {"Windows"};
	/**
	 * Column order is relied on by position: slot 0 is the file name, 1 the exists flag, 2 the
	 * user name, and slots 3 to 28 take one flag each, 26 in all, from the character string the
	 * audit utility prints.
	 */
	private static final CollectorV2.CollectorTable.Column[][] TABLE_DEFINITION = {
		{
			new CollectorV2.CollectorTable.Column(
				"FILE_NAME", java.sql.Types.VARCHAR, 256),
			new CollectorV2.CollectorTable.Column("FILE_EXISTS", java.sql.Types.SMALLINT, 0),
			new CollectorV2.CollectorTable.Column("USER_NAME", java.sql.Types.VARCHAR, 64),
			new CollectorV2.CollectorTable.Column(
				"FILE_EXECUTE_SUCCESS", java.sql.Types.SMALLINT, 0),
			new CollectorV2.CollectorTable.Column(
				"FILE_EXECUTE_FAILURE", java.sql.Types.SMALLINT, 0),
			new CollectorV2.CollectorTable.Column(
				"FILE_READ_DATA_SUCCESS", java.sql.Types.SMALLINT, 0),
			new CollectorV2.CollectorTable.Column(
				"FILE_READ_DATA_FAILURE", java.sql.Types.SMALLINT, 0),
			new CollectorV2.CollectorTable.Column(
				"FILE_READ_ATTRIBUTE_SUCCESS", java.sql.Types.SMALLINT, 0),
			new CollectorV2.CollectorTable.Column(
				"FILE_READ_ATTRIBUTE_FAILURE", java.sql.Types.SMALLINT, 0),
			new CollectorV2.CollectorTable.Column(
				"FILE_READ_EA_SUCCESS", java.sql.Types.SMALLINT, 0),
			new CollectorV2.CollectorTable.Column(
				"FILE_READ_EA_FAILURE", java.sql.Types.SMALLINT, 0),
			new CollectorV2.CollectorTable.Column(
				"FILE_WRITE_DATA_SUCCESS", java.sql.Types.SMALLINT, 0),
			new CollectorV2.CollectorTable.Column(
				"FILE_WRITE_DATA_FAILURE", java.sql.Types.SMALLINT, 0),
			new CollectorV2.CollectorTable.Column(
				"FILE_APPEND_DATA_SUCCESS", java.sql.Types.SMALLINT, 0),
			new CollectorV2.CollectorTable.Column(
				"FILE_APPEND_DATA_FAILURE", java.sql.Types.SMALLINT, 0),
			new CollectorV2.CollectorTable.Column(
				"FILE_WRITE_ATTRIBUTE_SUCCESS", java.sql.Types.SMALLINT, 0),
			new CollectorV2.CollectorTable.Column(
				"FILE_WRITE_ATTRIBUTE_FAILURE", java.sql.Types.SMALLINT, 0),
			new CollectorV2.CollectorTable.Column(
				"FILE_WRITE_EA_SUCCESS", java.sql.Types.SMALLINT, 0),
			new CollectorV2.CollectorTable.Column(
				"FILE_WRITE_EA_FAILURE", java.sql.Types.SMALLINT, 0),
			new CollectorV2.CollectorTable.Column(
				"FILE_DELETE_CHILD_SUCCESS", java.sql.Types.SMALLINT, 0),
			new CollectorV2.CollectorTable.Column(
				"FILE_DELETE_CHILD_FAILURE", java.sql.Types.SMALLINT, 0),
			new CollectorV2.CollectorTable.Column(
				"DELETE_SUCCESS", java.sql.Types.SMALLINT, 0),
			new CollectorV2.CollectorTable.Column(
				"DELETE_FAILURE", java.sql.Types.SMALLINT, 0),
			new CollectorV2.CollectorTable.Column(
				"READ_CONTROL_SUCCESS", java.sql.Types.SMALLINT, 0),
			new CollectorV2.CollectorTable.Column(
				"READ_CONTROL_FAILURE", java.sql.Types.SMALLINT, 0),
			new CollectorV2.CollectorTable.Column(
				"WRITE_DAC_SUCCESS", java.sql.Types.SMALLINT, 0),
			new CollectorV2.CollectorTable.Column(
				"WRITE_DAC_FAILURE", java.sql.Types.SMALLINT, 0),
			new CollectorV2.CollectorTable.Column(
				"WRITE_OWNER_SUCCESS", java.sql.Types.SMALLINT, 0),
			new CollectorV2.CollectorTable.Column(
				"WRITE_OWNER_FAILURE", java.sql.Types.SMALLINT, 0),
		},
	};

	private final String FILE_AUDIT_COMMAND = "FileAudit.exe";
	private final String PARTITION_COMMAND = "PartInfo.exe";
	/**
	 * Run through Runtime.exec in getEnvVars, which expects output lines of the form NAME=value.
	 */
	private static final String ENV_COMMAND = "cmd /C set";
	/**
	 * Shorts rather than booleans because every flag column is SMALLINT.
	 */
	private static final short TRUE = 1;
	private static final short FALSE = 0;
	//Return Values from File Audit Utility
	private static final int RET_SUCCESS = 0;
	/**
	 * A utility return code packs two values: code % 100 selects the failed operation and code /
	 * 100 is the error number reported in messages, so 1302 gives operation 2 (RET_MEMORY_ERROR)
	 * and error 13.
	 */
	private static final int RET_MODE = 1;
	private static final int RET_MEMORY_ERROR = 2;
	private static final int RET_INVALID_SID = 3;
	private static final int RET_INVALID_ACE = 4;
	private static final int RET_ACE = 12;
	private static final int RET_SID_LOOKUP = 13;
	private static final int RET_NAMED_SECURITY_INFO = 14;
	private static final int RET_OPEN_PROCESS_TOKEN = 15;
	private static final int RET_PRIV_LOOKUP = 16;
	private static final int RET_ADJUST_TOKEN_PRIV = 17;
	private static final int RET_MBYTE_WCHAR = 18;
	private static final int RET_WCHAR_MBYTE = 19;
	private static final int RET_NET_USER_LGRPS = 20;
	private static final int RET_NET_USER_GGRPS = 21;
	private static final int RET_COPY_SID = 22;
	// Positions of values in the PartitionInfo Hashmap
	private static final int DRIVE_TYPE = 0;
	/**
	 * These index the two-element String array stored as each value in partitionInfo: the drive
	 * type first, then the file system name.
	 */
	private static final int DRIVE_FILE_SYSTEM = 1;
	//File Type supported by the utility
	private static final String NTFS = "NTFS";
	/**
	 * Both constants are compared case-insensitively: fileCheck drops names whose drive type
	 * differs from FIXED_DRIVE, and getNTFSFileNames gives a data-less row to names on a file
	 * system other than NTFS.
	 */
	private static final String FIXED_DRIVE = "DRIVE_FIXED";
	//Maximum Command Line Length
	private static final int CMDLINE_UPPER_LIMIT = 32700;
	/**
	 * Encloses a variable name in replaceEnvVars, as in %NAME%\file.
	 */
	private static final char SYSTEM_VAR_SYMBOL = '%';
	/**
	 * Splits each audit line into three fields: file name, a prefixed user or error field, and the
	 * flag string.
	 */
	private static final String OUTPUT_SEPERATOR = "|";
	//Partition Utility Return Values
	private static final int PART_RET_FAILURE = -1;
	/**
	 * Exit codes of the partition utility; on PART_RET_FAILURE the line that begins with
	 * PART_ERROR_IND carries a code that is split with the same / 100 and % 100 rule.
	 */
	private static final int PART_RET_MODE = -2;
	private static final int PART_API_ERROR = 1;
	private static final int PART_ALLOC_BUFFER = 2;
	private static final String PART_ERROR_IND = "ERROR:";

	/**
	 *Returns an array of any Windows platform parts it can support.
	 */
	public String[] getCompatibleOS() {
		return COMPATIBLE_OS;
	}

	/**
	 *Returns the version of this collector.
	 */
	public int getReleaseNumber() {
		return RELEASE;
	}

	/**
	 *Returns the description of this collector.
	 */
	public String getDescription() {
		return DESCRIPTION;
	}

	/**
	 *Returns a vector that contains the names of any parameters supported
	 * by this collector.
	 */
	public Vector getParameters() {
		// Arrays.asList is backed by PARAMETERS, but addAll copies its elements into a new Vector,
		// so a caller changing the result leaves PARAMETERS untouched.
		Vector params = new Vector();
		params.addAll(Arrays.asList(PARAMETERS));
		return params;
	}

	/**
	 *Returns an array of any tables it returns along with their structures.
	 */
	public CollectorV2.CollectorTable[] getTables() {
		// Builds new table objects on every call; executeV2 calls it to obtain the column list,
		// whose size fixes the length of every row array.
		CollectorV2.CollectorTable[] tables =
			new CollectorV2.CollectorTable[TABLENAME.length];
		for (int i = 0; i < TABLENAME.length; ++i) {
			tables[i] = new CollectorV2.CollectorTable(TABLENAME[i]);
			for (int col = 0; col < (TABLE_DEFINITION[i].length); ++col) {
				tables[i].addColumn(TABLE_DEFINITION[i][col]);
			}
		}
		return tables;
	}
	/**
	 *Runs the partition utility to learn the drive types and file systems,
	 * validates and expands the requested file names, then runs the file
	 * audit utility on them in batches and returns the audit settings found.
	 */
	public Message[] executeV2() {

		// Keys are the first token of each partition output line, and values are {type, file
		// system}. fileCheck and getNTFSFileNames look up the upper-cased drive root of a path,
		// such as C:\, so a match depends on the utility printing keys in that form.
		HashMap partitionInfo = new HashMap();
		// Every return below calls exit first, so each entry is paired with exactly one exit.
		this.entry(this, EXECUTE_METHOD_NAME);
		// Retrieving Paramater value for Filenames
		Vector paramValues = getParameterValues(PARAMETERS[0]);
		//To make sure empty strings are not passed in.
		removeEmptyStrings(paramValues);
		// Tested after blanks and nulls are removed, so a parameter list holding only whitespace
		// also gets HCVHC0008E.
		if (paramValues.isEmpty()) {
			// Log message
			this.exit(this, EXECUTE_METHOD_NAME);
			return new Message[] {
				errorMessage(
					"HCVHC0008E",
					COMMON_MESSAGE_CATALOG,
					"Required parameter {0} is missing.",
					new Object[] { new String(PARAMETERS[0])})};
		}
		// Creating the Table
		CollectorV2.CollectorTable[] resultTables = getTables();
		// The first element added to each message's data vector is the array of column names,
		// acting as a header row; data rows are appended after it.
		Vector[] tableCols = new Vector[(TABLENAME.length)];
		Message[] resultMessages = new Message[TABLENAME.length];
		for ( int i = 0; i < TABLENAME.length; i++) {
			resultMessages[i] = new Message(TABLENAME[i]);
			tableCols[i] = resultTables[i].getColumns();
			// adding the column names to the table
			String[] columnNames = new String[tableCols[i].size()];
			for (int col = 0; col < tableCols[i].size(); col++) {
				columnNames[col] =
					((CollectorV2.CollectorTable.Column) tableCols[i].elementAt(col)).getName();
			}
			resultMessages[i].getDataVector().addElement(columnNames);
		}

		// Invoking the shell command
		Process p = null;
		BufferedReader stdInput = null;
		try {
			String line = null;
			try {
				// The partition output is decoded with the charset name "UNICODE", the same one
				// used later for the audit utility.
				p = RuntimeHelper.exec(PARTITION_COMMAND,this);
				stdInput =
					new BufferedReader(
						new InputStreamReader(p.getInputStream(), "UNICODE"));
			} catch (IOException e) {
				this.stackTrace(e, this, EXECUTE_METHOD_NAME);
				this.exit(this, EXECUTE_METHOD_NAME);
				return new Message[] {
					errorMessage(
						"HCVHC0012E",
						COMMON_MESSAGE_CATALOG,
						"An error occurred attempting to run the following executable file: {0}.",
						new Object[] { new String(PARTITION_COMMAND)})};
			}

			try {
				String errorLine = null;
				// Setting the standard output to the binary mode.
				stdInput.read();
				// The single read() above consumes the first character of the stream before line
				// parsing starts, and both utilities are read this way.
				while ((line = stdInput.readLine()) != null) {
					// Blank lines are skipped. The first ERROR: line stops reading and is kept in
					// errorLine so it can be decoded once the exit code is known.
					if (line.trim().equals("")) {
						continue;
					} else if (line.startsWith(PART_ERROR_IND)) {
						errorLine = line;
						break;
					} else {
						// A data line has the form drive~type~filesystem. A line with fewer than
						// three tokens makes nextToken throw, which ends in the generic HCVHC0000E
						// result from the outer catch.
						StringTokenizer st =
							new StringTokenizer(line.trim(), "~");
						String drive = st.nextToken();
						// The TYPE of DRIVE and the FILE SYSTEM used -- NTFS or Fat or CDFS
						String[] info = new String[2];
						info[DRIVE_TYPE] = st.nextToken();
						info[DRIVE_FILE_SYSTEM] = st.nextToken();
						// The key of the HashMap is the the drive letter in this case
						partitionInfo.put(drive, info);
					}
				}
				// waitFor is called only after all output has been read, and the exit code alone
				// decides whether the parsed drives are used.
				int retVal = p.waitFor();
				if (retVal != RET_SUCCESS) {
					this.exit(this, EXECUTE_METHOD_NAME);
					// Only PART_RET_MODE and PART_RET_FAILURE get specific messages; every other
					// nonzero exit code reports that the executable could not be run.
					switch (retVal) {
						case PART_RET_MODE :
							{
								// Log message
								return new Message[] {
									errorMessage(
										"HCVHC0016E",
										COMMON_MESSAGE_CATALOG,
										"An error occurred while setting the {0} to binary mode in the following executable file: {1}.",
										new Object[] { new String("stdout"), new String(PARTITION_COMMAND)})};
							}
						case PART_RET_FAILURE :
							{
								// The text after ERROR: holds a numeric code and an optional API
								// name. For ERROR: 301 name, the error is 301 / 100 = 3 and the
								// operation is 301 % 100 = 1 (PART_API_ERROR), so the message
								// names the API and error 3; an operation of 2 yields the memory
								// allocation message instead.
								StringTokenizer failureMsg =
									new StringTokenizer(
										errorLine.trim().substring(PART_ERROR_IND.length()),
										" ");
								int returnValue = Integer.parseInt(failureMsg.nextToken());
								int errorCode = returnValue / 100;
								// Each API call has a different number
								int opCode = returnValue % 100;
								String token = null;
								if (failureMsg.hasMoreTokens()) {
									token = failureMsg.nextToken();
								}
								switch (opCode) {
									case PART_API_ERROR :
										{
											// Log message
											return new Message[] {
												errorMessage(
													"HCVHC0017E",
													COMMON_MESSAGE_CATALOG,
													"An error occurred while running the {0} API in the {1} executable file. The following system error code was returned: {2}.",
													new Object[] { new String(token), new String(PARTITION_COMMAND), Integer.valueOf(errorCode)})};
										}
									case PART_ALLOC_BUFFER :
										{
											// Log message
											return new Message[] {
												errorMessage(
													"HCVHC0025E",
													COMMON_MESSAGE_CATALOG,
													"A memory allocation error occurred in the {0} executable file.",
													new Object[] { new String(PARTITION_COMMAND)})};
										}
									default :
										{
											// Log message
											return new Message[] {
												errorMessage(
													"HCVHC0012E",
													COMMON_MESSAGE_CATALOG,
													"An error occurred attempting to run the following executable file: {0}.",
													new Object[] { new String(PARTITION_COMMAND)})};
										}
								}
							}
						default :
							{
								// Log message
								return new Message[] {
									errorMessage(
										"HCVHC0012E",
										COMMON_MESSAGE_CATALOG,
										"An error occurred attempting to run the following executable file: {0}.",
										new Object[] { new String(PARTITION_COMMAND)})};
							}
					}
				} else {
					// Checking for correct output.
					if (partitionInfo.isEmpty()) {
						// Reached when the exit code is success but no drive line was parsed,
						// which is treated as unreadable output.
						this.exit(this, EXECUTE_METHOD_NAME);
						// Log message
						return new Message[] {
							errorMessage(
								"HCVHC0013E",
								COMMON_MESSAGE_CATALOG,
								"An error occurred when attempting to read the output from the following executable file: {0}.",
								new Object[] { new String(PARTITION_COMMAND)})};
					}
				}
			} catch (IOException e) {
				this.stackTrace(e, this, EXECUTE_METHOD_NAME);
				this.exit(this, EXECUTE_METHOD_NAME);
				// Log message
				return new Message[] {
					errorMessage(
						"HCVHC0013E",
						COMMON_MESSAGE_CATALOG,
						"An error occurred when attempting to read the output from the following executable file: {0}.",
						new Object[] { new String(PARTITION_COMMAND)})};
			}
			// The partition reader and process are released here because p and stdInput are reused
			// for each audit batch; the finally block at the end releases whatever they hold last.
			try {
				if (stdInput != null)
					stdInput.close();
			} catch (Exception ExIgnore) {
			}
			if (p != null) {
				p.destroy();
			}
			//Any Microsoft environment variable paths are expanded to full paths

			Vector paramValueVec = null;
			try {
				// Returns a new Vector and leaves paramValues as entered. Names with an unknown
				// variable or a bad value are logged and dropped; an exception is thrown only when
				// the environment command cannot be run or read.
				paramValueVec = replaceEnvVars(paramValues);
			} catch (LocalizedException le) {
				this.exit(this, EXECUTE_METHOD_NAME);
				return new Message[] { errorMessage(le)};
			}
			/* Drops the files that do not start with a valid drive letter
			or that are not located on a fixed drive.
			*/
			fileCheck(paramValueVec, partitionInfo);
			// If paramValueVec is now empty
			if (paramValueVec.isEmpty()) {
				// Only reached when replaceEnvVars and fileCheck dropped every name. Names dropped
				// later by getNTFSFileNames do not lead here, so that case returns the header plus
				// any data-less rows.
				this.exit(this, EXECUTE_METHOD_NAME);
				return new Message[] {
					errorMessage(
						"HCVHC0008E",
						COMMON_MESSAGE_CATALOG,
						"Required parameter {0} is missing any valid value.",
						new Object[] { new String(PARAMETERS[0])})};
			}
			/*
			 *Expanding any wildcard characters * to all files that meet the
			 * criteria. Paths ending with a backslash followed by a * are
			 * expanded to the whole contents of the folder.
			 */
			resolveWildcardChar(paramValueVec);
			//Checking the file existance and filesystem type
			getNTFSFileNames(paramValueVec,partitionInfo,resultMessages,tableCols[0].size());

			// We have checked the files for existance, file system of the drive
			//and any wildcard characters has been expanded.
			//Now trim the paramValueArray into several groups such that each group
			//will not exceed the buffer length
			int index = 0;

			// Each pass builds one batch, and index advances together with i. A name is added
			// while command length + batch text + name + 3 (a space and two quotes) stays below
			// CMDLINE_UPPER_LIMIT. For example, 13 + 32680 + 5 + 3 = 32701 does not fit, so that
			// name opens the next batch.
			while (index < paramValueVec.size()) {
				StringBuffer files = new StringBuffer();
				Vector inputParam = new Vector();
				for (int i = index; i < paramValueVec.size(); i++, index++) {
					String fileStr = (String) paramValueVec.get(i);
					if ((FILE_AUDIT_COMMAND.length()
						+ files.length()
						+ fileStr.length()
						+ 3)
						< CMDLINE_UPPER_LIMIT) {
						// A name ending in a separator, such as C:\, gets a second one, so C:\ is
						// passed as "C:\\". Under the usual Windows argument rules, a single
						// backslash before the closing quote would escape that quote.
						if (fileStr.endsWith(File.separator)) {
							files.append(
								(" \"" + fileStr + File.separator + "\""));
							inputParam.add(
								("\"" + fileStr + File.separator + "\""));

						} else {
							files.append((" \"" + fileStr + "\""));
							inputParam.add("\"" + fileStr + "\"");
						}
					} else {
						break;
					}
				}
				// Only inputParam reaches the command; the files buffer serves only to measure the
				// length of the batch.
				String[] cmdArray = new String[inputParam.size()];
				for (int k = 0; k < cmdArray.length; k++) {
					cmdArray[k] = (String) inputParam.get(k);
				}
				// Cleared so the cleanup steps cannot act on the previous batch's closed reader or
				// destroyed process if this exec fails.
				stdInput = null;
				p = null;
				try {
					//Invoking the Shell Command
					p = RuntimeHelper.exec(FILE_AUDIT_COMMAND, cmdArray,this);
					stdInput = new BufferedReader(
						new InputStreamReader(p.getInputStream(), "UNICODE"));
				} catch (IOException e) {
					this.stackTrace(e, this, EXECUTE_METHOD_NAME);
					this.exit(this, EXECUTE_METHOD_NAME);
					return new Message[] {
						errorMessage(
							"HCVHC0012E",
							COMMON_MESSAGE_CATALOG,
							"An error occurred attempting to run the following executable file: {0}.",
							new Object[] { new String(FILE_AUDIT_COMMAND)})};
				}
				try {
					// Setting the standard output to the binary mode.
					stdInput.read();
					while ((line = stdInput.readLine()) != null) {
						if (line.trim().equals("")) {
							continue;
						} else {
							// A new array per line, sized to the column count so it lines up with
							// the header. Slots that are never set stay null.
							Object[] outputRow = new Object[tableCols[0].size()];
							StringTokenizer st = new StringTokenizer(line, OUTPUT_SEPERATOR);
							String fileName = st.nextToken().trim();
							// Put the fileName as the first column
							outputRow[0] = fileName;
							outputRow[1] = new Short(TRUE);
							String dataAceRights = st.nextToken().trim();
							// The second field is read as prefix:rest. A prefix of E marks rest as
							// a numeric error code, and any other prefix marks rest as the user
							// name. A field with no colon makes substring throw, which ends in the
							// HCVHC0000E result.
							int errCodeIndex = dataAceRights.indexOf(":");
							if (dataAceRights
								.substring(0, errCodeIndex)
								.equalsIgnoreCase("E")) {
								int retValue =
									Integer.parseInt(dataAceRights.substring(errCodeIndex + 1));
								int errorCode = retValue / 100;
								int opCode = retValue % 100;
								String apiName = null;
								// The memory, SID and ACE cases log their own warnings and leave
								// apiName null. The other listed cases only set apiName for the
								// warning below, and unlisted operations are ignored. For example,
								// E:513 gives operation 13, LookupAccountSid(), with error 5.
								switch (opCode) {
									case RET_MEMORY_ERROR :
										{
											// Log Message
											this.logMessage(
												"HCVHC0051W",
												COMMON_MESSAGE_CATALOG,
												"A memory allocation error occurred in the {0} executable file. The file being processed was: {1}.",
												new Object[] { new String(FILE_AUDIT_COMMAND), new String(fileName)});
											break;
										}
									case RET_MBYTE_WCHAR :
										{
											apiName = new String("MultiByteToWideChar()");
											break;
										}
									case RET_WCHAR_MBYTE :
										{
											apiName = new String("WideCharToMultiByte()");
											break;
										}
									case RET_NET_USER_LGRPS :
										{
											apiName = new String("NetUserGetLocalGroups()");
											break;
										}
									case RET_NET_USER_GGRPS :
										{
											apiName = new String("NetUserGetGroups()");
											break;
										}
									case RET_COPY_SID :
										{
											apiName = new String("CopySid()");
											break;
										}
									case RET_SID_LOOKUP :
										{
											apiName = new String("LookupAccountSid()");
											break;
										}
									case RET_NAMED_SECURITY_INFO :
										{
											apiName = new String("GetNamedSecurityInfo()");
											break;
										}
									case RET_INVALID_SID :
										{
											// Log Message
											this.logMessage(
												"HCVWA0220W",
												COLLECTOR_MESSAGE_CATALOG,
												"Incorrect Security Identifier (SID) encountered while obtaining the file audit settings for file {0}.",
												new Object[] { new String(fileName)});
											break;
										}
									case RET_INVALID_ACE :
										{
											// Log Message
											this.logMessage(
												"HCVWA0221W",
												COLLECTOR_MESSAGE_CATALOG,
												"Unknown Access Control Entry (ACE) type encountered while obtaining the file audit settings for file {0}.",
												new Object[] { new String(fileName)});
											break;
										}
									case RET_ACE :
										{
											apiName = new String("GetAce()");
											break;
										}
								}
								// Only a known API call is named; memory, SID and ACE errors are logged above.
								if (errorCode != 0 && apiName != null) {
									// Log Message
									this.logMessage(
										"HCVHC0041W",
										COMMON_MESSAGE_CATALOG,
										"An error occurred during the {0} API call in the {1} executable file. The file being processed was {2}. The error code returned was: {3}.",
										new Object[] { new String(apiName), new String(FILE_AUDIT_COMMAND), new String(fileName), Integer.valueOf(errorCode)});
								}
								// A line that reports an error adds no row, so that file appears
								// only in the log.
								continue;
							} else {
								// The user name is everything after the first colon of the second
								// field.
								outputRow[2]= dataAceRights.substring(errCodeIndex + 1).trim();
								String output = null;
								if(st.hasMoreTokens())
									output = st.nextToken().trim();
								else
									output ="";
								// Flag character k goes to column k + 3: 't' becomes TRUE and any
								// other character FALSE. Filling stops at the end of the string or
								// after the last column, so "tf" sets columns 3 and 4 and leaves
								// columns 5 to 28 null; at most 26 characters are used.
								int i = 3;
								while(i < TABLE_DEFINITION[0].length &&
								       (i - 3) < output.length()){
										outputRow[i] =
											 ((output.charAt(i - 3) == 't')? new Short(TRUE):new Short(FALSE));
										i++;
								}
								resultMessages[0].getDataVector().addElement(outputRow);
							}
						}

					}
				} catch (IOException e) {
					this.stackTrace(e, this, EXECUTE_METHOD_NAME);
					this.exit(this, EXECUTE_METHOD_NAME);
					// Log message
					return new Message[] {
						errorMessage(
							"HCVHC0013E",
							COMMON_MESSAGE_CATALOG,
							"An error occurred when attempting to read the output from the following executable file: {0}.",
							new Object[] { new String(FILE_AUDIT_COMMAND)})};
				}
				// Checked after the batch output has been turned into rows. A failing exit returns
				// a single error, which discards every row gathered so far, earlier batches
				// included.
				int retVal = p.waitFor();
				if (retVal != RET_SUCCESS) {
					this.exit(this, EXECUTE_METHOD_NAME);
					int errorCode = retVal / 100;
					int opCode = retVal % 100;
					String apiName = null;
					// RET_MODE and unlisted operations return at once. The three token operations
					// only set apiName and return when the error part is nonzero: 517 gives
					// AdjustTokenPrivileges() with error 5. A bare 17 has error 0, so processing
					// goes on and the batch rows are kept.
					switch (opCode) {
						case RET_MODE :
							{
								// Log message
								return new Message[] {
									errorMessage(
										"HCVHC0016E",
										COMMON_MESSAGE_CATALOG,
										"An error occurred while setting the <stdout/stderr> to binary mode in the following executable file: {0}.",
										new Object[] { new String(FILE_AUDIT_COMMAND)})};
							}
						case RET_OPEN_PROCESS_TOKEN :
							{
								apiName = new String("OpenProcessToken()");
								break;
							}
						case RET_PRIV_LOOKUP :
							{
								apiName = new String("LookupPrivilegeValue()");
								break;
							}
						case RET_ADJUST_TOKEN_PRIV :
							{
								apiName = new String("AdjustTokenPrivileges()");
								break;
							}
						default :
							{
								// Log message
								return new Message[] {
									errorMessage(
										"HCVHC0012E",
										COMMON_MESSAGE_CATALOG,
										"An error occurred attempting to run the following executable file: {0}.",
										new Object[] { new String(FILE_AUDIT_COMMAND)})};
							}
					}
					if (errorCode != 0) {
						// Log message
						return new Message[] {
							errorMessage(
								"HCVHC0017E",
								COMMON_MESSAGE_CATALOG,
								"An error occurred while running the {0} API in the {1} executable file. The following system error code was returned: {2}.",
								new Object[] { new String(apiName), new String(FILE_AUDIT_COMMAND), Integer.valueOf(errorCode)})};
					}
				}
				// Per-batch cleanup, so each audit process is closed before the next batch starts.
				try {
					if (stdInput != null)
						stdInput.close();
				} catch (Exception ExIgnore) {
				}
				if (p != null) {
					p.destroy();
				}
			}
		} catch (Exception e) {
			// Catches anything not handled above, such as a failed parse or an interrupted
			// waitFor, and reports the exception class name in HCVHC0000E.
			this.stackTrace(e, this, EXECUTE_METHOD_NAME);
			this.exit(this, EXECUTE_METHOD_NAME);
			return new Message[] {
				errorMessage(
					"HCVHC0000E",
					COMMON_MESSAGE_CATALOG,
					"The {0} collector encountered an exception in the {1} method.  The following exception was not handled: {2}.",
					new Object[] { COLLECTOR_NAME, EXECUTE_METHOD_NAME, e.getClass().getName()})};
		} finally {
			// Runs on every return path, early error returns included, releasing the reader and
			// process from the last stage that ran.
			try {
				if (stdInput != null)
					stdInput.close();
			} catch (Exception ex) {
			}
			if (p != null)
				p.destroy();
		}
		this.exit(this, EXECUTE_METHOD_NAME);
		// Holds the header row, then the data-less rows added by getNTFSFileNames, then the audit
		// rows in batch order.
		return resultMessages;
	}

	/**
	 * Removes null and whitespace-only entries in place. The i-- after each removal re-examines
	 * the element that moved into slot i, so ["a", " ", null, "b"] becomes ["a", "b"].
	 */
	private void removeEmptyStrings(Vector vecStr){
		this.entry(this,"removeEmptyStrings(Vector vecStr)");
		for (int i = 0; i < vecStr.size(); i++) {
			String str = (String) vecStr.elementAt(i);
			if (str == null) {
				vecStr.remove(i);
				i--;
			} else if (str.trim().length() < 1) {
				vecStr.remove(i);
				i--;
			}
		}
		this.exit(this,"removeEmptyStrings(Vector vecStr)");
	}

	/**
	 * Sorts the expanded names. A missing name gets a row with FILE_EXISTS FALSE, and an existing
	 * name on a non-NTFS drive gets one with FILE_EXISTS TRUE; both rows have null in every other
	 * column and are removed from the Vector. Only existing NTFS names stay for the audit utility.
	 * size is the column count, so these rows match the header.
	 */
	private void getNTFSFileNames(Vector files,HashMap partitionInfo,Message[] stats,
       int size){
		this.entry(this,"getNTFSFileNames(Vector files, HashMap partitionInfo, Message[] stats,Vector[] columns)");
		File fileObj = null;
		String[] info = null;
		Object[] outputRow = null;

		for(int i=0;i<files.size();i++){
            String fileStr = (String) (files.elementAt(i));
			fileObj = new File(fileStr);
			// If the file does not exist
			if (!fileObj.exists()) {
				outputRow = new Object[size];
				outputRow[0] = new String(fileStr);
				outputRow[1] = Short.valueOf(FALSE);
				stats[0].getDataVector().addElement(outputRow);
				// Log message
				this.logMessage(
					"HCVHC0011W",
					COMMON_MESSAGE_CATALOG,
					"File {0} does not exist.",
					new Object[] { new String(fileStr)});
				// Removing and stepping i back keeps the loop on the element that shifted into
				// this slot; the same pattern is used at 726.
				files.remove(i);
				i--;
				continue;
			} else {
				// The key is the text up to and including the first separator, upper-cased, so
				// c:\temp\a.txt is looked up as C:\; this relies on fileCheck having kept only
				// names whose drive root is in the map.
				info =(String[])partitionInfo.get(
						 (fileStr.substring(0,
                           fileStr.indexOf(File.separatorChar)+1)).toUpperCase());
                //if drive is not a NTFS drive return an error message
				if(!(info[DRIVE_FILE_SYSTEM].equalsIgnoreCase(NTFS))){
					//The file is not on an NTFS
					// Log message
					this.logMessage(
						"HCVWA0223W",
						COLLECTOR_MESSAGE_CATALOG,
						"File {0} is located on a {1} file system, which does not support file auditing.",
						new Object[] { new String(fileStr),new String(info[DRIVE_FILE_SYSTEM]) });
					outputRow = new Object[size];
					outputRow[0] = new String(fileStr);
					outputRow[1] = Short.valueOf(TRUE);
					stats[0].getDataVector().addElement(outputRow);
					files.remove(i);
					i--;
					continue;
				}

			}
		}
		 this.exit(this,"getNTFSFileNames(Vector files, HashMap partitionInfo, Message[] stats,Vector[] columns)");

	}

   /**
	* This method makes sure the wildchar character is expanded to either all the
	* files meeting the critera of the search or expanded to all the folders meeting
	* the criteria in addition to all files in the path.
	*/
	private void resolveWildcardChar(Vector files){
		this.entry(this,"resolveWildcardChar(Vector files)");
		String dirStr=null;
		for(int i=0;i<files.size();i++){
			String fileStr = (String)files.elementAt(i);
			// index is the last separator. For C:\* it is 2, so the root C:\ keeps its separator;
			// for C:\dir\*.log the directory is C:\dir. A name without * changes only when it is
			// two characters with no separator: C: becomes C:\.
			int index = fileStr.lastIndexOf(File.separatorChar);
			//Checking for wildcards
			if(fileStr.indexOf("*")!=-1){
				dirStr = null;
				File f;

			    //if the file string ends with just one backslash and then a wildcard
				if(index==2)
					//incase the directory is RootDir
					f = new File(fileStr.substring(0,index+1));
				 else
					//expanding only to the files in the mentioned dir
					f = new File(fileStr.substring(0,index));
				// A pattern whose directory is missing stays in the Vector as typed, so
				// getNTFSFileNames later reports it as a file that does not exist.
				if(!f.exists()|| !f.isDirectory()){
					//The path mentioned was incorrect
					continue;
				}
				// The pattern is the last path part, upper-cased, so matching ignores case. A
				// leading * gives a suffix match, as in *.LOG matching app.log. A trailing * gives
				// a prefix match up to the first *, as in AB* matching abc. A bare * matches every
				// entry, and a pattern like A*B matches nothing.
				final String fname = fileStr.substring(index+1).toUpperCase();
				final int wildcardIndex = fname.indexOf("*");
				String[] listDirFromPath = f.list(new FilenameFilter(){
					public boolean accept(File f,String name){
						String upperName= name.toUpperCase();
						if(fname.startsWith("*"))
							return(upperName.endsWith(fname.substring(1)));
						else if(fname.endsWith("*"))
							return(upperName.startsWith(fname.substring(0,wildcardIndex)));
						else
							return false;
					}
				});

				String rootPath = f.getPath();
				int rootLen = rootPath.length();
				int loc = i;
				// For dir\* the entry becomes dir\ (the * is dropped), so the folder itself is
				// audited, and matches are inserted right after it. Subfolders get \* appended and
				// expand when the loop reaches them. So C:\d\* holding a.txt and folder s yields
				// C:\d\, C:\d\a.txt, C:\d\s\*, and then C:\d\s\ and its contents.
				if(fileStr.endsWith(File.separator + "*")){
					if(listDirFromPath!=null){
						for(int j = 0;j < listDirFromPath.length;j++){
							// A root path such as C:\ is three characters and already ends in a
							// separator, so none is added; the same test is used at 798.
							if(rootLen == 3) //Root Directory path is already followed by a separator
							  listDirFromPath[j] = rootPath+listDirFromPath[j];
							else
							  listDirFromPath[j] = rootPath + File.separator + listDirFromPath[j];
							// if the returned value is a folder, then append a separator and * for recursal
							if((new File(listDirFromPath[j]).isDirectory()))
							   listDirFromPath[j] = listDirFromPath[j] + File.separator + "*";
						}
					}
					files.set(i,fileStr.substring(0,fileStr.length()-1));
					loc++;
				} else{
					// For other patterns the matches replace the pattern entry. If nothing
					// matched, the pattern stays and is later reported as missing. The i-- makes
					// the loop's next step land on the first inserted match, which holds no * and
					// so is left as is.
					if(listDirFromPath!=null){
						for(int j = 0;j < listDirFromPath.length;j++){
							if(rootLen == 3) //Root Directory path is already followed by a separator
							  listDirFromPath[j] = rootPath+listDirFromPath[j];
							else
							  listDirFromPath[j] = rootPath + File.separator + listDirFromPath[j];
						}
					}
					if(listDirFromPath!=null && listDirFromPath.length > 0)
					  files.remove(i--);
				}
				//finally adding all the matching files to the path.
				if(listDirFromPath!=null && listDirFromPath.length > 0){
					// Growing the vector ahead of the insertions
					if(files.capacity() < (files.size() + listDirFromPath.length))
					  files.ensureCapacity((files.size() + listDirFromPath.length));
					// Names already in the Vector are skipped, so overlapping patterns add no
					// duplicates. counter keeps the inserted names in their listing order starting
					// at loc.
					int counter=0;
					for(int z=0;z<listDirFromPath.length;z++){
						if(!files.contains(listDirFromPath[z])){
							files.add(loc+counter,listDirFromPath[z]);
							counter++;
						}
					}
				}
			} else if(index<0 && fileStr.length()==2){
				//there is no separator char
				files.set(i,fileStr+File.separatorChar);
			}
		}
		this.exit(this,"resolveWildcardChar(Vector files)");
	}

    /**
     * This is to obtain the Environment Variables and their values from the Operating system
     */
    private HashMap getEnvVars()throws LocalizedException{
   	  // Runs the shell's set command and returns a map from upper-cased variable name to value.
   	  // Throws LocalizedException, closing the reader and destroying the process in every case.
   	  this.entry(this,"getEnvVars()");
   	  //HashMap to hold the Environment Variables and their corresponding values on the system
   	  HashMap envVariables = new HashMap();
   	  Process p = null;
   	  String envOutputLine = null;
   	  BufferedReader bufIn = null;
   	  try{
	  try{
	  //Invoking the shell command to retrieve the environment variables
   	  p = Runtime.getRuntime().exec(ENV_COMMAND);
	  // Decoded with the platform default charset, unlike the two helper utilities, which are read
	  // as UNICODE.
	  bufIn = new BufferedReader(new InputStreamReader(p.getInputStream()));
	  }catch(IOException ioe){
		this.stackTrace(ioe,this,"getEnvVars()");
   		this.exit(this,"getEnvVars()");
   		throw new LocalizedException("HCVHC0006E",
			COMMON_MESSAGE_CATALOG,
			"An error occurred running the {0} command.",
			new Object[]{new String(ENV_COMMAND)});
	  }
      int index = 0;
	  // Read command standard output.
	  try{
      while ((envOutputLine = bufIn.readLine()) != null) {
       // Each line is split at its first '=', so a value that itself contains '=' is kept whole. A
       // line with no '=' gives index -1, and substring throws; the generic catch turns that into
       // HCVHC0000E.
       index = envOutputLine.indexOf("=");
       envVariables.put(envOutputLine.substring(0,index).toUpperCase(),envOutputLine.substring(index+1));
      }
	  } catch(IOException ioe) {
		this.stackTrace(ioe,this,"getEnvVars()");
   		this.exit(this,"getEnvVars()");
   		throw new LocalizedException("HCVHC0007E",
		COMMON_MESSAGE_CATALOG,
			"An error occurred while reading the output from the {0} command.",
			new Object[]{new String(ENV_COMMAND)});
	  }
   	  }catch (LocalizedException le){
   	   // Rethrown as is, so the specific HCVHC0006E and HCVHC0007E errors are not wrapped again by
   	   // the generic catch below.
   	   throw le;
   	  }catch (Exception e){
   	   this.stackTrace(e,this,"getEnvVars()");
   	   this.exit(this,"getEnvVars()");
       throw new LocalizedException("HCVHC0000E",
           COMMON_MESSAGE_CATALOG,
           "The {0} collector encountered an exception in the {1} method.  The following exception was not handled: {2}.",
           new Object[] { COLLECTOR_NAME, "getEnvVars()", e.getClass().getName()});
   	  } finally{
   	   try{
   		if(bufIn!=null)
   		bufIn.close();
   	   }catch(Exception ex){}
   	   if(p!=null)p.destroy();
   	  }
   	  this.exit(this,"getEnvVars()");
   	  return envVariables;
	}
    /**
	 *Any Microsoft environment variable paths are expanded to full paths
      */
	private Vector replaceEnvVars(Vector vecfilenames) throws LocalizedException
{
	// Works on a clone, and the environment is fetched at most once per call, only when a %...%
	// token is first found.
	this.entry(this,"replaceEnvVars(Vector vecfilenames)");
	HashMap envVariables = null;
	String str = null;
	int end = 0;
	int start = 0;
	//Clone the input paramter vector so the changes are not reflected in the original vector
	Vector vecfiles = (Vector)vecfilenames.clone();
	// i indexes the clone, which shrinks as names are dropped, while pos keeps counting the
	// original entries. If entry 0 is dropped, i returns to 0 while pos moves to 1, so the warning
	// at 952 quotes the original value.
	for (int i = 0,pos =0; i < vecfiles.size(); i++,pos++) {
      boolean bInvalidToken = false;
	  start = 0;
	  end = 0;
	  // Catch all exceptions and remove the corresponding files from the vector
	  StringBuffer strtemp = null;
	  try{
	    str = (String) (vecfiles.elementAt(i));
        // If more than one SYSTEM_VAR_SYMBOL exist in the str
		while((start=str.indexOf(SYSTEM_VAR_SYMBOL))>=0){
			// start moves past the first %, and end is the next % at or after it; indexOf returns
			// either that position or -1, so the test only checks that a closing % exists. A lone
			// % ends the scan and leaves the rest of the text as it is.
			if((end=str.indexOf(SYSTEM_VAR_SYMBOL,++start))>=start){
				// Valid token
				if(envVariables==null)
				envVariables = getEnvVars();
				// Upper-cased to match the keys built by getEnvVars, so %systemroot% and
				// %SYSTEMROOT% resolve to the same value.
				String token = str.substring(start,end).toUpperCase();
				String replaceStr =(String)envVariables.get(token);
				if(replaceStr == null){
				//Invalid token specified
				//Log a message
				this.logMessage("HCVHC0038W",
						COMMON_MESSAGE_CATALOG,
						"An unknown environment variable, {0}, was found in the path of file {1}.",
						new Object[] { new String(token), new String(str) });
				bInvalidToken = true;
				break;
				} else{
				// Rebuilds the name as the text before the opening %, then the value, then the
				// text after the closing %. For example, %ROOT%\a.dll with ROOT=C:\x becomes
				// C:\x\a.dll. The loop rescans the result, so %A%\%B% replaces both variables, and
				// a % inside a value would be scanned too.
				if((start-1)>0)
				strtemp = new StringBuffer(str.substring(0,start-1));
				else
				strtemp = new StringBuffer();
				strtemp.append(replaceStr);
				strtemp.append(str.substring(end+1));
				str = strtemp.toString();
				continue;
				}
			} else {
				// Invalid token
				break;
			}
		}
		// One unknown variable drops the whole name, which has already been logged as HCVHC0038W.
		if(bInvalidToken){
			vecfiles.remove(i);
			i--;
		}else{
			// Written back only when the text changed, ignoring case.
			if(!(str.equalsIgnoreCase((String) (vecfiles.elementAt(i)))))
			   vecfiles.setElementAt(new String(str),i);
		}
	  } catch(LocalizedException lE){
      // A failure to obtain the environment abandons every name; executeV2 turns it into its error
      // result.
      throw lE;
	  }catch (Exception e) {
       // Any other failure drops only this name and logs the value originally supplied.
       this.stackTrace(e,this,"replaceEnvVars(Vector vecfilenames)");
	   // Log message
	   this.logMessage("HCVHC0036W",
						COMMON_MESSAGE_CATALOG,
						"An incorrect value of {0} was specified for the {1} parameter.",
						new Object[] { new String((String)vecfilenames.elementAt(pos)), new String(PARAMETERS[0]) });
       vecfiles.remove(i);
	   i--;
	  }
	}
	this.exit(this,"replaceEnvVars(Vector vecfilenames)");
	return vecfiles;
	}

	/**
	 * Drops, in place, names that lack a known drive root or whose drive is not fixed. The root is
	 * the first three characters, or the name plus a separator when it has only two, upper-cased:
	 * C: becomes C:\ and c:\x becomes C:\. A relative name like tmp\a is looked up as TMP and
	 * dropped.
	 */
	private void fileCheck(Vector files, HashMap partitionInfo) {
		this.entry(this, "fileCheck(Vector files,HashMap partitionInfo)");
		// Validate Drive Letters from paramvalue.
		String drive = null;
		String fileStr = null;
		String[] info = null;
		for (int file = 0; file < files.size(); file++) {
			fileStr = (String) files.elementAt(file);
			// Names shorter than two characters cannot hold a drive letter and colon, so they are
			// logged and removed.
			if (fileStr == null || fileStr.length() < 2) {
				this.logMessage("HCVHC0042W",COMMON_MESSAGE_CATALOG,
				"The {0} file must have a fully qualified path and a valid drive letter.", new Object[] { fileStr });
				files.remove(file);
				file--;
				continue;
			} else {
				if (fileStr.length() == 2)
					drive = fileStr + File.separatorChar;
				else
					drive = (fileStr.substring(0, 3));
			}
			info = (String[]) partitionInfo.get(drive.toUpperCase());
			if (info == null) {
				//Bad entry
				//Log message
				this.logMessage("HCVHC0042W",
					COMMON_MESSAGE_CATALOG,
				"The {0} file must have a fully qualified path and a valid drive letter.",
					new Object[] { new String(fileStr) });
				files.remove(file);
				file--;
				continue;
			} else {
				// The warning shows the drive type after its first underscore, so a type token
				// DRIVE_X is reported as X.
				if (!info[DRIVE_TYPE].equalsIgnoreCase(FIXED_DRIVE)) {
				//Not a fixed drive
				//Log a message
				this.logMessage("HCVWA0222W",COLLECTOR_MESSAGE_CATALOG,
						"Unable to process the specified file: {0}. The file is located on a {1} drive and this collector does not support processing for this drive type.", new Object[] { new String(fileStr), new String(info[DRIVE_TYPE].substring(info[DRIVE_TYPE].indexOf('_')+1))});
					files.remove(file);
					file--;
					continue;
				}
			}
		}
		this.exit(this, "fileCheck(Vector files,HashMap partitionInfo)");
	}

}
