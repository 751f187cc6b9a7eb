/*
 * Adapts an NEAMClient to the NSSAuthentication interface. It forwards the data and type queries
 * to the client and manages tokens through it.
 */
package com.ixnotec.vb.nssclient;

class NeamNSSAuthentication implements NSSAuthentication{

    private NEAMClient client;

    public NeamNSSAuthentication(String neamUrl, String clientId, String realm, String user, String pass) {
        client = new NEAMClient(neamUrl, clientId, realm, user, pass);
    }

    @Override
    public String getAuthenticationData() {
        return client.getAuthenticationData();
    }

    @Override
    public void accessToken() {
        try{
            // Nothing is requested while the access token is still valid. Otherwise a valid
            // refresh token is used, and a password token is requested only when both tokens have
            // expired.
            if( client.isAccessTokenExpired() ) {
                if(client.isRefreshTokenExpired()){
                    client.requestPasswordToken();
                }
                else{
                    client.refreshToken();
                }

            }

        } catch (NEAMException e) {
            // NEAMException is printed and not rethrown, so the caller cannot tell whether a token
            // was obtained.
            e.printStackTrace();
        }

    }

    @Override
    public void releaseToken() {
        try {
            client.revokeToken();
        } catch (NEAMException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getType() {
        return client.getType();
    }
}
