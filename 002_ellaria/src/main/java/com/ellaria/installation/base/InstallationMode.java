/*
 * Defines three installation mode constants with no fields or behaviour attached.
 */
package com.ellaria.installation.base;

public enum InstallationMode {
    GUI,
    CONSOLE,
    SILENT
}
