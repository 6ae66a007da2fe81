/*
 * Runs a list of installer system tests, renders their results as an HTML table and writes it to a
 * report file as UTF-8. runTests first calls every test's own runTests. createReport then walks
 * each test's numbered sub-tests and reads name, recommended and actual values, the result and
 * failure details through the Test interface. createReport also sets mFailures and mBlocking, so
 * anyFailures and anyBlocking mean something only after runTests has returned. The title, headings
 * and failure labels are resolved through the CustomAction given to the constructor.
 */
package com.ellaria.lite.installer.test;

import com.ellaria.installation.base.CustomAction;
import com.ellaria.installation.logging.InstallationLog;
import com.ellaria.installation.systemtest.Test;
import com.ellaria.lite.installer.action.LiteScriptExecutionAction;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.Iterator;
import java.util.List;

public class LiteSystemTest
{
    
    private static final String REPORT_TITLE     = "systemTest.report.title";
    private static final String REPORT_HEADING_1  = "systemTest.heading.test";
    private static final String REPORT_HEADING_2  = "systemTest.heading.recommended";
    private static final String REPORT_HEADING_3  = "systemTest.heading.actual";
    private static final String REPORT_HEADING_4  = "systemTest.heading.result";

    
    /**
     * These display names are matched case-insensitively after trimming. OS version is reformatted
     * in the report, and every other name in this group is left out of it.
     */
    public static  String CHECKHOST_OS_VERSION  = "OS version";
    public static  String CHECKHOST_LOCAL_TIME  = "Local time zone";    
    public static  String CHECKHOST_OS_LANGUAGE  = "OS language";
    
    public static  String CHECKHOST_SYSTEMCHECK  = "System info";
    public static  String CHECKHOST_CPU_SPEED  = "CPU speed";
    public static  String CHECKHOST_CPU_TYPE  = "CPU type";
    public static  String CHECKHOST_OS_PATCH_LEVEL  = "OS patch level";
    public static  String CHECKHOST_WIN_HOTFIXES  = "Windows hotfixes";
    public static  String CHECKHOST_UPTIME  = "uptime";
    
     
    private final CustomAction mAction;
    private final List<Test> mTests;
    /**
     * Set true by createReport on the first failed sub-test; only the constructor sets it false,
     * so a later runTests call keeps an earlier failure.
     */
    private boolean mFailures;
    /**
     * Set true only when a failed sub-test reports isBlocking; a blocking test that passes does
     * not set it.
     */
    private boolean mBlocking;
    private final String mReportFile;

    
    public LiteSystemTest(List<Test> pTests,
              CustomAction pAction,String pReportFile)
    {       
        mTests = pTests;
        mFailures = false;
        mBlocking = false;
        mAction = pAction;
        mReportFile = pReportFile;
    }
    
    public boolean anyFailures()
    {
        return mFailures;
    }    
    
    public boolean anyBlocking()
    {
        return mBlocking;
    }    
    
    public void runTests()
    {
        InstallationLog.debug("Preparing to run " + mTests.size() + " tests");
        Iterator<Test> i = mTests.iterator();
        while(i.hasNext())
        {
            final Test t = i.next();
            InstallationLog.debug("Running test " + t.getClass().getName());
            // All tests run before the report is built, because createReport reads results that
            // each test fills in only during its own runTests.
            t.runTests();            
        }
        
        StringBuffer reportBuffer = createReport();
                
        // mkdirs also returns false when the folder already exists, so the error is logged only if
        // the parent is still not a directory. Writing is attempted either way.
        boolean madeDirs = new File(mReportFile).getParentFile().mkdirs();
        if (!madeDirs && !new File(mReportFile).getParentFile().isDirectory())
        {
            InstallationLog.error("Failed to create Dir");
        }
        
        BufferedWriter out = null;
        
        try
        {
            // Opening the stream replaces any earlier report at this path. A write failure is
            // logged and not rethrown, so runTests still returns normally and the failure flags
            // stay set.
            out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(mReportFile), "utf-8"));
            out.write(reportBuffer.toString());
             
