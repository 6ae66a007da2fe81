/*
 * Runs every given Test, turns their per-check results into an HTML report table and writes it to
 * the path given at construction. runTests first calls each Test's own runTests, then createReport
 * walks each Test by check index, adding one row per check and collecting failure details that
 * follow the table. createReport also sets mFailures and mBlocking, so anyFailures and anyBlocking
 * are meaningful only after runTests. All headings and result messages are looked up through the
 * CustomAction.
 */
package com.ellaria.installation.systemtest;

import com.ellaria.installation.base.CustomAction;
import com.ellaria.installation.logging.InstallationLog;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class SystemTest {
	/**
	 * Lowercased with the English locale so the "win" substring check in runTests does not depend
	 * on the default locale's case rules.
	 */
	private static final String OS = System.getProperty("os.name").toLowerCase(Locale.ENGLISH);
	
	
	/**
	 * Message keys for the report title and the four column headings, in column order: test,
	 * recommended, actual, result.
	 */
	private static final String REPORT_TITLE     = "systemTest.report.title";
	private static final String REPORT_HEADING_1 = "systemTest.heading.test";
	private static final String REPORT_HEADING_2 = "systemTest.heading.recommended";
	private static final String REPORT_HEADING_3 = "systemTest.heading.actual";
	private static final String REPORT_HEADING_4 = "systemTest.heading.result";
	
	private CustomAction mAction;
	private List<Test> mTests;
	/**
	 * Set by createReport when any check fails and never cleared after construction, so a second
	 * run keeps earlier failures.
	 */
	private boolean mFailures;
	/**
	 * Set only for a failing check that also reports isBlocking, so it implies mFailures.
	 */
	private boolean mBlocking;
	private String  mReportFile;
	
	public SystemTest(List<Test> pTests, CustomAction pAction, String pReportFile) {
		mTests    = pTests;
		mFailures = false;
		mBlocking = false;
		mAction   = pAction;
		mReportFile = pReportFile;
	}
	
	public boolean anyFailures() {
		return mFailures;
	}
	
	public boolean anyBlocking() {
		return mBlocking;
	}
	
	public void runTests() {
		InstallationLog.debug("Preparing to run " + mTests.size() + " tests");
		for (Test t: mTests) {
			InstallationLog.debug("Running test " + t.getClass().getName());
			t.runTests();
		}
		// Built only after all Tests have run, because createReport reads their results and sets
		// the failure flags.
		StringBuffer reportBuffer = createReport();
		File reportFile = new File(mReportFile);
		// The report path needs a parent directory part, since getParentFile returns null for a
		// bare file name; mkdirs creates any missing directories.
		reportFile.getParentFile().mkdirs();
		BufferedWriter out = null;
		try {
			out = new BufferedWriter(new FileWriter(reportFile));
			out.write(reportBuffer.toString());
			out.flush();
			// Closed before permissions are changed; close errors are ignored because the content
			// is already flushed.
			try { out.close(); } catch (Exception e) { }
	        
	        // On Windows only the read and write flags are set. Elsewhere the report becomes owner
	        // read/write only, and if that throws IOException the File flags are set instead.
	        if (OS.indexOf("win") >= 0) {
	            reportFile.setReadable(true);
	            reportFile.setWritable(true);
	        } else {
	            Set<PosixFilePermission> perms=new HashSet<PosixFilePermission>();
	            perms.add(PosixFilePermission.OWNER_READ);
	            perms.add(PosixFilePermission.OWNER_WRITE);
	            try {
	                Files.setPosixFilePermissions(reportFile.toPath(), perms);
	            } catch (IOException e) {
	                e.printStackTrace();
	                reportFile.setReadable(true);
	                reportFile.setWritable(true);
	                reportFile.setExecutable(false);
	            }
	        }
        } catch (Exception e) {
			// Write failures are logged, not rethrown, so the caller sees the failure flags even
			// if no report file exists.
			InstallationLog.error("Failed to write system test report");
			InstallationLog.debug(e);
		}
	}
	
	/**
	 * The HTML is one buffer: the heading row, one row per check across all Tests, then the
	 * failure details after a rule. Names, values and details are appended as they are, without
	 * escaping.
	 */
	private StringBuffer createReport() {
		String title = mAction.resolveApplicationMessage(REPORT_TITLE);
		StringBuffer b = new StringBuffer("<html><head></head><body fgcolor=\"black\" bgcolor=\"white\"><font face=\"Arial, Helvetica, San Serif\" color=\"#000000\" size=\"+1\"><b>").append(title).append("</b></font><font face=\"Arial, Helvetica, San Serif\" color=\"#000000\"><br>");
		b.append("<table width=\"100%\" border=\"0\">");
		b.append("<tr>");
		b.append("<td valign=\"top\">");
		b.append("<b>").append(mAction.resolveApplicationMessage(REPORT_HEADING_1)).append("</b>");
		b.append("</td>");
		b.append("<td valign=\"top\">");
		b.append("<b>").append(mAction.resolveApplicationMessage(REPORT_HEADING_2)).append("</b>");
		b.append("</td>");
		b.append("<td valign=\"top\">");
		b.append("<b>").append(mAction.resolveApplicationMessage(REPORT_HEADING_3)).append("</b>");
		b.append("</td>");
		b.append("<td valign=\"top\">");
		b.append("<b>").append(mAction.resolveApplicationMessage(REPORT_HEADING_4)).append("</b>");
		b.append("</td>");
		b.append("</tr>");
		StringBuffer details = new StringBuffer();
		Iterator<Test> i = mTests.iterator();
		while (i.hasNext()) {
			Test test = i.next();
			// Index j runs from 0 to numberOfTests()-1 and is passed to every getter, so a Test
			// with zero checks adds no rows.
			for (int j=0; j<test.numberOfTests(); j++) {
				b.append("<tr>");
				b.append("<td valign=\"top\">");
				b.append(test.getDisplayName(j));
				b.append("</td>");
				b.append("<td valign=\"top\">");
				b.append(test.getRecommended(j));
				b.append("</td>");
				b.append("<td valign=\"top\">");
				b.append(test.getActual(j));
				b.append("</td>");
				b.append("<td valign=\"top\">");
				if (test.isSuccessful(j)) {
					// The lookup treats a returned value equal to the key, ignoring case, as "no
					// message". For display name "Memory" it tries "systemTest.Memory.passed",
					// then "systemTest.passed", then the literal "Memory test passed". The text is
					// only logged; the cell shows "OK".
					String passedKey = "systemTest." + test.getDisplayName(j) + ".passed";
					String passedStr = mAction.resolveApplicationMessage(passedKey);
					if (passedKey.equalsIgnoreCase(passedStr)) {
						passedStr = mAction.resolveApplicationMessage("systemTest.passed");
						if ("systemTest.passed".equalsIgnoreCase(passedStr)) {
							passedStr = test.getDisplayName(j) + " test passed";
						}
					}
					InstallationLog.info(passedStr);
					b.append("OK");
				} else {
					// Same three-step fallback, ending in "<name> test failed"; this text also
					// heads the check's entry in the details section.
					String failedKey = "systemTest." + test.getDisplayName(j) + ".failed";
					String failedStr = mAction.resolveApplicationMessage(failedKey);
					if (failedKey.equalsIgnoreCase(failedStr)) {
						failedStr = mAction.resolveApplicationMessage("systemTest.failed");
						if ("systemTest.failed".equalsIgnoreCase(failedStr)) {
							failedStr = test.getDisplayName(j) + " test failed";
						}
					}
					InstallationLog.info(failedStr);
					mFailures = true;
					details.append("<font face=\"Arial, Helvetica, San Serif\" color=\"#000000\"><b>" + failedStr + "</b></font><br>").append(test.getDetails(j)).append("<p>");
					// The result cell reads "Blocking" or "Warning"; only the first sets
					// mBlocking.
					if (test.isBlocking(j)) {
						mBlocking = true;
						b.append("Blocking");
					} else {
						b.append("Warning");
					}
				}
				b.append("</td>");
				b.append("</tr>");
			}
		}
		
		b.append("</table><br><hr><br>");
		// Details are appended only when mFailures is set.
		if (mFailures) b.append(details);
		return b;
	}
	

}
