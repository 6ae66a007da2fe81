package com.ellaria.installation.util;

import com.ellaria.installation.logging.SwLogger;
import com.ellaria.installation.services.FileService;
import com.ellaria.installation.services.FileServiceFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;

/**
 * This class provides utility services for reading, writing and copying files
 * up to 2 gigabytes.
 */
public class FileUtilities {

    /**
     * Both separators are read once at class load, so later changes to the system properties are
     * not seen here.
     */
    static private String sFileSeparator = File.separator;
    static private String sLineSeparator = System.getProperty("line.separator");

    /**
     * Returns the directory with separator character appended (platform dependent).
     */
    public static String completeDir(String s) {
        // Example on Unix: "/opt/app" becomes "/opt/app/", and "/opt/app/" is returned unchanged.
        // A null argument throws NullPointerException.
        if (!s.endsWith(sFileSeparator)) {
            return s + sFileSeparator;
        }
        else {
            return s;
        }
    }

    /**
     * Writes the byte buffer to disk and closes the file
     * @param pFile  The file to write to
     * @param pBytes The bytes to write
     */
    public static void writeBytes(File pFile, byte[] pBytes) throws FileNotFoundException, IOException {
        BufferedOutputStream out = null;
        out = new BufferedOutputStream(new FileOutputStream(pFile));
        out.write(pBytes);
        out.close();
    }

    /**
     * Calculates and returns the CRC32 of the contents of the given file.
     * This requires reading the entire file into memory, therefore should
     * only be used on small files.
     * @param pFile The file to CRC
     * @return the CRC32 of the contents of the file
     */
    public static long calculateCrc(File pFile) throws FileNotFoundException, IOException {
        // Create checksum object
        CRC32 crc = new CRC32();
        // Feed it the data
        crc.update(FileUtilities.readBytes(pFile));
        // Return the calculated CRC32
        return crc.getValue();
    }   // end of function calculateCrc

    /**
     * Writes bytes from a stored buffer to disk and closes the file
     * @param pFile  The file to write to
     * @param pBytes The bytes to write
     * @param pStart The starting offset in pBytes to begin writing from
     * @param pLen   The number of bytes to write
     */
    public static void writeBytes(File pFile, byte[] pBytes, int pStart, int pLen) throws FileNotFoundException, IOException {
        BufferedOutputStream out = null;
        out = new BufferedOutputStream(new FileOutputStream(pFile));
        out.write(pBytes, pStart, pLen);
        out.close();
    }

    public static byte[] readBytes(File pFile) throws FileNotFoundException, IOException {
        FileInputStream in = null;
        byte[] ret;
        // The cast to int limits this to files whose length fits in an int, which is the 2
        // gigabyte bound in the class description.
        int len = (int) pFile.length();
        ret = new byte[len];
        in = new FileInputStream(pFile);
        in.read(ret);
        in.close();
        return ret;
    } // end of function readBytes

    /**
     * Reads bytes from file and places into buffer.  Buffer must allocate
     * exactly the number of bytes to be read by file.length().
     */
    public static void readBytes(File pFile, byte[] pBytes, int pOffset) throws FileNotFoundException, IOException {
        FileInputStream in = null;
        // pBytes must hold at least pOffset plus the file length, or the read throws
        // IndexOutOfBoundsException.
        int len = (int) pFile.length();
        in = new FileInputStream(pFile);
        in.read(pBytes, pOffset, len);
        in.close();
    }

    /**
     * Reads a text file line by line, ending each line with the platform line separator.
     */
    public static String readFile(File pFile) throws FileNotFoundException, IOException {
        BufferedReader reader = new BufferedReader(new FileReader(pFile));
        StringBuffer sb = new StringBuffer(1000);
        String line = reader.readLine();

        while (line != null) {
            sb.append(line);
            // Every line, including the last, gets the platform separator. On Windows, "a\nb" is
            // returned as "a\r\nb\r\n", whatever the file's own line endings were.
            sb.append(sLineSeparator);
            line = reader.readLine();
        }
        reader.close();
        return sb.toString();
    }

