package com.ellaria.installation.services;

/**
 * Implemented by for UNIX permission handling.
 */
public abstract class BaseFileServiceImpl {

	/**
	 * Does nothing, files should go straight to
	 * installation directory for backup purposes
	 * so we don't need to be able to get a temporary
	 * directory.
	 *
	 * @return String temporary directory or null
	 */
	public String getTempDir() {
		return null;
	}

	/**
	 * Encode the permissions as unix octal format stored
	 * in a byte array.
	 *
	 * @param pPerm	the permissions to encode
	 * @return 	byte array of encoded permissions
	 */
	public byte[] encode(int pPerm) {
		//Store the permissions as four bytes, lowest byte first
		byte[] b = new byte[4];
		b[0] = (byte)(pPerm & 0xFF);
		b[1] = (byte)(pPerm >> 8 & 0xFF);
		b[2] = (byte)(pPerm >> 16 & 0xFF);
		b[3] = (byte)(pPerm >> 24 & 0xFF);
		return b;
	}

	/**
	 * Decode the permissions as unix octal format stored
	 * in a byte array.
	 *
	 * @param pBytes	the bytes to decode permissions from
	 * @return 	integer of permissions
	 */
	public int decode(byte[] pBytes) {
		return (pBytes[3] & 0xFF) << 24 | (pBytes[2] & 0xFF) << 16 | (pBytes[1] & 0xFF) << 8 | pBytes[0] & 0xFF;
	}

}
