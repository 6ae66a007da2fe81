package com.ellaria.installation.services.impl;

import com.ellaria.installation.logging.SwLogger;
import com.ellaria.installation.services.BaseFileServiceImpl;
import com.ellaria.installation.services.FileService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.UserPrincipalLookupService;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * UNIX implementation of the <code>FileService</code>, written with
 * <code>java.nio.file</code>.
 * <p>
 * Permissions are the mode bits chmod takes (07777: set-user-id,
 * set-group-id, sticky, then read, write, execute for user, group and
 * others), owners and groups are numeric uids and gids. Like chmod and
 * chown, every method follows symbolic links, except the link methods.
 *
 * @see com.ellaria.installation.services.FileServiceFactory
 */
public class FileServiceImplUnix extends BaseFileServiceImpl implements FileService {

	/** The mode bits chmod takes. */
	private static final int MODE_MASK = 07777;

	/** The <code>who</code> bits: USER, GROUP and OTHERS. */
	private static final int WHO_MASK = USER | GROUP | OTHERS;

	/** File system types mounted over the network. */
	private static final Set<String> REMOTE_TYPES = new HashSet<String>(Arrays.asList(
			"nfs", "nfs4", "cifs", "smb3", "smbfs", "ncpfs", "afs", "fuse.sshfs"));

	/** File system types of optical discs. */
	private static final Set<String> CDROM_TYPES = new HashSet<String>(Arrays.asList(
			"iso9660", "udf", "cd9660"));

	public FileServiceImplUnix() {
	}

	/**
	 * @return the mode bits (e.g. 0755), or 0 if they cannot be read
	 */
	public int getPermissions(String pFile) {
		try {
			// Any failure, including a file system without the "unix" view, gives 0, which looks
			// the same as a real mode of 0000.
			return mode(Paths.get(pFile));
		} catch (Exception e) {
			SwLogger.fine("Cannot read the permissions of " + pFile + ": " + e);
			return 0;
		}
	}

	public boolean setPermissions(String pFile, int permissions) {
		try {
			// Bits above 07777 are dropped, e.g. 0100755 becomes 0755.
			Files.setAttribute(Paths.get(pFile), "unix:mode", Integer.valueOf(permissions & MODE_MASK));
			return true;
		} catch (Exception e) {
			SwLogger.warning("Cannot set the permissions of " + pFile + " to " + Integer.toOctalString(permissions), e);
			return false;
		}
	}

	/**
	 * Creates a symbolic link; fails if something already stands at the link path.
	 */
	public boolean createLink(String linkPath, String targetPath) {
		try {
			// The target is stored as given; a relative target is later resolved against the
			// link's directory, not the working directory.
			Files.createSymbolicLink(Paths.get(linkPath), Paths.get(targetPath));
			return true;
		} catch (Exception e) {
			SwLogger.warning("Cannot create the link " + linkPath + " to " + targetPath, e);
			return false;
		}
	}

	/**
	 * @return the target the symbolic link holds, or null if the path is no symbolic link
	 */
	public String getSourceOfLink(String linkPath) {
		try {
			// Also null when the path does not exist or cannot be read.
			return Files.readSymbolicLink(Paths.get(linkPath)).toString();
		} catch (Exception e) {
			SwLogger.fine("Cannot read the link " + linkPath + ": " + e);
			return null;
		}
	}

	/**
	 * @return the uid owning the file, or -1 if it cannot be read
	 */
	public int getFileOwner(String path) {
		return id(path, "unix:uid");
	}

	/**
	 * @return the gid of the file, or -1 if it cannot be read
	 */
	public int getFileGroup(String path) {
		return id(path, "unix:gid");
	}

	/**
	 * Like chown, a negative id leaves the owner or the group as it is.
	 */
	public boolean setFileOwnerAndGroup(String path, int owner, int group) {
		try {
			Path p = Paths.get(path);
			// Not atomic: if setting the gid fails after the uid was set, false is returned with
			// the owner already changed.
			if (owner >= 0) {
				Files.setAttribute(p, "unix:uid", Integer.valueOf(owner));
			}
			if (group >= 0) {
				Files.setAttribute(p, "unix:gid", Integer.valueOf(group));
			}
			return true;
		} catch (Exception e) {
			SwLogger.warning("Cannot set the owner of " + path + " to " + owner + ":" + group, e);
			return false;
		}
	}

	/**
	 * A null or empty name leaves the owner or the group as it is.
	 */
	public boolean setFileOwnerAndGroup(String path, String owner, String group) {
		try {
			Path p = Paths.get(path);
			UserPrincipalLookupService lookup = p.getFileSystem().getUserPrincipalLookupService();
			if (owner != null && owner.length() > 0) {
				// An unknown name makes the lookup throw UserPrincipalNotFoundException, so false
				// is returned.
				Files.setOwner(p, lookup.lookupPrincipalByName(owner));
			}
			if (group != null && group.length() > 0) {
				// Without a POSIX view, getFileAttributeView returns null; the resulting exception
				// is caught and false is returned.
				Files.getFileAttributeView(p, PosixFileAttributeView.class).setGroup(lookup.lookupPrincipalByGroupName(group));
			}
			return true;
		} catch (Exception e) {
			SwLogger.warning("Cannot set the owner of " + path + " to " + owner + ":" + group, e);
			return false;
		}
	}

