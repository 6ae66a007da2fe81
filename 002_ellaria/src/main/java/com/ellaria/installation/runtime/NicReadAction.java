package com.ellaria.installation.runtime;

import com.ellaria.installation.base.BaseCustomAction;
import com.ellaria.installation.logging.InstallationLog;
import com.ellaria.installation.util.InetUtilities;

/**
 * Collect information related to the Host, such as its name and the list of its IP addresses.
 * A host name already stored in the data registry is kept as an override.
 * 
 * <table border="1" width="100%">
 * <tr>
 * <th>Key</th>
 * <th>Description</th>
 * <th>Default Value</th>
 * </tr>
 * <tr>
 * <td>system.network.hostname</td>
 * <td>A specified host name</td>
 * <td>a "" value</td>
 * </tr>
 * <tr>
 * <td>system.network.ipAddress[i]</td>
 * <td>The ith IP address of the host.</td>
 * <td>&lt;none&gt;</td>
 * </tr>
 * <tr>
 * <td>system.network.nAddresses</td>
 * <td>The total number of IP addresses found on the platform on which the action is executed.</td>
 * <td>0</td>
 * </tr>
 * </table>
 */

public class NicReadAction extends BaseCustomAction {
	/**
	 * Default hostname when one cannot be individually identified for the platform.
	 */
	private static final String DEFAULT_HOSTNAME = "";

	/**
	 * Main execution point.
	 */
	@Override
	public void execute() {
		// A hostname already stored is kept and never replaced by the detected one.
		if (isValueStored("system.network.hostname")) {
			InstallationLog.info("Hostname overridden to " + retrieveValue("system.network.hostname"));
		} else {
			String hostname = InetUtilities.getHostname();
			if (hostname == null) {
				InstallationLog.warning("Hostname could not be found for this computer");
				// The key is still stored, as "", so later readers always find it.
				hostname = DEFAULT_HOSTNAME;
			} else {
				InstallationLog.info("Hostname is " + hostname);
			}
			storeValue("system.network.hostname", hostname);
		}
		String[] addresses = InetUtilities.getIpAddressesWithInterfaceFallback();
		if (addresses != null) {
			int n = addresses.length;
			InstallationLog.info(n + " IP address(es) found");
			for (int i = 0; i < n; i++) {
				String key = "system.network.ipAddress[" + i + "]";
				InstallationLog.info("IP address: " + addresses[i]);
				// Indexes run from 0 to n-1. For example, two addresses give ipAddress[0],
				// ipAddress[1] and nAddresses "2".
				storeValue(key, addresses[i], false);
			}
			// Readers should bound by this count, because higher indexes from an earlier run are
			// not cleared.
			storeValue("system.network.nAddresses", "" + n, false);
		} else {
			InstallationLog.warning("No IP addresses set");
			// "0" is stored so the count key exists even when the lookup returns null.
			storeValue("system.network.nAddresses", "0", false);
		}
	}
}
