package com.ralnoro.svcs.security.authentication.example;

import com.ralnoro.svcs.stubs.CasServer;

import java.net.InetSocketAddress;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * Starts the CAS stand-in and the example web application in Jetty. Ports come from the system
 * properties cas.port (8443) and app.port (8080), the CAS users from cas.users, and the profile of
 * the example's Spring context from spring.profiles.active.
 */
public class ExampleServer
{
    public final CasServer casServer;

    private final Server jetty;

    private final WebAppContext webApp;

    public ExampleServer(final int casPort, final int appPort) throws Exception
    {
        // Written before either server starts, so that code in this JVM reading cas.port and
        // app.port sees the ports in use.
        System.setProperty("cas.port", String.valueOf(casPort));
        System.setProperty("app.port", String.valueOf(appPort));
        casServer = new CasServer(casPort, CasServer.parseUsers(System.getProperty("cas.users", "user:password,guest:guest")));
        casServer.start();
        jetty = new Server(new InetSocketAddress("127.0.0.1", appPort));
        // The web application is read from the directory "example", relative to the working
        // directory, and served at the root path.
        webApp = new WebAppContext("example", "/");
        // Classes are loaded from the test's own classpath first, so tests and the web application
        // share the same classes.
        webApp.setParentLoaderPriority(true);
        // A failing context makes jetty.start() throw instead of leaving an unavailable
        // application that answers every request with an error.
        webApp.setThrowUnavailableOnStartupException(true);
        jetty.setHandler(webApp);
        jetty.start();
    }

    public <T> T getBean(final String name, final Class<T> type)
    {
        // Throws IllegalStateException if the web application has no root Spring context, or an
        // exception from getBean if the name or type does not match.
        return WebApplicationContextUtils.getRequiredWebApplicationContext(webApp.getServletContext()).getBean(name, type);
    }

    public void stop() throws Exception
    {
        // Jetty first, so no request of the application reaches CasServer after it has stopped.
        jetty.stop();
        casServer.stop();
    }

    public static void main(final String[] args) throws Exception
    {
        final ExampleServer server = new ExampleServer(Integer.getInteger("cas.port", 8443), Integer.getInteger("app.port", 8080));
        System.out.println("Example at http://127.0.0.1:" + System.getProperty("app.port") + "/, CAS stand-in at http://127.0.0.1:" + System.getProperty("cas.port") + "/cas/");
        // Blocks until Jetty stops, which keeps the process alive.
        server.jetty.join();
    }
}
