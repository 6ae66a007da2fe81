package com.ellaria.installation.installer.assembler;

import com.ellaria.installation.base.DataRegistryFactory;
import com.ellaria.installation.installer.model.project.Property;
import com.ellaria.installation.installer.model.project.Target;

import java.awt.Image;
import java.awt.image.ImageObserver;
import java.awt.image.PixelGrabber;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;

/**
 * Builds a native installer by copying a platform bootstrap to the start of the output file and
 * appending payload files after it. A table of eight 64-byte entries records the position, length
 * and size on disk of each payload. mBootstrapPosition must always equal the current write offset,
 * because every append step records it as that payload's position.
 */
public class NativeInstaller
{

 /* Boot Strap entry in the BoostrapTable */
 
 private static class BootstrapEntry
 {
   /**
    * The Id of the boot strap entry
    * It can be located in the first 8 bytes
    */
   private String mId = "";

   /**
    * The position of the fileset in the bootstrap
    * it can be located in the next 4 bytes
    * 
    */
   private int mPos = 0;

   /**
    * The length of the fileset 
    * It can be located in the next 4 byte 
    */

   private int mLength = 0;

   /**
    * The length of the fileset in the Disk
    * It can be located in the next 4 byte 
    */
   private int mDiskSpace = 0;

   /**
    * The file name
    * It can be located in the next 12 byte 
    */
   private String mFilename = "";

   /**
    * Some Extra Information
    * It can be located in the next 16 byte 
    */
    private String mData1 = "";

   /**
    * Some Extra Information
    * It can be located in the next 16 byte 
    */
   private String mData2 = "";

   /** set the Id of the boot strap entry
    * @param id String. The id of the boot strap entry
    */
   public void setId(String id)
   {
     this.mId = id;
   }

   /** get the ID of the bootStrap entry
    * @return String. The Id of the BootStrap entry
    */
   public String getId()
   {
     return mId;
   }

   /** Set the Position of the bootstrap
    * @param pos int. the position of the boot strap entry
    */
   public void setPos(int pos)
   {
     this.mPos = pos;
   }

   /** get the position of the bootstrap entry
    */
   public int getPos()
   {
     return mPos;
   }

   /** Set length of the file in the bootstrap 
    * @param length int
    */
   public void setLength(int length)
   {
     this.mLength = length;
   }

   /** get the length of the file in the bootstrap
    * @return int The length of the file in the bootstrap
    */
   public int getLength()
   {
     return mLength;
   }

   /** Set the space of the disk that it takes
    * @param diskSpace int The disk space of the disk taken by the file in the bootstrap
    */
   public void setDiskSpace(int diskSpace)
   {
     this.mDiskSpace = diskSpace;
   }

   /** Get the disk space taken by the file in the bootstrap
    * @return int The disk space taken by the file in the bootstrap
    */
   public int getDiskSpace()
   {
     return mDiskSpace;
   }

   /** Set the File name of the file stored in the bootstrap
    * @param filename
    */
   public void setFilename(String filename)
   {
     this.mFilename = filename;
   }

   /** get the file name in the bootstrap
    * @return String the file name in the bootstrap
    */
   public String getFilename()
   {
     return mFilename;
   }

   /** Set the data1 in the bootstrap
    * @param data1 The data1 in the bootstrap  
    */
   public void setData1(String data1)
   {
     this.mData1 = data1;
   }

   /** Get the data1 in the bootstrap
    * @return String the data1 in the bootstrap
    */
   public String getData1()
   {
     return mData1;
   }

   /** Set the data2 in the bootstrap
    * @param data2 The data in the bootstrap
    */
   public void setData2(String data2)
   {
     this.mData2 = data2;
   }

   /** Get the data2 in the bootstrap
    * @return String the data2 in the bootstrap
    */
   public String getData2()
   {
     return mData2;
   }

  }

  //////////////// Private atribute ////////////////////////////////

  private static String sBootstrapAIX = "bin/AIX/bootstrap";

  private static String sBootstrapHPUX_IA_1131 = "bin/HPUX_IA_1131/bootstrap";
  
  private static String sBootstrapHPUX_IA = "bin/HPUX_IA/bootstrap";

  private static String sBootstrapSunOS = "bin/SunOS/bootstrap";

  private static String sBootstrapRHEL = "bin/RHEL/bootstrap";

