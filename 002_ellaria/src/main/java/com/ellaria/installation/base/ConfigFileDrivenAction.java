package com.ellaria.installation.base;

import com.ellaria.installation.logging.SwLogger;
import com.ellaria.installation.services.RegistryServiceFactory;
import com.ellaria.installation.services.ResourceService;
import com.ellaria.installation.util.BootstrapUtilities;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * A custom action that will execute with the contents of a configuration file
 * delivered with the installer.
 *
 * The variable active-sections is expanded into multiple sections. For example, if the
 * active section is set to 'foo' the following sections are used:
 *    foo-common (always)
 *    foo-win (Windows only)
 *    foo-win64 (Windows only, if 64-bit support is enabled and the system is 64-bit)
 *    foo-win32 (Windows only, otherwise)
 *    foo-platformname (other platforms)
 */
public class ConfigFileDrivenAction extends BaseCustomAction {
    /** The character that identifies the start of a comment. */
    protected static final char COMMENT_CHAR = '#';
    /** The character that denotes the start of a section (ASCII 91). */
    protected static final char SECTION_START = '[';
    /** The character that denotes the end of a section (ASCII 93). */
    protected static final char SECTION_END = ']';
    /** The delimiter for the section specification value. */
    protected static final String SECTION_SPEC_DELIMITER = ",";
    /** The file to use if none has been specified. */
    protected static final String DEFAULT_CONFIG_FILE = "_internal_/installer.config";
    /** The configuration filename that's been set - defaults to <code>DEFAULT_CONFIG_FILE</code>. */
    private String filename = DEFAULT_CONFIG_FILE;
    /** An array of the lines read in from the configuration file. */
    private String[] fileLines = new String[] {};
    /** The active sections we're considering from the configuration file. */
    private String activeSections = "";
    /** Have the active sections already been expanded for the current platform. */
    private boolean activeSectionsAlreadyExpanded = false;

    /**
     * Constructor.
     */
    public ConfigFileDrivenAction() { }

    /**
     * Constructor.
     *
     * @param pDataRegistry the <code>DataRegistry</code> to use.
     * @param pPlatform the platform we're running on.
     */
    public ConfigFileDrivenAction(DataRegistry pDataRegistry, int pPlatform) {
        super(pDataRegistry, pPlatform);
    }

    /**
     * Read the entire file into an in-order list of lines - ignore comments and empty lines.
     * No section (demarked by []) extraction is performed here.
     *
     * @param pResourceKey the configuration file.
     * @return an ordered set of lines in the configuration file - without any comments or empty lines.
     */
    protected List<String> readConfigFile(String pResourceKey) {
        InputStream in = null;

        // A service failure returns null, the same as a resource that is not found, and execute
        // treats both as a missing file.
        try {
            in = ((ResourceService)getInstallerProxy().getService(
                    ServiceType.RESOURCE_SERVICE)).getResourceAsStream(pResourceKey);
        } catch (ServiceException ex) {
            SwLogger.severe("Exception in readConfigFile(" + pResourceKey + ")", ex);
            return null;
        }

        List<String> list = null;

        if (null != in) {
            BufferedReader reader = null;
            list = new ArrayList<String>();            

            try {
                reader = new BufferedReader(new InputStreamReader(in));
                String s = reader.readLine();

                while (null != s) {
                    s = s.trim();

                    // Only whole-line comments are dropped. The line is trimmed first, so an
                    // indented '#' line also counts as a comment.
                    if ((s.length() > 0) && (s.charAt(0) != COMMENT_CHAR)) {
                        list.add(s);
                    }                    

                    s = reader.readLine();
                }            
            } catch (Exception ex) {
                if (consoleDebuggingOn()) {
                    SwLogger.severe("Exception in readConfigFile(" + pResourceKey + ") : ", ex);
                }
            } finally {
                try {
                    reader.close();
                } catch (Exception ex) {
                    // Nothing to do here...
                }
            }
        }

        return list;
    }

    /**
     * Reads the configuration file set by <code>filename</code> - by default
     * <code>DEFAULT_CONFIG_FILE</code>.
     *
     * @return the contents of the configuration file - or <code>null</code> if the file is not found.
     */
    protected List<String> getConfigFile() {
        // Returns null when the resource is missing or the service fails.
        return readConfigFile(filename);
    }

    /**
     * Extract out all the active sections from the value set for <code>activeSection</code>.
     *
     * @return the active sections - or an empty <code>List<String></code> if none.
     */
    protected List<String> getSections() {
        List<String> sections = new ArrayList<String>();
        String activeSec = getActiveSections();

        if ((activeSec != null) && (activeSec.length() > 0)) {
            // StringTokenizer skips empty tokens, so "a,,b" yields only "a" and "b".
            StringTokenizer st = new StringTokenizer(activeSec, SECTION_SPEC_DELIMITER);

            while (st.hasMoreElements()) {
                sections.add(st.nextToken().trim());
            }
        }

        return sections;
    }

