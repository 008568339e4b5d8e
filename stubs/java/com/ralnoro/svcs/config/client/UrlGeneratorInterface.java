package com.ralnoro.svcs.config.client;

/**
 * Stand-in for the configuration client's URL generator interface: only the members this library
 * calls. Builds absolute URLs of named services.
 */
public interface UrlGeneratorInterface
{
    String generateExternalUrl(String service, String path, String parameters);

    String generateInternalUrl(String service, String path, String parameters);
}
