package com.ellaria.util;

import com.ellaria.installation.logging.SwLogger;
import com.ellaria.lite.installer.util.WindowsUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 *         Description: This class contains everything from OS detection to
 *         property getting.
 * 
 */

public final class GenUtil {
	/**
	 * Constant to indicate the OS where the code is running is unknown.
	 */
	public static final int UNKNOWN_OS = 0;

	/**
	 * Constant to indicate code is running on windows.
	 */
	public static final int WINDOWS = 1;

	/**
	 * Constant to indicate code is running on Solaris.
	 */
	public static final int SOLARIS = 2;

	/**
	 * Constant to indicate code is running on AIX.
	 */
	public static final int AIX = 3;

	/**
	 * Constant to indicate code is running on HPUX.
	 */
	public static final int HPUX = 4;

	/**
	 * Constant to indicate line termination for windows.
	 */
	public static final String LINE_TERM_WIN = "\r\n";
	/**
	 * Constant to indicate line termination for Unix.
	 */
	public static final String LINE_TERM_UNIX = "\n";

	/**
	 * The system-specific line terminator
	 */
	public static final String ENDL = 
		System.getProperty("line.separator");

	/**
	 * A string that indicates the date/time that this code was
	 * run. For use when logging a series of uninstalls or another
	 * activity that has multiple copies of log files.
	 */
	public static final String RUN_SPECIFIC_DATE_STRING = 
		GenUtil.getDateString(); 

	/**
	 * User name for the current run.
	 */
	private static String userName = null;

	/**
	 * Operating system of current run.
	 */
	private static int myos = UNKNOWN_OS;

	/**
	 * The standard STDIN buffered reader, to be used for all STDIN input.
	 */
	private static BufferedReader mStdinBufReader = null;
	
	/**
	 * constructor
	 */
	private GenUtil() {
	}

	/**
	 * This method returns the line terminator for the platform.
	 * 
	 * @return The line terminator for this platform.
	 */
	public static String lineTerm() {
		if (GenUtil.os() == WINDOWS) {
			return LINE_TERM_WIN;
		} // end of if (GenUtil.os() == GenUtil.WINDOWS)
		else { return LINE_TERM_UNIX; } // end of else
	} // end of lineTerm
	