  private static String sBootstrapRHEL32 = "bin/RHEL32/bootstrap";
  
  private static String sBootstrapWin32 = "bin/win32/bootstrap.exe";

  /**
   * The Size 
   */
  private int mBootstrapSize;

  /**
   * The position of the bootstrap
   */
  private int mBootstrapPosition;

  /**
   * The location of the table
   */
  private int mBootstrapTableLocation;

  /**
   * The Bootstrap
   */
  private BootstrapEntry[] mBootstrapTable;

  /** 
   * The Properties 
   */
  private Map<String,String> mPropMap;

  /**
   * The Platform of the installer such as AIX/RHEL/SunOS  
   */
  private String mPlatform;

  /** The Output file
   * 
   */
  private RandomAccessFile mOutputFile;

  /**
   * One megabyte of reusable copy buffer for appendFile.
   */
  private byte mBuffer[] = new byte[1048576];

  /**
   * The Constructor
   * @param pTarget The Target that we ant to assemble
   * @param pBuildProperties The build properties of the assembler
   * @throws IOException
   */
  public NativeInstaller(Target pTarget, Properties pBuildProperties)
      throws IOException
  {
    this.mPlatform = pTarget.getPlatform();

    // Create the bootstrap table
    mBootstrapTable = new BootstrapEntry[8];
    for (int i = 0; i < 8; i++)
    {
      mBootstrapTable[i] = new BootstrapEntry();
    }

    mBootstrapPosition = 0;

    // Removing an old output file means a new file is created and the writes start at offset 0.
    File exeFile = new File(pTarget.getExefile());
    if (exeFile.exists())
    {
      if (!exeFile.delete())
      {
        System.out.println("Failed to remove old native installer");
      }
    }

    mOutputFile = new RandomAccessFile(exeFile, "rw");

    // Only the platform names listed below are supported. Any other platform fails before any
    // table entry is filled.
    if ("AIX".equals(this.mPlatform))
    {
    	this.extractBootstrap(NativeInstaller.sBootstrapAIX, DataRegistryFactory.getDataRegistry().retrieveValue("JarPathNative")+"swins-native-AIX.jar");	
    }
    else if ("HPUX_IA_1131".equals(this.mPlatform))
    {
    	this.extractBootstrap(NativeInstaller.sBootstrapHPUX_IA_1131, DataRegistryFactory.getDataRegistry().retrieveValue("JarPathNative")+"swins-native-HPUX_IA_1131.jar");
    }
    else if ("HPUX_IA".equals(this.mPlatform))
    {
    	this.extractBootstrap(NativeInstaller.sBootstrapHPUX_IA, DataRegistryFactory.getDataRegistry().retrieveValue("JarPathNative")+"swins-native-HPUX_IA.jar");
    }
    else if ("SunOS".equals(this.mPlatform))
    {
    	this.extractBootstrap(NativeInstaller.sBootstrapSunOS,DataRegistryFactory.getDataRegistry().retrieveValue("JarPathNative")+ "swins-native-SunOS.jar");
    }
    else if ("RHEL".equals(this.mPlatform))
    {
      this.extractBootstrap(NativeInstaller.sBootstrapRHEL,DataRegistryFactory.getDataRegistry().retrieveValue("JarPathNative")+ "swins-native-RHEL.jar");    	
    }
    else if ("RHEL32".equals(this.mPlatform))
    {
      this.extractBootstrap(NativeInstaller.sBootstrapRHEL32,DataRegistryFactory.getDataRegistry().retrieveValue("JarPathNative")+ "swins-native-RHEL32.jar");
    }
    else if ("win32".equals(this.mPlatform))
    {
      this.extractBootstrap(NativeInstaller.sBootstrapWin32,DataRegistryFactory.getDataRegistry().retrieveValue("JarPathNative")+ "swins-native-win32.jar");
    }
    else
    {
      throw new IOException("Unable to find the bootstrap for the platform '"
          + this.mPlatform + "'");
    }

    // Property names are lowercased, so lookups below must use lowercase keys. If two properties
    // share a name, the later one wins.
    @SuppressWarnings("unchecked")
    List<Property> pPropertyList = pTarget.getProperties();
    this.mPropMap = new HashMap<>();

    if (pPropertyList != null)
    {
      for(Property p : pPropertyList)
      {
       this.mPropMap.put(p.getName().toLowerCase(), p.getValue());   
      }
    }

    // The order of these calls sets the order of the payloads in the file: splash, jvm, install
    // jar, filesets, usage, args validation, check jar, requirements. The calls stop at the first
    // one that returns false. In that case the table is not rewritten and the placeholder table
    // written by extractBootstrap stays in the file.
    if (appendSplash() && appendJvm() && appendInstallerJar(pTarget)
        && appendUsageFile() && appendArgsValidationFile() && 
        appendJvmCheckingJar() && appendReqFile())
    {
      // This must run before the table is rewritten, because it only changes the in-memory entry
      // 2.
      checkAllowJavaArgs();
      // Goes back to the placeholder table and writes over it with the filled entries. The
      // payloads after it keep their offsets because the table size is fixed.
      this.mOutputFile.seek(this.mBootstrapTableLocation);
      writeBootstrapTable();
    }

    close();
  }

