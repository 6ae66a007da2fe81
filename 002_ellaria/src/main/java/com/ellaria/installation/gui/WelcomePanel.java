/*
 * Holds the welcome panel's settings: its title and description message keys, a product list kept
 * as one semicolon-separated string, and several registry key names passed through plain
 * accessors.
 */
package com.ellaria.installation.gui;

import com.ellaria.installation.base.BaseCustomPanel;
import com.ellaria.installation.base.DataRegistry;

public class WelcomePanel extends BaseCustomPanel {
    private String mProductList;
    private String mLocationKey;
    private String mInstallationTypeKey;
    private String mProductKey;
    private String mApplicationKey;
    private String mApplicationName;

    public WelcomePanel() {
        setup();
    }

    public WelcomePanel(DataRegistry pDataRegistry, int pPlatform) {
        super(pDataRegistry, pPlatform);

        setup();
    }

    /**
     * Both constructors call this, so every instance starts with the same title and description
     * keys.
     */
    protected void setup() {
        setTitle("welcomePanel.title");
        setDescription("welcomePanel.description");
    }

    public void setProductList(String productList) {
        mProductList = productList;
    }

    public String getProductList() {
        return mProductList;
    }

    /**
     * Resolves variables in the stored list, splits it on semicolons and trims each entry, so "A ;
     * B" gives {"A", "B"}; a null list gives null.
     */
    public String[] getProduct() {
        if (mProductList == null) return null;
        String[] Product = resolve(mProductList).split(";");
        for (int i = 0; i < Product.length; i++) Product[i] = Product[i].trim();
        return Product;
    }

    /**
     * Joins the entries with semicolons, so {"A", "B"} becomes "A;B". Entries are neither trimmed
     * nor escaped, so an entry containing a semicolon comes back from getProduct as several
     * entries. A null array clears the list, and an empty array leaves it empty.
     */
    public void setProduct(String[] prod) {
        if (prod == null) {
            mProductList = null;
        } else {
            mProductList = "";
            if (prod.length == 0) return;
            mProductList = prod[0];
            for (int i = 1; i < prod.length; i++) {
                mProductList += (';' + prod[i]);
            }
        }
    }

    public void setLocationKey(String locationKey) {
        mLocationKey = locationKey;
    }

    public String getLocationKey() {
        return mLocationKey;
    }

    public void setInstallationTypeKey(String installationTypeKey) {
        mInstallationTypeKey = installationTypeKey;
    }

    public String getInstallationTypeKey() {
        return mInstallationTypeKey;
    }

    public void setProductKey(String productKey) {
        mProductKey = productKey;
    }

    public String getProductKey() {
        return mProductKey;
    }

    public void setApplicationKey(String applicationKey) {
        mApplicationKey = applicationKey;
    }

    public String getApplicationKey() {
        return mApplicationKey;
    }

    public void setApplicationNameKey(String applicationName) {
        mApplicationName = applicationName;
    }

    public String getApplicationNameKey() {
        return mApplicationName;
    }
}
