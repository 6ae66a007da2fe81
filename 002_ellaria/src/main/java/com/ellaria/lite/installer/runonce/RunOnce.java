/*
 * Runs the JavaSettings action once in console mode as a standalone program, printing a success
 * line, or a failure line and stack trace if anything throws.
 */
package com.ellaria.lite.installer.runonce;

import com.ellaria.lite.installer.action.JavaSettings;

public class RunOnce {
    public static void main(String[] args) {
        try {
            JavaSettings setting = new JavaSettings();
            setting.setConsole(true);
            setting.run();
            System.out.println("Java Setting changed");
        } catch (Exception e) {
            System.out.println("Fail setting java setting");
            e.printStackTrace();

        }
    }
}
