package com.ralnoro.svcs.security.authentication.validation;

import com.ralnoro.svcs.config.client.UrlGeneratorInterface;
import com.ralnoro.svcs.security.authentication.resolver.ServiceResolver;

import org.jasig.cas.client.proxy.ProxyGrantingTicketStorage;
import org.jasig.cas.client.validation.Assertion;
import org.jasig.cas.client.validation.Cas20ProxyTicketValidator;
import org.jasig.cas.client.validation.TicketValidationException;
import org.jasig.cas.client.validation.TicketValidator;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Validates service and proxy tickets at the log-on manager, accepting any proxy. Where the
 * service resolver gives a proxy receptor URL, the log-on manager delivers a proxy-granting
 * ticket there, and the storage hands it back into the assertion.
 */
public class ServiceTicketValidator implements TicketValidator, InitializingBean
{
    @Autowired
    private UrlGeneratorInterface urlGenerator;

    @Autowired
    private ProxyGrantingTicketStorage proxyGrantingTicketStorage;

    private ServiceResolver serviceResolver;

    private Cas20ProxyTicketValidator validator;

    public void setServiceResolver(final ServiceResolver serviceResolver)
    {
        this.serviceResolver = serviceResolver;
    }

    @Override
    public void afterPropertiesSet()
    {
        validator = new Cas20ProxyTicketValidator(urlGenerator.generateInternalUrl("Logon Manager 9.4", "", ""));
        validator.setAcceptAnyProxy(true);
        validator.setProxyGrantingTicketStorage(proxyGrantingTicketStorage);
        validator.setProxyCallbackUrl(serviceResolver.getServiceUrl(null, ServiceResolver.PROXY_RECEPTOR_PATH));
    }

    @Override
    public Assertion validate(final String ticket, final String service) throws TicketValidationException
    {
        return validator.validate(ticket, service);
    }
}
