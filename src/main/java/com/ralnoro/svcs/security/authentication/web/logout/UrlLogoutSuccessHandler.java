/*
 * On logout, redirects the browser to an external log-out URL built for the current request.
 * onLogoutSuccess asks getHandler for a handler, getHandler asks addParameters for a query string,
 * and addParameters passes each value through encode. The URL comes from the injected
 * UrlGeneratorInterface. A new SimpleUrlLogoutSuccessHandler is created with that URL as its
 * default target and then does the redirect.
 */
package com.ralnoro.svcs.security.authentication.web.logout;

import com.ralnoro.svcs.config.client.ConfigurationServiceInterface;
import com.ralnoro.svcs.config.client.UrlGeneratorInterface;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.security.web.authentication.logout.LogoutSuccessHandler;
import org.springframework.security.web.authentication.logout.SimpleUrlLogoutSuccessHandler;

public class UrlLogoutSuccessHandler implements LogoutSuccessHandler {

	/**
	 * Replaced on every logout by getHandler, so it only ever holds the handler made for the most
	 * recent request.
	 */
	SimpleUrlLogoutSuccessHandler handler;
	
	@Autowired
	UrlGeneratorInterface urlGenerator;
	
	@Autowired
    ConfigurationServiceInterface configService;
	
	@Override
	public void onLogoutSuccess(HttpServletRequest request,
			HttpServletResponse response, Authentication authentication)
			throws IOException, ServletException {
		this.getHandler(request).onLogoutSuccess(request, response, authentication);
	}
	
	/**
	 * A fresh handler is made per call because the target URL depends on each request's
	 * parameters; synchronized serializes the writes to the shared handler field.
	 */
	private synchronized LogoutSuccessHandler getHandler(HttpServletRequest request) {
		String logoutUrl = this.urlGenerator.generateExternalUrl("Logon Manager 9.4", "logout", this.addParameters(request));
		handler = new SimpleUrlLogoutSuccessHandler();
		handler.setDefaultTargetUrl(logoutUrl);
		return handler;
	}
	
	/**
	 * Joins up to three pairs as "key=value&key=value", each value URL-encoded. With only
	 * _locale=fr in the request and no application-name init parameter, the result is
	 * "_locale=fr"; with none of them it is "". HashMap order decides the order of the pairs, so
	 * it is not fixed. request.getSession() creates a session if the request has none.
	 */
	private String addParameters(HttpServletRequest request) {
		Map<String,String> paramMap = new HashMap<String,String>();
		StringBuffer params = new StringBuffer();
		
		ServletContext sc = request.getSession().getServletContext();
		String appName = sc.getInitParameter("application-name");
		if(null != appName) {
			paramMap.put("_sasapp", UrlLogoutSuccessHandler.encode(appName));
		}
		String publicDenied = request.getParameter("publicDenied");
		if(null != publicDenied) {
			paramMap.put("publicDenied", UrlLogoutSuccessHandler.encode(publicDenied));
		}
		String locale = request.getParameter("_locale");
		if(null != locale) {
			paramMap.put("_locale", UrlLogoutSuccessHandler.encode(locale));
		}
		for(Map.Entry<String, String> entry : paramMap.entrySet()) {
			// Puts the separator only between pairs, so there is no leading or trailing "&".
			if(params.length() > 0) {
				params.append("&");
			}
			params.append(entry.getKey()).append("=").append(entry.getValue());
		}
		return params.toString();
	}

	/**
	 * Form-encodes with UTF-8, so "a b&c" becomes "a+b%26c". The checked exception is rethrown
	 * unchecked because every JVM must support UTF-8.
	 */
	private static String encode(String value) {
		try {

			return URLEncoder.encode(value, "UTF-8");

		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException("Received UnsupportedEncodingException " +
					"for 'UTF-8' which is a required encoding per the " +
					"java.nio.charset.CharSet class.", e);

		}
	}
	
}
