/*
 * Builds a self-extracting native installer: it copies a platform bootstrap executable out of a
 * native jar, then appends payload files such as the splash image, JVM archive, installer and
 * filesets jars, usage text, argument rules, check jar and requirements file. mBootstrapPosition
 * tracks the output offset. Each append step writes its file in sequence and records id, offset,
 * length and disk space in a fixed eight-slot table. extractBootstrap first writes that table as a
 * placeholder. Once every step succeeds, the constructor seeks back to the remembered table offset
 * and overwrites it with the filled entries.
 */
package com.ellaria.installation.installer.assembler;

import com.ellaria.installation.base.DataRegistryFactory;
import com.ellaria.installation.installer.model.project.Property;
import com.ellaria.installation.installer.model.project.Target;

import java.awt.Image;
import java.awt.image.ImageObserver;
import java.awt.image.PixelGrabber;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.Arrays;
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
 * Instances do all their work in the constructor, and the output file is closed before it returns
 * or throws.
 */
public class NativeInstaller {

	/**
	 * One row of the bootstrap table; every string defaults to "" so a slot no step fills is
	 * written as zero bytes.
	 */
	private static class BootstrapEntry {
		private String mId = "";
		private long mPos = 0;
		private long mLength = 0;
		private long mDiskSpace = 0;
		private String mFilename = "";
		private String mData1 = "";
		private String mData2 = "";
		
		public void setId(String id) { mId = id; }
		public String getId() { return mId; }
		public void setPos(long pos) { mPos = pos; }
		public long getPos() { return mPos; }
		public void setLength(long parseLong) { mLength = parseLong; }
		public long getLength() { return mLength; }
		public void setDiskSpace(long diskspace) { mDiskSpace = diskspace; }
		public long getDiskSpace() { return mDiskSpace; }
		public void setFilename(String filename) { mFilename = filename; }
		public String getFilename() { return mFilename; }
		public void setData1(String data1) { mData1 = data1; }
		public String getData1() { return mData1; }
		public void setData2(String data2) { mData2 = data2; }
		public String getData2() { return mData2; }
	}

	/**
	 * Entry names of the bootstrap binaries inside the platform native jars.
	 */
	private static String sBootstrapAIX64 = "bin/AIX64/bootstrap";
	private static String sBootstrapRHEL = "bin/RHEL/bootstrap";
	private static String sBootstrapWin64 = "bin/win64/bootstrap.exe";

	/**
	 * Running offset of the next byte to be written; each append step must read it before
	 * advancing it, or recorded positions drift.
	 */
	private long mBootstrapPosition;
	/**
	 * Offset just past the marker where the table is written, both as a placeholder and again at
	 * the end.
	 */
	private long mBootstrapTableLocation;

	/**
	 * Slots by index: 0 splash, 1 jvm, 2 jar, 3 data, 4 usage, 5 check, 6 req, 7 args; slot order
	 * is not the order payloads are written.
	 */
	private BootstrapEntry[] mBootstrapTable;
	private Map<String, String> mPropMap;
	private String mPlatform;
	private RandomAccessFile mOutputFile;
	
	/**
	 * One 1 MiB copy buffer reused by every appendFile call.
	 */
	private byte[] mBuffer = new byte[1024*1024];

