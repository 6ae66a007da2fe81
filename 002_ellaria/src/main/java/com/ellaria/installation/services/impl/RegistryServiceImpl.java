package com.ellaria.installation.services.impl;

import com.ellaria.installation.services.RegistryService;
import com.ellaria.installation.services.ResourceServiceFactory;

public class RegistryServiceImpl implements RegistryService {
	static {
		ResourceServiceFactory.getResourceService().loadLibrary("libwin_services");
	}

	private RegistryService.Mode mMode = RegistryService.Mode.b32_bit;

	/*********************************************************************
	 * Return true if running on Windows64 (64-bit otherwise. Throw if OS is
	 * nor Win32
	 *********************************************************************/
	public native boolean runningOnWindows64() throws Exception;

	/*********************************************************************
	 * Return list of subkeys under pId + pKey (32-bit)
	 *********************************************************************/
	public native String[] getSubkeys32(int pId, String pKey);

	/*********************************************************************
	 * Return list of subvalues under pId + pKey (32-bit)
	 *********************************************************************/
	public native String[] getSubValues32(int pId, String pKey);

	/*********************************************************************
	 * Return does pValue exist under pId + pKey (32-bit)
	 *********************************************************************/
	public native int valueExists32(int pRootKey, String pKey, String pValue);

	/*********************************************************************
	 * Return string value of pValue under pId + pKey (32-bit)
	 *********************************************************************/
	public native String getStringValue32(int pRootKey, String pKey, String pValue);

	/*********************************************************************
	 * Return DWORD value of pValue under pId + pKey (32-bit)
	 *********************************************************************/
	public native int getDWORDValue32(int pRootKey, String pKey, String pValue);

	/*********************************************************************
	 * Create key (sub key name: pKey) under parent system key pPath (32-bit)
	 *********************************************************************/
	public native int createKey32(int pRootKey, String pPath, String pKey);

	/*********************************************************************
	 * Create REG_SZ name value under pId + pKey (32-bit)
	 *********************************************************************/
	public native int createStringValue32(int pRootKey, String pKey, String pKeyName, String pKeyValueData);

	/*********************************************************************
	 * Create REG_DWORD name value under pId + pKey (32-bit)
	 *********************************************************************/
	public native int createDWORDValue32(int pRootKey, String pKey, String pKeyName, int pKeyValueData);

	/*********************************************************************
	 * Delete key (sub key name: pKey) under parent system key pPath (32-bit)
	 *********************************************************************/
	public native int deleteKey32(int pRootKey, String pPath, String pKey);

	/*********************************************************************
	 * Delete name value under pId + pKey (32-bit)
	 *********************************************************************/
	public native int deleteValue32(int pRootKey, String pKey, String pVal);

	/*********************************************************************
	 * Export file name registry data starting from pId + pKey (32-bit)
	 *********************************************************************/
	public native int exportWin32Reg32(int pId, String pKey, String pFileName);

	/*********************************************************************
	 * Import file name registry data starting from pId + pKey (32-bit)
	 *********************************************************************/
	public native int importWin32Reg32(int pId, String pKey, String pFileName);

	/*********************************************************************
	 * Return TRUE if key (sub key name: pKey) exists under parent system key
	 * pPath (32-bit)
	 *********************************************************************/
	public native int keyExists32(int pRootKey, String pKey);

	/*********************************************************************
	 * Return list of subkeys under pId + pKey (64-bit)
	 *********************************************************************/
	public native String[] getSubkeys64(int pId, String pKey);

	/*********************************************************************
	 * Return list of subvalues under pId + pKey (64-bit)
	 *********************************************************************/
	public native String[] getSubValues64(int pId, String pKey);

	/*********************************************************************
	 * Return does pValue exist under pId + pKey (64-bit)
	 *********************************************************************/
	public native int valueExists64(int pRootKey, String pKey, String pValue);

	/*********************************************************************
	 * Return string value of pValue under pId + pKey (64-bit)
	 *********************************************************************/
	public native String getStringValue64(int pRootKey, String pKey, String pValue);

	/*********************************************************************
	 * Return DWORD value of pValue under pId + pKey (64-bit)
	 *********************************************************************/
	public native int getDWORDValue64(int pRootKey, String pKey, String pValue);

	/*********************************************************************
	 * Create key (sub key name: pKey) under parent system key pPath (64-bit)
	 *********************************************************************/
	public native int createKey64(int pRootKey, String pPath, String pKey);

	/*********************************************************************
	 * Create REG_SZ name value under pId + pKey (64-bit)
	 *********************************************************************/
	public native int createStringValue64(int pRootKey, String pKey, String pKeyName, String pKeyValueData);

	/*********************************************************************
	 * Create REG_DWORD name value under pId + pKey (64-bit)
	 *********************************************************************/
	public native int createDWORDValue64(int pRootKey, String pKey, String pKeyName, int pKeyValueData);

	/*********************************************************************
	 * Delete key (sub key name: pKey) under parent system key pPath (64-bit)
	 *********************************************************************/
	public native int deleteKey64(int pRootKey, String pPath, String pKey);

	/*********************************************************************
	 * Delete name value under pId + pKey (64-bit)
	 *********************************************************************/
	public native int deleteValue64(int pRootKey, String pKey, String pVal);

	/*********************************************************************
	 * Export file name registry data starting from pId + pKey (64-bit)
	 *********************************************************************/
	public native int exportWin32Reg64(int pId, String pKey, String pFileName);

