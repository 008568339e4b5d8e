package com.ralnoro.svcs.security.authentication.session.jasig;

import javax.servlet.http.HttpServletRequest;

import org.jasig.cas.client.session.SessionMappingStorage;

/**
 * Configurable bean around the CAS client's single sign-out handler, which is final: records the
 * session of each ticket request and ends it when the log-on manager posts a logout request.
 */
public class SingleSignOutHandler
{
    private final org.jasig.cas.client.session.SingleSignOutHandler handler = new org.jasig.cas.client.session.SingleSignOutHandler();

    public void setSessionMappingStorage(final SessionMappingStorage sessionMappingStorage)
    {
        handler.setSessionMappingStorage(sessionMappingStorage);
    }

    public void setArtifactParameterName(final String artifactParameterName)
    {
        handler.setArtifactParameterName(artifactParameterName);
    }

    public void setLogoutParameterName(final String logoutParameterName)
    {
        handler.setLogoutParameterName(logoutParameterName);
    }

    public void init()
    {
        handler.init();
    }

    /**
     * Records the session of a ticket request, or ends the session named by a logout request.
     * 
     * @return Whether the request goes on down the chain; a logout request does not.
     */
    public boolean process(final HttpServletRequest request)
    {
        if (handler.isTokenRequest(request))
        {
            handler.recordSession(request);
        }
        else if (handler.isLogoutRequest(request))
        {
            handler.destroySession(request);
            return false;
        }
        return true;
    }
}
