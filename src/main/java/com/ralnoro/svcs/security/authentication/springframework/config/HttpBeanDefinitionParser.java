/*
 * Turns one custom XML element into a complete CAS-based Spring Security setup in two phases.
 * parseInternal first registers many bean definitions in the registry under fixed "sas.svcs." ids,
 * reading the element's attributes and child elements to pick which ones. It then builds Spring
 * Security "http" and "authentication-manager" XML as plain strings that refer to those ids.
 * Finally it parses the strings with DOM and hands them to the stock HTTP security and
 * authentication manager parsers. buildHttpXml writes each http tag around a fixed filter chain,
 * and getAccessDeniedHandlerXml translates an optional child element. Every bean that the
 * generated XML names must already be registered before that XML is parsed, which is why all
 * registration happens before the final parse block.
 */
package com.ralnoro.svcs.security.authentication.springframework.config;

import com.ralnoro.framework.webapp.servlet.ApplicationNameFilter;
import com.ralnoro.svcs.remoting.client.CommonsClientHttpRequestFactory;
import com.ralnoro.svcs.security.authentication.provider.AuthenticationProvider;
import com.ralnoro.svcs.security.authentication.provider.ServiceResolverAuthenticationDetailsSource;
import com.ralnoro.svcs.security.authentication.resolver.ConfigBasedServiceResolver;
import com.ralnoro.svcs.security.authentication.resolver.PublishedServiceResolver;
import com.ralnoro.svcs.security.authentication.session.DistributedSessionMappingStorage;
import com.ralnoro.svcs.security.authentication.session.jasig.SingleSignOutFilter;
import com.ralnoro.svcs.security.authentication.session.jasig.SingleSignOutHandler;
import com.ralnoro.svcs.security.authentication.ticket.cache.GemFireBasedPGTCache;
import com.ralnoro.svcs.security.authentication.ticket.cache.GemFireBasedTicketCache;
import com.ralnoro.svcs.security.authentication.validation.ServiceTicketValidator;
import com.ralnoro.svcs.security.authentication.web.AuthenticationEntryPoint;
import com.ralnoro.svcs.security.authentication.web.GuestLogonHandler;
import com.ralnoro.svcs.security.authentication.web.RequestParameterLogonHandler;
import com.ralnoro.svcs.security.authentication.web.context.HttpSessionSecurityContextRepository;
import com.ralnoro.svcs.security.authentication.web.filters.BasicAuthSessionTimeoutFilter;
import com.ralnoro.svcs.security.authentication.web.filters.RevokableTokenLogoutFilter;
import com.ralnoro.svcs.security.authentication.web.filters.SessionIdentifierFilter;
import com.ralnoro.svcs.security.authentication.web.logout.UrlLogoutSuccessHandler;
import com.ralnoro.svcs.security.authentication.web.providers.CasTgtAuthenticationProvider;
import com.ralnoro.svcs.security.authentication.web.providers.UsernamePasswordCasAuthenticationProvider;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.RuntimeBeanReference;
import org.springframework.beans.factory.support.AbstractBeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.ManagedList;
import org.springframework.beans.factory.support.ManagedMap;
import org.springframework.beans.factory.xml.AbstractBeanDefinitionParser;
import org.springframework.beans.factory.xml.ParserContext;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.security.cas.ServiceProperties;
import org.springframework.security.cas.web.CasAuthenticationFilter;
import org.springframework.security.cas.web.authentication.ServiceAuthenticationDetailsSource;
import org.springframework.security.config.authentication.AuthenticationManagerBeanDefinitionParser;
import org.springframework.security.config.http.HttpSecurityBeanDefinitionParser;
import org.springframework.security.web.authentication.DelegatingAuthenticationEntryPoint;
import org.springframework.security.web.authentication.ExceptionMappingAuthenticationFailureHandler;
import org.springframework.security.web.authentication.Http403ForbiddenEntryPoint;
import org.springframework.security.web.authentication.SavedRequestAwareAuthenticationSuccessHandler;
import org.springframework.security.web.authentication.logout.LogoutFilter;
import org.springframework.security.web.authentication.logout.SecurityContextLogoutHandler;
import org.springframework.security.web.authentication.www.BasicAuthenticationEntryPoint;
import org.springframework.util.StringUtils;
import org.springframework.util.xml.DomUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Returns null from parseInternal, so AbstractBeanDefinitionParser registers no bean of its own;
 * all the results go into the registry as side effects.
 */
public class HttpBeanDefinitionParser extends AbstractBeanDefinitionParser
{
    private static final Logger logger = Logger.getLogger(HttpBeanDefinitionParser.class);

    /**
     * Referenced by both the direct username/password provider and the CAS TGT provider, so the
     * validator must be registered before the container resolves either of them.
     */
    private static final String DEFAULT_TICKET_VALIDATOR_ID = "sas.svcs.ticketValidator";
    
    /**
     * Always listed first in the generated authentication-manager, ahead of the direct and TGT
     * providers.
     */
    private static final String DEFAULT_AUTH_PROVIDER_ID = "sas.svcs.authProvider";
    private static final String DIRECT_AUTH_PROVIDER_ID = "sas.svcs.direct.authProvider";
    /**
     * Registered, and added to the authentication manager, only when direct credentials or
     * http-basic are configured.
     */
    private static final String CAS_TGT_PROVIDER_ID = "sas.svcs.tgt.authProvider";
    
    private static final String DEFAULT_LOGOUT_FILTER_ID = "sas.svcs.logoutFilter";
    /**
     * Always registered and always placed right after LOGOUT_FILTER, whatever other options the
     * element carries.
     */
    private static final String REVOKABLE_LOGOUT_FILTER_ID = "sas.svcs.revokableLogoutFilter";
    private static final String DEFAULT_CONTEXT_LOGOUT_HANDLER_ID = "sas.svcs.contextLogoutHandler";
    private static final String DEFAULT_URL_LOGOUT_HANDLER_ID = "sas.svcs.logoutSuccessHandler";
    /**
     * One storage bean shared by the single sign-out handler and both direct-login providers.
     */
    private static final String DEFAULT_SESSION_MAPPING_STORAGE_ID = "sas.svcs.ssoSessionMappingStorage";

