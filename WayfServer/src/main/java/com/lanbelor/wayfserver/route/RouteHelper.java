/*
 * Serves as the HTTP front of an authorization server that sends users through a WAYF page, a
 * local login or a SAML identity provider, and issues authorization codes and tokens. Most public
 * methods check the request and wrap it in a message that carries a fresh random id. They ask the
 * dispatcher or WAYF page actor for an answer within the given timeout, and a builder turns a
 * reply whose id matches into a route: an HTML page, a redirect with code and state, or a JSON
 * token. Failures are mapped through checkError to OAuth error codes, recorded through STLSoap and
 * sent as a redirect to the configured error page or as a 400 JSON body. The instance shares its
 * SecureRandom, its SAML parser pool, the configuration snapshot and the static local address
 * across all requests. forwardTo proxies a caller's Authorization header to a configured identity
 * provider token endpoint.
 */
package com.lanbelor.wayfserver.route;

import akka.actor.ActorRef;
import akka.actor.ActorSystem;
import akka.event.Logging;
import akka.event.LoggingAdapter;
import akka.http.javadsl.marshallers.jackson.Jackson;
import akka.http.javadsl.model.ContentTypes;
import akka.http.javadsl.model.HttpEntities;
import akka.http.javadsl.model.HttpHeader;
import akka.http.javadsl.model.HttpResponse;
import akka.http.javadsl.model.RemoteAddress;
import akka.http.javadsl.model.StatusCodes;
import akka.http.javadsl.model.Uri;
import akka.http.javadsl.model.headers.ContentType;
import akka.http.javadsl.server.AllDirectives;
import akka.http.javadsl.server.Route;
import akka.http.scaladsl.model.headers.RawHeader;
import akka.pattern.PatternsCS;
import akka.util.Timeout;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanbelor.saml.SAML2Utilities;
import com.lanbelor.saml.assertion.builders.GeneralSAMLException;
import com.lanbelor.translog.log.obj.STLAction;
import com.lanbelor.translog.log.obj.STLActor;
import com.lanbelor.translog.log.obj.STLActorInstance;
import com.lanbelor.translog.log.obj.STLContentString;
import com.lanbelor.translog.log.obj.STLCurrentThreadPolicy;
import com.lanbelor.translog.log.obj.STLDevice;
import com.lanbelor.translog.log.obj.STLException;
import com.lanbelor.translog.log.obj.STLLevel;
import com.lanbelor.translog.log.obj.STLType;
import com.lanbelor.translog.soap.STLFacSoap;
import com.lanbelor.translog.soap.STLSoap;
import com.lanbelor.wayfconfiguration.cs.WAYFCSConfiguration;
import com.lanbelor.wayfconfiguration.cs.interfaces.ClientId;
import com.lanbelor.wayfconfiguration.cs.interfaces.WAYFCSConfigurationInterface;
import com.lanbelor.wayfserver.UserNotFoundException;
import com.lanbelor.wayfserver.Utils;
import com.lanbelor.wayfserver.WrongPasswordException;
import com.lanbelor.wayfserver.actors.RedirectAuthorizeRequest;
import com.lanbelor.wayfserver.actors.RedirectAuthorizeResponse;
import com.lanbelor.wayfserver.actors.RedirectAuthorizeResponseFromDispatcher;
import com.lanbelor.wayfserver.actors.TokenRevokeRequest;
import com.lanbelor.wayfserver.actors.TokenRevokeResponse;
import com.lanbelor.wayfserver.actors.WayfRequest;
import com.lanbelor.wayfserver.actors.WayfResponse;
import com.lanbelor.wayfserver.db.interfaces.UsersInterface;
import com.lanbelor.wayfserver.server.authorize.AccessDeniedException;
import com.lanbelor.wayfserver.server.authorize.Authorize41Request;
import com.lanbelor.wayfserver.server.authorize.Authorize41Response;
import com.lanbelor.wayfserver.server.authorize.InvalidGrantException;
import com.lanbelor.wayfserver.server.authorize.InvalidScopeException;
import com.lanbelor.wayfserver.server.authorize.Token41Request;
import com.lanbelor.wayfserver.server.authorize.Token41Response;
import com.lanbelor.wayfserver.server.authorize.Token44Request;
import com.lanbelor.wayfserver.server.authorize.Token44Response;
import com.lanbelor.wayfserver.server.authorize.UnauthorizedClientException;
import com.lanbelor.wayfserver.server.authorize.UnsupportedResponseTypeException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletionStage;
import java.util.stream.Collectors;

import net.shibboleth.utilities.java.support.component.ComponentInitializationException;
import net.shibboleth.utilities.java.support.xml.BasicParserPool;
import net.shibboleth.utilities.java.support.xml.XMLParserException;

