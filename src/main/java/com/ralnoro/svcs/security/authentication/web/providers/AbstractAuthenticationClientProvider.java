/*
 * Authenticates username/password-style tokens through a log-on server and returns a
 * RevokableCasAuthenticationToken. In authenticate, canAuthenticate first filters tokens, then the
 * subclass's getAuthenticationClient supplies a client. The client acquires a ticket for the
 * service URL, and the TicketValidator checks that ticket. If a SessionMappingStorage is present,
 * the ticket is mapped to a fake session. User details are then loaded under a temporary
 * pre-authenticated security context, which is restored afterwards. The ticket validator and user
 * details service must be set before authenticate is called. The URL generator is needed only when
 * no CAS URL was set.
 */
package com.ralnoro.svcs.security.authentication.web.providers;

import com.ralnoro.svcs.config.client.UrlGeneratorInterface;
import com.ralnoro.svcs.security.authentication.client.AuthenticationClient;
import com.ralnoro.svcs.security.authentication.client.LogonFailureException;
import com.ralnoro.svcs.security.authentication.web.RevokableCasAuthenticationToken;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.UUID;

import javax.servlet.http.HttpSession;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.apache.log4j.Logger;
import org.jasig.cas.client.session.SessionMappingStorage;
import org.jasig.cas.client.validation.Assertion;
import org.jasig.cas.client.validation.TicketValidationException;
import org.jasig.cas.client.validation.TicketValidator;
import org.springframework.aop.framework.ProxyFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.security.authentication.AccountStatusUserDetailsChecker;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.cas.authentication.CasAssertionAuthenticationToken;
import org.springframework.security.cas.web.authentication.ServiceAuthenticationDetails;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.context.SecurityContextImpl;
import org.springframework.security.core.userdetails.AuthenticationUserDetailsService;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsByNameServiceWrapper;
import org.springframework.security.core.userdetails.UserDetailsChecker;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.web.authentication.preauth.PreAuthenticatedAuthenticationToken;

