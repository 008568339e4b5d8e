package com.ralnoro.svcs.security.authentication.provider;

import com.ralnoro.svcs.security.authentication.resolver.ServiceResolver;

import org.jasig.cas.client.validation.TicketValidator;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.cas.ServiceProperties;
import org.springframework.security.cas.authentication.CasAuthenticationProvider;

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

    /**
     * The resolver answers without a request, so the service URL is resolved once, as the ticket
     * validator resolves its proxy callback URL.
     */
    @Override
    public void afterPropertiesSet() throws Exception
    {
        serviceProperties.setService(serviceResolver.getServiceUrl(null, ServiceResolver.CAS_SECURITY_CHECK_PATH));
        super.afterPropertiesSet();
    }
}