	/**
	 * Creates a native installer with the given file as output.
	 * 
	 * @param pTarget
	 *            the target to create
	 * @param pBuildProperties
	 *            the build properties
	 * @throws IOException
	 *             if anything goes wrong during creation
	 */
	public NativeInstaller(Target pTarget, Properties pBuildProperties)
			throws IOException {

		// Platform picks the bootstrap jar and also changes how the splash, UAC and umask steps
		// behave.
		mPlatform = pTarget.getPlatform();
		mBootstrapTable = new BootstrapEntry[8];
		for (int i=0; i<8; i++) mBootstrapTable[i] = new BootstrapEntry();	

		mBootstrapPosition = 0;

		List<Property> pPropertyList = pTarget.getProperties();
		mPropMap = new HashMap<String, String>();
		if (pPropertyList != null) {
			for (Property p : pPropertyList) {
				// Names are lowercased so project properties match the lowercase keys looked up
				// below regardless of their case.
				mPropMap.put(p.getName().toLowerCase(), p.getValue());
			}
		}

		File exeFile = new File(pTarget.getExefile());
		// RandomAccessFile in "rw" mode does not truncate an existing file, so an old longer
		// executable would leave stale trailing bytes; deletion failure only prints a message.
		if (exeFile.exists()) {
			if (!exeFile.delete()) {
				System.out.println("Failed to remove old native installer");
			}
		}
		mOutputFile = new RandomAccessFile(exeFile, "rw");

		if ("AIX64".equals(mPlatform)) {
			extractBootstrap(sBootstrapAIX64,DataRegistryFactory.getDataRegistry().retrieveValue("JarPathNative")
					+ "swins-native-AIX64.jar");
		}
		else if ("RHEL".equals(mPlatform)) {
			extractBootstrap(sBootstrapRHEL,DataRegistryFactory.getDataRegistry().retrieveValue("JarPathNative") 
					+ "swins-native-RHEL.jar");
		}
		else if ("win64".equals(mPlatform)) {
			extractBootstrap(sBootstrapWin64,DataRegistryFactory.getDataRegistry().retrieveValue("JarPathNative")
					+ "swins-native-win64.jar");
		}
		else {
			throw new IOException("Unable to find the bootstrap for the platform '"+mPlatform+"'");
		}

		// Short-circuit order matters: each step writes at the current file pointer, so the
		// payloads land in exactly this sequence and any false stops later steps.
		if (			appendSplash() &&
					appendJvm() &&
					appendInstallerJar(pTarget) &&
					appendUsageFile() &&
					appendArgsValidationFile() &&
					appendJvmCheckingJar() &&
					appendReqFile()) {
			
			checkAllowJavaArgs();

			// Payloads were written after the placeholder table, so seeking back overwrites only
			// those 608 bytes with the real entries.
			mOutputFile.seek(mBootstrapTableLocation);
			writeBootstrapTable();
		} else {
			// The partly written executable is left on disk when a step fails.
			close();
			throw new IOException("Failed to create the native installer " + exeFile);
		}

		close();
		// Makes the result executable for all users, not only the owner.
		exeFile.setExecutable(true, false);
	}
	
	// Boyer-Moore-Horspool search
	// the bytes can have any value in 0..255
	public static int search(byte[] pattern, byte[] data) {
	    // Compares right to left from the pattern's last byte down to index 1 and returns the data
	    // index aligned with pattern[0], or -1.
	    int m = pattern.length;
	    int n = data.length;

	    // A pattern longer than the data can never match; an empty pattern also ends with -1
	    // because the loop never runs.
	    if (m > n) return -1;

	    // the character jump table
	    int[] shift = new int[256];

	    // default shift is the pattern length
	    Arrays.fill(shift, m);

	    // build the pattern's jump table
	    int j;
	    for (j = 0; j < m; j++) {
	        // Each byte maps to its distance from its last occurrence to the pattern end; for
	        // "abc", a=2, b=1, c=0, and absent bytes keep 3.
	        shift[pattern[j] & 0xFF] = m - j - 1;
	    }

	    // search
	    int i = m - 1;

	    for (j = m - 1; j > 0; j--) {
	        while (data[i] != pattern[j]) {
	            // The jump is at least m-j so the window always moves forward, and the compare
	            // restarts from the last pattern byte.
	            i += Math.max(m - j, shift[data[i] & 0xFF]);
	            if (i >= n) return -1;
	            j = m - 1;
	        }
	        i--;
	    }
	    return i;
	}

