package com.ralnoro.svcs.security.authentication.client;

import org.springframework.http.HttpStatus;
import org.springframework.security.core.AuthenticationException;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestClientException;

/**
 * A call to the log-on server failed. The status tells why: the HTTP status the server answered
 * with, or {@link Status#UNKNOWN} when it gave none, e.g. because it could not be reached.
 */
public class LogonFailureException extends AuthenticationException
{
    private static final long serialVersionUID = 1L;

    /**
     * The kinds of failure the providers tell apart.
     */
    public enum Status
    {
        BAD_REQUEST, NOT_FOUND, SERVER_ERROR, UNKNOWN
    }

    private final Status status;

    public LogonFailureException(final String message, final RestClientException cause)
    {
        super(message, cause);
        this.status = statusOf(cause);
    }

    public Status getStatus()
    {
        return status;
    }

    private static Status statusOf(final RestClientException cause)
    {
        if (!(cause instanceof HttpStatusCodeException))
        {
            return Status.UNKNOWN;
        }
        final HttpStatus httpStatus = ((HttpStatusCodeException) cause).getStatusCode();
        if (HttpStatus.BAD_REQUEST == httpStatus)
        {
            return Status.BAD_REQUEST;
        }
        if (HttpStatus.NOT_FOUND == httpStatus)
        {
            return Status.NOT_FOUND;
        }
        return HttpStatus.Series.SERVER_ERROR == httpStatus.series() ? Status.SERVER_ERROR : Status.UNKNOWN;
    }
}