public abstract class AbstractAuthenticationClientProvider implements
		AuthenticationProvider {

	private static final Logger logger = Logger.getLogger(AbstractAuthenticationClientProvider.class);

	/**
	 * Validates the acquired ticket against the same decoded service URL it was issued for; must
	 * be set before authenticate.
	 */
	private TicketValidator ticketValidator;

    private UrlGeneratorInterface urlGenerator;

	/**
	 * Either set directly or generated once on the first getCasUrl call.
	 */
	protected String casUrl;

	/**
	 * Fallback service URL, used only when the token's details do not carry one.
	 */
	protected String serviceUrl;

	private final UserDetailsChecker userDetailsChecker = new AccountStatusUserDetailsChecker();

	/**
	 * Built by setUserDetailsService; authenticate uses it to load the user named in the validated
	 * assertion.
	 */
	private AuthenticationUserDetailsService<CasAssertionAuthenticationToken> authenticationUserDetailsService;

	/**
	 * The default key is the name of UsernamePasswordCasAuthenticationProvider in every subclass;
	 * call setKey to change it.
	 */
	private String key = UsernamePasswordCasAuthenticationProvider.class.getName();

	/**
	 * Guards the one-time generation of casUrl in getCasUrl.
	 */
	private final Object casUrlLock = new Object();

	/**
	 * When non-null, it is applied to every client before a ticket is acquired.
	 */
	protected ClientHttpRequestFactory clientRequestFactory;
	
	/**
	 * Optional; when absent, acquired tickets are not mapped to any session.
	 */
	private SessionMappingStorage sessionStorage;

	public void setTicketValidator(TicketValidator ticketValidator) {
		this.ticketValidator = ticketValidator;
	}

    @Autowired
    public void setUrlGenerator(UrlGeneratorInterface urlGenerator) {
        this.urlGenerator = urlGenerator;
    }
	
	public void setServiceUrl(String url) {
		this.serviceUrl = url;
	}

	/**
	 * The service to use to load the user details after a successful
	 * authentication by log on manager.
	 * 
	 * @param userDetailsService
	 */
	public void setUserDetailsService(UserDetailsService userDetailsService) {
		// The wrapper loads users by the name of the CasAssertionAuthenticationToken, which is the
		// assertion's principal name.
		this.authenticationUserDetailsService = new UserDetailsByNameServiceWrapper<CasAssertionAuthenticationToken>(
				userDetailsService);
	}

	public void setKey(String key) {
		this.key = key;
	}
	
	public void setClientRequestFactory(ClientHttpRequestFactory clientRequestFactory) {
		this.clientRequestFactory = clientRequestFactory;
	}

	@Autowired(required = false)
	public void setSessionMappingStorage(SessionMappingStorage sessionStorage) {
		this.sessionStorage = sessionStorage;
	}
	
	/**
	 * This method can be overridden to change the way in which the service URL is
	 * constructed. By default, the value is retrieved from
	 * authentication.getDetails if available or from the serviceUrl property,
	 * and is then URL-decoded.
	 * 
	 * @param authentication
	 * @return the decoded service URL
	 */
	protected String getServiceUrl(Authentication authentication) {
		String url;
		// A service URL in the details wins over the configured property.
		if (authentication.getDetails() instanceof ServiceAuthenticationDetails) {
			url = ((ServiceAuthenticationDetails) authentication.getDetails())
					.getServiceUrl();
		} else if (this.serviceUrl == null) {
			throw new IllegalStateException(
					"serviceUrl cannot be null unless Authentication.getDetails() implements ServiceAuthenticationDetails.");
		} else {
			url = this.serviceUrl;
		}

		if (logger.isDebugEnabled()) {
			logger.debug("serviceUrl = " + url);
		}
		
		try {
			url = URLDecoder.decode(url, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			logger.warn("Error encoding url to UTF-8: '"+url+"'");
		}
		
		return url;
	}
	
	protected abstract AuthenticationClient getAuthenticationClient(Authentication authentication);
	
	protected boolean canAuthenticate(Authentication authentication) {
		// The marker principals "_cas_stateful_" and "_cas_stateless_" are refused, so
		// authenticate returns null for them; subclasses add their own conditions on top of this.
		if((authentication instanceof UsernamePasswordAuthenticationToken) 
				&& ("_cas_stateful_".equals(authentication.getPrincipal().toString()) 
				|| ("_cas_stateless_".equals(authentication.getPrincipal().toString())))) {
			return false;
		}
		return true;
	}
	
	/** Fake {@link HttpSession} interceptor implementing only {@link HttpSession#getId()}.<br />
	 * {@link SessionMappingStorage} maps tickets to {@link HttpSession} objects by their session ID,
	 * so a fake session is used to track the user session.
	 */
	private static class HttpSessionIdInterceptor implements MethodInterceptor {
		
        /**
         * Each interceptor has its own random id, so every dummy session is distinct in the
         * session mapping.
         */
        private final String id = UUID.randomUUID().toString();

		@Override
		public Object invoke(MethodInvocation invocation) throws Throwable {
			if (invocation.getMethod().getName().equals("getId")) {
				return id;
			}
			
			// Every HttpSession method other than getId just returns null.
			return null;
		}
		
	}
	
	/** Creates a dummy {@link HttpSession} object which implements all methods as empty except {@link HttpSession#getId()}. <br />
	 * Id is generated as random {@link UUID} on creation
	 */
	private static HttpSession createDummySession() {
		// Frozen so that the proxy's advice cannot be changed after creation.
		ProxyFactory proxyFactory = new ProxyFactory(HttpSession.class, new HttpSessionIdInterceptor());
		proxyFactory.setFrozen(true);
		return (HttpSession) proxyFactory.getProxy();
	}

	public Authentication authenticate(Authentication authentication)
			throws AuthenticationException {
		// check if we explicitly cannot handle this token
		if(!this.canAuthenticate(authentication)) {
			// Returning null tells Spring Security's provider manager that this provider does not
			// handle the token, so the next provider is tried.
			return null;
		}
		
		AuthenticationClient client = null;
		Assertion assertion;

		try {
			client = this.getAuthenticationClient(authentication);
		} catch (LogonFailureException e) {
			// BAD_REQUEST becomes BadCredentialsException; NOT_FOUND, SERVER_ERROR and any other
			// status become AuthenticationServiceException, each with a distinct message.
			switch (e.getStatus()) {
			case NOT_FOUND:
				logger.error("Log-on destination could not be found", e);
				throw new AuthenticationServiceException(
						"Error logging on with the provided credentials. "
								+ "The log-on application could not be found.", e);

			case SERVER_ERROR:
				logger.error("Log-on server error", e);
				throw new AuthenticationServiceException(
						"Error logging on with the provided credentials. "
								+ "The log-on application had an internal error.", e);

			case BAD_REQUEST:
				logger.error("Bad credentials reported by log-on server", e);
				throw new BadCredentialsException(
						"Error logging on with the provided credentials. "
								+ "The credentials were invalid.", e);
			default:
				logger.error("Unknown log-on server error", e);
				throw new AuthenticationServiceException(
						"Error logging on with the provided credentials. "
								+ "The log-on application had an unknown error.", e);
			}
		}

		if(null != this.clientRequestFactory) {
			client.setRequestFactory(this.clientRequestFactory);
		}

		String url = this.getServiceUrl(authentication);
		
		if(null == url) {
			throw new AuthenticationServiceException("Could not find or dynamically generate service url for authentication request");
		}
		
		// The same URL is later passed to validate, because the ticket is only valid for the
		// service it was issued to.
		String myTicket = client.acquireTicket(url);

		// Now validate the ticket we've received
		// Duplicate the pattern used in
		// org.springframework.security.cas.authentication.CasAuthenticationProvider
		SecurityContext before = SecurityContextHolder.getContext();
		try {
			SecurityContextImpl context = new SecurityContextImpl();
			assertion = ticketValidator.validate(myTicket, url);
			if (null != sessionStorage) {
				// map current CAS ticket to dummy session containing random ID
  			    sessionStorage.addSessionById(myTicket, AbstractAuthenticationClientProvider.createDummySession());
			}
			
			// A temporary pre-authenticated context carrying just the principal name is installed,
			// so the user details service sees an authenticated user while loading.
			PreAuthenticatedAuthenticationToken preAuthentication = new PreAuthenticatedAuthenticationToken(
					assertion.getPrincipal().getName(), null, new ArrayList<>());
			context.setAuthentication(preAuthentication);
			SecurityContextHolder.setContext(context);


			// Use the authenticationUserDetailsService to load the user
			// details
			UserDetails userDetails = authenticationUserDetailsService
					.loadUserDetails(new CasAssertionAuthenticationToken(
							assertion, myTicket));
			// AccountStatusUserDetailsChecker throws if the account is locked, disabled, expired
			// or has expired credentials, so such users get no token.
			userDetailsChecker.check(userDetails);

			// The result keeps the key, ticket, assertion and the client that acquired the ticket.
			return new RevokableCasAuthenticationToken(key, userDetails,
					myTicket, userDetails.getAuthorities(), userDetails,
					assertion, client);
		} catch (TicketValidationException e) {
			// A failed validation is reported as bad credentials, not as a service error.
			throw new BadCredentialsException(e.getMessage(), e);
		} finally {
			// return to state when entering the method
			if(null == before) {
				SecurityContextHolder.clearContext();
			} 
			else {
				SecurityContextHolder.setContext(before);
			}
		}

	}

	/**
	 * They only know how to handle username/password tokens
	 */
	public boolean supports(Class<?> authentication) {
		// Both subclasses accept the same token class, so which one acts is decided by their
		// canAuthenticate.
		return UsernamePasswordAuthenticationToken.class
				.isAssignableFrom(authentication);
	}

	public void setCasUrl(String casUrl) {
		this.casUrl = casUrl;
	}

	protected String getCasUrl() {
		// Double-checked lazy initialization: the lock is only taken while casUrl is still null. A
		// value given through setCasUrl is never replaced.
		if (null == casUrl) {
			synchronized (casUrlLock) {
				if (null == casUrl) {
					casUrl = this.urlGenerator.generateInternalUrl(
		                    "Logon Manager 9.4", "", "");
				}
			}
		}
		return casUrl;
	}


}
