package com.ellaria.installation.services.impl;

import com.ellaria.installation.logging.InstallationLog;
import com.ellaria.installation.services.SecurityService;
import com.sun.security.auth.module.UnixSystem;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * UNIX implementation of the <code>SecurityService</code>.
 * <p>
 * The administrator is the superuser (uid 0). The current user and
 * group are those of this process; other accounts are looked up in
 * <code>/etc/passwd</code> and <code>/etc/group</code>. There is no
 * licence server and no access to the system's password store here,
 * so licences and passwords are always refused.
 *
 * @see com.ellaria.installation.services.SecurityServiceFactory
 */
public class SecurityServiceImplUnix implements SecurityService {

	public SecurityServiceImplUnix() {
	}

	public boolean isCurrentUserAdmin() {
		return new UnixSystem().getUid() == 0;
	}

	/**
	 * @return true if the user's uid is 0
	 */
	public boolean isUserAdmin(String pUser) {
		return getUserId(pUser) == 0;
	}

	public String getCurrentUserName() {
		return System.getProperty("user.name");
	}

	/**
	 * @return the uid of the user, or -1 if there is no such user
	 */
	public int getUserId(String pUserName) {
		if (pUserName != null && pUserName.equals(getCurrentUserName())) {
			return (int) new UnixSystem().getUid();
		}
		String[] entry = findEntry("/etc/passwd", 0, pUserName);
		return entry != null ? Integer.parseInt(entry[2]) : -1;
	}

	/**
	 * @return the name of the primary group of this process, or null if it has none
	 */
	public String getCurrentGroupName() {
		String[] entry = findEntry("/etc/group", 2, String.valueOf(new UnixSystem().getGid()));
		return entry != null ? entry[0] : null;
	}

	/**
	 * @return the gid of the group, or -1 if there is no such group
	 */
	public int getGroupId(String pGroupName) {
		String[] entry = findEntry("/etc/group", 0, pGroupName);
		return entry != null ? Integer.parseInt(entry[2]) : -1;
	}

	/**
	 * Passwords cannot be checked without the system's password store: always refused.
	 *
	 * @return false
	 */
	public boolean checkPassword(String pUsername, String pDomain, String pPassword) {
		InstallationLog.warning("Passwords cannot be checked on this platform: the password of "
				+ pUsername + " is refused");
		return false;
	}

	/**
	 * There is no licence server on this platform: always refused.
	 *
	 * @return false
	 */
	public boolean checkLicense(String pLicenseDir, String pAdmapiHost, String pBic, String pMessageTypeBlock,
			String pCryptoMonitoringPassWord, String pLicenseFilePassWord) {
		InstallationLog.warning("No licence server is available on this platform: the licence is refused");
		return false;
	}

	/**
	 * Finds the line of a passwd or group file whose field pField is pValue.
	 *
	 * @return the fields of that line, or null
	 */
	private static String[] findEntry(String pFile, int pField, String pValue) {
		if (pValue == null) {
			return null;
		}
		try {
			for (String line : Files.readAllLines(Paths.get(pFile), StandardCharsets.ISO_8859_1)) {
				String[] fields = line.split(":", -1);
				if (fields.length > 2 && fields[pField].equals(pValue) && fields[2].matches("\\d+")) {
					return fields;
				}
			}
		} catch (Exception e) {
			InstallationLog.debug("Cannot read " + pFile + ": " + e);
		}
		return null;
	}
}
