/*
 * Runs the example web application and a CasServer once for the whole class, then drives them over
 * HTTP the way browsers and REST clients would. Each Browser instance is one client with its own
 * cookie jar, and a fresh one means no session and no CASTGC cookie. The helpers build the
 * requests that recur: casLogin and logon get tickets from CasServer, basic builds a header, and
 * assertSignedIn reads the page UserServlet writes. All tests share one server and its
 * ticket-granting tickets, so the ticket counts are compared with a count taken at the start of
 * each test rather than with fixed numbers.
 */
package com.ralnoro.svcs.security.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ralnoro.svcs.security.authentication.example.Browser;
import com.ralnoro.svcs.security.authentication.example.ExampleServer;

import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.Base64;

import org.jasig.cas.client.validation.Assertion;
import org.jasig.cas.client.validation.TicketValidator;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The example's jobs, through its real context and filter chain, against the CAS stand-in.
 */
public class ExampleTest
{
    static final String APP = "http://127.0.0.1:18080";

    static final String CAS = "http://127.0.0.1:18443/cas/";

    /**
     * This is the service URL that the application sends to the CAS login and that CasServer
     * redirects back to with ticket=ST-…; the tests compare redirects with it as a string, so its
     * encoding must match exactly.
     */
    static final String SERVICE = APP + "/j_spring_cas_security_check";

    private static ExampleServer server;

    @BeforeClass
    public static void start() throws Exception
    {
        // Started once per class, so anything a test leaves behind, such as live tickets or
        // cookies on the CAS side, is still there for the next test.
        server = new ExampleServer(18443, 18080);
    }

    @AfterClass
    public static void stop() throws Exception
    {
        server.stop();
    }

    /**
     * Logs the browser on at the CAS stand-in and returns the redirect back to the service.
     */
    static String casLogin(final Browser browser, final String user, final String password) throws Exception
    {
        // With right credentials CasServer answers 302 to SERVICE with a new service ticket and
        // sets its CASTGC cookie in this browser's jar. With wrong ones it answers 200 with the
        // form again, which has no Location, so the result is null.
        return browser.post(CAS + "login", "username=" + user + "&password=" + password + "&service=" + URLEncoder.encode(SERVICE, "UTF-8")).location;
    }

    /**
     * @return A ticket-granting ticket of the user's, made over the stand-in's REST API.
     */
    static String logon(final String user, final String password) throws Exception
    {
        // A fresh Browser, so the ticket-granting ticket is not tied to any cookie of the
        // caller's; wrong credentials give 400 with no Location, and the next line then throws a
        // NullPointerException.
        final String location = new Browser().post(CAS + "v1/tickets", "username=" + user + "&password=" + password).location;
        return location.substring(location.lastIndexOf('/') + 1);
    }

    static String basic(final String user, final String password)
    {
        // getBytes uses the platform charset, which only matters for non-ASCII names; "user" and
        // "password" give "Basic dXNlcjpwYXNzd29yZA==".
        return "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes());
    }

    /**
     * Asserts the request is signed in as the user, following the redirect that a log-on answers with.
     */
    static void assertSignedIn(final Browser browser, final String user, Browser.Response response)
            throws Exception
    {
        // Only a redirect is followed, and only once; callers that pass a null browser expect an
        // answer that is not a redirect, since a 302 would then throw.
        if (302 == response.status)
        {
            response = browser.get(response.location);
        }
        // A prefix match, so "user" also accepts "user at /secret" or a trailing session timeout;
        // the body is the failure message.
        assertTrue(response.body, response.body.startsWith("Signed in as " + user));
    }

    @Test
    public void signsOnThroughTheLogonManager() throws Exception
    {
        final Browser browser = new Browser();
        // No session yet, so the protected page answers with a redirect to the CAS login carrying
        // the encoded service URL.
        Browser.Response response = browser.get(APP + "/secret");
        assertEquals(CAS + "login?service=" + URLEncoder.encode(SERVICE, "UTF-8"), response.location);

        assertEquals(null, casLogin(browser, "user", "wrong"));

        final String ticketUrl = casLogin(browser, "user", "password");
        assertTrue(ticketUrl, ticketUrl.startsWith(SERVICE + "?ticket=ST-"));
        // The application validates the ticket at CasServer and redirects to the page first asked
        // for, saved in the session.
        response = browser.get(ticketUrl);
        assertEquals(APP + "/secret", response.location);
        assertSignedIn(browser, "user at /secret", browser.get(response.location));

        // A ticket already used, and one the stand-in never issued, are refused.
        assertEquals(401, new Browser().get(ticketUrl).status);
        // CasServer removes a service ticket when it validates it, so the reused ticket is unknown
        // by then, just as the forged one is.
        assertEquals(401, new Browser().get(SERVICE + "?ticket=ST-1-forged").status);
    }

    @Test
    public void logsOnWithDirectCredentialsAndAsGuest() throws Exception
    {
        // A count relative to this moment, since earlier tests on the same server may have left
        // tickets alive.
        final int tickets = server.casServer.getTicketGrantingTicketCount();
        final Browser browser = new Browser();
        Browser.Response response = browser.get(APP + "/direct/page?userid=user&x=1&password=password");
        // The credential parameters are taken out of the redirect while x=1 is kept; the optional
        // jsessionid allows for URL rewriting on the first response of a session.
        assertTrue(response.location, response.location.matches(APP + "/direct/page(;jsessionid=\\w+)?\\?x=1"));
        assertSignedIn(browser, "user", response);
        // The session keeps the log-on, and with it its ticket-granting ticket.
        assertEquals(tickets + 1, server.casServer.getTicketGrantingTicketCount());
        assertSignedIn(browser, "user", browser.get(APP + "/direct/page"));
        // New credentials replace the session's log-on.
        assertSignedIn(browser, "guest", browser.get(APP + "/direct/page?userid=guest&password=guest"));

        // Wrong credentials, or credentials outside the handler's path, go on to the CAS login.
        assertTrue(new Browser().get(APP + "/direct/page?userid=user&password=bad").location.startsWith(CAS + "login"));
        // Credentials in the query only log on under /direct, so the same ones on /secret are
        // ignored and the request goes to the CAS login.
        assertTrue(new Browser().get(APP + "/secret?userid=user&password=password").location.startsWith(CAS + "login"));

        final Browser guest = new Browser();
        // Under /guest a request is signed in as guest with no credentials at all.
        assertSignedIn(guest, "guest at /guest/x", guest.get(APP + "/guest/x"));
    }