	protected void extractBootstrap(String pResourceName, String jarName) throws IOException {
		// A null path means the native jar location could not be resolved from the data registry.
		if (jarName == null) throw new IOException("Unable to find the bootstrap");

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		
		// Zero bytes extracted is treated as failure too, so an empty bootstrap entry is rejected.
		if (unzip(new ZipFile(jarName), pResourceName, dos) <= 0) throw new IOException("Unable extract the bootstrap");
		byte[] bootstrapBin = baos.toByteArray();

		// Since the target is known, change the UAC setting
		String sUAC = mPropMap.get("uacsetting");
		if (sUAC != null) {
			if (!mPlatform.startsWith("win")) throw new IllegalArgumentException("UACSetting parameter is only allowed on Windows targets");
			// Only these three values are accepted, and the check is case-sensitive.
			if (!sUAC.equals("asInvoker") &&
					!sUAC.equals("highestAvailable") &&
					!sUAC.equals("requireAdministrator")) throw new IllegalArgumentException("UACSetting can only be: asInvoker, highestAvailable or requireAdministrator");

			byte[] oldData = "\"HighestAvailable\"              ".getBytes();
			// Padding with spaces and cutting to the placeholder's length keeps the replacement
			// the same byte length, so no offset inside the binary moves.
			byte[] newData = ("\""+sUAC+"\"                              ").substring(0,oldData.length).getBytes();

			int pos = search(oldData,bootstrapBin);
			if (pos < 0) throw new IOException("Failed to locate the UAC setting in the bootstrap");
			// Patches the bytes in place before anything is written, so the written bootstrap
			// already carries the chosen setting.
			for (int i=0; i<oldData.length; i++) bootstrapBin[pos+i] = newData[i];

			System.out.println("UAC setting changed to '"+sUAC+"'");
		}
		
		mOutputFile.write(bootstrapBin);
		mBootstrapPosition = bootstrapBin.length;

		// Round up to next multiple of 0x400
		if ((mBootstrapPosition & 0x3FF) != 0) {
			// Example: a 5000-byte bootstrap gives 5000 & 0x3FF = 904, so 120 zero bytes are
			// written and the position becomes 5120.
			for (long i = mBootstrapPosition & 0x3FF; i < 0x400; i++) {
				mOutputFile.write(0);
				mBootstrapPosition++;
			}
		}

		String bootstrapTableMarker = "_BOOTSTRAP_TABLE_MARKER_";
		// The 24-byte ASCII marker sits between two copies of the same four bytes, 32 bytes in
		// all, right before the table.
		mOutputFile.write(0xBA);
		mOutputFile.write(0xDC);
		mOutputFile.write(0x0D);
		mOutputFile.write(0xE5);

		mBootstrapPosition += 4;

		mOutputFile.write(bootstrapTableMarker.getBytes());
		mBootstrapPosition += bootstrapTableMarker.getBytes().length;

		mOutputFile.write(0xBA);
		mOutputFile.write(0xDC);
		mOutputFile.write(0x0D);
		mOutputFile.write(0xE5);

		mBootstrapPosition += 4;

		mBootstrapTableLocation = mBootstrapPosition;

		// Writes eight empty 76-byte entries as placeholders and advances the position by 608, so
		// the first payload starts after the table.
		writeBootstrapTable();
	}

	protected boolean appendSplash() throws IOException {

		mBootstrapTable[0].setId("splash");
		// Recorded before the length is known; the length is added to the running offset only
		// after the file is appended.
		mBootstrapTable[0].setPos(mBootstrapPosition);

		String splashName = mPropMap.get("splash");
		if (splashName == null) {
			System.out.println("No splash screen has been provided. Please specify a splash screen in your project file in order to create an installer");
			return false;
		}

		String finalSplash;
		if ("win64".equals(mPlatform)) {
			// Windows keeps the image bytes unchanged with its original extension; other platforms
			// get a converted PPM.
			finalSplash = "splash."+splashName.substring(splashName.lastIndexOf(".")+1);
			// Splash for windows can be just the image
			if (!appendFile(new File(splashName))) return false;
			mBootstrapTable[0].setLength(new File(splashName).length());
			mBootstrapTable[0].setDiskSpace(mBootstrapTable[0].getLength());
		} else {
			finalSplash = "splash.ppm";
			File splashFile = new File(finalSplash);
			if (splashFile.exists()) {
				if (!splashFile.delete()) System.out.println("Failed to delete "+splashFile);
			}
			// The PPM is created in the working directory under a fixed name and deleted when the
			// JVM exits; the return value of createPPM is not checked.
			createPPM(splashName,finalSplash);
			if (!appendFile(splashFile)) return false;
			mBootstrapTable[0].setLength(splashFile.length());
			mBootstrapTable[0].setDiskSpace(mBootstrapTable[0].getLength());
			splashFile.deleteOnExit();
		}
		mBootstrapTable[0].setFilename(finalSplash);

		mBootstrapPosition += mBootstrapTable[0].getLength();
		return true;
	}

