/*
 * Serves the page where a user picks a foreign identity provider, then carries that login through
 * the chosen provider, keeping all progress in in-memory maps keyed by random per-provider states.
 * A WayfRequest renders wayf.vm with one link per configured provider, and each link carries a new
 * state bound to the caller's own state. The browser then returns either as a
 * RedirectAuthorizeRequest holding an authorization code, or, for SAML2, as a WayfSamlRequest
 * followed by a WayfSAMLReturn. The code is traded for a token at the provider's token endpoint,
 * or looked up among tokens that LocalTokenStorage messages stored; that token, or the first SAML
 * assertion, goes to the dispatcher actor with the original sender and request id. Failures go
 * straight back to the sender as responses carrying the exception, and a periodic Tick drops
 * states older than five minutes.
 */
package com.lanbelor.wayfserver.actors;

import akka.actor.ActorRef;
import akka.actor.ActorSystem;
import akka.actor.Props;
import akka.event.Logging;
import akka.event.LoggingAdapter;
import akka.http.javadsl.ConnectHttp;
import akka.http.javadsl.ConnectionContext;
import akka.http.javadsl.Http;
import akka.http.javadsl.HttpsConnectionContext;
import akka.http.javadsl.marshallers.jackson.Jackson;
import akka.http.javadsl.model.FormData;
import akka.http.javadsl.model.HttpEntity;
import akka.http.javadsl.model.HttpResponse;
import akka.http.javadsl.model.RemoteAddress;
import akka.http.javadsl.model.RequestEntity;
import akka.http.javadsl.model.ResponseEntity;
import akka.http.javadsl.unmarshalling.Unmarshaller;
import akka.http.scaladsl.model.HttpRequest;
import akka.persistence.AbstractPersistentActorWithTimers;
import akka.stream.ActorMaterializer;

import com.lanbelor.config.interfaces.security.SSLConfigType;
import com.lanbelor.saml.assertion.builders.AuthnRequestBuilder;
import com.lanbelor.saml.assertion.builders.GeneralSAMLException;
import com.lanbelor.saml.assertion.builders.ProtocolSessionContext;
import com.lanbelor.translog.log.obj.STLAction;
import com.lanbelor.translog.log.obj.STLActor;
import com.lanbelor.translog.log.obj.STLActorInstance;
import com.lanbelor.translog.log.obj.STLCurrentThreadPolicy;
import com.lanbelor.translog.log.obj.STLDevice;
import com.lanbelor.translog.log.obj.STLLevel;
import com.lanbelor.translog.log.obj.STLType;
import com.lanbelor.translog.soap.STLFacSoap;
import com.lanbelor.translog.soap.STLSoap;
import com.lanbelor.wayfconfiguration.ConfiguredIDPContainer;
import com.lanbelor.wayfconfiguration.IDPTypes;
import com.lanbelor.wayfconfiguration.cs.WAYFCSConfiguration;
import com.lanbelor.wayfconfiguration.cs.interfaces.WAYFCSConfigurationInterface;
import com.lanbelor.wayfserver.Utils;
import com.lanbelor.wayfserver.route.AccessTokenResponse;
import com.lanbelor.wayfserver.route.IDTokenResponse;
import com.lanbelor.wayfserver.route.LocalTokenStorage;
import com.lanbelor.wayfserver.route.TokenResponseInterface;
import com.lanbelor.wayfserver.route.WayfSAMLResponse;
import com.lanbelor.wayfserver.route.WayfSAMLReturn;
import com.lanbelor.wayfserver.route.WayfSamlRequest;
import com.lanbelor.wayfserver.stl.AkkaHTTPRequestResponse;
import com.lanbelor.wayfserver.stl.STLContentAkkaHTTPRequestResponse;
import com.typesafe.sslconfig.akka.AkkaSSLConfig;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.joda.time.DateTime;
import org.w3c.dom.Document;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSOutput;
import org.w3c.dom.ls.LSSerializer;

import scala.concurrent.duration.Duration;

/**
 * This is the class that handles the WAYF page (keynote: I stubbornly call
 * it WAYF page, it is the Discovery Page, I know) and the keystore
 *
 */
@SuppressWarnings("Duplicates")
public class WayfPageHandler extends AbstractPersistentActorWithTimers {
    /**
     * One engine is shared by every instance; each constructor sets its properties again,
     * initializes it and reloads both static templates.
     */
    private static final VelocityEngine vEngine = new VelocityEngine();
    /**
     * Read once when the actor is built; its isAccessToken flag decides whether token server
     * answers are read as access tokens or as ID tokens.
     */
    private WAYFCSConfigurationInterface wayfCfg = WAYFCSConfiguration.getInstance().getConfiguration();

    /**
     * Returned by persistenceId, so every instance of this actor uses the same persistence id.
     */
    public static final String MY_PERSISTENCE_ID = "wayfhandler-events";
    private static final String LOG_INSTANCE = "WayfPageHandler";
    /**
     * Serves both as the maximum age checked in expireStates and as the Tick period, so an entry
     * lives between five and just under ten minutes. Example: an entry created 1 minute after a
     * tick is 4 minutes old at the next tick and is kept; at the tick after that it is 9 minutes
     * old and is dropped.
     */
    private static final long STATE_LIFETIME_MINUTES = 5;

    private final LoggingAdapter l = Logging.getLogger(getContext().getSystem(), this);

