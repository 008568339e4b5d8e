/*
 * Answers every request with one line of plain text, which the tests match against: "Signed in
 * as", the remote user and the request URI, plus the session's timeout in seconds when a session
 * exists.
 */
package com.ralnoro.svcs.security.authentication.example;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * The example's page: shows the signed-in user's name, and the session's timeout where there is
 * a session.
 */
public class UserServlet extends HttpServlet
{
    private static final long serialVersionUID = 1L;

    @Override
    protected void service(final HttpServletRequest request, final HttpServletResponse response) throws IOException
    {
        response.setContentType("text/plain");
        // false, so that the page never creates a session, and its absence shows that the request
        // was not stateful.
        final HttpSession session = request.getSession(false);
        // getRemoteUser gives null when no one is signed in, which prints as "null".
        response.getWriter().println("Signed in as " + request.getRemoteUser() + " at " + request.getRequestURI()
                + (null == session ? "" : " (session timeout " + session.getMaxInactiveInterval() + " s)"));
    }
}