	/**
	 * A Java process cannot change its umask: this leaves it as it is
	 * and returns it, so that restoring the "old" value is harmless.
	 *
	 * @return the umask of this process, or -1 if it cannot be found
	 */
	public int setUmask(int umask) {
		int current = -1;
		try {
			// a directory created without attributes gets 0777 less the umask
			Path box = Files.createTempDirectory("swins");
			try {
				Path probe = Files.createDirectory(box.resolve("umask"));
				// With umask 022 the probe gets mode 0755, and 0777 & ~0755 gives back 022.
				current = 0777 & ~mode(probe);
				Files.delete(probe);
			} finally {
				Files.delete(box);
			}
		} catch (Exception e) {
			SwLogger.warning("Cannot find the umask", e);
		}
		// If the umask could not be found, current stays -1, which never equals umask & 0777; the
		// warning is logged and -1 is returned.
		if (current != (umask & 0777)) {
			SwLogger.warning("The umask cannot be changed from Java; it stays "
					+ Integer.toOctalString(current) + " instead of " + Integer.toOctalString(umask));
		}
		return current;
	}

	public boolean setWritable(String pFile, boolean writable, int who) {
		// The who bits are taken as execute bits: <<1 turns them into write bits and <<2 into read
		// bits, e.g. 0101 becomes 0202 and 0404.
		return setBits(pFile, writable, (who & WHO_MASK) << 1);
	}

	public boolean setReadable(String pFile, boolean readable, int who) {
		return setBits(pFile, readable, (who & WHO_MASK) << 2);
	}

	public boolean setExecutable(String pFile, boolean executable, int who) {
		return setBits(pFile, executable, who & WHO_MASK);
	}

	/**
	 * The path need not exist yet: its nearest existing parent is asked.
	 *
	 * @return the bytes this process may use on the file system, or -1 if unknown
	 */
	public long getDiskSpace(String path) {
		try {
			return Files.getFileStore(existingAncestor(path)).getUsableSpace();
		} catch (Exception e) {
			SwLogger.warning("Cannot find the free space for " + path, e);
			return -1;
		}
	}

	/**
	 * A local file system is a fixed drive, a network file system
	 * remote, an optical disc a CD-ROM. The path need not exist yet:
	 * its nearest existing parent is asked.
	 */
	public int getDriveType(String path) {
		try {
			Path p = existingAncestor(path);
			if (p == null) {
				// Only reached when even the root of the absolute path is missing.
				return DRIVE_NO_ROOT_DIR;
			}
			String type = Files.getFileStore(p).type();
			// Types are matched exactly; a type in neither set, including other FUSE mounts,
			// counts as a fixed drive.
			if (REMOTE_TYPES.contains(type)) {
				return DRIVE_REMOTE;
			}
			if (CDROM_TYPES.contains(type)) {
				return DRIVE_CDROM;
			}
			return DRIVE_FIXED;
		} catch (Exception e) {
			SwLogger.warning("Cannot find the drive type of " + path, e);
			return DRIVE_UNKNOWN;
		}
	}

	/** Turns the given mode bits on or off, leaving the others. */
	private boolean setBits(String pFile, boolean pOn, int pBits) {
		try {
			Path p = Paths.get(pFile);
			int mode = mode(p);
			int newMode = pOn ? mode | pBits : mode & ~pBits;
			// The mode is written only when it changes, so a bit that is already right needs no
			// right to change attributes.
			if (newMode != mode) {
				Files.setAttribute(p, "unix:mode", Integer.valueOf(newMode));
			}
			return true;
		} catch (Exception e) {
			SwLogger.warning("Cannot change the permissions of " + pFile, e);
			return false;
		}
	}

	private static int mode(Path pPath) throws Exception {
		// The mask strips the file-type bits, so callers get only the permission bits.
		return ((Integer) Files.getAttribute(pPath, "unix:mode")).intValue() & MODE_MASK;
	}

	private static int id(String pPath, String pAttribute) {
		try {
			return ((Integer) Files.getAttribute(Paths.get(pPath), pAttribute)).intValue();
		} catch (Exception e) {
			SwLogger.fine("Cannot read " + pAttribute + " of " + pPath + ": " + e);
			return -1;
		}
	}

	/** The path itself if it exists, else its nearest existing parent, or null. */
	private static Path existingAncestor(String pPath) {
		// Made absolute first, so a relative path climbs through the working directory's parents
		// instead of stopping at null.
		Path p = Paths.get(pPath).toAbsolutePath();
		while (p != null && !Files.exists(p)) {
			p = p.getParent();
		}
		return p;
	}
}
