/*
 * Static helpers for the installer's file work. They read whole files as bytes or text, write byte
 * arrays over a target, copy a stream to a file after creating missing parent directories, copy
 * directory trees, compute CRC32 checksums and check or normalize path strings. copyFiles sends
 * each regular file to copyFile, which streams it through writeStreamToFile. copyFile also uses a
 * FileService from FileServiceFactory to open a read-only target for writing, restore its mode
 * afterwards and mark it executable. readBytes and calculateCrc load the entire file into memory.
 */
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

/**
 * Every member is static, and the only state is the two separators read once when the class loads.
 */
public class FileUtilities
{
	/**
	 * Appended by completeDir; it is "/" on Unix and "\" on Windows.
	 */
	private static String sFileSeparator = File.separator;
    /**
     * readFile writes this after every line, so text read there always comes back with the
     * platform line ending, whatever endings the file itself uses.
     */
    private static String sLineSeparator = System.getProperty("line.separator");

    /**
     * Appends the separator only when it is missing, so on Unix "/opt/app" becomes "/opt/app/" and
     * "/opt/app/" is returned as is; a null argument throws NullPointerException.
     */
    public static String completeDir(String s)
    {
        if (!s.endsWith(sFileSeparator))
        {
            return s + sFileSeparator;
        }
        return s;
    }


	/** Writes the supplied bytes to disk. */
	public static void writeBytes(File f, byte[] bytes)
	throws FileNotFoundException, IOException
	{
		BufferedOutputStream out = null;
		// FileOutputStream truncates an existing file, so bytes replaces all of its earlier
		// content.
		out = new BufferedOutputStream(new FileOutputStream(f));
		out.write(bytes);
		out.close();
	}

	/* Calculate the CRC value of the specified file */
	public static long calculateCrc(File file) throws FileNotFoundException, IOException {
		java.util.zip.CRC32 crc = new java.util.zip.CRC32();
        // The checksum covers the whole file, read in one go by readBytes; getValue returns the
        // unsigned 32-bit CRC in the low bits of the long.
        crc.update(readBytes(file));
        return crc.getValue();
	}

	/** Writes the supplied bytes to disk. */
	public static void writeBytes(File f, byte[] bytes, int offset, int length)
	throws FileNotFoundException, IOException
	{
		BufferedOutputStream out = null;
		out = new BufferedOutputStream(new FileOutputStream(f));
		// Only bytes[offset] through bytes[offset+length-1] are written; a range outside the array
		// throws IndexOutOfBoundsException.
		out.write(bytes, offset, length);
		out.close();
	}


	/** Reads a file into memory. */
	public static byte[ ] readBytes(File f)
	throws FileNotFoundException, IOException
	{
		FileInputStream in = null;
		// The buffer is sized from the length at call time, so an empty file gives a zero-length
		// array.
		int len = (int) f.length();
		byte bytes[ ] = new byte[len];
		in = new FileInputStream(f);
		in.read(bytes);
		in.close();
		return bytes;
	}

	/**
	 * Reads the file into b starting at offset, so b needs room for offset plus the file length: a
	 * 10-byte file at offset 4 needs b.length of at least 14, otherwise read throws
	 * IndexOutOfBoundsException.
	 */
	public static void readBytes(File f,byte[] b,int offset)
	throws FileNotFoundException, IOException
	{
		FileInputStream in = null;
		int len = (int)f.length();
		in = new FileInputStream(f);
		in.read(b,offset,len);
		in.close();
	}



	/**
	 * Reads line by line with the platform default charset and puts sLineSeparator after every
	 * line, the last one included: "a\nb" comes back as a, separator, b, separator, and an empty
	 * file yields "".
	 */
	public static String readFile(File f)
	throws FileNotFoundException, IOException
	{
                BufferedReader reader = new BufferedReader(new FileReader(f));
                String line;
                StringBuffer sb = new StringBuffer(1000);

                for (line = reader.readLine() ; line != null ; line=reader.readLine())
                {
                        sb.append(line);
                        sb.append(sLineSeparator);
                }
                reader.close();
                return sb.toString();
	}

