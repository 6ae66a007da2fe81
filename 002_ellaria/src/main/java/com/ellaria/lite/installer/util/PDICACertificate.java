/*
 * Reports whether certificate values exist in the registry by probing fixed certificate keys for a
 * "Blob" value through RegistryService. Each method first queries the service's current view. Only
 * if none of its values was found on a 64-bit machine does it repeat the queries in the 64-bit
 * view, then set the mode back to 32-bit. A method returns true only when every one of its values
 * is present.
 */
package com.ellaria.lite.installer.util;

import com.ellaria.installation.services.RegistryService;
import com.ellaria.installation.services.RegistryServiceFactory;

public class PDICACertificate {
	private static final String CA_CERT_REGISTRY_PATH_SNCA = "Software\\Microsoft\\SystemCertificates\\ROOT\\Certificates\\D9A235C88C875B171174D1076B596AF9E0A0363D";
	private static final String CA_CERT_REGISTRY_PATH_SNCA4K = "Software\\Microsoft\\SystemCertificates\\ROOT\\Certificates\\A1E37E32B1BD7CCD30391CB791877170B461F950";
	private static final String CA_CERT_REGISTRY_PATH_OFFLINECA = "Software\\Microsoft\\SystemCertificates\\ROOT\\Certificates\\5FF7B1389EB05F891C4A3EC67E1942A4E77DE946";
	private static final String CA_CERT_REGISTRY_PATH_3SKEYCA = "Software\\Microsoft\\SystemCertificates\\CA\\Certificates\\095932B4077573862CC36970E6A7F146507D70E5";

	/**
	 * Check whether CA certificate add step is required or not.
	 * 
	 * @return boolean
	 */
	public static boolean certExist() {
		RegistryService rs = RegistryServiceFactory.getInstance()
				.getRegistryService();
		// A valueExists result of 0 counts as not found; any other value counts as found.
		int ret = rs.valueExists(1, CA_CERT_REGISTRY_PATH_SNCA,
				"Blob");

		int ret1 = rs.valueExists(1, CA_CERT_REGISTRY_PATH_SNCA4K,
				"Blob");
		try {
			// Retry in the 64-bit registry view when neither value was found
			if(ret == 0 && ret1 == 0){
				if (rs.runningOnWindows64()) {
					rs.setMode(RegistryService.Mode.b64_bit);
					ret = rs.valueExists(1,
							CA_CERT_REGISTRY_PATH_SNCA, "Blob");
					ret1 = rs.valueExists(1,
							CA_CERT_REGISTRY_PATH_SNCA4K, "Blob");
					rs.setMode(RegistryService.Mode.b32_bit);
				}
			}
		} catch (Throwable e) {
		}
		// Both values are required; if only one was found in the first view, no 64-bit retry
		// happens and the result is false.
		if(ret != 0 && ret1 != 0){
			return true;
		}
		return false;
	}

	/**
	 * Check whether CA certificate add step is required or not.
	 * 
	 * @return boolean
	 */

	public static boolean certExist3Skey() {

		RegistryService rs = RegistryServiceFactory.getInstance()
				.getRegistryService();
		// The first key is shared with certExist; this check needs it plus two more keys.
		int ret1 = rs.valueExists(1, CA_CERT_REGISTRY_PATH_SNCA,
				"Blob");

		int ret2 = rs.valueExists(1, CA_CERT_REGISTRY_PATH_OFFLINECA,
				"Blob");
		
		int ret3 = rs.valueExists(1, CA_CERT_REGISTRY_PATH_3SKEYCA,
				"Blob");

		// Any Throwable from the retry is ignored, and the results of the first queries stand.
		try {
			if (ret1 == 0 && ret2 == 0
					&& ret3 == 0) {
				if (rs.runningOnWindows64()) {
					rs.setMode(RegistryService.Mode.b64_bit);
					ret1 = rs.valueExists(1,
							CA_CERT_REGISTRY_PATH_SNCA, "Blob");
					ret2 = rs.valueExists(1,
							CA_CERT_REGISTRY_PATH_OFFLINECA, "Blob");
					ret3 = rs.valueExists(1,
							CA_CERT_REGISTRY_PATH_3SKEYCA, "Blob");
					rs.setMode(RegistryService.Mode.b32_bit);
				}
			}
		} catch (Throwable e) {
		}
		if (ret1 != 0 && ret2 != 0
				&& ret3 != 0) {
			return true;
		}
		return false;
	}
}