  protected void extractBootstrap(String pResourceName, String jarName) throws IOException
  {
    if (jarName != null)
    {
      // A result of -1 (entry or jar not found) and a result of 0 (empty entry) are both rejected
      // below.
      this.mBootstrapSize = unzip(new ZipFile(jarName), pResourceName);
      if (this.mBootstrapSize > 0)
      {
        this.mBootstrapPosition = this.mBootstrapSize;
        // Can not overwrite any content. Just pad the file for future on
        // page boundaries.
        if ((this.mBootstrapPosition & 1023) != 0)
        {
          for (int i = this.mBootstrapPosition & 1023; i < 1024; i++)
          {
            this.mOutputFile.write(0);
            this.mBootstrapPosition += 1;
          }
        }

        String bootstrapTableMarker = "_BOOTSTRAP_TABLE_MARKER_";

        // The marker is 4 bytes, the 24-byte text, and the same 4 bytes again, 32 bytes in all.
        // Continuing the example, the table starts at 5120 + 32 = 5152.
        this.mOutputFile.write(186);
        this.mOutputFile.write(220);
        this.mOutputFile.write(13);
        this.mOutputFile.write(229);
        this.mBootstrapPosition += 4;
        this.mOutputFile.write(bootstrapTableMarker.getBytes());
        this.mBootstrapPosition += bootstrapTableMarker.getBytes().length;
        this.mOutputFile.write(186);
        this.mOutputFile.write(220);
        this.mOutputFile.write(13);
        this.mOutputFile.write(229);
        this.mBootstrapPosition += 4;
        this.mBootstrapTableLocation = mBootstrapPosition;
        
        // Reserves room for the table with empty entries. Each entry adds 64 to the position, so
        // the first payload starts at 5152 + 512 = 5664 in the example.
        writeBootstrapTable();

      }
      else throw new IOException("Unable extract the bootstrap");
    }
    else throw new IOException("Unable to find the bootstrap");
  }

  /**
   * Append the Splash File to the native Installer
   * @return boolean true if the splash has been append  
   * @throws IOException if we fails to append to the file
   */
  protected boolean appendSplash() throws IOException
  {
    this.mBootstrapTable[0].setId("splash");
    this.mBootstrapTable[0].setPos(this.mBootstrapPosition);

    boolean b = true;
    String splash = this.mPropMap.get("splash");
    if (splash != null)
    {
      String finalSplash;

      // On platforms other than win32, the splash image is converted to a binary PPM named
      // splash.ppm in the working directory. It is removed when the JVM exits.
      if (!("win32".equals(this.mPlatform)))
      {
        finalSplash = "splash.ppm";
        File splashFile = new File(finalSplash);
        if (splashFile.exists())
        {
          if (!splashFile.delete())
          {
            System.out.println("Failed to delete " + splashFile);
          }
        }

        createPPM(splash, finalSplash);
        b = appendFile(splashFile);
        if (!b) return false;
        this.mBootstrapTable[0].setLength((int)splashFile.length());
        this.mBootstrapTable[0].setDiskSpace(this.mBootstrapTable[0].getLength());
        splashFile.deleteOnExit();
      }
      else
      {
        // On win32 the file is appended unchanged and keeps its extension. For example, "logo.bmp"
        // becomes "splash.bmp". A name with no dot keeps the whole name as its extension: "logo"
        // becomes "splash.logo".
        finalSplash = "splash." + splash.substring(splash.lastIndexOf(".") + 1);
        b = appendFile(new File(splash));
        if (!b) return false;
        this.mBootstrapTable[0].setLength((int)new File(splash).length());
        this.mBootstrapTable[0].setDiskSpace(this.mBootstrapTable[0].getLength());
      }
      this.mBootstrapTable[0].setFilename(finalSplash);
      this.mBootstrapPosition += this.mBootstrapTable[0].getLength();
    }
    else
    {
      System.out
          .println("No splash screen has been provided. Please specify a splash screen in your project file in order to create an installer");
      // A splash is required. Without one the constructor writes no final table.
      b = false;
    }
    return b;
  }
  
