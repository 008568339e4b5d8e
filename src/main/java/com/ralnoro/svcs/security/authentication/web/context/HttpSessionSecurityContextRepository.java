package com.ralnoro.svcs.security.authentication.web.context;

import javax.servlet.http.HttpServletRequest;

import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.context.HttpRequestResponseHolder;

/**
 * Spring's session repository, except that a request carrying both credential parameters starts
 * from an empty context, so that its credentials replace the log-on kept in the session.
 */
public class HttpSessionSecurityContextRepository extends org.springframework.security.web.context.HttpSessionSecurityContextRepository
{
    private String useridField;

    private String passwordField;

    public void setUseridField(final String useridField)
    {
        this.useridField = useridField;
    }

    public void setPasswordField(final String passwordField)
    {
        this.passwordField = passwordField;
    }

    @Override
    public SecurityContext loadContext(final HttpRequestResponseHolder requestResponseHolder)
    {
        // The parent wraps the response so that the context is saved; that must happen either way.
        final SecurityContext context = super.loadContext(requestResponseHolder);
        final HttpServletRequest request = requestResponseHolder.getRequest();
        if (null != request.getParameter(useridField) && null != request.getParameter(passwordField))
        {
            return SecurityContextHolder.createEmptyContext();
        }
        return context;
    }
}
