package com.ellaria.installation.base;

import com.ellaria.installation.logging.SwLogger;
import com.ellaria.installation.services.RegistryServiceFactory;
import com.ellaria.installation.services.ResourceService;
import com.ellaria.installation.util.BootstrapUtilities;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

/** Action that reads a sectioned configuration file and keeps the lines
 * of the active sections.
 */
public class ConfigFileDrivenAction
	extends
		BaseCustomAction
{

	protected static final char COMMENT_CHAR = '#';
	protected static final char SECTION_START = '[';
	protected static final char SECTION_END = ']';
	protected static final String SECTION_SPEC_DELIMITER = ",";
	protected static final String DEFAULT_CONFIG_FILE = "_internal_/installer.config";

	/**
	 * Stored lines have the form section + '#' + text. The retrieveFileLines methods split at the
	 * first '#', so section names must not contain one.
	 */
	private String filename = DEFAULT_CONFIG_FILE;		// actual config file name

	private String[] fileLines = new String[0]; 		// filtered config lines (active sections only)

	private String activeSections = "";					// list of comma separated sections that should be active
	
	private boolean activeSectionsAlreadyExpanded = false;	// true once "getActiveSections" has expanded the
															// section list, so it is not expanded again

	/**
	 * Constructor to assist with initialization.
	 */
	public ConfigFileDrivenAction()
	{
		super();
	}

	/**
	 * Constructor to assist with initialization.
	 *
	 * @param pDataRegistry the global data registry for the application.
	 * @param pPlatform the platform identifier for this execution.
	 */
	public ConfigFileDrivenAction(DataRegistry pDataRegistry, int pPlatform)
	{
		super(pDataRegistry, pPlatform);
	}

	/** Reads the passed in resource path into a list of strings.
	 *
	 * Lines representing comments and white spaces will be eliminated from the
	 * list.
	 *
	 * @param pResourceKey The resource path that should be read.
	 *
	 * @return list of strings representing the lines of the passed in resource.
	 */
	protected List<String> readConfigFile( String pResourceKey )
	{
		InputStream in = null;
		try
		{
			in = ((ResourceService)this.getInstallerProxy().getService(ServiceType.RESOURCE_SERVICE)).getResourceAsStream( pResourceKey );
		}
		catch (ServiceException e)
		{
			SwLogger.severe("Exception in readConfigFile(" + pResourceKey + ")",e);
			return null;
		}

		List<String> result = null;

		// A missing resource returns null. An existing file that is empty or holds only comments
		// returns an empty list.
		if( null != in )
		{
			BufferedReader r = null;
			result = new ArrayList<String>( );

			try
			{
				r = new BufferedReader( new InputStreamReader( in ) );
				String line = r.readLine( );

				while( null != line )
				{
					// Trimming comes first, so indented comments are dropped and headers may be
					// indented. A '#' after the first character is kept as content.
					line = line.trim( );
					if( line.length( ) > 0 )
					{
						if( line.charAt( 0 ) != COMMENT_CHAR )
						{
							result.add( line );
						}
					}

					line = r.readLine( );
				}
			}
			catch( Exception e )
			{
				// A read error is logged only with console debugging on, and the lines read before
				// it are still returned.
				if (this.consoleDebuggingOn()) {
					SwLogger.severe("Exception in readConfigFile(" + pResourceKey + ") : ", e);
				}
			}
			finally
			{
				// Cleanup related objects
				try
				{
					r.close( );
				}
				catch( Exception e )
				{
				}
			}
		}

		return result;
	}

	/**
	 * Attempts to retrieve the installer.config file. 
	 * 
	 * @return a list of String objects, each containing an 
	 * individual line from the file, without comments or
	 * blank lines.
	 */
	protected List<String> getConfigFile( )
	{
		return readConfigFile( this.filename );
	}

	/** Retrieves the active sections from the installer.
	 *
	 * @return The active sections for execution.
	 */
	protected List<String> getSections( )
	{
		List<String> sections = new ArrayList<String>( );
		String activeSec = this.getActiveSections();

		if( null != activeSec && activeSec.length() > 0 )
		{
			// StringTokenizer skips empty tokens, so "a,,b" yields only "a" and "b".
			StringTokenizer st = new StringTokenizer( activeSec, SECTION_SPEC_DELIMITER );
			while( st.hasMoreElements( ) )
			{
				sections.add( st.nextToken( ).trim( ) );
			}
		}

		return sections;
	}

	/** Determine if the current section is relevant for execution
	 * based upon the list of active sections.
	 *
	 * @param pSectionName The current section that is being examined.
	 * @param pSections The sections that are activated for executed.
	 *
	 * @return true if the section is to be processed; false otherwise.
	 */
	protected boolean relevantSection( String pSectionName, List<String> pSections )
	{
		Iterator<String> iter = pSections.iterator( );
		while( iter.hasNext( ) )
		{
			String s = (String)iter.next( );
			// Matching is exact and case-sensitive.
			if( s.equals( pSectionName ) )
			{
				return true;
			}
		}

		return false;
	}

	/** Collects the installer.config entries from the relevant sections.
	 *
	 * The provided list of strings contains information that must be
	 * filtered by section. The active sections are provided by
	 * this.getSections(). Each kept line is prefixed with its section
	 * name and the '#' character.
	 *
	 * @param pConfigFile A list of strings from installer.config
	 *
	 * @return A filtered list of the contents from installer.config
	 */
	protected List<String> processConfigFile( List<String> pConfigFile )
	{
		List<String> tmp = new ArrayList<String>( );

		boolean inSection = false;
		String currentSection = null;
		List<String> sections = this.getSections( );

		Iterator<String> iter = pConfigFile.iterator( );
		while( iter.hasNext( ) )
		{
			String line = (String)iter.next( );

			// The last character of a header is stripped without checking, so headers must end
			// with ']'. Lines before the first header are dropped, since inSection starts false.
			if( line.charAt( 0 ) == SECTION_START )
			{
				line = line.substring( 1, line.length( ) - 1 );
				inSection = this.relevantSection( line, sections );
				currentSection = line;
			}
			else if( inSection )
			{
				// For example, "copy a b" under [setup-common] is stored as "setup-common#copy a
				// b".
				tmp.add( currentSection + COMMENT_CHAR + line );
			}
		}
		return tmp;
	}

	/** Performs property substitution on the given string.
	 *
	 * @param pLine The line to perform property substitution on.
	 *
	 * @return The line with any properties substituted.
	 */
	protected String doLineSubs( String pLine )
	{
		// The section prefix is already attached here, so it passes through resolve along with the
		// line.
		return this.resolve( pLine );
	}

	/** Properly formats each string in the input list, performing property substitution on each line.
	 */
	protected List<String> resolveFileLines( List<String> pList )
	{
		List<String> list = new ArrayList<String>( pList.size( ) );
		Iterator<String> iter = pList.iterator( );
		while( iter.hasNext( ) )
		{
			String line = (String)iter.next( );
			list.add( this.doLineSubs( line ) );
		}
		return list;
	}
	
	/** Executes the core of the service.
	 *
	 * Reads the config file, keeps the lines of the active sections and
	 * performs property substitution on them. A derived class that overrides
	 * this method should invoke this method first then expand on the new
	 * functionality.
	 */
	@Override
	public void execute( )
	{
		List<String> list = this.getConfigFile( );
		if( list != null )
		{
			SwLogger.fine("Executing " + getClass().getSimpleName() + " with " + list.size() + " lines of the config file");
			// Process the file, filter out sections based on active sections
			list = this.processConfigFile( list );
			// Populate local data member
			this.fileLines = this.resolveFileLines( list ).toArray(new String[list.size()]);
		}
		else
		{
			SwLogger.warning("Config file " + this.filename + " does not exist");
			this.fileLines = new String[0]; // No contents available
		}
	}
	
	/**
	 * Set the current sections.
	 * 
	 * @param sections the comma delimited list of active sections for this service.
	 */
	public void setActiveSections( String sections )
	{
		this.activeSections = sections;
		this.activeSectionsAlreadyExpanded = false;	// reset the already-expanded flag
	}
	
	/**
	 * Returns the current sections.
	 * 
	 * @return the comma delimited list of active sections for this service.
	 */
	public String getActiveSections()
	{
		// For example, "setup" on Linux with a 64-bit JVM becomes "setup-common,setup-RHEL". On
		// 64-bit Windows with a -win64 section in the file it becomes
		// "setup-common,setup-win,setup-win64". The flag stops suffixes being appended to names
		// that already have them; setActiveSections clears it.
		if( !this.activeSectionsAlreadyExpanded )
		{
			// Append the common sections, as well as any OS-specific sections,
			// to the existing list of active sections.
			String[] tmpSections = this.activeSections.split( "," );
			this.activeSections = "";
			for (int i = 0; i < tmpSections.length; i++) {
				String section = tmpSections[i].trim();
				activeSections += section + "-common,";
				if (BootstrapUtilities.Platform.WINDOWS.equals(BootstrapUtilities.getPlatform())) {
					this.activeSections += section + "-win,";
					// check if support for 64-bit Windows has been requested
					if (is64BitSupported()) {
						// check if we run on a 64-bit or 32-bit system
						try
						{
							if (RegistryServiceFactory.getInstance().getRegistryService().runningOnWindows64()) {
								SwLogger.fine("Currently running on 64-bit Windows");
								this.activeSections += section + "-win64,";
							} else {
								SwLogger.fine("Currently running on 32-bit Windows");
								this.activeSections += section + "-win32,";
							}
						}
						catch (Exception e)
						{
							// If the bit-width check throws, the win32 section is used.
							SwLogger.fine("Exception caught while trying to determine system bit-width." , e);
							SwLogger.fine("Defaulting to 32-bit behaviour");
							this.activeSections += section + "-win32,";
						}
					} else {
						// support for 64-bit Windows has not been requested
						this.activeSections += section + "-win32,";
					}
				} else {
					// Other platforms use the getPlatformName value, e.g. "setup-AIX64" on AIX.
					this.activeSections += section + "-" + this.getPlatformName() + ",";
				}
			}
			// Every section appends at least one name ending in a comma, so there is always a
			// trailing comma to drop.
			this.activeSections = this.activeSections.substring( 0, this.activeSections.length()-1 );
			SwLogger.finest("ACTIVE SECTIONS : " + this.activeSections);
			this.activeSectionsAlreadyExpanded = true;	// set the already-expanded flag
		}
		return this.activeSections;
	}
	
	/**
	 * Set the actual config file name.
	 * 
	 * @param filename
	 */
	public void setFilename( String filename )
	{
		this.filename = filename;
	}
	
	/**
	 * Returns the current file name.
	 * 
	 * @return the current file name.
	 */
	public String getFilename()
	{
		return this.filename;
	}
	
	/**
	 * Retrieves the lines contained in the config file, without any modifications
	 * to the lines themselves.
	 * 
	 * @return a filtered list of lines from the config file. Any lines from sections
	 * that are not active will not be returned. The sections in this case are not
	 * prefixed to the lines.
	 */
	public String[] retrieveFileLines()
	{
		String copy[] = new String[this.fileLines.length];
		for (int i = 0; i < this.fileLines.length; i++) {
			// Everything up to and including the first '#' is removed, which takes off the section
			// prefix.
			copy[i] = this.fileLines[i].substring(this.fileLines[i].indexOf(COMMENT_CHAR)+1);
		}
		return copy;
	}
	
	/**
	 * Retrieves all file lines from a specified section, without any modifications.
	 * 
	 * @param section the section of the file from which to retrieve lines.
	 * 
	 * @return the array of lines from the specified section. If section is null
	 * or empty, a null object will be returned; if the section is not present,
	 * an empty array will be returned.
	 */
	public String[] retrieveFileLines( String section )
	{
		if( section == null || section.length() == 0 )
		{
			return null;
		}
		
		List<String> buffer = new ArrayList<String>();
		for (int i = 0; i < this.fileLines.length; i++) {
			// The '#' must follow the section name directly, so "setup" does not match lines of
			// "setup-common". Only sections active at the last execute are present.
			if (this.fileLines[i].startsWith(section + COMMENT_CHAR)) {
				buffer.add(this.fileLines[i].substring(this.fileLines[i].indexOf(COMMENT_CHAR)+1));
			}
		}
		
		String copy[] = new String[buffer.size()];
		buffer.toArray(copy);
		return copy;
	}
	
	/**
	 * Retrieves all file lines from a specified set of sections, without any
	 * modifications.
	 * 
	 * @param sections the list of section from which to retrieve lines.
	 * 
	 * @return the array of lines from the specified sections. If the list is null,
	 * or if the list of sections is empty, a null object will be returned. If a
	 * section in the list is not present in the config file, it shall simply be ignored.
	 */
	public String[] retrieveFileLines( String[] sections )
	{
		if( sections == null || sections.length == 0 )
		{
			return null;
		}
		
		List<String> buffer = new ArrayList<String>();
		for (int i = 0; i < sections.length; i++) {
			// Null or empty names return null and are skipped. The result follows the order of the
			// given sections, then file order within each.
			String[] lines = this.retrieveFileLines(sections[i]);
			if (lines != null) {
				for (int j = 0; j < lines.length; j++) {
					buffer.add(lines[j]);
				}
			}
		}
		
		String copy[] = new String[buffer.size()];
		buffer.toArray(copy);
		return copy;
	}
	
	/**
	 * Inspect the config file for sections ending with -win64, which activate the
	 * support for 64-bit Windows.
	 * 
	 * @return true if at least one section ending with -win64 is found,
	 *         false otherwise.
	 */
	protected boolean is64BitSupported()
	{
		List<String> cFile = this.getConfigFile( );
		
		if( null != cFile )
		{
			Iterator<String> iter = cFile.iterator( );
			while( iter.hasNext( ) )
			{
				String line = (String)iter.next( );
	
				// This scans the raw file before section filtering, so a -win64 section anywhere,
				// active or not, turns on 64-bit handling.
				if( line.charAt( 0 ) == SECTION_START )
				{
					line = line.substring( 1, line.length( ) - 1 );
					if (line.endsWith("-win64")) {
						SwLogger.fine("The configuration file contains at least one section ending with -win64 (" + line + ")");
						SwLogger.fine("The support for 64-bit Windows has been activated");
						return true;
					}
				}
			}
		}
		SwLogger.fine("The support for 64-bit Windows has not been activated");
		return false;
	}
}
