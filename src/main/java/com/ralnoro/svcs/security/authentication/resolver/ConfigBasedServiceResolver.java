package com.ralnoro.svcs.security.authentication.resolver;

import com.ralnoro.svcs.config.client.UrlGeneratorInterface;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.context.ServletContextAware;

/**
 * Resolves service URLs from the configured external URL of this application, named by the
 * servlet context's "application-name" init parameter. It needs no request.
 */
public class ConfigBasedServiceResolver implements ServiceResolver, ServletContextAware
{
    @Autowired
    private UrlGeneratorInterface urlGenerator;

    private String applicationName;

    @Override
    public void setServletContext(final ServletContext servletContext)
    {
        this.applicationName = servletContext.getInitParameter("application-name");
    }

    @Override
    public String getServiceUrl(final HttpServletRequest request, final String path)
    {
        return urlGenerator.generateExternalUrl(applicationName, path, "");
    }
}
