package com.ralnoro.svcs.security.authentication.resolver;

import javax.servlet.http.HttpServletRequest;

/**
 * Resolves the absolute URLs of this application's CAS paths, as the log-on manager is to call
 * them back.
 */
public interface ServiceResolver
{
    /** The path where the CAS filter validates service tickets. */
    String CAS_SECURITY_CHECK_PATH = "j_spring_cas_security_check";

    /** The path where the CAS filter receives proxy-granting tickets. */
    String PROXY_RECEPTOR_PATH = "j_spring_cas_security_proxyreceptor";

    /**
     * @param request The current request, or null where none is at hand.
     * @param path A path of this application, without a leading slash.
     * @return The absolute URL of the path, or null when it cannot be resolved without a request.
     */
    String getServiceUrl(HttpServletRequest request, String path);
}
