package com.ellaria.util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Utility to read and edit config files made of name/value lines split at a delimiter.
 * Blank lines and lines starting with '#' are kept but not parsed.
 * This utility does not care about value types, or quotes. 
 * Only the first delimiter on a line separates the name from the value. 
 *
 */
public class NameValueFile {
	public static final String ALL_OPTS="A:s:p:c:u:f:";
	public static final String PIPE_DELIM="|";
	public static final String EQUALS_DELIM="=";
	public static final String COLON_DELIM=":";
	public static final String WHITE_SPACE_DELIM="\\s+";

	private HashMap<String,Integer> variablesMap = new HashMap<String,Integer>(); //line index of each name.
	
	private ArrayList<String>linesM=new ArrayList<String>();	//The lines of text as read in.
	private String fileM=null;		//file associated with these lines.
	private String delimM = null;   //regex separating name from value.

	/**
	 * Constructor.
	 * @param aFile
	 * @param aDelim
	 * @throws IOException
	 */
	public NameValueFile(String aFile, String aDelim) throws IOException {
		init(aFile, aDelim, false, true);
	}

	/**
	 * Construct name-value list by reading the given file, using '=' as delimiter and allowing duplicate fields.
	 * @param aFile
	 * @throws IOException
	 */
	public NameValueFile(String aFile) throws IOException {
		init(aFile, EQUALS_DELIM, false, true);
	}

	/**
	 * Constructor
	 * @param aFile
	 * @throws IOException
	 */
	public NameValueFile(String aFile, boolean aTrimKey, boolean aAllowDup) throws IOException {
		init(aFile, EQUALS_DELIM, aTrimKey, aAllowDup);
	} 
	public NameValueFile(String[]aLines, String aFile) throws IOException {
		// Set before parsing so that duplicate-key errors can name the file.
		fileM   = aFile;
		init(aLines, EQUALS_DELIM, false, true);
	}

	/**
	 * Parses the given lines.
	 * @param aLines
	 * @param aDelim
	 * @param aTrimKey
	 * @param aAllowDup
	 * @throws IOException
	 */
	private void init(String[]aLines, String aDelim, boolean aTrimKey, boolean aAllowDup) throws IOException {
		if (aDelim == null || "".equals(aDelim)) {
			throw new IOException("Invalid delimiter="+aDelim);
		}
		delimM = aDelim;
		for (int i=0; i< aLines.length; i++) {
			linesM.add(aLines[i]);
			// Parsing uses the trimmed line, while linesM keeps the raw one, so write() reproduces
			// comments, blank lines and spacing. Whitespace before the delimiter stays in the key
			// unless aTrimKey is set: "a = 1" gives key "a " and value " 1".
			String line = aLines[i].trim();
			if ("".equals(line) || line.startsWith("#")) {
				continue;
			}
            StringBuffer key = new StringBuffer();
            StringBuffer value = new StringBuffer();
            splitIntoKeyValue(line, key, value);
            String keyString = key.toString();
            if (aTrimKey) {
            	keyString = keyString.trim();
            }
            if (!aAllowDup && variablesMap.containsKey(keyString)) {
                throw new IOException("Duplicate entries for key="+keyString + ", line="+(i+1)+", file="+fileM);
            }
            // When duplicates are allowed, the last occurrence wins for lookups and edits.
            variablesMap.put(keyString, i);
		}
	}
	private void init(String aFile, String aDelim, boolean aTrimKey, boolean aAllowDup) throws IOException {
		fileM   = aFile;
		String[] lines = FileUtils.readAsciiFile(aFile);
		init(lines, aDelim, aTrimKey, aAllowDup);
	}
	
	private void splitIntoKeyValue(String aLine, StringBuffer aKey, StringBuffer aValue) {
        // The line is split at most once: "a=b=c" gives key "a" and value "b=c". A line without
        // the delimiter gives the whole line as key and an empty value. The delimiter is a regex,
        // and only "|" is escaped.
        String[] fields = aLine.split(PIPE_DELIM.equals(delimM) ? "\\|" : delimM, 2);
        aKey.append(fields[0]);
        if (fields.length >= 2) {
        	aValue.append(fields[1]);
        }
	}

