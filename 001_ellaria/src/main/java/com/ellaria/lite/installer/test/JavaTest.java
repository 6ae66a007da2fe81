/*
 * Implements a single system test that reports whether a 32-bit Java runtime of an accepted
 * version is registered in the Windows registry. runTests must be called first: it fills mActual
 * from the 32-bit registry view and, on 64-bit Windows, m64bitVersion from the 64-bit view, and
 * the result getters read those fields. isSuccessful classifies mActual against version bounds,
 * while getDetails builds an HTML help message that may mention an unusable 64-bit runtime. All
 * setters are empty, so the reported texts and flags are fixed.
 */
package com.ellaria.lite.installer.test;

import com.ellaria.installation.base.CustomAction;
import com.ellaria.installation.logging.SwLogger;
import com.ellaria.installation.services.RegistryService;
import com.ellaria.installation.services.RegistryServiceFactory;
import com.ellaria.installation.systemtest.Test;
import com.ellaria.lite.installer.util.WindowsUtil;
import com.ellaria.util.Version;

import java.text.ParseException;
import java.util.Properties;

public class JavaTest implements Test {

	private static final String JAVA_REGISTRY_PATH = "SOFTWARE\\JavaSoft\\Java Runtime Environment";
    /**
     * isSuccessful accepts versions from JAVA_6_MINIMUM up to but not including JAVA_6_MAXIMUM,
     * and from JAVA_7_MINIMUM upward.
     */
    private static final String JAVA_6_MINIMUM = "1.6.0_32";
    private static final String JAVA_6_MAXIMUM = "1.7.0_00";
    private static final String JAVA_7_MINIMUM = "1.7.0_07";
    private static final String JAVA_8_MINIMUM = "1.8";
	/**
	 * Highest version key found in the 32-bit view, or null when there is none; null makes the
	 * test fail.
	 */
	private String mActual;
    /**
     * Set only on 64-bit Windows and read only by getDetails, to explain why a runtime present
     * only in 64-bit form cannot be used.
     */
    private String m64bitVersion;
	
	public int numberOfTests() {
		return 1;
	}
	
	public void runTests() {
		// get registry 
		RegistryService service = RegistryServiceFactory.getInstance().getRegistryService();
		mActual = getLatestJavaPlugin(service, JAVA_REGISTRY_PATH, RegistryService.Mode.b32_bit);
        if (WindowsUtil.runningOnWindows64()) {
            m64bitVersion = getLatestJavaPlugin(service, JAVA_REGISTRY_PATH, RegistryService.Mode.b64_bit);
        }
	}
	
    private String getLatestJavaPlugin(RegistryService service, String pluginEntry,
            RegistryService.Mode pMode) {
        // The mode is set on the service before each read, so each call selects its own registry
        // view.
        service.setMode(pMode);
        String[] keys = service.getSubkeys(1, pluginEntry);
        
        if (keys != null && keys.length > 0) {
            String current = "";
            // find the highest version key.
            for (String key : keys) {
                // Keys are compared as strings, not as versions. Example: for keys 1.7.0_80 and
                // 1.8, the character 8 beats 7, so 1.8 is chosen. Starting from the empty string
                // means any non-empty key replaces it.
                if (current.compareTo(key) < 0) {
                    current = key;
                }
            }
            return current;
        } else {
            return null;
        }
    }
	
	
	public boolean isJavaInstalled() {
		return mActual != null;
	}

	/**
	 * The index is ignored because numberOfTests reports a single test.
	 */
	public String getActual(int pI) {
		
		if (mActual != null) {
			return mActual;
		} else {
			return "Not installed";
		}
	}

	public String getDetails(int pI) {
		String genMsg64Bit = "";
		
        if (WindowsUtil.runningOnWindows64()) {
            genMsg64Bit = "<br/>On a 64-bit system the 32-bit version must be used. <br>";
        }
        
        String msg64BitJava = "";
        // This note appears only when a 64-bit runtime exists and no 32-bit one does.
        if (m64bitVersion != null && mActual == null) {
            // No 32-bit installed, a 64-bit plugin is installed, we would not be able
            // to use it to open the SWIFT portal.
            msg64BitJava = "<br/>The 64-bit java " + m64bitVersion + " installed on this " 
                    + "machine cannot be used to connect to SWIFT portal.";
        }
        
		return "<p>To access the SWIFT portal using Internet Explorer, Java version 1.7 (1.7.0_07 or higher), or Java 1.8_(1.8 or higher) is required."
		         + genMsg64Bit
		         + msg64BitJava
		        + "<br/>Please download and install the latest 32-bit version of the Java plug-in "
		        + "from  <a href=\"http://www.java.com/\">www.java.com</a> before continuing with this installation.</p>";
	}

	public String getDisplayName(int pI) {
		return "Java";
	}

	public String getRecommended(int pI) {
		return "1.7.0_07 or 1.8 or above (32-bit)";
	}

	public boolean isBlocking(int pI) {
		return false;
	}

	public boolean isSuccessful(int pI) {
		
		if (mActual == null) {
			return false;
		}
		
		try {
	        Version j6min = Version.createVersion(JAVA_6_MINIMUM, "._");
	        Version j6max = Version.createVersion(JAVA_6_MAXIMUM, "._");
	        Version j7min = Version.createVersion(JAVA_7_MINIMUM, "._");
	        Version mAv = Version.createVersion(mActual, "._");
	        // Example: 1.6.0_20 fails at the first check. 1.7.0_05 passes the first two checks
	        // because both bounds are lower, then 1.7.0_07 is greater, so it fails. 1.8 passes all
	        // three checks and returns true.
	        if( j6min.greater(mAv)) {
	            return false;
	        } else if (j6max.greater(mAv)) {
	        	// accepted: from 1.6.0_32 up to but not including 1.7.0_00
	        	return true;
	        } else if ( j7min.greater(mAv)) {
	            return false;
	        } else {
	            return true;
	        }
        } catch (ParseException e) {
            // A key that cannot be parsed with dot and underscore separators counts as a failed
            // test.
            SwLogger.fine("JavaTest parse error: " + e, e);
            return false;
        }
	}

	/**
	 * This setter and those below ignore their arguments, so nothing passed to them changes the
	 * reported texts or results.
	 */
	public void setActual(int pI, String pActual) {	}

	public void setBlocking(int pI, boolean pValue) {}

	public void setCustomAction(CustomAction pAction) {}

	public void setDetails(int pI, String pDetails) {}

	public void setDisplayName(int pI, String pDisplayName) {}

	public void setProperties(Properties pP) {}

	public void setRecommended(int pI, String pRecommended) {}

	public void setSuccessful(int pI, boolean pValue) {}

}
