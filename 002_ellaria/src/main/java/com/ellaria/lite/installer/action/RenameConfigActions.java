/*
 * Completes staged config updates: each file in the install location's config folder whose name
 * ends with .toberenamed replaces the file of the same name without that suffix. For example,
 * app.xml.toberenamed causes any existing app.xml to be deleted and is then renamed to app.xml. A
 * failure in either step is logged and the loop moves on to the next file.
 */
package com.ellaria.lite.installer.action;

import com.ellaria.installation.base.BaseCustomAction;
import com.ellaria.installation.logging.SwLogger;

import java.io.File;

public class RenameConfigActions extends BaseCustomAction {

    final static String SUFFIX = ".toberenamed";

    @Override
    public void execute() {
        File configFolder = new File(resolve("?{application.installLocation}?"), "config");
        for (File f : configFolder.listFiles()) {
            if (null != f) {
                String name = f.getName();
                if (name.endsWith(SUFFIX)) {
                    File renameToFile = new File(configFolder, name.substring(0, name.length() - SUFFIX.length()));
                    // The target is deleted first because File.renameTo can fail when the
                    // destination already exists; delete also returns false, and logs, when no
                    // target was there.
                    boolean isDeleted = renameToFile.delete();
                    if (!isDeleted && null != renameToFile) {
                        SwLogger.severe("Unable to delete file:" + renameToFile.getName());
                    }
                    boolean isRenamed = f.renameTo(renameToFile);
                    if (!isRenamed) {
                        SwLogger.severe("Unable to rename file: " + f.getName());
                    }
                }
            }
        }
    }

}