	/**
	 * Create a file with name-values.
	 * @param aFile
	 * @param aMap
	 * @throws IOException
	 */
	public static NameValueFile create(String aFile, HashMap<String,String> aMap) throws IOException {
		ArrayList<String> list = new ArrayList<String>();
		Map.Entry<String,String>entry;
		for(Iterator<Map.Entry<String,String>> it = aMap.entrySet().iterator(); it.hasNext();) {
			entry = it.next();
			list.add(entry.getKey()+"="+entry.getValue());
		}
		FileUtils.createAsciiFile(aFile, list.toArray(new String[list.size()]));
		return new NameValueFile(aFile);
	}
	public void write() throws IOException {
		write(fileM);
	}
	public void write(String aFile) throws IOException {
		FileUtils.createAsciiFile(aFile,linesM.toArray(new String[linesM.size()]));
	}
	
	/**
	 * Set the value for the given name, a new name is added at end.
	 * @param propertyKey Name
	 * @param propertyValue Value.
	 */			
	public void setValue(String propertyKey, String propertyValue) {
		String  delim = delimM;
		// The whitespace delimiter is a regex, so a single space is written in its place.
		if (WHITE_SPACE_DELIM.equals(delimM))
			delim = " ";
		// Keys must match exactly, so with untrimmed keys "a" does not find a line written "a =
		// 1". The whole line is rewritten, losing its original spacing. A null value leaves the
		// key followed by the delimiter.
		if(variablesMap.containsKey(propertyKey)) {
		    Integer index = (Integer)variablesMap.get(propertyKey);
		    if(propertyValue == null){
		    	linesM.set(index.intValue(),propertyKey + delim);
		    }
		    else{
		    	linesM.set(index.intValue(),propertyKey + delim + propertyValue);
		    }
		} 
		else {
		    if(propertyValue == null){
		    	linesM.add(propertyKey + delim);
		    }
		    else {
		    	linesM.add(propertyKey + delim + propertyValue);
		    }
		    // New names are appended and indexed, so a later setValue updates the same line.
		    variablesMap.put(propertyKey, new Integer(linesM.size()-1));
		}
	}

	public void setValues(HashMap<String, String> aNameValue, String aIgnoreValue) {
        for(Iterator<Map.Entry<String,String>> it=aNameValue.entrySet().iterator(); it.hasNext();) {
            Map.Entry<String,String>entry = it.next();
            String propKey = entry.getKey();
            String val = entry.getValue();
            // Entries whose value equals aIgnoreValue leave their line untouched.
            if (aIgnoreValue != null && aIgnoreValue.equals(val))
            	continue;
            setValue(propKey, val);
        }
	}
	/**
	 * Return all the key names in this file. 
	 * @return
	 */
	public Iterator<String> getNames() {
		return variablesMap.keySet().iterator();
	}
	/**
	 * Return the given property.
	 * @param aKey
	 * @return
	 */
	public String getValue(String aKey) {
		// The value is not trimmed, and a name with no delimiter yields "". A null or unknown name
		// gives null.
		if (aKey==null)
			return aKey;
		if (variablesMap.containsKey(aKey)) {
		    int index = ((Integer)variablesMap.get(aKey)).intValue();
		    String line = (String)linesM.get(index);
		    StringBuffer key = new StringBuffer();
		    StringBuffer value = new StringBuffer();
		    splitIntoKeyValue(line, key, value);
		    return value.toString();
		}
		return null;
	}	

	/**
	 * Blank values also return null.
	 */
	public String getValueTrimmed(String aKey) {
		String val = getValue(aKey);
		if (val == null)
			return null;
		val = val.trim();
		if ("".equals(val))
			return null;
		return val;
	}

	/**
	 * Return file name associated with this file.
	 * @return
	 * 
	 */
	public String getFileName() {
		return fileM;
	}
	
	public static void usage(String err){
	   if(err !=null && !"".equals(err))
		   System.out.println(err);
	   System.out.println("Usage:\n");
	   System.out.println("   -f < file>\n");
	   System.exit(1);
    }
	

    public static void main(String[]args) {
    	HashMap<String, String> argHash=SwGetopt.processCommandLineArg(args, ALL_OPTS);
    	
    	if (argHash.get("ERROR")!=null){
		    usage(argHash.get("ERROR"));
		}
	
    	String file = (String)argHash.get("f");
    	if (file == null) {
			usage("Missing mandatory input args");
    	}
	
    	
    	try {
      		// Keys are trimmed and duplicates rejected. Output goes to a .modified copy, and the
      		// input file is left unchanged.
      		NameValueFile nvf = new NameValueFile(file,true, false);
    		nvf.setValue("hsha","2349");
      		nvf.setValue("SPK_AXALTO_SERVICE_PORT_NO","2349");
    		nvf.write(file+".modified");
    		} catch(Exception ex) {
    			System.out.println("Exception="+ex);
    		}
    }
}
