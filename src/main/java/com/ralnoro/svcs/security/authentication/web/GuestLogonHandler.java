/*
 * Supplies the same configured guest userid and password for every request, so it logs on any
 * request its path pattern admits; in the entry point's list, the handlers after it are not
 * reached once a guest log-on succeeds.
 */
package com.ralnoro.svcs.security.authentication.web;

import javax.servlet.http.HttpServletRequest;

import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;

/**
 * Logs a request on with the configured guest credentials.
 */
public class GuestLogonHandler extends LogonHandler
{
    private String defaultUserid;

    private String defaultPassword;

    public void setDefaultUserid(final String defaultUserid)
    {
        this.defaultUserid = defaultUserid;
    }

    public void setDefaultPassword(final String defaultPassword)
    {
        this.defaultPassword = defaultPassword;
    }

    @Override
    protected UsernamePasswordAuthenticationToken getCredentials(final HttpServletRequest request)
    {
        return new UsernamePasswordAuthenticationToken(defaultUserid, defaultPassword);
    }
}
