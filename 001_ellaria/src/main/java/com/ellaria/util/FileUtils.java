/*
 * Static helpers for working with files through java.io.File: existence and size checks, UTF-8
 * text reading and writing, deleting files and directory trees, copying, moving, a rename-based
 * in-use probe and in-place text replacement. They share no state; each helper builds a File from
 * a path string and acts on it directly. Deletion is layered: deleteFiles sends each entry to
 * deleteDirectory or deleteFile, and deleteDirectory and deleteDirectoryContents call each other
 * to walk a tree depth-first. replacePatterns reads lines with readAsciiFile and writes them back
 * through createAsciiFile. main exposes several of these helpers as command-line actions chosen
 * with -A.
 */
package com.ellaria.util;

import com.ellaria.installation.logging.InstallationLog;
import com.ellaria.installation.logging.SwLogger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/*****************************************
 * Utilities to deal with file processing
 */
public final class FileUtils {
  
  /**
   * Option spec handed to SwGetopt.processCommandLineArg in main; main then reads the parsed
   * values back under the keys A, f, p and r.
   */
  static public final String ALL_OPTS = "A:f:p:r:";
  /**
   * These strings are the -A action names. main compares them with equalsIgnoreCase, so the case
   * of the argument does not matter, and usage prints them.
   */
  static public final String REPLACEPATTERNS = "replacePatterns";
  static public final String DELETEDIRECTORY = "deleteDirectory";
  static public final String CREATEASCII = "createAsciiFile";
  static public final String READASCII = "readAsciiFile";
  static public final String CHECK_HAS_ENOUGH_SPACE = "checkHasEnoughSpace";
  static public final String CHECK_IF_FILE_IN_USE = "checkIfFileInUse";
  static public final String ISROOT = "isRoot";
  
  // Cannot be instantiated 
  private FileUtils() { }
  
  /**
   * A null name yields false instead of an exception; any existing path, whether directory or
   * file, yields true.
   */
  public static boolean fileExists(String fileName) {
    if(fileName == null) {
      return false;
    }
    File tmpFile = new File(fileName);
    return (tmpFile.exists());
  }
  
  
  
  /**
   * Only one trailing separator is removed: with '/' as separator, "a/b//" becomes "a/b/", and "/"
   * alone becomes the empty string.
   */
  public static String trimTrailingFileSep(String aPath) {
    if (aPath == null) return null;
    if (aPath.endsWith(File.separator)) {
      aPath = aPath.substring(0, aPath.length()-1);
    }
    return aPath;
  }
  
  /**
   * The checks run in the order existence, readability, size, so the first one that fails picks
   * the message. The method returns normally only for a readable file whose length is above zero.
   * A null name throws NullPointerException from the File constructor.
   */
  public static void validateFile(String fileName) throws IOException {
    File tmpFile = new File(fileName);
    if (!tmpFile.exists()) {
      throw new IOException("File " + fileName + " does not exist.\n");
    } else if (!tmpFile.canRead()) {
      throw new IOException("File " + fileName + " cannot be read.\n");
    } else if ( getFileSize(fileName) <= 0) {
      throw new IOException("File " + fileName + " is empty.\n");
    }
  }
  
  public static boolean isDirectory(String fileName) {
    File tmpFile = new File(fileName);
    return tmpFile.isDirectory();
  }
  
  /**
   * The name is "tmp" followed by a random int, which may be negative, e.g. "tmp-12345". No
   * directory or suffix is added, and the name is not checked against existing files.
   */
  public static String genTmpFileName() {
    Random r = new Random();
    String tmpName = "tmp" + Integer.toString(r.nextInt());
    return tmpName;
  }
  
  /**
   * Deletes the file/dir specified by the fileName and returns whether
   * it still exists afterwards
   */
  public static boolean deleteFile(String fileName) {
    
  	// Returns false both when the path never existed and when the delete worked; true means the
  	// path is still present. File.delete cannot remove a non-empty directory, which is why trees
  	// go through deleteDirectory instead.
  	File tmpFile = new File(fileName);
    if(tmpFile.exists()) {
  		 boolean isDeleted = tmpFile.delete();
//  		 check if not deleted
			 if (!isDeleted) {
				 if (null != tmpFile) {
					 SwLogger.severe("Unable to delete file: " +tmpFile.getName());
				 }
			 }
    }
    return tmpFile.exists();
  }
  