    @Test
    public void logsOnWithHttpBasicAndTicketGrantingTickets() throws Exception
    {
        final int tickets = server.casServer.getTicketGrantingTicketCount();
        // A null browser, since a basic log-on answers the page straight away rather than
        // redirecting.
        assertSignedIn(null, "user", new Browser().get(APP + "/api/data", "Authorization", basic("user", "password")));
        // The log-on made for that one request was revoked.
        assertEquals(tickets, server.casServer.getTicketGrantingTicketCount());

        Browser.Response response = new Browser().get(APP + "/api/data", "Authorization", basic("user", "bad"));
        assertEquals(401, response.status);
        assertEquals("Basic realm=\"Example\"", response.authenticate);
        // Without an Authorization header a client gets the basic challenge, while a browser-like
        // User-Agent is sent to the CAS login instead.
        assertEquals("Basic realm=\"Example\"", new Browser().get(APP + "/api/data").authenticate);
        assertTrue(new Browser().get(APP + "/api/data", "User-Agent", "Mozilla/5.0").location.startsWith(CAS + "login"));

        // A ticket-granting ticket logs on without a password, and is kept.
        final String tgt = logon("user", "password");
        // A ticket-granting ticket given as both user name and password logs on with no password,
        // and, unlike a password log-on over basic, is not revoked afterwards.
        assertSignedIn(null, "user", new Browser().get(APP + "/api/data", "Authorization", basic(tgt, tgt)));
        assertEquals(tickets + 1, server.casServer.getTicketGrantingTicketCount());
        // An id that CasServer never issued is refused with 401 rather than a challenge loop or a
        // redirect.
        assertEquals(401, new Browser().get(APP + "/api/data", "Authorization", basic("TGT-0-unknown", "TGT-0-unknown")).status);
    }

    @Test
    public void logsOffAndSignsOutEverywhere() throws Exception
    {
        final Browser browser = new Browser();
        // casLogin returns the ticket URL, and following it signs this browser in.
        browser.get(casLogin(browser, "user", "password"));
        Browser.Response response = browser.get(APP + "/logoff?_locale=de");
        // The log-off goes to the CAS logout and carries the application name and the locale asked
        // for.
        assertTrue(response.location, response.location.startsWith(CAS + "logout?"));
        assertTrue(response.location, response.location.contains("_sasapp=example"));
        assertTrue(response.location, response.location.contains("_locale=de"));
        // The application's own session has ended as well, so the protected page asks for a log-on
        // again.
        assertTrue(browser.get(APP + "/secret").location.startsWith(CAS + "login"));

        // The stand-in's logout posts a logoutRequest for the ticket, which ends the session.
        browser.get(casLogin(browser, "user", "password"));
        assertSignedIn(browser, "user", browser.get(APP + "/secret"));
        // The CASTGC cookie in this browser's jar names the ticket-granting ticket that CasServer
        // destroys; it then posts a logoutRequest to SERVICE for each service ticket it issued
        // under it.
        browser.get(CAS + "logout");
        assertTrue(browser.get(APP + "/secret").location.startsWith(CAS + "login"));

        // So does deleting a ticket-granting ticket that logged on directly.
        final String tgt = logon("user", "password");
        assertSignedIn(browser, "user", browser.get(APP + "/direct/x?userid=" + tgt + "&password=" + tgt));
        assertSignedIn(browser, "user", browser.get(APP + "/direct/x"));
        // Deleting the ticket over REST triggers the same logoutRequest for the service tickets
        // issued under it.
        browser.send("DELETE", CAS + "v1/tickets/" + tgt, null);
        assertTrue(browser.get(APP + "/direct/x").location.startsWith(CAS + "login"));
    }

    @Test
    public void validationReceivesAProxyGrantingTicket() throws Exception
    {
        // Posting a service to a ticket-granting ticket's URL returns a service ticket in the
        // body.
        final String ticket = new Browser().post(CAS + "v1/tickets/" + logon("user", "password"), "service=" + URLEncoder.encode(SERVICE, "UTF-8")).body;
        // Validating through the application's own validator bean makes it send a pgtUrl, so
        // CasServer calls the callback before it answers.
        final Assertion assertion = server.getBean("sas.svcs.ticketValidator", TicketValidator.class).validate(ticket, SERVICE);
        // The proxy-granting ticket sits in a private field of the principal, so reflection is the
        // only way the test can read it.
        final Field pgt = assertion.getPrincipal().getClass().getDeclaredField("proxyGrantingTicket");
        pgt.setAccessible(true);
        assertNotNull(pgt.get(assertion.getPrincipal()));
        // The principal holds the proxy-granting ticket, and the map the callback filled no longer
        // holds it.
        assertFalse(server.getBean("casProxyGrantingTicketRegion", java.util.Map.class).containsValue(pgt.get(assertion.getPrincipal())));
    }
}
