/*
 * Holds a file path for a browser panel in one field, read and written through getFile and
 * setFile; both constructors leave it null until it is set.
 */
package com.ellaria.installation.gui;

import com.ellaria.installation.base.BaseCustomPanel;
import com.ellaria.installation.base.DataRegistry;

public class BrowserPanel 
    extends BaseCustomPanel {
    /**
     * Stays null until setFile is called.
     */
    private String mfile;
    
       public BrowserPanel() {
       }
       
       public BrowserPanel(DataRegistry pDataRegistry, 
                           int pPlatform) {
           super(pDataRegistry, pPlatform);
       }
       
       public String getFile() {
           return mfile;
       }
       
       public void setFile(String file) {
           mfile = file;
       }
   }
