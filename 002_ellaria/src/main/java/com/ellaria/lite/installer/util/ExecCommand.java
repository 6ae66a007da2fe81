package com.ellaria.lite.installer.util;

import com.ellaria.installation.executor.BaseCommand;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * General class for ProcOps.
 * 
 */
public class ExecCommand extends BaseCommand {
	private List<String>		mCommandList	= new ArrayList<String>();
	private String mCommand 		= null;
	private Map<String, String>	mEnv			= null;

	private void init(List<String> aCmdList, Map<String, String> aEnv) {
		mCommandList = aCmdList;
		mEnv = aEnv;
	}

	/**
	 * @param aCmdList	command list
	 * @see Map
	 */
	public ExecCommand(List<String> aCmdList) {
		init(aCmdList, null);
	}
	
	/**
	 * @param aCmdList	command list
	 * @param aEnv		environment variable Map
	 * @see Map
	 */
	public ExecCommand(List<String> aCmdList, Map<String, String> aEnv) {
		init(aCmdList, aEnv);
	}

	/**
	 * Gets the command list to run
	 */
	@Override
	public List<String> getCommand() {
		return mCommandList;
	}

	/**
	 * Gets the environment that the forked process will inherit
	 */
	@Override
	public Map<String, String> getEnvironment() {
		return mEnv;
	}

	/**
	 * Gets any optional input for the command
	 */
	@Override
	public String[] getInput() {
		return null;
	}

	/**
	 * Specified the OS account name on behalf of which to run the command
	 */
	@Override
	public String getOSAccount() {
		return null;
	}

	/**
	 * Gets the runtime platform
	 */
	@Override
	public int getRuntimePlatform() {
		return 0;
	}

	/**
	 * Gets the working directory that will be "cd" to before running the
	 * command
	 */
	@Override
	public File getWorkingDirectory() {
		return null;
	}

	@Override
	public String toString() {
		return mCommand;
	}
}