import org.apache.http.ParseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.opensaml.saml.saml2.core.Response;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class RouteHelper extends AllDirectives {
	/**
	 * Resolved once when the class loads and used wherever a RemoteAddress carries no address. If
	 * the lookup fails, only the stack trace is printed and the field stays null, so every
	 * orElse(localhost) fallback then yields null.
	 */
	private static InetAddress localhost;

	static {
		try {
			localhost = InetAddress.getLocalHost();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Source of the correlation ids: each outgoing actor message gets nextLong(), and a reply is
	 * only used when its responseId equals that id.
	 */
	private final SecureRandom rand = new SecureRandom();

	private final LoggingAdapter l;
	/**
	 * Read once per helper from the singleton. It supplies the error page address, the default and
	 * code-receiving redirect uris, the client id list, the foreign IdP map and the isAccessToken
	 * switch that picks the JSON shape of token answers.
	 */
	private final WAYFCSConfigurationInterface configuration = WAYFCSConfiguration.getInstance().getConfiguration();

	/**
	 * The parser pool must be initialized before getBuilder() is used in handleSAMLPost. An
	 * initialization failure is rethrown as IllegalStateException, so a helper without a working
	 * pool is never constructed.
	 */
	public RouteHelper(ActorSystem system) {
		l = Logging.getLogger(system, this);
		pool = new BasicParserPool();
		try {
			pool.initialize();
		} catch (final ComponentInitializationException e) {
			throw new IllegalStateException("Unable to start the parser pool ", e);
		}
	}
	/**
	 * Assigned in the constructor above. A final field may be declared after the constructor,
	 * because Java assigns it there regardless of where it is declared.
	 */
	private final BasicParserPool pool;

	/**
	 * Invoked after the login page has executed POST 
	 */
	public Route handleSAMLPost( Optional<String> state, final RemoteAddress remote, final String samlResponse, final Timeout httpTimeout, final ActorRef wayfPageHandler) {
		l.debug("Obtained a response from SAML POST from {}", remote.getAddress());
		l.debug("Obtained a raw saml response {}",samlResponse);
		l.debug("Getting the doc");
		final Document assertionAsDocument;
		try {
			// The MIME Base64 decoder accepts the line breaks that form-posted SAML responses
			// often contain. The decoded bytes are parsed into a DOM with a builder from the pool,
			// and any parse or I/O failure ends the request with IllegalStateException instead of
			// a redirect.
			assertionAsDocument = pool.getBuilder().parse(new ByteArrayInputStream(Base64.getMimeDecoder().decode(samlResponse.getBytes())));
		} catch (SAXException | IOException | XMLParserException e) {
			throw new IllegalStateException("Unable to parse response received from" + remote.getAddress().get(),e);
		}

		//The response class doe not vlaidate, still I will check later
		final Response samlResponseAsObject;
		try {
			// fromElement unmarshalls the DOM root into an OpenSAML object. The cast assumes the
			// root is a SAML Response, so any other root element type fails here with a
			// ClassCastException.
			samlResponseAsObject = (Response) SAML2Utilities.fromElement(assertionAsDocument.getDocumentElement());
		} catch (GeneralSAMLException e) {
			throw new IllegalStateException("Unable to marshall response received from" + remote.getAddress().get(), e);
		}
		l.debug("Obtained a response with id {}",samlResponseAsObject.getID());
				//Check if there is an error in the protocol; an unsuccessful response carries no assertion
				if (!samlResponseAsObject.getStatus().getStatusCode().getValue().equals("urn:oasis:names:tc:SAML:2.0:status:Success")) {
					l.error("Error in the SAML protocol");
		    		// Every error path in this class records its failure the same way: an STLSoap
		    		// with fixed backend, device and actor tags, one content entry, and
		    		// commitCatched before the route is returned.
		    		final STLSoap stl = new STLFacSoap(STLType.Backend, STLDevice.SpiritWAYF, STLActor.CoreService, new STLActorInstance("WAYFRoutes"), new STLAction("WAYFRoutes"),STLCurrentThreadPolicy.DoNotAddToCurrentThread).instantiate();
					stl.addContent(STLLevel.ERROR, new STLContentString("Error in the saml protocol " + samlResponseAsObject.getStatus().getStatusCode().getValue(),"SAML Error"));
					stl.commitCatched();
					try {
						// The status code URI is UTF-8 URL-encoded and appended directly after the
						// fixed description text, with no separator. The description parameter
						// therefore reads error_in_the_saml_protocol followed by the encoded URI.
						return redirect(Uri.create(configuration.getAddressOfErrorPage().concat("?error=server_error").concat("&error_description=error_in_the_saml_protocol" +  URLEncoder.encode(samlResponseAsObject.getStatus().getStatusCode().getValue(),"UTF-8"))), StatusCodes.FOUND );
					} catch (final UnsupportedEncodingException e) {
						throw new IllegalStateException("BLOCKING ERROR: The server can't continue", e);
					}
				} else {
					// Exactly one assertion is handled. A successful response with zero or with
					// two or more assertions fails with IllegalStateException rather than
					// redirecting.
					final int assertionCount=samlResponseAsObject.getAssertions().size();
					if (assertionCount!=1) {
						throw new IllegalStateException("Unable to handle " + assertionCount +" assertion in the response");
					}
					// The parsed Response travels to the page handler together with the caller's
					// state and address. buildSAMLAuthorizeOnSuccess later accepts only a reply
					// carrying this random id.
					final WayfSAMLReturn wsr = new WayfSAMLReturn();
					wsr.setId(rand.nextLong());
					wsr.setState(state);
					wsr.setRequest(remote);
					wsr.setSamlResponse(samlResponseAsObject);
					return performSAMLAuthorize(wsr, wayfPageHandler, httpTimeout);
				}

	}
	/**
	 * Asks the WAYF actor for the SAML requester page and answers with that HTML page, or with a
	 * redirect to the error page when the actor reports an exception.
	 */
	public Route handleSAMLGet( Optional<String> state, final RemoteAddress remote, final Timeout httpTimeout, final ActorRef wayf) {
		l.debug("Got a request from {} for a SAML requester",remote.getAddress());
		final WayfSamlRequest request = new WayfSamlRequest();
		request.setId(rand.nextLong());
		request.setRequest(remote);
		request.setState(state);
		l.debug("[{}] starting service this WAYF SAML request", remote.getAddress().orElse(localhost));
		// The ask yields a plain Object future, and thenApply casts it. A reply of another type
		// fails the stage with ClassCastException, and a timeout fails it as well, so in either
		// case the onSuccess lambda below is not run.
		final CompletionStage<WayfSAMLResponse> response = PatternsCS.ask(wayf,request,httpTimeout).thenApply( (Object o) -> (WayfSAMLResponse) o);
		return onSuccess( () -> response, responseReceived -> {
			// Correlation check: the reply must echo the id set on this request. When it does not,
			// a warning is recorded and null is returned as the route.
			if (request.getId() == responseReceived.getResponseId()) {
				l.debug("Returned a message from me with the WAYF page");
				if (responseReceived.getException() == null) {
					l.debug("No exceptions returned, the redirect page has been created correctly");
					// The status is 200 and the rendered page is sent as a UTF-8 text/html entity.
					// The same content type is also passed in the header list.
					return complete(StatusCodes.OK, Collections.singletonList(ContentType.create(ContentTypes.TEXT_HTML_UTF8)),HttpEntities.create(ContentTypes.TEXT_HTML_UTF8, responseReceived.getPageRendered()));
				}
				final Throwable t= responseReceived.getException();
				l.error("I have an exception to handle {}", Utils.stackTraceToString(t));
				// Turns the exception class into one of the fixed OAuth error codes, with
				// server_error for anything unrecognised.
				final String error=checkError(t);
	    		final STLSoap stl = new STLFacSoap(STLType.Backend, STLDevice.SpiritWAYF, STLActor.CoreService, new STLActorInstance("WAYFRoutes"), new STLAction("WAYFRoutes"),STLCurrentThreadPolicy.DoNotAddToCurrentThread).instantiate();
				stl.addContent(STLLevel.ERROR, new STLContentString("Error in the saml protocol " + error,"WAYF Error"));
				stl.addException(STLLevel.ERROR, new STLException(t));
				stl.commitCatched();
				// The description lists the message, at most four stack frames of the exception,
				// and at most four frames of its direct cause. The result is URL-encoded so it
				// fits in a query parameter.
				String errorDescription;
				try {
					final StackTraceElement[] mainExcp=t.getStackTrace();
					int i= mainExcp.length;

					// Caps the number of frames. For example, a trace of 12 frames prints frames 0
					// to 3, and a trace of 2 frames prints both.
					if (i > 4) { 
						i = 4;
					}
					String message = t.getMessage();
					// String.concat throws on a null argument, so a null message is replaced with
					// a fixed word before the text is built.
					if (t.getMessage() == null) {
						message = "NullPointer";	
					} 
					String exception = "Main Exception: ".concat(message).concat(System.lineSeparator());
					for (int j=0;j<i;j++) {
						exception = exception.concat("   at ").concat(mainExcp[j].getClassName()).concat(".").concat(mainExcp[j].getMethodName()).concat("(").concat(mainExcp[j].getFileName()).concat(":").concat(String.valueOf(mainExcp[j].getLineNumber())).concat(")").concat(System.lineSeparator());
					}
					// Only the immediate cause is added. Deeper causes in the chain are not shown.
					if (t.getCause()!= null) {
						exception = exception.concat(System.lineSeparator()).concat("Cause: ");
						final Throwable cause=t.getCause();
						final StackTraceElement[] causeLines=cause.getStackTrace();
						i= causeLines.length;

						if (i > 4) {
							i = 4;
						}
						for (int j=0;j<i;j++) {
							exception = exception.concat("   at ").concat(causeLines[j].getClassName()).concat(".").concat(causeLines[j].getMethodName()).concat("(").concat(causeLines[j].getFileName()).concat(":").concat(String.valueOf(causeLines[j].getLineNumber())).concat(")") .concat(System.lineSeparator());
						}
					} else {
						l.debug("No cause found in the exception");
					}
					// Spaces become '+' and line separators become percent escapes. For example, a
					// line feed becomes %0A, which keeps the multi-line text inside one parameter.
					errorDescription =URLEncoder.encode(exception,"ASCII");
				} catch (final UnsupportedEncodingException e) {
					l.error("Invalid encoding algorithm for URLEncoder",e);
					errorDescription = "ERROR WHILE CREATING ERROR DESCRIPTION";
				} 
				// The error value comes from checkError's fixed set, so it needs no encoding. The
				// state is taken from the reply, not from the original request.
				return redirect(Uri.create(configuration.getAddressOfErrorPage()  + "?error=" + error +"&error_description=" + errorDescription + "&state=" + responseReceived.getState() ),StatusCodes.FOUND);
			} else {
				l.warning("Warning. I obtained a message which was not intended for me, returning null, in buildAuthorize41OnSuccess");
				final STLSoap stl = new STLFacSoap(STLType.Backend, STLDevice.SpiritWAYF, STLActor.CoreService, new STLActorInstance("WAYFRoutes"), new STLAction("WAYFRoutes"),STLCurrentThreadPolicy.DoNotAddToCurrentThread).instantiate();
				stl.addContent(STLLevel.WARN, new STLContentString("Warning. I obtained a message which was not intended for me, returning null, in buildAuthorize41OnSuccess", "WAYF Error"));
				stl.commitCatched();
				// A null route means no answer is built for a reply that belongs to another
				// request.
				return null;
			}
		});	
	}
	/**
	 * Follows the same ask, correlate and render-or-redirect flow as handleSAMLGet, using
	 * WayfRequest and WayfResponse. A mismatched reply here is only logged, without an STL record.
	 */
	public Route executeWayf( Optional<String> state, final RemoteAddress remote, final Timeout httpTimeout, final ActorRef wayf) {
		final WayfRequest request = new WayfRequest();
		request.setId(rand.nextLong());
		request.setRequest(remote);
		request.setState(state);
		l.debug("[{}] starting service this WAYF request", remote.getAddress().orElse(localhost));
		// The ask fails on timeout or when the reply is not a WayfResponse, and in both cases the
		// lambda is skipped.
		final CompletionStage<WayfResponse> response = PatternsCS.ask(wayf,request,httpTimeout).thenApply( (Object o) -> (WayfResponse) o);
		return onSuccess( () -> response, responseReceived -> {
			if (request.getId() == responseReceived.getResponseId()) {
				l.debug("Returned a message from me with the WAYF page");
				if (responseReceived.getException() == null) {
					l.debug("No exceptions returned, the wayf page has been created correctly");
					return complete(StatusCodes.OK, Collections.singletonList(ContentType.create(ContentTypes.TEXT_HTML_UTF8)),HttpEntities.create(ContentTypes.TEXT_HTML_UTF8, responseReceived.getPageRendered()));
				}
				final Throwable t= responseReceived.getException();
				l.error("I have an exception to handle {}", Utils.stackTraceToString(t));
				final String error=checkError(t);
	    		final STLSoap stl = new STLFacSoap(STLType.Backend, STLDevice.SpiritWAYF, STLActor.CoreService, new STLActorInstance("WAYFRoutes"), new STLAction("WAYFRoutes"),STLCurrentThreadPolicy.DoNotAddToCurrentThread).instantiate();
				// The error code, the four-frame description and the redirect below are built
				// exactly as in handleSAMLGet.
				stl.addContent(STLLevel.ERROR, new STLContentString("Error in the execute wayf protocol " + error, "WAYF Error"));
				stl.addException(STLLevel.ERROR, new STLException(t));
				stl.commitCatched();
				String errorDescription;
				try {
					final StackTraceElement[] mainExcp=t.getStackTrace();
					int i= mainExcp.length;

					if (i > 4) { 
						i = 4;
					}
					String message = t.getMessage();
					if (t.getMessage() == null) {
						message = "NullPointer";	
					} 
					String exception = "Main Exception: ".concat(message).concat(System.lineSeparator());
					for (int j=0;j<i;j++) {
						exception = exception.concat("   at ").concat(mainExcp[j].getClassName()).concat(".").concat(mainExcp[j].getMethodName()).concat("(").concat(mainExcp[j].getFileName()).concat(":").concat(String.valueOf(mainExcp[j].getLineNumber())).concat(")").concat(System.lineSeparator());
					}
					if (t.getCause()!= null) {
						exception = exception.concat(System.lineSeparator()).concat("Cause: ");
						final Throwable cause=t.getCause();
						final StackTraceElement[] causeLines=cause.getStackTrace();
						i= causeLines.length;

						if (i > 4) {
							i = 4;
						}
						for (int j=0;j<i;j++) {
							exception = exception.concat("   at ").concat(causeLines[j].getClassName()).concat(".").concat(causeLines[j].getMethodName()).concat("(").concat(causeLines[j].getFileName()).concat(":").concat(String.valueOf(causeLines[j].getLineNumber())).concat(")") .concat(System.lineSeparator());
						}
					} else {
						l.debug("No cause found in the exception");
					}
					// URL-encodes the description, so the multi-line text stays inside one query
					// parameter.
					errorDescription =URLEncoder.encode(exception,"ASCII");
				} catch (final UnsupportedEncodingException e) {
					l.error("Invalid encoding algorithm for URLEncoder",e);
					errorDescription = "ERROR WHILE CREATING ERROR DESCRIPTION";
				} 
				return redirect(Uri.create(configuration.getAddressOfErrorPage()  + "?error=" + error +"&error_description=" + errorDescription + "&state=" + responseReceived.getState() ),StatusCodes.FOUND);
			} else {
				l.warning("Warning. I obtained a message which was not intended for me, returning null, in buildAuthorize41OnSuccess");
				return null;
			}
		});
	}



	/**
	 * Handles a token request with the authorization_code grant type.
	 * @param grantType the grant type, only authorization_code is accepted
	 * @param code the authorization code
	 * @param redirectUri the redirect uri
	 * @param clientId the client id
	 * @param username the user name
	 * @param remote the remote address of the caller
	 * @param dispatcher the dispatcher actor
	 * @param httpTimeout the timeout for the answer of the dispatcher
	 * @return the route answering the request
	 */
	public Route token41(final String grantType, final String code, final Optional<String> redirectUri, final Optional<String> clientId, final String username, final RemoteAddress remote, final ActorRef dispatcher, final Timeout httpTimeout) {
		// This logging call is wrapped so that a failure while reading the remote address or port
		// never stops the token request.
		try {
			l.debug("[{}:{}] serving a request from: {}:{}", Thread.currentThread().getName(),clientId, remote.getAddress().orElse(localhost),remote.getPort());
		} catch (Throwable e) {
			l.error("Uh? Unable to get locahost?", e);
		}
		// Only the authorization_code grant is accepted. Any other grant gets a 500 response whose
		// plain body is invalid_authorization_code, and no redirect is sent.
		if (!grantType.equals("authorization_code")) {
			l.error("[{}:{}] got an invalid grantType", Thread.currentThread().getName(), clientId);
			final STLSoap stl = new STLFacSoap(STLType.Backend, STLDevice.SpiritWAYF, STLActor.CoreService, new STLActorInstance("WAYFRoutes"), new STLAction("WAYFRoutes"),STLCurrentThreadPolicy.DoNotAddToCurrentThread).instantiate();
			stl.addContent(STLLevel.ERROR, new STLContentString("Got an invalid grant type from " + clientId, "WAYF Error"));
			stl.commitCatched();
			return complete(StatusCodes.INTERNAL_SERVER_ERROR, HttpResponse.create().withEntity("invalid_authorization_code").entity());
		}
		final Route checkIfRedirectIsOk;
		try {
			// The client identity used for the redirect check is clientId, or username when
			// clientId is absent. State is empty, so error redirects from this check carry an
			// empty state. A non-null result is already an error route and is returned unchanged.
			checkIfRedirectIsOk = checkRedirectUri(clientId.orElse(username),redirectUri, Optional.empty());
		} catch (UnsupportedEncodingException e) {
			l.error("I got an unsupported token exception. This is really bad. Giving up, and configure the system correctly {}",Utils.stackTraceToString(e));
			throw new IllegalStateException("I got an unsupported token exception, this is really bad. Giving up, and configure the system correctly");
		}
		if (checkIfRedirectIsOk != null) {
			return checkIfRedirectIsOk;
		}

		// The fields are copied from the request as given. The remote host falls back to the local
		// address, and the new random id is what buildToken41OnSuccess matches against.
		final Token41Request request= new Token41Request();
		request.setId(rand.nextLong());
		request.setGrantType(grantType);
		request.setCode(code);
		request.setRedirectUri(redirectUri);
		request.setClientId(clientId);
		request.setUsername(username);
		request.setRemoteHost(remote.getAddress().orElse(localhost));

		return performToken41(request,dispatcher,httpTimeout);
	}

	/**
	 * The whole body is guarded: any Throwable, whether from logging, building the message or
	 * starting the ask, is logged and turns into a null route.
	 */
	public Route revoke(final String token, final Optional<String> hint, final String clientId, final RemoteAddress remoteRequest,final ActorRef dispatcher,final Timeout httpTimeout) {
		try {
			l.debug("[{}:{}] serving a revoke request from: {}:{}", Thread.currentThread().getName(),clientId, remoteRequest.getAddress().orElse(localhost),remoteRequest.getPort());
			final TokenRevokeRequest trr = new TokenRevokeRequest();
			trr.setId(rand.nextLong());
			trr.setToken(token);
			// An absent token type hint is passed on as null.
			trr.setHint(hint.orElse(null));
			trr.setRemoteHost(remoteRequest.getAddress().orElse(localhost));
			trr.setClientId(clientId);
			return performRevoke(trr,dispatcher,httpTimeout);
		} catch (Throwable e) {
			l.error("Uh? Unable to get locahost?", e);
			return null;
		}
	}
	private Route performRevoke(final TokenRevokeRequest request, final ActorRef dispatcher, final Timeout httpTimeout) {
		final CompletionStage<TokenRevokeResponse> response = PatternsCS.ask(dispatcher,request,httpTimeout).thenApply( (Object o) -> (TokenRevokeResponse) o);
		return buildTokenRevokeOnSuccess(request,response,request.getId());
	}

	/**
	 * Builds the answer to a token revocation request.
	 */
	private Route buildTokenRevokeOnSuccess(final TokenRevokeRequest request, final CompletionStage<TokenRevokeResponse> response, final long id) {
		return onSuccess( () -> response, responseReceived -> {
			if (id == responseReceived.getResponseId()) {
				l.debug("Returned a message from me from the token endpoint. Now checking if there are exceptions");
				if (responseReceived.getException() == null) {
					l.debug("Wow, no expcetions got so far. Returning a json with the access token");
					final HttpHeader location = RawHeader.create("Location", responseReceived.getRedirectUrl());
					return respondWithHeaders(Arrays.asList(location), () -> complete(StatusCodes.OK));
				} else {
					l.debug("Got an exception when doing the token evaluation");
					final Throwable t = responseReceived.getException();
					l.error("I have an exception to handle {}", Utils.stackTraceToString(t));
					final String error=checkError(t);
		    		final STLSoap stl = new STLFacSoap(STLType.Backend, STLDevice.SpiritWAYF, STLActor.CoreService, new STLActorInstance("WAYFRoutes"), new STLAction("WAYFRoutes"),STLCurrentThreadPolicy.DoNotAddToCurrentThread).instantiate();
					stl.addContent(STLLevel.ERROR, new STLContentString("Got an exception when doing the token revocation" + error , "WAYF Error"));
					stl.addException(STLLevel.ERROR, new STLException(t));
					stl.commitCatched();
					// The description is the raw exception message, used without encoding because
					// it goes into a JSON body and not into a URL.
					final String errorDescription=t.getMessage();
					// Chooses between the two error types. Both carry the mapped error code, the
					// description and the error page address as the error uri.
					if (configuration.isAccessToken()) {
						final AccessTokenResponseError atre= new AccessTokenResponseError();
						atre.setError(error);
						atre.setErrorDescription(errorDescription);
						atre.setErrorUri(configuration.getAddressOfErrorPage());
						return complete(StatusCodes.BAD_REQUEST, atre, Jackson.marshaller());
					} else {
						final IDTokenResponseError itre= new IDTokenResponseError();
						itre.setError(error);
						itre.setErrorDescription(errorDescription);
						itre.setErrorUri(configuration.getAddressOfErrorPage());
						return complete(StatusCodes.BAD_REQUEST, itre, Jackson.marshaller());
					}
				}
			} else {
				l.warning("Obtained a message which was not intendend for me, returning null, in buildToken41");
				return null;
			}
		});
	}





	private Route performToken41(final Token41Request request, final ActorRef dispatcher, final Timeout httpTimeout) {
		final CompletionStage<Token41Response> response = PatternsCS.ask(dispatcher,request,httpTimeout).thenApply( (Object o) -> (Token41Response) o);
		return buildToken41OnSuccess(request,response,request.getId());
	}




	/**
	 * Scope and assertion are optional and are passed on as null when absent. The reply is
	 * rendered by buildToken44OnSuccess.
	 */
	public Route token44(final String grantType, final Optional<String> scope, final Optional<String> assertion, final RemoteAddress remoteRequest, final ActorRef dispatcher, final Timeout httpTimeout) {
		try {
			l.debug("[{}] serving a request from: {}:{}", Thread.currentThread().getName(), remoteRequest.getAddress().orElse(localhost),remoteRequest.getPort());
		} catch (Throwable e) {
			l.error("Uh? Unable to get locahost?", e);
		}

		final Token44Request request= new Token44Request();
		request.setId(rand.nextLong());
		request.setScope(scope.orElse(null));
		request.setAssertion(assertion.orElse(null));
		request.setRemoteHost(remoteRequest.getAddress().orElse(localhost));
		return performToken44(request,dispatcher,httpTimeout);
	}

	private Route performToken44(final Token44Request request, final ActorRef dispatcher, final Timeout httpTimeout) {
		final CompletionStage<Token44Response> response = PatternsCS.ask(dispatcher,request,httpTimeout).thenApply( (Object o) -> (Token44Response) o);
		return buildToken44OnSuccess(request,response,request.getId());
	}

	/**
	 * Builds the answer to a token44 request: the token as json, or the error.
	 */
	private Route buildToken44OnSuccess(final Token44Request request, final CompletionStage<Token44Response> response, final long id) {
		// On success it answers 200 with a Bearer token in JSON, using AccessTokenResponse or
		// IDTokenResponse according to isAccessToken. In the ID form, the reply's access token
		// value fills the ID token field. Failures become a 400 JSON error, and a mismatched id
		// yields null.
		return onSuccess( () -> response, responseReceived -> {
			if (id == responseReceived.getResponseId()) {
				l.debug("Returned a message from me from the token44 endpoint. Now checking if there are exceptions");
				if (responseReceived.getException() == null) {
					l.debug("Wow, no expcetions got so far. Returning a json with the access token");
					if (configuration.isAccessToken()) {
						final AccessTokenResponse atr = new AccessTokenResponse();
						atr.setAccessToken(responseReceived.getAccessToken());
						atr.setExpiresIn(responseReceived.getExpiresIn());
						atr.setTokenType("Bearer");
						return complete(StatusCodes.OK, atr, Jackson.marshaller());
					} else {
						final IDTokenResponse itr = new IDTokenResponse();
						itr.setIDToken(responseReceived.getAccessToken());
						itr.setExpiresIn(responseReceived.getExpiresIn());	
						itr.setTokenType("Bearer");
						return complete(StatusCodes.OK, itr, Jackson.marshaller());	
					}
				} else {
					l.debug("Got an exception when doing the token evaluation");
					final Throwable t = responseReceived.getException();
					l.error("I have an exception to handle {}", Utils.stackTraceToString(t));
					final String error=checkError(t);
		    		final STLSoap stl = new STLFacSoap(STLType.Backend, STLDevice.SpiritWAYF, STLActor.CoreService, new STLActorInstance("WAYFRoutes"), new STLAction("WAYFRoutes"),STLCurrentThreadPolicy.DoNotAddToCurrentThread).instantiate();
					stl.addContent(STLLevel.ERROR, new STLContentString("Got an exception when doing the token evaluation" + error , "WAYF Error"));
					stl.addException(STLLevel.ERROR, new STLException(t));
					stl.commitCatched();
					final String errorDescription=t.getMessage();
					if (configuration.isAccessToken()) {
						final AccessTokenResponseError atre= new AccessTokenResponseError();
						atre.setError(error);
						atre.setErrorDescription(errorDescription);
						atre.setErrorUri(configuration.getAddressOfErrorPage());
						return complete(StatusCodes.BAD_REQUEST, atre, Jackson.marshaller());
					} else {
						final IDTokenResponseError itre= new IDTokenResponseError();
						itre.setError(error);
						itre.setErrorDescription(errorDescription);
						itre.setErrorUri(configuration.getAddressOfErrorPage());
						return complete(StatusCodes.BAD_REQUEST, itre, Jackson.marshaller());
					}
				}
			} else {
				l.warning("Obtained a message which was not intendend for me, returning null, in buildToken41");
				return null;
			}
		});
	}

	/**
	 * Builds the answer to a token41 request: the token as json, or the error.
	 */
	private Route buildToken41OnSuccess(final Token41Request request, final CompletionStage<Token41Response> response, final long id) {
		// Renders Token41Response exactly as buildToken44OnSuccess renders Token44Response,
		// including the same isAccessToken switch for both the success and the error JSON.
		return onSuccess( () -> response, responseReceived -> {
			if (id == responseReceived.getResponseId()) {
				l.debug("Returned a message from me from the token endpoint. Now checking if there are exceptions");
				request.getRedirectUri();
				if (responseReceived.getException() == null) {
					l.debug("Wow, no expcetions got so far. Returning a json with the access token");
					if (configuration.isAccessToken()) {
						final AccessTokenResponse atr = new AccessTokenResponse();
						atr.setAccessToken(responseReceived.getAccessToken());
						atr.setExpiresIn(responseReceived.getExpiresIn());
						atr.setTokenType("Bearer");

						return complete(StatusCodes.OK, atr, Jackson.marshaller());
					} else {
						final IDTokenResponse itr = new IDTokenResponse();
						itr.setIDToken(responseReceived.getAccessToken());
						itr.setExpiresIn(responseReceived.getExpiresIn());	
						itr.setTokenType("Bearer");
						return complete(StatusCodes.OK, itr, Jackson.marshaller());	
					}
				} else {
					l.debug("Got an exception when doing the token evaluation");
					final Throwable t = responseReceived.getException();
					l.error("I have an exception to handle {}", Utils.stackTraceToString(t));
					final String error=checkError(t);
		    		final STLSoap stl = new STLFacSoap(STLType.Backend, STLDevice.SpiritWAYF, STLActor.CoreService, new STLActorInstance("WAYFRoutes"), new STLAction("WAYFRoutes"),STLCurrentThreadPolicy.DoNotAddToCurrentThread).instantiate();
					stl.addContent(STLLevel.ERROR, new STLContentString("Got an exception when doing the token evaluation" + error , "WAYF Error"));
					stl.addException(STLLevel.ERROR, new STLException(t));
					stl.commitCatched();
					final String errorDescription=t.getMessage();
					if (configuration.isAccessToken()) {
						final AccessTokenResponseError atre= new AccessTokenResponseError();
						atre.setError(error);
						atre.setErrorDescription(errorDescription);
						atre.setErrorUri(configuration.getAddressOfErrorPage());
						return complete(StatusCodes.BAD_REQUEST, atre, Jackson.marshaller());
					} else {
						final IDTokenResponseError itre= new IDTokenResponseError();
						itre.setError(error);
						itre.setErrorDescription(errorDescription);
						itre.setErrorUri(configuration.getAddressOfErrorPage());
						return complete(StatusCodes.BAD_REQUEST, itre, Jackson.marshaller());
					}
				}
			} else {
				l.warning("Obtained a message which was not intendend for me, returning null, in buildToken41");
				return null;
			}
		});
	}

	public Route executePatientLogin(final String username, final String password,final Optional<String> clientId, final Optional<String> responseType, final Optional<String> redirectUri, final String state, final ActorRef dispatcher, final ActorRef wayfPageHandler) throws UnsupportedEncodingException {
		// The internal identity provider answers only the WAYF, at the uri where it receives the authorization codes
		if (!redirectUri.isPresent() || !URLDecoder.decode(redirectUri.get(), Charset.defaultCharset().name()).equals(configuration.getRedirectUrlUsedInReceivingAuthorizationCode())) {
			l.error("[{}:{}] got an invalid redirect_uri {}", Thread.currentThread().getName(), clientId, redirectUri);
			final STLSoap stl = new STLFacSoap(STLType.Backend, STLDevice.SpiritWAYF, STLActor.CoreService, new STLActorInstance("WAYFRoutes"), new STLAction("WAYFRoutes"),STLCurrentThreadPolicy.DoNotAddToCurrentThread).instantiate();
			stl.addContent(STLLevel.ERROR, new STLContentString("Got an invalid redirect_uri for the internal identity provider: " + redirectUri.orElse(null), "WAYF Error"));
			stl.commitCatched();
			return redirect(Uri.create(configuration.getAddressOfErrorPage() + "?error=invalid_request&state=" + state + "&error_description=" + URLEncoder.encode("An invalid redirect_uri is received", "ASCII")), StatusCodes.FOUND);
		}
		// The check above guarantees that redirectUri is present, so this is the redirect uri in
		// its still-encoded form and the fallback is never used.
		final String redirectUriError = redirectUri.orElse(configuration.getAddressOfErrorPage());
		// An absent response type is accepted. A present one must be exactly code.
		if (responseType.isPresent() && !responseType.get().equals("code")) {
			l.error("[{}:{}] got an invalid responseType", Thread.currentThread().getName(), clientId);
			final STLSoap stl = new STLFacSoap(STLType.Backend, STLDevice.SpiritWAYF, STLActor.CoreService, new STLActorInstance("WAYFRoutes"), new STLAction("WAYFRoutes"),STLCurrentThreadPolicy.DoNotAddToCurrentThread).instantiate();
			stl.addContent(STLLevel.ERROR, new STLContentString("Got an invalid response type", "WAYF Error"));
			stl.commitCatched();
			return redirect(Uri.create(redirectUriError + "?error=invalid_request&state=" + state + "&error_description=" + URLEncoder.encode("An invalid response_type has been sent", "ASCII")), StatusCodes.FOUND);
		} else {
			try {
				// An unknown user or a wrong password is caught below and answered with a bare
				// 403, with no redirect.
				final UsersInterface.UserInfo info=Utils.authenticateUser(username, password);
				final String token=Utils.createToken(info);
				l.debug("I created a local token. I store it in the WAYFPageHandler, so he can get it later on");
				// The token and the state are sent to the page handler with tell, which expects no
				// reply. The redirect that follows does not wait for the handler to receive the
				// message.
				final LocalTokenStorage lts= new LocalTokenStorage();
				lts.setToken(token);
				lts.setState(state);
				wayfPageHandler.tell(lts, ActorRef.noSender());
				l.debug("TOken is created, returning a redirect to {}with state {}", redirectUri.get(), state);
				// The query separator depends on the decoded uri. For example, /cb becomes
				// /cb?code=...&state=S, and /cb?x=1 becomes /cb?x=1&code=...&state=S.
				String decodedRedirectUri=URLDecoder.decode(redirectUri.get(), Charset.defaultCharset().name());
				if (decodedRedirectUri.contains("?")) {
					decodedRedirectUri=decodedRedirectUri.concat("&");
				} else {
					decodedRedirectUri=decodedRedirectUri.concat("?");
				}
				return redirect(Uri.create(decodedRedirectUri.concat("code=").concat("codeCHANGE").concat("&state=").concat(state)), StatusCodes.FOUND);

			} catch (UserNotFoundException | WrongPasswordException e) {
				l.error("[{}:{}] got an invalid response from DB {}", Thread.currentThread().getName(), clientId, e.getMessage(), e);
				final STLSoap stl = new STLFacSoap(STLType.Backend, STLDevice.SpiritWAYF, STLActor.CoreService, new STLActorInstance("WAYFRoutes"), new STLAction("WAYFRoutes"),STLCurrentThreadPolicy.DoNotAddToCurrentThread).instantiate();
				stl.addContent(STLLevel.ERROR, new STLContentString("Got an invalid response type from the DB" , "WAYF Error"));
				stl.addException(STLLevel.ERROR, new STLException(e));
				stl.commitCatched();
				return complete(StatusCodes.FORBIDDEN);
			}
		}
	}

	public Route authorize41(final String responseType, final String clientId, final Optional<String> scope, final Optional<String> redirectUri, final Optional<String> state, final RemoteAddress remote, final ActorRef dispatcher, final Timeout httpTimeout) throws UnsupportedEncodingException {

		l.debug("[{}:{}] serving a request from: {}:{}", Thread.currentThread().getName(),clientId, remote.getAddress().orElse(localhost),remote.getPort());
		// The redirect uri is checked before the response type. A bad or absent redirect uri
		// therefore wins over a bad response_type and sends the user to the error page rather than
		// to the client.
		final Route checkIfRedirectIsOk=checkRedirectUri(clientId, redirectUri, state);
		if (checkIfRedirectIsOk != null) {
			return checkIfRedirectIsOk;
		}
		if (!responseType.equals("code")) {
			l.error("[{}:{}] got an invalid responseType", Thread.currentThread().getName(), clientId);
			final STLSoap stl = new STLFacSoap(STLType.Backend, STLDevice.SpiritWAYF, STLActor.CoreService, new STLActorInstance("WAYFRoutes"), new STLAction("WAYFRoutes"),STLCurrentThreadPolicy.DoNotAddToCurrentThread).instantiate();
			stl.addContent(STLLevel.ERROR, new STLContentString("Got an invalid response type", "WAYF Error"));
			stl.commitCatched();
			final String redirectUriError = redirectUri.orElse(configuration.getAddressOfErrorPage());
			// An absent state is sent as an empty state parameter.
			return redirect(Uri.create(redirectUriError + "?error=invalid_request&state=" + state.orElse("") + "&error_description=" + URLEncoder.encode("An invalid response_type has been sent", "ASCII")), StatusCodes.FOUND);
		} else {
			// The redirect uri and state are stored as null when absent. buildAuthorize41OnSuccess
			// reads the redirect uri back from this request to choose where to send the code.
			final Authorize41Request request= new Authorize41Request();
			request.setId(rand.nextLong());	
			request.setClientId(clientId);
			request.setRedirectUri(redirectUri.orElse(null));
			request.setState(state.orElse(null));
			request.setRemoteHost(remote.getAddress().orElse(localhost));
			request.setCodeChallengeValue("Hello_everyone");
			request.setCodeChallengeMethod("S256");

			return performAuthorize41(request,dispatcher,httpTimeout);
		}
	}

	/**
	 * Check that the redirect uri matches the one contained in the configuration.
	 * @param clientId the client id
	 * @param redirectUri the redirect uri received by the URL
	 * @param state the state
	 * @return a redirect to the error page, or null if the redirect uri is valid
	 * @throws UnsupportedEncodingException something very wrong with the java version, probably
	 */
	private Route checkRedirectUri(final String clientId,final Optional<String> redirectUri, final Optional<String> state) throws UnsupportedEncodingException {
		if (redirectUri.isPresent()) {
			l.debug("Checking if the redirect_uri is valid");
			// The value may arrive as Base64 or as a plain URL. A value that is not valid Base64,
			// such as one containing ':', makes the decoder throw, and the original string is
			// kept. Decoded bytes are read with the default charset.
			String redirectTargetUrl= redirectUri.get();
			//Check if this is an instance of url or base64
			try {
				redirectTargetUrl=new String(Base64.getDecoder().decode(redirectTargetUrl));
			} catch (Exception e) {
				
			}
			final String redirectTargetPlainUrl;
			// Only the part before the first '?' is compared. For example, /cb?x=1 is checked as
			// /cb, so the query parameters never affect the match.
			if (redirectTargetUrl.contains("?")) {
				redirectTargetPlainUrl=redirectTargetUrl.substring(0, redirectTargetUrl.indexOf("?"));
			} else {
				redirectTargetPlainUrl=redirectTargetUrl;
			}
			
			// Keeps the configured client entries whose name equals clientId and whose redirect
			// uri equals the plain URL. An unknown client and a wrong uri therefore both lead to
			// an empty list.
			final List<ClientId> list=
					WAYFCSConfiguration.getInstance().getConfiguration().getClientIds().getClientIds().stream().filter( (x) ->  {
						if (x.getName().equals(clientId)) {
							l.debug("Found the client id {} in the configuration ", clientId);
							if (x.getRedirectUri().equals(redirectTargetPlainUrl)) {
								l.debug("For the client id {} the redirect uri configured {} matches the one provided {}", clientId, x.getRedirectUri(),redirectTargetPlainUrl);
								return true;
							}
						}
						return false;
					}).collect(Collectors.toList());
			// Zero matches, or duplicate configuration entries that match, are errors. The
			// redirect goes to the configured error page when one is set, and otherwise to the
			// client's raw redirect uri. The separator before error depends on whether that target
			// already has a query.
			if (list ==null || list.isEmpty() ||list.size() !=1) {
				//Error
				l.error("[{}:{}] got an invalid configuration of the client id while checking the redirect uri", Thread.currentThread().getName(), clientId);
				final STLSoap stl = new STLFacSoap(STLType.Backend, STLDevice.SpiritWAYF, STLActor.CoreService, new STLActorInstance("WAYFRoutes"), new STLAction("WAYFRoutes"),STLCurrentThreadPolicy.DoNotAddToCurrentThread).instantiate();
				stl.addContent(STLLevel.ERROR, new STLContentString("Got an invlid configuration of the client id "+clientId+" probably the redirect uri does not match. The provided is " +redirectTargetPlainUrl + " for client id " + clientId, "WAYF Error"));
				stl.commitCatched();
				String redirectUriError=redirectUri.get();
				if (configuration.getAddressOfErrorPage() != null) {
					redirectUriError=configuration.getAddressOfErrorPage();
				}	
				if (redirectUriError.contains("?")) {
					return redirect(Uri.create(redirectUriError + "&error=invalid_request&state=" + state.orElse("") + "&error_description=" + URLEncoder.encode("An invalid client_id configuration in the server, like a wrong redirect_uri", "ASCII")), StatusCodes.FOUND);
				} else {
					return redirect(Uri.create(redirectUriError + "?error=invalid_request&state=" + state.orElse("") + "&error_description=" + URLEncoder.encode("An invalid client_id configuration in the server, like a wrong redirect_uri", "ASCII")), StatusCodes.FOUND);
				}
			} else {
				// Exactly one entry matched both name and plain URL. A null return tells the
				// caller that the redirect uri is valid and processing can continue.
				final ClientId myId=list.get(0);
				if (! redirectTargetPlainUrl.equals(myId.getRedirectUri())) {
					l.error("[{}:{}] got an invalid redirect_uri. They do not match. Configured is {}, while received is {}", Thread.currentThread().getName(), clientId, myId.getRedirectUri(), redirectTargetPlainUrl);
					final STLSoap stl = new STLFacSoap(STLType.Backend, STLDevice.SpiritWAYF, STLActor.CoreService, new STLActorInstance("WAYFRoutes"), new STLAction("WAYFRoutes"),STLCurrentThreadPolicy.DoNotAddToCurrentThread).instantiate();
					stl.addContent(STLLevel.ERROR, new STLContentString("Got an invalid redirect_uri. They do not match. Configured is " + myId.getRedirectUri() + " while received is " + redirectTargetPlainUrl + " for client id " + clientId, "WAYF Error"));
					stl.commitCatched();
					final String redirectUriError = redirectUri.orElse(configuration.getAddressOfErrorPage());
					return redirect(Uri.create(redirectUriError + "?error=invalid_request&state=" + state.orElse("") + "&error_description=" + URLEncoder.encode("An invalid redirect_uri is received", "ASCII")), StatusCodes.FOUND);
				} else {
					return null;
				}
			}
		} else {
			//No redirect uri found, we'll send out the error
			l.error("No redirectUri provided");
			// redirectUri is absent in this branch, so the target is the configured error page.
			final String redirectUriError = redirectUri.orElse(configuration.getAddressOfErrorPage());
			final STLSoap stl = new STLFacSoap(STLType.Backend, STLDevice.SpiritWAYF, STLActor.CoreService, new STLActorInstance("WAYFRoutes"), new STLAction("WAYFRoutes"),STLCurrentThreadPolicy.DoNotAddToCurrentThread).instantiate();
			stl.addContent(STLLevel.ERROR, new STLContentString("A null redirect uri has been sent for client id " + clientId, "WAYF Error"));
			stl.commitCatched();
			return redirect(Uri.create(redirectUriError + "?error=invalid_request&state=" + state.orElse("") + "&error_description=" + URLEncoder.encode("An null redirecturi has been sent", "ASCII")), StatusCodes.FOUND);

		}
	}

	/**
	 * There are three outcomes. A code starts the page handler round trip, an error from the
	 * identity provider is relayed to the error page, and a request with neither is reported as
	 * malformed with server_error.
	 */
	public Route handleRedirectAuthorize(final Optional<String> code, final Optional<String> state, final RemoteAddress remote, final Optional<String> error, final Optional<String> errorDescription, final Timeout httpTimeout, final ActorRef wayfPageHandler) {               
		l.debug("[" + remote.getAddress().orElse(localhost) + "] serving a request");
		if (code.isPresent()) {
			final RedirectAuthorizeRequest rar= new RedirectAuthorizeRequest();
			rar.setId(rand.nextLong());
			rar.setCode(code.get());
			rar.setState(state);
			rar.setRequest(remote);

			return performHandleAuthorize(rar,wayfPageHandler,httpTimeout);
		} else {

			if (error.isPresent()) {
				l.error("Got an error while doing the authoirization: " + errorDescription.orElse("no description available") + " description " + error.orElse("No error avail"));
				final STLSoap stl = new STLFacSoap(STLType.Backend, STLDevice.SpiritWAYF, STLActor.CoreService, new STLActorInstance("WAYFRoutes"), new STLAction("WAYFRoutes"),STLCurrentThreadPolicy.DoNotAddToCurrentThread).instantiate();
				stl.addContent(STLLevel.ERROR, new STLContentString("Got an error while dong the authorizaton " + errorDescription.orElse("no description available") + " description " + error.orElse("No error avail"), "WAYF Error"));
				stl.commitCatched();
				try {
					// The error value is passed through as received. Only the description is UTF-8
					// URL-encoded, with a fixed text used when it is absent.
					return redirect(Uri.create(configuration.getAddressOfErrorPage().concat("?error=").concat(error.get()).concat("&error_description=").concat(URLEncoder.encode( (errorDescription.isPresent() ? errorDescription.get(): "No description available") , "UTF-8"))), StatusCodes.FOUND );
				} catch (final UnsupportedEncodingException e) {
					throw new IllegalStateException("BLOCKING ERROR: The server can't continue", e);
				}
			} else {
				l.error("No errors are found, but there is not code. The request is malformed");
				final STLSoap stl = new STLFacSoap(STLType.Backend, STLDevice.SpiritWAYF, STLActor.CoreService, new STLActorInstance("WAYFRoutes"), new STLAction("WAYFRoutes"),STLCurrentThreadPolicy.DoNotAddToCurrentThread).instantiate();
				stl.addContent(STLLevel.ERROR, new STLContentString("No errors are found, but there is not code. The request is malformed", "WAYF Error"));
				stl.commitCatched();
				return redirect(Uri.create(configuration.getAddressOfErrorPage().concat("?error=server_error").concat("&error_description=malformed_request_no_code_available")), StatusCodes.FOUND);
			}
		}
	}


	private Route performHandleAuthorize(RedirectAuthorizeRequest rar, final ActorRef wayfPageHandler, final Timeout httpTimeout) {
		// The reply is expected to be a RedirectAuthorizeResponse. A timeout or a reply of another
		// type fails the stage, and then the builder's lambda does not run.
		final CompletionStage<RedirectAuthorizeResponse> response = PatternsCS.ask(wayfPageHandler,rar,httpTimeout).thenApply( (Object o) -> (RedirectAuthorizeResponse) o);
		return buildHandleAuthorizeOnSuccess(rar,response,rar.getId());
	}


	private Route performSAMLAuthorize(final WayfSAMLReturn rar, final ActorRef wayfPageHandler, final Timeout httpTimeout) {
		l.debug("Asking the WAYFPageHandler to take care of my saml return");
		// The SAML path expects the same reply type as the code path, so both builders below
		// interpret the handler's answer the same way.
		final CompletionStage<RedirectAuthorizeResponse> response = PatternsCS.ask(wayfPageHandler,rar,httpTimeout).thenApply( (Object o) -> (RedirectAuthorizeResponse) o);
		return buildSAMLAuthorizeOnSuccess(rar,response,rar.getId());
	}
	/**
	 * Build the redirect to return a message to the client after a SAML return.
	 */
	private Route buildSAMLAuthorizeOnSuccess(final WayfSAMLReturn rar, final CompletionStage<RedirectAuthorizeResponse> response, final long id) {
		return onSuccess( () -> response, responseReceived -> {
			if (id == responseReceived.getResponseId()) {
				l.debug("Obtained a response. to my SAML request. Let's see if there is an error ");
				// The exception message is URL-encoded into server_error. String.valueOf turns a
				// null message into the text null, so it cannot throw here.
				if (responseReceived.getException() != null) {
					l.error("I have an exception to handle {}", Utils.stackTraceToString(responseReceived.getException()));
					final STLSoap stl = new STLFacSoap(STLType.Backend, STLDevice.SpiritWAYF, STLActor.CoreService, new STLActorInstance("WAYFRoutes"), new STLAction("WAYFRoutes"),STLCurrentThreadPolicy.DoNotAddToCurrentThread).instantiate();
					stl.addContent(STLLevel.ERROR, new STLContentString("SAML Exception on authorize on success error", "WAYF Error"));
					stl.addException(STLLevel.ERROR, new STLException(responseReceived.getException()));
					stl.commitCatched();
					try {
						return redirect(Uri.create(configuration.getAddressOfErrorPage().concat("?error=").concat("server_error").concat("&error_description=").concat(URLEncoder.encode( String.valueOf(responseReceived.getException().getMessage()) , "UTF-8"))), StatusCodes.FOUND );
					} catch (final UnsupportedEncodingException e) {
						throw new IllegalStateException("BLOCKING ERROR: SERVER CAN'T CONTINUE", e);
					}
				} else {
					// Only a dispatcher reply carries the client redirect, the client state and
					// the code. Any other successful reply ends with a bare 200 and no body.
					if (responseReceived instanceof RedirectAuthorizeResponseFromDispatcher) {
						l.debug("Obtained a response from the dispatcher!!!!");
						final RedirectAuthorizeResponseFromDispatcher rarfd = (RedirectAuthorizeResponseFromDispatcher) responseReceived;
						String redUri = rarfd.getClientRedirectUri();
						final String clientState = rarfd.getClientState();
						final String code=rarfd.getCode();
						// When the client's redirect uri is missing, the configured default is
						// used. It then goes through the same Base64 attempt and separator logic.
						if (redUri == null ) {
							l.debug("null redirect uri received form the client, returning to our default one");
							redUri=configuration.getDefaultRedirectUri();
						}
						//check if this uri is base64 or not (hope that this is never a real uri in base64
						try {
							redUri=new String(Base64.getDecoder().decode(redUri));
						} catch (Exception e) {

						}
						// Picks the query separator. For example, /cb becomes /cb?code=C, and
						// /cb?a=1 becomes /cb?a=1&code=C.
						if (redUri.contains("?")) {
							redUri=redUri.concat("&");
						} else {
							redUri=redUri.concat("?");
						}
						// The state is appended only when the client supplied one. The code is
						// appended in both cases.
						if (clientState != null) {
							return redirect(Uri.create(redUri.concat("code=").concat(code).concat("&state=").concat(clientState)), StatusCodes.FOUND );
						} else {
							return redirect(Uri.create(redUri.concat("code=").concat(code)), StatusCodes.FOUND );
						}
					} else {
						return complete(HttpResponse.create().withStatus(StatusCodes.OK));
					}
				}
			} else {
				l.error("Wrong correlation id");
				return null;
			}
		});
	}
	/**
	 * Build the redirect to return a message to the client
	 */
	private Route buildHandleAuthorizeOnSuccess(final RedirectAuthorizeRequest rar, final CompletionStage<RedirectAuthorizeResponse> response, final long id) {
		// Behaves like buildSAMLAuthorizeOnSuccess, except that a null exception message is
		// replaced with a text naming the exception class before it is recorded and encoded.
		return onSuccess( () -> response, responseReceived -> {
			if (id == responseReceived.getResponseId()) {
				l.debug("Obtained a response. to my token request. Let's see if there is an error ");
				if (responseReceived.getException() != null) {
					l.error("I have an exception to handle " +Utils.stackTraceToString(responseReceived.getException()));
					try {
						final String errMsg;
						// Without this replacement, a null message would reach URLEncoder.encode,
						// which does not accept null.
						if (responseReceived.getException().getMessage() == null) {
							errMsg = "No message given, probably a NullPonter? (exact message is: " + responseReceived.getException().getClass().getName() + ")";	
						} else {
							errMsg = responseReceived.getException().getMessage();
						}
						final STLSoap stl = new STLFacSoap(STLType.Backend, STLDevice.SpiritWAYF, STLActor.CoreService, new STLActorInstance("WAYFRoutes"), new STLAction("WAYFRoutes"),STLCurrentThreadPolicy.DoNotAddToCurrentThread).instantiate();
						stl.addContent(STLLevel.ERROR, new STLContentString("Error on authorize on success" + errMsg, "WAYF Error"));
						stl.addException(STLLevel.ERROR, new STLException(responseReceived.getException()));
						stl.commitCatched();
						return redirect(Uri.create(configuration.getAddressOfErrorPage().concat("?error=").concat("server_error").concat("&error_description=").concat(URLEncoder.encode( errMsg, "UTF-8"))), StatusCodes.FOUND );
					} catch (final UnsupportedEncodingException e) {
						throw new IllegalStateException("BLOCKING ERROR: SERVER CAN'T CONTINUE", e);
					}
				} else {
					if (responseReceived instanceof RedirectAuthorizeResponseFromDispatcher) {
						l.debug("Obtained a response from the dispatcher!!!!");
						final RedirectAuthorizeResponseFromDispatcher rarfd = (RedirectAuthorizeResponseFromDispatcher) responseReceived;
						String redUri = rarfd.getClientRedirectUri();
						final String clientState = rarfd.getClientState();
						final String code=rarfd.getCode();
						if (redUri == null ) {
							l.debug("null redirect uri received form the client, returning to our default one");
							redUri=configuration.getDefaultRedirectUri();
						}
						//check if this uri is base64 or not (hope that this is never a real uri in base64
						try {
							redUri=new String(Base64.getDecoder().decode(redUri));
						} catch (Exception e) {

						}
						if (redUri.contains("?")) {
							redUri=redUri.concat("&");
						} else {
							redUri=redUri.concat("?");
						}
						if (clientState != null) {
							return redirect(Uri.create(redUri.concat("code=").concat(code).concat("&state=").concat(clientState) ) , StatusCodes.FOUND );
						} else {
							return redirect(Uri.create(redUri.concat("code=").concat(code)), StatusCodes.FOUND );
						}
					} else {
						return complete(HttpResponse.create().withStatus(StatusCodes.OK));
					}
				}
			} else {
				l.error("Wrong correlation id");
				return null;
			}
		});
	}


	private Route performAuthorize41(final Authorize41Request request,final ActorRef dispatcher, final Timeout httpTimeout) {
		final CompletionStage<Authorize41Response> response = PatternsCS.ask(dispatcher,request,httpTimeout).thenApply( (Object o) -> (Authorize41Response) o);
		return buildAuthorize41OnSuccess(request,response,request.getId());
	}


	private Route buildAuthorize41OnSuccess(final Authorize41Request request, final CompletionStage<Authorize41Response> response, final long id) {
		// Success has two outcomes. If the reply names an external identity provider, the user
		// goes there carrying the internal state. Otherwise the code and state go to the client's
		// redirect uri, or to the default one.
		return onSuccess( () -> response, responseReceived -> {
			if (id == responseReceived.getResponseId()) {
				l.debug("Returned a message from me from the authorize endpoint. Now checking if there are exceptions");
				// This is the redirect uri stored in the request by authorize41, absent when the
				// client sent none.
				final Optional<String> redUri=Optional.ofNullable(request.getRedirectUri());
				if (responseReceived.getException() == null) {
					
					
					//Check if there is a redirectUrl, so we need to send the usert to an external authentication and
					//DO NOT redirect here
					final Optional<String> redirectUriForWAYF=responseReceived.getRedirectTheUserToExternalIdp();
					if (redirectUriForWAYF.isPresent()) {
						l.debug("A non-null redirect to WAYF is present, so, I need to redirect here");
						// The internal state must be present whenever an external identity
						// provider redirect is present. Optional.get throws NoSuchElementException
						// when it is not.
						return redirect(Uri.create(redirectUriForWAYF.get() + "?state="+responseReceived.getMyInternalState().get()) , StatusCodes.FOUND );
					} else {
						String redirectUri=redUri.orElse(configuration.getDefaultRedirectUri());
						l.debug("No exceptions returned, the authorization process went through, returning the authorization code to " + redirectUri);
						try {
							// The same Base64-or-plain handling as in checkRedirectUri. A value
							// that does not decode is used as given.
							redirectUri=new String(Base64.getDecoder().decode(redirectUri));
						} catch (Exception e) {

						}
						if (redirectUri.contains("?")) {
							redirectUri = redirectUri.concat("&");
						} else {
							redirectUri = redirectUri.concat("?");
						}

						return redirect(Uri.create(redirectUri + "code="+responseReceived.getCode()+ "&state="+responseReceived.getState() ) , StatusCodes.FOUND );
					}
				} else {
					final Throwable t= responseReceived.getException();
					l.error("I have an exception to handle {}", Utils.stackTraceToString(responseReceived.getException()));
					final String error = checkError(t);
					String errorDescription;
					try {
						// String.valueOf makes a null message the text null, which is then
						// URL-encoded for the query.
						errorDescription =  URLEncoder.encode( String.valueOf(t.getMessage()) , "ASCII");
					} catch (UnsupportedEncodingException e) {
						l.error("Invalid encoding algorithm for URLEncoder",e);
						errorDescription="ERROR WHILE CREATING ERROR DESCRIPTION";
					}
		    		final STLSoap stl = new STLFacSoap(STLType.Backend, STLDevice.SpiritWAYF, STLActor.CoreService, new STLActorInstance("WAYFRoutes"), new STLAction("WAYFRoutes"),STLCurrentThreadPolicy.DoNotAddToCurrentThread).instantiate();
					stl.addContent(STLLevel.ERROR, new STLContentString("Error on authorize41" + errorDescription, "WAYF Error"));
					stl.addException(STLLevel.ERROR, new STLException(responseReceived.getException()));
					stl.commitCatched();
					// The error redirect goes to the redirect uri as stored in the request, or to
					// the error page when there is none. The query always starts with '?', and the
					// state comes from the reply.
					return redirect(Uri.create(redUri.orElse(configuration.getAddressOfErrorPage()) + "?error=" + error +"&error_description=" + errorDescription + "&state=" + responseReceived.getState()    ),StatusCodes.FOUND);
				}
			} else {
				l.warning("Warning. I obtained a message which was not intended for me, returning null, in buildAuthorize41OnSuccess");
				return null;
			}
		});
	}


	/**
	 * The first instanceof test that matches decides the code. Unknown types, and a null argument
	 * (for which every instanceof test is false), give server_error.
	 */
	private String checkError(final Throwable t) {
		String error = null;
		if (t instanceof UnauthorizedClientException) {
			error = "unauthorized_client";
		} else if (t instanceof InvalidRequestException) {
			error = "invalid_request";
		} else if (t instanceof AccessDeniedException) {
			error = "access_denied";
		} else if (t instanceof UnsupportedResponseTypeException) {
			error = "unsupported_response_type";
		} else if (t instanceof InvalidScopeException) {
			error = "invalid_scope";	
		} else if (t instanceof InvalidGrantException) {
			error = "invalid_grant";
		} else {
			error = "server_error";
		}
		return error;
	}

	public Route forwardTo(String auth, String data) {
		l.debug("Hey, I am goning to forward a request");

		// The header must split on single spaces into exactly two parts. For example, "Bearer abc"
		// gives 2 and is accepted, while "Bearer" gives 1 and "Bearer a b" gives 3, and both are
		// rejected with IllegalStateException.
		final String[] authorizationHeader=auth.split(" ");
		if (authorizationHeader.length!=2) {
			l.error("Invalid header , the length is {}", authorizationHeader.length);
			throw new IllegalStateException("Invalid length of the authrozation header");
		}
		final ObjectMapper mapper = new ObjectMapper();
		ForwarderJson json=null;
		try {
			// data is MIME Base64 text holding the JSON that describes the method, URL and body to
			// forward. Bad Base64 or bad JSON ends the request with IllegalStateException.
			json=mapper.readValue(Base64.getMimeDecoder().decode(data), ForwarderJson.class);
		} catch (IOException e) {
			l.error("Unable to marshall the json",e);
			throw new IllegalStateException("Unable to marshall the json",e);
		}
		l.debug("Forwarding to "+json.getMethod()+"/ " + json.getUrl() + " with body " + json.getBody());
		// The caller's authorization is forwarded only to the token endpoint of a configured identity provider
		final String target = json.getUrl();
		// The URL must equal, exactly, the token endpoint of some configured foreign IdP. With an
		// empty IdP map, every target is rejected.
		if (configuration.getForeignIdPMap().values().stream().noneMatch(idp -> target.equals(idp.getTokenEndpoint()))) {
			l.error("The forward target {} is not the token endpoint of a configured identity provider", target);
			throw new IllegalStateException("The forward target is not the token endpoint of a configured identity provider");
		}
		// try-with-resources closes the client once the response has been built. An IOException
		// left over for the outer catch comes from closing the client, since the execute and read
		// failures are caught inside.
		try (CloseableHttpClient client = HttpClientBuilder.create().build()) {
			HttpRequestBase request=null;
			// Only the exact string GET is sent as a GET. Any other method value is sent as a
			// POST, with the body attached as UTF-8 when present.
			if (json.getMethod().equals("GET")) {
				request=new HttpGet(target);
			} else {
				final HttpPost post= new HttpPost(target);
				if (json.getBody() != null) {
					post.setEntity(new StringEntity(json.getBody(), StandardCharsets.UTF_8));
				}
				request=post;
			}
			// The caller's Authorization header is copied unchanged to the outgoing request.
			request.setHeader("Authorization", auth);
			final org.apache.http.HttpResponse response;
			try {
				response = client.execute(request);
			} catch (IOException e) {
				l.error("Unable to do the http query");
				throw new IllegalStateException("Unable to do the http query",e);
			}
			final int status = response.getStatusLine().getStatusCode();
			String content=null;
			String contentMimeType=null;
			// Any status up to 299 counts as success, and its body is read as UTF-8 with the
			// entity's MIME type, or a default type when none is given. Higher statuses get a
			// fixed text/html message naming the status instead of the remote body.
			if (status<= 299) {
				l.debug("Obtained a good status {}",status);
				contentMimeType=org.apache.http.entity.ContentType.getOrDefault(response.getEntity()).getMimeType();
				try {
					content = EntityUtils.toString(response.getEntity(),"UTF-8");
				} catch (ParseException | IOException e) {
					l.error("Unable to do read http query");
					throw new IllegalStateException("Unable to do the read query",e);
				}
			} else {
				l.debug("Obtained a BAD status {}",status);
				contentMimeType="text/html";
				content = "Invalid status oibtained from the remote server: " + status;
			}
			// The caller receives the remote status code unchanged, together with the body chosen
			// above, encoded as UTF-8 bytes.
			final HttpResponse resp = HttpResponse.create().withStatus(status).withEntity(HttpEntities.create(ContentTypes.parse(contentMimeType), content.getBytes(StandardCharsets.UTF_8)));
			return complete(resp);
		} catch (IOException e) {
			l.error("Unable to close the http client");
			throw new IllegalStateException("Unable to close the http client",e);
		}
	}



}
