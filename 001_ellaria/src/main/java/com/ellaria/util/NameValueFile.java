/*
 * Keeps a text file of key/delimiter/value lines in memory so values can be read and changed while
 * every other line, comments and blank lines included, is written back unchanged and in place.
 * Each create method fills linesM with the raw lines and maps each key to the index of its line.
 * getValue re-splits that stored line on every call, and setValue rewrites or appends a line and
 * updates the map. Changes stay in memory until write is called.
 */
package com.ellaria.util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class NameValueFile 
{

  /**
   * Option string passed to SwGetopt by main; only -f is read there.
   */
  public static final String ALL_OPTS = "A:s:p:c:u:f:";
  public static final String PIPE_DELIM = "|";
  public static final String EQUALS_DELIM = "=";
  public static final String COLON_DELIM = ":";
  public static final String WHITE_SPACE_DELIM="\\s+";


  /**
   * key is property name, value is the line number in linesM.
   */
  private HashMap<String,Integer> variablesMap = new HashMap<String,Integer>();

  /**
   * List of lines in the file, in order.
   */
  private ArrayList<String> linesM = new ArrayList<String>();

  private String fileM=null;
  private String delimM=null;


  protected NameValueFile()
  {
  }

  public static NameValueFile create(String aFile, String aDelim) throws IOException
  {
    NameValueFile instance = new NameValueFile();
    // Duplicate keys are allowed here, so the last line with a key wins.
    instance.init(aFile, aDelim, false, true);
    return instance;
  }

  public static NameValueFile create(String aFile) throws IOException
  {
    return create(aFile, EQUALS_DELIM);
  }

  public static NameValueFile create(String aFile, boolean aTrimKey, 
                                     boolean aAllowDup) throws IOException
  {
    NameValueFile instance = new NameValueFile();
    instance.init(aFile, EQUALS_DELIM, aTrimKey, aAllowDup);
    return instance;
  }

  public static NameValueFile create(String []aLines, String aFile) throws IOException
  {
    NameValueFile instance = new NameValueFile();
    instance.fileM=aFile;
    instance.init(aLines, EQUALS_DELIM, false, true);
    return instance;
  }

  private void init(String []lines, String aDelim,  boolean aTrimKey, boolean aAllowDup) throws IOException
  {
    // A null or empty delimiter is rejected before any line is stored.
    if (aDelim==null || "".equals(aDelim)) throw new IOException("Invalid delimiter="+aDelim);
    delimM=aDelim;

    int i=0;
    for (i=0; i < lines.length; ++i)
    {
      // Every line is kept, even those skipped below, so write reproduces the file's layout.
      linesM.add(lines[i]);
      String line = lines[i].trim();
      if ("".equals(line) || line.startsWith("#")) continue;
      StringBuffer key = new StringBuffer();
      StringBuffer value = new StringBuffer();
      splitIntoKeyValue(line, key, value);

      String keyString = key.toString(); 
      // The line was already trimmed, so this only removes spaces before the delimiter: "a = b"
      // gives key "a" instead of "a ".
      if (aTrimKey) 
      {
        keyString=keyString.trim();
      }
      if (aAllowDup==false && variablesMap.containsKey(keyString))
      {
        // The error reports a 1-based line number, while the map stores the 0-based index.
        throw new IOException("Duplicate entries for key="+keyString+", line="+(i+1)+", file="+fileM);
      }
      variablesMap.put(keyString, i);
    }
  }

  protected void init(String aFile, String aDelim, 
                    boolean aTrimKey, boolean aAllowDup) throws IOException
  {
    fileM = aFile;
    String lines[] = FileUtils.readAsciiFile(aFile);
    init(lines, aDelim, aTrimKey, aAllowDup);
  }


  private void splitIntoKeyValue(String aLine, StringBuffer aKey, StringBuffer aValue)
  {
    // The delimiter is used as a regex, so a pipe must be escaped. A limit of 2 splits only at the
    // first match: "a=b=c" gives key "a" and value "b=c".
    String[] fields = aLine.split(PIPE_DELIM.equals(delimM) ? "\\|" : delimM, 2);
    aKey.append(fields[0]);
    // A line without the delimiter yields an empty value, not null.
    if (fields.length >= 2)
      aValue.append(fields[1]);
  }

  public static NameValueFile create(String aFile, HashMap<String,String> aMap) throws IOException
  {
    ArrayList<String> list = new ArrayList<String>();
    Iterator<Map.Entry<String,String>> mapIterator = aMap.entrySet().iterator();
    while (mapIterator.hasNext()) 
    {
      Map.Entry<String,String> entry = mapIterator.next();
      list.add(entry.getKey()+"="+entry.getValue());
    }
    // Lines follow HashMap iteration order, which is not sorted or insertion order.
    FileUtils.createAsciiFile(aFile, list.toArray(new String[list.size()]));
    return create(aFile);
  }

  public void write() throws IOException
  {
    write(fileM);
  }

  public void write(String aFile) throws IOException
  {
    FileUtils.createAsciiFile(aFile, linesM.toArray(new String[linesM.size()]));
  }


  public void setValue(String propertyKey, String propertyValue)
  {
    String delim = delimM;
    // The whitespace regex cannot be written literally, so a single space is used.
    if (WHITE_SPACE_DELIM.equals(delimM)) delim=" ";
    if (variablesMap.containsKey(propertyKey))
    {
      Integer index = (Integer)(variablesMap.get(propertyKey));
      // A null value writes the key and delimiter alone; getValue then returns "" for "key=".
      if (propertyValue == null)
        linesM.set(index, propertyKey + delim);
      else
        linesM.set(index, propertyKey + delim + propertyValue);
    }
    else
    {
      if (propertyValue==null)
        linesM.add(propertyKey + delim);
      else
        linesM.add(propertyKey + delim + propertyValue);
      // New keys go at the end of the file and are indexed so later calls replace that line.
      variablesMap.put(propertyKey, linesM.size()-1);      
    }
  }


  public void setValues(HashMap<String,String> aNameValue, String aIgnoreValue)
  {
    Iterator<Map.Entry<String,String>> mapIterator = aNameValue.entrySet().iterator();
    while (mapIterator.hasNext())
    {
      Map.Entry<String,String> entry = mapIterator.next();
      String propKey = entry.getKey();
      String val = entry.getValue();
      // Entries whose value equals aIgnoreValue are skipped and leave the existing line as it is.
      if (aIgnoreValue!=null)
        if (aIgnoreValue.equals(val)) continue;
      setValue(propKey,val);
    }
  }

  public Iterator<String> getNames()
  {
    return variablesMap.keySet().iterator();
  }

  // Returns null if property aKey is not found
  public String getValue(String aKey) 
  {
    if (aKey==null) return aKey;
    if (variablesMap.containsKey(aKey))
    {
      // The stored line is untrimmed, so the value keeps any spaces after the delimiter.
      int index=variablesMap.get(aKey);
      String line = linesM.get(index);
      StringBuffer key = new StringBuffer();
      StringBuffer value = new StringBuffer();
      splitIntoKeyValue(line, key, value);
      return value.toString();
    }
    return null;
  }


  public String getValueTrimmed(String aKey)
  {
    String val = getValue(aKey);
    if (val==null) return null;
    val=val.trim();
    // A value that is empty or only whitespace is reported as absent.
    if ("".equals(val)) return null;
    return val;
  }

  public String getFileName() {return fileM;}

  public static void usage(String err) 
  {  
    if(err != null && !"".equals(err))
    {
      System.out.println(err);	
    }
    System.out.println("Usage:\n");
    System.out.println("   -f < file>\n");
    // Exits the JVM with status 1 after printing usage.
    System.exit(1); 
  }

  public static void main(String[] args) 
  {

    HashMap<String,String> argHash = SwGetopt.processCommandLineArg(args, ALL_OPTS);
    if (argHash.get("ERROR")!=null)
    {
      usage(argHash.get("ERROR"));
    }
    String file = argHash.get("f");
    if (file==null)
    {
      usage("Missing mandatory input args");
    }

    try
    {
      // Trims keys and rejects duplicates, then writes the edited copy to a new file beside the
      // input.
      NameValueFile ec = NameValueFile.create(file,true, false);
      ec.setValue("hsha", "2349");
      ec.setValue("SPK_AXALTO_SERVICE_PORT_NO","2349");
      ec.write(file+".modified");
    }
    catch(Exception e)
    {
      System.out.println("Exception="+e);
    }

  }
}
