/*
 * Keeps one shared logger instance that writes formatted trace entries as UTF-8 to a file or to
 * stdout, with names, level, size limit and backup policy taken from system properties. init() and
 * its overloads build the instance, and log() creates it lazily on first use when auto init is on.
 * log() drops entries above the configured level, formats the rest with getFormattedString, and
 * then rolls the file over, writes, flushes and counts, all while holding the instance's lock.
 * rollover renames or prunes backups and then calls init again, which replaces instanceM with a
 * new instance on a truncated file. lineFileAndFunc reads the caller's file, method and line from
 * a fresh stack trace.
 */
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
 * Logging utility class.
 * com.ellaria.tracefile property can be used to specify an output file.
 *
 */
public class LogUtil {
	public static final String TRACEFILE_PROP="com.ellaria.tracefile";	//if this property is defined tracing will be done to this file.
	public static final String TRACEDIR_PROP = "com.ellaria.tracedir";	//directory for trace file. Used only if TRACEFILE is not given.
	public static final String TRACE_LVLPROP = "com.ellaria.tracelevel";	//verbosity level of trace file. 
	public static final String TRACE_BKPTYPEPROP = "com.ellaria.tracebkptype";	//backup type on rollover: TIMESTAMP, NOBACKUP or a suffix for the backup file.
	public static final String TRACE_BKPNOPROP = "com.ellaria.tracebkpnfiles";	//max number of backup files kept for TIMESTAMP backups.
	public static final String TRACEFILESIZE_PROP = "com.ellaria.tracefilesize";	//when the file size exceeds this number of bytes, roll to next version.
	/**
	 * The property's own value is what gets put in front of the uid; no process id is looked up.
	 */
	public static final String TRACEPID_PROP = "com.ellaria.tracepid";  //if this property is defined then the uid will be prefixed with the process id
	/**
	 * Lower numbers are more severe, because log writes an entry only when its level is at most
	 * the configured level. The default LOG_ALL (9) therefore lets ERROR through LOG_ALL pass but
	 * blocks LOG_INSTRUMENT (10).
	 */
	public static final int ERROR=1;
	public static final int WARN=2;
	public static final int INFO=3;
	public static final int DEBUG=6;
	public static final int DETAIL=8;
	public static final int LOG_ALL=9;
	public static final int LOG_INSTRUMENT=10;

	/**
	 * 20*1024*1024 = 20971520 bytes, used when the size property is missing or can't be parsed.
	 */
	public static final long MAX_FILE_SIZE=20*1024*1024;	//20M

	// Optional stream for debug messages.
	private static PrintStream debugPrintStreamM=null;
	
	private static String logfilePermM = "664";

	/**
	 * -1, or any value of zero or less, means no limit. When it is positive, only a generated uid
	 * is cut to this length, never one passed in.
	 */
	private static int maxUidLenM = -1;
 
	// If this flag is set, auto init will be done. 
	private static boolean autoinitM = true;
	
	/**
	 * init() sets this even when it fails, so log does not retry initialization on every call. The
	 * single-file init overloads set it only on success.
	 */
	private static boolean initializedM=false;

	/**
	 * Replaced by every init call, including the re-init at the end of rollover, so callers should
	 * not keep an old reference.
	 */
	private static LogUtil instanceM;

	private BufferedWriter outstrmM = null;	//output destination
	/**
	 * Starts at the file's byte length and then grows by String.length() of each entry, so it
	 * counts chars and not encoded bytes.
	 */
	private long currentSizeM=0;	//size of current output file.
	private long maxSizeM = MAX_FILE_SIZE;	//max size allowed to an output file.
	private String logFileM=null;	//full path of the file we are logging to.
	/**
	 * When true, log never rolls over.
	 */
	private boolean stdoutLogM=false;
	private int lvlM = LOG_ALL;	//default logging level
	private String uidM=null;	//a uid for this run.
	/**
	 * Options for main: -m gives the message and -f the log file.
	 */
	public static final String ALL_OPTS="m:f:";
 
