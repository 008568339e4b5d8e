package com.ralnoro.svcs.security.authentication.springframework.config;

import org.springframework.beans.factory.xml.NamespaceHandlerSupport;

/**
 * Registers the parser of the security namespace's http element.
 */
public class SecurityNamespaceHandler extends NamespaceHandlerSupport
{
    @Override
    public void init()
    {
        registerBeanDefinitionParser("http", new HttpBeanDefinitionParser());
    }
}
