package com.ralnoro.svcs.security.authentication.example;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The example's page: shows the signed-in user's name.
 */
public class UserServlet extends HttpServlet
{
    private static final long serialVersionUID = 1L;

    @Override
    protected void service(final HttpServletRequest request, final HttpServletResponse response) throws IOException
    {
        response.setContentType("text/plain");
        response.getWriter().println("Signed in as " + request.getRemoteUser() + " at " + request.getRequestURI());
    }
}