            out.flush();
            try
            {
                // A failure on close, after the flush has succeeded, is ignored.
                out.close();
            }
            catch (Exception x)
            {
            }
        }
        catch (Exception x)
        {
            InstallationLog.error("Failed to write system test report");
            InstallationLog.debug(x);    
        }
        
    }  
    
    /**
     * Builds the header row, then one row per shown sub-test with the columns test, recommended,
     * actual and result. Failure explanations collect separately in details and are appended after
     * the table only if some sub-test failed.
     */
    private StringBuffer createReport()
    {
      
        String title = mAction.resolveApplicationMessage(REPORT_TITLE);
        StringBuffer b = new StringBuffer("<html><head></head><body fgcolor=\"black\" bgcolor=\"white\"><font face=\"Arial, Helvetica, San Serif\" color=\"#000000\" size=\"+1\"><b>").append(title).append("</b></font>");
        b.append("<font face=\"Arial, Helvetica, San Serif\" color=\"#000000\">");
        b.append("<br>");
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
        while(i.hasNext())
        {            
            final Test test = i.next();            
            // numberOfTests is evaluated on each pass, and each index j goes back to the same
            // test's getters.
            for (int j = 0; j < test.numberOfTests();j++)
            {
            	// The trimmed name is used only for matching; the row itself shows the untrimmed
            	// name.
            	String displayNameTrimmed = test.getDisplayName(j).trim();
            	
            	//Do not write these test names to the report
            	if (!CHECKHOST_SYSTEMCHECK.equalsIgnoreCase(displayNameTrimmed) &&
                    !CHECKHOST_CPU_SPEED.equalsIgnoreCase(displayNameTrimmed) &&
                    !CHECKHOST_CPU_TYPE.equalsIgnoreCase(displayNameTrimmed) &&
                    !CHECKHOST_OS_PATCH_LEVEL.equalsIgnoreCase(displayNameTrimmed) &&
                    !CHECKHOST_WIN_HOTFIXES.equalsIgnoreCase(displayNameTrimmed) &&
                    !CHECKHOST_UPTIME.equalsIgnoreCase(displayNameTrimmed) &&
                    !CHECKHOST_LOCAL_TIME.equalsIgnoreCase(displayNameTrimmed) &&
                    !CHECKHOST_OS_LANGUAGE.equalsIgnoreCase(displayNameTrimmed))
                {
	                b.append("<tr>");
	                b.append("<td valign=\"top\">");
	                b.append(test.getDisplayName(j));
	                b.append("</td>");
	                
	                b.append("<td valign=\"top\">");
	                if (CHECKHOST_OS_VERSION.equalsIgnoreCase(displayNameTrimmed))
	                {
	                	// A null recommended value becomes empty, and '|' separators become
	                	// commas, so "Windows 7|Windows 10" shows as "Windows 7, Windows 10".
	                	String osVer = test.getRecommended(j);
	                	InstallationLog.info("Test osVer = " + osVer);
	                	//Separate the recommended versions with commas instead of '|'
	                	if (osVer == null)
	                		osVer = "";
	                	osVer = osVer.trim().replaceAll("\\|", ", ");
	                	InstallationLog.info("Test trim  osVer = " + osVer);
	                    b.append(osVer);
	                }
	                else
	                {                
	                	b.append(test.getRecommended(j));
	                }
	                b.append("</td>");
	                b.append("<td valign=\"top\">");
	                // The bitness label comes from the platform name, not from the test: only
	                // "win64" gives 64 bit, and any other name gives 32 bit.
	                if (CHECKHOST_OS_VERSION.equalsIgnoreCase(displayNameTrimmed))                
	                {               
	                	//Append "32 bit" or "64 bit"
	                	if ("win64".equals(LiteScriptExecutionAction.getWindowsPlatformName()))
	                	{
	                		b.append(test.getActual(j) + " 64 bit");
	                	}
	                	else
	                	{
	                		b.append(test.getActual(j) + " 32 bit");
	                	}
	                }
	                else
	                {
	                	b.append(test.getActual(j));
	                }
	                b.append("</td>");
	                b.append("<td valign=\"top\">");
	                if (test.isSuccessful(j))
	                {
	                	InstallationLog.info("Test '" + test.getDisplayName(j) + "' passed");
	                    b.append("OK");
	                }
	                else
	                {
	                	InstallationLog.info("Test '" + test.getDisplayName(j) + "' failed");
	                    // Looks up a per-test label under systemTest.<name>.failed, for example
	                    // systemTest.Java.failed. A null result, or the key echoed back, counts as
	                    // unresolved and falls back to systemTest.failed, then to the literal
	                    // "test failed".
	                    String failedStr = mAction.resolveApplicationMessage("systemTest." + test.getDisplayName(j) + ".failed");
	                    if (failedStr == null || failedStr.equals("systemTest." + test.getDisplayName(j) + ".failed"))
	                    {
	                        failedStr = mAction.resolveApplicationMessage("systemTest.failed");
	                        if (failedStr == null)
	                            failedStr = "test failed";
	                    }    
	                    mFailures = true;
	                    // Each failure adds a bold line with the name and label, followed by the
	                    // test's getDetails HTML inserted as it is.
	                    details.append("<font face=\"Arial, Helvetica, San Serif\" color=\"#000000\"><b>").append(
	                            test.getDisplayName(j)).append(" ").append(failedStr).append("</b></font><br>").append(
	                            test.getDetails(j)).append("<p>");
	                    // Only failing sub-tests are labelled Blocking or Warning; a pass shows OK
	                    // regardless of isBlocking.
	                    if (test.isBlocking(j))
	                    {
	                        mBlocking = true;
	                        b.append("Blocking");
	                    }
	                    else
	                    {
	                        b.append("Warning");
	                    }    
	                }
	                b.append("</td>");
	                b.append("</tr>");
                }
            }
        }
        b.append("</table><br><hr><br>");
        if (mFailures)
            b.append(details);
        
        return b;
    }
  
}
