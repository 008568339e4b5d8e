/*
 * Passes each request down the chain unchanged; init and destroy do nothing.
 */
package com.ralnoro.framework.webapp.servlet;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * Stand-in for the web application framework's application name filter: passes the request on.
 */
public class ApplicationNameFilter implements Filter
{
    @Override
    public void init(final FilterConfig filterConfig)
    {
    }

    @Override
    public void doFilter(final ServletRequest request, final ServletResponse response, final FilterChain chain) throws IOException, ServletException
    {
        chain.doFilter(request, response);
    }

    @Override
    public void destroy()
    {
    }
}