    private static final String DEFAULT_SINGLE_SIGNOUT_FILTER_ID = "sas.svcs.ssoFilter";
    private static final String DEFAULT_SESSION_IDENTIFIER_FILTER_ID = "sas.svcs.sessionIdentifierFilter";
    /**
     * The CAS filter id that buildHttpXml puts at the CAS_FILTER position in every generated http
     * tag.
     */
    private static final String DEFAULT_FILTER_ID = "sas.svcs.casFilter";
    private static final String SINGLE_SIGNOUT_HANDLER = "sas.svcs.singleSignOutHandler";    
    private static final String DEFAULT_SUCCESS_HANDLER_ID = "sas.svcs.authSuccessHandler";
    private static final String DEFAULT_FAILURE_HANDLER_ID = "sas.svcs.authFailureHandler";
    
    private static final String CAS_ENTRY_POINT_ID = "sas.svcs.casAuthEntryPoint";
    /**
     * Registered only with http-basic; it chooses between the CAS entry point and the basic-auth
     * entry point for each request.
     */
    private static final String INTERACTIVE_SWITCHING_ENTRY_POINT_ID = "sas.svcs.interactiveSwitchEntryPoint";
    /**
     * The HTTP basic challenge entry point, also used as the fallback of the switching entry
     * point.
     */
    private static final String NON_BROWSER_ENTRY_POINT_ID = "sas.svcs.nonBrowserEntryPoint";
    
    private static final String DEFAULT_PROXY_GRANTING_TICKET_STORAGE_ID = "sas.svcs.casProxyGrantingTicketStorage";
    
    private static final String APPLICATION_NAME_FILTER_ID = "sas.svcs.applicationNameFilter";
    
    /**
     * Registered only when the element is stateless or has an http-basic child; both
     * BASIC_AUTH_XML and the stateless CAS filter refer to it.
     */
    private static final String AUTHENTICATION_DETAILS_SOURCE_ID = "sas.svcs.authenticationDetailsSource";
    /**
     * The referenced details source and entry point are registered whenever http-basic is present.
     */
    private static final String BASIC_AUTH_XML = "<http-basic entry-point-ref=\"" + NON_BROWSER_ENTRY_POINT_ID + "\" authentication-details-source-ref=\"" + AUTHENTICATION_DETAILS_SOURCE_ID + "\" />";
    
    /**
     * Registered only when no explicit service-resolver child is given; then it holds either the
     * published or the config-based resolver.
     */
    private static final String SERVICE_RESOLVER_BEAN_ID = "sas.svcs.authentication.serviceResolver";
    
    private static final String BASIC_AUTH_SESSION_TIMEOUT_FILTER = "sas.svcs.basicAuthSessionTimeoutFilter";
    /**
     * Read as a JVM system property at parse time, not from the XML element.
     */
    private static final String BASIC_AUTH_SESSION_TIMEOUT_SYS_PROP = "sas.svcs.http.basic.sessionTimeout";

    private static final String CLIENT_HTTP_REQUEST_FACTORY = "sas.svcs.http.requestFactory";

   	/**
   	 * One instance per parser object, reused for every generated http element, including the
   	 * second tag when a separate basic-auth pattern exists.
   	 */
   	HttpSecurityBeanDefinitionParser securityParser = new HttpSecurityBeanDefinitionParser();

   	/**
   	 * Parses the single generated authentication-manager element, which defines the "authManager"
   	 * alias that the CAS filter refers to.
   	 */
   	AuthenticationManagerBeanDefinitionParser authManagerParser = new AuthenticationManagerBeanDefinitionParser();
	
