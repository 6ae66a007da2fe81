/*
 * Windows file service in which native calls from libwin_services read and write a file's
 * attribute bits and report disk space and drive type. Owner, group, link and umask operations
 * throw NotImplementedException. setWritable treats the getPermissions result as a set of the
 * WIN32_FILE_ATTRIBUTE flags and changes only the read-only bit, while setReadable and
 * setExecutable return true without touching the file.
 */
package com.ellaria.installation.services.impl;

import com.ellaria.installation.services.BaseFileServiceImpl;
import com.ellaria.installation.services.FileService;
import com.ellaria.installation.services.ResourceServiceFactory;

import sun.reflect.generics.reflectiveObjects.NotImplementedException;

public class FileServiceImplWin32 extends BaseFileServiceImpl implements FileService
{
  /**
   * All bits are set (-1), so it never equals a single flag; the flags below are distinct powers
   * of two and combine with |.
   */
  public static final int WIN32_INVALID_FILE_ATTRIBUTES = -1;
  public static final int WIN32_FILE_ATTRIBUTE_ARCHIVE = 32;
  public static final int WIN32_FILE_ATTRIBUTE_COMPRESSED = 2048;
  public static final int WIN32_FILE_ATTRIBUTE_DEVICE = 64;
  public static final int WIN32_FILE_ATTRIBUTE_DIRECTORY = 16;
  public static final int WIN32_FILE_ATTRIBUTE_ENCRYPTED = 16384;
  public static final int WIN32_FILE_ATTRIBUTE_HIDDEN = 2;
  public static final int WIN32_FILE_ATTRIBUTE_NORMAL = 128;
  public static final int WIN32_FILE_ATTRIBUTE_NOT_CONTENT_INDEXED = 8192;
  public static final int WIN32_FILE_ATTRIBUTE_OFFLINE = 4096;
  public static final int WIN32_FILE_ATTRIBUTE_READONLY = 1;
  public static final int WIN32_FILE_ATTRIBUTE_REPARSE_POINT = 1024;
  public static final int WIN32_FILE_ATTRIBUTE_SPARSE_FILE = 512;
  public static final int WIN32_FILE_ATTRIBUTE_SYSTEM = 4;
  public static final int WIN32_FILE_ATTRIBUTE_TEMPORARY = 256;
  public static final int WIN32_FILE_ATTRIBUTE_VIRTUAL = 131072;
  
  static
  {
    ResourceServiceFactory.getResourceService().loadLibrary("libwin_services");
  }
  
  protected FileServiceImplWin32() {}
  
  public native int getPermissions(String fileName);
  
  public native boolean setPermissions(String fileName, int permissions);
  
  public boolean createLink(String sourceFileName, String targetFileName)
  {
    throw new NotImplementedException();
  }
  
  public int getFileGroup(String fileName)
  {
    throw new NotImplementedException();
  }
  
  public int getFileOwner(String fileName)
  {
    throw new NotImplementedException();
  }
  
  public String getSourceOfLink(String sourceFileName)
  {
    throw new NotImplementedException();
  }
  
  public boolean setFileOwnerAndGroup(String fileName, int owner, int group)
  {
    throw new NotImplementedException();
  }
  
  public boolean setFileOwnerAndGroup(String fileName, String owner, String group)
  {
    throw new NotImplementedException();
  }
  
  public int setUmask(int mask)
  {
    throw new NotImplementedException();
  }
  
  public boolean setWritable(String fileName, boolean v, int who)
  {
    // Clears or sets the read-only attribute bit
    if (v) {
      // A true v makes the file writable: masking with 0xFFFFFFFE clears bit 0 (READONLY) and
      // keeps every other bit, so 33 (ARCHIVE|READONLY) becomes 32. The attributes are read and
      // then written back in two separate native calls. The who argument is not used.
      return setPermissions(fileName, getPermissions(fileName) & 0xFFFFFFFE);
    }
    // A false v sets bit 0, so 32 becomes 33 and the file is marked read-only.
    return setPermissions(fileName, getPermissions(fileName) | 0x1);
  }
  
  public boolean setReadable(String fileName, boolean v, int who)
  {
    // Returns true whatever v and who are, and makes no native call.
    return true;
  }
  
  public boolean setExecutable(String fileName, boolean v, int who)
  {
    return true;
  }
  
  public native long getDiskSpace(String fileName);
  
  private native int getDriveTypeNative(String fileName);
  
  public int getDriveType(String fileName)
  {
    // Adds a trailing backslash when it is missing, so "C:" reaches the native call as "C:\". A
    // null fileName throws NullPointerException here.
    if (!fileName.endsWith("\\")) {
      fileName = fileName + "\\";
    }
    return getDriveTypeNative(fileName);
  }
}
