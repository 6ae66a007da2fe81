package com.ellaria.installation.savepoint;

import com.ellaria.installation.logging.InstallationLog;
import com.ellaria.installation.logging.SwLogger;
import com.ellaria.installation.util.ZipUtilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
  Implementation of savepoints.
 @exclude
 */
public class CreateSavePointImpl
{
  private int totalFiles;


  /**
    Constructor.
    */
  public CreateSavePointImpl()
  {
  }

  /**
    Creates the savepoint.

    @param  Destination File to create containing savepoint.
    @param  excludeStrs LinkedList of folder/files not to inlcude in savepoint.
    @param  includeStrs LinkedList of folder/files that need to be included in savepoint.
    @throws IOException  If a file operation fails.
    */

  public void createSavePoint(String Destination, LinkedList<String> excludeStrs, LinkedList<String> includeStrs) throws IOException
  {
    ZipOutputStream out = null;
    try
    {
      out = new ZipOutputStream(new FileOutputStream(Destination));
      ZipEntry zipArchiveRootEntry = new ZipEntry("/");
      out.putNextEntry(zipArchiveRootEntry);
      out.closeEntry();

      HashSet<String> dirSet = new HashSet<String>();

      InstallationLog.info("Creating application save point");
      totalFiles = countFiles(includeStrs, excludeStrs);
      InstallationLog.dev("Saving " + totalFiles + " files");
      SwLogger.finer("Saving " + totalFiles + " files in savepoint");

      for (String s : excludeStrs)
      {
        SwLogger.finest("excluded from savepoint : \t" + s);
      }

      for (String currentPath : includeStrs)
      {
        SwLogger.finer("IN INCLUDE STRS SAVEPOINT");
        SwLogger.info (currentPath);
        if (new File(currentPath).exists())
          ZipUtilities.zip(new File(currentPath), out, excludeStrs, dirSet, true);
        else
        {
          SwLogger.warning("Unable to back up the file \"" + currentPath + "\". This file does not exist.");
          continue;
        }
      }
    } finally {
      if (out != null)
      {
        try
        {
          out.close();
        } catch (IOException e) {
          SwLogger.warning(e.getClass() + " caught while trying to close zip file \"" + Destination + "\".");
          e.printStackTrace();
        }
      }
    }
  }

  private int countFiles(LinkedList<String> includes, LinkedList<String> excludes)
  {
    int count = 0;

    for (int i = 0; i < includes.size(); i++)
    {
      if (!excludes.contains(includes.get(i)))
        count += countFiles(new File(includes.get(i)), excludes);
    }

    return count;
  }

  private int countFiles(File dir, LinkedList<String> excludes)
  {
    int count = 0;

    if (dir.exists())
    {
      if (dir.isDirectory())
      {
        File[] files = dir.listFiles();

        if (files == null)
          files = new File[0];

        for (int i = 0 ; i < files.length; i++)
        {
          if (!excludes.contains(files[i].getAbsolutePath().replaceAll("\\\\", "/")))
            count += countFiles(files[i], excludes);
        }
      }

      count += 1;
    }

    return count;
  }
}