    /**
     * The internal state (it is not persisted, it is always destroyed with a startup) used to associate an authorization
     * code with a state key coming from Akka
     *
     */
    private final HashMap<String, RemoteDataHolder> stateToRequest = new HashMap<>();

    /**
     * The reference to the actor that will take the obtained token from the identity providers and try to reconstruct
     * the token (and validate it).
     */
    private ActorRef dispatcher;

    /**
     * This is internally used to track all the states for all identity providers to the one known by the dispatcher
     */
    private Map<String, String> stateToInternalStateOfTheDispatcher = new HashMap<>();
    // Local token storage because here is the place where we are forced to check if a server is going to expose an access token
    // but no implementation of the token server has been exposed. Ugly feature to manage.
    private Map<String, String> localTokenStorage = new HashMap<>();
    /**
     * Both templates stay null if the constructor fails to load them, and every render then fails.
     */
    private static Template template;
    private static Template templateRedirect;
    /**
     * Holds the unmarshalling future of the latest successful token server answer; it is written
     * and then read inside the same completion callback.
     */
    private CompletionStage<? extends TokenResponseInterface> myToken = null;
    /**
     * Reads the token server's answers; made once for this actor and stopped with it.
     */
    private final ActorMaterializer materializer = ActorMaterializer.create(getContext());


    /**
     * Handlers for WayfRequest and WayfSamlRequest reply at once with a rendered page or an
     * exception, while the code and SAML post handlers reply either through the dispatcher or, on
     * error, directly.
     */
    @Override
    public Receive createReceive() {
        return receiveBuilder()
                .match(WayfRequest.class, r -> {
                    WayfResponse response = handleWayfRequest(r);
                    this.getSender().tell(response, this.getSelf());
                })
                .match(RedirectAuthorizeRequest.class, r-> {
                    // The sender is captured here and passed down because getSender() refers to
                    // whichever message is current, and the reply may be sent from inside a future
                    // callback.
                    handleAuthorizeRedirectAndGetAToken(r, this.getSender());
                })
                .match(LocalTokenStorage.class, lts -> {
                    l.debug("Matched a local token storage");
                    // A second message for the same state overwrites the token. Tokens survive
                    // only while their state is still in stateToRequest, because expireStates
                    // keeps only those keys.
                    localTokenStorage.put(lts.getState(), lts.getToken());
                })
                .match(WayfSamlRequest.class, wsr -> {
                    // The reply carries either the auto-posting SAML form or an exception, and it
                    // is sent even when the state was unknown.
                    WayfSAMLResponse response = handleSamlRequestGet(wsr, this.getSender());
                    this.getSender().tell(response, this.getSelf());
                })
                .match(WayfSAMLReturn.class, wsr -> {
                    // No reply is sent here; the handler sends one on error or leaves the answer
                    // to the dispatcher.
                    this.handleSAMLPostRedirect(wsr, this.getSender());
                })
                .match(Tick.class, t -> expireStates())
                .build();
    }

    /**
     * Drops the states (and what is bound to them) that are older than their lifetime
     */
    private void expireStates() {
        // The cutoff is "now minus the lifetime". Example: with a 5 minute lifetime and now at
        // 12:00:00, every entry created before 11:55:00 is removed.
        long oldest = System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(STATE_LIFETIME_MINUTES);
        // Entries with a null holder are removed as well, since they carry no creation time.
        stateToRequest.entrySet().removeIf(e -> e.getValue() == null || e.getValue().getCreated() < oldest);
        // Removes mappings whose state has left stateToRequest, whether it expired or was consumed
        // by a handler, so the three maps shrink together at each tick.
        stateToInternalStateOfTheDispatcher.keySet().retainAll(stateToRequest.keySet());
        localTokenStorage.keySet().retainAll(stateToRequest.keySet());
    }

