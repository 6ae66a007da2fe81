package com.ellaria.installation.logging;

import com.ellaria.installation.util.BootstrapUtilities;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.DeflaterOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A logger class for development.
 * 
 */
public class SwLogger {

  /**
   * Enumerated type for different logger levels.
   * Has a String value associated to each level.
   * 
   */
  public enum Level {
    // For each logging Level, we associate with it a (unique) numerical value 
    // and a specific String to prepend to the output to the console.
    // Of course, each numerical value must be < to the numerical value of more
    // dangerous logging levels.
    //---------- LOG LEVEL --- NUMERICAL VALUE --- STRING --------------------
    ALL               (-1,    ""            ),
    FINEST            ( 0,    " FINEST   "  ),
    FINER             ( 1,    " FINER    "  ),
    FINE              ( 2,    " FINE     "  ),
    CONFIG            ( 3,    " CONFIG   "  ),
    INFO              ( 4,    " INFO     "  ),
    WARNING           ( 5,    " WARNING  "  ),
    SEVERE            ( 6,    " SEVERE   "  ),
    NO_LOG            ( 9999, "NO_LOG"      );
    
    /** The numerical value associated with this level. */
    private final int mLevel;
    
    /** The String to prepend to the output if log level = current Level. */
    private final String mText;
    
    /**
     * Constructor for an enumeration entry (an Level object).
     * 
     * @param pLevel The numerical value associated with this level (0 for 
     * least dangerous).
     * @param pText A String to prepend to the output.
     * 
     */
    private Level(final int pLevel, final String pText) {
      mLevel = pLevel;
      mText = pText;
    }
    
    /**
     * Answer the question, is the given level the same or more serious than 
     * the current level.
     * 
     * @param pLevel The Level that is asked.
     * @return True if the Level of this object is <= the given level, otherwise false.
     * 
     */
    public boolean includes(final Level pLevel) {
      return mLevel <= pLevel.mLevel;
    }
  }

  //----------
  // -------------------- C L A S S ' S   F I E L D S --------------------
  //----------

  /**
   * The default log level used by the SwLogger class. This value can be
   * overriden by set methods ;-).
   */
  protected static Level msDefaultLogLevel = Level.ALL;
  
  /**
   * Flag to allow/disallow the printing of current class name.
   * The SwLogger class is hierarchic.. this means that each part of class
   * hierarchy can have its own log level.. and can be traced or not.
   */
  protected static boolean msShowClassName = true;

  /**
   * Flag to allow/disallow the printing of current class method name and line
   * number.  
   */
  protected static boolean msShowMethodName = true;
  
  /**
   * It is static in order not to output same class name when consecutive 
   * outputs are in the same class.
   */
  protected static String msLastClassName;
 
  /**
   * The (plain text) output stream where we print all messages output by the 
   * loggers. Default value is null, meenging no plaint text logging.
   * You can output in console if the SWIFT_CONSOLE_DEBUG environment variable is set to true.
   */
  protected static PrintStream msOut = null;
  
  /**
   * The encrypted output stream where we print all messages output by the 
   * loggers. It is null if the output file could not be created.
   */
  protected static PrintStream mEncryptedOut = null;
  /** Filename of the encrypted output stream. */
  protected static String mEncryptedOutFilename;
  
  /** The hashmap that will contain the cached log levels. */
  protected static final Map<String, Level> msCachedLogLevels = new HashMap<String, Level>();

  /** The hashmap that will contain classes log levels. */
  protected static final Map<String, Level> msClassesLogLevels = new HashMap<String, Level>();
 
  /** The hashmap that will contain packages log levels. */
  protected static final Map<String, Level> msPackagesLogLevels = new HashMap<String, Level>();

  /** Index in the stack trace of the first frame outside SwLogger; computed on first use. */
  protected static int stack_depth = Integer.MAX_VALUE;
  
  private final static byte[] KEY = new byte[] {0,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15};
  private final static byte[] IV = new byte[] {0,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15};
  
  
  //----------
  // ---------------------- C L A S S ' S   I N Z I A L I S A T I O N ---------------------------
  //----------

