/*
 * Chooses the file name of the required-patches list for the running host. The platform detected
 * by BootstrapUtilities selects a builder. AIX and Solaris build the name from the output of a
 * system command, and Windows builds it from the os.version property. Other platforms, a false
 * result from execute() and a non-zero exit code give DEFAULT_FILE.
 */
package com.ellaria.installation.util;

import com.ellaria.installation.executor.Executor;
import com.ellaria.installation.executor.SimpleCommand;
import com.ellaria.installation.logging.InstallationLog;

import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * Utility class for Checkhost component
 *
 */

public class CheckhostUtilities {

    /**
     * Fallback name. Unlike the names built below, it has no ".txt" suffix.
     */
    public static final String DEFAULT_FILE = "required_patches";

    /**
     * Get the file name for current platform
     * @return the file name for the specific platform
     */
    public static String getRequiredPatchesFile() {
        // Only AIX, Solaris and Windows get a release-specific name. Linux, HP-UX and unknown
        // platforms use DEFAULT_FILE.
        BootstrapUtilities.Platform p = BootstrapUtilities.getPlatform();
        if(p.equals(BootstrapUtilities.Platform.AIX)){
            return aixRequiredPatches();
        } else if(p.equals(BootstrapUtilities.Platform.SOLARIS)){
            return solarisRequiredPatches();        
        } else if(p.equals(BootstrapUtilities.Platform.WINDOWS)){
            return windowsRequiredPatches();        
        }else {
            return DEFAULT_FILE;
        }
    }
    
    private static String aixRequiredPatches() {
        // The output is split on "-" and on tab, newline, carriage return and form feed, but not
        // on space. The first token and, if present, the second form the name. For example, output
        // "7100-04" gives "AIX_7100_04.txt".
        SimpleCommand releaseLevel = new SimpleCommand("/usr/bin/oslevel -r");
        Executor exec = new Executor(releaseLevel);
        if(exec.execute()) {
            if(exec.getExitCode() == 0){
                String reqFileName = "AIX_";
                StringTokenizer st = new StringTokenizer(exec.getOutput(), "-\t\n\r\f");
                reqFileName = reqFileName + st.nextToken();
                if(st.hasMoreTokens()){
                    reqFileName = reqFileName + "_";            
                    reqFileName = reqFileName + st.nextToken();
                }
                reqFileName = reqFileName + ".txt";
                InstallationLog.debug("Required patches filename: " + reqFileName);
                return reqFileName;
            }else{
                return DEFAULT_FILE;
            }
        }else {
            return DEFAULT_FILE;
        }
    }
    
    private static String solarisRequiredPatches() {
        // /etc/release is split on whitespace. The token after the first word equal to "solaris"
        // in any case becomes the release, keeping the original case of that word. For example,
        // "Solaris 10 8/11 s10x" gives "Solaris_10_08_11.txt".
        SimpleCommand releaseLevel = new SimpleCommand("/usr/bin/cat /etc/release");
        Executor exec = new Executor(releaseLevel);
        if(exec.execute()) {
            if(exec.getExitCode() == 0){
                StringTokenizer st = new StringTokenizer(exec.getOutput());
                try{
                    String osName = "notDefined";
                    // When no token matches, osName ends as the last token, or as "notDefined" for
                    // empty output, and the check below fails with a warning.
                    while(st.hasMoreTokens()){
                        osName = st.nextToken();
                        if(osName.toLowerCase().equals("solaris"))
                            break;
                    }
                    if(osName.toLowerCase().equals("solaris")){
                        String reqFileName = osName;
                        reqFileName = reqFileName + "_";
                        // Throws NoSuchElementException when "solaris" is the last token. The
                        // outer catch turns that into DEFAULT_FILE.
                        reqFileName = reqFileName + st.nextToken();
                        if(st.hasMoreTokens()){
                            String s = st.nextToken();
                            int i = s.indexOf("/");
                            // A token without a slash, or one starting with a slash, adds nothing.
                            // Each half that is not a number is skipped on its own, so "8/beta"
                            // adds only "_08".
                            if( i > 0 ){
                                try{
                                    int lowPart = Integer.parseInt(s.substring(0, i));
                                    reqFileName = reqFileName + "_";
                                    // %02d pads to at least two digits: 8 becomes 08, while 123
                                    // stays 123.
                                    reqFileName = reqFileName+String.format("%02d",lowPart);
                                }catch(NumberFormatException e){                                    
                                }
                                try{
                                    int highPart = Integer.parseInt(s.substring(i + 1));
                                    reqFileName = reqFileName + "_";
                                    reqFileName = reqFileName+String.format("%02d",highPart);
                                }catch(NumberFormatException e){
                                }
                            }
                        }
                        reqFileName = reqFileName + ".txt";
                        InstallationLog.debug("Required patches filename: " + reqFileName);
                        return reqFileName;                
                    }else{
                        InstallationLog.warning("Failed to detect the operating system name");
                        return DEFAULT_FILE;
                    }
                }catch(NoSuchElementException e){
                    return DEFAULT_FILE;
                }                
            }else{
                return DEFAULT_FILE;
            }
        }else {
            return DEFAULT_FILE;
        }
    }
    
    private static String windowsRequiredPatches(){
        // Only the first dot of os.version is removed. "6.1" gives "Windows_61.txt", "10.0" gives
        // "Windows_100.txt", and "6.1.7" gives "Windows_61.7.txt". A version without a dot, or
        // starting with one, is appended whole.
        String reqFileName = "Windows_";
        String osVer = System.getProperty("os.version");        
        int i = osVer.indexOf(".");        
        if( i > 0 ){
            reqFileName = reqFileName + osVer.substring(0, i);
            reqFileName = reqFileName + osVer.substring(i + 1);        
        }else{
            reqFileName = reqFileName + osVer;        
        }
        reqFileName = reqFileName + ".txt";        
        InstallationLog.debug("Required patches filename: " + reqFileName);
        return reqFileName;        
    }
}
