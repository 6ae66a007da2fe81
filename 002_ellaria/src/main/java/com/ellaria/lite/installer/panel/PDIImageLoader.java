package com.ellaria.lite.installer.panel;

import com.ellaria.installation.logging.SwLogger;
import com.ellaria.installation.services.ResourceService;
import com.ellaria.installation.services.ResourceServiceFactory;
import com.ellaria.installation.util.FileUtilities;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class PDIImageLoader extends JPanel {

    private static final long serialVersionUID = 1L;
    
    public PDIImageLoader() {
       
        // load and display token removal image
        File aImageFile = null;
        try {
            ResourceService rs = ResourceServiceFactory.getResourceService();
            InputStream is = rs.getResourceAsStream("_resources_/data/remove_Token.png");
           
            // create a temp file
            aImageFile = File.createTempFile("Swiftremove_Token_Resource", ".png");
            
            // write the input stream to a file
            FileUtilities.writeStreamToFile(is, aImageFile);
        
        } catch (IOException ignore){
            return;
        } catch (Throwable e){
            return;
        }
       
        // System dependent string for a file name.
        String strImageFileName = aImageFile.getPath();
        
        // Creates an ImageIcon, loading the image from
        // the location specified. 
        ImageIcon anIcon = new ImageIcon (strImageFileName);
        
        // Creates a JLabel instance for the image.
        JLabel aJLabel = new JLabel (anIcon);
        
        add (aJLabel);
        if (aImageFile.exists()) {
            boolean isDeleted = aImageFile.delete();
            if(!isDeleted && null != aImageFile) {
                SwLogger.severe("Unable to delete file: "+aImageFile.getName());
            }
        }
        
    }
}
