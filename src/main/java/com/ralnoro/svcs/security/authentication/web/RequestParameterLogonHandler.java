/*
 * Takes credentials from two request parameters whose names are configured, and has the base class
 * leave those same parameters out of the redirect after log-on.
 */
package com.ralnoro.svcs.security.authentication.web;

import javax.servlet.http.HttpServletRequest;

import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;

/**
 * Logs a request on with the userid and password that it carries as request parameters.
 */
public class RequestParameterLogonHandler extends LogonHandler
{
    private String useridField;

    private String passwordField;

    public void setUseridField(final String useridField)
    {
        this.useridField = useridField;
    }

    public void setPasswordField(final String passwordField)
    {
        this.passwordField = passwordField;
    }

    @Override
    protected UsernamePasswordAuthenticationToken getCredentials(final HttpServletRequest request)
    {
        final String userid = request.getParameter(useridField);
        final String password = request.getParameter(passwordField);
        // Both parameters must be present, empty values included, or the handler declines and the
        // entry point tries the next handler.
        return null == userid || null == password ? null : new UsernamePasswordAuthenticationToken(userid, password);
    }

    @Override
    protected boolean isCredentialParameter(final String name)
    {
        // The names come from the raw query string, so they are compared as they appear there,
        // before any URL decoding.
        return name.equals(useridField) || name.equals(passwordField);
    }
}
