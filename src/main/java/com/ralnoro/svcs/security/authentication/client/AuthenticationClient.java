package com.ralnoro.svcs.security.authentication.client;

import java.net.URI;

import org.apache.log4j.Logger;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

/**
 * Client of the log-on manager's CAS REST API: logs on with a userid and password to get a
 * ticket-granting ticket, or starts from a known one, then acquires service tickets with it and
 * finally logs off by deleting it. Failed calls throw {@link LogonFailureException}.
 */
public class AuthenticationClient
{
    private static final Logger logger = Logger.getLogger(AuthenticationClient.class);

    private final String ticketsUrl;

    private final RestTemplate restTemplate = new RestTemplate();

    private String ticketGrantingTicket;

    /**
     * @param casUrl The base URL of the CAS server, with or without a trailing slash.
     */
    public AuthenticationClient(final String casUrl)
    {
        this(casUrl, null);
    }

    public AuthenticationClient(final String casUrl, final String ticketGrantingTicket)
    {
        this.ticketsUrl = (casUrl.endsWith("/") ? casUrl : casUrl + "/") + "v1/tickets";
        this.ticketGrantingTicket = ticketGrantingTicket;
    }

    public void setRequestFactory(final ClientHttpRequestFactory requestFactory)
    {
        restTemplate.setRequestFactory(requestFactory);
    }

    /**
     * Logs on and keeps the ticket-granting ticket that the server creates.
     */
    public void logon(final String userid, final String password)
    {
        final MultiValueMap<String, String> form = new LinkedMultiValueMap<String, String>();
        form.add("username", userid);
        form.add("password", password);
        try
        {
            final String location = restTemplate.postForLocation(ticketsUrl, form).getPath();
            ticketGrantingTicket = location.substring(location.lastIndexOf('/') + 1);
        }
        catch (final RestClientException e)
        {
            throw new LogonFailureException("Unable to log on " + userid, e);
        }
    }

    /**
     * @return A service ticket for the service, granted by the ticket-granting ticket.
     */
    public String acquireTicket(final String service)
    {
        final MultiValueMap<String, String> form = new LinkedMultiValueMap<String, String>();
        form.add("service", service);
        try
        {
            return restTemplate.postForObject(URI.create(ticketsUrl + "/" + ticketGrantingTicket), form, String.class).trim();
        }
        catch (final RestClientException e)
        {
            throw new LogonFailureException("Unable to acquire a ticket for " + service, e);
        }
    }

    /**
     * Deletes the ticket-granting ticket, so that it grants no more tickets. A second call does
     * nothing.
     */
    public void logoff()
    {
        if (null == ticketGrantingTicket)
        {
            return;
        }
        try
        {
            restTemplate.delete(URI.create(ticketsUrl + "/" + ticketGrantingTicket));
            ticketGrantingTicket = null;
        }
        catch (final RestClientException e)
        {
            logger.warn("Unable to log off " + ticketGrantingTicket, e);
        }
    }
}
