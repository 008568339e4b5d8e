package com.ralnoro.svcs.security.authentication.web.filters;

import com.ralnoro.svcs.security.authentication.web.RevokableAuthentication;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.filter.GenericFilterBean;

/**
 * After the rest of the chain, revokes a stateless revokable authentication: a log-on this
 * application made for one request only. Stateful ones are left alone.
 */
public class RevokableTokenLogoutFilter extends GenericFilterBean
{
    @Override
    public void doFilter(final ServletRequest request, final ServletResponse response, final FilterChain chain) throws IOException, ServletException
    {
        try
        {
            chain.doFilter(request, response);
        }
        finally
        {
            final Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
            if (authentication instanceof RevokableAuthentication && ((RevokableAuthentication) authentication).isStateless())
            {
                ((RevokableAuthentication) authentication).revoke();
            }
        }
    }
}