    /**
	 * {@inheritDoc}
	 * 
	 * @see org.springframework.beans.factory.xml.AbstractBeanDefinitionParser#parseInternal(org.w3c.dom.Element, org.springframework.beans.factory.xml.ParserContext)
	 */
	@Override
	protected AbstractBeanDefinition parseInternal(final Element element, final ParserContext context)
	{
	    // All beans below are registered directly in the registry of the context being parsed.
	    final BeanDefinitionRegistry registry= context.getRegistry();
	    // A separate reader over the same registry, so the definitions it loads sit beside the
	    // ones registered here.
	    final XmlBeanDefinitionReader xmlReader = new XmlBeanDefinitionReader(registry);
	    // The classpath*: prefix loads every resource with this name found on the classpath,
	    // before any of this method's own beans are registered.
	    xmlReader.loadBeanDefinitions("classpath*:META-INF/wip-cache-client-config.xml");
	    
	    //--------------------------------------------
	    // Proxy Granting Ticket Storage
	    //--------------------------------------------
	    final BeanDefinitionBuilder proxyGrantingTicketStorage = BeanDefinitionBuilder.rootBeanDefinition(GemFireBasedPGTCache.class);
	    // Registered unconditionally because the CAS filter always references it as its
	    // proxyGrantingTicketStorage.
	    registry.registerBeanDefinition(DEFAULT_PROXY_GRANTING_TICKET_STORAGE_ID, proxyGrantingTicketStorage.getBeanDefinition());
	    //--------------------------------------------
	    
	    //--------------------------------------------
	    // Stateless Components
	    //--------------------------------------------
	    final boolean stateless = Boolean.parseBoolean(element.getAttribute("stateless"));
	    // Boolean.parseBoolean gives true only for "true" in any letter case; a missing attribute
	    // reads as "" from DOM and so gives false.
	    if (stateless)
	    {
	        //--------------------------------------------
	        // 403 Forbidden Entry Point
	        //--------------------------------------------
            final BeanDefinitionBuilder http403EntryPoint = BeanDefinitionBuilder.rootBeanDefinition(Http403ForbiddenEntryPoint.class);
	        registry.registerBeanDefinition("sas.svcs.403ForbiddenEntryPoint", http403EntryPoint.getBeanDefinition());
	        //--------------------------------------------
	        
	        //--------------------------------------------
	        // Stateless CAS Ticket Cache
	        //--------------------------------------------	        
	        final BeanDefinitionBuilder gemfireCacheBasedTicketCache = BeanDefinitionBuilder.rootBeanDefinition(GemFireBasedTicketCache.class);
	        // Stored as the raw string shown; the value after the colon, 1800, acts as the
	        // default, and whatever resolves the @{...} form supplies the final number.
	        gemfireCacheBasedTicketCache.addPropertyValue("ticketTimeout", "@{sas.stateless.ticket.timeout:1800}");
	        // The authentication provider references this cache later under the same stateless
	        // flag, so the registration and the reference always go together.
	        registry.registerBeanDefinition("sas.svcs.statelessTicketCache", gemfireCacheBasedTicketCache.getBeanDefinition());
	    }
	    //--------------------------------------------

        final ManagedList<BeanDefinition> handlers = new ManagedList<BeanDefinition>();
        
        // Stays empty unless accept-direct-credentials is present, so buildHttpXml then adds no
        // repository attribute to the http tag.
        String securityContextRepositoryRef = "";
        
        // Enables users entering credentials directly as request parameters.
        final Element acceptCredentialsElement = DomUtils.getChildElementByTagName(element, "accept-direct-credentials");
        // DomUtils returns only a direct child element with this name, or null when none exists.
        if (null != acceptCredentialsElement)
        {
            final BeanDefinitionBuilder  requestParameterHandler  = BeanDefinitionBuilder.rootBeanDefinition(RequestParameterLogonHandler.class);
    	    // An absent attribute comes back from DOM as "", not null, so the handler and the
    	    // repository then both receive empty field names.
    	    final String useridField = acceptCredentialsElement.getAttribute("userid-field");
    		final String passwordField = acceptCredentialsElement.getAttribute("password-field");
    	    requestParameterHandler.addPropertyValue("useridField", useridField);
    	    requestParameterHandler.addPropertyValue("passwordField", passwordField);
            requestParameterHandler.addPropertyValue("path", acceptCredentialsElement.getAttribute("path"));
            
    	    handlers.add(requestParameterHandler.getBeanDefinition());
    	    
    	    final BeanDefinitionBuilder securityContextRepository  = BeanDefinitionBuilder.rootBeanDefinition(HttpSessionSecurityContextRepository.class);
    	    // The repository gets the same field names as the handler, so both read the
    	    // credentials from the same request parameters.
    	    securityContextRepository.addPropertyValue("useridField", useridField);
            securityContextRepository.addPropertyValue("passwordField", passwordField);
            
    	    // Registered under a literal id that must match the id written into
    	    // securityContextRepositoryRef just below.
    	    registry.registerBeanDefinition("sas.svcs.securityContextRepository", securityContextRepository.getBeanDefinition());
    	    // Leading and trailing spaces keep this attribute apart from its neighbours when it is
    	    // joined into the http tag.
    	    securityContextRepositoryRef = " security-context-repository-ref=\"sas.svcs.securityContextRepository\" ";
        }
        
        // Enables guest logon with configured default credentials.
        final Element allowGuestElement = DomUtils.getChildElementByTagName(element, "allow-guest");
        // Can be combined with accept-direct-credentials; the handler list then holds the
        // direct-credentials handler first and the guest handler second.
        if (null != allowGuestElement)
        {
            final BeanDefinitionBuilder  guestLogonHandler  = BeanDefinitionBuilder.rootBeanDefinition(GuestLogonHandler.class);
    	    // Default credentials are copied verbatim from the element's attributes; a missing
    	    // attribute yields "".
    	    guestLogonHandler.addPropertyValue("defaultUserid", allowGuestElement.getAttribute("userid"));
    	    guestLogonHandler.addPropertyValue("defaultPassword", allowGuestElement.getAttribute("password"));
    	    guestLogonHandler.addPropertyValue("path", allowGuestElement.getAttribute("path"));
    	    handlers.add(guestLogonHandler.getBeanDefinition());
        }
	    
	    final BeanDefinitionBuilder sasCasAuthEntryPoint = BeanDefinitionBuilder.rootBeanDefinition(AuthenticationEntryPoint.class);
 	    // The list may be empty when neither child element is present; the entry point still gets
 	    // registered with no logon handlers.
 	    sasCasAuthEntryPoint.addPropertyValue("logonHandlers", handlers);
 	    registry.registerBeanDefinition(CAS_ENTRY_POINT_ID, sasCasAuthEntryPoint.getBeanDefinition());
 	    
 	    String entryPointId = CAS_ENTRY_POINT_ID;
 	    
        String basicAuthSpringXml = "";
        
 	    //--------------------------------------------
	    // HTTP basic authentication.
	    //--------------------------------------------
 	    final Element basicAuth= DomUtils.getChildElementByTagName(element, "http-basic");
 	    // A non-null value means a second, pattern-restricted http tag is generated for basic
 	    // auth.
 	    String basicAuthPattern = null;
 	    if (null != basicAuth)
 	    {
     	    final BeanDefinitionBuilder nonBrowserEntryPoint = BeanDefinitionBuilder.rootBeanDefinition(BasicAuthenticationEntryPoint.class);
     	    
     	    final String realmName = basicAuth.getAttribute("realm-name");
     	    // The realm name goes into the WWW-Authenticate challenge that the basic entry point
     	    // sends.
     	    nonBrowserEntryPoint.addPropertyValue("realmName", realmName);
            registry.registerBeanDefinition(NON_BROWSER_ENTRY_POINT_ID, nonBrowserEntryPoint.getBeanDefinition());
            
            final BeanDefinitionBuilder delegatingEntryPoint = BeanDefinitionBuilder.rootBeanDefinition(DelegatingAuthenticationEntryPoint.class);
     	    final ManagedMap<String, RuntimeBeanReference> delegatingEntryPointMap = new ManagedMap<String, RuntimeBeanReference>();
     	    final String disableHttpBasicRule = basicAuth.getAttribute("interactive-if");
     	    // The interactive-if rule string is the only key: requests that satisfy it go to the
     	    // CAS entry point, and all others fall through to the basic-auth default.
     	    delegatingEntryPointMap.put(disableHttpBasicRule, new RuntimeBeanReference(CAS_ENTRY_POINT_ID));
     	    delegatingEntryPoint.addConstructorArgValue(delegatingEntryPointMap);
     	    delegatingEntryPoint.addPropertyReference("defaultEntryPoint", NON_BROWSER_ENTRY_POINT_ID);
     	    registry.registerBeanDefinition(INTERACTIVE_SWITCHING_ENTRY_POINT_ID, delegatingEntryPoint.getBeanDefinition());
     	    
     	    final String pattern = basicAuth.getAttribute("pattern");
     	    if (!"/**".equals(pattern))
     	    {
     	        // This will be set up as a separate http tag with its own entry point.
     	        basicAuthPattern = pattern;
     	    }
     	    else
     	    {
     	        basicAuthSpringXml = BASIC_AUTH_XML;
     	        // Uses the switching entry point, so one tag serves both browser and non-browser
     	        // clients across the whole application.
     	        entryPointId = INTERACTIVE_SWITCHING_ENTRY_POINT_ID;
     	    }
 	    }
 	    // http-basic authentication.
	    //--------------------------------------------

 	    //--------------------------------------------
	    // Authentication Success Handler - Select Post-Logon Page
	    //--------------------------------------------
 	    final BeanDefinitionBuilder authSuccessHandler = BeanDefinitionBuilder.rootBeanDefinition(SavedRequestAwareAuthenticationSuccessHandler.class);
	    // The attribute is passed as a string and converted by the container when the handler is
	    // created.
	    authSuccessHandler.addPropertyValue("alwaysUseDefaultTargetUrl", element.getAttribute("force-target-url"));
	    authSuccessHandler.addPropertyValue("defaultTargetUrl", element.getAttribute("logon-target-url"));
	    registry.registerBeanDefinition(DEFAULT_SUCCESS_HANDLER_ID, authSuccessHandler.getBeanDefinition());

	    final BeanDefinitionBuilder authFailureHandler = BeanDefinitionBuilder.rootBeanDefinition(ExceptionMappingAuthenticationFailureHandler.class);
	    final Map<String, String> failureUrlMap = new HashMap<String, String>();
	    // Only InsufficientAuthenticationException is mapped; for example logoff-processing-url
	    // "/logout" sends such failures to "/logout?publicDenied=true". Other exceptions use the
	    // handler's default behaviour.
	    failureUrlMap.put("org.springframework.security.authentication.InsufficientAuthenticationException", element.getAttribute("logoff-processing-url") + "?publicDenied=true");
	    authFailureHandler.addPropertyValue("exceptionMappings", failureUrlMap);
	    registry.registerBeanDefinition(DEFAULT_FAILURE_HANDLER_ID, authFailureHandler.getBeanDefinition());
	    //--------------------------------------------
	    
	    //--------------------------------------------
	    // Stateless Components
	    //--------------------------------------------
	    if (stateless)
	    {
    	    final BeanDefinitionBuilder serviceProperties = BeanDefinitionBuilder.rootBeanDefinition(ServiceProperties.class);
    	    // With authenticateAllArtifacts the CAS filter checks for a ticket on any request, not
    	    // just on the filter URL, which the stateless mode relies on.
    	    serviceProperties.addPropertyValue("authenticateAllArtifacts", "true");
            // The CAS filter references this bean only under the same stateless flag, so the
            // reference never points at a missing definition.
            registry.registerBeanDefinition("sas.svcs.casFilterServiceProperties", serviceProperties.getBeanDefinition());
	    }
	    //--------------------------------------------    
       
        //--------------------------------------------
        // The source of resolving the service for multiservice applications
        //--------------------------------------------
	    if (stateless || null != basicAuth)
	    {
    	    // Serves the stateless CAS filter and the http-basic tag, which is why either
    	    // condition registers it.
    	    final BeanDefinitionBuilder serviceAuthenticationDetailsSource = BeanDefinitionBuilder.rootBeanDefinition(ServiceAuthenticationDetailsSource.class);
            registry.registerBeanDefinition(AUTHENTICATION_DETAILS_SOURCE_ID, serviceAuthenticationDetailsSource.getBeanDefinition());
	    }
        //--------------------------------------------

	    
	    //--------------------------------------------
 		// CAS Authentication Filter
		//--------------------------------------------
	    final BeanDefinitionBuilder casFilter = BeanDefinitionBuilder.rootBeanDefinition(CasAuthenticationFilter.class);
	    
	    // "authManager" is the alias that the generated authentication-manager XML defines at the
	    // end of this method; the reference is resolved by name when the bean is created, so it
	    // does not matter that the alias is defined later.
	    casFilter.addPropertyReference("authenticationManager", "authManager");
	    
	    if (stateless)
	    {
        	casFilter.addPropertyReference("serviceProperties", "sas.svcs.casFilterServiceProperties");
        	// If auto-discovery-resolver is also configured, this reference is later replaced by
        	// an inner resolver-backed details source under the same property name.
        	casFilter.addPropertyReference("authenticationDetailsSource", AUTHENTICATION_DETAILS_SOURCE_ID);
	    }
	    
	    casFilter.addPropertyReference("authenticationSuccessHandler", DEFAULT_SUCCESS_HANDLER_ID);
	    casFilter.addPropertyReference("authenticationFailureHandler", DEFAULT_FAILURE_HANDLER_ID);
	    // The same storage instance registered at the top of the method, shared by every CAS
	    // filter generated from this element.
	    casFilter.addPropertyReference("proxyGrantingTicketStorage", DEFAULT_PROXY_GRANTING_TICKET_STORAGE_ID);
	    
	    // The CAS filter handles proxy-granting ticket callbacks at this fixed path, storing them
	    // in the PGT storage above.
	    casFilter.addPropertyValue("proxyReceptorUrl", "/j_spring_cas_security_proxyreceptor");
	    
	    final BeanDefinitionBuilder gemfireSessionMappingStorage = BeanDefinitionBuilder.rootBeanDefinition(DistributedSessionMappingStorage.class);
	    // The single sign-out handler below and both direct providers reference this storage, so
	    // it must stay registered unconditionally.
	    registry.registerBeanDefinition(DEFAULT_SESSION_MAPPING_STORAGE_ID, gemfireSessionMappingStorage.getBeanDefinition());
	    
	    final BeanDefinitionBuilder singleSignOutHandler = BeanDefinitionBuilder.rootBeanDefinition(SingleSignOutHandler.class);
	    singleSignOutHandler.addPropertyReference("sessionMappingStorage", DEFAULT_SESSION_MAPPING_STORAGE_ID);
	    // "ticket" is the request parameter carrying service tickets and "logoutRequest" carries
	    // the CAS single sign-out message.
	    singleSignOutHandler.addPropertyValue("artifactParameterName", "ticket");
	    singleSignOutHandler.addPropertyValue("logoutParameterName", "logoutRequest");
	    // init is called by the container after the properties above are set.
	    singleSignOutHandler.setInitMethodName("init");
	    registry.registerBeanDefinition(SINGLE_SIGNOUT_HANDLER, singleSignOutHandler.getBeanDefinition());	    
	    
	    final BeanDefinitionBuilder singleSignOutFilter = BeanDefinitionBuilder.rootBeanDefinition(SingleSignOutFilter.class);
	    // The filter delegates all its work to the shared handler bean registered just above.
	    singleSignOutFilter.addPropertyReference("handler", SINGLE_SIGNOUT_HANDLER);
	    registry.registerBeanDefinition(DEFAULT_SINGLE_SIGNOUT_FILTER_ID, singleSignOutFilter.getBeanDefinition());	    
	    
 		final BeanDefinitionBuilder sessionIdentifierFilter = BeanDefinitionBuilder.rootBeanDefinition(SessionIdentifierFilter.class);
	    registry.registerBeanDefinition(DEFAULT_SESSION_IDENTIFIER_FILTER_ID, sessionIdentifierFilter.getBeanDefinition());	    
 		
 		final BeanDefinitionBuilder logoutSuccessHandler = BeanDefinitionBuilder.rootBeanDefinition(UrlLogoutSuccessHandler.class);
 		registry.registerBeanDefinition(DEFAULT_URL_LOGOUT_HANDLER_ID, logoutSuccessHandler.getBeanDefinition());
 		
 		final BeanDefinitionBuilder contextLogoutHandler = BeanDefinitionBuilder.rootBeanDefinition(SecurityContextLogoutHandler.class);
 		registry.registerBeanDefinition(DEFAULT_CONTEXT_LOGOUT_HANDLER_ID, contextLogoutHandler.getBeanDefinition());
 		
 		final BeanDefinitionBuilder logoutFilter = BeanDefinitionBuilder.rootBeanDefinition(LogoutFilter.class);
 		// Constructor order matters: the success handler is the first argument and the context
 		// logout handler is the following handler argument.
 		logoutFilter.addConstructorArgReference(DEFAULT_URL_LOGOUT_HANDLER_ID);
 		logoutFilter.addConstructorArgReference(DEFAULT_CONTEXT_LOGOUT_HANDLER_ID);
 		// The same attribute also prefixes the failure URL above, so logout and the "publicDenied"
 		// redirect share one path.
 		logoutFilter.addPropertyValue("filterProcessesUrl", element.getAttribute("logoff-processing-url"));
 		
 		registry.registerBeanDefinition(DEFAULT_LOGOUT_FILTER_ID, logoutFilter.getBeanDefinition());
 		
	    final BeanDefinitionBuilder casTicketValidator = BeanDefinitionBuilder.rootBeanDefinition(ServiceTicketValidator.class);
	    final BeanDefinitionBuilder casAuthenticationProvider = BeanDefinitionBuilder.rootBeanDefinition(AuthenticationProvider.class);
	    // The id is used as given; a missing attribute yields "" and so a reference to an empty
	    // bean name.
	    final String userDetailsServiceId = element.getAttribute("user-details-service");
        casAuthenticationProvider.addPropertyReference("userDetailsService", userDetailsServiceId);
        
        if (stateless)
        {
	        // Attached only in stateless mode, matching the registration of the stateless ticket
	        // cache at the top of the method.
	        casAuthenticationProvider.addPropertyReference("statelessTicketCache", "sas.svcs.statelessTicketCache");
        }
        
        Element serviceResolver = DomUtils.getChildElementByTagName(element, "service-resolver");
        if (null != serviceResolver)
        {
            // An explicit resolver is used by both the provider and the validator, and no bean is
            // registered under SERVICE_RESOLVER_BEAN_ID in this branch.
            casAuthenticationProvider.addPropertyReference("serviceResolver", serviceResolver.getAttribute("ref"));
            casTicketValidator.addPropertyReference("serviceResolver", serviceResolver.getAttribute("ref"));
        }
        else 
        {
            // Reuses the variable: now the auto-discovery child is checked, and null here selects
            // the config-based resolver.
            serviceResolver = DomUtils.getChildElementByTagName(element, "auto-discovery-resolver");
            
            BeanDefinitionBuilder resolverBuilder = null;
            if (null != serviceResolver) // Use a service resolver that looks up published services.
            {
                resolverBuilder = BeanDefinitionBuilder.rootBeanDefinition(PublishedServiceResolver.class);
                
                // We will use an authentication details source that delegates to the service resolver.
                final BeanDefinitionBuilder detailsSourceBuilder = BeanDefinitionBuilder.rootBeanDefinition(ServiceResolverAuthenticationDetailsSource.class);
                // The details source is an inner bean definition that is never registered itself;
                // it reaches the resolver through the shared id registered below.
                detailsSourceBuilder.addPropertyReference("serviceResolver", SERVICE_RESOLVER_BEAN_ID);
                // This replaces any authenticationDetailsSource reference set earlier in stateless
                // mode, because a later value with the same property name overrides it.
                casFilter.addPropertyValue("authenticationDetailsSource", detailsSourceBuilder.getBeanDefinition());
            }
            else // Use a configuration based service resolver.
            {
                resolverBuilder = BeanDefinitionBuilder.rootBeanDefinition(ConfigBasedServiceResolver.class);
            }
            
            // In both sub-branches the chosen resolver gets the same id, so the provider, the
            // validator and the inner details source all point to it.
            registry.registerBeanDefinition(SERVICE_RESOLVER_BEAN_ID, resolverBuilder.getBeanDefinition());
            casAuthenticationProvider.addPropertyReference("serviceResolver", SERVICE_RESOLVER_BEAN_ID);
            casTicketValidator.addPropertyReference("serviceResolver", SERVICE_RESOLVER_BEAN_ID);
        }
        
        // Registered only after the resolver choice, because that choice may still change the
        // filter's details source property.
        registry.registerBeanDefinition(DEFAULT_FILTER_ID, casFilter.getBeanDefinition());
	    registry.registerBeanDefinition(DEFAULT_AUTH_PROVIDER_ID, casAuthenticationProvider.getBeanDefinition());
	    registry.registerBeanDefinition(DEFAULT_TICKET_VALIDATOR_ID, casTicketValidator.getBeanDefinition());

	    final BeanDefinitionBuilder applicationNameFilter = BeanDefinitionBuilder.rootBeanDefinition(ApplicationNameFilter.class);
	    registry.registerBeanDefinition(APPLICATION_NAME_FILTER_ID, applicationNameFilter.getBeanDefinition());
	    
		
	    //----------------------------------------------------------------------------------------------------------------
		//  Other Web Security Configuration
	    //----------------------------------------------------------------------------------------------------------------
	    
	    boolean foundTopLevelWildcard = false;
	    // Collects the configured intercept-url tags as XML text, to be embedded in every
	    // generated http tag.
	    final StringBuilder interceptUrls = new StringBuilder();
	    final List<Element> interceptElements = DomUtils.getChildElementsByTagName(element, "intercept-url");
	    try
	    {
    	    // Order is kept as written, and Spring Security checks intercept-url entries in order,
    	    // so the first matching pattern wins.
    	    for (Element elt : interceptElements)
    	    {
    	        final String pattern = elt.getAttribute("pattern");
    	        // Records whether the user already supplied a catch-all rule, which decides if a
    	        // default one is appended below.
    	        if ("/**".equals(pattern))
    	        {
    	            foundTopLevelWildcard = true;
    	        }
    	        // The local name drops any namespace prefix, so the output is a plain
    	        // "intercept-url" tag for the stock parser.
    	        interceptUrls.append("<").append(elt.getLocalName()).append(" ");
                final NamedNodeMap attributes = elt.getAttributes();
                for (int i=0; i<attributes.getLength(); i++)
                {
                    final Node item = attributes.item(i);
                    // Every attribute is copied as-is between double quotes, so a value such as
                    // access="hasRole('X')" carries over unchanged.
                    interceptUrls.append(item.getNodeName()).append("=\"").append(item.getNodeValue()).append("\" ");
                }
                interceptUrls.append("/>");
    	    }
	    }
	    catch (Exception e)
	    {
	    	// On failure the error is only printed and parsing goes on with whatever text had been
	    	// appended up to that point.
	    	System.out.println("Unable to parse intercept-url elements.");
	    	e.printStackTrace();
	    }
	    
	    if (!foundTopLevelWildcard)
	    {
	        interceptUrls.append("<intercept-url pattern=\"/**\" access=\"isAuthenticated()\" />");
	    }
	    
	    String customXml = "";
	    if (StringUtils.hasText(element.getAttribute("last-custom-filter")))
	    {
	    	// The referenced bean is placed at the LAST position of each generated http tag's
	    	// filter chain.
	    	customXml = "<custom-filter position=\"LAST\" ref=\"" + element.getAttribute("last-custom-filter") + "\" />";
	    }

	    //------------------------------------------------------------------------------------------------------
	    // Authentication Manager Beans
	    //------------------------------------------------------------------------------------------------------

	    String authManagerXml = "<authentication-manager alias=\"authManager\"> <authentication-provider ref=\"" + DEFAULT_AUTH_PROVIDER_ID + "\" /> ";
	    
 	    final BeanDefinitionBuilder clientRequestFactory = BeanDefinitionBuilder.rootBeanDefinition(CommonsClientHttpRequestFactory.class);
 	    // Shared by the direct and TGT providers for their HTTP calls.
 	    registry.registerBeanDefinition(CLIENT_HTTP_REQUEST_FACTORY, clientRequestFactory.getBeanDefinition());

 	    final BeanDefinitionBuilder usernamePasswordDirectProvider  = BeanDefinitionBuilder.rootBeanDefinition(UsernamePasswordCasAuthenticationProvider.class);
        usernamePasswordDirectProvider.addPropertyReference("userDetailsService", userDetailsServiceId);
        usernamePasswordDirectProvider.addPropertyReference("ticketValidator", DEFAULT_TICKET_VALIDATOR_ID);
        usernamePasswordDirectProvider.addPropertyReference("clientRequestFactory", CLIENT_HTTP_REQUEST_FACTORY);
        usernamePasswordDirectProvider.addPropertyReference("sessionMappingStorage", DEFAULT_SESSION_MAPPING_STORAGE_ID);
        // The direct username/password provider is always registered and always added to the
        // authentication manager, whatever the element contains.
        registry.registerBeanDefinition(DIRECT_AUTH_PROVIDER_ID, usernamePasswordDirectProvider.getBeanDefinition());
        // The tag is built piece by piece and is closed only after every provider element has been
        // appended.
        authManagerXml = authManagerXml + "<authentication-provider ref=\"" + DIRECT_AUTH_PROVIDER_ID + "\" />";
        
        if (null != acceptCredentialsElement || null != basicAuth) // Register the authentication provider that uses CAS tickets to log in.
        {
     	    final BeanDefinitionBuilder casTgtProvider  = BeanDefinitionBuilder.rootBeanDefinition(CasTgtAuthenticationProvider.class);
            casTgtProvider.addPropertyReference("userDetailsService", userDetailsServiceId);
            casTgtProvider.addPropertyReference("ticketValidator", DEFAULT_TICKET_VALIDATOR_ID);
            casTgtProvider.addPropertyReference("clientRequestFactory", CLIENT_HTTP_REQUEST_FACTORY);
            casTgtProvider.addPropertyReference("sessionMappingStorage", DEFAULT_SESSION_MAPPING_STORAGE_ID);
            registry.registerBeanDefinition(CAS_TGT_PROVIDER_ID, casTgtProvider.getBeanDefinition());
            // Appended after the direct provider, so the manager tries the default, direct and TGT
            // providers in that order.
            authManagerXml = authManagerXml + "<authentication-provider ref=\"" + CAS_TGT_PROVIDER_ID + "\" />";
        }
        
        // Note - the revokable filter should be added automatically whether or not accept direct credentials is specified.
        final BeanDefinitionBuilder revokableFilterBuilder = BeanDefinitionBuilder.rootBeanDefinition(RevokableTokenLogoutFilter.class);
        registry.registerBeanDefinition(REVOKABLE_LOGOUT_FILTER_ID, revokableFilterBuilder.getBeanDefinition());
        // Goes into customXml, so every generated http tag receives this filter.
        customXml = customXml + "<custom-filter after=\"LOGOUT_FILTER\" ref=\"" + REVOKABLE_LOGOUT_FILTER_ID + "\" />";
        
        // Closing tag; any further provider element would have to be appended before this line.
        authManagerXml = authManagerXml + "</authentication-manager>";
        
        //--------------------------------------------
        // Access Denied handler.
        //--------------------------------------------
        customXml = customXml + getAccessDeniedHandlerXml(element);
        //--------------------------------------------
        
        //--------------------------------------------
        // Session Configuration
        //--------------------------------------------
        String customAttributes = "";
        // Holds the filters that belong only to the tag that handles basic auth; it is merged into
        // the main tag when no separate basic tag exists.
        String customXmlForBasicAuthPattern = "";
        final String sessionFixationProtection = element.getAttribute("session-fixation-protection");
        if (StringUtils.hasText(sessionFixationProtection))
        {
            // Setting session-fixation-protection also forces create-session="always" on every
            // generated http tag.
            customAttributes = customAttributes + "create-session=\"always\"";
            customXml = customXml + "<session-management session-fixation-protection=\"" + sessionFixationProtection + "\" />";
            
            if (null != basicAuth)
            {
                //--------------------------------------------
                // Basic Auth Session Timeout filter
                //--------------------------------------------
                logger.debug("Stateless ticket cache in use with HTTP basic auth, adding basic auth timeout filter");
                
                // Added only when session fixation protection and http-basic are both configured.
                final BeanDefinitionBuilder basicAuthTimeoutFilter = BeanDefinitionBuilder.rootBeanDefinition(BasicAuthSessionTimeoutFilter.class);
                
                final String basicAuthSessionTimeout = System.getProperty(BASIC_AUTH_SESSION_TIMEOUT_SYS_PROP);
                // When the system property is unset or blank, the filter keeps its own default
                // inactive timeout.
                if (StringUtils.hasText(basicAuthSessionTimeout))
                {
                    basicAuthTimeoutFilter.addPropertyValue("inactiveTimeout", basicAuthSessionTimeout);
                }
        
                registry.registerBeanDefinition(BASIC_AUTH_SESSION_TIMEOUT_FILTER, basicAuthTimeoutFilter.getBeanDefinition());
                // Runs right after SECURITY_CONTEXT_FILTER, so it sees the security context that
                // was loaded from the session.
                customXmlForBasicAuthPattern = customXmlForBasicAuthPattern + "<custom-filter after=\"SECURITY_CONTEXT_FILTER\" ref=\"" + BASIC_AUTH_SESSION_TIMEOUT_FILTER + "\" />";
            }
        }
        // Session Configuration
        //--------------------------------------------
        
        //--------------------------------------------
        // Set up the actual http configuration element(s).
        //--------------------------------------------
        final List<String> httpElements = new ArrayList<String>(2);
        
	    // The basic-auth tag is added to the list first, because Spring Security picks the first
	    // http element whose pattern matches and the main tag has no pattern at all.
	    if (null != basicAuthPattern)
	    {
	        String pattern = "pattern=\"" + basicAuthPattern + "\" ";
            final String matcherRef = basicAuth.getAttribute("request-matcher-ref");
            // request-matcher-ref wins over request-matcher; when neither is set, the pattern
            // attribute alone selects the requests.
            if (StringUtils.hasText(matcherRef))
            {
                pattern += "request-matcher-ref=\"" + matcherRef + "\" ";
            }
            else
            {
                String matcherType = basicAuth.getAttribute("request-matcher");
                if (StringUtils.hasText(matcherType))
                {
                    pattern += "request-matcher=\"" + matcherType + "\" ";
                }
            }
	        // Putting HTTP Basic first.
	        httpElements.add(buildHttpXml(pattern, INTERACTIVE_SWITCHING_ENTRY_POINT_ID, securityContextRepositoryRef, interceptUrls.toString(), customAttributes, customXml + customXmlForBasicAuthPattern + BASIC_AUTH_XML));
	    }
	    else
	    {
	        // No separate basic tag exists, so any basic-auth timeout filter joins the main tag
	        // instead.
	        customXml = customXml + customXmlForBasicAuthPattern;
	    }
	    // The main tag has no pattern, so it catches every request that an earlier tag did not
	    // take.
	    httpElements.add(buildHttpXml("", entryPointId, securityContextRepositoryRef, interceptUrls.toString(), customAttributes, customXml + basicAuthSpringXml));
	    
		//----------------------------------------------------------------------------------------------------------------
		//  Parse the Config
		//----------------------------------------------------------------------------------------------------------------
	    try
	    {
	    	// The factory's default settings are used, with no namespace awareness, so the
	    	// generated tags carry no namespace.
	    	final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	    	
	    	for (final String httpXml : httpElements)
	    	{
	    	    // A new DocumentBuilder is created for each string and reused by none of them.
	    	    final DocumentBuilder db = dbf.newDocumentBuilder();
    	    	// String.getBytes() encodes with the platform default charset.
    	    	final Document httpDocument = db.parse(new ByteArrayInputStream(httpXml.getBytes()));
    	        final Element httpElement = httpDocument.getDocumentElement();
    	        // Each http element is parsed in list order, which makes the basic-auth tag
    	        // register ahead of the main tag.
    	        securityParser.parse(httpElement, context);
	    	}
	    	
            final DocumentBuilder db = dbf.newDocumentBuilder();
	    	final Document authDocument = db.parse(new ByteArrayInputStream(authManagerXml.getBytes()));
            final Element authElement = authDocument.getDocumentElement();
            // Parsed after the http elements; it defines the "authManager" alias and the provider
            // list built above.
            authManagerParser.parse(authElement, context);
	    }
	    catch (final Exception e)
	    {
	        // Any failure here, including generated XML that does not parse, becomes an
	        // IllegalStateException that stops the context from loading.
	        throw new IllegalStateException("Unable to parse...", e);
	    }
	    
	    // Null tells AbstractBeanDefinitionParser that there is no bean for it to register for
	    // this element.
	    return null;
	}

