package com.ralnoro.svcs.config.client;

/**
 * Stand-in for the configuration client's service interface. This library only autowires it.
 */
public interface ConfigurationServiceInterface
{
}
