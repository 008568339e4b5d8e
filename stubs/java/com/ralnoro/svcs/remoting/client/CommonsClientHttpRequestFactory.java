package com.ralnoro.svcs.remoting.client;

/**
 * Stand-in for the remoting client's request factory: Spring's Commons HttpClient factory.
 */
@SuppressWarnings("deprecation")
public class CommonsClientHttpRequestFactory extends org.springframework.http.client.CommonsClientHttpRequestFactory
{
}
