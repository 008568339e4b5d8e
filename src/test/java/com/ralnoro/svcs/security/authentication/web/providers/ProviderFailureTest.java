/*
 * Checks which AuthenticationException the direct username/password provider throws, by pointing
 * it at servers that answer in different ways. The test starts a CasServer, and an HTTP server
 * that answers 503 to everything, and then logs on with a wrong password against four base URLs,
 * checking the exception type and its message for each.
 */
package com.ralnoro.svcs.security.authentication.web.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ralnoro.svcs.stubs.CasServer;

import java.net.InetSocketAddress;

import org.junit.Test;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.AuthenticationException;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * The log-on failures that the direct provider maps, by what the log-on server answers.
 */
public class ProviderFailureTest
{
    /**
     * A wrong password, so a successful log-on means the mapping is broken; the AssertionError
     * then fails the test.
     */
    private static AuthenticationException logOn(final String casUrl)
    {
        final UsernamePasswordCasAuthenticationProvider provider = new UsernamePasswordCasAuthenticationProvider();
        provider.setCasUrl(casUrl);
        try
        {
            provider.authenticate(new UsernamePasswordAuthenticationToken("user", "bad"));
        }
        catch (final AuthenticationException e)
        {
            return e;
        }
        throw new AssertionError("logged on");
    }

    @Test
    public void mapsEachFailure() throws Exception
    {
        final CasServer cas = new CasServer(18444, CasServer.parseUsers("user:password"));
        // Answers 503 with no body to every path, to stand for a log-on server with an internal
        // error.
        final HttpServer broken = HttpServer.create(new InetSocketAddress("127.0.0.1", 18445), 0);
        broken.createContext("/", new HttpHandler()
        {
            @Override
            public void handle(final HttpExchange exchange) throws java.io.IOException
            {
                exchange.sendResponseHeaders(503, -1);
                exchange.close();
            }
        });
        cas.start();
        broken.start();
        try
        {
            // A log-on server that works but refuses the password gives BadCredentialsException
            // and not one of its subclasses.
            assertEquals(BadCredentialsException.class, logOn("http://127.0.0.1:18444/cas/").getClass());
            // No context on CasServer matches /none, so the HTTP server answers 404.
            assertFailure("could not be found", logOn("http://127.0.0.1:18444/none/"));
            assertFailure("internal error", logOn("http://127.0.0.1:18445/cas/"));
            // No server in this test binds port 18446, so the connection fails.
            assertFailure("unknown error", logOn("http://127.0.0.1:18446/cas/"));
        }
        finally
        {
            broken.stop(0);
            cas.stop();
        }
    }

    private static void assertFailure(final String reason, final AuthenticationException e)
    {
        // A service failure, rather than bad credentials, whose message names the reason.
        if (!(e instanceof AuthenticationServiceException) || !e.getMessage().contains(reason))
        {
            fail("Expected a service failure with '" + reason + "', got " + e);
        }
    }
}
