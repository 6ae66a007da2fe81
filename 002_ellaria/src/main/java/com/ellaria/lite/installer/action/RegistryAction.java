/*
 * Writes one registry value, by default a string named SecureProtocols under the Internet Settings
 * key, into HKLM, HKCU and every HKEY_USERS key named like a subkey of the HKLM ProfileList.
 * execute() obtains the service once and passes it to setReg() for each target. setReg() creates
 * the last segment of the key when it is missing, then writes a DWORD or a string depending on
 * mType. The setters let a configuration replace the key, the value name and the value before
 * execute() runs.
 */
package com.ellaria.lite.installer.action;

import com.ellaria.installation.base.BaseCustomAction;
import com.ellaria.installation.logging.InstallationLog;
import com.ellaria.installation.services.RegistryService;
import com.ellaria.installation.services.RegistryServiceFactory;

/**
 * Add a set registry value to the SystemInstall logic
 */
public class RegistryAction extends BaseCustomAction {

    private String mKey = "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Internet Settings";

    private String mValueName = "SecureProtocols";

    private int mDWordValue = 0;

    private String mStringValue;

    enum Type {
        DWORD, STRING
    }

    /**
     * Starts as STRING; setDWordValue switches it to DWORD and setStringValue never switches it
     * back, so once a DWORD has been set the string value is ignored.
     */
    private Type mType = Type.STRING;

    @Override
    public void execute() {
        RegistryService registryService = RegistryServiceFactory.getInstance().getRegistryService();

        // HKLM
        setReg(registryService, 1, "");

        // HKCU
        setReg(registryService, 3, "");

        // HKEY_USERS
        final String root = "SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion\\ProfileList";
        String[] subkeys = 
            registryService.getSubkeys(1, root);
        // Each ProfileList subkey name is tried as a key under HKEY_USERS (type 4), and names
        // without a matching key there are skipped. An exception for one profile is logged so that
        // the remaining profiles are still processed.
        for (String subkey: subkeys) {
            try {
                if (registryService.keyExists(4, subkey) > 0) {
                    setReg(registryService, 4, subkey + "\\");
                }
            } catch (Exception e) {
                InstallationLog.warning("registry exception " + e);
            }
        }
    }

    private void setReg(RegistryService registryService,
        int keyType, String root) {
        InstallationLog.info("Setting registry: keyType = " + 
            keyType + ", root = " + root);
        String keyname;
        // The label is used only in the log path below: type 1 is HKLM, 3 is HKCU and 4 is
        // HKEY_USERS, and any other type gives an empty label.
        switch (keyType) {
        case 3:
            keyname = "HKCU";
            break;
        case 4:
            keyname = "HKEY_USERS";
            break;
        case 1:
            keyname = "HKLM";
            break;
        default:
            keyname = "";
        }

        String fullKey = root + mKey;

        // Only the final segment is created, so the parent key must already exist. Example: for
        // the default key the parent is SOFTWARE\Microsoft\Windows\CurrentVersion and the child is
        // Internet Settings; a key with no backslash is not created.
        if (registryService.keyExists(keyType, fullKey) <= 0) {
            int idx = fullKey.lastIndexOf("\\");
            if (idx >= 0) {
                String parentKey = fullKey.substring(0, idx);
                String childKey = fullKey.substring(idx + 1);
                InstallationLog.info("Creating " + parentKey + " " + childKey);
                registryService.createKey(keyType, parentKey, childKey);
            }
        }

        String path = keyname + "\\" + fullKey + "." + mValueName;

        switch (mType) {
        case DWORD:
            // Long.toHexString widens the int first, so 2688 logs as 0xa80 and -1 logs as sixteen
            // f digits.
            InstallationLog.info("setDword:" + path + "=0x" + Long.toHexString(mDWordValue));
            registryService.createDWORDValue(keyType, fullKey, mValueName, mDWordValue);
            break;
        case STRING:
            InstallationLog.info("SetString:" + path + "=" + mStringValue);
            registryService.createStringValue(keyType, fullKey, mValueName, mStringValue);
            break;
        }
    }

    public String getKey() {
        return mKey;
    }

    public void setKey(String key) {
        mKey = key;
    }

    public String getValueName() {
        return mValueName;
    }

    public void setValueName(String valueName) {
        mValueName = valueName;
    }

    public int getDwordValue() {
        return mDWordValue;
    }

    /**
     * Calling this locks the action into DWORD mode for every later execute().
     */
    public void setDWordValue(int dwordValue) {
        mType = Type.DWORD;
        mDWordValue = dwordValue;
    }

    public String getStringValue() {
        return mStringValue;
    }

    public void setStringValue(String stringValue) {
        mStringValue = stringValue;
    }

}