	/**
	 * This method concatenates an array of string into a single string.
	 * @param aAry
	 * 			Array of String to be concatenated.
	 * @return	concatenated array of string. 
	 */
	public static String concatenateStrAry(final String[] aAry) {
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < aAry.length; i++) {
			result.append(aAry[i] + "\n");
		}
		return result.toString();
	}

	/**
	 * This method returns a date string formatted for our needs.
	 * 
	 * @return The date string.
	 */
	public static String getDateString() {
		SimpleDateFormat dateFormat = 
			new SimpleDateFormat("MM-dd-yyyy.HHmmss");
		return dateFormat.format(new Date());
	}
	
	/**
	 * This method gets the buffered reader to be used for STDIN.
	 * 
	 * @return	A reference to the buffered input reader.
	 */
	public static BufferedReader getStdinBufferedReader() { 
		if (null == mStdinBufReader) {
			try {
				mStdinBufReader 
					= new BufferedReader(new InputStreamReader(System.in, "utf-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		
		return mStdinBufReader;
	}
	
	/**
	 * This method returns the code that indicates what OS this code 
	 * is running on.
	 * 
	 * @return The integer representation of the OS where this code 
	 * is running.
	 */
	public static int os() {
		if (myos == UNKNOWN_OS) {
			String os = System.getProperty("os.name").toLowerCase();
			if (os.startsWith("win")) {
				myos = WINDOWS;
			} else if (os.startsWith("sun")) {
				myos = SOLARIS;
			} else if (os.startsWith("aix")) {
				myos = AIX;
			} else if (os.startsWith("hp")) {
				myos = HPUX;
			}
		} // end of if (myos == GenUtil.UNKNOWN_OS)
		return myos;
	} // end of os

	/**
	 * This method returns the path to tmp on this OS.
	 * 
	 * @return The path to the temp directory.
	 */
	public static String tmpDir() {
		if (GenUtil.os() == GenUtil.WINDOWS) {
			return System.getenv("TMP");
		}
		return "/tmp";
	} // end of tmpDir
	
	/**
	 * This method returns the path to the system root for this platform.
	 * 
	 * @return The path to the system root.
	 */
	public static String sysRoot() {
		if (GenUtil.os() == GenUtil.WINDOWS) {
			return System.getenv("SystemDrive") + File.separator;
		} 
		return "/";
	} 
	
	/**
	 * This method returns information to indicat if code is 
	 * running on Windows 64-bit.
	 * 
	 * @return true if code is running on Windows 64-bit OS
	 */
	public static boolean runningOnWindows64() {
		String prop = System.getenv("ProgramFiles(x86)");
		if (prop != null) {
			File f = new File(prop);
			if (f.exists() && f.isDirectory()) {
				return true;
			} 
		} 
		return false;
	} 
	/**
	 * This method returns the path to the program files window's 
	 * 32-bit applications.
	 * 
	 * @return The path to the program files.
	 */
	public static String programFiles32() {
		if (GenUtil.os() == GenUtil.WINDOWS) {
			if (runningOnWindows64()) {
				return System.getenv("ProgramFiles(x86)");
			} else {
				return System.getenv("ProgramFiles");
			} 
		} else {
			return "/";
		} 
	} 
	/**
	 * This method returns the path to the system root, such as c:\WINDOWS
	 * for Windows platform.
	 * 
	 * @return	The system root directory.
	 * @throws IOException	When called on unix.
	 */
	public static String winSysRoot() throws IOException {
		if (GenUtil.os() != GenUtil.WINDOWS) {
			throw new IOException("winSysRoot is not supported on unix.");
		}
		return System.getenv("SystemRoot");
	}
	/**
	 * This method returns the path to the system 32 directory, such as 
	 * c:\WINDOWS\System32.
	 * 
	 * @return	The system32.
	 * @throws IOException	When called on unix.
	 */
	public static String winSys32() throws IOException {
		if (GenUtil.os() != GenUtil.WINDOWS) {
			throw new IOException("winSysRoot is not supported on unix.");
		}
		return winSysRoot() + File.separator + "System32";
	}

	/**
	 * This method concatenates an array of strings into a single string.
	 * 
	 * @param aStrAry The array to concatenate.
	 * 
	 * @return The array as a single string.
	 */
	public static String concatenate(final String[] aStrAry) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < aStrAry.length; i++) {
			sb.append(aStrAry[i] + " ");
		}
		return sb.toString();
	}

	/**
	 * This method verifies the os method
	 * 
	 * @param args Not used.
	 */
	public static void main(final String[] args) {
		System.out.println("myos = " + os());
	}

	
	/**
	 * This method determines the location of Safenet based on the host OS.
	 * 
	 * @return The Safenet location string
	 */
	public static String getSafenetLocation() {
		String pf = System.getenv("ProgramFiles");
		try {
			if (WindowsUtil.runningOnWindows64()) {
				pf = System.getenv("ProgramW6432");
			}
		} catch (Exception e) {
			SwLogger.warning("Failed to check platform", e);
		} 
		return pf + "\\SafeNet";
	}
	
	/**
	 * Removes a trailing file separator from a file or directory name,
	 * if ones exists. If the input String is null or does not have a
	 * trailing file separator, this method returns the original argument. 
	 * If the String was a solitary file separator, an empty string 
	 * will be returned.
	 * 
	 * @param fileName
	 *            the file or directory name to process.
	 * @return fileName (or new String) with separator cut from end.
	 */
	public static String removeTrailingFileSeparator(final String fileName) {
		if (null != fileName) { 
			String trimName = fileName.trim();
			if (trimName.length() > 0
					&& trimName.charAt(trimName.length() - 1) == File.separatorChar) {
				return trimName.substring(0, trimName.length() - 1);
			}
		}
		return fileName;
	}
}