	protected boolean appendJvm() throws IOException {

		mBootstrapTable[1].setId("jvm");

		String jvmFile = mPropMap.get("jvm");
		String jvmSearch = mPropMap.get("jvm_search");

		if (jvmFile != null) {

			// The name depends only on whether the path ends in ".exe", whatever the archive
			// holds.
			mBootstrapTable[1].setFilename(jvmFile.endsWith(".exe") ? "jvm.exe" : "jvm.bin");
			mBootstrapTable[1].setLength(new File(jvmFile).length());

			// Get the uncompressed size of the JVM to set the disk space
			ZipFile z = new ZipFile(jvmFile);
			long unpackedSize = 0;
			for (Enumeration<? extends ZipEntry> e = z.entries(); e.hasMoreElements(); ) {
				ZipEntry entry = e.nextElement();
				// Each entry is rounded up to whole 8 KiB blocks, plus one block when the size is
				// already a multiple: 10000 bytes counts 16384, and 8192 also counts 16384. An
				// unknown size of -1 counts 0.
				unpackedSize += ((entry.getSize()>>13) + 1)<<13;
			}
			mBootstrapTable[1].setDiskSpace(unpackedSize);

			boolean ok = appendFile(new File(jvmFile));
			z.close();
			if (!ok) {
				System.out.println("Failed to append the jvm to the installer executable");
				return false;
			}
		}

		// With neither property set, slot 1 keeps only its id, with zero offset and length.
		if ((jvmSearch == null) && (jvmFile == null)) {
			System.out.println("No jvm has been provided. This will mandate the use of the -javaHome parameter when launching this installer");
			return true;
		}

		// Limited to 16 bytes because it is stored in the 16-byte data1 field of the entry.
		if (jvmSearch != null && jvmSearch.getBytes().length > 16) {
			System.out.println("The jvm_search value cannot exceed 16 bytes");
			return false;
		}
		if (jvmSearch != null) mBootstrapTable[1].setData1(jvmSearch);
		// When only jvm_search is given, the entry gets the current offset with length 0 and
		// nothing is appended.
		mBootstrapTable[1].setPos(mBootstrapPosition);
		mBootstrapPosition += mBootstrapTable[1].getLength();

		return true;
	}

	protected boolean appendInstallerJar(Target pTarget) throws IOException {
		String jarName = pTarget.getJarfile();

		if (jarName == null) {
			System.out.println("No jar file has been provided. Please specify the jar file of your installer in your project file.");
			return false;
		}

		mBootstrapTable[2].setId("jar");
		mBootstrapTable[2].setPos(mBootstrapPosition);

		// The position bookkeeping happens before the jar is actually written; the offsets still
		// hold because the jar is appended before filesets.jar.
		mBootstrapTable[2].setLength(new File(jarName).length());
		mBootstrapTable[2].setDiskSpace(mBootstrapTable[2].getLength());
		mBootstrapTable[2].setFilename("install.jar");
		mBootstrapPosition += mBootstrapTable[2].getLength();

		// filesets.jar is expected next to the output executable. A missing file gives length 0
		// here, and FileInputStream in appendFile then throws FileNotFoundException.
		File filesetsJar = new File(new File(pTarget.getExefile()).getParent(),"filesets.jar");

		if (appendFile(new File(jarName))) {

			mBootstrapTable[3].setId("data");
			mBootstrapTable[3].setPos(mBootstrapPosition);
			mBootstrapTable[3].setLength(filesetsJar.length());
			mBootstrapTable[3].setDiskSpace(mBootstrapTable[3].getLength());
			mBootstrapTable[3].setFilename("filesets.jar");
			mBootstrapPosition += mBootstrapTable[3].getLength();

			String extraTempSpace = mPropMap.get("extratempspace");
			if (extraTempSpace == null) extraTempSpace = "0";
			// Parsed only to validate: a non-integer throws NumberFormatException, and the
			// original string is what gets stored.
			Integer.parseInt(extraTempSpace);
			mBootstrapTable[3].setData1(extraTempSpace);

			return appendFile(filesetsJar);
		}
		return false;
	}

