/*
 * Finds installed Java runtimes in the registry and judges whether the 32-bit one is new enough.
 * runTests stores the highest subkey name of the JavaSoft runtime key, read in 32-bit registry
 * mode, in mActual. On 64-bit Windows it also stores the 64-bit mode result in m64bitVersion.
 * getActual, isSuccessful and getDetails read those fields, so runTests must run first; only
 * mActual decides the result.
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

public class JavaTest implements Test
{
    private static final String JAVA_REGISTRY_PATH = "SOFTWARE\\JavaSoft\\Java Runtime Environment";
    private static final String JAVA_6_MINIMUM = "1.6.0_32";
    /**
     * Exclusive upper bound of the accepted 1.6 range; versions from here up to JAVA_7_MINIMUM
     * fail.
     */
    private static final String JAVA_6_MAXIMUM = "1.7.0_00";
    private static final String JAVA_7_MINIMUM = "1.7.0_07";
    /**
     * Used only in the recommended text; isSuccessful never compares against it.
     */
    private static final String JAVA_8_MINIMUM = "1.8";
    
    private String mActual;
    private String m64bitVersion;
    
    public int numberOfTests()
    {
        return 1;
    }
    
    public void runTests()
        {
            RegistryService registry = RegistryServiceFactory.getInstance().getRegistryService();
            
            //Look in 32-bit registry first - preferred version
            mActual = getLatestJavaPlugin(registry,JAVA_REGISTRY_PATH,RegistryService.Mode.b32_bit);
            if (WindowsUtil.runningOnWindows64())
            {
            	//For Windows 64 bit - look for a plugin in the 64-bit registry
               m64bitVersion = getLatestJavaPlugin(registry,JAVA_REGISTRY_PATH,RegistryService.Mode.b64_bit);
            }
        }
        
    private String getLatestJavaPlugin(RegistryService pRegistry,String pPluginEntry,RegistryService.Mode pMode)
    {
        // The mode is set on the given service and not restored, so after runTests the service
        // stays in the mode that was read last.
        pRegistry.setMode(pMode);
        // Subkeys are read under root 1; a null or empty list means no runtime and gives null.
        String[] keys = pRegistry.getSubkeys(1, pPluginEntry);
        if (keys != null && keys.length > 0)
        {
            String v = "";
            // Picks the greatest name by plain string order, starting from the empty string, which
            // every non-empty name exceeds. For keys 1.7, 1.7.0_80 and 1.8, '8' beats '7' at the
            // third character, so 1.8 is returned.
            for (String k : keys)
            {
                if (v.compareTo(k) < 0)
                    v = k;
            }
            return v;
        }
        return null;
    }
    
    public boolean isJavaInstalled()
    {
        return (mActual != null);
    }
    
    public String getActual(int pI)
    {
        if (mActual != null)
            return mActual;
        
        return "Not installed";
    }
    
    public String getDetails(int pI)
    {
    	String genMsg64Bit = "";
    	if (WindowsUtil.runningOnWindows64())
    	{
    	    genMsg64Bit = "<br/>On a 64-bit system the 32-bit version must be used. <br>" ;
    	}
    	String msg64BitJava = "";
    	// The 64-bit note appears only when a 64-bit runtime was found and no 32-bit one, matching
    	// isSuccessful, which ignores m64bitVersion.
    	if (m64bitVersion != null && mActual == null )
    	{
    		msg64BitJava = "<br/>The 64-bit java " + m64bitVersion + " installed on this machine cannot be used to connect to SWIFT portal."; 
    	}
    	
        return "<p>To access the SWIFT portal using Internet Explorer, Java version 1.7 (1.7.0_07 or higher), or Java 1.8_(1.8 or higher) is required." +
        		genMsg64Bit +
        		msg64BitJava +
               "<br/>Please download and " +
        	   "install the latest 32-bit version of the Java plug-in from  <a href=\"http://www.java.com/\">www.java.com</a> " +
               "before continuing with this installation.</p>";
    }

    public String getDisplayName(int pI)
    {
        return "Java";
    }

    public String getRecommended(int pI)
    {
        return JAVA_7_MINIMUM + " or " + JAVA_8_MINIMUM + " or above" + " (32-bit)";
    }

    public boolean isBlocking(int pI)
    {
        return false;
    }
    
    public boolean isSuccessful(int pI)
    {   
        if (mActual == null)
            return false;
        
        try
        {
            Version j6min = new Version(JAVA_6_MINIMUM, "._");
            Version j6max = new Version(JAVA_6_MAXIMUM, "._");
            Version j7min = new Version(JAVA_7_MINIMUM, "._");
            Version mAv = new Version(mActual, "._");
            
            // There are three bands: below 1.6.0_32 fails, below 1.7.0_00 passes, and from there a
            // version passes only at 1.7.0_07 or above. So 1.7.0_05 fails, while 1.6.0_45 and
            // 1.8.0_121 pass.
            if (j6min.greater(mAv))
                return false;
            
            if (j6max.greater(mAv))
                return true;
            
            //Passes if greater than or equal to JAVA_7_MINIMUM 
            if (!j7min.greater(mAv))
                return true;
            
            return false;
        }
        catch (ParseException e)
        {
            // A name the Version parser cannot split on '.' and '_' fails the test instead of
            // throwing to the caller.
            SwLogger.fine("JavaTest parse error: " +e ,e);
            //Parser error.
            return false;
        }        
    }

    public void setActual(int pI, String pActual)
    {
    
    }

    public void setBlocking(int pI, boolean pValue)
    {
    
    }

    public void setCustomAction(CustomAction pAction)
    {
    
    }

    public void setDetails(int pI, String pDetails)
    {
    
    }

    public void setDisplayName(int pI, String pDisplayName)
    {
    
    }

    public void setProperties(Properties pP)
    {
    
    }

    public void setRecommended(int pI, String pRecommended)
    {
    
    }

    public void setSuccessful(int pI, boolean pValue)
    {
    
    }

}
