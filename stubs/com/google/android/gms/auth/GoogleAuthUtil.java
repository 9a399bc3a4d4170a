// Stand-in for Google Play services' sign-in (com.google.android.gms.auth.GoogleAuthUtil): not
// Google's code. No network: a token is made on the device from the account and the scope, in the
// form the project's server stand-in (projectserver.ProjectServer) checks:
//     standin-oauth2.<Base64url account>.<Base64url scope>.<random nonce>
// Tokens are cached per account and scope until cleared, as the real service caches them.
package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

public final class GoogleAuthUtil {

    public static final String TOKEN_PREFIX = "standin-oauth2";

    private static final Map<String, String> cache = new HashMap<>();
    private static final SecureRandom random = new SecureRandom();

    private GoogleAuthUtil() {
    }

    /**
     * Answers on any thread; the library's getToken throws IllegalStateException on the main
     * thread.
     */
    public static synchronized String getToken(Context context, String account, String scope) throws IOException, GoogleAuthException {
        if (account == null || account.isEmpty()) {
            throw new GoogleAuthException("BadUsername");
        }
        if (scope == null || !scope.startsWith("oauth2:")) {
            throw new GoogleAuthException("Unknown scope");
        }
        String key = account + "\n" + scope;
        String token = cache.get(key);
        if (token == null) {
            byte[] nonce = new byte[12];
            random.nextBytes(nonce);
            Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
            token = TOKEN_PREFIX + "." + b64.encodeToString(account.getBytes(StandardCharsets.UTF_8))
                    + "." + b64.encodeToString(scope.getBytes(StandardCharsets.UTF_8))
                    + "." + b64.encodeToString(nonce);
            cache.put(key, token);
        }
        return token;
    }

    /** Forgets the token, so the next getToken for its account makes a new one. */
    public static synchronized void clearToken(Context context, String token) {
        cache.values().remove(token);
    }

    /** Whether the token is still cached, i.e. was handed out and not cleared. */
    public static synchronized boolean isCached(String token) {
        return cache.containsValue(token);
    }
}
