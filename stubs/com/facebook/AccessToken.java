// Stand-in for the Facebook SDK (not served by any registry): nobody can sign in to Facebook
// here, so there is never a current access token.
package com.facebook;

public final class AccessToken {

    private final String token;

    private AccessToken(String token) {
        this.token = token;
    }

    /** Always null: no Facebook sign-in is available here. */
    public static AccessToken getCurrentAccessToken() {
        return null;
    }

    public String getToken() {
        return token;
    }
}