    /**
     * Is the section on the current line relevant - i.e, does it match what's in the list of sections.
     *
     * @param line the current line read from the configuration file.
     * @param sections the relevant sections read from <code>activeSection</code>.
     * @return does the line match any entry in <code>sections</code> -- is it a relevant section?.
     */
    protected boolean relevantSection(String line, List<String> sections) {
        boolean result = false;

        for (String section : sections) {
            // The match is exact and case-sensitive against the header text between the brackets.
            if (section.equals(line)) {
                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * Process the file - extract out the relevant lines. All lines that relate to a
     * specified section are added to the return list of strings. Lines are of the form;
     * 'section-name#name=value'
     *
     * @param pConfigFile the configuration file.
     * @return the lines that match the specified sections.
     */
    protected List<String> processConfigFile(List<String> pConfigFile) {
        List<String> tmp = new ArrayList<String>();

        boolean inSection = false;
        // Lines before the first header are dropped, because inSection starts false.
        String currentSection = null;
        List<String> sections = getSections();

        for (String line : pConfigFile) {
            // charAt(0) cannot fail here because readConfigFile never keeps empty lines.
            if (line.charAt(0) == SECTION_START) {
                // Drops the first and last characters, assuming the trimmed header ends with
                // SECTION_END; "[foo-win]" becomes "foo-win".
                line = line.substring(1, line.length() - 1);
                inSection = relevantSection(line, sections);
                currentSection = line;
            } else {
                if (inSection) {
                    // Each kept line is stored as "section#line", e.g. "foo-common#name=value".
                    // The retrieve methods cut at the first '#', so a '#' inside the value
                    // survives.
                    tmp.add(currentSection + COMMENT_CHAR + line);
                }
            }
        }

        return tmp;
    }

    /**
     * Are there any substitutions to make in the line.
     *
     * @param line the source line from the manifest.
     * @return the line after any variable substitutions.
     */
    protected String doLineSubs(String line) {
        return resolve(line);
    }

    /**
     * Do any/all substitutions on the lines that have been read in from the manifest
     * file.
     *
     * If there are any embedded ?{xxx}? strings, then attempt to resolve these values
     * from the data registry.
     *
     * @param pList a list of lines read from the manifest file.
     * @return the list of lines after any necessary substitutions.
     */
    protected List<String> resolveFileLines(List<String> pList) {
        List<String> list = new ArrayList<String>(pList.size());

        for (String s : pList) {
            list.add(doLineSubs(s));
        }

        return list;
    }

    /**
     * Let's process the contents of the configuration file defined by <code>filename</code>.
     * Filter out all the lines that belong to our matched sections (active sections) and
     * do any necessary substitutions prior to storage in <code>fileLines</code>.
     */
    @Override
    public void execute() {
        List<String> list = getConfigFile();

        if (list != null) {
            SwLogger.fine("Executing " + getClass().getSimpleName() + " with " + list.size() + " lines of the config file");
            list = processConfigFile(list);
            // Substitution runs only on the filtered lines, and the "section#" prefix is part of
            // each resolved string. resolveFileLines keeps the list size, so the array is sized
            // exactly.
            fileLines = resolveFileLines(list).toArray(new String[list.size()]);
        } else {
            SwLogger.warning("Config file " + filename + " does not exist");
            // Resetting the array keeps lines from an earlier execute from surviving a missing
            // file.
            fileLines = new String[] {};
        }
    }

    /**
     * Set the active sections we're considering.
     *
     * @param sections the sections separated by a <code>SECTION_SPEC_DELIMITER</code>.
     */
    public void setActiveSections(String sections) {
        this.activeSections = sections;
        // Clearing the flag makes the next getActiveSections call expand the new value.
        this.activeSectionsAlreadyExpanded = false;
    }

    /**
     * Return the active sections (core sections) that have been specified.
     * On Windows systems, these are expanded out to provide specific support for
     * the different 32 & 64-bit support that may be present in the configuration
     * file.
     *
     * If the current platform is not WINDOWS, we add in a section named
     * '[....]-PlatformName' - because while we're running on that platform
     * we still need to be able to filter out the sections relevant to just
     * that platform.
     *
     * @return a string representation of the expanded active sections.
     */
    public String getActiveSections() {
        // Expansion overwrites activeSections in place, so it must run only once per value. A
        // second pass would turn "foo-common" into "foo-common-common".
        if (!activeSectionsAlreadyExpanded) {
            // An unset value ("") splits into one empty token and still expands, to
            // "-common,-win,..." on Windows.
            String[] tmpSections = activeSections.split(SECTION_SPEC_DELIMITER);
            activeSections = "";

            for (String p : tmpSections) {
                p = p.trim();
                activeSections += (p + "-common,");

                if (BootstrapUtilities.Platform.WINDOWS.equals(BootstrapUtilities.getPlatform())) {
                    activeSections += (p + "-win,");

                    // is64BitSupported re-reads the configuration file, once for each active
                    // section on Windows.
                    if (is64BitSupported()) {
                        try {
                            if (RegistryServiceFactory.getInstance().getRegistryService().runningOnWindows64()) {
                                SwLogger.fine("Currently running on 64-bit Windows");
                                activeSections += (p + "-win64,");
                            } else {
                                SwLogger.fine("Currently running on 32-bit Windows");
                                activeSections += (p + "-win32,");
                            }
                        } catch (Exception ex) {
                            SwLogger.fine("Exception caught while trying to determine system bit-width.", ex);
                            SwLogger.fine("Defaulting to 32-bit behaviour");
                            activeSections += (p + "-win32,");
                        }
                    } else {
                        // If 64 bit support isn't enabled... use 32-bit behaviour
                        activeSections += (p + "-win32,");
                    }
                } else {
                    activeSections += (p + "-" + getPlatformName() + ",");
                }
            }

            // Remove the trailing ','
            activeSections = activeSections.substring(0, activeSections.length() - 1);
            SwLogger.finest("ACTIVE SECTIONS : " + activeSections);
            activeSectionsAlreadyExpanded = true;
        }

        return activeSections;
    }

    /**
     * Use a different configuration file as the basis for this configuration-file driven
     * custom action.
     *
     * @param filename the name of the new configuration file.
     */
    public void setFilename(String filename) {
        this.filename = filename;
    }

    /**
     * Returns the filename of the configuration file used as the basis for this configuration-file driven
     * custom action.
     *
     * @return the filename of the active configuration file.
     */
    public String getFilename() {
        return this.filename;
    }

    /**
     * Retrieves all lines of the configuration file.
     *
     * @return the lines found in the relevant sections - without their section prefix.
     */
    public String[] retrieveFileLines() {
        String[] copy = new String[fileLines.length];

        for (int i = 0; i < fileLines.length; i++) {
            // Strips the section prefix through the first '#', leaving "name=value".
            copy[i] = fileLines[i].substring(fileLines[i].indexOf(COMMENT_CHAR) + 1);
        }

        return copy;
    }

    /**
     * Retrieves all the lines that belong to a certain section. The section should be specified
     * without the brackets that delimit the section in the configuration file. The section
     * prefix up to the # character has been omitted from the result.
     *
     * @param section the section to retrieve - i.e. 'foo-win64'.
     * @return the matching strings - or <code>null</code> if no section is given.
     */
    public String retrieveFileLines(String section)[] {
        if (section == null || section.length() == 0) {
            return null;
        }
        List<String> buffer = new ArrayList<String>();
        for (int i = 0; i < fileLines.length; i++) {
            // Matching on "section#" keeps "foo" from also picking up lines stored under
            // "foo-win".
            if (fileLines[i].startsWith(section + COMMENT_CHAR)) {
                buffer.add(fileLines[i].substring(fileLines[i].indexOf(COMMENT_CHAR) + 1));
            }
        }
        String[] copy = new String[buffer.size()];
        buffer.toArray(copy);
        return copy;
    }

    /**
     * Retrieves all the lines that belong to a number of sections. The sections should be specified
     * without the brackets that delimit them in the configuration file. The section
     * prefix up to the # character has been omitted from the result.
     *
     * @param sections the sections to retrieve - i.e. 'foo-win64'.
     * @return the matching strings - or <code>null</code> if no sections are given.
     */
    public String[] retrieveFileLines(String[] sections) {
        if (sections == null || sections.length == 0) {
            return null;
        }
        List<String> buffer = new ArrayList<String>();
        for (int i = 0; i < sections.length; i++) {
            // Results are grouped in the order of the sections array, then in file order. A
            // section listed twice returns its lines twice.
            String[] lines = retrieveFileLines(sections[i]);
            for (int j = 0; j < lines.length; j++) {
                buffer.add(lines[j]);
            }
        }
        String[] copy = new String[buffer.size()];
        buffer.toArray(copy);
        return copy;
    }

    /**
     * Determine if the 64-bit support for Windows has been activated. This requires at least
     * one section finishing with "-win64" in the configuration file we're working with.
     *
     * @return <code>true</code> Yes, 64-bit Windows support has been enabled.
     *
     *         <code>false</code> No, 64-bit Windows support has not been enabled.
     */
    protected boolean is64BitSupported() {
        List<String> cFile = getConfigFile();

        for (String line : cFile) {
            // Headers are parsed the same way as in processConfigFile. Any one header ending in
            // "-win64" enables 64-bit handling.
            if (line.charAt(0) == SECTION_START) {
                line = line.substring(1, line.length() - 1);
                if (line.endsWith("-win64")) {
                    SwLogger.fine("The configuration file contains at least one section ending with -win64 (" + line + ")");
                    SwLogger.fine("The support for 64-bit Windows has been activated");
                    return true;
                }
            }
        }

        SwLogger.fine("The support for 64-bit Windows has not been activated");
        return false;
    }
}
