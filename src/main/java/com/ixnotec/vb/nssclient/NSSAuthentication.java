/*
 * Contract for credentials: getType names the scheme and getAuthenticationData returns its encoded
 * payload.
 */
package com.ixnotec.vb.nssclient;

interface NSSAuthentication {
    public static final String BASIC = "Basic";
    public static final String NEAM = "KeycloakOpenID";
    public static final String SAML = "SAML";
    public static final String INTEGRATED = "Integrated";

    String getType();
    String getAuthenticationData();
    void accessToken();
    void releaseToken();
}
