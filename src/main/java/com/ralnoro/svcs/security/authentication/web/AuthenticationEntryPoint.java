package com.ralnoro.svcs.security.authentication.web;

import com.ralnoro.svcs.config.client.UrlGeneratorInterface;
import com.ralnoro.svcs.security.authentication.resolver.ServiceResolver;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.AuthenticationException;

/**
 * Starts authentication: each logon handler in turn may log the request on; when none does, the
 * request is redirected to the log-on manager's login page, which returns to this application's
 * service URL with a ticket.
 */
public class AuthenticationEntryPoint implements org.springframework.security.web.AuthenticationEntryPoint
{
    private List<LogonHandler> logonHandlers;

    @Autowired
    private UrlGeneratorInterface urlGenerator;

    @Autowired
    private ServiceResolver serviceResolver;

    public void setLogonHandlers(final List<LogonHandler> logonHandlers)
    {
        this.logonHandlers = logonHandlers;
    }

    @Override
    public void commence(final HttpServletRequest request, final HttpServletResponse response, final AuthenticationException authException) throws IOException
    {
        for (final LogonHandler handler : logonHandlers)
        {
            if (handler.logon(request, response))
            {
                return;
            }
        }
        final String service = serviceResolver.getServiceUrl(request, ServiceResolver.CAS_SECURITY_CHECK_PATH);
        response.sendRedirect(urlGenerator.generateExternalUrl("Logon Manager 9.4", "login", "service=" + URLEncoder.encode(service, "UTF-8")));
    }
}
