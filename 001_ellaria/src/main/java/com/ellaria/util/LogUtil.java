package com.ellaria.util;

import com.ellaria.installation.logging.SwLogger;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;

/**
 * Internal logging utility.
 * Following system properties are used for driving behavior of the logging.
 * tracedir, tracefile, tracelevel, tracebkptype, tracebkpnfiles, tracefilesize, tracepid.
 * 
 * <b>tracedir</b> : name of the directory to be used for logging.
 *     <p>
 *     The directory defined by com.ellaria.tracedir system property will be 
 *     used for logging when no trace file is set. If the property is not set,
 *     the temp directory is used.
 * </p>
 * <b>tracefile</b> : name of the file to be used for logging.<p>
 *     The file specified by com.ellaria.tracefile system property will be
 *     used for logging. 
 * </p>
 */
public class LogUtil  implements AutoCloseable {

  public static final String TRACEFILE_PROP = "com.ellaria.tracefile";
  public static final String TRACEDIR_PROP = "com.ellaria.tracedir";
  public static final String TRACE_LVLPROP = "com.ellaria.tracelevel";
  public static final String TRACE_BKPTYPEPROP = "com.ellaria.tracebkptype";
  public static final String TRACE_BKPNOPROP = "com.ellaria.tracebkpnfiles";
  public static final String TRACEFILESIZE_PROP = "com.ellaria.tracefilesize";
  public static final String TRACEPID_PROP = "com.ellaria.tracepid";

  /**
   * Alert, critical errors, etc. will be logged                  
   */
  public static final int ERROR = 1;
  /**
   * Log messages that indicate non-critical errors          
   */
  public static final int WARN = 2;
  /**
   * Info, warnings and errors will be logged
   */
  public static final int INFO   = 3; 
  /**
   * Debug, info, warnings and errors will be logged
   */
  public static final int DEBUG  = 6; 
  /**
   * All, including methods and arguments  
   */
  public static final int DETAIL = 8; 
  /**
   * All, including methods and arguments  
   */
  public static final int LOG_ALL = 9;

  /**
   * Instrumentation level.
   */
  public static final int LOG_INSTRUMENT = 10;

  /**
   * 20 * 1024 * 1024 = 20971520 bytes.
   */
  public static final long MAX_FILE_SIZE  = 20 * 1024 * 1024;

  /**
   * A PrintStream object to log debug messages.
   *  All debug calls are through this static object.
   */
  private static PrintStream debugPrintStreamM = null;

  private static String logfilePermM = "664"; 
  private static int maxUidLenM = -1; 
  private static boolean autoinitM = true; 
  private static boolean initializedM = false;
  private static LogUtil instanceM ;
  private BufferedWriter outstrmM = null;
  private long maxSizeM = MAX_FILE_SIZE, 
               currentSizeM = 0;
  private String logFileM = null;
  private boolean stdoutLogM = false; 
  private int lvlM = LOG_ALL;
  private String uidM = null;

  public static final String ALL_OPTS  = "m:f:";

  public static LogUtil instance() { return instanceM; }
  public String getUid() { return uidM; }
  public void setUid(String uid_) { uidM=uid_; }
  public static void setLogfilePerm_(String logfilePerm_){ logfilePermM=logfilePerm_; }
  public static String getLogfilePerm() {return logfilePermM; }
  public static void setMaxUidLen(int maxUidLen_) { maxUidLenM = maxUidLen_; }
  public static int  getMaxUidLen() { return maxUidLenM; }
  public static void setAutoinit_(boolean autoinit_) 
  {
    autoinitM = autoinit_;
  }
  public static boolean isAutoinit() {return autoinitM;}
  

  private LogUtil(String aLogName, String aUid, int aLvl, long aMaxFileSize, boolean aAppend) 
    throws IOException
  {
    initializeWriter(aLogName, aUid, aLvl, aMaxFileSize, aAppend);
  }

