/*
 * Packs directory trees into ZIP archives and unpacks them again, carrying file permissions, and
 * optionally owner and group, in each entry's extra field. The zip overloads walk directories
 * recursively and hand each file or directory to zipEntry, which calls savePermissions before
 * writing the entry. unzip and unzipFile write entries under a destination, and
 * checkInsideDestination rejects any entry whose canonical path falls outside it.
 * restorePermissions reads back the extra layout that savePermissions writes: 4 bytes of encoded
 * permissions, optionally followed by 4 bytes of owner and 4 bytes of group, both big-endian.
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

/**
 * Stateless static helpers; the shared FileService below is the only state.
 */
public class ZipUtilities {

	/**
	 * Created once at class load and used to make the fileService below.
	 */
	private static FileServiceFactory fileServiceFactory = FileServiceFactory.newInstance();

	private static FileService fileService = fileServiceFactory.getFileService();

	public static void zip(File directory, File archive) throws IOException {
		zip(directory, archive, false);
	}

	public static void zip(File directory, File archive, boolean saveOwner) throws IOException {
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(archive));

		// root directory entry
		out.putNextEntry(new ZipEntry("/"));
		out.closeEntry();

		// Compress the files
		zip(directory.getAbsolutePath(), directory, out, saveOwner);

		// Clean up
		out.close();
	}

	public static void savePermissions(final ZipEntry ze, final String path, boolean saveOwner) {

		byte[] permSerial = new byte[4];

		final boolean builtForWindowsOnUnix = DataRegistryFactory.getDataRegistry()
				.isValueStored("TargetPlatform") && DataRegistryFactory.getDataRegistry()
				.retrieveValue("TargetPlatform").equals("win64") && !BootstrapUtilities.getPlatformName()
				.equals("win64");

		final boolean runningOnWindows = BootstrapUtilities.getPlatformName().equals("win64");

		int perm;
		byte[] extra;

		if (builtForWindowsOnUnix) {
			extra = new byte[4];

			// Windows-style attribute flags: directory, read-only or normal
			if (new File(path).isDirectory())
				perm = 16;
			else if (!new File(path).canWrite()) {
				perm = 1;
			}
			else
				perm = 128;
		}
		else {
			// The host's own permission bits for the path, encoded below like the synthesized
			// flags.
			perm = fileService.getPermissions(path);
			// A 12-byte extra is written only when the owner is requested and the host is not
			// win64; it is the length restorePermissions checks for.
			if (saveOwner && !runningOnWindows) {
				extra = new byte[12];

				int owner = fileService.getFileOwner(path);
				byte[] ob = intToByteArray(owner);
				// Owner goes big-endian at offsets 4 to 7; for example owner 1000 (0x000003E8)
				// gives bytes 0, 0, 3, 0xE8.
				System.arraycopy(ob, 0, extra, 4, 4);

				int group = fileService.getFileGroup(path);
				byte[] og = intToByteArray(group);
				System.arraycopy(og, 0, extra, 8, 4);
			}
			else {
				extra = new byte[4];
			}
		}

		// The encoded permissions replace the earlier 4-byte buffer; if encode returns fewer than
		// 4 bytes, the arraycopy below throws IndexOutOfBoundsException.
		permSerial = fileService.encode(perm);

		System.arraycopy(permSerial, 0, extra, 0, 4);

		ze.setExtra(extra);
	}

	/**
	 * Stores the encoded value as the whole extra field; restorePermissions acts on it only if it
	 * is 4 or 12 bytes long.
	 */
	public static void savePermissions(ZipEntry ze, int permissions) {
		ze.setExtra(fileService.encode(permissions));
	}

	public static void restorePermissions(String destination, ZipEntry ze) {

		// Same test as builtForWindowsOnUnix in savePermissions: the target is win64 but the host
		// is not.
		boolean win64 = DataRegistryFactory.getDataRegistry().isValueStored("TargetPlatform") &&
				DataRegistryFactory.getDataRegistry().retrieveValue("TargetPlatform").equals("win64") &&
				!BootstrapUtilities.getPlatformName().equals("win64");
		byte[] extra = ze.getExtra();
		if (extra != null) {
			int perm;

			// permissions only
			if (extra.length == 4) {
				perm = fileService.decode(extra);
				fileService.setPermissions(destination, perm);
			}
			else if (extra.length == 12) {
				byte[] perms = new byte[4];
				System.arraycopy(extra, 0, perms, 0, 4);
				perm = fileService.decode(perms);
				fileService.setPermissions(destination, perm);
				// Owner and group are applied only when not unpacking a win64 build on a non-win64
				// host.
				if (!win64) {
					byte[] ob = new byte[4];
					System.arraycopy(extra, 4, ob, 0, 4);
					int owner = byteArrayToInt(ob);
					byte[] og = new byte[4];
					System.arraycopy(extra, 8, og, 0, 4);
					int group = byteArrayToInt(og);
					fileService.setFileOwnerAndGroup(destination, owner, group);
				}
			}
		}
	}

	public static void zip(String root, File directory, ZipOutputStream out) throws IOException {
		zip(root, directory, out, false);
	}

	/**
	 * Entry names are relative to root: substring(root.length() + 1) drops root and one separator,
	 * so root "/data/app" and file "/data/app/lib/a.jar" give "lib/a.jar". Files must lie under
	 * root, and directories get no entries of their own, only their files do.
	 */
	public static void zip(String root, File directory, ZipOutputStream out, boolean saveOwner) throws IOException {
		if (directory != null) {
			// Get a listing of the directory content
			File[] contents = directory.listFiles();
			if (contents != null) {

				// Loop over the contents recursively, add files to ZIP.
				for (int i = 0; i < contents.length; i++) {
					if (contents[i].isDirectory()) {
						zip(root, contents[i], out, saveOwner);
					}
					else {
						if (contents[i].isFile()) {
							SwLogger.finest(
									"ZIPPING  :  " + contents[i].getAbsolutePath().substring(root.length() + 1));
							zipEntry(contents[i].getAbsolutePath().substring(root.length() + 1), contents[i], out,
									saveOwner);
						}
					}
				}
			}
		}
	}

	public static void zip(File directory, ZipOutputStream out, List<String> excludes,
			HashSet<String> dirSet) throws IOException {
		zip(directory, out, excludes, dirSet, false);
	}

	/**
	 * Entry names here are absolute paths. dirSet is shared across the recursion so that each
	 * directory entry is written at most once, and excludes must match absolute paths exactly once
	 * they are normalized to '/'.
	 */
	public static void zip(File directory, ZipOutputStream out, List<String> excludes,
			HashSet<String> dirSet, boolean saveOwner) throws IOException {
		/*
		 * Make sure the list of exclusions is normalized to '/'
		 */
		ArrayList<String> excludes_normalized = new ArrayList<String>();
		for (String excludesStr : excludes) {
			while ((excludesStr = excludesStr.replaceAll("\\\\", "/")).contains("\\\\") == true) {
			}
			;
			// Repeats until no "//" remains; "a///b" becomes "a//b" on the first pass and "a/b" on
			// the second.
			while ((excludesStr = excludesStr.replaceAll("//", "/")).contains("//") == true) {
			}
			;
			excludes_normalized.add(excludesStr);
		}

		/*
		 * Exit immediately if the current directory is excluded.
		 */
		if (directory != null &&
				!excludes_normalized.contains(directory.getAbsolutePath().replaceAll("\\\\", "/"))) {
			// Get a listing of the directory content
			File[] contents = directory.listFiles();

			// Add an entry for files and for directories not yet added
			if (!directory.isDirectory() || dirSet.add(directory.getAbsolutePath().replaceAll("\\\\", "/"))) {
				String entryName = directory.getAbsolutePath();
				// On Windows the first colon becomes '_', so "C:\app" gives entry "C_/app".
				if (BootstrapUtilities.getPlatform().equals(BootstrapUtilities.Platform.WINDOWS))
					entryName = entryName.replaceAll("\\\\", "/").replaceFirst(":", "_");
				zipEntry(entryName, directory, out, saveOwner);
			}

			if (contents != null) {

				// Loop over the contents recursively, add files to ZIP.
				for (int i = 0; i < contents.length; i++) {
					SwLogger.finest("IN ZIP SAVEPOINT ---  " +
							directory.getAbsolutePath().replaceAll("\\\\", "/"));
					/*
					 * Add the file to the ZIP if it is not excluded.
					 */
					if (!excludes_normalized
							.contains(contents[i].getAbsolutePath().replaceAll("\\\\", "/"))) {
						if (contents[i].isDirectory()) {
							if (dirSet.add(directory.getAbsolutePath().replaceAll("\\\\", "/"))) {
								String entryName = contents[i].getAbsolutePath();
								if (BootstrapUtilities.getPlatform().equals(
										BootstrapUtilities.Platform.WINDOWS))
									entryName = entryName.replaceAll("\\\\", "/").replaceFirst(":", "_");
								zipEntry(entryName, contents[i], out, saveOwner);
							}
							// Passes the raw excludes, so each level normalizes them again.
							zip(contents[i], out, excludes, dirSet, saveOwner);
						}
						else {
							if (contents[i].isFile()) {
								String entryName = contents[i].getAbsolutePath();
								if (BootstrapUtilities.getPlatform().equals(
										BootstrapUtilities.Platform.WINDOWS))
									entryName = entryName.replaceAll("\\\\", "/").replaceFirst(":", "_");
								zipEntry(entryName, contents[i], out, saveOwner);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * normalizePath turns backslashes into '/', and the trailing '/' added for directories is what
	 * makes ZipEntry.isDirectory true when the archive is unpacked.
	 */
	protected static void zipEntry(String entryName, File f, ZipOutputStream out, boolean saveOwner) throws IOException {
		byte[] buf = new byte[10240];

		entryName = normalizePath(entryName);

		if (f.isDirectory())
			entryName = entryName + "/";

		SwLogger.finest("in zipEntry  ----  ENTRY NAME IS  :  " + entryName);

		SwLogger.finest("in zipEntry  ----  Permissions are :  " +
				fileService.getPermissions(entryName));

		ZipEntry ze = new ZipEntry(entryName);
		// The extra field has to be set before putNextEntry, which writes the entry header.
		savePermissions(ze, f.getAbsolutePath(), saveOwner);
		out.putNextEntry(ze);

		if (!f.isDirectory()) {
			BufferedInputStream in = new BufferedInputStream(new FileInputStream(f));

			// Copies in 10 KB chunks until read returns -1 (end of stream) or 0.
			for (int len = in.read(buf); len > 0; len = in.read(buf)) {
				out.write(buf, 0, len);
			}
			in.close();
		}
		out.closeEntry();
	}

	/**
	 * Extracts a Zipfile to the given directory and closes it.
	 *
	 * @param destination the target directory
	 * @param zipFile the archive to extract
	 * @throws IOException
	 */
	public static void unzip(final String destination, final ZipFile zipFile)
			throws java.io.IOException {
		Enumeration<? extends ZipEntry> e;
		ZipEntry ze;

		if (zipFile.size() > 0) {
			e = zipFile.entries();
			while (e.hasMoreElements()) {
				ze = e.nextElement();
				if (ze.getName().toLowerCase().contains("services"))
					SwLogger.finer("UNPACK : " + ze.getName());
				if (!ze.isDirectory()) {
					if (ze.getName().toLowerCase().contains("services"))
						SwLogger.finer("UNPACK DEST FILE: " + destination);
					// Passing true closes each entry's stream once it has been copied.
					unzipFile(destination, ze, zipFile.getInputStream(ze), true);
				}
				else {
					if (ze.getName().toLowerCase().contains("services"))
						SwLogger.finer("UNPACK DEST DIR: " + destination);
					// mkdir creates only the last level; missing parents of file entries are made
					// with mkdirs in unzipFile.
					File dir = checkInsideDestination(destination, new File(destination, ze.getName()));
					if (!dir.exists())
						dir.mkdir();
				}
			}
			zipFile.close();
		}
	}

	/**
	 * With closeStream false, the caller keeps ownership of the input stream. An existing file at
	 * the target is overwritten.
	 */
	public static void unzipFile(final String destination, final ZipEntry ze, final InputStream in,
			final boolean closeStream) throws IOException {

		BufferedOutputStream
				out = null;
		String filename = null;
		byte[] buf = new byte[10240];

		filename = destination + File.separator + ze.getName();

		final File
				f = checkInsideDestination(destination, new File(filename));
		File
				parent = f.getParentFile();

		/**
		 * Is there a parent?
		 */
		if (parent != null)
			parent.mkdirs();

		out = new BufferedOutputStream(new FileOutputStream(f), 10240);

		for (int read = in.read(buf); read > 0; read = in.read(buf)) {
			out.write(buf, 0, read);
		}

		if (closeStream)
			in.close();
		out.close();
	}

	/**
	 * Canonical paths resolve "..", so destination "/opt/app" with entry "../etc/x" resolves to
	 * "/etc/x" and throws. Comparing against basePath plus a separator stops "/opt/app2" from
	 * passing as inside "/opt/app". An empty destination is treated as the filesystem root.
	 */
	private static File checkInsideDestination(final String destination, final File target) throws IOException {
		File base = new File(destination.length() == 0 ? File.separator : destination);
		String basePath = base.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		if (!targetPath.equals(basePath) && !targetPath.startsWith(prefix))
			throw new IOException("Entry is outside of the target directory: " + target.getPath());
		return target;
	}

	/**
	 * Only replaces backslashes, so "lib\a.jar" becomes "lib/a.jar"; other characters are kept as
	 * they are.
	 */
	protected static String normalizePath(String pPath) {
		StringBuffer
				sb = new StringBuffer(pPath.length());
		for (int i = 0; i < pPath.length(); i++) {
			char c = pPath.charAt(i);
			if (c == '\\')
				sb.append('/');
			else
				sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * Big-endian; the unsigned shift keeps the sign bits out of the lower bytes.
	 */
	protected static final byte[] intToByteArray(final int value) {
		return new byte[] { (byte)(value >>> 24), (byte)(value >>> 16), (byte)(value >>> 8),
				(byte)value };
	}

	protected static final int byteArrayToInt(final byte[] b) {
		// Reverses intToByteArray. b[0] is left unmasked so it carries the sign: FF FF FF FF gives
		// -1.
		return (b[0] << 24) + ((b[1] & 0xFF) << 16) + ((b[2] & 0xFF) << 8) + (b[3] & 0xFF);
	}
}
