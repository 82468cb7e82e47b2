/*
 * Each test builds a small machine of files in the working folder, runs FileAuditV1 on some
 * FILE_NAME values and checks the rows it returns or the warnings it writes to stderr. makeMachine
 * writes a drive table, an audit table (sacl.txt) and the files, then captures stderr.
 * removeMachine restores stderr and deletes the machine. run, rows and fileNames take the names to
 * a sorted list of the first column of the result rows.
 */
package win.any;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.jac.Message;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Runs the collector through the stand-in agent and the stand-in utilities of stubs/bin, on a
 * machine made in the working folder (surefire's target/machine): C: is fixed NTFS, D: fixed
 * FAT32, E: a CD-ROM.
 */
public class FileAuditV1Test {

	/**
	 * The top-level names the tests create, including the batch files under C:, which
	 * removeMachine deletes recursively.
	 */
	private static final String[] MACHINE = {"drives.txt", "sacl.txt", "C:", "D:"};

	/**
	 * The real stderr, kept so that removeMachine can put it back after makeMachine redirects it.
	 */
	private final PrintStream stderr = System.err;
	/**
	 * Collects what the collector logs, for assertLogged to search.
	 */
	private final ByteArrayOutputStream warnings = new ByteArrayOutputStream();

	@Before
	public void makeMachine() throws IOException {
		// One drive a line, with its type and file system separated by '~'.
		write("drives.txt", "C:/~DRIVE_FIXED~NTFS\nD:/~DRIVE_FIXED~FAT32\nE:/~DRIVE_CDROM~CDFS\n");
		write("C:/data/a.txt", "a");
		write("C:/data/b.txt", "b");
		write("C:/data/sub/c.log", "c");
		write("D:/d.txt", "d");
		// Each line is path|account|flags, and a path may have several lines. Folder paths end in
		// '/' and come back as rows of their own under a wildcard.
		write("sacl.txt",
			"C:/data/|U:Everyone|ff\n"
			+ "C:/data/a.txt|U:Administrators|tfxt\n"
			+ "C:/data/a.txt|U:Everyone|t\n"
			+ "C:/data/b.txt|U:SYSTEM|ft\n"
			+ "C:/data/sub/|U:Everyone|f\n"
			+ "C:/data/sub/c.log|U:Everyone|t\n");
		// Autoflush makes each logged line reach warnings at once.
		System.setErr(new PrintStream(warnings, true));
	}

	@After
	public void removeMachine() throws IOException {
		System.setErr(stderr);
		for (String name : MACHINE) {
			if (Files.exists(Paths.get(name))) {
				try (Stream<Path> paths = Files.walk(Paths.get(name))) {
					// Reverse order puts children before their parents, so each folder is already
					// empty when it is deleted.
					paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
				}
			}
		}
	}

	@Test
	public void auditsNamedFilesOneRowForEachEntry() {
		Message[] result = run("C:/data/a.txt");
		Object[] columns = (Object[]) result[0].getDataVector().firstElement();
		assertEquals(29, columns.length);
		assertEquals(Arrays.asList("FILE_NAME", "FILE_EXISTS", "USER_NAME", "FILE_EXECUTE_SUCCESS"),
			Arrays.asList(columns).subList(0, 4));
		assertEquals("WRITE_OWNER_FAILURE", columns[28]);
		// One row for each of a.txt's two lines in sacl.txt, after the header row.
		List<Object[]> rows = rows(result);
		assertEquals(2, rows.size());
		assertArrayEquals(new Object[] {"C:/data/a.txt", (short) 1, "Administrators",
			(short) 1, (short) 0, (short) 0, (short) 1}, Arrays.copyOf(rows.get(0), 7));
		assertEquals("Everyone", rows.get(1)[2]);
		assertEquals((short) 1, rows.get(1)[3]);
		// A column the entry leaves unset is null, not 0 as in the first row.
		assertNull(rows.get(1)[4]);
		assertNull(rows.get(1)[28]);
	}

	@Test
	public void filesThatCannotBeAuditedAreReportedOrDropped() {
		// The missing and FAT32 files still get a row with no user. The CD-ROM and unknown-drive
		// files are only logged.
		List<Object[]> rows = rows(run("C:/data/missing.txt", "D:/d.txt", "E:/e.txt", "Q:/q.txt"));
		assertEquals(2, rows.size());
		assertArrayEquals(new Object[] {"C:/data/missing.txt", (short) 0, null},
			Arrays.copyOf(rows.get(0), 3));
		assertArrayEquals(new Object[] {"D:/d.txt", (short) 1, null}, Arrays.copyOf(rows.get(1), 3));
		assertLogged("HCVHC0011W File C:/data/missing.txt does not exist.");
		assertLogged("HCVWA0223W File D:/d.txt is located on a FAT32 file system");
		assertLogged("HCVWA0222W Unable to process the specified file: E:/e.txt. The file is located on a CDROM drive");
		assertLogged("HCVHC0042W The Q:/q.txt file");

		// When no name can be audited, the result is this error instead of an empty table.
		assertEquals("HCVHC0008E", run("E:/e.txt", "Q:/q.txt")[0].getId());
	}

	@Test
	public void wildcardsExpandToTheirMatches() {
		// a.txt appears twice because it has two entries. In the second run *.TXT matches
		// lowercase names, and z*, which matches nothing, still yields a row under its own
		// pattern.
		assertEquals(Arrays.asList("C:/data/", "C:/data/a.txt", "C:/data/a.txt", "C:/data/b.txt",
			"C:/data/sub/", "C:/data/sub/c.log"), fileNames(run("C:/data/*")));
		// The second pattern adds nothing new; the third must not be skipped for it.
		assertEquals(Arrays.asList("C:/data/a.txt", "C:/data/a.txt", "C:/data/b.txt",
			"C:/data/sub/c.log", "C:/data/z*"),
			fileNames(run("C:/data/*.TXT", "C:/data/a*", "C:/data/sub/c*", "C:/data/z*")));
	}

	@Test
	public void environmentVariablesAreExpanded() {
		// Passes only if audit_root expands to C:/data. The unknown variable drops its name and is
		// logged.
		assertEquals(Arrays.asList("C:/data/b.txt"),
			fileNames(run("%audit_root%/b.txt", "%NO_SUCH_VARIABLE%/a.txt")));
		assertLogged("HCVHC0038W An unknown environment variable, NO_SUCH_VARIABLE, was found");
	}

	@Test
	public void perFileErrorsAddNoRowAndAreLogged() throws IOException {
		write("C:/data/e.txt", "e");
		// The appended lines give e.txt and b.txt error entries instead of accounts.
		Files.write(Paths.get("sacl.txt"),
			"C:/data/e.txt|E:513\nC:/data/e.txt|E:502\nC:/data/b.txt|E:3\n".getBytes(), StandardOpenOption.APPEND);
		// b.txt keeps the one row from its earlier entry. Its error entry adds nothing.
		assertEquals(Arrays.asList("C:/data/b.txt"), fileNames(run("C:/data/e.txt", "C:/data/b.txt")));
		assertLogged("HCVHC0041W An error occurred during the LookupAccountSid() API call in the "
			+ "FileAudit.exe executable file. The file being processed was C:/data/e.txt. The error code returned was: 5.");
		assertLogged("HCVHC0051W A memory allocation error occurred in the FileAudit.exe executable "
			+ "file. The file being processed was: C:/data/e.txt.");
		assertLogged("HCVWA0220W Incorrect Security Identifier (SID) encountered while obtaining "
			+ "the file audit settings for file C:/data/b.txt.");
	}

	@Test
	public void missingParameterIsAnError() {
		assertEquals("HCVHC0008E", run()[0].getId());
		// Blank and whitespace-only names count as no name.
		Message blank = run("", "  ")[0];
		assertEquals("HCVHC0008E", blank.getId());
		assertEquals("Required parameter FILE_NAME is missing.", blank.getText());
	}

	@Test
	public void longCommandLinesGoInBatches() throws IOException {
		List<String> names = new ArrayList<>();
		StringBuilder sacl = new StringBuilder();
		char[] padding = new char[200];
		Arrays.fill(padding, 'x');
		// 200 names of over 200 characters each, more than 40,000 characters in all.
		for (int i = 0; i < 200; i++) {
			String name = "C:/batch/" + i + new String(padding);
			write(name, "");
			names.add(name);
			sacl.append(name).append("|U:Everyone|t\n");
		}
		Files.write(Paths.get("sacl.txt"), sacl.toString().getBytes(), StandardOpenOption.APPEND);
		List<String> audited = fileNames(run(names.toArray(new String[0])));
		// Sorting both lists makes the check independent of batch order.
		Collections.sort(names);
		assertEquals(names, audited);
	}

	@Test
	public void noDriveTableIsAnError() throws IOException {
		// Without the drive table the whole run fails.
		Files.delete(Paths.get("drives.txt"));
		assertEquals("HCVHC0013E", run("C:/data/a.txt")[0].getId());
	}

	private Message[] run(String... names) {
		FileAuditV1 collector = new FileAuditV1();
		collector.setParameterValues("FILE_NAME", new Vector(Arrays.asList(names)));
		return collector.executeV2();
	}

	private static List<Object[]> rows(Message[] result) {
		// Fails with the error's text when the result is an error. The sublist drops the header
		// row of column names.
		assertNull("no error: " + result[0].getText(), result[0].getId());
		List<Object[]> rows = new ArrayList<>(result[0].getDataVector());
		return rows.subList(1, rows.size());
	}

	private static List<String> fileNames(Message[] result) {
		List<String> names = new ArrayList<>();
		for (Object[] row : rows(result)) {
			names.add((String) row[0]);
		}
		// Sorted, so the tests don't depend on row order.
		Collections.sort(names);
		return names;
	}

	private void assertLogged(String text) {
		assertTrue(warnings.toString(), warnings.toString().contains(text));
	}

	private static void write(String name, String text) throws IOException {
		Path path = Paths.get(name);
		// A bare name such as drives.txt has no parent to create.
		if (path.getParent() != null) {
			Files.createDirectories(path.getParent());
		}
		Files.write(path, text.getBytes());
	}
}