    /**
     * Build an HTTP configuration element.
     * 
     * @param pattern Attributes selecting the requests the http tag applies to, or an empty string.
     * @param entryPointId The unique identifier of the entry point to use.
     * @param securityContextRepositoryRef The contents to add to an XML element for the security context repository.
     * @param interceptUrls XML for the intercept-url configurations.
     * @param customAttributes XML for attributes of the HTTP tag.
     * @param customXml Custom filters and other configuration elements.
     * @return The full XML for the http tag and its contents.
     */
    private static String buildHttpXml(final String pattern, final String entryPointId, final String securityContextRepositoryRef, final String interceptUrls, final String customAttributes, final String customXml)
    {
        // Every tag gets the same fixed filters: the application name filter FIRST, single
        // sign-out before CAS_FILTER, the CAS filter at CAS_FILTER, the session identifier filter
        // after it, and the custom logout filter before LOGOUT_FILTER. use-expressions="true" is
        // required because the default rule uses isAuthenticated().
        final String result = "<http " + pattern + "entry-point-ref=\"" + entryPointId + "\" " + securityContextRepositoryRef + customAttributes + " " + "use-expressions=\"true\"> "
                + interceptUrls
                + "<custom-filter position=\"CAS_FILTER\" ref=\"" + DEFAULT_FILTER_ID + "\" /> "
        		+ "<custom-filter ref=\"" + DEFAULT_LOGOUT_FILTER_ID + "\" before=\"LOGOUT_FILTER\"/>"
        		+ "<custom-filter ref=\"" + DEFAULT_SINGLE_SIGNOUT_FILTER_ID + "\" before=\"CAS_FILTER\"/> "
        		+ "<custom-filter ref=\"" + DEFAULT_SESSION_IDENTIFIER_FILTER_ID + "\" after=\"CAS_FILTER\" />"
        		+ "<custom-filter position=\"FIRST\" ref=\"" + APPLICATION_NAME_FILTER_ID + "\" />"
                + customXml + "</http>";
        
        // The check avoids building the debug message when debug logging is off.
        if (logger.isDebugEnabled())
        {
            logger.debug("Creating Spring Security XML:\n\t" + result);
        }        
        
        return result;
    }
	
