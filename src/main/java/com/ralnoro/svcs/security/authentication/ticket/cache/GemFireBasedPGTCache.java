package com.ralnoro.svcs.security.authentication.ticket.cache;

import java.util.concurrent.ConcurrentMap;

import org.jasig.cas.client.proxy.ProxyGrantingTicketStorage;
import org.springframework.beans.factory.annotation.Value;

/**
 * Keeps proxy-granting tickets by their IOU in a distributed cache region, so that the node that
 * validates a ticket finds the PGT that the log-on manager delivered to any node. A PGT is handed
 * out once.
 */
public class GemFireBasedPGTCache implements ProxyGrantingTicketStorage
{
    @Value("#{casProxyGrantingTicketRegion}")
    private ConcurrentMap<String, String> region;

    @Override
    public void save(final String proxyGrantingTicketIou, final String proxyGrantingTicket)
    {
        region.put(proxyGrantingTicketIou, proxyGrantingTicket);
    }

    @Override
    public String retrieve(final String proxyGrantingTicketIou)
    {
        return region.remove(proxyGrantingTicketIou);
    }

    /**
     * Nothing to do: retrieve removes each entry.
     */
    @Override
    public void cleanUp()
    {
    }
}
