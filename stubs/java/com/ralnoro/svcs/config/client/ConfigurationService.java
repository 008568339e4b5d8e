package com.ralnoro.svcs.config.client;

import java.util.Map;

/**
 * Stand-in for the configuration client: maps service names to base URLs on this machine, set as
 * the {@code baseUrls} property. Internal and external URLs are the same here.
 */
public class ConfigurationService implements ConfigurationServiceInterface, UrlGeneratorInterface
{
    private Map<String, String> baseUrls;

    public void setBaseUrls(final Map<String, String> baseUrls)
    {
        this.baseUrls = baseUrls;
    }

    @Override
    public String generateExternalUrl(final String service, final String path, final String parameters)
    {
        final String base = baseUrls.get(service);
        if (null == base)
        {
            throw new IllegalArgumentException("No URL configured for service " + service);
        }
        final String url = base + "/" + path;
        return null == parameters || parameters.isEmpty() ? url : url + "?" + parameters;
    }

    @Override
    public String generateInternalUrl(final String service, final String path, final String parameters)
    {
        return generateExternalUrl(service, path, parameters);
    }
}
