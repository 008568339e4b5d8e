package com.ralnoro.svcs.security.authentication.web;

import org.springframework.security.core.Authentication;

/**
 * An authentication that holds a log-on of its own at the log-on manager, which can be revoked.
 * A stateless one lasts for one request only; a stateful one is kept, e.g. in the session.
 */
public interface RevokableAuthentication extends Authentication
{
    void setStateless(boolean stateless);

    boolean isStateless();

    /**
     * Ends the log-on at the log-on manager.
     */
    void revoke();
}
