package com.ralnoro.svcs.security.authentication.web.filters;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.springframework.web.filter.GenericFilterBean;

/**
 * Gives the session of a request that carries HTTP basic credentials a timeout of its own, since
 * such clients start a session for each log-on.
 */
public class BasicAuthSessionTimeoutFilter extends GenericFilterBean
{
    /** Seconds. */
    private int inactiveTimeout = 300;

    public void setInactiveTimeout(final int inactiveTimeout)
    {
        this.inactiveTimeout = inactiveTimeout;
    }

    @Override
    public void doFilter(final ServletRequest request, final ServletResponse response, final FilterChain chain) throws IOException, ServletException
    {
        final HttpServletRequest httpRequest = (HttpServletRequest) request;
        final String header = httpRequest.getHeader("Authorization");
        final HttpSession session = httpRequest.getSession(false);
        if (null != header && header.startsWith("Basic ") && null != session)
        {
            session.setMaxInactiveInterval(inactiveTimeout);
        }
        chain.doFilter(request, response);
    }
}
