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

/**
 * This class contains the Java APIs to perform various file operations like
 * create/open/delete etc.
 * 
 */
public final class FileUtils {

	/**
	 * Constant to indicate all supported options.
	 */
	public static final String ALL_OPTS = "A:f:p:r:";

	/**
	 * Constant to indicate replace pattern.
	 */
	public static final String REPLACEPATTERNS = "replacePatterns";

	/**
	 * Constant to indicate delete directory.
	 */
	public static final String DELETEDIRECTORY = "deleteDirectory";

	/**
	 * Constant to indicate creation of an ascii file.
	 */
	public static final String CREATEASCII = "createAsciiFile";

	/**
	 * Constant to indicate reading of an ascii file.
	 */
	public static final String READASCII = "readAsciiFile";

	/**
	 * Constant to indicate checking for check has enough space.
	 */
	public static final String CHECK_HAS_ENOUGH_SPACE = "checkHasEnoughSpace";

	/**
	 * Constant to indicate checking for file in use.
	 */
	public static final String CHECK_IF_FILE_IN_USE = "checkIfFileInUse";

	/**
	 * Constant to indicate checking for is root.
	 */
	public static final String ISROOT = "isRoot";

	/**
	 * constructor
	 */
	private FileUtils() {
	}

	/**
	 * This method verifies whether a file exists or not.
	 * 
	 * @param aFileName
	 *            The file name to verify.
	 * 
	 * @return true if file exists else false.
	 */
	public static boolean fileExists(final String aFileName) {
		// A null name counts as "does not exist" rather than throwing.
		if (null == aFileName) {
			return false;
		}
		File fileHandle = new File(aFileName);
		return fileHandle.exists();
	}

	/**
	 * This method trims the trailing file separator.
	 * 
	 * @param aPath
	 *            file path.
	 * @return file path w/o trailing file separator.
	 */
	public static String trimTrailingFileSep(final String aPath) {
		if (null == aPath) {
			return null;
		}
		String retVal = aPath;
		if (aPath.endsWith(File.separator)) {
			// Only one trailing separator is removed. "a//" becomes "a/", and the bare separator
			// becomes "".
			retVal = aPath.substring(0, aPath.length() - 1);
		}
		return retVal;
	}

	/**
	 * Validate that the input file exists, is readable and is not zero-length.
	 * 
	 * @param aFileName
	 *            The file name to read.
	 * @throws IOException
	 *             If the file does not exist, cannot be read, or is zero-length
	 */
	public static void validateFile(final String aFileName) throws IOException {
		File fileHandle = new File(aFileName);

		// The checks run in this order, so the message names the first failing condition: missing,
		// then unreadable, then zero length.
		if (!fileHandle.exists()) {
			throw new IOException("File " + aFileName + " does not exist.\n");
		} else {
			if (!fileHandle.canRead()) {
				throw new IOException("File " + aFileName
						+ " cannot be read.\n");
			} else {
				if (!(getFileSize(aFileName) > 0)) {
					throw new IOException("File " + aFileName + " is empty.\n");
				}
			}
		}
	}

	/**
	 * This method verifies where file name is a directory.
	 * 
	 * @param aFileName
	 *            The file name to verify.
	 * @return true if file is a directory, false otherwise.
	 */
	public static boolean isDirectory(final String aFileName) {
		File fileHandle = new File(aFileName);
		return fileHandle.isDirectory();
	}

	/**
	 * Returns a relatively unique temporary file name.
	 * 
	 * @return The name of a temporary file.
	 */
	public static String genTmpFileName() {
		Random r = new Random();
		// nextInt may be negative, giving names like "tmp-42". Nothing checks that the name is
		// unused.
		String tmpName = "tmp" + Integer.toString(r.nextInt());
		return tmpName;
	}