    /**
     * Writes a stream to a file, creating the parent directories if needed
     * @param pInput input stream to read from
     * @param pOutputFile file to be written
     * @throws IOException
     * @throws FileNotFoundException
     */
    public static void writeStreamToFile(InputStream pInput, File pOutputFile) throws IOException, FileNotFoundException {
        BufferedInputStream bin = new BufferedInputStream(pInput);
        // The parent is found by cutting the file name off the absolute path, which keeps the
        // trailing separator. Example: "/opt/app/bin/run.sh" gives "/opt/app/bin/".
        File fileParent = new File(pOutputFile.getAbsolutePath().substring(0, pOutputFile.getAbsolutePath().length() - pOutputFile.getName().length()));
                if (!fileParent.exists())
                {
                    // The result of mkdirs is not checked. If the directories cannot be made, the
                    // FileOutputStream opened below throws FileNotFoundException.
                    fileParent.mkdirs();
                    SwLogger.fine("parent file created");
                }
                SwLogger.fine(pOutputFile.getAbsolutePath());

                SwLogger.fine(fileParent.getAbsolutePath());

                FileOutputStream out = new FileOutputStream(pOutputFile);
                byte buffer[] = new byte[8192];
                // The file is copied in 8192-byte chunks, so memory use does not grow with file
                // size. The loop ends when read returns -1 at end of stream.
                for (int read = bin.read(buffer); read > 0; read = bin.read(buffer)) {
                    out.write(buffer, 0, read);
                }
                out.close();
                // Closing the buffered wrapper also closes pInput, so the stream the caller passed
                // in is closed when this returns.
                bin.close();
    }
    /**
     * Copies a source file to a destination file while maintaining the file's permissions
     * @param pFrom      the source file
     * @param pTo        the destination file  (must not be a directory, use copyFiles to copy directories)
     * @throws FileNotFoundException if the source file could not be found
     * @throws IOException if the source files could not be completely read, or the destination files could not be completely written
     */
    public static void copyFile(File pFrom, File pTo) throws FileNotFoundException, IOException {
        // Get a file service
        FileService fs = FileServiceFactory.newInstance().getFileService();
        // Store the file permissions of the file: This is necessary to preserves
        // the executable state.
        int perm = fs.getPermissions(pFrom.getAbsolutePath());

        // Make an existing read-only destination writable so that it can be replaced
        if (pTo.exists() && !pTo.canWrite()) {
            fs.setWritable(pTo.getAbsolutePath(), true, 0100);
        }

        FileInputStream in = new FileInputStream(pFrom);
        writeStreamToFile(in, pTo);
        // The stream is already closed by writeStreamToFile, and closing a FileInputStream a
        // second time has no effect.
        in.close();
        // Restore the file permission of the destination file to preserve its executable state
        if (perm != 0) {
            fs.setPermissions(pTo.getAbsolutePath(), perm);
        }
    }

    /**
     * This function recursively copies all files in the source directory (pSrcDir) to the
     * destination directory (pDestDir)
     * @param pSrcDir  the source directory
     * @param pDestDir the destination directory
     */
    public static void copyFiles(File pSrcDir, File pDestDir) throws FileNotFoundException, IOException {
        // listFiles returns null when pSrcDir is not a directory or cannot be read. That is
        // treated as an empty listing: nothing is copied and no exception is thrown.
        File[] files = pSrcDir.listFiles();
        if (files == null) {
            SwLogger.fine("number of files is null, no data to write");
            files = new File[0];
        }
        for (int i = 0; i < files.length; i++) {
            File f = new File(pDestDir, files[i].getName());
            if (files[i].isDirectory()) {
                // Get the file permissions
                FileService fs = FileServiceFactory.newInstance().getFileService();
                int perm = fs.getPermissions(files[i].getAbsolutePath());

                // mkdir returns false when the directory already exists. The isDirectory check
                // lets a copy merge into an existing tree, while an existing plain file with that
                // name raises an IOException.
                if (!f.mkdir() && !f.isDirectory()) {
                    throw new IOException("Failed to create directory: " + f.getAbsolutePath());
                }
                // The recursion runs before the source permissions are applied, so a directory
                // whose source mode lacks write permission can still receive its children.
                copyFiles(files[i], f);

                // Restore previous perms of the directory only after its contents have been copied
                if (perm != 0) {
                    fs.setPermissions(f.getAbsolutePath(), perm);
                }
            } else {
                copyFile(files[i], f);
            }
        }
    }


    /**
     * Tests a pathname to determine if it is absolute or relative on the current platform.
     * <br/>
     * This method does not verify if it is actually a file or directory, only tests
     * for the format.
     * @param pStr The string to test
     * @return true if the path is absolute, false otherwise
     */
    public static boolean isAbsolute(String pStr) {
        // A null or empty string is never absolute.
        if (pStr != null && pStr.length() != 0) {
            String osName = System.getProperty("os.name").toLowerCase();
            if (osName.startsWith("win")) {
                if (pStr.length() < 3) {
                    return false;
                }
                // Only the drive-letter form counts as absolute: "C:\x" and "C:/x" return true,
                // while "C:", "x:y" and "\\server\share" return false.
                return pStr.indexOf(":") == 1
                        && ((pStr.indexOf("\\") == 2) || (pStr.indexOf("/") == 2));
            } else {
                return pStr.startsWith("/");
            }
        } else {
            return false;
        }
    }

    /**
     * Normalizes a file path for JAVA without testing if it is actually a valid file.
     * Replaces '\' with '/'.
     * @param pPath The file path to normalize
     * @return A String with the normalized file path
     */
    public static String normalizePath(String pPath) {
        // A null path throws NullPointerException. Only backslashes change: "C:\a\..\b" becomes
        // "C:/a/../b", with no resolving of ".." and no merging of repeated slashes.
        StringBuffer sb = new StringBuffer(pPath.length());
        for (int i = 0; i < pPath.length(); i++) {
            char c = pPath.charAt(i);
            if (c == '\\') {
                sb.append('/');
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }


}