    /**
     * On receiving a Saml Request in GET, it should return (at least in these first implementations) a SAML response
     * @param wsr
     */
    private WayfSAMLResponse handleSamlRequestGet(WayfSamlRequest wsr, ActorRef actorRef) {
        // A request without a state is answered as one with an unknown state.
        long myId = wsr.getId();
        //The state pin as it will be used locally
        String state = wsr.getState().orElse("");
        wsr.getRequest();
        // Collects the outcome; the lambdas below fill it and the method returns it in every case.
        WayfSAMLResponse rar = new WayfSAMLResponse();
        // With HashMap, a mapping function that returns null records nothing. So this only sets
        // the error when the state is unknown and leaves the map unchanged, and the
        // computeIfPresent that follows then does nothing for that state.
        stateToRequest.computeIfAbsent(state, t -> {
            l.debug("I have not a STATE in my internal cache");
            rar.setException(new IllegalStateException(
                    "Unable to get the internal state with the given authorization code. Either the code is expired or a code has never been created"
            ));
            rar.setResponseId(myId);
            return null;
        });
        l.debug("Creating the SAML authentication request");
        //now we get the idpConf and the request
        stateToRequest.computeIfPresent(state, (k,t) -> {
            // The provider chosen on the page is the one bound to this state when the page was
            // rendered.
            ConfiguredIDPContainer idp = t.idp;

            //We build the SAML authentication request
            ProtocolSessionContext psc = new ProtocolSessionContext();
            // The request is valid from now for five minutes. Example: built at 10:00, it carries
            // not-before 10:00 and not-on-or-after 10:05.
            psc.setNotBefore(new DateTime());
            psc.setIssuerFormat("urn:oasis:names:tc:SAML:2.0:nameid-format:entity");
            psc.setIssuerValue(idp.getSamlAuthnIssuer());
            psc.setNotOnOrAfter(new DateTime().plusMinutes(5));
            psc.setProtocolBinding("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST");
            psc.setProviderName("Acme WAYF");
            psc.setDestination(idp.getSamlHttpPostEndpoint());
            try {
                // The response comes back to the SAML endpoint with the state of this request, as
                // handleWayfRequest built it for the page.
                psc.setAssertionConsumerServiceUrl(new URI(idp.getSamlEndpoint().toString().concat("?state=").concat(state)));
            } catch (URISyntaxException e) {
                l.debug("I problems parsing the SAML HttpPost. It should never ever happen");
                rar.setException(new IllegalStateException(
                        "I problems parsing the SAML HttpPost. It should never ever happen"
                ));
                rar.setResponseId(myId);
                // Returning null from computeIfPresent removes the state, so after any failure
                // here the user must start again from the selection page.
                return null;
            }
            PrivateKey key;
            X509Certificate cert;
            AuthnRequestBuilder authnRequestBuilder;
            l.debug("Obtaining the keys");
            try {
                // Any failure while reading the signing key or certificate lands in the catch
                // below and ends the request with an exception.
                key = WAYFCSConfiguration.getInstance().getConfiguration().getSignerConfiguration().getSigningKey();
                cert = WAYFCSConfiguration.getInstance().getConfiguration().getSignerConfiguration().getSigningCertificate();
            } catch (Exception e) {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                e.printStackTrace(pw);


                l.debug("Problems getting the signing keys {}", sw.toString());
                rar.setException(new IllegalStateException(
                        "Problems getting the signing keys " + e.getMessage() + "/" + e.getCause()));
                rar.setResponseId(myId);
                return null;

            }
            try {
                // The builder takes the session context together with the certificate and key; its
                // failures, null pointers included, are reported the same way as the key errors.
                authnRequestBuilder = new AuthnRequestBuilder(psc, cert, key);
            } catch (NullPointerException | IllegalAccessException | NoSuchFieldException | GeneralSAMLException e) {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                e.printStackTrace(pw);
                l.debug("Problems building the SAML assertion, {}", sw.toString());
                rar.setException(new IllegalStateException(
                        "Problems building the SAML assertion" + e.getMessage() + "/" + e.getCause()));
                rar.setResponseId(myId);
                return null;

            }
            // getDOM yields an element, so its owner document is what gets serialized, whole.
            Document doc = authnRequestBuilder.getDOM().getOwnerDocument();
            String docStr = getStringFromDoc(doc);
            l.debug("Created authentication request {}", docStr);
            //We build the context for the velocity
            VelocityContext context = new VelocityContext();
            context.put("postUrl", t.idp.getSamlHttpPostEndpoint());
            context.put("state", state);
            // The MIME encoder wraps the Base64 text into lines, and this value is placed in the
            // form field that the template posts.
            context.put("request", Base64.getMimeEncoder().encodeToString(docStr.getBytes()));
            StringWriter writer = new StringWriter();
            //Now I do process the template
            templateRedirect.process();
            //And save it to the stringwriter
            templateRedirect.merge(context, writer);
            rar.setPageRendered(writer.toString());
            rar.setRequest(wsr.getRequest());
            rar.setResponseId(myId);
            rar.setState(wsr.getState());

            // Returning the existing holder keeps the state, which the POST coming back from the
            // provider needs; only the error paths above drop it.
            return t;
        });

        // rar is returned in every case, and the caller sends it. It carries the rendered page only
        // when the state was known and every step succeeded.
        return rar;
    }