  /**
   * Each entry is tested for being a directory. Directories get a recursive deleteDirectory, which
   * can throw and stop the loop before later entries are reached. Plain files go to deleteFile,
   * whose failure is only logged.
   */
  public static void deleteFiles(ArrayList<String> aFiles) throws IOException {
    for (int i=0; i < aFiles.size(); i++) {
      // If is directory
      if (new File(aFiles.get(i)).isDirectory()) {
        deleteDirectory(aFiles.get(i), true);
      } else {
        deleteFile(aFiles.get(i));
      }
    }
  }
  
  /**
   * File.length returns 0 for a path that does not exist, so a zero here does not tell a missing
   * file from an empty one.
   */
  public static long getFileSize(String fileName) {
    File tmpFile = new File(fileName);
    return tmpFile.length();
  }
  
  /**
   * Function to read data into the StringBuffer
   */
  public static void readFile(String aFile, StringBuffer aContents)
  throws IOException {
    // Existence is checked first so that a missing file gives this message rather than a
    // FileNotFoundException from the stream.
    if (!fileExists(aFile)) {
      throw new IOException("Unable to find file=" + aFile);
    }
    BufferedReader fileBufReader = null;
    try {
      fileBufReader = new BufferedReader(new InputStreamReader(new FileInputStream(aFile),
                                                               "utf-8"));
      // Reads chunks of up to 10000 chars and appends each one, so anything already in aContents
      // is kept. read returns -1 at end of stream, which ends the loop. Line terminators are kept
      // as decoded.
      int maxBufSize = 10000;
      char[] charBuf = new char[maxBufSize];
      int nChars = -1;
      while ( (nChars = fileBufReader.read(charBuf)) >= 0 ) {
        aContents.append(charBuf, 0, nChars);
      }
    }
    finally {
      // Errors from close are swallowed so that an exception raised while reading is the one that
      // reaches the caller.
      if (fileBufReader != null) {
        try {
          fileBufReader.close();
        }
        catch (Exception close) {
          // ignore
        }
      }
    }
  }

