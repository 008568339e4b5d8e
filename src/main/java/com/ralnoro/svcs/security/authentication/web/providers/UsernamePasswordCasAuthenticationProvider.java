/*
 * Handles username/password tokens whose principal does not start with "TGT-", logging on with the
 * principal and credentials before the base class acquires and validates a ticket. Its
 * canAuthenticate is the opposite of CasTgtAuthenticationProvider's prefix test, so any token is
 * taken by at most one of the two.
 */
package com.ralnoro.svcs.security.authentication.web.providers;

import com.ralnoro.svcs.security.authentication.client.AuthenticationClient;

import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.core.Authentication;

public class UsernamePasswordCasAuthenticationProvider extends
		AbstractAuthenticationClientProvider implements AuthenticationProvider {

	@Override
	protected boolean canAuthenticate(Authentication authentication) {
		return super.canAuthenticate(authentication) && !authentication.getPrincipal().toString().startsWith(CasTgtAuthenticationProvider.CAS_TGT_PREFIX);
	}

	protected AuthenticationClient getAuthenticationClient(
			Authentication authentication) {
		AuthenticationClient client = new AuthenticationClient(this.getCasUrl());
		// Any LogonFailureException thrown while logging on is mapped to an authentication
		// exception by the base class's authenticate.
		client.logon(authentication.getPrincipal().toString(), authentication
				.getCredentials().toString());
		return client;
	}
}
