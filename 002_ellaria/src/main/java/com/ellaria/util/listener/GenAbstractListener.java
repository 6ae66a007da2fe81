package com.ellaria.util.listener;

import java.util.zip.ZipEntry;

/**********************************************************************************************************************************
 * Implements an empty ZIP listener which listener can extend if they changed. Otherwise they must implement GENListnerIfc.
 *
 **********************************************************************************************************************************
 */
public abstract class GenAbstractListener
   implements GenListenerIfc
{
   // This method will be invoked in zip file processing to destination directory when a file
   // is unziped
   @Override
   public void fileUnzipped(String pDestination, ZipEntry pZipEntry)
   {
   }

   // This method will run when number of files in the zip file is calculated.
   @Override
   public void numberOfFiles(long pNO, String aZipFile)
   {
   }

   // This method will be invoked when uncompressing is completed to the destination
   // path.
   @Override
   public void unzipCompleted(long pNo)
   {
   }

   // This method will be used to receive any events form TPL-MF installer.
   @Override
   public void installEvent(GenEventObject pEvt)
   {
   }

   @Override
   public void getUserInput(UserInputEvent pEvt)
   {
   }
}
