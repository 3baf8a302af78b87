/*
 * Extends NetworkUnit for signed-in calls: SsoUnit joins the pre dependencies, and each request
 * carries the current SSO cookie merged with any Cookie header already present.
 */
package com.pelvatix.incubate.jibe;

import com.pelvatix.sso.SsoClient;
import com.pelvatix.sso.SsoUnit;
import com.pelvatix.thebe.ThebeApplication;

import java.io.IOException;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.protocol.HttpContext;

/**This is an abstract class for making api calls which need you to be signed in
 * this class has the ssoUnit as dependency so that sso gets done before this Unit executes
 * it also has the request interceptor for adding the cookie header in the request
 */
public abstract class ProtectedNetworkUnit extends NetworkUnit {

	@Override
	protected void addDependencies(Dependency depTracker) {
		// super runs first, so NetCheckUnit precedes SsoUnit in the pre list.
		super.addDependencies(depTracker);
		depTracker.addPre(new SsoUnit());
	}

	@Override
	protected void addRequestInterceptors(List<HttpRequestInterceptor> interceptors) {
		// This interceptor runs before the parent's logging interceptors.
		interceptors.add(getSSOInterceptor());
	}
	// request interceptor that appends the SSO cookie to the request's cookies
	private HttpRequestInterceptor getSSOInterceptor() {
		HttpRequestInterceptor ssoInterceptor = new HttpRequestInterceptor() {
			@Override
			public void process(HttpRequest request,
					HttpContext context)
					throws HttpException, IOException {
					

				String currentCookies = "";
				Header cookieHeader = request.getFirstHeader("Cookie");

				if (cookieHeader != null) {
					// An existing header a=1 ends up as a=1;NAME=VALUE, with NAME and VALUE taken
					// from the SSO cookie.
					currentCookies = cookieHeader.getValue() + ";";

					// remove the cookie now, it is added back in together
					// with the SSO cookie below
					request.removeHeaders("Cookie");
				}

				// The token is read on every request, so a refreshed cookie is picked up without
				// rebuilding the interceptor.
				SsoClient.AuthToken token = SsoClient.getToken(ThebeApplication.getContext());
				String ssoCookie = token.getSSOCookie().getName()
						+ "="
						+ token.getSSOCookie().getValue();
				request.addHeader("Cookie", currentCookies  +ssoCookie);
			}
		};
		return ssoInterceptor;
	}

}