  static {
    // initialise msOut for when it's in developer console
    if ("true".equalsIgnoreCase(System.getenv("SWIFT_CONSOLE_DEBUG"))) {
      msOut = System.out;
    }
    // create the encrypted output file
    File tempdirParent = new File(BootstrapUtilities.getTempDir()).getParentFile();
    String date = new SimpleDateFormat("yyMMdd_HHmmss").format(new Date());
    if (BootstrapUtilities.getInstallerName() != null) {
      String name = new File(BootstrapUtilities.getInstallerName()).getName() + "_debug_output_" + date + ".bin";
      mEncryptedOutFilename = new File(tempdirParent, name).getAbsolutePath();
    } else {
      mEncryptedOutFilename = new File(tempdirParent, "Packaging_debug_output_" + date + ".bin").getAbsolutePath();
    }
    try {
      FileOutputStream oStream = new FileOutputStream(new File(mEncryptedOutFilename));
      Cipher c = null;
      try {
        SecretKeySpec secretKeySpec = new SecretKeySpec(KEY, "AES");
        IvParameterSpec ivParameterSpec = new IvParameterSpec(IV);
        c = Cipher.getInstance("AES/CFB/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, secretKeySpec,ivParameterSpec);
      } catch (NoSuchAlgorithmException e) {c = null;} catch (NoSuchPaddingException e) {c = null;} catch (InvalidKeyException e) {c = null;} catch (InvalidAlgorithmParameterException e) {c = null;}
      if (c == null) {
        oStream.write((byte)0);
        oStream.flush();
        mEncryptedOut = new PrintStream(new LZWOutputStream(oStream), false);
      } else {
        oStream.write((byte)1);
        oStream.flush();
        mEncryptedOut = new PrintStream(new LZWOutputStream(new CipherOutputStream(oStream,c)), false);
      }
    } catch (Exception pEx) {
      mEncryptedOut = null;
    }
  }
  
  private static void repack(){
    File encryptedFile = new File(mEncryptedOutFilename);
    File tempFile = new File(mEncryptedOutFilename + ".tmp");
    try {
      if(encryptedFile.renameTo(tempFile)) {
        OutputStream out = new BufferedOutputStream(new FileOutputStream(encryptedFile));
        InputStream in = new FileInputStream(tempFile);
        boolean ciphered = (in.read() & 1) == 1;
        out.write(ciphered ? 3 : 2);
        if(ciphered) {
          SecretKeySpec secretKeySpec = new SecretKeySpec(KEY, "AES");
          IvParameterSpec ivParameterSpec = new IvParameterSpec(IV);
          Cipher cin = Cipher.getInstance("AES/CFB/NoPadding");
          cin.init(Cipher.DECRYPT_MODE, secretKeySpec,ivParameterSpec);
          in = new CipherInputStream(in,cin);
          Cipher cout = Cipher.getInstance("AES/CFB/NoPadding");
          cout.init(Cipher.ENCRYPT_MODE, secretKeySpec,ivParameterSpec);
          out = new CipherOutputStream(out,cout);
        }
        out = new DeflaterOutputStream(out);
        LZWDecompressor decompressor = new LZWDecompressor(in, out);
        decompressor.process();
        tempFile.delete();
      }
    } catch(Exception pEx) {
      pEx.printStackTrace();
    }
  }
  
  //----------
  // -------------------- C L A S S ' S   A C C E S S   M E T H O D S --------------------
  //----------

  /**
   * Closes the log stream (so that no more output is possible). The only way
   * to reopen the stream is to put it back, using the method 
   * setPrintStream(PrintStream pPrintStream).
   * 
   */
  public static synchronized void closeLogStreams() {
    if (msOut != null && !System.out.equals(msOut)) {
      msOut.close();
    }
    if (mEncryptedOut != null) {
      mEncryptedOut.close();
    }
    mEncryptedOut = null;
    repack();
  }
  /**
   * Set the output stream. Outputs in the PrintStream are done only if output
   * has been enabled. 
   * 
   * @param pPrintStream the output stream for the logging.
   * @see closeLogStreams() 
   */
  public static synchronized void setPrintStream(PrintStream pPrintStream) {
    msOut = pPrintStream;
  }
 
  /**
   * Answer with the output stream that is used for printing the messages.
   * 
   * @return the default ouptut stream used in SwLogger.
   */
  public static synchronized PrintStream getPrintStream() {
    return msOut;
  }
 
  /**
   * Gets the default log level.
   * 
   * @return The default log level.
   */
  public static Level getDefaultLogLevel() {
    return msDefaultLogLevel;
  }

  /**
   * Sets the default log level. Beware: it resets all cached values.
   * 
   * @param pDefaultLogLevel The default log level.
   */
  public static void setDefaultLogLevel(final Level pDefaultLogLevel) {
    msCachedLogLevels.clear();
    msDefaultLogLevel = pDefaultLogLevel;
  }

  
  /**
   * Get a copy of the log levels per classes for this logger.
   * Log level per package are not included.
   * The map is read-only to avoid problems with cached items.
   * 
   * @return A copy of the log levels per classes for this logger.
   * 
   */
  public static Map<String, Level> getClassesLogLevels() {
    return Collections.unmodifiableMap(msClassesLogLevels);
  }

  /**
   * Removes all log levels per classes. Beware: it resets all cached values.
   * 
   */
  public static void clearClassesLogLevels() {
    msCachedLogLevels.clear();
    msClassesLogLevels.clear();
  }

  /**
   * Adds a log level for a class name. Beware: it resets the cached value for
   * the class.
   * 
   * @param pClassName The class name.
   * @param pLevel The log level.
   * @see removeClassLogLevel(String pClassName)  Here is some method 
   * you can call to remove the given class name.
   * 
   */
  public static void addClassLogLevel(final String pClassName,
    final Level pLevel) {
    msCachedLogLevels.remove(pClassName);
    msClassesLogLevels.put(pClassName, pLevel);
  }

  /**
   * Removes the log level for a class name. Beware: it resets the cached
   * value for the class.
   * 
   * @param pClassName The class name.
   * @return True if it has successfully removed a class level for this class
   * name, otherwise false. 
   *
   */
  public static boolean removeClassLogLevel(final String pClassName) {
   msCachedLogLevels.remove(pClassName);
   return msClassesLogLevels.remove(pClassName) != null;
  }

  /**
   * Get a copy of the log levels per packages.
   * The map is read-only to avoid problems with cached items.
   * 
   * @return A copy of the log levels per packages .
   * 
   */
  public static Map<String, Level> getPackagesLogLevels() {
    return Collections.unmodifiableMap(msPackagesLogLevels);
  }

  /**
   * Removes all log levels per packages. Beware: it resets all cached values.
   */
  public static void clearPackagesLogLevels() {
    msCachedLogLevels.clear();
    msPackagesLogLevels.clear();
  }

  /**
   * Adds a log level for a package name. Beware: it resets all cached values.
   * 
   * @param pPackageName The package name.
   * @param pLevel The log level.
   * @see removePackageLogLevel(String pPackageName) method.
   * 
   */
  public static void addPackageLogLevel(final String pPackageName,
    final Level pLevel) {
    msCachedLogLevels.clear();
    msPackagesLogLevels.put(pPackageName, pLevel);
  }

  /**
   * Removes the log level for a package name. Beware: it resets all cached
   * values.
   * 
   * @param pPackageName The package name.
   * @return True if has successfully removed the class log level, otherwise
   * false.
   * 
   */
  public static boolean removePackageLogLevel(final String pPackageName) {
    msCachedLogLevels.clear();
    return msPackagesLogLevels.remove(pPackageName) != null;
  }
  
  //----------
  // -------------------- P R O T E C T E D   M E T H O D S --------------------
  //----------

  /**
   * Get the log level for a fully qualifed class name, from the cache, the
   * class levels, the package levels or the default level.
   * 
   * @param pClassName The fully qualified class name.
   * @return The log level.
   * @see getClassesLogLevels()
   * @see getPackagesLogLevels()
   * 
   */
  protected static Level getLevel(final String pClassName) {
    Level level = msCachedLogLevels.get(pClassName);
    if (level != null) {
      return level;
    } else {
      level = msClassesLogLevels.get(pClassName);
      if (level != null) {
        msCachedLogLevels.put(pClassName, level);
        return level;
      }

      String temp = pClassName;
      int i;
      while ((i = temp.lastIndexOf(".")) > 0) {
        temp = temp.substring(0, i);
        level = msPackagesLogLevels.get(temp);
        if (level != null) {
          msCachedLogLevels.put(pClassName, level);
          return level;
        }
      }
      msCachedLogLevels.put(pClassName, msDefaultLogLevel);
      return msDefaultLogLevel;
    }
  }

  /**
   * Stores in stack_depth the index of the first frame following the SwLogger frames.
   * @param stes The current stack trace.
   */
  protected static void findStackDepth(StackTraceElement[] stes){
    boolean swloggerfound = false;
    for (int i = 0; i < stes.length; i++){
      if (stes[i].getClassName().equals("com.ellaria.installation.logging.SwLogger")) {
        swloggerfound = true;
      }else{
        if (swloggerfound){
          stack_depth =  i;
          return;
        }
      }
    }
  }
  /**
   * The basic log output method for a specific log level.
   * 
   * @param pLevel The log level for the logging message.
   * @param pDepth The depth at which the actual log the value.
   * if pDepth equals 0, then the actual stack depth is computed by this method.
   * @param pText The text to log.
   * @see closeLogStreams()
   * @see setPrintStream(PrintStream pPrintStream)
   */
  protected final static synchronized void log_internal(final Level pLevel, final int pDepth, String pText) {
    // Get the current stack trace
    // The stack depth is computed once, on the first call to this method.
    StackTraceElement[] stes = Thread.currentThread().getStackTrace();
    if (stack_depth == Integer.MAX_VALUE) findStackDepth(stes);
    int actual_depth;
    if (pDepth != 0 && (actual_depth = pDepth + stack_depth) < stes.length){
      StackTraceElement ste2 = stes[stack_depth];
      if (!SwLogger.getLevel(ste2.getClassName()).includes(pLevel)){
        return;
      }else{
        pText = "(" + pDepth +") --> " + ste2.getMethodName() + ":" + ste2.getLineNumber() 
                + " : " + pText;
      }
    }else{
      actual_depth = stack_depth;
    }
    // access the calling function
    StackTraceElement ste = actual_depth < stes.length ? stes[actual_depth] : new StackTraceElement("???", "???", "???", -1);
    final String className = ste.getClassName();
    final Level level = SwLogger.getLevel(className);
    if (msShowClassName && !className.equals(msLastClassName)) {
      msLastClassName = className;
      if (level.includes(pLevel) && msOut != null) {
        msOut.println("\n---> " + msLastClassName);
      }
      // also in the encrypted stream
      if (mEncryptedOut != null ) {
        mEncryptedOut.println("\n---> " + msLastClassName);
      }
    }

    if (msShowMethodName) {
      String toPrint = pLevel.mText + String.format("%1$-20s  ", ste.getMethodName() + ":" + ste.getLineNumber()) + pText;
      if (level.includes(pLevel) && msOut != null) {
        msOut.println(toPrint);
      }
      // also in the encrypted stream
      if (mEncryptedOut != null ) {
        mEncryptedOut.println(toPrint);
      }
    } else {
      if (level.includes(pLevel) && msOut != null) {
        msOut.println(pLevel.mText + pText);
      }
      // also in the encrypted stream
      if (mEncryptedOut != null ) {
        mEncryptedOut.println(pLevel.mText + pText);
      }
    }
    if (mEncryptedOut != null ) {
      mEncryptedOut.flush();
    }
    if (msOut != null ) {
      msOut.flush();
    }
  }
  
  /**
   * The basic log output method for a specific log level and an exception.
   * 
   * @param pLevel The log level for the logging message.
   * @param pDepth The depth at which the actual log the value.
   * if pDepth equals 0, then the actual stack depth is computed by this method.
   * @param pText The text to log.
   * @param pThrowable The exception encountered.
   * @see closeLogStreams()
   * @see setPrintStream(PrintStream pPrintStream)
   */
  protected final static synchronized void log_internal(final Level pLevel, final int pDepth, String pText, final Throwable pThrowable) {
    // Get the current stack trace
    // The stack depth is computed once, on the first call to this method.
    StackTraceElement[] stes = Thread.currentThread().getStackTrace();
    if (stack_depth == Integer.MAX_VALUE) findStackDepth(stes);
    int actual_depth;
    if (pDepth != 0 && pDepth < stes.length){
      StackTraceElement ste2 = stes[stack_depth];
      if (!SwLogger.getLevel(ste2.getClassName()).includes(pLevel)){
        return;
      }else{
        pText = "(" + pDepth +") --> " + ste2.getMethodName() + ":" + ste2.getLineNumber() 
                + " : " + pText;
        actual_depth = pDepth + stack_depth;
      }
    }else{
      actual_depth = stack_depth;
    }
    // access the calling function
    StackTraceElement ste = actual_depth < stes.length ? stes[actual_depth] : new StackTraceElement("???", "???", "???", -1);
    final String className = ste.getClassName();
    final Level level = SwLogger.getLevel(className);
    if (msShowClassName && !className.equals(msLastClassName)) {
      msLastClassName = className;
      if (level.includes(pLevel) && msOut != null) {
        msOut.println("\n---> " + msLastClassName);
      }
      // also in the encrypted stream
      if (mEncryptedOut != null ) {
        mEncryptedOut.println("\n---> " + msLastClassName);
      }
    }

    if (msShowMethodName) {
      String toPrint = pLevel.mText + String.format("%1$-20s  ", ste.getMethodName() + ":" + ste.getLineNumber()) + pText;
      if (level.includes(pLevel) && msOut != null) {
        msOut.println(toPrint);
      }
      // also in the encrypted stream
      if (mEncryptedOut != null ) {
        mEncryptedOut.println(toPrint);
      }
    } else {
      if (level.includes(pLevel) && msOut != null) {
        msOut.println(pLevel.mText + pText);
      }
      // also in the encrypted stream
      if (mEncryptedOut != null ) {
        mEncryptedOut.println(pLevel.mText + pText);
      }
    }
    if (level.includes(pLevel) && msOut != null) {
      pThrowable.printStackTrace(msOut);
    }
    if (mEncryptedOut != null ) {
      pThrowable.printStackTrace(mEncryptedOut);
    }
    if (mEncryptedOut != null ) {
      mEncryptedOut.flush();
    }
    if (msOut != null ) {
      msOut.flush();
    }
  }
 
  /**
   * The basic log output method for a specific log level.
   * 
   * @param pLevel The log level for the logging message.
   * @param pText The text to log.
   * @see closeLogStreams()
   * @see setPrintStream(PrintStream pPrintStream)
   * 
   */
  public final static void log(final Level pLevel, final int pDepth, final String pText) {
    log_internal(pLevel, pDepth, pText);
  }
  public final static void log(final Level pLevel, final String pText) {
    log_internal(pLevel, 0, pText);
  }

  /**
   * Outputs with the Level.FINEST severity. Output is done only if the log
   * level currently allows the message to be displayed.
   * 
   * @param pText The text (message) for the logging.
   * @see closeLogStreams()
   * @see setPrintStream(PrintStream pPrintStream)
   */
  public final static void finest(final String pText) {
    log_internal(Level.FINEST, 0, pText);
  }

  /**
   * Outputs with the Level.FINER severity. Output is done only if the log
   * level currently allows the message to be displayed.
   * 
   * @param pText The text (message) for the logging.
   * @see closeLogStreams()
   * @see setPrintStream(PrintStream pPrintStream)
   */
  public final static void finer(final String pText) {
    log_internal(Level.FINER, 0, pText);
  }

  /**
   * Outputs with the Level.FINE severity. Output is done only if the log
   * level currently allows the message to be displayed.
   * 
   * @param pText The text (message) for the logging.
   * @see closeLogStreams()
   * @see setPrintStream(PrintStream pPrintStream)
   */
  public final static void fine(final String pText) {
    log_internal(Level.FINE, 0, pText);
  }

  /**
   * Outputs with the Level.CONFIG severity. Output is done only if the log
   * level currently allows the message to be displayed.
   * 
   * @param pText The text (message) for the logging.
   * @see closeLogStreams()
   * @see setPrintStream(PrintStream pPrintStream)
   */
  public final static void config(final String pText) {
    log_internal(Level.CONFIG, 0, pText);
  }

  /**
   * Outputs with the Level.INFO severity. Output is done only if the log
   * level currently allows the message to be displayed.
   * 
   * @param pText The text (message) for the logging.
   * @see closeLogStreams()
   * @see setPrintStream(PrintStream pPrintStream)
   */
  public final static void info(final String pText) {
    log_internal(Level.INFO, 0, pText);
  }

  /**
   * Outputs with the Level.WARNING severity. Output is done only if the log
   * level currently allows the message to be displayed.
   * 
   * @param pText The text (message) for the logging.
   * @see closeLogStreams()
   * @see setPrintStream(PrintStream pPrintStream)
   */
  public final static void warning(final String pText) {
    log_internal(Level.WARNING, 0, pText);
  }

  /**
   * Outputs with the Level.SEVERE severity. Output is done only if the log
   * level currently allows the message to be displayed.
   * 
   * @param pText The text (message) for the logging.
   * @see closeLogStreams()
   * @see setPrintStream(PrintStream pPrintStream)
   */
  public final static void severe(final String pText) {
    log_internal(Level.SEVERE, 0, pText);
  }

  /**
   * The basic log output method for a specific log level and an exception.
   * 
   * @param pLevel The log level for the logging message.
   * @param pDepth The depth 
   * @param pText The text to log.
   * @param pThrowable The exception encountered.
   * @see closeLogStreams()
   * @see setPrintStream(PrintStream pPrintStream)
   */
  public final static void log(final Level pLevel, final int pDepth, final String pText, final Throwable pThrowable) {
    log_internal(pLevel, pDepth, pText, pThrowable);
  }
  public final static void log(final Level pLevel, final String pText, final Throwable pThrowable) {
    log_internal(pLevel, 0, pText, pThrowable);
  }
  /**
   * Outputs with the Level.FINEST severity. Output is done only if the log
   * level currently allows the message to be displayed.
   * 
   * @param pText The text (message) for the logging.
   * @param pThrowable The exception encountered.
   * @see closeLogStreams()
   * @see setPrintStream(PrintStream pPrintStream)
   */
  public final static void finest(final String pText, final Throwable pThrowable) {
    log_internal(Level.FINEST, 0, pText, pThrowable);
  }

  /**
   * Outputs with the Level.FINER severity. Output is done only if the log
   * level currently allows the message to be displayed.
   * 
   * @param pText The text (message) for the logging.
   * @param pThrowable The exception encountered.
   * @see closeLogStreams()
   * @see setPrintStream(PrintStream pPrintStream)
   */
  public final static void finer(final String pText, final Throwable pThrowable) {
    log_internal(Level.FINER, 0, pText, pThrowable);
  }

  /**
   * Outputs with the Level.FINE severity. Output is done only if the log
   * level currently allows the message to be displayed.
   * 
   * @param pText The text (message) for the logging.
   * @param pThrowable The exception encountered.
   * @see closeLogStreams()
   * @see setPrintStream(PrintStream pPrintStream)
   */
  public final static void fine(final String pText, final Throwable pThrowable) {
    log_internal(Level.FINE, 0, pText, pThrowable);
  }

  /**
   * Outputs with the Level.CONFIG severity. Output is done only if the log
   * level currently allows the message to be displayed.
   * 
   * @param pText The text (message) for the logging.
   * @param pThrowable The exception encountered.
   * @see closeLogStreams()
   * @see setPrintStream(PrintStream pPrintStream)
   */
  public final static void config(final String pText, final Throwable pThrowable) {
    log_internal(Level.CONFIG, 0, pText, pThrowable);
  }

  /**
   * Outputs with the Level.INFO severity. Output is done only if the log
   * level currently allows the message to be displayed.
   * 
   * @param pText The text (message) for the logging.
   * @param pThrowable The exception encountered.
   * @see closeLogStreams()
   * @see setPrintStream(PrintStream pPrintStream)
   */
  public final static void info(final String pText, final Throwable pThrowable) {
    log_internal(Level.INFO, 0, pText, pThrowable);
  }

  /**
   * Outputs with the Level.WARNING severity. Output is done only if the log
   * level currently allows the message to be displayed.
   * 
   * @param pText The text (message) for the logging.
   * @param pThrowable The exception encountered.
   * @see closeLogStreams()
   * @see setPrintStream(PrintStream pPrintStream)
   */
  public final static void warning(final String pText, final Throwable pThrowable) {
    log_internal(Level.WARNING, 0, pText, pThrowable);
  }

  /**
   * Outputs with the Level.SEVERE severity. Output is done only if the log
   * level currently allows the message to be displayed.
   * 
   * @param pText The text (message) for the logging.
   * @param pThrowable The exception encountered.
   * @see closeLogStreams()
   * @see setPrintStream(PrintStream pPrintStream)
   */
  public final static void severe(final String pText, final Throwable pThrowable) {
    log_internal(Level.SEVERE, 0, pText, pThrowable);
  }

  /**
   * The full name of the encrypted output stream
   * @return filename of the encrypted debug output
   */
  public static String getEncryptedOutputFilename() {
    return mEncryptedOutFilename;
  }
}
