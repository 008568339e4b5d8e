package com.ralnoro.svcs.security.authentication.provider;

import com.ralnoro.svcs.security.authentication.resolver.ServiceResolver;

import org.jasig.cas.client.validation.TicketValidator;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.cas.ServiceProperties;
import org.springframework.security.cas.authentication.CasAuthenticationProvider;
import org.springframework.security.cas.web.authentication.ServiceAuthenticationDetails;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;

/**
 * Spring's CAS ticket provider with a default key, the application's ticket validator, and the
 * service URL from the service resolver where the authentication's details give none.
 */
public class AuthenticationProvider extends CasAuthenticationProvider
{
    private final ServiceProperties serviceProperties = new ServiceProperties();

    private ServiceResolver serviceResolver;

    public AuthenticationProvider()
    {
        setKey(AuthenticationProvider.class.getName());
        setServiceProperties(serviceProperties);
    }

    public void setServiceResolver(final ServiceResolver serviceResolver)
    {
        this.serviceResolver = serviceResolver;
    }

    @Override
    @Autowired
    public void setTicketValidator(final TicketValidator ticketValidator)
    {
        super.setTicketValidator(ticketValidator);
    }

    @Override
    public Authentication authenticate(final Authentication authentication) throws AuthenticationException
    {
        if (!(authentication.getDetails() instanceof ServiceAuthenticationDetails))
        {
            serviceProperties.setService(serviceResolver.getServiceUrl(null, ServiceResolver.CAS_SECURITY_CHECK_PATH));
        }
        return super.authenticate(authentication);
    }
}