  /**
   * The following routine is made for ascii file reads.
   * It should not be used for reading binary files.
   * The character encoding type is UTF-8 and implicit.
   */
  public static String[] readAsciiFile(String fileName) throws IOException {
    ArrayList<String> linesAry = new ArrayList<String>();
    String line = null;
    if (!fileExists(fileName)) {
      throw new IOException("Unable to find file=" + fileName);
    }
    BufferedReader reader = null;
    try {
      reader = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), 
                                                         "utf-8"));
      // readLine strips \n, \r or \r\n, so the original line endings are lost, as is whether the
      // file ended with a terminator. An empty file yields an empty array.
      while ((line=reader.readLine()) != null ) {
        linesAry.add(line);
      }
    }
    finally {
      if (reader != null) {
        try {
          reader.close();
        }
        catch (Exception close) {
          // Do nothing, really
        }
      }
    }
    return linesAry.toArray(new String[linesAry.size()]);
  }

  /**
   * Returns the size in bytes of the given file, or the summed size of the
   * files in the given directory. Sub-directories are only included when
   * recursive is true.
   */
  public static long getDirectoryOrFileSize(final File handle, 
      final boolean recursive) {
    long sizeOfCurrentDir = 0;
    
    // if handler is not a dir, get its size
    if (!handle.isDirectory()) {
      // A plain file lands here, and so does a path that does not exist, because isDirectory is
      // false for it and its length reads as 0.
      sizeOfCurrentDir = handle.length();
    }
    // if handler is a dir, loop thru all its members and get size
    // if a memeber is a dir, recursively call this function to get member's size.
    else {
      // sub-directories are only listed in the recursive case
      File[] contentsOfCurrentDir = handle.listFiles(new FileFilter() {
        
        // With recursive false, subdirectories are filtered out of the listing, so only the files
        // directly inside handle are counted.
        public boolean accept(File file) {
          if (file.isDirectory())
            return recursive;
          else
            return true;
          }
        });
        //handle is Empty dir. return 0
      if (contentsOfCurrentDir == null || contentsOfCurrentDir.length == 0)
        sizeOfCurrentDir = 0;
      else{
        //loop through members and get their size
        //member is a  data file, just return its length
        for (int i = 0; i < contentsOfCurrentDir.length; ++i) {
          if (!contentsOfCurrentDir[i].isDirectory()) {
            // File.length() returns bytes
            sizeOfCurrentDir += contentsOfCurrentDir[i].length();
          } else{
            // recursive is passed down unchanged. Example: a directory holding a 100-byte file and
            // a subdirectory with a 50-byte file sums to 150 when recursive is true, and to 100
            // otherwise, because the subdirectory is never listed.
            sizeOfCurrentDir += getDirectoryOrFileSize(contentsOfCurrentDir[i],recursive);
          }
        }
      }
    }
    
    return sizeOfCurrentDir;
  }

  /**
   * Delete all the Files under a directory.
   * Files that cannot be deleted are logged; the return value is always false.
   */
  public static boolean deleteDirectoryContents(String dirName, boolean recursiveDel)
    throws IOException {
      boolean returnVal = false;
      File tmpFile = new File(dirName);
      
      if (tmpFile.isDirectory()) {
        File[] k = tmpFile.listFiles();
        for (int i=0; i<k.length;i++) {
          if (k[i].isDirectory()) {
            // Subdirectories go to deleteDirectory, which calls back here for their contents, so
            // the walk is depth-first and recursiveDel is passed along unchanged. An exception
            // thrown from that call stops the remaining entries.
            deleteDirectory(k[i].getCanonicalPath(), recursiveDel);
          } else {
            if ( !k[i].delete() ) {
              try {
                // A failed file delete is logged at level 1 and the loop continues. If
                // getCanonicalPath throws, the short name is logged instead and the method returns
                // without visiting the remaining entries.
                LogUtil.log(1, "Unable to delete " + k[i].getCanonicalPath());
              } catch (IOException e) {
                LogUtil.log(1, "Exception while deleting the file=" +
                            k[i].getName() + ", Exception=" + e);
                return returnVal;
              }
            }
          }
        } // end for
      } // end if
      
      return returnVal;
    }

  /**
   * Delete a directory
   */
  public static void deleteDirectory(String dirName, boolean recursiveDel)
    throws IOException
  {
    File tmpFile = new File(dirName);

    // If the file does not exist then just return
    // Need .exists() as .isDirectory() returns false even for invalid dir
    if((!tmpFile.exists())) {
      return;
    }
    if (tmpFile.isDirectory()) {
      // Contents go first because File.delete only removes empty directories. Failures inside are
      // logged rather than thrown, so they only show up when the delete below fails.
      deleteDirectoryContents(dirName, recursiveDel);
    }
    boolean isDeleted = tmpFile.delete();
    // If the delete failed and the file is still present
    // throw exception
    if (!isDeleted) {
      // A false result is accepted when the path is gone anyway by the time of this check.
      if (tmpFile.exists()) {
        throw new IOException("Unable to delete directory=" + dirName);
      }
    }
  }

  /**
   * Empties the directory now and registers the directory itself for deletion when the JVM exits
   * normally. That later delete only works if the directory is empty at exit. A path that is not a
   * directory skips the emptying and is only registered.
   */
  public static void deleteDirectoryOnExit(String dirName, boolean recursiveDel)
      throws IOException {
    File tmpFile = new File(dirName);
    if (tmpFile.isDirectory()) {
      deleteDirectoryContents(dirName, recursiveDel);
    }
    tmpFile.deleteOnExit();
  }
  
  /**
   * The string is wrapped as a one-element array, so the content is written exactly as given and
   * no line terminator is added.
   */
  public static String createAsciiFile(String filename, String contents)
    throws IOException {
      String[] contentsAry = { contents };
      return createAsciiFile(filename, contentsAry);
    }

  /**
   * Create a Ascii file with the contents passed in.
   * The following routine is made for ascii file creation. It
   * should not be used for creating binary files
   */
  public static String createAsciiFile(String filename, String[] contents)
    throws IOException {
    
    StringBuffer outputBuf = new StringBuffer();
    if (contents != null) {
      String lineTerm = GenUtil.lineTerm();
      // Lines are joined with GenUtil.lineTerm between them and none after the last: {"a","b"}
      // gives "a" + term + "b". An empty array sets nLines to -1, which skips both the loop and
      // the tail append, so an empty file is written, the same as for a null array.
      int nLines = contents.length - 1;
      for (int i=0; i < nLines; i++) {
        outputBuf.append(contents[i] + lineTerm);
      }
      if (contents.length > 0)
        outputBuf.append(contents[nLines]);
    }
    String output = outputBuf.toString();

    BufferedWriter bufWriter = null;
    
    try {
      File inputFile = new File(filename);
      
      // if parent doesnt exist create directories
      if (inputFile.getParent() != null && !fileExists(inputFile.getParent())) {
        // Missing parent directories are created first. A filename with no parent part is written
        // relative to the current directory.
        File parentDir = new File(inputFile.getParent());
        if (!parentDir.mkdirs() ) {
          throw new IOException("Unable to create directory " +
                                parentDir.getParent());
        }
      }
      // FileOutputStream truncates an existing file, so its earlier contents are replaced, not
      // appended to.
      bufWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(filename), 
                                                            "utf-8"));
      bufWriter.write(output);
      // The writer is closed here and again in finally. Closing a Writer that is already closed
      // has no effect, so the second call changes nothing.
      bufWriter.close();
    } catch (IOException e) {
      LogUtil.log(1, "Exception=" + e);
      // The error is logged and then rethrown, so the caller still sees the failure.
      throw e;
    } finally {
	    try {
        if (bufWriter != null) {
          bufWriter.close();
        }
	    } catch (IOException e) {
       LogUtil.log(1, "Could not close file=" + filename +", Exception=" + e);
      }
    }
    // Returns the exact text that was written, terminators included.
    return output;
  }
  
  /* Compares two arrays for equality */
  public static boolean areArraysSame(String[] file1contents,
                                      String[] file2contents)
    throws IOException {
      // Arrays of different length return false before any element is compared. Elements are
      // compared with equals, so a null element in the first array throws NullPointerException.
      if (file1contents.length != file2contents.length) {
        return false;
      }
      for (int i=0; i<file1contents.length; i++) {
        if (!file1contents[i].equals(file2contents[i])) {
          return (false);
        }
      }
      return true;
    }
  
  /* Compares two files for equality */
  public static boolean areFilesSame(String file1, String file2)
    throws IOException {

      // The comparison runs on lines from readAsciiFile, so files that differ only in \n versus
      // \r\n, or in a final terminator, count as the same.
      String[] file1contents = readAsciiFile(file1);
      String[] file2contents = readAsciiFile(file2);
      if (file1contents.length != file2contents.length) {
        return false;
      }
      for (int i=0; i<file1contents.length; i++) {
        if (!file1contents[i].equals(file2contents[i])) {
          return (false);
        }
      }
      return true;
    }
  
  public static void copyBinary(File infile, File outfile, boolean overwrite)
      throws IOException
  {
    if(!infile.exists()) {
      throw new IOException("Unable to copy file. Source file does not exist. File = " + 
                            infile.getAbsolutePath());
    }
    if ((null != outfile) && outfile.exists()) {
      if (!overwrite) {
        throw new IOException("Cannot copy " + infile.getAbsolutePath() + 
                              " to " + outfile.getAbsolutePath() + 
                              " since it already exists.");
      }
      // A failed delete of the old target is only logged. The copy still goes ahead, and
      // FileOutputStream truncates the target when it opens it.
      Boolean is_deleted = outfile.delete();
      if (!is_deleted)  {
  			 SwLogger.severe("Unable to delete file: " + outfile.getName());
  		 }
    }
    FileInputStream  fis = new FileInputStream(infile);
    FileOutputStream fos = new FileOutputStream(outfile);
    // On each pass a buffer is sized from available() and filled by one read. The loop ends as
    // soon as available or read reports zero or less.
    for (;;) {
      int avail = fis.available();
      if (avail <= 0)
        break;
      byte[] b = new byte[avail];
      int k = fis.read(b);
      if (k <= 0)
        break;
      fos.write(b, 0, k);
    }
    fis.close();
    fos.close();
  }

  /**
   * A missing source is a silent no-op here, whereas moveFile throws for it.
   */
  public static void moveFileIfExists(String src, String dest,
                                      boolean overwrite) throws IOException {
    if (!new File(src).exists()) { 
      return;
    }
    moveFile(src, dest, overwrite);
  }

  /**
   * Move a file to another file/path
   * Throws an IOException for all kinds of failures
   */
  public static void moveFile(String src, String dest, boolean overwrite)
  throws IOException {
    
    File srcF  = new File(src);
    File destF = new File(dest);
    
    // The destination is checked before the source, so with overwrite false an existing
    // destination is reported even when src is missing.
    if (destF.exists() && !overwrite) {
      throw new IOException("Cannot rename " + src + " to " + dest + " since it already exists.");
    }
    if(!srcF.exists()) {
      throw new IOException("Unable to moveFile. Source file does not exist. File=" + src);
    }
    // An existing destination is removed first, recursively if it is a directory, because renameTo
    // may fail when the target already exists.
    if (destF.exists() && overwrite) {
      if (destF.isDirectory()) {
        deleteDirectory(dest , true);
      } else {
        deleteFile(dest);
      }
    }
    // renameTo is a single rename, not a copy, so a move between file systems can fail and is
    // reported as this IOException.
    if (!srcF.renameTo(destF)) {
      throw new IOException("Unable to rename " + src + " to " + dest);
    }
    // A true result from renameTo is not enough on its own; the source must also be gone.
    if(srcF.exists()) {
      throw new IOException("Unable to moveFile. Source file still exists after removal. File=" + src);
    }
  }
  
  /**
   * Returns quietly, with a level-6 log line, when the directory already exists, and throws if a
   * non-directory file holds the name. Otherwise mkdirs creates the directory together with any
   * missing parents.
   */
  public static void createDirectory(String dirName) throws IOException {

    File tmpFile = new File(dirName);
    if (tmpFile.exists()) {
      if (tmpFile.isDirectory()) {
        LogUtil.log(6, "Directory already exists=" + dirName);
        return;
      } else {
        throw new IOException("A non directory file with same name is present. " +
        		                  "Unable to create directory=" + dirName);
      }
    } else {
      LogUtil.log(6, "Creating directory=" + dirName);
      boolean madeDirs = tmpFile.mkdirs();
      // Success needs both a true result from mkdirs and a fresh exists check.
      if(madeDirs && tmpFile.exists()) {
        return;
      } else {
        throw new IOException("Unable to create directory=" + dirName);
      }
    }
  }

  /**
   * Checks whether the file is in use by renaming it to a temporary name
   * and moving it back afterwards
   */
  public static boolean checkIfFileInUse(final String aPath) throws IOException {
    // rc stays false for a null or missing path, so such paths are reported as not in use.
    boolean rc = false;
    InstallationLog.warning("The checking file in use: <" + aPath + ">");
    
    if (aPath == null) {
      LogUtil.logToDebug("Returning, file name is null");
      return rc;
    }
    File pathFile = new File(aPath);
    if (!pathFile.exists()) {
      LogUtil.logToDebug("Returning, file does not exist: " + pathFile.getAbsolutePath());
      return rc;
    }
 
    // The temporary name is the path without a trailing separator, plus a date string and
    // ".fileusechk", so it sits beside the original; e.g. "/opt/app/" becomes
    // "/opt/app.<date>.fileusechk".
    File destFile = new File(GenUtil.removeTrailingFileSeparator(aPath) + "."
                             + GenUtil.getDateString() + ".fileusechk");
    if (destFile.exists()) {
      LogUtil.logToDebug("Returning, temporary file exists: " + destFile.getAbsolutePath());
      // An existing temporary name is treated as an error, so the probe never renames onto another
      // file.
      throw new IOException("Internal error. File exists: " + destFile);
    }
    InstallationLog.warning("The temporary file to check in use: <" + destFile.getAbsolutePath() + ">");
    // the file counts as in use when the rename did not produce the temporary file
    try {
      // The outcome is judged by whether destFile exists, not by the rename result; is_moved is
      // only logged.
      boolean is_moved = pathFile.renameTo(destFile);
      if (!destFile.exists()) {
        InstallationLog.warning("failed to move original file (rc = " + is_moved
                   + ") -- file in use: <" + destFile.getAbsolutePath() + ">");
        rc = true;
      }
    } finally {
      // finally runs whether or not the rename threw, so any file that reached the temporary name
      // is renamed back. If that fails, the IOException thrown here replaces any exception from
      // the try block.
      if (destFile.exists()) {
        InstallationLog.warning("move file back: from <" + destFile.getAbsolutePath()
                + "> to <" + pathFile.getAbsolutePath() + ">");
        boolean is_back = false;
        try {
          is_back = destFile.renameTo(pathFile);
        } catch (Exception xerr) {
        LogUtil.logToDebug("move file back failed: from "
           + destFile.getAbsolutePath() + " to " + pathFile.getAbsolutePath() +
           ":\n"+xerr);
        }
        if (!is_back) {
          throw new IOException("Unable to move file back from "
              + destFile.getAbsolutePath() + " to " + pathFile.getAbsolutePath());
        }
      }
    }
    return rc;
  }

  /*
   * make search/replace to the file
   * return replace count
   */
  public static int replacePatterns(String aFile,
                                    HashMap<String, String> aMap
  )
  throws IOException {
    // A null or empty map is rejected before the file is read.
    if ((aMap == null) || aMap.size() <= 0) {
      throw new IOException("Input pattern map has zero entries");
    }

    int replaceCount = 0;

    // make editing
    String[] contents = readAsciiFile(aFile);
    // An empty file returns 0 and is not rewritten.
    if (contents.length <= 0) {
      return replaceCount;
    }
    String[] substitutedConts = new String[contents.length];
    int i = 0;
    // Example with the map {"a"->"b", "b"->"c"}: the line "a" ends as "c" and the count is 2,
    // whatever order the HashMap yields the keys in. This holds because a line that changed is
    // scanned again, and the count rises once per matching key per pass.
    while (i < contents.length) {
      boolean replaced = false;
      for (Map.Entry<String, String> entry: aMap.entrySet())
      {
        String key = entry.getKey();
        String value = (String)entry.getValue();

        if (contents[i].indexOf(key) != -1) {
          // String.replace swaps every occurrence of the key literally, with no regex, yet
          // replaceCount rises by only one.
          substitutedConts[i] = contents[i].replace(key, value);
          contents[i] = substitutedConts[i];
          replaceCount++;
          replaced = true;
        }
      }
      // a changed line is scanned again until no pattern matches
      if (!replaced) {
        substitutedConts[i] = contents[i];
        i++;
      }
    }
    // The file is rewritten only when something changed. Lines are rejoined with GenUtil.lineTerm
    // and no trailing terminator, so the file's final newline is not kept.
    if (replaceCount > 0) {
      deleteFile(aFile);
      createAsciiFile(aFile, substitutedConts);
    }
    return replaceCount;
  }

  /* On Windows the drive prefix is ignored; root if nothing or only the separator remains */
  public static boolean isRoot (final String aFile_Name) {
    // aFile_Name must not be null; surrounding whitespace is trimmed first.
    String file_name = aFile_Name.trim();
    
    if (GenUtil.os() == 1) { //Windows
      // Everything up to and including the first colon is dropped; with no colon, indexOf gives -1
      // and substring(0) keeps the whole name. E.g. "C:\" leaves "\" and "C:" leaves "", so both
      // count as root, while "C:\dir" does not.
      final int index = file_name.indexOf(":");
      file_name = file_name.substring (index+1);
      if ("".equals(file_name)) {
        return true;
      }
    }
    // Otherwise only the exact separator counts, so "/" is root but "//" and "/tmp" are not.
    return File.separator.equals(file_name);
  }

  /**
   * Prints the optional error and every action form, then ends the JVM with status 1, so main
   * never continues past a call to it.
   */
  public static void usage(String err) {
    if ( err != null && !"".equals(err) ) {
      System.out.println(err);
    }
    System.out.println("Usage:\n");
    System.out.println("    -A <" + REPLACEPATTERNS + "> -f < file> -p <pattern> -r <replacestring>\n");
    System.out.println("    -A <" + DELETEDIRECTORY + "> -f < file> \n");
    System.out.println("    -A <" + CREATEASCII + "> -f < file> \n");
    System.out.println("    -A <" + READASCII + "> -f < file> \n");
    System.out.println("    -A <" + CHECK_HAS_ENOUGH_SPACE + "> -f < file> -s <space>\n");
    System.out.println("    -A <" + CHECK_IF_FILE_IN_USE + "> -f < file>\n");
    System.out.println("    -A <" + ISROOT + "> -f < file>\n");
    System.exit(1);
  }
  
  public static void main(String[] args) {
    // Parse errors come back under the key "ERROR".
    HashMap<String, String> argHash = SwGetopt.processCommandLineArg(args, ALL_OPTS);
    if (argHash.get("ERROR") != null) {
      usage(argHash.get("ERROR"));
    }
    
    String action = argHash.get("A");
    String file = argHash.get("f");
    
    String replaceStr = argHash.get("r");
    String pattern = argHash.get("p");
    
    try {
      
      // Only one pattern and replacement pair can be given on the command line.
      if (REPLACEPATTERNS.equalsIgnoreCase(action)) {
        
        if (pattern == null || replaceStr == null) {
          usage("Invalid arguments");
        }
        HashMap<String, String> map = new HashMap<String, String>();
        map.put(pattern, replaceStr);  
        replacePatterns(file, map);
      } else if (DELETEDIRECTORY.equalsIgnoreCase(action)) {

        deleteDirectory(file, true);
      } else if (READASCII.equalsIgnoreCase(action)) {
        String[] contents = readAsciiFile(file);
        for (int i=0; i< contents.length; i++) {
          System.out.println("Line " + (i + 1) + ", " + contents[i]);
        }
      } else if (CREATEASCII.equalsIgnoreCase(action)) {
        // This action always writes the two fixed lines line1 and line2; -p and -r are not used.
        String[] contents = new String[] {"line1", "line2"};
        createAsciiFile(file, contents);
      } else if (CHECK_IF_FILE_IN_USE.equalsIgnoreCase(action)) {
        if (checkIfFileInUse(file)) {
          System.out.println("File  in use");
        } else {
          System.out.println("File not in use");
        }
      } else if (ISROOT.equalsIgnoreCase(action)) {
        if (isRoot(file)) {
          System.out.println("File is root");
        } else {
          System.out.println("File not root");
        }
      } else {
        usage("Invalid action=" + action);
      }
      
      System.out.println("Command Executed successfully.");
      
    } catch (Exception ex ) {
      // Exceptions from any action are printed here and not rethrown, so the success message is
      // skipped but main still returns normally.
      ex.printStackTrace();
    }

  }
  
  /*
   * if argument is not file nor directory, throw exception
   * else return File object build from the argument
   */
  public static File validateDir(final String aDir)  throws  IOException{
    // Only existence is tested, so an existing regular file is returned as well. A null name is
    // logged with its stack trace before being thrown.
    if (aDir == null) {
      final IOException ex = new IOException("Directory name is null");
      LogUtil.logToDebug("Exception=" + ex + ", Stack=" + LogUtil.stackTraceToString(ex));
      throw ex;
    }
    File dir = new File(aDir);
    if (dir.exists()) {
      return dir;
    }
    throw new IOException("Unable to find directory=" + aDir);
  }

}