    /**
     * Copies all of in to file, creating any missing parent directories first, and closes in at
     * the end, so callers cannot reuse the stream afterwards.
     */
    public static void writeStreamToFile(InputStream in, File file)
            throws IOException, FileNotFoundException
    {
        BufferedInputStream bin = new BufferedInputStream(in);

		// The parent is found by cutting the file name off the absolute path, which keeps a
		// trailing separator: "/opt/app/lib/x.jar" gives "/opt/app/lib/".
		File fileParent = new File(file.getAbsolutePath().substring( 
							0, file.getAbsolutePath().length() - file.getName().length()));
		if( !fileParent.exists() )
		{
			// If the directories cannot be created, opening the FileOutputStream below fails with
			// FileNotFoundException.
			fileParent.mkdirs( );
			SwLogger.fine( "parent file created" );
		}
		SwLogger.fine( file.getAbsolutePath( ) );
		SwLogger.fine( fileParent.getAbsolutePath( ) );

        FileOutputStream out = new FileOutputStream(file);

        byte[] buffer = new byte[8192];
        // read returns -1 at end of stream, which ends the loop; each chunk of up to 8192 bytes is
        // written as soon as it arrives.
        int read = bin.read(buffer);
        while(read > 0)
        {
            out.write(buffer, 0, read);
            read = bin.read(buffer);
        }

        out.close();
        // Closing the buffered wrapper also closes the caller's stream.
        bin.close();
    }

	/**
	 * Copies src over dest and then makes dest executable whatever the source's mode; the
	 * FileService works on the absolute path.
	 */
	public static void copyFile(File src, File dest)
	throws FileNotFoundException, IOException
	{
        String fname = dest.getAbsolutePath();
        FileService fs = FileServiceFactory.newInstance().getFileService();
        // Zero means no mode was saved, so the restore step further down is skipped.
        int perm = 0;
        // If the target file exists and is not writable, the
        // permissions get lost below because we can't write
        // to the file. Preserve the permissions now and restore
        // them later.
        if(dest.exists() && !dest.canWrite())
        {
            perm= fs.getPermissions(fname);
            fs.setWritable(fname, true, 64);
        }

        FileInputStream in = new FileInputStream(src);
        writeStreamToFile(in, dest);
        in.close();

        // Puts back the mode read before write access was granted, so a read-only target stays
        // read-only after the copy.
        if(perm != 0)
        {
            fs.setPermissions(fname, perm);
        }

        // Make it executable.
        fs.setExecutable(fname, true, 64);
    }

        public static void copyFiles(File pSrcDir, File pDestDir)
                throws FileNotFoundException, IOException
        {
                // listFiles returns null when pSrcDir is not a directory or cannot be read; that
                // case is treated as an empty directory and nothing is copied.
                File[] files = pSrcDir.listFiles();
                if (files == null)
                {
                        files = new File[0];
                }

                for (int i = 0; i < files.length; i++)
                {
                        File f = new File(pDestDir, files[i].getName());
                        if (files[i].isDirectory())
                        {
                                // mkdir also fails when the directory already exists, so the copy
                                // aborts only if f is still not a directory, for example when a
                                // regular file of that name is in the way.
                                if (!f.mkdir() && !f.isDirectory())
                                {
                                        throw new IOException("Failed to create directory: " + f.getAbsolutePath());
                                }
                                // Recurses depth-first into each subdirectory before moving on to
                                // the next entry.
                                copyFiles(files[i], f);
                        }
                        else
                        {
                                copyFile(files[i], f);
                        }
                }
        }

        /**
         * Determines whether the argument is an absolute file name.
         *
         * @param name The file name
         * @return true if the argument is an absolute file name.
         */
        public static boolean isAbsolute(String name)
        {
                if ((name == null) || (name.length() == 0))
                {
                        return false;
                }

                // Windows is detected from the os.name property, so the rule applied depends on
                // the running JVM and not on the form of name.
                if (System.getProperty("os.name").toLowerCase().startsWith("win"))
                {
                        if (name.length() < 3)
                        {
                                return false;
                        }

                        // Accepts only drive-letter paths: "C:\temp" and "C:/temp" are absolute,
                        // while "C:temp", "\temp" and "\\server\share" are not.
                        return (name.indexOf(":") == 1)
                                && ((name.indexOf("\\") == 2) || (name.indexOf("/") == 2));
                }
                else
                {
                        // Only a leading "/" counts here, so "./bin" and "~/bin" are relative.
                        return name.startsWith("/");
                }
        }

        /**
         * Normalizes a path, replacing back slashes with "/".
         *
         * @param pPath The path to normalize.
         * @return String containing the normalized path.
         */
        public static String normalizePath(String pPath)
        {
                // Each backslash becomes one forward slash and every other character is kept, so
                // "C:\a\b" becomes "C:/a/b"; a null path throws NullPointerException.
                StringBuffer sb = new StringBuffer(pPath.length());

                // Replace all back slashes with a single forward slash.
                for (int i = 0; i < pPath.length(); i++)
                {
                        char c = pPath.charAt(i);
                        if (c == '\\')
                        {
                                sb.append('/');
                        }
                        else
                        {
                                sb.append(c);
                        }
                }
                return sb.toString();
        }

}