    /**
     * On Post redirect from the remote SAML Identity Provider application
     * @param r
     * @param sender
     */
    public void handleSAMLPostRedirect(WayfSAMLReturn r, ActorRef sender) {
        //Here we build the saml response and the RelayState
        l.debug("Starting the evaluation of a handleSAMLPostRedirect from " + r.getRequest().getAddress().orElse(null)
                + " for the state " + r.getState().orElse("NO STATE")+ " from actor " + sender);

        // Only error paths send this object; on success the dispatcher receives a different
        // message.
        RedirectAuthorizeResponse rar = new RedirectAuthorizeResponse();

        // Without a state no stored provider can be found, so the request is refused at once.
        if (!r.getState().isPresent()) {
            rar.setException(new Exception("No state is present, unable to proceed"));
            rar.setResponseId(r.getId());
            sender.tell(rar, this.self());
        } else {
            String state = r.getState().get();
            l.debug("Obtained a state " + state);
            // For an unknown state the sender is told here; the mapping function returns null, so
            // the map stays unchanged and the computeIfPresent below skips the state.
            stateToRequest.computeIfAbsent(state, t -> {
                l.debug("I have not a STATE in my internal cache");
                rar.setException(new IllegalStateException(
                        "Unable to get the internal state with the given authorization code. Either the code is expired or a code has never been created"
                ));
                rar.setResponseId(r.getId());
                sender.tell(rar, this.self());
                return null;
            });
            //The first request it is stateToRequest and we need somehow to get the configuration right
            stateToRequest.computeIfPresent(state, (k, t) -> {
                l.debug("Ok, here I have a state. ");
                ConfiguredIDPContainer idpConf = t.getIdp();
                //Here we have to add in a map the value of the customized state as generated by the dispatcher
                stateToInternalStateOfTheDispatcher.computeIfAbsent(state, f -> {
                    l.debug("My BAD! There is not state for the remote identity provider invocation");
                    rar.setResponseId(r.getId());
                    rar.setException(new IllegalStateException("Unable to map the dispatcher state. This is very bad " +
                            "and likely to be either an attack or a bug for alex"));
                    return null;
                });
                // Returning null at the end also removes this dispatcher mapping.
                stateToInternalStateOfTheDispatcher.computeIfPresent(state, (my, dispatcherState) -> {
                    SAMLResponseToDispatcher responseToDispatcher = new SAMLResponseToDispatcher();
                    try{
                        l.debug("sending the response to the dispatcher for its state " + dispatcherState);
                        responseToDispatcher.setMyInternalState(dispatcherState);
                        //The first assertion of the SAML response is the one forwarded to the dispatcher
                        responseToDispatcher.setSamlToken(r.getSamlResponse().getAssertions().get(0));
                        // The expiry passed on is the NotOnOrAfter condition of that first
                        // assertion.
                        responseToDispatcher.setExpiresIn(r.getSamlResponse().getAssertions().get(0).getConditions().getNotOnOrAfter());
                        responseToDispatcher.setTokenType("SAML2");
                        responseToDispatcher.setForeignIdP(idpConf.getValue());
                        // The original sender and request id travel with the message, so the
                        // dispatcher has what it needs to answer the initial request.
                        responseToDispatcher.setOriginalSender(sender);
                        responseToDispatcher.setOriginalRequestId(r.getId());
                        dispatcher.tell(responseToDispatcher, this.self());
                    } catch(Throwable e1){
                        rar.setResponseId(r.getId());
                        rar.setException(e1);
                        sender.tell(rar, this.self());
                    }
                    return null;
                });
                return null;
            });
        }

    }



