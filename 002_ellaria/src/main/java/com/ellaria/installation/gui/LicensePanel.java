/*
 * Holds the settings of the license agreement panel: the license file name and whether the radio
 * buttons start on the not-agree choice. Both constructors call setup, which assigns the title and
 * description message keys.
 */
package com.ellaria.installation.gui;

import com.ellaria.installation.base.BaseCustomPanel;
import com.ellaria.installation.base.DataRegistry;

public class LicensePanel extends BaseCustomPanel
{
   /*****************************************************************************
    * Private data
    ****************************************************************************/

   /*
    * Name of the file containing the license information.
    */
   private String mLicenseFile;
   
   /*
    * Default value for radio button
    */
   private boolean mDefaultIsNotAgree = true;

   /*****************************************************************************
    * Constructors
    ****************************************************************************/

	public LicensePanel()
	{
      setup();
	}
   
   public LicensePanel(DataRegistry pDataRegistry, int pPlatform)
   {
      super(pDataRegistry, pPlatform);
      setup();
   }

   /**
    * Runs from both constructors, after the superclass constructor in the two-argument form.
    */
   protected void setup() 
   {
      setTitle("licensePanel.title");
      setDescription("licensePanel.description");
   }

   /*****************************************************************************
    * Setters and getters
    ****************************************************************************/
   
   public boolean isDefaultIsNotAgree() {
      return mDefaultIsNotAgree;
   }

   /**
    * Returns null until setLicenseFile is called, because neither constructor assigns a file.
    */
   public String getLicenseFile() {
      return mLicenseFile;
   }
   
   public void setDefaultIsNotAgree(boolean pDefaultIsNotAgree)
   {
      // Changes only the stored default, which starts as true.
      mDefaultIsNotAgree = pDefaultIsNotAgree;
   }
   
   public void setLicenseFile(String pLicenseFile) 
   {
      mLicenseFile = pLicenseFile;
   }
}
