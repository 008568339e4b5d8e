package com.ralnoro.svcs.stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the CAS ("Logon Manager") server, for tests and the example only. Serves, under
 * {@code http://127.0.0.1:{port}/cas/}, the browser login form and logout, the REST ticket API
 * ({@code v1/tickets}), CAS 2.0 {@code serviceValidate}/{@code proxyValidate} with proxy-granting
 * ticket callbacks, and single sign-out: destroying a ticket-granting ticket posts a SAML
 * {@code logoutRequest} to every service a service ticket was issued for under it.
 */
public class CasServer
{
    private static final Logger logger = Logger.getLogger(CasServer.class);

    private static final String CONTEXT = "/cas";
    private static final String TICKETS = "/v1/tickets";
    private static final String COOKIE = "CASTGC";
    private static final String CAS_NS = "<cas:serviceResponse xmlns:cas=\"http://www.yale.edu/tp/cas\">";
    private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final int TIMEOUT_MILLIS = 2000;

    private final int port;
    private final Map<String, String> users;
    private final AtomicLong counter = new AtomicLong();
    private final SecureRandom random = new SecureRandom();
    /** TGT id -> username. */
    private final Map<String, String> tgts = new ConcurrentHashMap<>();
    /** ST id -> the ticket, until it is validated. */
    private final Map<String, ServiceTicket> serviceTickets = new ConcurrentHashMap<>();
    /** TGT id -> (ST id -> service) of every ST issued under it, for single sign-out. */
    private final Map<String, Map<String, String>> issuedUnderTgt = new ConcurrentHashMap<>();
    private HttpServer server;
    private ExecutorService executor;

    public CasServer(final int port, final Map<String, String> users)
    {
        this.port = port;
        this.users = users;
    }

    /** Parses {@code name:password} pairs separated by commas into a username -> password map. */
    public static Map<String, String> parseUsers(final String spec)
    {
        final Map<String, String> users = new LinkedHashMap<>();
        for (final String entry : spec.split(","))
        {
            final int colon = entry.indexOf(':');
            if (colon > 0)
            {
                users.put(entry.substring(0, colon).trim(), entry.substring(colon + 1).trim());
            }
            else if (!entry.trim().isEmpty())
            {
                throw new IllegalArgumentException("Expected name:password, got '" + entry + "'");
            }
        }
        return users;
    }

    public void start()
    {
        try
        {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        }
        catch (final IOException e)
        {
            throw new UncheckedIOException("Cannot bind 127.0.0.1:" + port, e);
        }
        executor = Executors.newFixedThreadPool(8);
        server.setExecutor(executor);
        server.createContext(CONTEXT, this::handle);
        server.start();
    }

    public void stop()
    {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The number of live ticket-granting tickets, so that a test sees which were revoked. */
    public int getTicketGrantingTicketCount()
    {
        return tgts.size();
    }

    private void handle(final HttpExchange exchange) throws IOException
    {
        try
        {
            final String path = exchange.getRequestURI().getPath().substring(CONTEXT.length());
            final Map<String, String> params = params(exchange);
            if ("/login".equals(path))
            {
                login(exchange, params);
            }
            else if ("/logout".equals(path))
            {
                destroyTgt(cookie(exchange));
                exchange.getResponseHeaders().add("Set-Cookie", COOKIE + "=; Path=/cas; Max-Age=0; Expires=Thu, 01 Jan 1970 00:00:00 GMT");
                send(exchange, 200, "text/plain", "logged out" + (params.isEmpty() ? "" : " " + params));
            }
            else if ("/serviceValidate".equals(path) || "/proxyValidate".equals(path))
            {
                send(exchange, 200, "text/xml", validate(params));
            }
            else if (path.equals(TICKETS) || path.startsWith(TICKETS + "/"))
            {
                tickets(exchange, params, path.substring(TICKETS.length()));
            }
            else
            {
                send(exchange, 404, "text/plain", "not found");
            }
        }
        catch (final RuntimeException e)
        {
            logger.error("Failed to handle " + exchange.getRequestURI(), e);
            send(exchange, 500, "text/plain", String.valueOf(e));
        }
        finally
        {
            exchange.close();
        }
    }

    private void login(final HttpExchange exchange, final Map<String, String> params) throws IOException
    {
        final String service = params.get("service");
        final String username = params.get("username");
        // Credentials log on afresh; without them an existing CASTGC cookie gives single sign-on.
        final String tgt = null == username ? cookie(exchange) : logon(username, params.get("password"));
        final String st = null == service ? null : issueServiceTicket(tgt, service);
        final boolean loggedOn = null != username && null != tgt;
        if (loggedOn)
        {
            exchange.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + tgt + "; Path=/cas");
        }
        if (null != st)
        {
            redirect(exchange, service, st);
        }
        else if (loggedOn)
        {
            send(exchange, 200, "text/plain", "logged in");
        }
        else
        {
            send(exchange, 200, "text/html", form(service, null == username ? null : "Wrong username or password."));
        }
    }

    private void tickets(final HttpExchange exchange, final Map<String, String> params, final String rest) throws IOException
    {
        final String method = exchange.getRequestMethod();
        final String tgt = rest.length() > 1 ? rest.substring(1) : null;
        if (null == tgt && "POST".equals(method))
        {
            final String created = logon(params.get("username"), params.get("password"));
            if (null == created)
            {
                send(exchange, 400, "text/plain", "wrong or missing credentials");
                return;
            }
            exchange.getResponseHeaders().add("Location",
                    "http://127.0.0.1:" + server.getAddress().getPort() + CONTEXT + TICKETS + "/" + created);
            send(exchange, 201, "text/plain", created);
        }
        else if (null != tgt && "POST".equals(method))
        {
            final String service = params.get("service");
            final String st = null == service ? null : issueServiceTicket(tgt, service);
            send(exchange, null != st ? 200 : null == service ? 400 : 404, "text/plain",
                    null != st ? st : null == service ? "service is required" : "unknown ticket " + tgt);
        }
        else if (null != tgt && "DELETE".equals(method))
        {
            final boolean destroyed = destroyTgt(tgt);
            send(exchange, destroyed ? 200 : 404, "text/plain", (destroyed ? "destroyed " : "unknown ticket ") + tgt);
        }
        else
        {
            send(exchange, 405, "text/plain", "method not allowed");
        }
    }

    private String validate(final Map<String, String> params)
    {
        final String ticket = params.get("ticket");
        final String service = params.get("service");
        if (null == ticket || null == service)
        {
            return failure("INVALID_REQUEST", "'ticket' and 'service' parameters are both required");
        }
        // As in CAS, a service ticket is used up by its first validation, even one that fails on
        // the service; unlike CAS, it never expires before then.
        final ServiceTicket st = serviceTickets.remove(ticket);
        if (null == st)
        {
            return failure("INVALID_TICKET", "Ticket " + ticket + " not recognized");
        }
        if (!st.service.equals(service))
        {
            return failure("INVALID_SERVICE", "Ticket " + ticket + " does not match supplied service " + service);
        }
        final StringBuilder xml = new StringBuilder(CAS_NS).append("<cas:authenticationSuccess><cas:user>")
                .append(escape(st.username)).append("</cas:user>");
        final String pgtUrl = params.get("pgtUrl");
        // The callback here can be a plain http URL, and there is no certificate to check, whereas
        // the CAS protocol requires an HTTPS callback whose certificate is valid and matches the
        // service.
        if (null != pgtUrl)
        {
            final String pgt = newId("PGT");
            final String iou = newId("PGTIOU");
            final String callback = pgtUrl + (pgtUrl.contains("?") ? "&" : "?") + "pgtIou=" + encode(iou) + "&pgtId=" + encode(pgt);
            if (200 == call(callback, "GET", null))
            {
                xml.append("<cas:proxyGrantingTicket>").append(iou).append("</cas:proxyGrantingTicket>");
            }
        }
        logger.info("Validated " + ticket + " for " + st.username + " at " + service);
        return xml.append("</cas:authenticationSuccess></cas:serviceResponse>").toString();
    }

    private static String failure(final String code, final String message)
    {
        return CAS_NS + "<cas:authenticationFailure code=\"" + code + "\">" + escape(message)
                + "</cas:authenticationFailure></cas:serviceResponse>";
    }

    /** Returns a new TGT for the user, or null when the credentials are wrong or missing. */
    private String logon(final String username, final String password)
    {
        if (null == username || null == password || !password.equals(users.get(username)))
        {
            return null;
        }
        // It stays live until it is deleted or logged out, with no idle or hard timeout as in CAS.
        final String tgt = newId("TGT");
        tgts.put(tgt, username);
        logger.info("Logged on " + username + " with " + tgt);
        return tgt;
    }

    private String issueServiceTicket(final String tgt, final String service)
    {
        final String username = null == tgt ? null : tgts.get(tgt);
        if (null == username)
        {
            return null;
        }
        final String st = newId("ST");
        serviceTickets.put(st, new ServiceTicket(username, service));
        issuedUnderTgt.computeIfAbsent(tgt, k -> new ConcurrentHashMap<>()).put(st, service);
        logger.info("Issued " + st + " for " + service + " under " + tgt);
        return st;
    }

    /** Removes the TGT and its unused STs, and sends a single sign-out request to every service it was used for. */
    private boolean destroyTgt(final String tgt)
    {
        final String username = null == tgt ? null : tgts.remove(tgt);
        if (null == username)
        {
            return false;
        }
        logger.info("Destroyed " + tgt + " of " + username);
        final Map<String, String> issued = issuedUnderTgt.remove(tgt);
        if (null != issued)
        {
            for (final Map.Entry<String, String> entry : issued.entrySet())
            {
                serviceTickets.remove(entry.getKey());
                final String request = "<samlp:LogoutRequest xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\" ID=\""
                        + newId("LR") + "\" Version=\"2.0\" IssueInstant=\"" + Instant.now().truncatedTo(ChronoUnit.SECONDS) + "\">"
                        + "<saml:NameID xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\">" + escape(username)
                        + "</saml:NameID><samlp:SessionIndex>" + entry.getKey() + "</samlp:SessionIndex></samlp:LogoutRequest>";
                call(entry.getValue(), "POST", "logoutRequest=" + encode(request));
            }
        }
        return true;
    }

    /** Calls a service or callback URL; returns the HTTP status, or -1 when the call failed (logged). */
    private static int call(final String url, final String method, final String formBody)
    {
        try
        {
            final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod(method);
            if (null != formBody)
            {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream())
                {
                    out.write(formBody.getBytes(StandardCharsets.UTF_8));
                }
            }
            final int status = connection.getResponseCode();
            connection.disconnect();
            logger.info(method + " " + url + " -> " + status);
            return status;
        }
        catch (final IOException | RuntimeException e)
        {
            logger.warn(method + " " + url + " failed: " + e);
            return -1;
        }
    }

    private String newId(final String prefix)
    {
        final StringBuilder id = new StringBuilder(prefix).append('-').append(counter.incrementAndGet()).append('-');
        for (int i = 0; i < 20; i++)
        {
            id.append(ALPHABET.charAt(random.nextInt(ALPHABET.length())));
        }
        return id.toString();
    }

    private static String form(final String service, final String error)
    {
        return "<html><body><h1>Logon Manager</h1>" + (null == error ? "" : "<p>" + error + "</p>")
                + "<form method=\"post\" action=\"login\">Username <input name=\"username\"/> "
                + "Password <input type=\"password\" name=\"password\"/>"
                + "<input type=\"hidden\" name=\"service\" value=\"" + escape(null == service ? "" : service) + "\"/>"
                + "<input type=\"submit\" value=\"Log on\"/></form></body></html>";
    }

    private static void redirect(final HttpExchange exchange, final String service, final String st) throws IOException
    {
        exchange.getResponseHeaders().add("Location", service + (service.contains("?") ? "&" : "?") + "ticket=" + st);
        send(exchange, 302, "text/plain", "");
    }

    private static void send(final HttpExchange exchange, final int status, final String type, final String body) throws IOException
    {
        final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
        exchange.sendResponseHeaders(status, 0 == bytes.length ? -1 : bytes.length);
        if (0 < bytes.length)
        {
            exchange.getResponseBody().write(bytes);
        }
    }

    /** Query string and, for a POST, the urlencoded body; empty values count as absent, the first value wins. */
    private static Map<String, String> params(final HttpExchange exchange) throws IOException
    {
        final Map<String, String> params = new LinkedHashMap<>();
        parse(exchange.getRequestURI().getRawQuery(), params);
        if ("POST".equals(exchange.getRequestMethod()))
        {
            final BufferedReader body = new BufferedReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8));
            parse(body.lines().collect(Collectors.joining()), params);
        }
        return params;
    }

    private static void parse(final String encoded, final Map<String, String> params)
    {
        if (null == encoded)
        {
            return;
        }
        for (final String pair : encoded.split("&"))
        {
            final int eq = pair.indexOf('=');
            final String name = decode(eq < 0 ? pair : pair.substring(0, eq));
            final String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
            if (!name.isEmpty() && !value.isEmpty())
            {
                params.putIfAbsent(name, value);
            }
        }
    }

    private static String cookie(final HttpExchange exchange)
    {
        final String header = exchange.getRequestHeaders().getFirst("Cookie");
        for (final String part : null == header ? new String[0] : header.split(";"))
        {
            final String trimmed = part.trim();
            if (trimmed.startsWith(COOKIE + "=") && trimmed.length() > COOKIE.length() + 1)
            {
                return trimmed.substring(COOKIE.length() + 1);
            }
        }
        return null;
    }

    private static String escape(final String text)
    {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String encode(final String text)
    {
        try
        {
            return URLEncoder.encode(text, "UTF-8");
        }
        catch (final UnsupportedEncodingException e)
        {
            throw new IllegalStateException(e);
        }
    }

    private static String decode(final String text)
    {
        try
        {
            return URLDecoder.decode(text, "UTF-8");
        }
        catch (final UnsupportedEncodingException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /** A service ticket not yet validated. */
    private static final class ServiceTicket
    {
        private final String username;
        private final String service;

        ServiceTicket(final String username, final String service)
        {
            this.username = username;
            this.service = service;
        }
    }
}
