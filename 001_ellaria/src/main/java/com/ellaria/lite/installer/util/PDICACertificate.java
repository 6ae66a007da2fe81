/*
 * Checks whether certain certificates are installed by testing for a "Blob" value under fixed keys
 * in the Windows certificate-store registry paths. Each check first queries the registry service's
 * current view. Only if nothing was found and the machine runs 64-bit Windows does it repeat the
 * query in the 64-bit view, then switch the service to 32-bit mode. A value counts as present when
 * valueExists returns nonzero, and any error during the retry keeps the first result.
 */
package com.ellaria.lite.installer.util;

import com.ellaria.installation.services.RegistryService;
import com.ellaria.installation.services.RegistryServiceFactory;

public class PDICACertificate {
	
	private static final String CA_CERT_REGISTRY_PATH_SNCA4K    = "Software\\Microsoft\\SystemCertificates\\ROOT\\Certificates\\A1E37E32B1BD7CCD30391CB791877170B461F950";
	private static final String CA_CERT_REGISTRY_PATH_OFFLINECA = "Software\\Microsoft\\SystemCertificates\\ROOT\\Certificates\\5FF7B1389EB05F891C4A3EC67E1942A4E77DE946";
	private static final String CA_CERT_REGISTRY_PATH_3SKEYCA   = "Software\\Microsoft\\SystemCertificates\\CA\\Certificates\\095932B4077573862CC36970E6A7F146507D70E5";
			
	/*
	 * Returns true if the SNCA4K root certificate exists.
	 */
	public static boolean certExist() {
		RegistryService rs = RegistryServiceFactory.getInstance().getRegistryService();		
	    int ret1 = rs.valueExists(1,CA_CERT_REGISTRY_PATH_SNCA4K, "Blob");
	    // A hit in the current view returns at once, without changing the service mode.
	    if ( ret1 == 0) {
		    try {
			    if (rs.runningOnWindows64()==true)
			    {
				    rs.setMode(RegistryService.Mode.b64_bit);
			        ret1 = rs.valueExists(1,CA_CERT_REGISTRY_PATH_SNCA4K, "Blob");
			        rs.setMode(RegistryService.Mode.b32_bit);
			    }
		    } catch (Throwable e) {}
	    }
	    return (ret1 != 0);
	}
	
	/*
	 * Returns true if both the offline CA and the 3SKey CA certificates exist.
	 */
	public static boolean certExist3Skey() {
		RegistryService rs = RegistryServiceFactory.getInstance().getRegistryService();		
	    int ret2 = rs.valueExists(1,CA_CERT_REGISTRY_PATH_OFFLINECA, "Blob");
	    int ret3 = rs.valueExists(1,CA_CERT_REGISTRY_PATH_3SKEYCA, "Blob");
	    // The 64-bit retry runs only when neither value was found; if one exists in the current
	    // view and the other does not, there is no retry and the method returns false.
	    if ( ret2 == 0 &&  ret3 == 0) {
		    try {
			    if (rs.runningOnWindows64()==true)
			    {
				    rs.setMode(RegistryService.Mode.b64_bit);
			        ret2 = rs.valueExists(1,CA_CERT_REGISTRY_PATH_OFFLINECA, "Blob");
				    ret3 = rs.valueExists(1,CA_CERT_REGISTRY_PATH_3SKEYCA,   "Blob");
			        rs.setMode(RegistryService.Mode.b32_bit);
			    }
		    } catch (Throwable e) {}
	    }
	    return (ret2 != 0 && ret3 != 0);
	}
}