  /**
   * Append the Specified Jvm to the native Installer
   * @return boolean True if the Jvm has been append
   * @throws IOException if we fails to append to the native installer data 
   */
  protected boolean appendJvm() throws IOException
  {
    boolean jvmSuccess = true;
    this.mBootstrapTable[1].setId("jvm");


    String jvmFile = this.mPropMap.get("jvm");
    String jvmSearch = this.mPropMap.get("jvm_search");

    //jvm is set in our project file
    if (jvmFile != null)
    {
      // Length is the archive size. Disk space is the estimated unpacked size, computed below.
      this.mBootstrapTable[1].setFilename((jvmFile.endsWith(".exe")) ? "jvm.exe" : "jvm.bin");
      this.mBootstrapTable[1].setLength((int)new File(jvmFile).length());
      
      ZipFile z = new ZipFile(jvmFile);
      Enumeration<? extends ZipEntry> e = z.entries();
      int unpackedSize = 0;
      // Each entry is rounded up to the next 8 KB block
      while (e.hasMoreElements())
      {
        ZipEntry z1 = e.nextElement();
        // Each entry is rounded up to a whole 8192-byte block, and an exact multiple still gets
        // one more block: 5000 becomes 8192, and 8192 becomes 16384. An entry of unknown size (-1)
        // adds 0.
        unpackedSize += ((z1.getSize() >> 13) + 1) << 13;
      }
      this.mBootstrapTable[1].setDiskSpace(unpackedSize);
      jvmSuccess = appendFile(new File(jvmFile));
      z.close();
    }

    // Having no jvm and no jvm_search is allowed. In that case entry 1 keeps only its id, with
    // position, length and name left as zero or empty.
    if ((jvmSearch == null) && (jvmFile == null))
    {
      System.out
          .println("No jvm has been provided. This will mandate the use of the -javaHome parameter when launching this installer");
      return jvmSuccess;
    }

    if (jvmSuccess)
    {
      if (jvmSearch != null) this.mBootstrapTable[1].setData1(jvmSearch);
      // The position is set after the copy, but mBootstrapPosition is advanced only now, so it
      // still holds the start offset. With only jvm_search set, the length is 0 and the position
      // is advanced by nothing.
      this.mBootstrapTable[1].setPos(this.mBootstrapPosition);
      this.mBootstrapPosition += this.mBootstrapTable[1].getLength();
      return jvmSuccess;
    }
    else
    {
      System.out.println("Failed to append the jvm to the installer executable");
      return false;
    }
  }

  /**
   * Append to the native Installer both the install and the data jar  needed
   *  for the installation process 
   * @param t Target The Target 
   * @return boolean True if the append has succeded   
   * @throws IOException  if the appending fails
   */
  protected boolean appendInstallerJar(Target t) throws IOException
  {
    String jarName = t.getJarfile();
    if (jarName == null)
    {
      System.out
          .println("No jar file has been provided. Please specify the jar file of your installer in your project file.");
      return false;
    }
    
    this.mBootstrapTable[2].setId("jar");
    this.mBootstrapTable[2].setPos(this.mBootstrapPosition);
    // The table entries and the position are updated before the copy. If the copy fails, false is
    // returned and the table is never written.
    this.mBootstrapTable[2].setLength((int)new File(jarName).length());
    this.mBootstrapTable[2].setDiskSpace(this.mBootstrapTable[2].getLength());
    this.mBootstrapTable[2].setFilename("install.jar");
    this.mBootstrapPosition += mBootstrapTable[2].getLength();

    if (appendFile(new File(jarName)))
    {
      this.mBootstrapTable[3].setId("data");
      this.mBootstrapTable[3].setPos(this.mBootstrapPosition);
      // filesets.jar is read from the current working directory.
      this.mBootstrapTable[3].setLength((int)new File("filesets.jar").length());
      this.mBootstrapTable[3].setDiskSpace(this.mBootstrapTable[3].getLength());
      this.mBootstrapTable[3].setFilename("filesets.jar");
      this.mBootstrapPosition += mBootstrapTable[3].getLength();

      String extraTempSpace = this.mPropMap.get("extratempspace");
      if (extraTempSpace == null)
      {
        extraTempSpace = "0";
      }
      
      // Only checks that the value is an integer. A non-numeric value throws NumberFormatException
      // out of the constructor. The text itself, not the parsed value, is stored in data1.
      Integer.parseInt(extraTempSpace);
      this.mBootstrapTable[3].setData1(extraTempSpace);

      return appendFile(new File("filesets.jar"));
    }
    
    return false;
  }