	/**
	 * This method deletes the file.
	 * 
	 * @param aFile
	 *            The file name to delete.
	 * @return true if the file still exists after the deletion attempt.
	 */
	public static boolean deleteFile(final String aFile) {
		File tmpFile = new File(aFile);
		if (tmpFile.exists()) {
		    boolean isDeleted = tmpFile.delete();
            if (!isDeleted && null != tmpFile) {
                SwLogger.severe("Unable to delete file: " + tmpFile.getName());
            }			
		}
		
		// The return is inverted compared with File.delete(): true means the file is still there.
		// A path that never existed returns false.
		return tmpFile.exists();
	}

	/**
	 * This method deletes an array of files.
	 * 
	 * @param aFiles
	 *            The array of files to delete.
	 * @throws IOException
	 *             if the file could not be deleted.
	 */
	public static void deleteFiles(final ArrayList<String> aFiles)
			throws IOException {
		for (int i = 0; i < aFiles.size(); i++) {
			if (new File(aFiles.get(i)).isDirectory()) {
				// A failure on a directory throws and stops the remaining entries. A file that
				// cannot be deleted is only logged by deleteFile.
				deleteDirectory(aFiles.get(i), true);
			} else {
				deleteFile(aFiles.get(i));
			}
		}
	}

	/**
	 * This method returns the size of the file.
	 * 
	 * @param aFile
	 *            The file name to process.
	 * @return The size of the file, in bytes.
	 */
	public static long getFileSize(final String aFile) {
		File tmpFile = new File(aFile);
		return tmpFile.length();
	}

	/**
	 * This method appends the contents of a file to a StringBuffer. It checks
	 * for a non existing file.
	 * 
	 * @param aFile
	 *            The file to read from.
	 * @param aContents
	 *            The contents of the file in a StringBuffer.
	 * 
	 * @throws IOException
	 *             File doesn't exist.
	 */
	public static void readFile(final String aFile,
			final StringBuffer aContents) throws IOException {
		if (!fileExists(aFile)) {
			throw new IOException("Unable to find file=" + aFile);
		}
		BufferedReader fileBufReader = null;
		try {
			fileBufReader = new BufferedReader(new InputStreamReader(
					new FileInputStream(aFile), "utf-8"));
			int maxBufSize = 10000;
			char[] charBuf = new char[maxBufSize];
			int nChars = -1;
			// Content is appended to whatever the buffer already holds, decoded as UTF-8. read
			// returns -1 only at end of stream.
			while ((nChars = fileBufReader.read(charBuf)) >= 0) {
				aContents.append(charBuf, 0, nChars);
			}
		} finally {
			try {
				fileBufReader.close();
			} catch (Exception ex) {
				
			}
		}
	}