	private LogUtil(String aLogName, 
		          String aUid,
		          int aLvl,
		          long aMaxFileSize,
		          boolean aAppend) throws IOException {
        aLogName=aLogName.trim();
        BufferedWriter bw = null;
        File logFileObj = new File(aLogName);
        logFileM=logFileObj.getAbsolutePath();
		// stdoutLogM is still false on a fresh instance, so only the name "stdout" picks console
		// output here.
		if (!stdoutLogM && !"stdout".equals(aLogName)) {
			// A file already above 90% of the limit is rolled over before it is opened. With the
			// default limit that means over 18874368 bytes. logFileM must already be set, because
			// rollover renames that path, and false stops rollover from re-initializing
			// mid-construction.
			if( logFileObj.exists() && logFileObj.length() > aMaxFileSize*0.90) {	
					rollover(false);
			}
			
			logFileObj= new File(aLogName);
			boolean changePerm = false;
			if (!logFileObj.exists()) 
				changePerm = true;
				
			// Append mode keeps existing content; false truncates the file.
			bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(aLogName, aAppend), "utf-8"));
		}
	    else {
		       stdoutLogM=true;
			   bw = new BufferedWriter(new OutputStreamWriter(System.out, "utf-8"));
		}
		outstrmM = bw;
		lvlM=aLvl;
		maxSizeM=aMaxFileSize;
		uidM=aUid;

		// A generated uid is "<property value>_<millis>" or just the millis. With maxUidLen 6 and
		// property "4711", it becomes "4711_1".
		if (uidM==null) {
			String pid = System.getProperty(TRACEPID_PROP);
			if (pid != null) {
				String millisec = "" + System.currentTimeMillis();
				uidM = pid + "_" + millisec;
			}
			else {
					uidM=""+System.currentTimeMillis();
			}
			if (maxUidLenM > 0 && uidM.length() > maxUidLenM) {
				uidM = uidM.substring(0, maxUidLenM);
			}
		}
		// Counting from the existing length makes appended entries count toward the same limit.
		currentSizeM=new File(aLogName).length();
	}
	/**
	 * Null until some init succeeds.
	 */
	public static LogUtil instance() {
		return instanceM;
	}
	
	/**
	 * Uid of this process.
	 */
	public String getUid() {
		return uidM;
	}
	public void setUid(String uid_) {
		uidM = uid_;
	}
	public static void setLogfilePerm_(String logfilePerm_) {
		logfilePermM = logfilePerm_;
	}
	public static String getLogfilePerm() {
		return logfilePermM;
	}

	public static void setMaxUidLen(int maxUidLen_) {
		maxUidLenM = maxUidLen_;
	}
	public static int getMaxUidLen() {
		return maxUidLenM;
	}
	
	public static void setAutoinit_(boolean autoinit_) {
		autoinitM = autoinit_;
	}
	public static boolean isAutoinit() {
		return autoinitM;
	}
	@Override
	protected void finalize() {
		// Closing flushes the buffered writer of an instance that rollover has replaced.
		if (outstrmM!=null) {
			try{outstrmM.close();} catch(Exception ex){}
		}
	}
		//Initialize default logging stuff so that logging can be done with simple calls.
		public static synchronized int init(String logName) {
			return init(logName, true);
		}
		static int init(String logName, boolean append) {
			int level=LOG_ALL;
			// A missing or non-numeric level falls back to LOG_ALL.
			try{level=(new Integer((System.getProperty(TRACE_LVLPROP, ""+LOG_ALL)).trim())).intValue();}catch(Exception ex){}

			long filesize = MAX_FILE_SIZE;
			// Parsed as an Integer and then widened, so values above 2147483647 fail to parse and
			// fall back to 20 MB.
			try{filesize = (new Integer((System.getProperty(TRACEFILESIZE_PROP, ""+MAX_FILE_SIZE)).trim())).longValue();} catch(Exception ex){}

			return init(logName, null, level, filesize, append);
		}

		/**
		 * Returns 0 on success and -1 on an IOException. On failure the previous instanceM and
		 * initializedM stay as they were.
		 */
		static int init(String aLogName, 
				String aUid,
				int aLvl,
				long aMaxFileSize,
				boolean aAppend) {
			try {
				instanceM=new LogUtil(aLogName, aUid, aLvl, aMaxFileSize, aAppend);
				initializedM=true;
				return 0;
			} catch(IOException ioe) {
				String err="The logging system could not initialize. "+ioe.getMessage();
			System.out.println("Logging will be disabled for this execution: "+err);
				return -1;
			}
		}
	 /**
	  * Init logging to the given file, appending to it.
	  *
	  */
	static int init(String logName, String aUid, int lvl, long aMaxFileSize) {
		return init(logName, aUid, lvl, aMaxFileSize, true);
	}
	/**
	 * Init logging system. Info like filename is drawn from properties.
	 * This function must be called only once from a program before any actual logging calls are made.
	 */
	public static synchronized int init() {
		String filename = System.getProperty(TRACEFILE_PROP);
		if (filename==null || "".equals(filename)) {
			String dir = System.getProperty(TRACEDIR_PROP);
			if (dir==null || "".equals(dir)) {
				// With no directory property, the directory from GenUtil.tmpDir is used, but only
				// if it exists.
				dir = GenUtil.tmpDir();
				if (!(new File(dir)).exists()) {
					String err="The "+TRACEDIR_PROP+" property must be set";
			System.out.println("Logging will be disabled for this execution: "+err);
					initializedM = true;
					return -1;
				}
			}
			dir=(new File(dir.trim())).getAbsolutePath();
			// The absolute path of "/tmp/trace/." loses its trailing "." and then one separator,
			// becoming "/tmp/trace". The file is then "/tmp/trace/log.<dateTimeStr>", a new name
			// for each second.
			if (dir.endsWith(".")) {
				dir=dir.substring(0,dir.length()-1);
			}
			if (dir.endsWith("/") || dir.endsWith("\\")) {
				dir=dir.substring(0,dir.length()-1);
			}
			filename=dir + File.separator + "log." + dateTimeStr();
		}
		int level=LOG_ALL;
		try{level=(new Integer((System.getProperty(TRACE_LVLPROP, ""+LOG_ALL)).trim())).intValue();}catch(Exception ex){}

		long filesize = MAX_FILE_SIZE;
		try{filesize = (new Integer((System.getProperty(TRACEFILESIZE_PROP, ""+MAX_FILE_SIZE)).trim())).longValue();} catch(Exception ex){}

		// Set before the open attempt, so a failed open still stops log from calling init() again.
		initializedM = true;	
		return init(filename, null, level, filesize);
	}
	static public String getFormattedString(String file, String lineNo, String func, int lvl, String txt) {
		String f=""; String l = ""; String fun=""; 
		if (file != null)
			f = file;
		if (lineNo != null)
			l = lineNo;
		if (func != null)
			fun = func;
		
		String level;
		// Any level other than these four, including LOG_ALL and LOG_INSTRUMENT, is labelled
		// DETAIL.
		if(lvl==ERROR)
			level="ERROR";
		else if(lvl==WARN)
			level="WARN";
		else if(lvl==INFO)
			level="INFO";
		else if(lvl==DEBUG)
			level="DEBUG";
		else
			level="DETAIL";

		// The UID field is empty before initialization.
		String uid = "";
		if (instanceM != null && instanceM.uidM != null)
			uid = instanceM.uidM;
		// Yields one header line, for example "[<Date.toString()>] FILE:A.java, FUNC:run, LINE:42,
		// UID:<uid>, TRID:main, T:INFO: ", followed by the text and a newline.
		return 	
				"[" + 
				(new Date()).toString() + 
				"] FILE:" + 
				f + ", FUNC:" +
				fun + ", LINE:" + 
				l + ", UID:" + uid + ", TRID:" +
				Thread.currentThread().getName() +   
				", T:"+level+": \n" +txt+"\n";

	}

	/**
	 * Writes a formatted log entry if lvl is within the configured level.
	 * Initializes the logging system on first use when auto init is enabled.
	 * 
	 */
	static public void log(String file, String lineNo, String func, int lvl, String txt) {
			// The first call triggers init() when auto init is on. If auto init is off, or init
			// fails, the entry is dropped.
			if (!initializedM) {
				if (!isAutoinit())
					return;
				if (init() == -1)
					return;
			}
			// Null text is ignored, as is an instance whose stream is null.
			if (instanceM != null &&
				lvl<=instanceM.lvlM && 
				txt!=null && 
				instanceM.outstrmM != null) {

				try {
					// Formatting happens outside the lock to keep the locked section short.
					String outText=getFormattedString(file, lineNo, func, lvl, txt);

					// Locking the instance makes the size check, rollover, write and count one
					// step against other log calls. After rollover, the lines below reread
					// instanceM, which by then names the new instance on the fresh file.
					synchronized(instanceM) {
						// With a limit of 1000, a count of 990 and a 20-char entry, 1010 > 1000,
						// so the file rolls before the write.
						if (!instanceM.stdoutLogM && 
							outText.length()+instanceM.currentSizeM > instanceM.maxSizeM) {
							instanceM.rollover();
						}
						instanceM.outstrmM.write(outText);
						instanceM.outstrmM.flush();
						instanceM.currentSizeM+=outText.length();
					}
				}
				catch(IOException ex) {
				}
			}
	}

	static public void log(int lvl, String txt) {
			StringBuffer file = new StringBuffer();
			StringBuffer func = new StringBuffer();
			StringBuffer lineNum = new StringBuffer();
			// Depth 2 skips lineFileAndFunc and this method, so the recorded location is this
			// method's caller.
			LogUtil.lineFileAndFunc(2, lineNum, file, func);
			log(file.toString(), lineNum.toString(), func.toString(), lvl, txt);
	}

	/**
	 * Close the debug log stream
	 *
	 */
	public static void closeDebugLogStream() {
		if(debugPrintStreamM == null)
			return;
		debugPrintStreamM.close();
		debugPrintStreamM = null;
	}

	/**
	 * Sets the stream used by logToDebug.
	 * @param aDebugPrintStream
	 */
	public static void setDebugLogStream(PrintStream aDebugPrintStream) {
		debugPrintStreamM = aDebugPrintStream;
	}

	/**
	 * Writes a DEBUG formatted message to the debug stream, if one is set.
	 * @param aMsg
	 */
	public static void logToDebug(String aMsg) {
		// Without a stream, debug messages are dropped silently.
		if(debugPrintStreamM == null)
			return;
		StringBuffer file = new StringBuffer();
		StringBuffer func = new StringBuffer();
		StringBuffer lineNum = new StringBuffer();
		LogUtil.lineFileAndFunc(2, lineNum, file, func);
		String outText=getFormattedString(file.toString(), lineNum.toString(), func.toString(), DEBUG, aMsg);
		try {
			// Written as UTF-8 bytes with no explicit flush.
			debugPrintStreamM.write(outText.getBytes("utf-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * File name filter matching a prefix, case-insensitive on Windows.
	 *
	 */
	class PrefixFilter implements FilenameFilter {
        private String  filter = null;

        public PrefixFilter(String f){
            filter = f;
			// When GenUtil.os() returns 1, both the prefix and the names are upper-cased, so
			// matching ignores case.
			if (GenUtil.os() == 1) {
				filter = filter.toUpperCase();
			}
        }

        @Override
        public boolean accept(File dir, String name){
			if (GenUtil.os() == 1) {
				name=name.toUpperCase();
			}
            if(name.startsWith(filter))
                return true;
            else
                return false;
        }

    }

	protected void rollover() throws IOException{
		rollover(true);
	}
	/**
	 * Closing first flushes buffered entries into the file before it is renamed.
	 */
	protected void rollover(boolean initAfterRename) throws IOException{
		if (outstrmM!=null) {
			outstrmM.close();
			outstrmM=null;
		}
		int bkpNo = 0;
		String renameFileName=null;
		String bkpProp=System.getProperty(TRACE_BKPTYPEPROP);
		// TIMESTAMP renames to "<log>.<dateTimeStr>" and keeps the backup count, which defaults to
		// 1. A backup with the same name from the same second is deleted first.
		if ("TIMESTAMP".equalsIgnoreCase(bkpProp)) {
			String  bkpNoStr=System.getProperty(TRACE_BKPNOPROP, "1");
			bkpNo=(new Integer(bkpNoStr)).intValue();
			renameFileName=logFileM+"."+dateTimeStr();
			File renameFile=new File(renameFileName);
			if (renameFile.exists()) {
	        	boolean isDeleted = renameFile.delete();
				if(!isDeleted && null != renameFile)
					SwLogger.severe("Unable to delete file:" + renameFile.getName());
			}
		}
		else if ("NOBACKUP".equalsIgnoreCase(bkpProp)) {
			// With no rename, the re-init in append=false mode truncates the live file in place.
			renameFileName=null;
		}
		else { 
			// A missing or blank type means ".bak". Any other value is appended as is, so "1"
			// gives "trace.log1" and ".old" gives "trace.log.old".
			if (bkpProp==null || "".equals(bkpProp.trim())) {
				renameFileName=logFileM+".bak";
			}
			else {
				renameFileName=logFileM+bkpProp.trim();
			}
			File renameFile=new File(renameFileName);
			if (renameFile.exists()) {				
	        	boolean isDeleted = renameFile.delete();
				if(!isDeleted && null != renameFile)
					SwLogger.severe("Unable to delete file: " + renameFile.getName());
			}
		}
		
		if (renameFileName!=null) {
			boolean isRenamed = new File(logFileM).renameTo(new File(renameFileName));
			if (!isRenamed)
				SwLogger.severe("Unable to rename file...");
		}	
		// bkpNo is non-zero only for TIMESTAMP, so pruning runs only for that type.
		if (bkpNo > 0) {
			File logFile = new File(logFileM);
			// Every file in the directory that starts with "<name>." counts as a backup. The live
			// file has just been renamed, so it is not in the list.
			String prefix = logFile.getName()+".";
			File dir = logFile.getParentFile();
			FilenameFilter ffilter = new PrefixFilter(prefix);
			File[] files = dir.listFiles(ffilter);
			if (files != null) {
				// delete the oldest backups until only bkpNo remain
				while (files.length > bkpNo) {
					int indexDelete=0;
					for (int i=1; i < files.length; i++) {
						if (files[indexDelete].lastModified() > files[i].lastModified())
							indexDelete=i;
					}
		        	boolean isDeleted = files[indexDelete].delete();	
					if(!isDeleted) {
						SwLogger.severe("Unable to delete file:" + files[indexDelete].getName());
						break;
					}
					files = dir.listFiles(ffilter);
				}
			}
		}
		if (initAfterRename) {
			// Reopens the same path with append=false, reusing the current shared instance's uid,
			// level and limit, and replaces instanceM.
			init(logFileM, instanceM.uidM, instanceM.lvlM, instanceM.maxSizeM, false);
		}
	}
	public static String getLogFileName(){
		if (instanceM== null) {
			return null;
		}
		return instanceM.logFileM;
	}
	public static int getLevel(){
		if (instanceM== null) {
			return -1;
		}
		return instanceM.lvlM;
	}
	public static long getMaxFileSize(){
		if (instanceM== null) {
			return -1;
		}
		return instanceM.maxSizeM;
	}
	/**
	 * Takes effect at the size check of the next log call. Nothing happens before initialization.
	 */
	public static void setMaxFileSize(long aMaxFileSize){
		if (instanceM == null) {
			return;
		}
		instanceM.maxSizeM = aMaxFileSize;
	}

	/**
	 * Falls back to the throwable's toString, and returns null only if that fails too.
	 */
	static public String stackTraceToString(Throwable e) {
		try {

			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			return sw.toString();	//stack trace as a string
		}
		catch(Exception ex) {
			try {
				return ""+e;
			}
			catch(Exception ex1) {
					return null;
			}
		}
	}
	/**
	 * a_n is 0-based. For "a,b,c" with ",", n=1 and from=0, the first match is 1 and the next
	 * search starts at 2, returning 3. Searching from f+len skips overlapping matches, so "aaaa"
	 * with "aa" and n=1 gives 2.
	 */
	static public int nthIndexOf(String a_s, String a_find, int a_n, int a_from) {
		/*returns the (0-based) n 'th occurrence of a_find in a_s from a_from. -1 if not found. */
			int f=0;
			int len = a_find.length();
			f=a_s.indexOf(a_find, f+a_from);
			for (int i=0; i< a_n && f != -1; i++, f=a_s.indexOf(a_find, f+len));
			return f;
	}
	public static String getUID(){
		if (instanceM==null) {
			return null;
		}
		return instanceM.uidM;
	}	
	/**
	 * Frame 0 is this method, so index 2 is the caller of whoever called it.
	 */
	static public void lineFileAndFunc(int a_stackDepth, StringBuffer line, StringBuffer file, StringBuffer func) {
		Throwable t = new Throwable();
		StackTraceElement[] stackTrace = t.getStackTrace();
		
		// A VM may leave out stack frames, so placeholders are filled in.
		if (stackTrace.length == 0) {
			line.append("0");
			file.append("notfound");
			func.append("notfound");
			return;	
		}
		
		if (stackTrace.length == 1) {
			StackTraceElement element = stackTrace[0];
			line.append(element.getLineNumber());
			func.append(element.getMethodName());
			file.append(element.getFileName());
			return;
		}
		
		StackTraceElement element = stackTrace[2];
		line.append(element.getLineNumber());
		func.append(element.getMethodName());
		file.append(element.getFileName());
	}
	/**
	 * Local time as yyyyMMdd, then "T", then HHmmss on a 24-hour clock, 15 chars that sort in time
	 * order. It is used for default log names and timestamp backups.
	 */
	static public String dateTimeStr()  {
	      DecimalFormat df4 = new DecimalFormat("0000");
	      DecimalFormat df2 = new DecimalFormat("00");
	      Calendar calendar = new GregorianCalendar();
	      String time =
	          df4.format(calendar.get(Calendar.YEAR)) +
	          df2.format((calendar.get(Calendar.MONTH) + 1)) +   // MONTH uses January = 0
	          df2.format(calendar.get(Calendar.DAY_OF_MONTH)) + "T" +
	          df2.format(calendar.get(Calendar.HOUR_OF_DAY)) +
	          df2.format(calendar.get(Calendar.MINUTE)) +
	          df2.format(calendar.get(Calendar.SECOND));
	      return time;
	    }
	public static void Usage(String err){
	   if(err !=null && !"".equals(err))
		   System.out.println(err);
	   System.out.println("Usage: -m <msg>\n");
	   System.out.println("    -m : <msg> The message to log. ");
	   // Exits the JVM with status 1 after printing.
	   System.exit(1);
    }

	public static void main(String[] args) {
		//Test drive
				HashMap<String, String> arg_hash=SwGetopt.processCommandLineArg(args, ALL_OPTS);
		if (arg_hash.get("ERROR")!=null) {
		    Usage(arg_hash.get("ERROR"));
		}
		String file = arg_hash.get("f");
		// Without -f, the first log call initializes from the system properties.
		if (file != null)
			LogUtil.init(file);
		String msg = arg_hash.get("m");
		if (msg==null || "".equals(msg))
			Usage("");
		 // Logs five INFO entries, with 0 to 4 added to the message.
		 for (int i=0; i < 5; i++)
			LogUtil.log(INFO, msg+i);
		 
		 LogUtil.getLogFileName();
		 LogUtil.log(INFO, msg);
	}
}
