/*
 * Acts as one HTTP client that keeps its cookies across calls and never follows redirects, so a
 * test can check each 302 and its Location on its own. send() does all the work: it adds the
 * stored cookies for the URL and any extra headers, writes an optional form body, records the
 * Set-Cookie headers of the answer, and reads the whole body, taking the error stream for codes of
 * 400 and above.
 */
package com.ralnoro.svcs.security.authentication.example;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A test client that keeps cookies and does not follow redirects, so that each step shows.
 */
public class Browser
{
    private final CookieManager cookies = new CookieManager();

    /**
     * One response: status, Location and WWW-Authenticate headers, and body.
     */
    public static class Response
    {
        public final int status;

        public final String location;

        public final String authenticate;

        public final String body;

        Response(final HttpURLConnection connection, final String body) throws IOException
        {
            // getResponseCode was already called in send, so this reads the cached status rather
            // than sending again.
            this.status = connection.getResponseCode();
            this.location = connection.getHeaderField("Location");
            this.authenticate = connection.getHeaderField("WWW-Authenticate");
            this.body = body;
        }
    }

    public Response get(final String url, final String... headers) throws IOException
    {
        return send("GET", url, null, headers);
    }

    /**
     * Posts a form body, already URL-encoded.
     */
    public Response post(final String url, final String form, final String... headers) throws IOException
    {
        return send("POST", url, form, headers);
    }

    public Response send(final String method, final String url, final String form, final String... headers) throws IOException
    {
        final URI uri = URI.create(url);
        final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod(method);
        // CookieManager gives the stored cookies for this URI as request headers, normally one
        // "Cookie" key, with an empty map meaning no extra request headers.
        for (final Map.Entry<String, List<String>> cookie : cookies.get(uri, Collections.<String, List<String>>emptyMap()).entrySet())
        {
            for (final String value : cookie.getValue())
            {
                connection.addRequestProperty(cookie.getKey(), value);
            }
        }
        // Extra headers come as name, value pairs, e.g. get(url, "Authorization", "Basic …"); an
        // odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < headers.length; i += 2)
        {
            connection.setRequestProperty(headers[i], headers[i + 1]);
        }
        if (null != form)
        {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            final OutputStream out = connection.getOutputStream();
            out.write(form.getBytes("UTF-8"));
            out.close();
        }
        final int status = connection.getResponseCode();
        // Stored after the answer arrives, so that the next request from this browser sends any
        // cookie the server just set.
        cookies.put(uri, connection.getHeaderFields());
        // HttpURLConnection throws from getInputStream on error codes, so those bodies come from
        // the error stream, which can be null when there is no body.
        final InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        final ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (null != in)
        {
            final byte[] buffer = new byte[4096];
            // read returns -1 at the end of the stream, which the n > 0 test ends on.
            for (int n = in.read(buffer); n > 0; n = in.read(buffer))
            {
                body.write(buffer, 0, n);
            }
            in.close();
        }
        // Decoded as UTF-8, which CasServer always sends; an empty or missing body gives "".
        return new Response(connection, body.toString("UTF-8"));
    }
}