    /**
     * Where we actually handle the Authorize redirection with the code
     * @param r
     * @throws IllegalStateException
     */
    private void handleAuthorizeRedirectAndGetAToken(RedirectAuthorizeRequest r, ActorRef actorRef) throws IllegalStateException {
        // Only error paths send this object; on success the dispatcher gets a token message
        // instead.
        RedirectAuthorizeResponse rar = new RedirectAuthorizeResponse();
        if (!r.getState().isPresent()) {
            rar.setException(new Exception("No state is present, unable to proceed"));
            rar.setResponseId(r.getId());
            actorRef.tell(rar, this.self());
        } else {
            //This is my internal state
            String state = r.getState().get();
            l.debug("Starting evaluating a redirectAuthorize Page from " + r.getRequest().getAddress().orElse(null)
                    + " for the state " + r.getState().orElse("NO STATE")+ " from actor " + actorRef);
            l.debug("Getting the configuration from the state");
            l.debug("Obtained a state " + state);
            // For an unknown state the sender is told here, and the map is left unchanged.
            stateToRequest.computeIfAbsent(state, t -> {
                l.debug("I have not a STATE in my internal cache");
                rar.setException(new IllegalStateException(
                        "Unable to get the internal state with the given authorization code. Either the code is expired or a code has never been created"
                ));
                rar.setResponseId(r.getId());
                actorRef.tell(rar, this.self());
                return null;
            });
            //The first request it is stateToRequest and we need somehow to get the configuration right
            stateToRequest.computeIfPresent(state, (k, t) -> {
                //now we get the idpConf, get the token and so on
                long start = System.currentTimeMillis();
                // The provider chosen on the page is the one that was bound to this state.
                ConfiguredIDPContainer idpConf = t.getIdp();
                //Here I do query the remote Identity Provider
                l.debug("Obtaining a token from " + idpConf.getTokenEndpoint());
                // The form data encodes the values itself, the code included.
                RequestEntity requestEntity = FormData.create(
                                akka.japi.Pair.apply("grant_type", "authorization_code"),
                                akka.japi.Pair.apply("client_id", idpConf.getClientId()),
                                akka.japi.Pair.apply("client_secret", String.valueOf(idpConf.getClientSecret())),
                                akka.japi.Pair.apply("code", r.getCode()),
                                akka.japi.Pair.apply("resource", idpConf.getClientId()),
                                akka.japi.Pair.apply("redirect_uri", WAYFCSConfiguration.getInstance().getConfiguration()
                                        .getRedirectUrlUsedInReceivingAuthorizationCode())).
                            toEntity();
                // The form is built before choosing a branch, but only the token endpoint branch
                // sends it.
                l.debug("CODE RETURNED FROM IDP RECEIVED");

                // A provider without a token endpoint can only be served from tokens that earlier
                // LocalTokenStorage messages stored under this state.
                if(idpConf.getTokenEndpoint() == null) {
                    l.debug("Token endpoint for idp " + idpConf.getDisplayName() + "is null, getting the token from the local storage");
                    //here things get interesting. I can get the state from the request uri
                    if (!r.getState().isPresent()) {
                        rar.setResponseId(r.getId());
                        rar.setException(new IllegalStateException("No state has been passed in the request. Invalid request"));
                        actorRef.tell(rar, this.self());
                    } else {
                        //we query for the local token storage
                        String token = localTokenStorage.get(r.getState().get());
                        // The token is null when no LocalTokenStorage message arrived for this
                        // state, or when a tick already removed it.
                        if (token == null) {
                            rar.setResponseId(r.getId());
                            rar.setException(new IllegalStateException("No token has been found with the state. Invalid request"));
                            actorRef.tell(rar, this.self());
                        } else {
                            l.debug("sending the response to the dispatcher for its state " + r.getState());
                            AccessTokenResponseToDispatcher responseToDispatcher = new AccessTokenResponseToDispatcher();
                            // Read with get, not removed; it stays until the next tick, because
                            // stateToRequest loses this state when this lambda returns null.
                            String dispatcherState = stateToInternalStateOfTheDispatcher.get(r.getState().get());
                            responseToDispatcher.setMyInternalState(dispatcherState);
                            responseToDispatcher.setAccessToken(token);
                            // A locally stored token carries no lifetime, so the expiry is sent as
                            // 0 and the type as Bearer.
                            responseToDispatcher.setExpiresIn(0);
                            responseToDispatcher.setTokenType("Bearer");
                            responseToDispatcher.setForeignIdP(idpConf.getValue());
                            responseToDispatcher.setOriginalSender(actorRef);
                            responseToDispatcher.setOriginalRequestId(r.getId());
                            dispatcher.tell(responseToDispatcher, this.self());
                        }
                    }
                }else {
                    try {
                            l.debug("Trying to obtain a token from " + idpConf.getTokenEndpoint());
                            // The request goes over HTTPS with the client key and trust stores
                            // when the endpoint is https; otherwise it is plain HTTP.
                            CompletionStage<HttpResponse> responseStage =
                                queryHttp(idpConf, requestEntity, idpConf.getTokenEndpoint());
                            HttpResponse tokenServerResponse = responseStage.
                                    whenComplete((response, exception) -> {
                                        if (exception != null) {
                                            l.error("Failed to get the token " + Utils.stackTraceToString(exception));
                                            // Only records the failure; the same failure then
                                            // makes get() throw, and the outer catch replaces the
                                            // exception and sends rar.
                                            rar.setException(exception);
                                            rar.setResponseId(r.getId());
                                        } else {
                                            //Here we print an STL trace
                                            AkkaHTTPRequestResponse ar = new AkkaHTTPRequestResponse();
                                            // The transaction log records the form request with
                                            // the token server response at DEBUG level, in a trace
                                            // that is not attached to the current thread.
                                            ar.setRequest(HttpRequest.create().withEntity(requestEntity));
                                            ar.setResponse(response);
                                            STLContentAkkaHTTPRequestResponse akkaLog = new STLContentAkkaHTTPRequestResponse(ar, "Query To IDP " + idpConf.getDisplayName());

                                            STLSoap stl = new STLFacSoap(
                                                    STLType.Backend, STLDevice.SpiritWAYF, STLActor.CoreService,
                                                    new STLActorInstance(LOG_INSTANCE),
                                                    new STLAction("WAYFRoutes"),
                                                    STLCurrentThreadPolicy.DoNotAddToCurrentThread
                                            ).instantiate();
                                            stl.addContent(STLLevel.DEBUG, akkaLog);
                                            stl.commitCatched();
                                            l.debug("Obtained a response " + response);

                                            if (response.status().isSuccess()) {
                                                l.debug("I got a success response, returning to the dispatcher, so it can reconstruct the token");
                                                ResponseEntity entityResponse = response.entity();
                                                l.debug("isAccessToken: " + wayfCfg.isAccessToken());
                                                if (wayfCfg.isAccessToken()) {
                                                    myToken =
                                                        Jackson.unmarshaller(AccessTokenResponse.class).
                                                                unmarshal(entityResponse, materializer);
                                                } else {
                                                    myToken =
                                                        Jackson.unmarshaller(IDTokenResponse.class).
                                                                unmarshal(entityResponse, materializer);
                                                }
                                                //Here we have to add in a map the value of the customized state as generated by the dispatcher
                                                stateToInternalStateOfTheDispatcher.computeIfAbsent(state, f -> {
                                                    l.error("My BAD! There is not state for the remote identity provider invocation");
                                                    rar.setResponseId(r.getId());
                                                    rar.setException(new IllegalStateException("Unable to map the dispatcher state. This is very bad " +
                                                            "and likely to be either an attack or a bug for alex"));
                                                    return null;
                                                });

                                                stateToInternalStateOfTheDispatcher.computeIfPresent(state, (my, dispatcherState) -> {

                                                    l.debug("myToken is instanceOf - " + myToken.getClass().getName());

                                                    if (wayfCfg.isAccessToken()) {
                                                        AccessTokenResponseToDispatcher responseToDispatcher = new AccessTokenResponseToDispatcher();
                                                        try {
                                                            l.debug("sending the response to the dispatcher for its state " + dispatcherState);
                                                            // Waits for the JSON body to be read; a read or
                                                            // parse failure arrives as ExecutionException and is
                                                            // returned to the sender.
                                                            AccessTokenResponse tokenResponse = (AccessTokenResponse) myToken.toCompletableFuture().get();
                                                            responseToDispatcher.setMyInternalState(dispatcherState);
                                                            responseToDispatcher.setAccessToken(tokenResponse.getAccessToken());
                                                            responseToDispatcher.setExpiresIn(tokenResponse.getExpiresIn());
                                                            responseToDispatcher.setTokenType(tokenResponse.getTokenType());
                                                            responseToDispatcher.setAdditionalProperties(tokenResponse.getAdditionalProperties());
                                                            responseToDispatcher.setForeignIdP(idpConf.getValue());
                                                            responseToDispatcher.setOriginalSender(actorRef);
                                                            responseToDispatcher.setOriginalRequestId(r.getId());
                                                            dispatcher.tell(responseToDispatcher, this.self());
                                                        } catch (InterruptedException | ExecutionException e) {
                                                            l.error("Obtained an error in the evaluation of the token " + Utils.stackTraceToString(e));
                                                            rar.setResponseId(r.getId());
                                                            rar.setException(e);
                                                            actorRef.tell(rar, this.self());
                                                        }
                                                    } else {
                                                        IDTokenResponseToDispatcher responseToDispatcher = new IDTokenResponseToDispatcher();
                                                        try{
                                                            l.debug("sending the response to the dispatcher for its state " + dispatcherState);
                                                            IDTokenResponse tokenResponse = (IDTokenResponse) myToken.toCompletableFuture().get();
                                                            responseToDispatcher.setMyInternalState(dispatcherState);
                                                            // The ID token is sent in the access token field of
                                                            // the dispatcher message.
                                                            responseToDispatcher.setAccessToken(tokenResponse.getIDToken());
                                                            responseToDispatcher.setExpiresIn(tokenResponse.getExpiresIn());
                                                            responseToDispatcher.setTokenType(tokenResponse.getTokenType());
                                                            responseToDispatcher.setAdditionalProperties(tokenResponse.getAdditionalProperties());
                                                            responseToDispatcher.setForeignIdP(idpConf.getValue());
                                                            responseToDispatcher.setOriginalSender(actorRef);
                                                            responseToDispatcher.setOriginalRequestId(r.getId());
                                                            dispatcher.tell(responseToDispatcher, this.self());
                                                        }catch(InterruptedException | ExecutionException e){
                                                            l.error("Obtained an error in the evaluation of the token " + Utils.stackTraceToString(e));
                                                            rar.setResponseId(r.getId());
                                                            rar.setException(e);
                                                            actorRef.tell(rar, this.self());
                                                        }

                                                    }
                                                    return null;
                                                });
                                            } else {
                                                // The error body is read as JSON; if that fails, the
                                                // exception thrown below ends the callback, and the
                                                // outer get() reports it.
                                                l.debug("Obtained a wrong response, the entity is" + response.entity());
                                                Unmarshaller<HttpEntity, ErrorResponseFromTokenServer> myUnmarshaller =
                                                        Jackson.unmarshaller(ErrorResponseFromTokenServer.class);
                                                ErrorResponseFromTokenServer myError = null;
                                                try {
                                                    myError = myUnmarshaller.unmarshal(response.entity(), materializer).toCompletableFuture().get();
                                                } catch (InterruptedException | ExecutionException e1) {
                                                    throw new IllegalStateException("BLOCKING ERROR IN THE WAYF: ", e1);
                                                }

                                                l.error("OBTAINED : " + myError);
                                                rar.setException(new IllegalStateException("Got a " + response.status() + " from the token server, " +
                                                        "unable to continue. Detailed trace is: " +
                                                        myError));
                                                rar.setResponseId(r.getId());
                                                actorRef.tell(rar, this.self());

                                            }
                                        }
                                    })
                                    .toCompletableFuture()
                                    .get();
                            l.debug("Obtained  " + tokenServerResponse.entity());
                    } catch (InterruptedException | ExecutionException e1) {
                        rar.setException(new IllegalStateException("Got a exception of java virtual machine", e1));
                        rar.setResponseId(r.getId());
                        actorRef.tell(rar, this.self());
                    }
                }
                // The measured time includes the blocking wait for the token server.
                long end = System.currentTimeMillis();
                long tot = end - start;
                l.debug("Obtaining the token took: " + tot);
                // Returning null removes the state from stateToRequest, so each authorization code
                // state works only once.
                return null;
            });
        }
    }

