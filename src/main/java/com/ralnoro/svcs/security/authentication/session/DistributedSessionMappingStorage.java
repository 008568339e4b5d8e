package com.ralnoro.svcs.security.authentication.session;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.servlet.http.HttpSession;

import org.jasig.cas.client.session.SessionMappingStorage;
import org.springframework.beans.factory.annotation.Value;

/**
 * Maps service tickets to session ids in a distributed cache region, so that any node learns which
 * session a ticket belongs to; the sessions themselves are kept by the node that holds them.
 */
public class DistributedSessionMappingStorage implements SessionMappingStorage
{
    @Value("#{casSessionMappingRegion}")
    private ConcurrentMap<String, String> sessionIdsByTicket;

    private final Map<String, HttpSession> sessions = new ConcurrentHashMap<String, HttpSession>();

    @Override
    public HttpSession removeSessionByMappingId(final String mappingId)
    {
        final String sessionId = sessionIdsByTicket.remove(mappingId);
        return null == sessionId ? null : sessions.remove(sessionId);
    }

    @Override
    public void removeBySessionById(final String sessionId)
    {
        sessions.remove(sessionId);
        sessionIdsByTicket.values().removeAll(Collections.singleton(sessionId));
    }

    @Override
    public void addSessionById(final String mappingId, final HttpSession session)
    {
        final String previous = sessionIdsByTicket.put(mappingId, session.getId());
        if (null != previous && !previous.equals(session.getId()))
        {
            sessions.remove(previous);
        }
        sessions.put(session.getId(), session);
    }
}
