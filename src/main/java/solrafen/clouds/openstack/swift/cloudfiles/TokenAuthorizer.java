/*
 * Supplies the X-Auth-Token header for storage requests from a token obtained through
 * IdentityService. It fetches a new token when none is held or the held one expires within fifteen
 * minutes. login and authorizeHttpRequest both go through refreshToken, which serializes fetches
 * on a fair lock. The volatile token field lets the storage-URL getters read the latest token
 * without locking; they return null until a token exists. WithConstantToken replaces the fetch
 * with a fixed token string.
 */
package solrafen.clouds.openstack.swift.cloudfiles;

import solrafen.frameworks.httpclient.HttpClientConfig;

import com.rackspacecloud.client.cloudfiles.FilesAuthorizationException;

import java.util.Date;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.protocol.HttpContext;

public class TokenAuthorizer extends Authorizer {
    /**
     * 900 seconds: a token with 600 seconds left is replaced, and one with 1200 seconds left is
     * reused.
     */
    static final int REFRESH_TOKEN_EXPIRATION_WINDOW_SEC = 60 * 15;  // 15 minutes.

    private final IdentityService mIdentityService;
    /**
     * Fair, so threads waiting to refresh get the lock in arrival order.
     */
    private final Lock mTokenLock = new ReentrantLock(true);
    private volatile IdentityService.XAuthToken mAuthToken;

    /**
     * Leaves the identity service null; used only by WithConstantToken, whose refreshToken never
     * touches it.
     */
    private TokenAuthorizer() {
        mIdentityService = null;
    }

    public TokenAuthorizer(HttpClientConfig pConfig, StorageAuthSpec pAuthSpec) {
        mIdentityService = new IdentityService(pConfig, pAuthSpec);
    }

    @Override
    protected void login() throws FilesAuthorizationException {
        mAuthToken = refreshToken();
    }

    String getPublicStorageURL() {
        if (mAuthToken != null) {
            return mAuthToken.getPublicURL();
        }
        return null;
    }

    String getInternalStorageURL() {
        if (mAuthToken != null) {
            return mAuthToken.getInternalURL();
        }
        return null;
    }

    protected IdentityService.XAuthToken refreshToken() throws FilesAuthorizationException {
        mTokenLock.lock();
        try {
            // Checked under the lock, so threads that queue up behind a fetch reuse the token it
            // stored instead of fetching again.
            if (mAuthToken == null || (mAuthToken.getExpiresInSeconds() < REFRESH_TOKEN_EXPIRATION_WINDOW_SEC)) {
                mAuthToken = mIdentityService.getAuthToken();
            }
            return mAuthToken;
        } finally {
            mTokenLock.unlock();
        }
    }

    @Override
    protected void authorizeHttpRequest(HttpUriRequest pMethod, HttpContext pContext) throws FilesAuthorizationException {
        // The return value is ignored; the header is read from mAuthToken, which the base
        // refreshToken updates.
        refreshToken();
        if (mAuthToken == null) {
            throw new FilesAuthorizationException("Could not get auth token.", null);
        }
        pMethod.setHeader("X-Auth-Token", mAuthToken.getId());
    }

    /**
     * An authorizer that always uses the given token.
     */
    static class WithConstantToken extends TokenAuthorizer {
        private final String mToken;

        WithConstantToken(String pToken) {
            super();
            mToken = pToken;
        }

        @Override
        protected IdentityService.XAuthToken refreshToken() {
            final Date now = new Date();
            // The token string is wrapped with the current time in all three date arguments and
            // null in the remaining ones.
            return new IdentityService.XAuthToken(mToken, now, now, now, null, null, null);
        }
    }
}
