package com.ralnoro.svcs.security.authentication.web.filters;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.jasig.cas.client.session.SessionMappingStorage;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.cas.authentication.CasAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.filter.GenericFilterBean;

/**
 * Maps the service ticket of a signed-in CAS authentication to the request's session, so that
 * single sign-out ends that session. The direct providers map their tickets to a dummy session,
 * and the session changes on log-on.
 */
public class SessionIdentifierFilter extends GenericFilterBean
{
    @Autowired
    private SessionMappingStorage sessionMappingStorage;

    @Override
    public void doFilter(final ServletRequest request, final ServletResponse response, final FilterChain chain) throws IOException, ServletException
    {
        final Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        final HttpSession session = ((HttpServletRequest) request).getSession(false);
        if (authentication instanceof CasAuthenticationToken && null != session)
        {
            sessionMappingStorage.addSessionById(authentication.getCredentials().toString(), session);
        }
        chain.doFilter(request, response);
    }
}