  /**
   * Append the usage file to the native Installer
   * @return boolean True if the usage has been append
   * @throws IOException
   */
  protected boolean appendUsageFile() throws IOException
  {
    String usageFileName = mPropMap.get("usage");
    // The position is set even when the usage file is missing, but then false is returned.
    this.mBootstrapTable[4].setPos(this.mBootstrapPosition);
    this.mBootstrapTable[4].setId("usage");
    if (usageFileName != null)
    {
      if (new File(usageFileName).exists())
      {
        this.mBootstrapTable[4].setLength((int)new File(usageFileName).length());
        this.mBootstrapTable[4].setDiskSpace(this.mBootstrapTable[4].getLength());
        this.mBootstrapTable[4].setFilename("usage.txt");
        this.mBootstrapPosition += this.mBootstrapTable[4].getLength();
        return appendFile(new File(usageFileName));
      }
      else
      {
        System.out
            .println("The provided usage file ["
                + usageFileName
                + "] doesn't not exists. Please specify a valid path for your usage file or remove the usage tag from your target.");
        return false;
      }
    }
    else
    {
      // Without a usage property, a one-line default usage text is written to a temporary file and
      // appended in its place.
      File defaultUsage = File.createTempFile("defaultSwinsUsage", ".txt");
      defaultUsage.deleteOnExit();
      FileOutputStream out = new FileOutputStream(defaultUsage);
      out.write("USAGE : ./executableName [-console] [-tempdir <dirName>] [-silent silentFile | -record recordFile [-key [<key>]] ]\n"
          .getBytes());
      out.close();
      this.mBootstrapTable[4].setLength((int)defaultUsage.length());
      this.mBootstrapTable[4].setDiskSpace(this.mBootstrapTable[4].getLength());
      this.mBootstrapTable[4].setFilename("usage.txt");
      this.mBootstrapPosition += this.mBootstrapTable[4].getLength();
      return appendFile(defaultUsage);
    }
  }

  /**
   * Append  the checking Jar to the native Installer
   * @return boolean True if the checking jar has been appended to the installar
   * @throws IOException if the append to the installer fails
   */
  protected boolean appendJvmCheckingJar() throws IOException
  {
    if (!("win32".equals(this.mPlatform)))
    {
      String umask = this.mPropMap.get("umask");
      // An empty umask is ignored, the same as a missing one.
      if ((umask != null) && (!"".equals(umask)))
      {
        try
        {
          // Check that the umask is a valid octal number and transfer bootstrap
          int i = Integer.parseInt(umask, 8);

          System.out.println("The umask has been set to the following decimal value"
                  + i + " (octal value was " + umask + ").");
          this.mBootstrapTable[5]
                              .setData1("" + i);
        }
        catch (NumberFormatException e)
        {
          System.out.println("Failed to store umask");
          System.out.println("The value provided for the umask (" + umask
                  + ") is not valid.");
          System.out.println("Please enter a valid octal number for the umask.");
          return false;
        }
      }
    }

    String jarLocation = this.mPropMap.get("jvm_checking_jar");
    if (jarLocation != null)
    {
      File jarFile = new File(jarLocation);
      if (jarFile.exists())
      {
        // Entry 5 gets its id and payload only when a checking jar is given. A umask alone sets
        // only data1.
        this.mBootstrapTable[5].setId("check");
        this.mBootstrapTable[5].setPos(this.mBootstrapPosition);
        this.mBootstrapTable[5].setLength((int)jarFile.length());
        this.mBootstrapTable[5].setDiskSpace(this.mBootstrapTable[5].getLength());
        this.mBootstrapTable[5].setFilename("check.jar");
        this.mBootstrapPosition += this.mBootstrapTable[5].getLength();
        return appendFile(jarFile);
      }
      else
      {
        System.out.println("The provided jar file [" + jarLocation
                + "] does not exists");
        return false;
      }
    }
    else if (this.mPropMap.get("jvm_search") != null)
    {
      System.out
          .println("The jvm search has been activated. A jvm checking jar should be specified, as well as a requirement file");
      return false;
    }
    return true;
  }