	/**
	 * This method reads the contents of an ASCII file into memory and returns
	 * it as an array of lines.
	 * 
	 * @param fileName
	 *            The input filename of the ASCII text file
	 * @return The lines of the file.
	 * @throws IOException
	 *             If the file could not be read
	 */
	public static String[] readAsciiFile(final String fileName)
			throws IOException {
		ArrayList<String> linesAry = new ArrayList<String>();
		String line = null;
		if (!fileExists(fileName)) {
			throw new IOException("Unable to find file=" + fileName);
		}
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(
					new FileInputStream(fileName), "utf-8"));
			// readLine strips line terminators, and a final newline adds no extra empty line. An
			// empty file yields an empty array.
			while ((line = reader.readLine()) != null) {
				linesAry.add(line);
			}
		} finally {
			try {
				reader.close();
			} catch (Exception ex) {
				
			}
		}

		return (String[]) linesAry.toArray(new String[linesAry.size()]);
	}

	/**
	 * This method return the disk size used for the directory/file specified by
	 * 'handle'. If handle specifies a file, its length is returned, if handle 
	 * specifies a directory, the total length of all files in that directory 
	 * will be returned.
	 * 
	 * @param handle	This parameter is set to a File which is either a 
	 *                  file or directory.
	 * @param recursive If recursive is true, subdirectories will be searched
	 *                  as well. If false, they will not.
	 * 
	 * @return The file/directory size in bytes
	 */
	public static long getDirectoryOrFileSize(final File handle,
			final boolean recursive) {
		long sizeOfCurrentDir = 0;

		// If the file passed is not a directory, get its length.
		if (!handle.isDirectory()) {
			// A path that does not exist contributes 0, since File.length() returns 0 for it.
			sizeOfCurrentDir = handle.length();
		} else {
			/*
			 * Filter out directories if we only want to take a look at the 
			 * files in the current directory. Otherwise, include them.
			 */
			File[] contentsOfCurrentDir = handle.listFiles(new FileFilter() {
				public boolean accept(final File file) {
					// Subdirectories are listed only when recursive is true, so a non-recursive
					// call counts just the files directly inside.
					if (file.isDirectory()) {
						return recursive;
					}
					return true;
				}
			});

			// listFiles returns null when the directory cannot be read, and such a directory
			// counts as 0 bytes.
			if (null == contentsOfCurrentDir || contentsOfCurrentDir.length == 0) {
				sizeOfCurrentDir = 0;
			} else {
				// now iterate over all entries in this directory
				for (int i = 0; i < contentsOfCurrentDir.length; i++) {
					if (!contentsOfCurrentDir[i].isDirectory()) {
						sizeOfCurrentDir += contentsOfCurrentDir[i].length();
					} else {
						sizeOfCurrentDir 
							+= getDirectoryOrFileSize(contentsOfCurrentDir[i], recursive);
					}
				}
			}
		}

		return sizeOfCurrentDir;
	}

	/**
	 * This method deletes the contents of a directory
	 * 
	 * @param dirName
	 *            The name of the directory whose contents are deleted
	 * @return always false
	 * @param recursiveDel
	 *            A boolean indicating whether to make the deletion recursive.
	 * @throws IOException
	 *             If the contents of the directory could not be deleted.
	 */
	public static boolean deleteDirectoryContents(final String dirName, final boolean recursiveDel)
			throws IOException {
		boolean returnVal = false;
		File tmpFile = new File(dirName);

		if (tmpFile.isDirectory()) {
			File[] entries = tmpFile.listFiles();
			for (int i = 0; i < entries.length; i++) {
				// Every subdirectory goes through deleteDirectory and is removed with its
				// contents. recursiveDel is only passed along unchanged.
				if (entries[i].isDirectory()) {
					// go through the directory recursively and delete
					deleteDirectory(entries[i].getCanonicalPath(), recursiveDel);
				} else {
					// A file that cannot be deleted is only logged. Its parent directory then
					// stays non-empty, and the later delete of that directory fails.
					if (entries[i].delete() != true) {
						try {
							LogUtil.log(1, "Unable to delete " + entries[i].getCanonicalPath());
						} catch (IOException e) {
							LogUtil.log(1,
									"Exception while deleting the file="
											+ entries[i].getName() + ", Exception="
											+ e);
							return returnVal;
						}
					}
				}
			}
		}

		return returnVal;
	}

	/**
	 * This method deletes a directory and its contents
	 * 
	 * @param dirName
	 *            The name of the directory to delete
	 * @param recursiveDel
	 *            A boolean indicating whether to make the deletion recursive.
	 * @throws IOException
	 *             If the directory or its contents could not be deleted
	 */
	public static void deleteDirectory(final String dirName, final boolean recursiveDel) throws IOException {

		File tmpFile = new File(dirName);

		// A missing path returns silently. A plain file path skips the contents step and is
		// deleted directly.
		if (!tmpFile.exists()) {
			return;
		}

		if (tmpFile.isDirectory()) {
			deleteDirectoryContents(dirName, recursiveDel);
		}

		boolean isDeleted = tmpFile.delete();
		// The method throws only if the path still exists after the attempt, so removal by someone
		// else in between is not an error.
		if (!isDeleted) {
			if (tmpFile.exists()) {
				throw new IOException("Unable to delete directory=" + dirName);
			}
		}
	}

	/**
	 * Deletes the contents of the directory now and the directory itself on
	 * VM exit.
	 * 
	 * @param dirName
	 *            The name of the directory to delete
	 * @param recursiveDel
	 *            A boolean indicating whether to make the deletion recursive.
	 * @throws IOException
	 *             If the contents of the directory could not be deleted.
	 */
	public static void deleteDirectoryOnExit(final String dirName, final boolean recursiveDel)
			throws IOException {
		File tmpFile = new File(dirName);

		if (tmpFile.isDirectory()) {
			deleteDirectoryContents(dirName, recursiveDel);
		}

		// The directory is only registered for deletion at VM exit. That deletion succeeds only if
		// the directory is empty by then.
		tmpFile.deleteOnExit();
	}

	/**
	 * Create an ASCII text file with the specified contents.
	 * 
	 * @param filename
	 *            The name of the file to write to.
	 * @param contents
	 *            The contents that should go in the file.
	 * @return The contents that were written to the file, as a string.
	 * 
	 * @throws IOException
	 *             If an I/O error is encountered opening or writing the file
	 */
	public static String createAsciiFile(final String filename,
			final String contents) throws IOException {
		String[] contentsAry = { contents };
		return createAsciiFile(filename, contentsAry);
	}

	/**
	 * Create an ASCII text file with the specified contents, one line per
	 * array element.
	 * 
	 * @param filename
	 *            The name of the file to write to.
	 * @param contents
	 *            The contents that should go in the file.
	 * @return The contents that were written to the file, as a string.
	 * 
	 * @throws IOException
	 *             If an I/O error is encountered opening or writing the file
	 */
	public static String createAsciiFile(final String filename,
			final String[] contents) throws IOException {
		StringBuffer outputBuf = new StringBuffer();
		if (null != contents) {
			String lineTerm = GenUtil.lineTerm();
			// Elements are joined with the line terminator and nothing follows the last one. For
			// example, {"a","b"} gives "a" + lineTerm + "b", and a one-element array gives just
			// that element.
			int nLines = contents.length - 1;
			for (int i = 0; i < nLines; i++) {
				outputBuf.append(contents[i] + lineTerm);
			}
			// For an empty array nLines is -1, so the loop is skipped and this guard keeps
			// contents[-1] from being read; an empty file is written. A null array also yields an
			// empty file.
			if (contents.length > 0) {
				outputBuf.append(contents[nLines]);
			}
		}
		String output = outputBuf.toString();

		BufferedWriter bufWriter = null;
		try {
			File inputFile = new File(filename);
			// getParent() is null for a bare file name, which is written relative to the working
			// directory without creating anything.
			if (null != inputFile.getParent() && !fileExists(inputFile.getParent())) {
				File parentDir = new File(inputFile.getParent());
				if (!parentDir.mkdirs()) {
					throw new IOException("Unable to create directory "
							+ parentDir.getParent());
				}
			}

			bufWriter = new BufferedWriter(new OutputStreamWriter(
					new FileOutputStream(filename), "utf-8"));
			bufWriter.write(output);
			// Closing inside the try lets a flush error reach the catch and be rethrown. The close
			// in finally is a second call on an already closed writer and only matters when the
			// write itself failed.
			bufWriter.close();
		} catch (IOException e) {
			LogUtil.log(1, "Exception=" + e);
			throw e;
		} finally {
			try {
				if (null != bufWriter) {
					bufWriter.close();
				}
			} catch (IOException e1) {
				LogUtil.log(1, "Could not close file="
						+ filename + ", Exception=" + e1);
			}
		}
		return output;
	}

	/**
	 * This method compares the file contents of two String arrays. If both
	 * String arrays have the same data the method returns true, otherwise it
	 * returns false. If the input String arrays are not of the same file type
	 * the results may not be valid.
	 * 
	 * @param file1contents
	 *            The array of contents of the first file.
	 * @param file2contents
	 *            The array of contents of the second file.
	 * @return True if the array contents are exactly the same, false otherwise.
	 * @throws IOException
	 *             If an I/O error is encountered opening reading the array
	 *             contents of the files.
	 */
	public static boolean areArraysSame(final String[] file1contents,
			final String[] file2contents) throws IOException {

		// Arrays of different length are unequal without any element being compared.
		if (file1contents.length != file2contents.length) {
			return false;
		} else {
			for (int i = 0; i < file1contents.length; i++) {
				if (!(file1contents[i].equals(file2contents[i]))) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * This method compares the contents of two files to see if they are the
	 * same. If both files have the same contents the method returns true,
	 * otherwise it returns false. If the input files are not both ASCII files
	 * the results may not be valid.
	 * 
	 * @param file1
	 *            The name of the first file.
	 * @param file2
	 *            The name of the second file.
	 * @return True if the file contents are exactly the same, false otherwise.
	 * @throws IOException
	 *             If an I/O error is encountered opening reading both of the
	 *             files.
	 */
	public static boolean areFilesSame(final String file1, final String file2)
			throws IOException {

		String[] file1contents = readAsciiFile(file1);
		String[] file2contents = readAsciiFile(file2);

		// Because lines are compared without their terminators, files differing only in CRLF
		// versus LF or in a trailing newline compare as the same.
		if (file1contents.length != file2contents.length) {
			return false;
		} else {
			for (int i = 0; i < file1contents.length; i++) {
				if (!file1contents[i].equals(file2contents[i])) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * This method copies the contents of one binary file to another.
	 * 
	 * @param inFile
	 *            The file to copy.
	 * @param outFile
	 *            The file to which the file is to be copied to. If
	 *            it exists it will try to overwrite it based on the arg
	 *            'overwrite'.
	 * @param overwrite
	 *            A boolean variable indicating whether or not to overwrite
	 *            'outFile' if it already exists.
	 * @throws IOException
	 *             If an I/O error is encountered while writing.
	 */
	public static void copyBinary(final File inFile, final File outFile,
			final boolean overwrite) throws IOException {
		if (!inFile.exists()) {
			throw new IOException(
					"Unable to copy file. Source file does not exist. File = "
							+ inFile.getAbsolutePath());
		}
		// Check to see if outFile exists and overwrite is false.
		if ((null != outFile) && outFile.exists()) {
			if (!overwrite) {
				throw new IOException("Cannot copy "
						+ inFile.getAbsolutePath() + " to "
						+ outFile.getAbsolutePath()
						+ " since it already exists.");
			}
			// A destination that cannot be deleted is only logged, and the copy still goes ahead.
			Boolean isDeleted = outFile.delete();
			if (!isDeleted) {
                SwLogger.severe("Unable to delete file: " + outFile.getName());
			}
		}

		FileInputStream fis = new FileInputStream(inFile);
		FileOutputStream fos = new FileOutputStream(outFile);

		int nRead = 0;
		while (true) {
			int avail = fis.available();
			if (avail <= 0) {
				break;
			}
			byte[] b = new byte[avail];
			if ((nRead = fis.read(b)) <= 0) {
				break;
			}
			fos.write(b, 0, nRead);
		}
		fis.close();
		fos.close();
	}

	/**
	 * This method moves contents or rename it to a new name if the source file
	 * exists.
	 * 
	 * @param src
	 *            this is full-path of source file name
	 * @param dest
	 *            this is full-path of destination file name
	 * @param overwrite
	 *            to overwrite the destination file
	 * @throws IOException
	 */
	public static void moveFileIfExists(final String src, final String dest,
			final boolean overwrite) throws IOException {
		if (!new File(src).exists()) {
			return;
		}
		moveFile(src, dest, overwrite);
	}

	/**
	 * This method moves contents or rename it to a new name.
	 * 
	 * @param src
	 *            this is full-path of source file name
	 * @param dest
	 *            this is full-path of destination file name
	 * @param overwrite
	 *            to overwrite the destination file
	 * @throws IOException
	 */
	public static void moveFile(final String src, final String dest,
			final boolean overwrite) throws IOException {
		File srcF = new File(src);
		File destF = new File(dest);
		// The destination is checked before the source, so an existing destination without
		// overwrite fails even when the source is missing.
		if (destF.exists() && !overwrite) {
			throw new IOException("Cannot rename " + src + " to " + dest
					+ " since it already exists.");
		}
		if (!srcF.exists()) {
			throw new IOException(
					"Unable to moveFile. Source file does not exist. File="
							+ src);
		}
		// The destination is removed first because renameTo is not relied on to replace an
		// existing target. A directory destination is removed with all its contents.
		if (destF.exists() && overwrite) {
			if (destF.isDirectory()) {
				deleteDirectory(dest, true);
			} else {
				deleteFile(dest);
			}
		}
		if (!srcF.renameTo(destF)) {
			throw new IOException("Unable to rename " + src + " to " + dest);
		}
		// A successful rename is double-checked by requiring that the source name no longer
		// exists.
		if (srcF.exists()) {
			throw new IOException(
					"Unable to moveFile. Source file still exists after removal. File="
							+ src);
		}
	}

	/**
	 * A public interface to create the directory and any parent directories
	 * leading up to it, if they don't already exist.
	 * 
	 * @param dirName
	 *            The name of the directory to create
	 * 
	 * @throws IOException
	 *             If the directory could not be created.
	 */
	public static void createDirectory(final String dirName) throws IOException {
		File tmpFile = new File(dirName);

		/*
		 * If output directory exists already, check that it is a directory.
		 * Throw an exception if not.
		 */
		if (tmpFile.exists()) {
			// An existing directory is accepted as success. An existing non-directory with the
			// same name is an error.
			if (!tmpFile.isDirectory()) {
				/*
				 * The requested directory may not be created, since an
				 * existing (but ordinary, non-directory) file interferes
				 * with it.
				 */

				throw new IOException(
						"A non directory file with same name is present. Unable to create directory="
								+ dirName);
			}
			/*
			 * Assume that we found a directory with same name and we can
			 * continue
			 */
			LogUtil.log(6, "Directory already exists="
					+ dirName);
			return;
		}

		// Try to create the directory if it doesn't already exist
		LogUtil.log(6, "Creating directory=" + dirName);
		boolean madeDirs = tmpFile.mkdirs();
		// mkdirs can return false if another process created the directory at the same moment.
		// Here that case still counts as a failure.
		if (!madeDirs || !tmpFile.exists()) {
			throw new IOException("Unable to create directory=" + dirName);
		}
	}
	
	/**
	 * This method verifies if a file is currently in use by a 
	 * different process. During this verification, any current 
	 * state for the file is kept unchanged.
	 * 
	 * @param aPath
	 *          the full path name of file to be verified.
	 * 
	 * @return false if the file is not in use. true otherwise.
	 */
	public static boolean checkIfFileInUse(final String aPath) throws IOException {
		boolean rc = false;            
		
		InstallationLog.warning("The checking file in use: <" + aPath + ">");
		if (null == aPath) {
			LogUtil.logToDebug("Returning, file name is null");
			return rc;				
		}	
		File pathFile = new File(aPath);

		if (!pathFile.exists()) {
			LogUtil.logToDebug("Returning, file does not exist: " + pathFile.getAbsolutePath());
			return rc;
		}
	
		// The in-use test renames the file to a sibling name built from the path, a date string
		// and ".fileusechk", then renames it back. Trailing separators are removed first so a
		// directory path gets the suffix on its own name.
		File destFile = new File(
				GenUtil.removeTrailingFileSeparator(aPath) + "."
						+ GenUtil.getDateString() + ".fileusechk");
		// A leftover file under the temporary name makes the method throw rather than rename onto
		// it, since the move-back step would then restore the wrong file.
		if (destFile.exists()) {
			LogUtil.logToDebug("Returning, temporary file exists: " + destFile.getAbsolutePath());
			throw new IOException(
					"Internal error. File exists: " + destFile);
		}	
		InstallationLog.warning("The temporary file to check in use: <" + destFile.getAbsolutePath() + ">");
        try {
        	
        	 boolean isMoved = pathFile.renameTo(destFile);
        			  
    		// The result comes from whether the temporary name exists afterwards, not from the
    		// rename result, which is only logged. A failed rename is taken to mean another
    		// process holds the file.
    		if (!destFile.exists()) {
				InstallationLog.warning("failed to move original file (rc = "
						+ isMoved + ") -- file in use: <" + destFile.getAbsolutePath() + ">");
				rc = true;
			} 
		} finally { 
			// This runs whenever the rename took effect, even if logging or anything after the
			// rename throws, so the file never stays under the temporary name unreported.
			if (destFile.exists()) {
				InstallationLog.warning("move file back: from <" + destFile.getAbsolutePath() + "> to <" + pathFile.getAbsolutePath() + ">");
				boolean isBack = false;
				try {
					isBack = destFile.renameTo(pathFile);
				} catch (Exception xerr) {
					LogUtil.logToDebug("move file back failed: from " + destFile.getAbsolutePath() + " to " + pathFile.getAbsolutePath()
						+ ":\n" + xerr);
				}
				// A failed move back is fatal: the file is left under the temporary name, and the
				// caller must know its original path is now missing.
				if (!isBack) {
					throw new IOException("Unable to move file back from " + destFile.getAbsolutePath() + " to " + pathFile.getAbsolutePath());
				}
			}			
		}
		return rc;
	}
    
    /**
	 * This method is used to replace set of patterns in a given file.
	 * 
	 * @param aFile
	 *            the full path name of file that needs substitution
	 * @param aMap
	 *            a hash map that maps pattern and its replacement String
	 *            
	 * @return count the number of patterns replaced
	 */
    public static int replacePatterns(final String aFile,
    		final HashMap<String, String> aMap) throws IOException {

    	// A null or empty map is treated as a caller error, not as "nothing to replace".
    	if (null == aMap || aMap.size() <= 0) {
    		throw new IOException("Input pattern map has zero entries");
    	}

    	int replaceCount = 0;
    	String[] contents = readAsciiFile(aFile);
    	// An empty file returns 0 and is left untouched.
    	if (contents.length <= 0) {
    		return replaceCount;
    	}
    	String[] substitutedConts = new String[contents.length];

    	int i = 0;
    	// The line index advances only after a pass in which no key matched. Text produced by one
    	// replacement is therefore scanned again by every key, and the order of HashMap iteration
    	// can change the result.
    	while (i < contents.length) {
    		boolean replaced = false;
    		for (Map.Entry<String,String> entry: aMap.entrySet()) {
    			String key = entry.getKey();
    			String value = entry.getValue();
    			if (contents[i].indexOf(key) != -1) {
    				substitutedConts[i] = contents[i].replace(key, value);
    				contents[i] = substitutedConts[i];
    				// This counts matching passes, not occurrences. With key "a" and value "b",
    				// the line "a a" counts 1, because String.replace rewrites every occurrence at
    				// once.
    				++replaceCount;
    				replaced = true;
    			}
    		}      
    		// stay on the same line until no pattern matches it any more
    		if (!replaced) {
    			substitutedConts[i] = contents[i];
    			++i;
    		}
    	}
    	// The file is rewritten only when something changed. The rewrite goes through
    	// createAsciiFile, so line terminators become GenUtil.lineTerm() and any trailing newline
    	// is dropped.
    	if (replaceCount > 0) {
    		deleteFile(aFile);
    		createAsciiFile(aFile, substitutedConts);
    	}
    	return replaceCount;
    }

    public static boolean isRoot(String aFile) {
    	aFile = aFile.trim();
		if (GenUtil.os() == GenUtil.WINDOWS) {
			int index = aFile.indexOf(":");
			// On Windows everything up to the first colon is dropped, so "C:" becomes "" and "C:\"
			// becomes "\", and both count as roots. Without a colon, indexOf returns -1 and
			// substring(0) keeps the whole string.
			aFile = aFile.substring(index + 1);
			if ("".equals(aFile)) {
				return true;
			}
		}
		// Elsewhere only a path equal to the separator itself, after trimming, is a root.
		if (File.separator.equals(aFile)) {
			return true;
		}
		return false;
    }
    /**
     * Prints the usage and exits.
     * 
     * @param err
     *            error message to print first, if any.
     */
    public static void usage(final String err) {
        if (null != err && !"".equals(err)) {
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
        // The exit status is always 1, so no code after a usage() call in main runs.
        System.exit(1);
    }
	
	
    /**
     * 
     * @param args
     *            command line arguments.
     */
    public static void main(final String[] args) {
        HashMap<String, String> argHash = 
            SwGetopt.processCommandLineArg(args, ALL_OPTS);
        // The getopt helper reports parse problems under the key "ERROR" instead of throwing.
        if (null != argHash.get("ERROR")) {
            usage(argHash.get("ERROR"));
        }
        
        String action = argHash.get("A");
        String file = argHash.get("f");
        String replaceStr = argHash.get("r");
        String pattern = argHash.get("p");
        try {
            // With no -A option, action is null, no branch matches, and usage is printed.
            if (REPLACEPATTERNS.equalsIgnoreCase(action)) {
                if (null == pattern || null == replaceStr) {
                    usage("Invalid arguments");
                }	
                HashMap<String, String> map = new HashMap<String, String>();
                // The command line supports exactly one pattern and replacement per run.
                map.put(pattern, replaceStr);
                FileUtils.replacePatterns(file, map);	          
            } else if (DELETEDIRECTORY.equalsIgnoreCase(action)) {
                FileUtils.deleteDirectory(file, true);
            } else if (READASCII.equalsIgnoreCase(action)) {
                String[] contents = FileUtils.readAsciiFile(file);
                for (int i = 0; i < contents.length; ++i) {
                    System.out.println("Line " + (i + 1) + ", " + contents[i]);
                }
            } else if (CREATEASCII.equalsIgnoreCase(action)) {
                // This action always writes the fixed two lines "line1" and "line2", joined as
                // described in createAsciiFile.
                String[] contents = new String[2];
                contents[0] = "line1";
                contents[1] = "line2";
                FileUtils.createAsciiFile(file, contents);
            } else if (CHECK_IF_FILE_IN_USE.equalsIgnoreCase(action)) {
            	if (FileUtils.checkIfFileInUse(file)) {
            		System.out.println("File  in use");
            	} else {
            		System.out.println("File not in use");
            	}
            } else if (ISROOT.equalsIgnoreCase(action)) {
            	if (FileUtils.isRoot(file)) {
            		System.out.println("File is root");
            	} else {
            		System.out.println("File not root");
            	}
            } else {
                usage("Invalid action=" + action);
            }
            System.out.println("Command Executed successfully.");
        } catch (Exception ex) {
            // Failures are only printed. The process then ends normally rather than through
            // usage's exit status.
            ex.printStackTrace();
        }
    }

	 /**
	 * This method returns a File object after verifying that the name specified
	 * refers to an existing directory. If it does not, an exception is
	 * thrown.
	 * 
	 * @param aDir
	 *            the name of the directory to verify
	 * 
	 * @return the directory as a File object
	 * 
	 * @throws IOException
	 *             if the filename is null or the file doesn't exist.
	 */
	public static File validateDir(final String aDir) throws IOException {
		if (null == aDir) {
			IOException ex = new IOException("Directory name is null");
			LogUtil.logToDebug("Exception=" + ex + ", Stack="
					+ LogUtil.stackTraceToString(ex));
			throw ex;
		}
		File dir = new File(aDir);
		// Only existence is checked here, so a plain file with that name is also returned.
		if (!dir.exists()) {
			throw new IOException("Unable to find directory=" + aDir);
		}
		return dir;
	}
}
