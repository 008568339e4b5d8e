/*
 * Runs the example under other Spring profiles, starting a server of its own in each test and
 * stopping it afterwards. start() sets the profile and two settings as system properties only for
 * as long as the server takes to start, so that no test leaks them into the next. Each test must
 * call start() before anything else, since the @After method stops the server it made.
 */
package com.ralnoro.svcs.security.authentication;

import static com.ralnoro.svcs.security.authentication.ExampleTest.APP;
import static com.ralnoro.svcs.security.authentication.ExampleTest.CAS;
import static com.ralnoro.svcs.security.authentication.ExampleTest.SERVICE;
import static com.ralnoro.svcs.security.authentication.ExampleTest.assertSignedIn;
import static com.ralnoro.svcs.security.authentication.ExampleTest.basic;
import static com.ralnoro.svcs.security.authentication.ExampleTest.logon;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralnoro.svcs.security.authentication.example.Browser;
import com.ralnoro.svcs.security.authentication.example.ExampleServer;

import java.net.URLEncoder;

import org.junit.After;
import org.junit.Test;

/**
 * The element's other options, through the example's other profiles.
 */
public class OptionsTest
{
    private ExampleServer server;

    private void start(final String profile) throws Exception
    {
        System.setProperty("spring.profiles.active", profile);
        // A session timeout of 120 seconds shows up in the page text, and a cache timeout of 2
        // seconds is what the sleep in the ticket test waits out.
        System.setProperty("sas.svcs.http.basic.sessionTimeout", "120");
        System.setProperty("sas.stateless.ticket.timeout", "2");
        try
        {
            server = new ExampleServer(18443, 18080);
        }
        finally
        {
            System.clearProperty("spring.profiles.active");
            System.clearProperty("sas.svcs.http.basic.sessionTimeout");
            System.clearProperty("sas.stateless.ticket.timeout");
        }
    }

    @After
    public void stop() throws Exception
    {
        server.stop();
    }

    private static String loginFor(final String host) throws Exception
    {
        // The expected CAS login redirect when the service URL is built from the host the request
        // came to, e.g. "localhost" rather than 127.0.0.1.
        return CAS + "login?service=" + URLEncoder.encode("http://" + host + ":18080/j_spring_cas_security_check", "UTF-8");
    }

    @Test
    public void statelessTicketsAreValidatedOnceWhileCached() throws Exception
    {
        start("stateless");
        final String tgt = logon("user", "password");
        final String ticket = new Browser().post(CAS + "v1/tickets/" + tgt, "service=" + URLEncoder.encode(SERVICE, "UTF-8")).body;
        // No session and no cookies: the ticket alone signs the request in.
        assertSignedIn(null, "user at /data", new Browser().get(APP + "/data?ticket=" + ticket));
        // The stand-in would refuse the ticket a second time: the cache answers, until the timeout.
        assertSignedIn(null, "user at /data", new Browser().get(APP + "/data?ticket=" + ticket));
        // Just beyond the 2-second cache timeout set in start(), so the cached result has expired
        // and the reused ticket reaches CasServer, which refuses it.
        Thread.sleep(2100);
        assertEquals(401, new Browser().get(APP + "/data?ticket=" + ticket).status);
    }

    @Test
    public void statelessOptionsJoinOneHttpElement() throws Exception
    {
        start("stateless");
        // Auto-discovery: the service URL follows the host the request came to.
        assertEquals(loginFor("localhost"), new Browser().get("http://localhost:18080/data", "User-Agent", "Mozilla/5.0").location);
        // HTTP basic on /** joins the main element, with the session timeout filter.
        assertEquals("Basic realm=\"Example\"", new Browser().get(APP + "/data").authenticate);
        // The page shows the 120 seconds set in start(), so the session timeout filter ran on this
        // basic log-on.
        assertSignedIn(null, "user at /data (session timeout 120 s)", new Browser().get(APP + "/data", "Authorization", basic("user", "password")));
        // The element's own /** rule stands, and denial goes to the access-denied page.
        final Browser.Response denied = new Browser().get(APP + "/data", "Authorization", basic("guest", "guest"));
        assertEquals(403, denied.status);
        assertTrue(denied.body, denied.body.contains("at /denied"));
    }

    @Test
    public void serviceResolverRefIsTheApplicationsBean() throws Exception
    {
        start("resolver");
        // Under this profile the service URL also follows the host, here without a browser
        // User-Agent.
        assertEquals(loginFor("localhost"), new Browser().get("http://localhost:18080/data").location);
    }
}
