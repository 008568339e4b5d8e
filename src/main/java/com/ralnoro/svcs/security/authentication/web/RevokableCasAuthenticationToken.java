package com.ralnoro.svcs.security.authentication.web;

import com.ralnoro.svcs.security.authentication.client.AuthenticationClient;

import java.util.Collection;

import org.jasig.cas.client.validation.Assertion;
import org.springframework.security.cas.authentication.CasAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;

/**
 * A CAS token that keeps the client that logged on for it, so that the log-on can be revoked. It
 * is stateless unless set otherwise. The client is not serialized with the token.
 */
public class RevokableCasAuthenticationToken extends CasAuthenticationToken implements RevokableAuthentication
{
    private static final long serialVersionUID = 1L;

    private final transient AuthenticationClient client;

    private boolean stateless = true;

    public RevokableCasAuthenticationToken(final String key, final Object principal, final Object credentials,
            final Collection<? extends GrantedAuthority> authorities, final UserDetails userDetails, final Assertion assertion,
            final AuthenticationClient client)
    {
        super(key, principal, credentials, authorities, userDetails, assertion);
        this.client = client;
    }

    @Override
    public void setStateless(final boolean stateless)
    {
        this.stateless = stateless;
    }

    @Override
    public boolean isStateless()
    {
        return stateless;
    }

    @Override
    public void revoke()
    {
        if (null != client)
        {
            client.logoff();
        }
    }
}