	/*********************************************************************
	 * Import file name registry data starting from pId + pKey (64-bit)
	 *********************************************************************/
	public native int importWin32Reg64(int pId, String pKey, String pFileName);

	/*********************************************************************
	 * Return TRUE if key (sub key name: pKey) exists under parent system key
	 * pPath (64-bit)
	 *********************************************************************/
	public native int keyExists64(int pRootKey, String pKey);

	/*********************************************************************
	 * Return the last Windows error code
	 *********************************************************************/
	public native int getLastWindowsErrorCode();

	/*********************************************************************
	 * Set registry access mode
	 *********************************************************************/
	@Override
	public void setMode(Mode pMode) {
		this.mMode = pMode;
	}

	@Override
	public int createDWORDValue(int pRootKey, String pKey, String pKeyName, int pKeyValueData) {
		if (mMode == RegistryService.Mode.b32_bit)
			return createDWORDValue32(pRootKey, pKey, pKeyName, pKeyValueData);
		else if (mMode == RegistryService.Mode.b64_bit)
			return createDWORDValue64(pRootKey, pKey, pKeyName, pKeyValueData);
		else
			return 0;
	}

	@Override
	public int createKey(int pRootKey, String pPath, String pKey) {
		if (mMode == RegistryService.Mode.b32_bit)
			return createKey32(pRootKey, pPath, pKey);
		else if (mMode == RegistryService.Mode.b64_bit) {
			return createKey64(pRootKey, pPath, pKey);
		} else
			return 0;
	}

	@Override
	public int createStringValue(int pRootKey, String pKey, String pKeyName, String pKeyValueData) {
		if (mMode == RegistryService.Mode.b32_bit)
			return createStringValue32(pRootKey, pKey, pKeyName, pKeyValueData);
		else if (mMode == RegistryService.Mode.b64_bit)
			return createStringValue64(pRootKey, pKey, pKeyName, pKeyValueData);
		else
			return 0;
	}

	@Override
	public int deleteKey(int pRootKey, String pPath, String pKey) {
		if (mMode == RegistryService.Mode.b32_bit)
			return deleteKey32(pRootKey, pPath, pKey);
		else if (mMode == RegistryService.Mode.b64_bit)
			return deleteKey64(pRootKey, pPath, pKey);
		else
			return 0;
	}

	@Override
	public int deleteValue(int pRootKey, String pKey, String pVal) {
		if (mMode == RegistryService.Mode.b32_bit)
			return deleteValue32(pRootKey, pKey, pVal);
		else if (mMode == RegistryService.Mode.b64_bit)
			return deleteValue64(pRootKey, pKey, pVal);
		else
			return 0;
	}

	@Override
	public int exportWin32Reg(int pId, String pKey, String pFileName) {
		if (mMode == RegistryService.Mode.b32_bit)
			return exportWin32Reg32(pId, pKey, pFileName);
		else if (mMode == RegistryService.Mode.b64_bit)
			return exportWin32Reg64(pId, pKey, pFileName);
		else
			return 0;
	}

	@Override
	public int getDWORDValue(int pRootKey, String pKey, String pValue) throws Exception {
		if (mMode == RegistryService.Mode.b32_bit)
			return getDWORDValue32(pRootKey, pKey, pValue);
		else if (mMode == RegistryService.Mode.b64_bit)
			return getDWORDValue64(pRootKey, pKey, pValue);
		else
			return 0;
	}

	@Override
	public String getStringValue(int pRootKey, String pKey, String pValue) {
		if (mMode == RegistryService.Mode.b32_bit)
			return getStringValue32(pRootKey, pKey, pValue);
		else if (mMode == RegistryService.Mode.b64_bit)
			return getStringValue64(pRootKey, pKey, pValue);
		else
			return null;
	}

	@Override
	public String[] getSubValues(int pId, String pKey) {
		if (mMode == RegistryService.Mode.b32_bit)
			return getSubValues32(pId, pKey);
		else if (mMode == RegistryService.Mode.b64_bit)
			return getSubValues64(pId, pKey);
		else
			return null;
	}

	@Override
	public String[] getSubkeys(int pId, String pKey) {
		if (mMode == RegistryService.Mode.b32_bit)
			return getSubkeys32(pId, pKey);
		else if (mMode == RegistryService.Mode.b64_bit)
			return getSubkeys64(pId, pKey);
		else
			return null;
	}

	@Override
	public int importWin32Reg(int pId, String pKey, String pFileName) {
		if (mMode == RegistryService.Mode.b32_bit)
			return importWin32Reg32(pId, pKey, pFileName);
		else if (mMode == RegistryService.Mode.b64_bit)
			return importWin32Reg64(pId, pKey, pFileName);
		else
			return 0;
	}

	@Override
	public int keyExists(int pRootKey, String pKey) {
		if (mMode == RegistryService.Mode.b32_bit)
			return keyExists32(pRootKey, pKey);
		else if (mMode == RegistryService.Mode.b64_bit)
			return keyExists64(pRootKey, pKey);
		else
			return 0;
	}

	@Override
	public int valueExists(int pId, String pKey, String pValue) {
		if (mMode == RegistryService.Mode.b32_bit)
			return valueExists32(pId, pKey, pValue);
		else if (mMode == RegistryService.Mode.b64_bit)
			return valueExists64(pId, pKey, pValue);
		else
			return 0;
	}
}
