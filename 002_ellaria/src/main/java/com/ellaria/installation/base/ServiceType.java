/*
 * Enumerates seven service kinds as plain constants, carrying no data or methods.
 */
package com.ellaria.installation.base;

public enum ServiceType {
    WIZARD_SERVICE,
    PRODUCT_SERVICE,
    INTERACTION_SERVICE,
    SECURITY_SERVICE,
    FILE_SERVICE,
    PROGRESS_SERVICE,
    RESOURCE_SERVICE
}
