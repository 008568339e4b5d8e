package com.ralnoro.svcs.security.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralnoro.svcs.security.authentication.example.Browser;
import com.ralnoro.svcs.security.authentication.example.ExampleServer;

import java.net.URLEncoder;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A browser signs on to the example through the CAS stand-in.
 */
public class BrowserSignOnTest
{
    static final String APP = "http://127.0.0.1:18080";

    static final String CAS = "http://127.0.0.1:18443/cas/";

    static final String SERVICE = APP + "/j_spring_cas_security_check";

    private static ExampleServer server;

    @BeforeClass
    public static void start() throws Exception
    {
        server = new ExampleServer(18443, 18080, null);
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
        return browser.post(CAS + "login", "username=" + user + "&password=" + password + "&service=" + URLEncoder.encode(SERVICE, "UTF-8")).location;
    }

    @Test
    public void signsOnThroughTheLogonManager() throws Exception
    {
        final Browser browser = new Browser();
        Browser.Response response = browser.get(APP + "/secret");
        assertEquals(302, response.status);
        assertEquals(CAS + "login?service=" + URLEncoder.encode(SERVICE, "UTF-8"), response.location);

        assertEquals(null, casLogin(browser, "user", "wrong"));

        final String ticketUrl = casLogin(browser, "user", "password");
        assertTrue(ticketUrl, ticketUrl.startsWith(SERVICE + "?ticket=ST-"));
        response = browser.get(ticketUrl);
        assertEquals(APP + "/secret", response.location);
        response = browser.get(response.location);
        assertTrue(response.body, response.body.startsWith("Signed in as user at /secret"));

        // A ticket already used, and one the stand-in never issued, are refused.
        assertEquals(401, new Browser().get(ticketUrl).status);
        assertEquals(401, new Browser().get(SERVICE + "?ticket=ST-1-forged").status);
    }
}
