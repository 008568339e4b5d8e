/*
 * Caches CAS authentications by service ticket in a shared map, stamping each entry with the time
 * it was cached. Lookups treat entries at least ticketTimeout seconds old as gone and evict them
 * then. The timeout must be set, since it defaults to zero.
 */
package com.ralnoro.svcs.security.authentication.ticket.cache;

import java.io.Serializable;
import java.util.concurrent.ConcurrentMap;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.cas.authentication.CasAuthenticationToken;
import org.springframework.security.cas.authentication.StatelessTicketCache;

/**
 * Keeps the authentications of stateless service tickets in a distributed cache region, so that a
 * ticket is validated once while its entry lasts: ticketTimeout seconds.
 */
public class GemFireBasedTicketCache implements StatelessTicketCache
{
    @Value("#{casStatelessTicketRegion}")
    private ConcurrentMap<String, CachedToken> region;

    private long ticketTimeout;

    public void setTicketTimeout(final long ticketTimeout)
    {
        this.ticketTimeout = ticketTimeout;
    }

    @Override
    public CasAuthenticationToken getByTicketId(final String serviceTicket)
    {
        final CachedToken cached = region.get(serviceTicket);
        if (null == cached)
        {
            return null;
        }
        // Elapsed milliseconds are compared with the timeout in seconds times 1000: with
        // ticketTimeout 300, an entry cached 300000 ms ago or earlier has expired. A timeout of 0
        // expires every entry.
        if (System.currentTimeMillis() - cached.created >= ticketTimeout * 1000)
        {
            // The two-argument remove drops the entry only if it is still this one, so a newer
            // entry survives.
            region.remove(serviceTicket, cached);
            return null;
        }
        return cached.token;
    }

    @Override
    public void putTicketInCache(final CasAuthenticationToken token)
    {
        // The service ticket, held as the token's credentials, is the key; caching it again
        // restarts its age.
        region.put(token.getCredentials().toString(), new CachedToken(token));
    }

    @Override
    public void removeTicketFromCache(final CasAuthenticationToken token)
    {
        removeTicketFromCache(token.getCredentials().toString());
    }

    @Override
    public void removeTicketFromCache(final String serviceTicket)
    {
        region.remove(serviceTicket);
    }

    /**
     * A cached authentication and when it was cached.
     */
    static class CachedToken implements Serializable
    {
        private static final long serialVersionUID = 1L;

        private final CasAuthenticationToken token;

        private final long created = System.currentTimeMillis();

        CachedToken(final CasAuthenticationToken token)
        {
            this.token = token;
        }
    }
}