  private void initializeWriter(String aLogName, String aUid, int aLvl, 
                                long aMaxFileSize, boolean aAppend) 
    throws IOException
  {
    aLogName = aLogName.trim(); 
    BufferedWriter bw=null;


    File logFileObj = new File(aLogName);
    logFileM = logFileObj.getAbsolutePath();

    // "stdout" must match exactly after trimming. logFileM still holds the absolute path of a file
    // named stdout.
    if (stdoutLogM || "stdout".equals(aLogName)) 
    {
      stdoutLogM = true;
      bw = new BufferedWriter(new OutputStreamWriter(System.out,"utf-8")); 
    }
    else 
    {
      // An existing file above 90% of the maximum is rolled over before it is opened, so a restart
      // does not append to a nearly full file. With the 20 MiB default the threshold is 18874368
      // bytes. initAfterRename is false because this method opens the file itself right after, and
      // rollover relies on logFileM, which is set above.
      if (logFileObj.exists() && logFileObj.length() > aMaxFileSize * 0.9)
      {
        rollover(false);
      }

      logFileObj = new File(aLogName);
      boolean changePerm = false;
      if  (!logFileObj.exists())
      {
        changePerm = true;
      }

      bw=new BufferedWriter(new OutputStreamWriter(
                                new FileOutputStream(aLogName, aAppend), "utf-8")); 
    }
    outstrmM = bw;
    lvlM=aLvl;
    maxSizeM=aMaxFileSize;
    uidM=aUid;
    // A uid is generated only when none is passed: pid_millis when tracepid is set, else millis.
    // Truncation keeps the leading characters, e.g. "4711_1712345678901" cut to 6 gives "4711_1".
    if (uidM == null)
    {
      String pid=System.getProperty(TRACEPID_PROP);//Current pid
      if (pid != null)
      {
        String millisec = ""+System.currentTimeMillis();
        uidM = pid + "_" + millisec;
      }
      else
      {
        uidM = "" + System.currentTimeMillis();
      }
      if (maxUidLenM > 0)
      {
        if (uidM.length() > maxUidLenM)
        {
          uidM = uidM.substring(0,maxUidLenM);
        }
      }
    }
    // The starting size is read from the file, so appended runs keep counting toward maxSizeM. A
    // file that does not exist gives 0.
    currentSizeM = new File(aLogName).length();
  }

  public static LogUtil createLogUtil(String aLogName, String aUid, 
                                      int aLvl, long aMaxFileSize, boolean aAppend) 
    throws IOException
  {
    return new LogUtil(aLogName, aUid, aLvl, aMaxFileSize, aAppend);
  }

  public synchronized static int init(String logName)
  {
    return init(logName, true);
  }

  /**************************************************************************
  **initializes the file to log to, taking level and file size from the
  **system properties.
  **@param logName pathname of the log file, or "stdout".
  *************************************************************************/
  static int init(String logName, boolean append) {
    int level = LOG_ALL;
    try
    {
      // Any parse failure keeps LOG_ALL, so every level is logged.
      level = new Integer(System.getProperty(TRACE_LVLPROP, 
                                             ""+LOG_ALL).trim()).intValue();
    }
    catch(Exception e)
    {}

    long filesize = MAX_FILE_SIZE;
    try
    {
      // Parsed as an int, so a size above 2147483647 or a non-number falls back to MAX_FILE_SIZE.
      filesize = new Integer(System.getProperty(TRACEFILESIZE_PROP, 
                                                ""+MAX_FILE_SIZE).trim()).longValue();
    }
    catch(Exception e)
    {}

    return init(logName, null, level, filesize, append);
  }


  static int init(String aLogName, String aUid, int aLvl, long aMaxFileSize)
  {
    return init(aLogName,aUid,aLvl,aMaxFileSize,true);
  }
  static int init(String aLogName, String aUid, int aLvl, 
                  long aMaxFileSize, boolean aAppend) 
  {
    try
      {
        instanceM = new LogUtil(aLogName,aUid,aLvl,aMaxFileSize,aAppend);
        initializedM = true;
      }
    catch(IOException ioe)
      { 
        String err = "The logging system could not initialize. ";
        err += ioe.getMessage();
        System.out.println("Logging will be disabled for this execution: "+err);
        return -1;
      }
    return 0;
  }

