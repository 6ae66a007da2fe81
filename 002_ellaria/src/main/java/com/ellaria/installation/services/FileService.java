package com.ellaria.installation.services;

/**
 * This interface defines file services
 * for other OS' that we can deploy to such as AIX, Solaris
 * <p>
 * e.g. which windows file service handles native
 * windows ACL handling, create and copy of shallow links
 * and deep file attribute handling (setting and reading
 * hidden, archive, permissions, etc.)
 * this also ironically handles the 'save' of the file
 * permissions themselves, these are stored as a byte array
 * and can be 'set' on a different less feature rich platform
 * but still representing the same sort of permissions using
 * on said platform.
 * <p>
 * As with all services, the service is instantiated by
 * its factory.
 */
public interface FileService {

	//File attribute flags
	public static final int FILE_ATTRIBUTE_READONLY            	= 0x00000001;
	public static final int FILE_ATTRIBUTE_HIDDEN              = 0x00000002;
	public static final int FILE_ATTRIBUTE_SYSTEM              	= 0x00000004;
	public static final int FILE_ATTRIBUTE_DIRECTORY           	= 0x00000010;
	public static final int FILE_ATTRIBUTE_ARCHIVE             	= 0x00000020;
	public static final int FILE_ATTRIBUTE_DEVICE              	= 0x00000040;
	public static final int FILE_ATTRIBUTE_NORMAL              	= 0x00000080;
	public static final int FILE_ATTRIBUTE_TEMPORARY           	= 0x00000100;
	public static final int FILE_ATTRIBUTE_SPARSE_FILE         	= 0x00000200;
	public static final int FILE_ATTRIBUTE_REPARSE_POINT       	= 0x00000400;
	public static final int FILE_ATTRIBUTE_COMPRESSED          	= 0x00000800;
	public static final int FILE_ATTRIBUTE_OFFLINE             	= 0x00001000;
	public static final int FILE_ATTRIBUTE_NOT_CONTENT_INDEXED 	= 0x00002000;
	public static final int FILE_ATTRIBUTE_ENCRYPTED           	= 0x00004000;

	/** Permissions bit mask */
	public static final int USER  		= 0x040;
	public static final int GROUP 		= 0x008;
	public static final int OTHERS   	= 0x001;

	/** Drive types, useful for refusing to write to temp directories/allow Win32 drive mappings, etc.*/
	public static final int DRIVE_UNKNOWN = 0;
	public static final int DRIVE_NO_ROOT_DIR = 1;
	public static final int DRIVE_REMOVABLE = 2;
	public static final int DRIVE_FIXED = 3;
	public static final int DRIVE_REMOTE = 4;
	public static final int DRIVE_CDROM = 5;
	public static final int DRIVE_RAMDISK = 6;

	/**
	 * This should be overridden by the backup service that wants files
	 * pulling back into a temporary directory (e.g. flat-file backup store)
	 * for simply restoring files back to the installation directory (e.g.
	 * in a zip file) we don't need this.
	 *
	 * @return String temporary directory or null
	 */
	public String getTempDir();

	/**
	 * Encode the permissions as unix octal format stored
	 * in a byte array representing a 32 bit number (e.g. 755).
	 * We have to do this as if they are used on a Solaris machine
	 * and restored on a windows machine or vv there would need
	 * to be some way of preserving the permissions, supplied are
	 * simple encode/decode methods for handling this, if the
	 * backup store supports 'detailed' permissions it can
	 * ignore the permissionBytes from the encoded permission decode them and
	 * re-apply ACLs on the restore.
	 *
	 * @param pPerm	the permissions to encode
	 * @return 	byte array of encoded permissions
	 * @see #getPermissions(String)
	 */
	public byte[] encode(int pPerm);

	/**
	 * Decode the permissions as unix octal format stored
	 * in a byte array representing a 32 bit number (e.g. 755).
	 *
	 * @param pBytes	the bytes to decode permissionBytes from
	 * @return 	integer of permissions
	 */
	public int decode(byte[] pBytes);