	/**
	 * Translates an optional access-denied-handler child into Spring Security XML; ref wins over
	 * page, so page="/denied.jsp" alone gives <access-denied-handler error-page="/denied.jsp" />.
	 */
	private static String getAccessDeniedHandlerXml(final Element parent)
	{
	    final Element accessDeniedHandlerEl = DomUtils.getChildElementByTagName(parent, "access-denied-handler");
	    if (null != accessDeniedHandlerEl)
	    {
    	    String xml = "<access-denied-handler ";
    	    final String ref = accessDeniedHandlerEl.getAttribute("ref");
    	    final String page = accessDeniedHandlerEl.getAttribute("page");
    	    
    	    if (StringUtils.hasText(ref))
    	    {
    	        xml = xml + "ref=\"" + ref + "\"";
    	    }
    	    else if (StringUtils.hasText(page))
    	    {
                xml = xml + "error-page=\"" + page + "\"";
    	    }
    	    else
    	    {
    	        // When neither attribute has text the element is ignored, leaving the default
    	        // access-denied behaviour.
    	        logger.warn("No page or ref attribute found for access-denied-handler");
    	        return "";
    	    }
    	    
    	    xml = xml + " />";
	    
    	    return xml;
	    }
	    
	    // Returns an empty string rather than null when the child is absent, so callers can
	    // concatenate the result directly.
	    return "";
	}
}