  /**************************************************************************
  **initializes the file to log to from the system properties. Without a
  **trace file, a timestamped file in the trace directory is used.
  **************************************************************************/
  public static synchronized int init() {

    String filename = System.getProperty(TRACEFILE_PROP);
    if (filename==null || "".equals(filename)) {
      String dir = System.getProperty(TRACEDIR_PROP);
      if (dir==null || "".equals(dir)) {
        dir = GenUtil.tmpDir();
        if (!(new File(dir)).exists()) {
          String err = "The com.ellaria.tracedir property must be set";
          System.out.println("Logging will be disabled for this execution: "+err);
          // Marked initialized even on failure so that log() does not retry on every call.
          initializedM = true;
          return -1;
        }
      }
      dir = (new File(dir.trim())).getAbsolutePath();

      // A path ending in "." is cut back to the directory, e.g. "/w/." becomes "/w/" and then
      // "/w".
      if (dir.endsWith(".")) {
        dir = dir.substring(0,dir.length()-1);
      }
      if (dir.endsWith("/") || dir.endsWith("\\")) {
        dir = dir.substring(0,dir.length()-1);
      }
      // The name is log.yyyyMMddTHHmmss in local time, so inits in the same second share one file.
      filename = dir+File.separator+"log."+dateTimeStr();
    }
    int level = LOG_ALL;
    try 
      {
        level = new Integer(System.getProperty(TRACE_LVLPROP,""+LOG_ALL).trim()).intValue();
      }
    catch(Exception e)
      {}

    long filesize = MAX_FILE_SIZE;
    try 
      {
        filesize = new Integer(System.getProperty(TRACEFILESIZE_PROP, ""+MAX_FILE_SIZE).trim()).longValue();
      }
    catch(Exception e)
      {}

    // Set before init so that a failed initialization is not retried by log().
    initializedM = true;
    return init(filename,null,level,filesize);
  }

  /**
   * Returns the formatted log string (file, function, line no, tid, uid, text etc.)
   *
   * @param file  name of the file header to log calling the API. 
   * @param lineNo  line no of the file which is calling the API. 
   * @param func  name of the function having log call. 
   * @param lvl  level at which the message has to be logged. 
   * @param txt  message to be logged. 
   */
  public static String getFormattedString(String file, String lineNo, 
                                          String func, 
                                          int lvl, String txt) {
    String f = "";
    String l = "";
    String fun = "";
    if(file != null)
      {
        f = file;
      }
    if(lineNo != null)
      {
        l = lineNo;
      }
    if(func != null)
      {
        fun = func;
      }

    String level;
    if(lvl == ERROR)
      {
        level = "ERROR";
      }
    else if(lvl == WARN)
      {
        level = "WARN";
      }
    else if(lvl == INFO)
      {
        level = "INFO";
      }
    else if(lvl == DEBUG)
      {
        level = "DEBUG";
      }
    else
      {
        level = "DETAIL";
      }
    
    String uid = "";
    if(instanceM != null)
      {
        if(instanceM.uidM != null)
          {
            uid = instanceM.uidM;
          }
      }

    // The header and the text are on separate lines, and each entry ends with a newline.
    return "["+(new Date()).toString()+"] FILE:"+f+", FUNC:"+
      fun+", LINE:"+l+", UID:"+uid+", TRID:"+Thread.currentThread().getName()+", T:"+level+": \n" +
      txt+"\n";

  }


