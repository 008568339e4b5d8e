/*
 * Passes each request to the single sign-out handler, which records ticket sessions or ends a
 * session on logout, and continues the filter chain only when the handler allows it; the handler
 * must be set before the first request.
 */
package com.ralnoro.svcs.security.authentication.session.jasig;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.springframework.web.filter.GenericFilterBean;

/**
 * Single sign-out filter that hands each request to its configured handler.
 */
public class SingleSignOutFilter extends GenericFilterBean
{
    private SingleSignOutHandler handler;

    public void setHandler(final SingleSignOutHandler handler)
    {
        this.handler = handler;
    }

    @Override
    public void doFilter(final ServletRequest request, final ServletResponse response, final FilterChain chain) throws IOException, ServletException
    {
        // A logout request goes no further down the chain.
        if (handler.process((HttpServletRequest) request))
        {
            chain.doFilter(request, response);
        }
    }
}
