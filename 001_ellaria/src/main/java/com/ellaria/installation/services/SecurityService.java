/*
 * Declares the installer's user, group and credential checks: admin status for the current or a
 * named user, name-to-id lookups for users and groups, and password and license validation.
 */
package com.ellaria.installation.services;

public interface SecurityService
{

    public boolean isCurrentUserAdmin();
    
    
    public boolean isUserAdmin( String pUser );


    public String getCurrentUserName();


    public int getUserId( String pUserName );


    public String getCurrentGroupName();


    public int getGroupId( String pGroupName );


    public boolean checkPassword( String pUsername, String pDomain, String pPassword );
    
    public boolean checkLicense(String pLicenseDir,String pAdmapiHost,String pBic, String pMessageTypeBlock, String pCryptoMonitoringPassWord, String pLicenseFilePassWord);
}