 /**************************************************************************
 * Logs input text to log file.
 * 
 * When logging is not initialized yet and auto-init is enabled, the
 * logging is initialized from the system properties first.
 *
 * @param file  name of the file header to log calling the API. 
 * @param lineNo  line no of the file which is calling the API. 
 * @param func  name of the function having log call. 
 * @param lvl  level at which the message has to be logged. 
 * @param txt  message to be logged. 
 **************************************************************************/
  public static void log( String file, String lineNo, String func, int lvl, String txt) {

    // With auto-init on, the first call initializes from system properties. init() sets
    // initializedM even when it fails, so this is attempted only once.
    if (!initializedM) {
      if (!(isAutoinit())) {
        return;
      } else {
        if (init()==-1) return;
      }
    }

    // Lower numbers are more severe. A message is written only if its level is at or below the
    // configured one, e.g. INFO (3) passes at DEBUG (6) but DETAIL (8) does not.
    if (instanceM==null || lvl>instanceM.lvlM) return;

    if (txt==null) {
      return;
    }

    // The stream is null when a rollover closed it and reopening failed.
    if (instanceM.outstrmM == null) {
      return;
    }
    try
      {
        
        String outText = getFormattedString(file, lineNo, func, lvl, txt);

        // The size check, write, flush and counter update run under one lock so that writers on
        // the same instance see a consistent size.
        synchronized (instanceM) 
        {

          if (!instanceM.stdoutLogM) 
          {
            // Size is counted in characters, not UTF-8 bytes, so a file holding multi-byte text
            // can grow past maxSizeM. Stdout output is never rolled over.
            if (outText.length()+instanceM.currentSizeM > instanceM.maxSizeM)
            {
              instanceM.rollover();
            }
          }

          // instanceM is read again here. After a rollover it is the new instance, so the text and
          // its size go to the fresh file.
          instanceM.outstrmM.write(outText);
          instanceM.outstrmM.flush();
          instanceM.currentSizeM += outText.length();
        }

      }
    catch(IOException e)
      {}

  }

  /**
   * Logs input text to log file.
   *
   * @param lvl  level at which the message has to be logged. 
   * @param txt    message to be logged. 
   *
   */
  public static void log(int lvl, String txt)
  {
    //Stack trace the logUtil call to find calling function.

    StringBuffer file = new StringBuffer();
    StringBuffer func = new StringBuffer();
    StringBuffer lineNum = new StringBuffer();

    // Frame 0 is lineFileAndFunc and frame 1 is this method, so the recorded location is the
    // caller of log(int, String).
    lineFileAndFunc(2, lineNum, file, func);
    log(file.toString(), lineNum.toString(), func.toString(), lvl, txt);
  }

  /**
   * Closes the debug log stream. 
   * All debug calls are through this static object.
   */
   public static void closeDebugLogStream()
   {
     if(debugPrintStreamM == null)
     {
       return;
     }
     // Closes whatever stream was set, including System.out if that was passed in.
     debugPrintStreamM.close();
     debugPrintStreamM=null;
   }

  /**
   * Sets the stream used for debug messages.
   */
   public static void setDebugLogStream(PrintStream aDebugPrintStream)
   {
     debugPrintStreamM = aDebugPrintStream;
   }
   
  /**
   * This is a convenience method. Writes the input text to
   * the debug log stream.
   * The extra function/file/line info is derived from the
   * stack trace.
   *
   * @param aMsg msg string to output to debug log file.
   */
  public static void logToDebug(String aMsg) 
  {
    if(debugPrintStreamM == null)
    {
      return;
    }

    //Stack trace the logUtil call to find calling function.

    StringBuffer file = new StringBuffer();
    StringBuffer func = new StringBuffer();
    StringBuffer lineNum = new StringBuffer();

    lineFileAndFunc(2, lineNum, file, func);
    String outText = getFormattedString(file.toString(), lineNum.toString(),
        func.toString(), DEBUG, aMsg); 

    try
    {
       // Written whether or not logging is initialized, and no level filter applies.
       debugPrintStreamM.write(outText.getBytes("utf-8"));
    }
    catch(UnsupportedEncodingException e)
    {
       e.printStackTrace();
    }
    catch(IOException e)
    {
       e.printStackTrace();
    }
  }

  /**
   * Closes the output stream of the log file.
   */
  @Override
  public void close()
      throws Exception 
  {
    if(outstrmM != null)
    {
      outstrmM.close();
    }
  }

  // Matches file names by prefix, case-insensitively on Windows (os() == 1).
  class PrefixFilter implements FilenameFilter
  {
    private String filter=null;
    public PrefixFilter(String f)
    {
      filter = f;
      if (GenUtil.os() == 1)
        filter = filter.toUpperCase();
    }
    @Override
    public boolean accept(File dir, String name)
    {
      if (GenUtil.os() == 1)
        name = name.toUpperCase();
      if (name.startsWith(filter)) return true;
      return false;
    }
  }

  protected void rollover() throws IOException
  {
    rollover(true);
  }

