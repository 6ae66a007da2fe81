/*
 * Reads the lines of its configuration file as key=value pairs and stores each pair. Keys that
 * begin with installer. are stored as private values and all other keys as ordinary values.
 * super.execute() runs before retrieveFileLines() is called, and doLineSubs is overridden so that
 * it leaves each line as it is.
 */
package com.ellaria.installation.build;

import com.ellaria.installation.base.ConfigFileDrivenAction;
import com.ellaria.installation.base.DataRegistry;
import com.ellaria.installation.logging.SwLogger;
import com.ellaria.installation.util.PropertyUtilities;

public class BuildPropertiesAction extends ConfigFileDrivenAction {

    public BuildPropertiesAction() {
    }

    public BuildPropertiesAction(DataRegistry dr, int platform) {
        super(dr, platform);
    }

    /**
     * Runs the action
     *
     */
    @Override
    public void execute() {
        super.execute();
        String line;
        int eqIdx;
        String key;
        String value;
        String[] lines = retrieveFileLines();
        for (int i = 0; i < lines.length; i++) {
            line = lines[i];
            eqIdx = line.indexOf('=');
            // Splits at the first '=', so a line such as a.b = x=y gives key a.b and value x=y; a
            // line with no '=' or one that starts with '=' (an empty key) is skipped. Each side is
            // trimmed before it is unescaped, so whitespace that comes from an escape is kept.
            if (eqIdx > 0) {
                key = PropertyUtilities.unescape(line.substring(0, eqIdx).trim());
                value = PropertyUtilities.unescape(line.substring(eqIdx + 1).trim());
                //mark all values starting with 'installer.' as private

                if (key.trim().startsWith("installer.")) {
                    SwLogger.fine("BuildPropertiesAction: storing private key: " + key + " with value: " + value);
                    storePrivateValue(key, value);
                } else {
                    SwLogger.fine("BuildPropertiesAction: storing key: " + key + " with value: " + value);
                    storeValue(key, value);
                }
            }
        }
    }

    /**
     * Returns the line untouched, so this override performs no substitution.
     */
    @Override
    protected String doLineSubs(String line) {
        return line;
    }
}