	protected boolean appendUsageFile() throws IOException {

		String usageFileName = mPropMap.get("usage");

		if (usageFileName != null) {
			if (new File(usageFileName).exists()) {
				mBootstrapTable[4].setId("usage");
				mBootstrapTable[4].setPos(mBootstrapPosition);
				mBootstrapTable[4].setLength(new File(usageFileName).length());
				mBootstrapTable[4].setDiskSpace(mBootstrapTable[4].getLength());
				mBootstrapTable[4].setFilename("usage.txt");
				mBootstrapPosition += mBootstrapTable[4].getLength();
				return appendFile(new File(usageFileName));
			} else {
				System.out.println("The provided usage file ["+usageFileName+"] doesn't not exists. Please specify a valid path for your usage file or remove the usage tag from your target.");
				return false;
			}
		} else {
			// Without a usage property, a temporary file with a fixed usage line is embedded
			// instead, so slot 4 is always filled on success.
			File defaultUsage = File.createTempFile("defaultSwinsUsage", ".txt");
			defaultUsage.deleteOnExit();
			FileOutputStream out = new FileOutputStream(defaultUsage);
			out.write("USAGE : ./executableName [-console] [-tempdir <dirName>] [-silent silentFile | -record recordFile [-key [<key>]] ]\n".getBytes());
			out.close();
			mBootstrapTable[4].setId("usage");
			mBootstrapTable[4].setPos(mBootstrapPosition);
			mBootstrapTable[4].setLength(defaultUsage.length());
			mBootstrapTable[4].setDiskSpace(mBootstrapTable[4].getLength());
			mBootstrapTable[4].setFilename("usage.txt");
			mBootstrapPosition += mBootstrapTable[4].getLength();
			return appendFile(defaultUsage);
		}
	}

	protected boolean appendJvmCheckingJar() throws IOException {

		if (!"win64".equals(mPlatform)) {
			//Check if the user has provided an umask to set on the bootstrap
			String umask = mPropMap.get("umask");
			if (umask != null && !"".equals(umask)) {
				//Parse the umask to an integer
				try {
					// The value is read as octal, so "022" becomes 18 and is stored as the text
					// "18".
					int i = Integer.parseInt(umask, 8);
					System.out.println("The umask has been set to the following decimal value" + i +
							" (octal value was " + umask + ").");
					//prepare it for the assembler
					mBootstrapTable[5].setData1(i+"");
					
				} catch (NumberFormatException e) {
					String msg = "Failed to store umask";
					System.out.println(msg);
					System.out.println("The value provided for the umask (" + umask + ") is not valid.");
					System.out.println("Please enter a valid octal number for the umask.");
					return false;
				}
			}
		}
		
		String jarLocation = mPropMap.get("jvm_checking_jar");
		if (jarLocation != null) {
			File jarFile = new File(jarLocation);
			if (jarFile.exists()) {
				mBootstrapTable[5].setId("check");
				mBootstrapTable[5].setPos(mBootstrapPosition);
				mBootstrapTable[5].setLength(jarFile.length());
				mBootstrapTable[5].setDiskSpace(mBootstrapTable[5].getLength());
				mBootstrapTable[5].setFilename("check.jar");
				mBootstrapPosition += mBootstrapTable[5].getLength();
				return appendFile(jarFile);
			} else {
				System.out.println("The provided jar file ["+jarLocation+"] does not exists");
				return false;
			}
		} else {
			// jvm_search needs both a check jar and a requirements file; each of the two steps
			// enforces this separately.
			if (mPropMap.get("jvm_search") != null) {
				System.out.println("The jvm search has been activated. A jvm checking jar should be specified, as well as a requirement file");
				return false;
			} else {
				return true;
			}
		}
	}

	protected boolean appendReqFile() throws IOException {
		String reqFilePath = mPropMap.get("req_file");
		if(reqFilePath != null) {
			File reqFile = new File(reqFilePath);
			if(reqFile.exists()) {
				mBootstrapTable[6].setId("req");
				mBootstrapTable[6].setPos(mBootstrapPosition);
				mBootstrapTable[6].setLength(reqFile.length());
				mBootstrapTable[6].setDiskSpace(mBootstrapTable[6].getLength());
				mBootstrapTable[6].setFilename("req.txt");
				mBootstrapPosition += mBootstrapTable[6].getLength();
				return appendFile(reqFile);
			} else {
				System.out.println("The provided requirement file [" + reqFilePath + "] does not exists");
				return false;
			}
		} else {
			if (mPropMap.get("jvm_search") != null) {
				System.out.println("The jvm search has been activated. A jvm checking jar should be specified, as well as a requirement file");
				return false;
			} else {
				return true;
			}
		}
	}