  protected void rollover(boolean initAfterRename) throws IOException
  {
    // The stream is closed before the rename and stays null until init reopens it.
    if (outstrmM!=null)
    {
      outstrmM.close();
      outstrmM=null;
    }
    String bkpNoStr = null;
    int bkpNo=0;
    String renameFileName = null;
    // Backup naming follows tracebkptype. TIMESTAMP keeps timestamped copies and prunes them.
    // NOBACKUP renames nothing, so the reopen with append false truncates the log. Any other value
    // is used as a suffix.
    String bkpProp= System.getProperty(TRACE_BKPTYPEPROP);
    if ("TIMESTAMP".equalsIgnoreCase(bkpProp))
    {
      // Only TIMESTAMP sets bkpNo (default 1), so old backups are pruned only in that mode.
      bkpNoStr = System.getProperty(TRACE_BKPNOPROP,"1");
      bkpNo = (new Integer(bkpNoStr)).intValue();
      // Two rollovers in the same second produce the same name, so an existing backup is deleted
      // first to keep the rename from colliding.
      renameFileName = logFileM+"."+dateTimeStr();
      File renameFile = new File(renameFileName);
      if (renameFile.exists())
      {
        boolean isDeleted = renameFile.delete();
        if (!isDeleted && null!=renameFile) SwLogger.severe("Unable to delete file:"+
            renameFile.getName());
      }
    }
    else if("NOBACKUP".equalsIgnoreCase(bkpProp))
      {
        // Implicitly there will be no need for archiving below.
        renameFileName = null;
      }
    else
    {
      // The suffix is appended as given, without adding a dot: ".old" gives log.old, "1" gives
      // log1.
      if (bkpProp==null || "".equals(bkpProp.trim())) renameFileName=logFileM+".bak";
      else renameFileName = logFileM+bkpProp.trim();
      // Remove the file.
      File renameFile = new File(renameFileName);
      if (renameFile.exists()) 
      {
        boolean isDeleted = renameFile.delete(); 
        if (!isDeleted && null!=renameFile) 
        {
          SwLogger.severe("Unable to delete file: " + renameFile.getName());
        }    
      }
    }
    if(renameFileName != null)
    {
      boolean isRenamed = (new File(logFileM)).renameTo(new File(renameFileName));
      if(!isRenamed) 
      {
        SwLogger.severe("Unable to rename file...");
      }
    }
    if(bkpNo > 0)
    {
      /* Find all names starting with the log file name followed by ".",
         and while there are more than bkpNo of them, delete the
         oldest one by lastModified().
      */
      File logFile = new File(logFileM);
      // The prefix ends with a dot, so only backups such as name.yyyyMMddTHHmmss match and the
      // live file does not. Example: with bkpNo 2 and three backups, the one with the oldest
      // lastModified is deleted.
      String prefix = logFile.getName()+".";
      File dir = logFile.getParentFile();
      File[] files = dir.listFiles(new PrefixFilter(prefix));
      if (files!=null)
      {
        // Each pass deletes the oldest match and lists again. A failed delete ends the loop, since
        // the count would never drop.
        while (files.length > bkpNo)
        {
          int indexDelete = 0;
          for (int i=1; i < files.length; i++)
          {
            if (files[indexDelete].lastModified() > files[i].lastModified()) indexDelete = i;
          }                    
          boolean isDeleted = files[indexDelete].delete();
          if (!isDeleted) 
          {
            SwLogger.severe("Unable to delete file:"+files[indexDelete].getName());         
            break;
          }
          files = dir.listFiles(new PrefixFilter(prefix));
        }
      }
    }
    if (initAfterRename)
    {
      // Reopens the same path with append false, so the new file starts empty, and carries over
      // uid, level and maximum size. This replaces instanceM. If it fails, instanceM keeps this
      // instance with a null stream and log() then drops every message.
      init(logFileM,instanceM.uidM, instanceM.lvlM, instanceM.maxSizeM, false);
    }
  }

  public static String getLogFileName()
  {
    if (instanceM==null) return null;
    return instanceM.logFileM;
  }

  public static int getLevel()
  {
    if (instanceM==null) return -1;
    return instanceM.lvlM;
  }

