package com.ralnoro.svcs.security.authentication.web;

import com.ralnoro.svcs.security.authentication.provider.ServiceResolverAuthenticationDetailsSource;
import com.ralnoro.svcs.security.authentication.resolver.ServiceResolver;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.util.matcher.AntPathRequestMatcher;
import org.springframework.util.StringUtils;

/**
 * Logs a request on with credentials that a subclass finds for it, before the entry point sends
 * it to the log-on manager. A handler only acts on requests that match its Ant path pattern (any
 * request when the pattern is empty). A successful log-on is kept in the session and the request
 * is redirected to its own URL, without the credential parameters.
 */
public abstract class LogonHandler
{
    private static final Logger logger = Logger.getLogger(LogonHandler.class);

    private AntPathRequestMatcher pathMatcher;

    private AuthenticationManager authManager;

    private final ServiceResolverAuthenticationDetailsSource detailsSource = new ServiceResolverAuthenticationDetailsSource();

    public void setPath(final String path)
    {
        this.pathMatcher = StringUtils.hasText(path) ? new AntPathRequestMatcher(path) : null;
    }

    @Autowired
    public void setAuthManager(@Qualifier("authManager") final AuthenticationManager authManager)
    {
        this.authManager = authManager;
    }

    @Autowired
    public void setServiceResolver(final ServiceResolver serviceResolver)
    {
        detailsSource.setServiceResolver(serviceResolver);
    }

    /**
     * @return The credentials to log the request on with, or null when it has none.
     */
    protected abstract UsernamePasswordAuthenticationToken getCredentials(HttpServletRequest request);

    /**
     * @return Whether the named query parameter holds credentials and is left out of the redirect.
     */
    protected boolean isCredentialParameter(final String name)
    {
        return false;
    }

    /**
     * @return true when the request was logged on and redirected; false when this handler did not
     *         log it on.
     */
    public boolean logon(final HttpServletRequest request, final HttpServletResponse response) throws IOException
    {
        if (null != pathMatcher && !pathMatcher.matches(request))
        {
            return false;
        }
        final UsernamePasswordAuthenticationToken credentials = getCredentials(request);
        if (null == credentials)
        {
            return false;
        }
        credentials.setDetails(detailsSource.buildDetails(request));
        final Authentication authentication;
        try
        {
            authentication = authManager.authenticate(credentials);
        }
        catch (final AuthenticationException e)
        {
            logger.info("Log-on of " + credentials.getName() + " failed: " + e.getMessage());
            return false;
        }
        if (authentication instanceof RevokableAuthentication)
        {
            ((RevokableAuthentication) authentication).setStateless(false);
        }
        SecurityContextHolder.getContext().setAuthentication(authentication);
        response.sendRedirect(response.encodeRedirectURL(getRedirectUrl(request)));
        return true;
    }

    private String getRedirectUrl(final HttpServletRequest request)
    {
        final StringBuilder url = new StringBuilder(request.getRequestURI());
        if (null != request.getQueryString())
        {
            char separator = '?';
            for (final String parameter : request.getQueryString().split("&"))
            {
                if (!isCredentialParameter(parameter.split("=", 2)[0]))
                {
                    url.append(separator).append(parameter);
                    separator = '&';
                }
            }
        }
        return url.toString();
    }
}
