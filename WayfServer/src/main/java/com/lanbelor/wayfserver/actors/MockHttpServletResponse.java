package com.lanbelor.wayfserver.actors;

import java.lang.reflect.Proxy;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * A servlet response that goes nowhere: it keeps the address that a SAML message encoder
 * redirects to, so the redirect can be handed on. Every other call does nothing.
 */
public class MockHttpServletResponse extends HttpServletResponseWrapper {
	private String redirectUrl;

	public MockHttpServletResponse() {
		super((HttpServletResponse) Proxy.newProxyInstance(HttpServletResponse.class.getClassLoader(),
				new Class<?>[] { HttpServletResponse.class }, (proxy, method, args) ->
						method.getReturnType() == boolean.class ? Boolean.FALSE
								: method.getReturnType() == int.class ? Integer.valueOf(0) : null));
	}

	@Override
	public void sendRedirect(String location) {
		this.redirectUrl = location;
	}

	@Override
	public void setHeader(String name, String value) {
		if ("Location".equalsIgnoreCase(name)) {
			this.redirectUrl = value;
		}
	}

	public String getRedirectUrl() {
		return redirectUrl;
	}
}