  public static long getMaxFileSize()
  {
    if (instanceM==null) return -1;
    return instanceM.maxSizeM;
  }

  public static void setMaxFileSize(long aMaxFileSize)
  {
    if (instanceM==null) return;
    instanceM.maxSizeM = aMaxFileSize;
  }

  public static String stackTraceToString(Throwable e) 
  {
    try 
    {
      StringWriter sw = new StringWriter();
      PrintWriter pw = new PrintWriter(sw);
      e.printStackTrace( pw );
      return sw.toString();
    } 
    catch (Exception ex) 
    {
      try 
      {
        // Fallback if printing the trace fails.
        return ""+e;
      } 
      catch (Exception e1) 
      {
          return null;
      }
    }
  }

  public static int nthIndexOf(String a_s, String a_find, int a_n, int a_from)
  {
    int f = 0, len = a_find.length();
    // n is zero-based, so 0 gives the first match. Matches do not overlap because the search
    // resumes after each one. Example: nthIndexOf("a.b.c", ".", 1, 0) returns 3. Returns -1 when
    // there are fewer matches.
    for (f = a_s.indexOf(a_find, f + a_from); 
         (0 < a_n) && (f != -1); 
         f = a_s.indexOf(a_find, f + len), a_n--);
    return f;
  }

  public static String getUID()
  {
    if (instanceM==null) return null;
    return instanceM.uidM;
  }

  public static void lineFileAndFunc(int a_stackDepth, StringBuffer line, 
                                     StringBuffer file, StringBuffer func)
  {
    Throwable t = new Throwable();
    StackTraceElement[] stackTrace = t.getStackTrace();
    // A JVM may omit stack frames, and an empty trace yields placeholder values.
    if (stackTrace.length==0)
    {
      line.append("0");
      file.append("notfound");
      func.append("notfound");
      return;
    }
    if (stackTrace.length==1)
    {
      StackTraceElement element = stackTrace[0];
      line.append(element.getLineNumber());
      func.append(element.getMethodName());
      file.append(element.getFileName());
      return;
    }

    // Index 2 is fixed. Frame 0 is this method, frame 1 its caller, and frame 2 the code that
    // called that caller, so this must be invoked from exactly one wrapper level deep.
    StackTraceElement element = stackTrace[2];
    line.append(element.getLineNumber());
    func.append(element.getMethodName());
    file.append(element.getFileName());
  }

  public static String dateTimeStr() {
    DecimalFormat df4 = new DecimalFormat("0000");
    DecimalFormat df2 = new DecimalFormat("00");
    Calendar calendar = new GregorianCalendar(); 
    // Calendar months are zero-based, hence +1. The result has 15 characters in the form
    // yyyyMMddTHHmmss.
    String time = df4.format(calendar.get(Calendar.YEAR))+
                  df2.format((calendar.get(Calendar.MONTH)+1))+
                  df2.format(calendar.get(Calendar.DAY_OF_MONTH))+
                  "T"+
                  df2.format(calendar.get(Calendar.HOUR_OF_DAY))+
                  df2.format(calendar.get(Calendar.MINUTE))+
                  df2.format(calendar.get(Calendar.SECOND));
    return time;
  }

  public static void Usage(String err) 
  {  
    if(err != null && !"".equals(err))
    {
      System.out.println(err);	
    }
    System.out.println("Usage: -m <msg>\n");
    System.out.println("    -m : <msg> The message to log. ");

    // Exits the JVM with status 1.
    System.exit(1); 
  }


   public static void main(String []args)
   {


     HashMap<String,String> arg_hash = SwGetopt.processCommandLineArg(args, ALL_OPTS);

     if(arg_hash.get("ERROR") != null)
     {		   
       Usage((String)(arg_hash.get("ERROR")));
     }

     String file = (String)(arg_hash.get("f"));
     if(file != null)
     {
       // Without -f, the first log call initializes from system properties.
       init(file);
     }

     String msg=(String)(arg_hash.get("m"));
     if(msg == null || "".equals(msg))
     {
       Usage("");
     }
     for (int i=0; i < 5; i++)
     {
       log(INFO,msg+i);
     }
     getLogFileName();
     log(INFO,msg);

   }

}
