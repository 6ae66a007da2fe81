package com.ellaria.lite.installer.action;

import com.ellaria.lite.installer.test.IESecureProtocolsTest;

/**
 * Sets the recommended secure protocols for Internet Explorer.
 *
 */
public class SetRequiredSecureProtocols extends AbstractPdiAction {

    /**
     * Sets the recommended secure protocol settings.
     */
    @Override
    public void execute() {
        IESecureProtocolsTest.setRecommended(3);
        IESecureProtocolsTest.setRecommended(1);
    }
}