    /**
     * Returns the pending response of a single POST of the entity to the endpoint, choosing HTTPS
     * or plain HTTP from the URL scheme.
     */
    private CompletionStage<HttpResponse> queryHttp(ConfiguredIDPContainer idpConf, RequestEntity requestEntity, String endpoint) {

        l.debug("Checking if HTTPS for endpoint {}", endpoint);

        HttpsConnectionContext https = null;

        try {
            // A malformed URL, like any failure while building the TLS context, is logged in the
            // catch, leaves https null, and the plain request branch is used.
            URL tokenEndpoint = new URL(endpoint);
            if (tokenEndpoint.getProtocol().equals("https")) {
                l.debug("Going https");

                // Key store, trust store and key store password all come from the client SSL
                // settings of the configured TCP endpoint.
                KeyStore ks = WAYFCSConfiguration.getInstance().getConfiguration()
                        .getTCPEndpoint().sslConfig(SSLConfigType.Client)
                        .keyStore().keyStore();
                KeyStore ts = WAYFCSConfiguration.getInstance().getConfiguration()
                        .getTCPEndpoint().sslConfig(SSLConfigType.Client)
                        .trustStore().trustStore();

                String password = WAYFCSConfiguration.getInstance().getConfiguration()
                        .getTCPEndpoint().sslConfig(SSLConfigType.Client)
                        .keyStore().keyStorePwd();

                // useHttps returns null after the key, trust or algorithm errors it catches, which
                // also leads to the plain request branch.
                https = useHttps(getContext().getSystem(), ks, password, ts);
                ConnectHttp.toHostHttps(endpoint).withCustomHttpsContext(https);

            } else {
                l.debug("The protocol is " + tokenEndpoint.getProtocol() + " not going https");
            }
        }catch(Exception e)
        {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);

            l.error("Unable to set HTTPS {}" +e.getMessage(), sw.toString());
        }