  /**
   * Append the Requirement File to the native installer
   * @return true if the file has been append
   * @throws IOException if we fails to append to the file
   */
  protected boolean appendReqFile() throws IOException
  {
    String reqFilePath = this.mPropMap.get("req_file");
    if (reqFilePath != null)
    {
      File reqFile = new File(reqFilePath);
      if (reqFile.exists())
      {
        this.mBootstrapTable[6].setId("req");
        this.mBootstrapTable[6].setPos(this.mBootstrapPosition);
        this.mBootstrapTable[6].setLength((int)reqFile.length());
        this.mBootstrapTable[6].setDiskSpace(this.mBootstrapTable[6].getLength());
        this.mBootstrapTable[6].setFilename("req.txt");
        this.mBootstrapPosition += this.mBootstrapTable[6].getLength();
        return appendFile(reqFile);
      }
      else
      {
        System.out.println("The provided requirement file [" + reqFilePath
                + "] does not exists");
        return false;
      }
    }
    else if (this.mPropMap.get("jvm_search") != null)
    {
      System.out
          .println("The jvm search has been activated. A jvm checking jar should be specified, as well as a requirement file");
      return false;
    }
    return true;
  }

  /**
   * Append the arguments validation file to the native installer
   * @return true if the file has been appended or no validation is requested
   * @throws IOException
   */
  protected boolean appendArgsValidationFile() throws IOException
  {
    String argsValidationFilePath = this.mPropMap.get("args_validation_file");
    this.mBootstrapTable[7].setId("args");
    this.mBootstrapTable[7].setPos(this.mBootstrapPosition);

    if (argsValidationFilePath != null)
    {
      // "valid" in data1 tells the bootstrap that a validation file follows. "noValid" means the
      // entry has no payload.
      this.mBootstrapTable[7].setData1("valid");

      // We write all the basic arguments we always accept
      StringBuilder fullArgs = new StringBuilder();
      fullArgs.append("-tempdir {\n");
      fullArgs.append("Type \t\t= \tString\n");
      fullArgs.append("}\n");
      fullArgs.append("-console {\n");
      fullArgs.append("Type\t\t\t=\tNoValue\n");
      fullArgs.append("}\n");
      fullArgs.append("-multipleInstance {\n");
      fullArgs.append("Type\t\t\t=\tNoValue\n");
      fullArgs.append("}\n");
      fullArgs.append("-javaArgs {\n");
      fullArgs.append("Type\t\t\t=\tString\n");
      fullArgs.append("}\n");
      fullArgs.append("-noSplashScreen {\n");
      fullArgs.append("Type\t\t\t=\tNoValue\n");
      fullArgs.append("}\n");
      fullArgs.append("-location {\n");
      fullArgs.append("Type\t\t\t=\tString\n");
      fullArgs.append("}\n");
      fullArgs.append("-javaHome {\n");
      fullArgs.append("Type\t\t\t=\tString\n");
      fullArgs.append("}\n");
      fullArgs.append("-key {\n");
      fullArgs.append("Type\t\t\t=\tString\n");
      fullArgs.append("Optional\t\t= \tTrue\n");
      fullArgs.append("}\n");
      fullArgs.append("-silent {\n");
      fullArgs.append("Type\t\t\t=\tString\n");
      fullArgs.append("}\n");
      fullArgs.append("-record {\n");
      fullArgs.append("Type\t\t\t=\tString\n");
      fullArgs.append("}\n");
      fullArgs.append("-help {\n");
      fullArgs.append("Type\t\t\t=\tNoValue\n");
      fullArgs.append("}\n");
      fullArgs.append("-h {\n");
      fullArgs.append("Type\t\t\t=\tNoValue\n");
      fullArgs.append("}\n");

      // An empty path still produces a file, with only the built-in options.
      if (argsValidationFilePath.length() > 0)
      {
        File argsValidationFile = new File(argsValidationFilePath);
        if (!argsValidationFile.exists())
        {
          System.out.println("The provided arguments validation file ["
                  + argsValidationFilePath + "] does not exists");
          return false;
        }

        BufferedReader reader = new BufferedReader(new FileReader(argsValidationFile));
        String currentLine;
        while ((currentLine = reader.readLine()) != null)
        {
          fullArgs.append(currentLine);
          fullArgs.append("\n");
        }
        reader.close();
      }

      File tempArgsFile = File.createTempFile("argsValidation", ".cfg");
      tempArgsFile.deleteOnExit();
      BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(
          tempArgsFile));
      out.write(fullArgs.toString().getBytes());
      out.flush();
      out.close();

      this.mBootstrapTable[7].setLength((int)tempArgsFile.length());
      this.mBootstrapTable[7].setDiskSpace(this.mBootstrapTable[7].getLength());
      this.mBootstrapTable[7].setFilename("valid.txt");
      this.mBootstrapPosition += this.mBootstrapTable[7].getLength();
      return appendFile(tempArgsFile);
    }
    else this.mBootstrapTable[7].setData1("noValid");
    return true;
  }

  /**
   * Check if the xml variable has turned on the allow arg option in the 
   * our file
   */
  protected void checkAllowJavaArgs()
  {
    String allow = this.mPropMap.get("allow_java_args");
    if ((allow != null) && (allow.equalsIgnoreCase("true")))
    {
      // Marks the install jar entry so that -javaArgs is passed through. Only a case-insensitive
      // "true" turns it on.
      this.mBootstrapTable[2].setData1("allow");
    }
  }

  /**
   * write the bootstrap table into the bootstrap
   * @throws IOException
   */
  protected void writeBootstrapTable() throws IOException
  {
    // Writes 8 × 64 = 512 bytes, and the position grows by the same amount.
    for (int i = 0; i < this.mBootstrapTable.length; i++)
      writeBoostrapEntry(i);
  }

  /**
   * Write one 64 byte entry of the bootstrap table, each field zero padded
   * @param i The index of the entry in the table
   * @throws IOException
   */
  protected void writeBoostrapEntry(int i) throws IOException
  {
    // The id must be at most 8 bytes and the file name at most 12 bytes. The padding loops write
    // nothing for longer values, so the entry would no longer be 64 bytes.
    this.mOutputFile.write(this.mBootstrapTable[i].getId().getBytes());

    for (int k = 0; k < 8 - this.mBootstrapTable[i].getId().length(); k++)
      this.mOutputFile.write(0);

    writeInt(this.mBootstrapTable[i].getPos());
    writeInt(this.mBootstrapTable[i].getLength());
    writeInt(this.mBootstrapTable[i].getDiskSpace());
    this.mOutputFile.write(this.mBootstrapTable[i].getFilename().getBytes());

    for (int k = 0; k < 12 - this.mBootstrapTable[i].getFilename().length(); k++)
      this.mOutputFile.write(0);
    byte[] data1 = this.mBootstrapTable[i].getData1().getBytes();
    // data1 is cut to 16 bytes. data2 is written in full, so it must be at most 16 bytes.
    this.mOutputFile.write(data1, 0, Math.min(data1.length, 16));
    for (int k = 0; k < 16 - data1.length; k++)
      this.mOutputFile.write(0);
    this.mOutputFile.write(this.mBootstrapTable[i].getData2().getBytes());
    for (int k = 0; k < 16 - this.mBootstrapTable[i].getData2().length(); k++)
      this.mOutputFile.write(0);
    this.mBootstrapPosition += 64;
  }

  /**
   * Search for a Jar in the classpath
   * @param pJarFile
   * @return
   */
  protected static String findInClassPath(String pJarFile)
  {
    // Returns the first class path element that ends with the given name. This is a suffix match,
    // so "x.jar" also matches "foox.jar". Returns null when nothing matches.
    StringTokenizer st = new StringTokenizer(
        System.getProperty("java.class.path"), System.getProperty("path.separator"));


    while (st.hasMoreElements())
    {
      String token = st.nextToken();
      if (token.endsWith(pJarFile)) return token;
    }
    return null;
  }

  /**
   * Unzip a entry in the ZipFile into the output file
   * @param zipFile The zipFile
   * @param entryName The name of the entry in the file
   * @return int The number of bytes written, or -1 if the entry was not found
   * @throws IOException
   */
  protected int unzip(ZipFile zipFile, String entryName) throws IOException
  {
    // Returns -1 for an empty archive or a missing entry. Otherwise returns the number of bytes
    // copied to the current output offset.
    if (zipFile.size() > 0)
    {
      Enumeration<? extends ZipEntry> e = zipFile.entries();
      while (e.hasMoreElements())
      {
        ZipEntry ze = e.nextElement();
        if (ze.getName().equals(entryName))
        {
          InputStream in = zipFile.getInputStream(ze);
          byte[] buf = new byte[10240];
          int read = in.read(buf);
          int size = 0;

          while (read > 0)
          {
            mOutputFile.write(buf, 0, read);
            size += read;
            read = in.read(buf);
          }
          in.close();
          return size;
        }
      }
      zipFile.close();
    }
    return -1;
  }

  /** Write an int in little-endian byte order
   * @param size
   * @throws IOException
   */
  private void writeInt(int size) throws IOException
  {
    // Writes the low byte first. Example: 5152 (0x1420) is written as 20 14 00 00.
    this.mOutputFile.write(size & 0xFF);
    size >>= 8;
    this.mOutputFile.write(size & 0xFF);
    size >>= 8;
    this.mOutputFile.write(size & 0xFF);
    size >>= 8;
    this.mOutputFile.write(size & 0xFF);
  }

  /** Append to the a file to the native Installer File
   * @param f The file to add
   * @return True if the file has been appended   
   * @throws IOException if we failed to append the file 
   */
  public boolean appendFile(File f) throws IOException
  {
    // Lengths are stored as 32-bit ints in the table, so larger files are rejected before any byte
    // is written.
    if (f.length() > Integer.MAX_VALUE)
    {
      System.out.println("The file " + f.getName()
              + "is to large to be handled by the assembler.");
      System.out.println("It has a size of " + f.length() / (1024 * 1024) + "Mb.");
      return false;
    }
    FileInputStream fin = new FileInputStream(f);
    int read;
    // Copies in chunks of up to 1 MB until end of file. An empty file appends nothing and still
    // returns true.
    while ((read = fin.read(mBuffer, 0, 1024 * 1024)) > 0)
      this.mOutputFile.write(mBuffer, 0, read);
    fin.close();
    return true;
  }

  public void close() throws IOException
  {
    this.mOutputFile.close();
  }

  public boolean createPPM(String pSource, String pDest) throws IOException
  {
    // Builds a binary PPM file (type P6) from the image: a text header with width, height and a
    // maximum value of 255, then 3 bytes per pixel.
    Image img = ImageIO.read(new File(pSource));

    int width;
    int height;
    try
    {
      // A size of -1 means it is not known yet, so this polls once a second. An interrupt returns
      // false and writes no file.
      while ((width = img.getWidth(null)) == -1)
      {
        Thread.sleep(1000);
      }

      while ((height = img.getHeight(null)) == -1)
      {
        Thread.sleep(1000);
      }
    }
    catch (InterruptedException ie)
    {
      return false;
    }
    int pixels[] = new int[width*height];
    // Pixels are grabbed in the default ARGB layout, one int per pixel, row by row.
    PixelGrabber pg = new PixelGrabber(img, 0, 0, width, height, pixels, 0,width);

    try
    {
      pg.grabPixels();
    }
    catch (InterruptedException e)
    {
      return false;
    }
    // An aborted grab returns false without creating the destination file.
    if ((pg.getStatus() & ImageObserver.ABORT) != 0)
    {
      return false;
    }

    BufferedOutputStream fout = new BufferedOutputStream(new FileOutputStream(pDest));

    fout.write("P6\n".getBytes());
    fout.write((width + " " + height + "\n").getBytes());
    fout.write("255\n".getBytes());

    int size = width * height;
    for (int i = 0; i < size; i++)
    {
      // Alpha is dropped. For example, 0xFF336699 is written as the bytes 0x33, 0x66, 0x99.
      int j = pixels[i];
      fout.write(((j >> 16) & 0xFF));
      fout.write(((j >> 8) & 0xFF));
      fout.write((j & 0xFF));
    }

    fout.flush();
    fout.close();

    return true;
  }
}
