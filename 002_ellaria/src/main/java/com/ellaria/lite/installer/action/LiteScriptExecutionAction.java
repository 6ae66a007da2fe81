package com.ellaria.lite.installer.action;

import com.ellaria.installation.execution.ScriptExecutionAction;
import com.ellaria.installation.logging.SwLogger;
import com.ellaria.lite.installer.util.WindowsUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class LiteScriptExecutionAction extends ScriptExecutionAction {
    protected static String msPlatformName = null;

    /** Represents 32-bit Windows Platform */
    public static final String WIN32 = "win32";

    /** Represents 64-bit Windows Platform */
    public static final String WIN64 = "win64";

    /**
     * Returns a list of sections based on the comma delimited String returned from getActiveSections()
     * On 64-bit Windows the win32 sections are replaced by the win64 ones.
     *
     * @return A list of sections.
     */
    @Override
    protected List<String> getSections() {
        List<String> sections = new ArrayList<String>();
        String activeSections = getActiveSections();

        if (activeSections == null || activeSections.length() <= 0) {
            return sections;
        }

        // if the platform is windows and it is 64-bit
        if (getPlatform() == 1 && WIN64.equals(getWindowsPlatformName())) {
            activeSections = activeSections.replace(WIN32, WIN64);
        }

        StringTokenizer st = new StringTokenizer(activeSections, ",");
        while (st.hasMoreElements()) {
            sections.add(st.nextToken().trim());
        }

        return sections;
    }

    /**
     * Returns either the win32 (32-bit windows) or the win64 (64-bit windows) platform name.
     *
     * @return win32 or win64
     */
    public static String getWindowsPlatformName() {
        if (msPlatformName == null) {
            try {
                if (WindowsUtil.runningOnWindows64()) {
                    SwLogger.fine("WindowsUtil.runningOnWindows64() return true");
                    msPlatformName = WIN64;
                } else {
                    SwLogger.fine("WindowsUtil.runningOnWindows64() return false");
                    msPlatformName = WIN32;
                }
            } catch (Exception e) {
                msPlatformName = WIN32;
            }
        }

        return msPlatformName;
    }
}
