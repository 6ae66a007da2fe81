package com.ellaria.installation.installer.model.receipts;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * Factory for the schema derived classes of this package.
 */
@XmlRegistry 
public class ObjectFactory
{

    public InstallationReceipt.Property createInstallationReceiptProperty() {
        return new InstallationReceipt.Property();
    }

    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes
     * for package: com.ellaria.installation.installer.model.receipts
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link InstallationReceipt }
     */
    public InstallationReceipt createInstallationReceipt() {
        return new InstallationReceipt();
    }

    /**
     * Create an instance of {@link FileReceipt }
     */
    public FileReceipt createFileReceipt() {
        return new FileReceipt();
    }
}
