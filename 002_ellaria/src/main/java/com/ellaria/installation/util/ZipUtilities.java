/*
 * Packs directory trees into zip archives and unpacks them again, storing each entry's permission
 * code, and optionally its owner and group, in the entry's extra field. The zip overloads walk
 * directories recursively and pass each item to zipEntry, which builds the extra bytes through
 * savePermissions before it streams the file content. unzip walks the archive's entries, creating
 * directories itself and passing files to unzipFile, and checkInside rejects any entry whose
 * canonical path falls outside the destination. restorePermissions reads the same 4- or 12-byte
 * layout back and must be called separately, since unzip does not call it.
 */
package com.ellaria.installation.util;

import com.ellaria.installation.base.DataRegistryFactory;
import com.ellaria.installation.logging.SwLogger;
import com.ellaria.installation.services.FileService;
import com.ellaria.installation.services.FileServiceFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class ZipUtilities {
	/**
	 * Created once in the static initializer and used by the permission and entry code.
	 */
	private static FileServiceFactory fact;
	private static FileService fs;

	static {
		fact = FileServiceFactory.newInstance();
		fs = fact.getFileService();
	}

	/**
	 * Same as the three-argument form with owner and group not recorded.
	 */
	public static void zip(File directory, File archive) throws IOException {
		zip(directory, archive, false);

	}
     

	/**
	 * Entry names are relative to directory, so the archive can be unpacked under any destination.
	 */
	public static void zip(File directory, File archive, boolean saveOwner)
			throws IOException {

		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(archive));

		// Create an entry for the root
		ZipEntry e = new ZipEntry("/");
		// The root entry carries no data and is written before any other entry.
		out.putNextEntry(e);
		out.closeEntry();

		// The absolute path acts as the root prefix that the recursive walk strips from every
		// entry name.
		zip(directory.getAbsolutePath(), directory, out, saveOwner);
		out.close();

	}

	/**
	 * Extra layout: bytes 0-3 hold fs.encode(perm), and, only when saveOwner is set and the
	 * platform is not win32, bytes 4-7 hold the owner and 8-11 the group, big-endian. Without
	 * those, the extra is 4 bytes.
	 */
	public static void savePermissions(ZipEntry ze, String path, boolean saveOwner) {
	
		byte[] permSerial = new byte[4];

		 // True only when the registry holds TargetPlatform equal to "win32" and the running
		 // platform is not win32.
		 boolean builtForWindowsOnUnix =
			 DataRegistryFactory.getDataRegistry().isValueStored("TargetPlatform");
		 if (builtForWindowsOnUnix) {
			 builtForWindowsOnUnix =
		  DataRegistryFactory.getDataRegistry().retrieveValue("TargetPlatform")
				  .equals("win32")&& !BootstrapUtilities.getPlatformName().equals("win32");
		 }
		

		boolean runningOnWindows = BootstrapUtilities.getPlatformName().equals(
				"win32");
		byte[] extra;
		int perm;
		// In that case fs is not asked for permissions, and a fixed code is picked from File
		// checks in the order directory, then non-writable, then anything else.
		if (builtForWindowsOnUnix) {
			extra = new byte[4];
			// directory, non writable file, or else a normal file
			 if (new File(path).isDirectory()){
				 perm = 16;

			 } else if (!new File(path).canWrite()){
				 perm = 1;
				 
			 } else {
				 
				 perm = 128;
			 }
		} else {
		perm = fs.getPermissions(path);

		if (saveOwner && !runningOnWindows) {
//			to write permissions, owner and group the extra set should be 12 bytes. 3x4
			extra = new byte[12];
			int owner = fs.getFileOwner(path);
	
			// Example: owner 1000 (0x3E8) becomes bytes 0x00, 0x00, 0x03, 0xE8 at offsets 4-7.
			byte[] ob = intToByteArray(owner);
			System.arraycopy(ob, 0, extra, 4, 4);
			int group = fs.getFileGroup(path);
			byte[] og = intToByteArray(group);
			System.arraycopy(og, 0, extra, 8, 4);
			}else{
				extra = new byte[4];
			}}
			
			

		

	

		// The arraycopy needs encode to return at least 4 bytes, and it fills the first slot of
		// every extra layout.
		permSerial = fs.encode(perm);
		System.arraycopy(permSerial, 0, extra, 0, 4);

		ze.setExtra(extra);
	}

	/**
	 * Writes a bare 4-byte extra, which restorePermissions handles through its length-4 branch.
	 */
	public static void savePermissions(ZipEntry ze, int permissions) {
		ze.setExtra(fs.encode(permissions));
	}

	public static void restorePermissions(String destination, ZipEntry ze) {
		 // Same cross-build test as in savePermissions; when it holds, permissions are restored
		 // but owner and group are not.
		 boolean win32 =
			 DataRegistryFactory.getDataRegistry().isValueStored("TargetPlatform");
		 if (win32) {
			win32 =
		  DataRegistryFactory.getDataRegistry().retrieveValue("TargetPlatform")
				  .equals("win32")&& !BootstrapUtilities.getPlatformName().equals("win32");
		 }
		
		byte []extra = ze.getExtra();
		
		// Entries with no extra, or with any length other than 4 or 12, keep whatever permissions
		// file creation gave them.
		if (extra != null) {
			// we saved the permissions
				if (extra.length == 4) {
					int perm = fs.decode(extra);
					fs.setPermissions(destination, perm);
				}else if (extra.length == 12) {
				
					byte[] perms = new byte[4];					
					System.arraycopy(extra, 0, perms, 0, 4);	
					int perm = fs.decode(perms);
					fs.setPermissions(destination, perm);	
					
					if (!win32) {
						byte[] ob = new byte[4];					
						System.arraycopy(extra, 4, ob, 0, 4);
						int owner = byteArrayToInt(ob);
					
						byte[] og = new byte[4];
						System.arraycopy(extra, 8, og, 0, 4);
						int group = byteArrayToInt(og);
						fs.setFileOwnerAndGroup(destination, owner, group);}
					
				} 

		

		}

	}

	public static void zip(String root, File directory, ZipOutputStream out)
			throws IOException {

		zip(root, directory, out, false);
	}

	/**
	 * Only regular files get entries, so empty directories are not recorded. Example: root
	 * /opt/app and file /opt/app/lib/a.jar give the entry lib/a.jar.
	 */
	public static void zip(String root, File directory, ZipOutputStream out,
			boolean saveOwner) throws IOException {
		File[] contents;
		if (directory != null) {
			contents = directory.listFiles();
			if (contents != null) {
				for (int i = 0; i < contents.length; i++) {
					if (contents[i].isDirectory())
						zip(root, contents[i], out, saveOwner);
					else if (contents[i].isFile()) {
						SwLogger.finest("ZIPPING  :  "
								+ contents[i].getAbsolutePath().substring(
										root.length() + 1));
						zipEntry(contents[i].getAbsolutePath().substring(
								root.length() + 1), contents[i], out, saveOwner);
					}
				}
			}
		}
	}

	public static void zip(File directory, ZipOutputStream out,
			List<String> excludes, HashSet<String> dirSet)
			throws IOException {
		zip(directory, out, excludes, dirSet, false);
	}
	/**
	 * Unlike the rooted walk, entry names are absolute paths, with a Windows drive colon turned
	 * into an underscore, e.g. C:\app\x becomes C_/app/x. dirSet holds the directory paths already
	 * written, so a directory reached twice, even across calls sharing the set, gets only one
	 * entry.
	 */
	public static void zip(File directory, ZipOutputStream out,
			List<String> excludes, HashSet<String> dirSet, boolean saveOwner)
			throws IOException {
		// Normalise file separators in the excludes so that
		// comparisons with file paths work on Windows systems
		
		// Create a new ArrayList to hold fixed file paths
		ArrayList<String> excludes_normalized = new ArrayList<String>();
		
		// Iterate through the excludes list from the profile
		// to deal with differences in var format.
		for (String excludesStr : excludes) {
			// Fix the single backslash
			excludesStr = excludesStr.replaceAll("\\\\", "/");
			// Fix any double backslashes that remain
			while (excludesStr.contains("\\\\")) {
				excludesStr = excludesStr.replaceAll("\\\\", "/");
			}
			// Fix any cases where a double forward-slash is present
			while (excludesStr.contains("//")) {
				excludesStr = excludesStr.replaceAll("//", "/");
			}
			excludes_normalized.add(excludesStr);
		}
		
		// Excludes match whole normalised absolute paths only, so excluding a directory skips its
		// entire subtree but a prefix alone matches nothing.
		if (directory != null && !excludes_normalized.contains(directory.getAbsolutePath().
				replaceAll("\\\\", "/"))) {
			File[] contents;
			contents = directory.listFiles();
			// A plain file passed in directly is always written; a directory is written only the
			// first time dirSet sees it.
			if (!directory.isDirectory()
					|| dirSet.add(directory.getAbsolutePath().replaceAll("\\\\", "/"))) {
				String entryName = directory.getAbsolutePath();
				if (BootstrapUtilities.getPlatform().equals(
						BootstrapUtilities.Platform.WINDOWS)) {
					entryName = entryName.replaceAll("\\\\", "/").replaceFirst(":",
							"_");
				}
				zipEntry(entryName, directory, out, saveOwner);
			}
			if (contents != null) {
				for (int i = 0; i < contents.length; i++) {
					SwLogger.finest("IN ZIP SAVEPOINT ---  "
							+ directory.getAbsolutePath().replaceAll("\\\\", "/"));
					if (!excludes_normalized.contains(contents[i].getAbsolutePath().replaceAll(
									"\\\\", "/"))) {
						if (contents[i].isDirectory()) {
							if (dirSet.add(directory.getAbsolutePath().replaceAll(
									"\\\\", "/"))) {
								String entryName = contents[i].getAbsolutePath();
								if (BootstrapUtilities.getPlatform().equals(
										BootstrapUtilities.Platform.WINDOWS)) {
									entryName = entryName.replaceAll("\\\\", "/")
											.replaceFirst(":", "_");
								}
								zipEntry(entryName, contents[i], out, saveOwner);
							}
							// The original excludes list is passed on, so each level normalises it
							// again.
							zip(contents[i], out, excludes, dirSet, saveOwner);
						} else if (contents[i].isFile()) {
							String entryName = contents[i].getAbsolutePath();
							if (BootstrapUtilities.getPlatform().equals(
									BootstrapUtilities.Platform.WINDOWS)) {
								entryName = entryName.replaceAll("\\\\", "/")
										.replaceFirst(":", "_");
							}
							zipEntry(entryName, contents[i], out, saveOwner);
						}
					}
				}
			}
		}
	}

	/**
	 * Directories get a trailing slash so ZipEntry.isDirectory reports them on unzip, and they
	 * receive no data.
	 */
	protected static void zipEntry(String entryName, File f, ZipOutputStream out, boolean saveOwner)
			throws IOException {
		int len;
		byte[] buf = new byte[1024 * 10];
		// Normalise the path separator
		entryName = normalizePath(entryName);
		// Append a slash and path separator if this is a directory
		if (f.isDirectory()) {
			// Append a path separator on the back
			entryName += "/";
		}
		SwLogger.finest("in zipEntry  " + " ----  " + "ENTRY NAME IS  :  "
				+ entryName);
		SwLogger.finest("in zipEntry  " + " ----  " + "Permissions are :  "
				+ fs.getPermissions(entryName));
		ZipEntry ze = new ZipEntry(entryName);
		// The extra must be set before putNextEntry, because that call writes the local header
		// containing it.
		savePermissions(ze, f.getAbsolutePath(), saveOwner);
		out.putNextEntry(ze);
		if (!f.isDirectory()) {
			BufferedInputStream in = new BufferedInputStream(new FileInputStream(
					f));
			len = in.read(buf);
			while (len > 0) {
				out.write(buf, 0, len);
				len = in.read(buf);
			}
			in.close();
		}
		out.closeEntry();
	}


	/**
	 * The ZipFile is closed only when it has entries; an empty archive is left open for the
	 * caller.
	 */
	public static void unzip(String destination, ZipFile zipFile)
			throws IOException {
		
		if (zipFile.size() > 0) {
			Enumeration<? extends ZipEntry> e = zipFile.entries();

			while (e.hasMoreElements()) {
				ZipEntry ze = e.nextElement();
				
				// Only entries whose name contains "services" in any case are logged.
				if (ze.getName().toLowerCase().contains("services"))
					SwLogger.finer("UNPACK : "
						+ ze.getName());
				if (!ze.isDirectory()) {				
					if (ze.getName().toLowerCase().contains("services")) 
						SwLogger.finer("UNPACK DEST FILE: "+destination);
				
					unzipFile(destination, ze, zipFile.getInputStream(ze), true);
				} else {
					if (ze.getName().toLowerCase().contains("services")) 
						SwLogger.finer("UNPACK DEST DIR: "+destination);
					// mkdir creates a single level; deeper missing parents are left to unzipFile's
					// mkdirs for the files beneath them.
					File dir = checkInside(destination, new File(destination, ze.getName()));
				
					if (!dir.exists()) {
					dir.mkdir();
					
				
					}
				}
			}
			zipFile.close();
		}
	}

	/**
	 * closeStream false leaves the input open, so a caller can keep reading other entries from the
	 * same stream.
	 */
	public static void unzipFile(String destination, ZipEntry ze,
			InputStream in, boolean closeStream) throws IOException {
		BufferedOutputStream out = null;
		int read;
		int BUFFER_SIZE = 1024 * 10;
		byte[] buf = new byte[BUFFER_SIZE];
		String filename = destination + File.separator + ze.getName();		
		// The check runs before any directory or file is created, so an escaping entry writes
		// nothing.
		File f = checkInside(destination, new File(filename));
		File parent = f.getParentFile();
		if (parent != null)
			parent.mkdirs();
		out = new BufferedOutputStream(new FileOutputStream(f), BUFFER_SIZE);
		read = in.read(buf);
		while (read > 0) {
			out.write(buf, 0, read);
			read = in.read(buf);
		}

		if (closeStream)
			in.close();
		out.close();

	}

	/**
	 * Canonical paths resolve ".." and symbolic links. Example: destination /opt/app and entry
	 * ../etc/x resolve to /opt/etc/x, which fails the prefix test and throws. A target equal to
	 * the base is allowed, which covers the root "/" entry, and the trailing separator keeps
	 * /opt/app2 from matching /opt/app.
	 */
	private static File checkInside(String destination, File f) throws IOException {
		String base = new File(destination + File.separator).getCanonicalPath();
		String target = f.getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		if (!target.equals(base) && !target.startsWith(prefix)) {
			throw new IOException("Entry is outside of the target directory: " + f.getPath());
		}
		return f;
	}

	/**
	 * Replace any backslash characters with forward slash.
	 */
	protected static String normalizePath(String pPath) {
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

	/**
	 * High byte first, the order byteArrayToInt reads back.
	 */
	protected static final byte[] intToByteArray(int value) {
		return new byte[] { (byte) (value >>> 24), (byte) (value >>> 16),
				(byte) (value >>> 8), (byte) value };
	}

	/**
	 * b[0] is not masked so its sign fills the top byte, while the lower bytes are masked against
	 * sign extension. Example: FF FF FF FE gives -2. Needs at least 4 bytes.
	 */
	protected static final int byteArrayToInt(byte[] b) {
		return (b[0] << 24) + ((b[1] & 0xFF) << 16) + ((b[2] & 0xFF) << 8)
				+ (b[3] & 0xFF);
	}
}