	/**
	 * Retrieves a single set of permissions for user, group and others
	 * as a single integer.
	 *
	 * @param pFile	the file path to the object for which we want permissions
	 * @return 	int corresponding to the permissions (e.g. 755)
	 */
	public int getPermissions(String pFile);

	/**
	 * Sets a single set of permissions for user, group and others
	 * from a single integer. Takes the same permission format as
	 * retrieval and chmod.
	 *
	 * @param pFile	the file path to the object for which we want permissions
	 * @param permissions	the permissions, same format as retrieval and chmod
	 * @return 	true if successful
	 * @see #getPermissions(String)
	 */
	public boolean setPermissions(String pFile, int permissions);

	/**
	 * Creates a link to a target file.
	 *
	 * @param linkPath	the path to the new link
	 * @param targetPath the path to the target
	 * @return 	boolean true if successful
	 */
	public boolean createLink(String linkPath, String targetPath);

	/**
	 * Gets the source of the given link.
	 *
	 * @param linkPath	the path to the link
	 * @return 	String the source of the link
	 */
	public String getSourceOfLink(String linkPath);

	/**
	 * Gets the owner of the given file
	 *
	 * @param path	the path to the file
	 * @return 	uid owner of the file
	 */
	public int getFileOwner(String path);

	/**
	 * Gets the group of the given file
	 *
	 * @param path	the path to the file
	 * @return 	gid group of the file
	 */
	public int getFileGroup(String path);

	/**
	 * Sets the owner and group of the given file
	 *
	 * @param path	the path to the file
	 * @param owner	the uid owner of the file
	 * @param group	the gid group of the file
	 * @return 	boolean true if successful
	 */
	public boolean setFileOwnerAndGroup(String path, int owner, int group);

	/**
	 * Sets the owner and group of the given file
	 *
	 * @param path	the path to the file
	 * @param owner	the username owner of the file
	 * @param group	the groupname group of the file
	 * @return 	boolean true if successful
	 */
	public boolean setFileOwnerAndGroup(String path, String owner, String group);

	/**
	 * Set the default permissions for newly created files
	 * - unix umask setting.
	 *
	 * @param umask	integer permission octal
	 * @return 	the old umask value
	 */
	public int setUmask(int umask);

	/**
	 * Set the writable bit of the given file
	 *
	 * @param pFile	file to set the permissions for
	 * @param writable	whether the file should be writable by who
	 * @param who integer permission octal, e.g. USER (64, or 0100 octal)
	 * @return 	true if successful
	 */
	public boolean setWritable(String pFile, boolean writable, int who);

	/**
	 * Set the readable bit of the given file
	 *
	 * @param pFile	file to set the permissions for
	 * @param readable	whether the file should be readable by who
	 * @param who integer permission octal, e.g. USER (64, or 0100 octal)
	 * @return 	true if successful
	 */
	public boolean setReadable(String pFile, boolean readable, int who);

	/**
	 * Set the executable bit of the given file
	 *
	 * @param pFile	file to set the permissions for
	 * @param executable	whether the file should be executable by who
	 * @param who integer permission octal, e.g. USER (64, or 0100 octal)
	 * @return 	true if successful
	 */
	public boolean setExecutable(String pFile, boolean executable, int who);

	/**
	 * Returns the disk space available to the installation process
	 * for the given partition
	 *
	 * @param path	to check disk space on
	 * @return long number of bytes
	 */
	public long getDiskSpace(String path);

	/**
	 * Determines the type of drive the given path refers to
	 * if available, otherwise returns DRIVE_UNKNOWN.
	 *
	 * This is useful for determining which type of drive
	 * path references, e.g. network drives should not be used
	 * for temp dirs.
	 *
	 * @param path	to check type for
	 * @return int integer representing constant for drive type
	 */
	public int getDriveType(String path);
}