        CompletionStage<HttpResponse> responseStage;
        //Going protocol dependent
        if (https != null) {
            l.debug("Going HTTPS definitely");
            responseStage = Http.get(
                        getContext().getSystem()
                    ).
                    singleRequest(
                            HttpRequest.POST(endpoint).withEntity(requestEntity), https);

        } else {
            l.debug("Going HTTP");
            responseStage = Http.get(getContext().getSystem())
                    .singleRequest(
                            HttpRequest.POST(endpoint).withEntity(requestEntity));
        }
        return responseStage;
    }

    /**
     * Where we actually handle the WAYF Request
     * @param r
     * @return
     */
    private WayfResponse handleWayfRequest(WayfRequest r) {
        long start = System.currentTimeMillis();
        l.debug("Starting evaluating a WAYF Page from {}. Now it is {} in msec", r.getRequest().getAddress().orElse(null), start);
        WayfResponse response = new WayfResponse();
        // One generator serves every state created for this page.
        SecureRandom rand = new SecureRandom();
        // Each state is made from 16 random bytes, so there are 128 random bits per state.
        byte[] stateBytes = new byte[16];
        try {

            VelocityContext context = new VelocityContext();

            //data will be the context used to merge the velocity macros
            Map<String, ConfiguredIDPContainer> idps = WAYFCSConfiguration.getInstance().getConfiguration().getForeignIdPMap();

            ArrayList<ConfiguredIDPContainer> velocityIdpList = new ArrayList<>(idps.size());

            idps.keySet().stream().forEach(key -> {
                ConfiguredIDPContainer idp = idps.get(key);

                // stateBytes is reused across iterations, so each state is encoded before the
                // next nextBytes call overwrites the bytes.
                rand.nextBytes(stateBytes);
                String state = Base58.encode(stateBytes);

                // The caller's state, or "UNKNOWN" when it has none, is what the dispatcher later
                // receives back as its internal state.
                String stateKnownToDispatcher = r.getState().orElse("UNKNOWN");
                l.debug("For this IP {} I have the following state {} that is boud to the request {}",
                        r.getRequest().getAddress().orElse(null), state, stateKnownToDispatcher);
                // Stores the caller's address, its own state (null if absent) and the provider,
                // keyed by the new state that the provider will echo back.
                stateToRequest.put(state, new RemoteDataHolder(r.getRequest(), r.getState().orElse(null), idp));

                //Here we keep track that the state on the WAYF is mapped to the state known to the Dispatcher
                stateToInternalStateOfTheDispatcher.put(state, stateKnownToDispatcher);
                String tUrl = idp.getEndpoint();
                l.debug("*** ALEX TURL " + tUrl);
                if (idp.getType() == IDPTypes.OIDC) {

                    //The endpoint of OIDC is different given that we need to redirect to the
                    // Authorize page and not to get the token
                    try {
                        tUrl = idp.
                                getAuthorizationEndpoint().concat("?client_id=").concat(idp.getClientId()).
                                concat("&response_type=code").
                                concat("&redirect_uri=").concat(URLEncoder.encode(WAYFCSConfiguration.getInstance().getConfiguration().getRedirectUrlUsedInReceivingAuthorizationCode(),
                                "UTF-8")).
                                concat("&state=").concat(state);
                    } catch (UnsupportedEncodingException e) {
                        l.error("Unable to encode the redirect URL: ", e);
                        // Turns the encoding error into an unchecked one so that it leaves the
                        // forEach lambda; the catch below then reports it.
                        throw new IllegalStateException(e);
                    }

                } else if(idp.getType() == IDPTypes.SAML2) {
                    //In this case i have actually a SAML authentication endpoint intended as
                    //the WAYF endpoint to be used, so I do apply the endpoint in this way
                    tUrl = idp.getSamlEndpoint().toString().concat("?").concat("state=").concat(state);
                }

                //This is the one that is in the WAYF Page
                idp.setEndpoint(tUrl);

                l.debug("*** ALEX1 TURL " + tUrl);

                velocityIdpList.add(idp);
            });

            l.debug("Foreign IDPS" + velocityIdpList.size());
            // The template iterates this list under the name foreignIdps.
            context.put("foreignIdps", velocityIdpList);
            StringWriter writer = new StringWriter();
            //Now I do process the template
            template.process();
            //And save it to the stringwriter
            template.merge( context, writer );
            long stop = System.currentTimeMillis();
            long tot = stop - start;
            l.debug("Finished creating the WAYF page for {}. It took {} msec",r.getRequest().getAddress().orElse(null), tot );
            response.setPageRendered(writer.toString());
            response.setRequest(r.getRequest());
            response.setResponseId(r.getId());
            response.setState(r.getState());
        }catch(Throwable e){
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            PrintStream ps = new PrintStream(baos);
            e.printStackTrace(ps);
            l.error("Unable to render the page with velocity {}", baos.toString());
            response.setResponseId(r.getId());
            response.setState(r.getState());
            response.setException(e);
        }

        return response;
    }

    /**
     * The dispatcher receives every token or assertion this actor obtains.
     */
    public WayfPageHandler(final ActorRef dispatcher) {
        l.debug("Starting a new WayfPageHandler actor");
        this.dispatcher = dispatcher;
        // Schedules the Tick that drives expireStates, once every state lifetime, under a fixed
        // timer key.
        this.timers().startPeriodicTimer("TickKey", new Tick(), Duration.create(STATE_LIFETIME_MINUTES, TimeUnit.MINUTES));
        try {
            // Templates are looked up on the classpath.
            vEngine.setProperty("resource.loader", "class");
            vEngine.setProperty("class.resource.loader.class",
                    "org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader");
            vEngine.setProperty("runtime.log.logsystem.class", "org.apache.velocity.runtime.log.NullLogChute");
            // Both settings use the same key, so this second value replaces the first one.
            vEngine.setProperty("runtime.log.logsystem.class", "org.apache.velocity.runtime.log.NullLogSystem");
            vEngine.init();
            // The templates go into static fields shared by all instances.
            template = vEngine.getTemplate("wayf.vm");
            templateRedirect = vEngine.getTemplate("samlpost.vm");
        } catch(Throwable e){
            e.printStackTrace();

            System.err.println("ERROR! ERROR! ERROR! ERROR! ERROR! ERROR!");
            System.err.println();
            System.err.println();
            System.err.println("Unable to start the velocity engine or to read the template");
            System.err.println();
            System.err.println();
            System.err.println("ERROR! ERROR! ERROR! ERROR! ERROR! ERROR!");
        }

    }


    //AbstractPersistentActorWithTimers

    @Override
    public Receive createReceiveRecover() {
        // Recovery matches no messages, and nothing in this actor calls persist, so a restart
        // begins with empty maps.
        return receiveBuilder()
                .build();
    }



    @Override
    public String persistenceId() {
        // Every instance returns this same constant.
        return MY_PERSISTENCE_ID;
    }

    /**
     * The dispatcher is passed to the single constructor.
     */
    public static Props props(ActorRef dispatcher) {
        return Props.create(WayfPageHandler.class, dispatcher);
    }

    /**
     * Java-DSL
     * Builds an HTTPS connection context from the given key store and trust store.
     */
    public HttpsConnectionContext useHttps(ActorSystem system, KeyStore ks, String password, KeyStore ts)
    {
        // Builds the key managers from the key store and password and the trust managers from the
        // trust store, then puts them into a TLS context; it returns null after the exceptions it
        // catches.
        HttpsConnectionContext https = null;


        try {


            KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("SunX509");
            // A null password makes toCharArray throw, and that exception is not caught here, so
            // it reaches the caller.
            keyManagerFactory.init(ks, password.toCharArray());
            TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
            tmf.init(ts);
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(keyManagerFactory.getKeyManagers(), tmf.getTrustManagers(), new SecureRandom());
            AkkaSSLConfig akkaSSLConfig = AkkaSSLConfig.get(system);

            // substitute https
            https = ConnectionContext.https(sslContext);
        }catch (NoSuchAlgorithmException | KeyManagementException e) {
            system.log().error(e.getCause() + " while configuring HTTPS.", e);
        }catch (KeyStoreException | UnrecoverableKeyException e){
            system.log().error(e.getCause() + " while ", e);
        }

        return https;
    }

    /**
     * Serializes the whole document through DOM Load and Save into a String; the UTF-8 setting is
     * given to the output, which is written to a character stream.
     */
    public static String getStringFromDoc(Document doc)    {
        DOMImplementationLS domImplementation = (DOMImplementationLS) doc.getImplementation();
        LSSerializer lsSerializer = domImplementation.createLSSerializer();
        LSOutput lso = domImplementation.createLSOutput();
        lso.setEncoding("UTF-8");
        java.io.Writer stringWriter = new StringWriter();
        lso.setCharacterStream(stringWriter);
        lsSerializer.write(doc, lso);
        return stringWriter.toString();
    }

    /**
     * Empty message sent by the periodic timer to trigger expireStates.
     */
    public static final class Tick {

    }

    /**
     * This is the internal state to respond to the remote client with
     * the right redirect URI
     */
    private class RemoteDataHolder {
        private ConfiguredIDPContainer idp;
        private RemoteAddress remoteAddress;
        /**
         * Set when the holder is built; expireStates compares it with the lifetime cutoff.
         */
        private final long created = System.currentTimeMillis();

        public final long getCreated() {
            return this.created;
        }

        public final ConfiguredIDPContainer getIdp() {
            return this.idp;
        }

        public final void setIdp(ConfiguredIDPContainer idp) {
            this.idp = idp;
        }

        /**
         * remoteState is the caller's own state, or null when the page request carried none.
         */
        public RemoteDataHolder(RemoteAddress remoteAddress, String remoteState, ConfiguredIDPContainer idp) {
            this.remoteAddress = remoteAddress;
            this.remoteState = remoteState;
            this.idp = idp;
        }

        private String remoteState;

        public final RemoteAddress getRemoteAddress() {
            return this.remoteAddress;
        }

        public final void setRemoteAddress(RemoteAddress remoteAddress) {
            this.remoteAddress = remoteAddress;
        }

        public final String getRemoteState() {
            return this.remoteState;
        }

        public final void setRemoteState(String remoteState) {
            this.remoteState = remoteState;
        }



    }

}
