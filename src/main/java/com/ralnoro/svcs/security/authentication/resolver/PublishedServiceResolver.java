package com.ralnoro.svcs.security.authentication.resolver;

import javax.servlet.http.HttpServletRequest;

import org.springframework.security.web.util.UrlUtils;

/**
 * Discovers service URLs from the request as it arrived: its scheme, host, port and context path.
 */
public class PublishedServiceResolver implements ServiceResolver
{
    @Override
    public String getServiceUrl(final HttpServletRequest request, final String path)
    {
        if (null == request)
        {
            return null;
        }
        return UrlUtils.buildFullRequestUrl(request.getScheme(), request.getServerName(), request.getServerPort(), request.getContextPath() + "/" + path, null);
    }
}
