package com.ellaria.installation.util;

import com.ellaria.installation.base.InstallationComponent;
import com.ellaria.installation.logging.InstallationLog;
import com.ellaria.installation.logging.SwLogger;
import com.ellaria.installation.services.FileService;
import com.ellaria.installation.services.FileServiceFactory;

import java.io.File;
import java.nio.file.Files;

/**
 * Utility class for deletions
 *
 */
public final class DeleteUtilities {
    

	private DeleteUtilities(){
		
	}
	
	/**
	 * utility function to handle the files listed in a "deletionsFile".
	 * The file contains paths.
	 * Paths can be relative or absolute.
	 * Usually, when deleting a file or directory for an installation component,
	 * the path is relative to the installation directory of the component.
	 * i.e. the idirectory path will be prefixed by the installation directory
	 * of the component.
	 * @param files the paths of the files that may be deleted as listed in a "deletionsFile" of a component
	 * @param caller how the file path (absolute or relative to installation directory 
	 *        of the installation component) will be handled
	 *        
	 */
	public static void processFiles(String files[], InstallationComponent caller)
	{
		String fileName;
		
		//Logging level can be forced as info level but default logging level is debug
		boolean logAsInfo = caller.isValueTrue("deleteUtilities.logAsInfo");

		for(int i = 0; i < files.length; i++) {
			//trim whitespaces at beginning and end of the file name
			//white spaces at the beginning and end of path names may cause unexpected behavior
			String line = files[i].trim();

			// Absoluteness is tested after resolving, so a variable that expands to an absolute
			// path is used as is. Other paths are prefixed with the component's install location.
			fileName = !FileUtilities.isAbsolute(caller.resolve(line))
					? caller.resolve("?{application.installLocation}??{/}?"+line)
							: caller.resolve(line);

             // The result is ignored, so one failed entry never stops the remaining ones.
             delete(fileName,logAsInfo);
			
		}

	}
	
	/**
	 * Utility function to delete the file fileName
	 */
	public static boolean delete(String fileName, boolean logAsInfo){
		try{
		    boolean bSuccess = true;
		    
			File f = new File(fileName);

                        // exists() is false for a dangling symbolic link, so the extra check lets
                        // broken links be removed too.
                        if(f.exists() || Files.isSymbolicLink(f.toPath())){
			
			    FileService fs = FileServiceFactory.newInstance().getFileService();
			    // A link to a directory is not descended into; only the link itself is deleted, so
			    // the target's contents survive.
			    if (f.isDirectory() && !Files.isSymbolicLink(f.toPath())){
		          //before deleting, the directory must be writable
			      fs.setWritable(fileName, true, 0100);
					
		          //delete directory's subfolders and files
    			  File[] contents = f.listFiles();
                for(File file : contents){
                    // A failed child does not stop its siblings; the parent's own delete then
                    // fails and the result is false.
                    if( !delete(file.getAbsolutePath(),logAsInfo)) {
                        bSuccess = false;
                    }
                }
			    }

			    //before deleting, the file or directory must be writable
			    fs.setWritable(fileName, true, 0100);
				if(f.delete()) {
                    if(logAsInfo){
					    InstallationLog.info("Deleted "+fileName);
				    }else{
					    InstallationLog.debug("Deleted "+fileName);
				    }
				}else{
				    if(logAsInfo){
				        InstallationLog.warning((f.isDirectory()?"Directory ":"File ")+fileName+" could not be deleted");
				    }else{
					    InstallationLog.debug((f.isDirectory()?"Directory ":"File ")+fileName+" could not be deleted");
				    }
                    bSuccess = false;
                }
			}
			// A path that does not exist counts as success.
			return bSuccess;
		}catch(Throwable t){
			// Any Throwable, including errors from the file service, ends this path with false
			// instead of propagating.
			SwLogger.warning("Deletion of ["+fileName+"] failed", t);
			if(logAsInfo){
				InstallationLog.warning("Failed to delete \""+fileName+"\"");
			}else{
				InstallationLog.debug("Failed to delete \""+fileName+"\"");
			}
			return false;
		}
	}
	
	/**
	 * utility function to delete all empty subdirectories in directory
	 * fileName and in directories contained in directory.
	 * The directory whose path is fileName is deleted too if it ends up empty.
	 */
	public static boolean deleteEmptySubdirs(String fileName, boolean logAsInfo){
		boolean bSuccess = true;
		
		File f = new File(fileName);

		if( f.isDirectory()){
			//is a directory
		    File[] contents = f.listFiles(); 
		    if(contents != null) {
			    for(int i = 0; i < contents.length; i++){
			    	if( !deleteEmptySubdirs(contents[i].getAbsolutePath(),logAsInfo)) {
			    		bSuccess = false;
			    	}
			    }
			}
		    // List again because the recursion may have removed children; a directory holding any
		    // file is kept.
		    contents = f.listFiles();
		    //delete directory only if it is empty
			if(contents == null || contents.length == 0) {
	    	    if( !delete(fileName,logAsInfo)) {
	    		    bSuccess = false;
	    	    }
			}
		}
		return bSuccess;
	}

	/**
	 * Builds the path the file would have in the Temp Dir
	 * @param pName name of the file
	 * @param pCaller caller component
	 * @return absolute path of the file in the Temp Dir
	 */
	protected static String locateInTempDir(String pName, final InstallationComponent pCaller) {
		File f = new File(BootstrapUtilities.getTempDir(), pName );

		return f.getAbsolutePath();
	}	
}
