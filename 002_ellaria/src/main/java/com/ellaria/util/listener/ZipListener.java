package com.ellaria.util.listener;

import java.util.zip.ZipEntry;

/**********************************************************************************************************************************
 * This is an interface to listen to ZIP events such as unzipping files.
 *
 **********************************************************************************************************************************
 */
public interface ZipListener
{
   // This method is used to count number of files in the given zip file.
   void numberOfFiles(long pNo, String aZipFile);

   // This method will be invoked when unzipping is successful.
   void unzipCompleted(long pNo);

   // This method will be invoked whenever a single file is unzipped.
   void fileUnzipped(String pDestination, ZipEntry pZipEntry);
}