	protected boolean appendArgsValidationFile() throws IOException {
		// check and add swins commands file
		String argsValidationFilePath = mPropMap.get("args_validation_file");
		// Slot 7 gets its id and offset even when no rules file is given; it then has length 0 and
		// data1 "noValid".
		mBootstrapTable[7].setId("args");
		mBootstrapTable[7].setPos(mBootstrapPosition);
		
		if(argsValidationFilePath != null) {
			// mandatory values
			mBootstrapTable[7].setData1("valid");
			
			// add default swins args
			StringBuilder fullArgs = new StringBuilder();
			// Built-in launcher options are always placed before the project's own definitions in
			// the generated file.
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

			// add custom installer args if any
			if(argsValidationFilePath.length() > 0) {
				File argsValidationFile = new File(argsValidationFilePath);
				if (argsValidationFile.exists()) {
					String currentLine;
					BufferedReader reader = new BufferedReader(new FileReader(argsValidationFile));
					// Lines are copied unchanged and rejoined with "\n", so the platform line
					// endings in the source file are dropped.
					while((currentLine = reader.readLine()) != null)
					{
						fullArgs.append(currentLine);
						fullArgs.append("\n");
					}
					reader.close();
				} else {
					System.out.println("The provided arguments validation file ["+argsValidationFilePath+"] does not exists");
					return false;
				}
			}
			
			// generate arg validation file
			File tempArgsFile = File.createTempFile("argsValidation", ".cfg");
			tempArgsFile.deleteOnExit();
			BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(tempArgsFile));
			out.write(fullArgs.toString().getBytes());
			out.flush();
			out.close();
			
			mBootstrapTable[7].setLength(tempArgsFile.length());
			mBootstrapTable[7].setDiskSpace(mBootstrapTable[7].getLength());
			mBootstrapTable[7].setFilename("valid.txt");
			mBootstrapPosition += mBootstrapTable[7].getLength();
			
			return appendFile(tempArgsFile);
		}
		else {
			mBootstrapTable[7].setData1("noValid");
		}
		return true;
	}

	protected void checkAllowJavaArgs() {
		String allow = mPropMap.get("allow_java_args");
		if(allow!=null) {
			// Matches "true" case-insensitively; any other value leaves slot 2's data1 empty.
			if(allow.equalsIgnoreCase("true"))
				mBootstrapTable[2].setData1("allow");
		}
	}

	protected void writeBootstrapTable() throws IOException {

		// The full table is written at the current file pointer, so callers must position the file
		// first.
		for (int i=0; i<mBootstrapTable.length; i++) {
			writeBoostrapEntry(i);
		}
	}

	// first 8 bytes are the string ID
	// 8bytes:uint64_t, position in the exec
	// 8bytes:uint64_t, length of the file
	// 8bytes:uint64_t, free disk space required to work with this file
	// 12bytes:utf8, 8.3 filename if relevant
	// 16bytes:utf8, associated data
	// 16bytes:char, associated data 2
	// 8+8+8+8+12+16+16 == 76 bytes per entry
	protected void writeBoostrapEntry(int i) throws IOException {
		int k;
		mOutputFile.write(mBootstrapTable[i].getId().getBytes());
		// Each string field is zero-padded to its fixed width; the id and filename use character
		// count, while data1 uses byte count.
		for (k=0; k<8-mBootstrapTable[i].getId().length(); k++)  mOutputFile.write(0);
		writeLong(mBootstrapTable[i].getPos());
		writeLong(mBootstrapTable[i].getLength());
		writeLong(mBootstrapTable[i].getDiskSpace());
		mOutputFile.write(mBootstrapTable[i].getFilename().getBytes());
		for (k=0; k<12-mBootstrapTable[i].getFilename().length(); k++)  mOutputFile.write(0);
		mOutputFile.write(mBootstrapTable[i].getData1().getBytes());
		for (k=0; k<16-mBootstrapTable[i].getData1().getBytes().length; k++)  mOutputFile.write(0);
		mOutputFile.write(mBootstrapTable[i].getData2().getBytes());
		for (k=0; k<16-mBootstrapTable[i].getData2().length(); k++)  mOutputFile.write(0);
		// Advances by 76 bytes per entry; the final rewrite also adds to the position, but nothing
		// reads it afterwards.
		mBootstrapPosition += 8+8+8+8+12+16+16;
	}

	/**
	 * Finds the given jar file in the classpath and returns its location.
	 * 
	 * @param pJarFile
	 *            the jar file name
	 * @return the jar file absolute location, or null
	 */
	protected static String findInClassPath(String pJarFile) {
		// Splits the runtime classpath on the platform path separator and returns the first
		// element ending with the name, so "a.jar" also matches "/lib/xa.jar".
		StringTokenizer st = new StringTokenizer(System.getProperty("java.class.path"), System.getProperty("path.separator"));
		while (st.hasMoreElements()) {
			String token = (String) st.nextToken();
			if (token.endsWith(pJarFile))
				return token;
		}

		return null;
	}

	/**
	 * Unzip the requested entry in the bootstrap jar stored on the file system
	 * to a given data output.
	 * 
	 * @param zipFile
	 *            the zipFile to extract from
	 * @param entryName
	 *            The name of the zip entry
	 * @param out
	 *            the output to save the file
	 */
	protected long unzip(ZipFile zipFile, String entryName, DataOutput out) throws IOException {
		// An empty archive or a missing entry returns -1; the archive is closed only on the
		// not-found path.
		if (zipFile.size() > 0) {
			for (@SuppressWarnings("unchecked")
			Enumeration<ZipEntry> e = (Enumeration<ZipEntry>) zipFile.entries(); e.hasMoreElements(); ) {
				ZipEntry ze = e.nextElement();
				if (ze.getName().equals(entryName)) {
					InputStream in = zipFile.getInputStream(ze);
					byte[] buf = new byte[10240];
					int read = in.read(buf);
					long size = 0;
					// Copies in 10 KiB chunks and returns the total byte count, so an empty entry
					// returns 0.
					while (read > 0) {
						out.write(buf, 0, read);
						size += read;
						read = in.read(buf);
					}
					in.close();
					return size;
				}
			}

			zipFile.close();

		}
		return -1L;
	}

	private void writeLong(long size) throws IOException {
		// ByteBuffer defaults to big-endian, so each 64-bit field is written most significant byte
		// first.
		byte[] b = ByteBuffer.allocate(8).putLong(size).array();
		mOutputFile.write(b);
	}

	/**
	 * Appends a given file to the native installer.
	 * 
	 * @param f
	 *            the file to append
	 * @throws IOException
	 *             if anything goes wrong during appending
	 */
	public boolean appendFile(File f) throws IOException {
		if (f.length() > Long.MAX_VALUE) {
			System.out.println("The file "+f.getName()+" is too large to be handled by the assembler.");
			System.out.println("It has a size of "+(f.length()/1024)+"Kb.");
			return false;
		}
		FileInputStream fin = new FileInputStream(f);
		int read;
		// Copies at the current file pointer in 1 MiB chunks, so files land back to back in call
		// order.
		while ((read = fin.read(mBuffer, 0, 1024 * 1024)) > 0)
			mOutputFile.write(mBuffer, 0, read);
		fin.close();
		return true;
	}

	/**
	 * Closes the installer.
	 * 
	 * @throws IOException
	 *             if anything goes wrong during close
	 */
	public void close() throws IOException {
		mOutputFile.close();
	}

	public boolean createPPM(String pSource, String pDest) throws IOException {
		// ImageIO returns null for formats it cannot read, which is reported as false.
		Image img = ImageIO.read(new File(pSource));
		if (img == null)
			return false;
		int width = 0, height = 0;
		try {
			// getWidth and getHeight return -1 until the size is known, so this polls once per
			// second; interruption gives false.
			while ((width = img.getWidth(null)) == -1)
				Thread.sleep(1000);
			while ((height = img.getHeight(null)) == -1)
				Thread.sleep(1000);
		} catch (InterruptedException ie) {
			return false;
		}

		int[] pixels = new int[width * height];

		// Grabs the whole image as packed ARGB ints, one per pixel, row by row with scan width
		// equal to the image width.
		PixelGrabber pg = new PixelGrabber(img, 0, 0, width, height, pixels, 0, width);
		try {
			pg.grabPixels();
		} catch (InterruptedException e) {
			return false;
		}

		if ((pg.getStatus() & ImageObserver.ABORT) != 0)
			return false;

		BufferedOutputStream fout = new BufferedOutputStream(new FileOutputStream(pDest));

		// Binary PPM header: magic "P6", then width and height, then maxval 255, each line ending
		// in "\n".
		fout.write("P6\n".getBytes());
		fout.write((""+width+" "+height+"\n").getBytes());
		fout.write("255\n".getBytes());

		int size = width * height;
		for (int i = 0; i < size; i++) {
			int j = pixels[i];
			// Alpha is dropped and RGB written as three bytes; 0x80FF8040 becomes FF 80 40.
			fout.write((j >> 16) & 0xFF);
			fout.write((j >> 8) & 0xFF);
			fout.write((j & 0xFF));
		}

		fout.flush();
		fout.close();
		return true;
	}

}
