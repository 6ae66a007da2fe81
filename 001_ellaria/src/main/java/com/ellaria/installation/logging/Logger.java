package com.ellaria.installation.logging;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * A logger is an object that allows applications to log events.
 * <br>
 * The logger is configured by a log level. The log level determines what kind of messages is logged.
 * Only messages which priority is greater than or equal to the log level are logged.
 * Log level can be in:
 * <ul>
 *     <li> DEBUG: It is used to log debug information that allows to follow what happens in the application at the time
 *     it is logged.</li>
 *     <li> INFO: It is used to print information in the log file.</li>
 *     <li> WARNING: It is used to print warning information. This kind of log informs that a failure occurred, but
 *     it can be handled.</li>
 *     <li> ERROR: It is used to print error information. This kind of log informs that a failure occurred,
 *     and that the error has not been handled.
 *     An error can be the cause of the non continuation of the application.</li>
 *     <li> FATAL: It is use to print information when a fatal failure occurs. This kind of error is unrecoverable.</li>
 * </ul>
 * For example if the log level is WARNING, that means all the logs that are less urgent than WARNING are not printed
 * in the log file.
 * <br>
 * The logger is bound to a log file. This file is the final file, where all the logs will be transferred.
 * Until it is set, logs are kept in memory (and written to the temporary log file, if any).
 * <br>
 * The <code>logLevel</code> field can be set to one of the following values:
 * <ul>
 *     <li>{@link Logger#DEVELOPER_LEVEL}</li>
 *     <li>{@link Logger#DEBUG_LEVEL}</li>
 *     <li>{@link Logger#INFO_LEVEL}</li>
 *     <li>{@link Logger#WARNING_LEVEL}</li>
 *     <li>{@link Logger#ERROR_LEVEL}</li>
 *     <li>{@link Logger#FATAL_LEVEL}</li>
 * </ul>
 */
public class Logger
  {
    // Give a description for each level from the lowest to the highest
    public static final int DEVELOPER_LEVEL = -1;
    /**
     * Filtering compares these with >=, so their numeric order is the priority order.
     * DEVELOPER_LEVEL is the lowest.
     */
    public static final int DEBUG_LEVEL = 0;
    public static final int INFO_LEVEL = 1;
    public static final int WARNING_LEVEL = 2;
    public static final int ERROR_LEVEL = 3;
    public static final int FATAL_LEVEL = 4;

    // Log mode
    private static final int INT_MODE = 0;
    private static final int FILE_MODE = 1;

    private int mode;
    private String logFile = null;
    private PrintWriter defaultWriter;
    private StringWriter innerWriter;
    private int logLevel;
    private DateFormat dateFormat;
    private Object mutex = new Object();

    // Lower-cased name of the operating system
    private static final String OS = System.getProperty("os.name").toLowerCase(Locale.ENGLISH);

    /**
     * Creates a logger with the log level and a temporary log file.
     *
     * @param logLevel        the log level. If the level of a log is less than <code>this.logLevel</code>, the log
     *                        will not be written into the log file.
     * @param temporaryLogFile the temporary file to write
     */
    Logger(int logLevel, String temporaryLogFile)
      {
        // SimpleDateFormat is not thread-safe. formatLine is only reached while mutex is held, so
        // a single shared instance works.
        this.dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // In memory mode every accepted line goes both to the temporary file, if one is given, and
        // to innerWriter, until setLogFile copies innerWriter into the final file.
        this.mode = INT_MODE;
        this.innerWriter = new StringWriter();
        this.defaultWriter = new PrintWriter(this.innerWriter);
        this.setLogLevel(logLevel);

        this.logFile = temporaryLogFile;
      }

    /**
     * Creates a logger with a log level. There is no default file to log into.
     *
     * @param logLevel the log level. If the level of a log is less than <code>this.logLevel</code>, the log will not
     *                 be written into the log file.
     */
    Logger(int logLevel)
      {
        this(logLevel, null);
      }

    /**
     * To write a new line in log file only
     */
    void newline()
      {
        synchronized (mutex) {
        if (this.logFile != null)
          {
            // If the logFile field has been defined
            PrintWriter pw = null;
            // Write the new line in logFile
            try {
                // Open the log file
                pw = new PrintWriter(new FileWriter(this.logFile, true));
                // Print the new line
                pw.println();
            } catch (IOException ignore) {
                // Ignore failure to write to log file
            } finally {
                // When the FileWriter constructor fails, pw is still null. close() then throws,
                // and that is swallowed here.
                try {
                    pw.close();
                } catch (Exception ignore) {
                }
            }
        }
        // Write String now
        if (this.mode == INT_MODE) {
            this.defaultWriter.println();
        }
      }
    }

    /**
     * Directly writes in the log file, regardless the log level
     * @param s the string to log
     */
    void log(String s)
      {
        // This writes the string as given, with no level check and no level or timestamp prefix.
        synchronized (mutex) {
            if (this.logFile != null) {
                // If the logFile field has been defined
                PrintWriter pw = null;
                // Write the string s in logFile
                try {
                    // Open the log file
                    pw = new PrintWriter(new FileWriter(this.logFile, true));
                    // Print the string
                    pw.println(s);
                } catch (IOException ignore) {
                    // Ignore failure to write to log file
                } finally {
                    try {
                        pw.close();
                    } catch (Exception ignore) {
                    }
                }
            }
            // Write String now
            if (this.mode == INT_MODE) {
                this.defaultWriter.println(s);
            }
        }
      }

    /**
     * Logs the string s with the defined log level.
     *
     * @param level the log level. It must be:<br>
     *              <li><code>DEBUG_LEVEL</code>
     *              <li><code>INFO_LEVEL</code>
     *              <li><code>WARNING_LEVEL</code>
     *              <li><code>ERROR_LEVEL</code>
     *              <li><code>FATAL_LEVEL</code>
     * @param s     the string to write in the log file
     */
    void log(int level, String s)
      {
        // setLogFile calls this while already holding mutex. That works because Java monitors are
        // reentrant.
        synchronized (mutex) {
        // The line is formatted before filtering, so the copy forwarded below also carries the
        // level and timestamp.
        s = this.formatLine(level, s);
        if (level >= this.logLevel) {
            if (this.logFile != null) {
                // If the logFile field has been defined
                PrintWriter pw = null;
                // Write the string s in logFile
                try {
                    // Open the log file
                    pw = new PrintWriter(new FileWriter(this.logFile, true));
                    // Print the line
                    pw.println(s);
                } catch (IOException ignore) {
                    // Ignore failure to write to log file
                } finally {
                    try {
                        pw.close();
                    } catch (Exception ignore) {
                    }
                }
            }
            // Write String now
            if (this.mode == INT_MODE) {
                this.defaultWriter.println(s);
            }
        }
        // Forwarding to SwLogger happens whatever logLevel is. A level outside the known constants
        // is written locally as UNKNOWN but is not forwarded.
        switch (level)
          {
            case DEVELOPER_LEVEL:
                // The tag is added after each newline as well, so every line of a multi-line
                // message is tagged. replaceAll takes a regex, and "\n" matches a plain newline.
                SwLogger.log(SwLogger.Level.FINEST, 2, "[InstallationLog] " + s.replaceAll("\n", "\n\t[InstallationLog] "));
                break;
            case DEBUG_LEVEL:
                SwLogger.log(SwLogger.Level.FINE, 2, "[InstallationLog] " + s.replaceAll("\n", "\n\t[InstallationLog] "));
                break;
            case INFO_LEVEL:
                SwLogger.log(SwLogger.Level.INFO, 2, "[InstallationLog] " + s.replaceAll("\n", "\n\t[InstallationLog] "));
                break;
            case WARNING_LEVEL:
                SwLogger.log(SwLogger.Level.WARNING, 2, "[InstallationLog] " + s.replaceAll("\n", "\n\t[InstallationLog] "));
                break;
            case ERROR_LEVEL:
                SwLogger.log(SwLogger.Level.SEVERE, 2, "[InstallationLog] " + s.replaceAll("\n", "\n\t[InstallationLog] "));
                break;
            case FATAL_LEVEL:
                SwLogger.log(SwLogger.Level.SEVERE, 2, "[InstallationLog] " + s.replaceAll("\n", "\n\t[InstallationLog] "));
                break;
          }
      }
    }

    /**
     * Prints in the log file a throwable and its stack trace, if the level is at least the log level.
     *
     * @param level the log level. It must be:<br>
     *              <li><code>DEBUG_LEVEL</code>
     *              <li><code>INFO_LEVEL</code>
     *              <li><code>WARNING_LEVEL</code>
     *              <li><code>ERROR_LEVEL</code>
     *              <li><code>FATAL_LEVEL</code>
     * @param e     the throwable which is to print
     */
    void log(int level, Throwable e)
      {
        synchronized (mutex) {
        if (level >= this.logLevel) {
            if (this.logFile != null) {
                // If the logFile field has been defined
                PrintWriter pw = null;
                // Write the stack trace in logFile
                try {
                    // Open the log file
                    pw = new PrintWriter(new FileWriter(this.logFile, true));
                    // Print the stack trace
                    e.printStackTrace(pw);
                } catch (IOException ignore) {
                    // Ignore failure to write to log file
                } finally {
                    try {
                        pw.close();
                    } catch (Exception ignore) {
                    }
                }
            }
            // Write String now
            if (this.mode == INT_MODE) {
                e.printStackTrace(this.defaultWriter);
            }
        }
        switch (level)
          {
            case DEVELOPER_LEVEL:
                SwLogger.log(SwLogger.Level.FINEST, 2, "[InstallationLog]\n", e);
                break;
            case DEBUG_LEVEL:
                SwLogger.log(SwLogger.Level.FINE, 2, "[InstallationLog]\n", e);
                break;
            case INFO_LEVEL:
                SwLogger.log(SwLogger.Level.INFO, 2, "[InstallationLog]\n", e);
                break;
            case WARNING_LEVEL:
                SwLogger.log(SwLogger.Level.WARNING, 2, "[InstallationLog]\n", e);
                break;
            case ERROR_LEVEL:
                SwLogger.log(SwLogger.Level.SEVERE, 2, "[InstallationLog]\n", e);
                break;
            case FATAL_LEVEL:
                SwLogger.log(SwLogger.Level.SEVERE, 2, "[InstallationLog]\n", e);
                break;
          }
      }
    }

    /**
     * Configure the log level of this logger.
     *
     * @param logLevel the log level. It must be:<br>
     *                 <li><code>DEBUG_LEVEL</code>
     *                 <li><code>INFO_LEVEL</code>
     *                 <li><code>WARNING_LEVEL</code>
     *                 <li><code>ERROR_LEVEL</code>
     *                 <li><code>FATAL_LEVEL</code>
     */
    void setLogLevel(int logLevel)
      {
        this.logLevel = logLevel;
      }

    /**
     * Returns the current log level
     *
     * @return the log level
     */
    int getLogLevel()
      {
        return this.logLevel;
      }

    /**
     * Sets the log file for this Logger object to write log entries to.
     *
     * @param s a string with the full path to the log file.
     */
    void setLogFile(String s)
      {
        synchronized (mutex) {
        String tempLogFile = this.logFile;
        this.logFile = s;
        // The switch happens on the first call while still in memory mode, and again on any later
        // call that names a different file than the current one; calling it again with the same
        // path does nothing.
        if (this.mode == INT_MODE || tempLogFile != null && !tempLogFile.equals(s)) {
            // If we are currently in the temporary mode
            // then change of mode
            boolean wasIntMode = this.mode == INT_MODE;
            // The mode must change before the writes below, so newline() and log() stop echoing
            // into innerWriter and the buffer is not appended to itself while it is being copied.
            this.mode = FILE_MODE;

            // Flush the writer
            this.defaultWriter.flush();

            // Open the new file
            this.logFile = s;
            File f = new File(s);
            // mkdirs() creates any missing parent directories before the first append opens the
            // file.
            if (!f.getParentFile().exists()) {
                f.getParentFile().mkdirs();
            }
            // An existing file is from an earlier run. Blank lines and a separator line go in
            // first so the runs stay apart. A new file gets no separator.
            if (f.exists()) {
                this.newline();
                this.newline();
                this.newline();
                // log(String) skips both level filtering and formatting, so formatLine adds the
                // level and timestamp itself. The separator is written even when logLevel is above
                // INFO_LEVEL.
                this.log(formatLine(Logger.INFO_LEVEL, "________________________________________________________________________________"));
                this.log(formatLine(Logger.INFO_LEVEL, ""));
            }

            // Copy data accumulated so far in memory
            // to the real file log
            this.log(this.innerWriter.getBuffer().toString());

            // Delete the temporay log file
            try {
                // The temporary file is removed only on the first switch out of memory mode, and
                // only when it differs from the final path. When the paths are equal, it is the
                // final log and must be kept.
                if (wasIntMode && tempLogFile != null && !tempLogFile.equals(s)) {
                    File tmpLog = new File(tempLogFile);
                    tmpLog.delete();
                }
            } catch (Exception e) {
                // IGNORE
            }
            // Restrict the permissions of the log file
            if (OS.indexOf("win") >= 0) {
                //Windows version of log file.
                f.setReadable(true);
                f.setWritable(true);
            } else {
                //Other systems: owner read/write only
                Set<PosixFilePermission> perms = new HashSet<PosixFilePermission>();
                // add owners permission
                perms.add(PosixFilePermission.OWNER_READ);
                // Owner read and write only, the equivalent of mode 0600.
                perms.add(PosixFilePermission.OWNER_WRITE);
                try {
                    Files.setPosixFilePermissions(f.toPath(), perms);
                } catch (IOException ex) {
                    // Fall back to basic file permissions
                    ex.printStackTrace();
                    // The single-argument setters act on the owner's bits only.
                    f.setReadable(true);
                    f.setWritable(true);
                    f.setExecutable(false);
                }
            }
        }
      }
    }

    /**
     * Returns the full path to the log file used by this Logger object to write log entries to.
     *
     * @return a string with the full path to the log file.
     */
    String getLogFile()
      {
        synchronized (mutex) {
            return this.logFile;
        }
      }

    /**
     * Prepare the content of the line to be logged:
     * <ul>
     *     <li>Padding</li>
     *     <li>Timestamp (date + hour) </li>
     *     <li>Log message </li>
     * </ul>
     * <p>
     * The format is as follows:
     *
     * <code>[log_level] [timestamp] logMessage</code>
     *
     * @param level the log level of the log message
     * @param log   the logMessage. It can be multi-lined
     * @return a String which contains the complete log
     */
    private String formatLine(int level, String log)
      {
        StringBuffer sb = new StringBuffer(80);
        sb.append(this.formatLevel(level));
        sb.append(" ");
        sb.append(this.dateFormat.format(new Date()));
        sb.append(" ");
        sb.append(log);

        return sb.toString();
      }

    /**
     * Format the log level into the log file
     */
    private String formatLevel(int level)
      {
        String paddedLevel;

        switch (level)
          {
            case DEVELOPER_LEVEL:
                // Every label is padded to 9 characters, so the timestamps line up. For example, "
                // INFO    " then a space and "yyyy-MM-dd HH:mm:ss", then a space and the message.
                paddedLevel = " DEV     ";
                break;
            case DEBUG_LEVEL:
                paddedLevel = " DEBUG   ";
                break;
            case INFO_LEVEL:
                paddedLevel = " INFO    ";
                break;
            case WARNING_LEVEL:
                paddedLevel = " WARNING ";
                break;
            case ERROR_LEVEL:
                paddedLevel = " ERROR   ";
                break;
            case FATAL_LEVEL:
                paddedLevel = " FATAL   ";
                break;
            default:
                paddedLevel = " UNKNOWN ";
          }

        return paddedLevel;
      }
  }
