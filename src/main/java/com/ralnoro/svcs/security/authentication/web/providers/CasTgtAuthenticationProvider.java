/*
 * Handles tokens whose principal starts with "TGT-", building the client from the CAS URL and the
 * token's credentials. The base class's flow then runs, and the returned authentication is marked
 * as not stateless.
 */
package com.ralnoro.svcs.security.authentication.web.providers;

import com.ralnoro.svcs.security.authentication.client.AuthenticationClient;
import com.ralnoro.svcs.security.authentication.web.RevokableAuthentication;

import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;

public class CasTgtAuthenticationProvider extends AbstractAuthenticationClientProvider implements AuthenticationProvider {

	public static final String CAS_TGT_PREFIX = "TGT-";
	
	@Override
	protected boolean canAuthenticate(Authentication authentication) {
		// A principal of "TGT-abc" is accepted here, while "alice" is refused and left to the
		// username/password provider.
		return super.canAuthenticate(authentication) && authentication.getPrincipal().toString().startsWith(CasTgtAuthenticationProvider.CAS_TGT_PREFIX);
	}

	@Override
	protected AuthenticationClient getAuthenticationClient(
			Authentication authentication) {
		// The credentials go directly into the client; no logon call is made here.
		return new AuthenticationClient(this.getCasUrl(),authentication.getCredentials().toString());
	}
	
	public Authentication authenticate(Authentication authentication) throws AuthenticationException {
		authentication = super.authenticate(authentication);
		// For refused tokens super returns null, and instanceof is false for null, so null passes
		// through unchanged.
		if(authentication instanceof RevokableAuthentication) {
			((RevokableAuthentication)authentication).setStateless(false);
		}
		return authentication;
	}

}
