/*
 * Implements the Windows file service by combining native calls with small Java helpers.
 * Permissions, disk space and drive type come from a native library that is loaded when the class
 * initializes. Writability is changed by reading the attribute bits, flipping the read-only bit
 * and writing them back, so the two native permission calls run in that order. Ownership, group,
 * link and umask operations throw UnsupportedOperationException, and readable or executable
 * changes report success without touching the file.
 */
package com.ellaria.installation.services.impl;

import com.ellaria.installation.services.BaseFileServiceImpl;
import com.ellaria.installation.services.FileService;
import com.ellaria.installation.services.ResourceServiceFactory;

public class FileServiceImplWin32 extends BaseFileServiceImpl implements FileService
{
    public static final int WIN32_INVALID_FILE_ATTRIBUTES          = 0xFFFFFFFF; // -1 in Java

    public static final int WIN32_FILE_ATTRIBUTE_ARCHIVE           = 0x00000020;
    public static final int WIN32_FILE_ATTRIBUTE_COMPRESSED        = 0x00000800;
    public static final int WIN32_FILE_ATTRIBUTE_DEVICE            = 0x00000040;
    public static final int WIN32_FILE_ATTRIBUTE_DIRECTORY         = 0x00000010;
    public static final int WIN32_FILE_ATTRIBUTE_ENCRYPTED         = 0x00004000;
    public static final int WIN32_FILE_ATTRIBUTE_HIDDEN            = 0x00000002;
    public static final int WIN32_FILE_ATTRIBUTE_NORMAL            = 0x00000080;
    public static final int WIN32_FILE_ATTRIBUTE_NOT_CONTENT_INDEXED = 0x0000002000;
    public static final int WIN32_FILE_ATTRIBUTE_OFFLINE           = 0x00001000;
    public static final int WIN32_FILE_ATTRIBUTE_READONLY          = 0x00000001;
    public static final int WIN32_FILE_ATTRIBUTE_REPARSE_POINT      = 0x00000400;
    public static final int WIN32_FILE_ATTRIBUTE_SPARSE_FILE        = 0x00000200;
    public static final int WIN32_FILE_ATTRIBUTE_SYSTEM            = 0x00000004;
    public static final int WIN32_FILE_ATTRIBUTE_TEMPORARY         = 0x00000100;
    public static final int WIN32_FILE_ATTRIBUTE_VIRTUAL           = 0x00020000;



    /**
     * Runs once when the class initializes, so the native methods below are bound before any
     * instance can call them.
     */
    static
    {
        ResourceServiceFactory.getResourceService().loadLibrary( "libwin_services" );
    }

    /**
     * Protected, so instances come from this package or from subclasses rather than from arbitrary
     * callers.
     */
    protected FileServiceImplWin32()
    {
    }
    
    public native int getPermissions(String pFileName);
    public native boolean setPermissions(String pFileName, int pPerms);

    public boolean createLink( String pSource, String pTarget )
    {
        throw new UnsupportedOperationException();
    }


    public int getFileGroup( String pFileName )
    {
        throw new UnsupportedOperationException();
    }


    public int getFileOwner( String pFileName )
    {
        throw new UnsupportedOperationException();
    }

    
    public String getSourceOfLink( String pFileName )
    {
        throw new UnsupportedOperationException();
    }   
    
    public boolean setFileOwnerAndGroup( String pFileName, int pUser, int pGroup )
    {
        throw new UnsupportedOperationException();
    }

  
    public boolean setFileOwnerAndGroup( String pFileName, String pUser, String pGroup )
    {
        throw new UnsupportedOperationException();
    }   
  
    

    public int setUmask( int pUmask )
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Works on the file's attribute bits rather than on scoped permissions, so pScope is ignored.
     * For example, attributes 0x21 become 0x20 when making the file writable, and 0x20 become 0x21
     * when making it read-only; all other bits are kept as they were read.
     */
    public boolean setWritable(String pName, boolean pWritable, int pScope)
    {
        if (pWritable) 
            return setPermissions(pName, getPermissions(pName) & ~(0x1 /*READONLY*/));
        
        return setPermissions(pName, getPermissions(pName) | 0x1 /*READONLY*/);
    }

    public boolean setReadable(String pName, boolean pReadable, int pScope)
    {
        return true;
    }

   
    public boolean setExecutable(String pName, boolean pExecutable, int pScope)
    {
        return true;
    }


    /**
     * 
     * @param pPath - something like "C:\" or "C:"
     */
    public native long getDiskSpace(String pPath);
    
    /**
     * @param pPath - drive root with a trailing backslash, like "C:\"
     * 
     * @return the drive type reported by the system
     */
    private native int getDriveTypeNative(String pPath);
    /**
     * Adds the trailing backslash that the native call expects, so "C:" becomes "C:\" while "C:\"
     * passes through unchanged; a null path throws NullPointerException here.
     */
    public int getDriveType(String pPath)
    {
        if(!pPath.endsWith("\\")){
            pPath = pPath +"\\";
        }
        return getDriveTypeNative(pPath);
    }


}
