/*
 * Turns a servlet request into CAS authentication details that carry the absolute URL of the
 * ticket-validation path, as the configured service resolver gives it for that request;
 * LogonHandler attaches these details to the credentials it authenticates. The resolver must be
 * set before buildDetails is called.
 */
package com.ralnoro.svcs.security.authentication.provider;

import com.ralnoro.svcs.security.authentication.resolver.ServiceResolver;

import javax.servlet.http.HttpServletRequest;

import org.springframework.security.authentication.AuthenticationDetailsSource;
import org.springframework.security.cas.web.authentication.ServiceAuthenticationDetails;

/**
 * Builds authentication details whose service URL the service resolver gives for the request.
 */
public class ServiceResolverAuthenticationDetailsSource implements AuthenticationDetailsSource<HttpServletRequest, ServiceAuthenticationDetails>
{
    private ServiceResolver serviceResolver;

    public void setServiceResolver(final ServiceResolver serviceResolver)
    {
        this.serviceResolver = serviceResolver;
    }

    @Override
    public ServiceAuthenticationDetails buildDetails(final HttpServletRequest request)
    {
        // Each call resolves the URL afresh, so with the request-based resolver two requests that
        // arrive by different hosts or ports get different service URLs.
        return new ResolvedServiceDetails(serviceResolver.getServiceUrl(request, ServiceResolver.CAS_SECURITY_CHECK_PATH));
    }

    /**
     * Details kept with the authentication, in the session too.
     */
    private static class ResolvedServiceDetails implements ServiceAuthenticationDetails
    {
        private static final long serialVersionUID = 1L;

        private final String serviceUrl;

        ResolvedServiceDetails(final String serviceUrl)
        {
            this.serviceUrl = serviceUrl;
        }

        @Override
        public String getServiceUrl()
        {
            return serviceUrl;
        }
    }
}
