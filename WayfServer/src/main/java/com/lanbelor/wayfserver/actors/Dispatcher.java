package com.lanbelor.wayfserver.actors;

import akka.actor.ActorRef;
import akka.actor.Props;
import akka.event.Logging;
import akka.event.LoggingAdapter;
import akka.persistence.AbstractPersistentActorWithTimers;
import akka.persistence.DeleteMessagesFailure;
import akka.persistence.DeleteMessagesSuccess;

import com.auth0.jwt.JWT;
import com.auth0.jwt.exceptions.JWTDecodeException;
import com.auth0.jwt.impl.NullClaim;
import com.auth0.jwt.interfaces.Claim;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.lanbelor.jwtutils.builders.JWTAttribute;
import com.lanbelor.jwtutils.builders.JWTBuilder;
import com.lanbelor.jwtutils.builders.JWTFixedAttribute;
import com.lanbelor.jwtutils.builders.JWTValidationException;
import com.lanbelor.jwtutils.builders.JWTValidator;
import com.lanbelor.jwtutils.builders.RSACredentials;
import com.lanbelor.saml.SAML2Utilities;
import com.lanbelor.saml.assertion.builders.AssertionBuilder;
import com.lanbelor.saml.assertion.builders.GeneralSAMLException;
import com.lanbelor.saml.assertion.builders.SessionContext;
import com.lanbelor.saml.assertion.builders.attributes.Attribute;
import com.lanbelor.saml.assertion.builders.attributes.FixedAttribute;
import com.lanbelor.saml.assertion.builders.attributes.FriendlyName;
import com.lanbelor.saml.assertion.builders.attributes.MultiValuedAttribute;
import com.lanbelor.saml.assertion.builders.attributes.Name;
import com.lanbelor.saml.assertion.builders.attributes.NameFormat;
import com.lanbelor.saml.assertion.builders.attributes.SAMLGenerationException;
import com.lanbelor.saml.assertion.builders.attributes.StringAttribute;
import com.lanbelor.saml.assertion.builders.statements.AnyAttribute;
import com.lanbelor.security.soap.wsse11.saml.processor.validation.AssertionValidator;
import com.lanbelor.security.soap.wsse11.saml.processor.validation.SAMLValidationException;
import com.lanbelor.wayfconfiguration.ConfiguredIDPContainer;
import com.lanbelor.wayfconfiguration.cs.WAYFCSConfiguration;
import com.lanbelor.wayfconfiguration.cs.interfaces.WAYFCSConfigurationInterface;
import com.lanbelor.wayfserver.Utils;
import com.lanbelor.wayfserver.actors.events.AuthorizationRequestProcessed;
import com.lanbelor.wayfserver.db.interfaces.AssertionsInterface;
import com.lanbelor.wayfserver.db.interfaces.TokenType;
import com.lanbelor.wayfserver.server.authorize.AuthorizationImplementation;
import com.lanbelor.wayfserver.server.authorize.Authorize41Request;
import com.lanbelor.wayfserver.server.authorize.Authorize41Response;
import com.lanbelor.wayfserver.server.authorize.InvalidGrantException;
import com.lanbelor.wayfserver.server.authorize.Token41Request;
import com.lanbelor.wayfserver.server.authorize.Token41Response;
import com.lanbelor.wayfserver.server.authorize.Token44Request;
import com.lanbelor.wayfserver.server.authorize.Token44Response;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.shibboleth.utilities.java.support.component.ComponentInitializationException;

import org.apache.commons.codec.digest.DigestUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.opensaml.core.xml.XMLObject;
import org.opensaml.core.xml.schema.XSAny;
import org.opensaml.core.xml.schema.XSString;
import org.opensaml.messaging.context.MessageContext;
import org.opensaml.messaging.encoder.MessageEncodingException;
import org.opensaml.saml.common.SAMLObject;
import org.opensaml.saml.common.messaging.context.SAMLEndpointContext;
import org.opensaml.saml.common.messaging.context.SAMLPeerEntityContext;
import org.opensaml.saml.saml2.binding.encoding.impl.HTTPRedirectDeflateEncoder;
import org.opensaml.saml.saml2.core.Assertion;
import org.opensaml.saml.saml2.core.AttributeStatement;
import org.opensaml.saml.saml2.core.LogoutRequest;
import org.opensaml.saml.saml2.metadata.impl.EndpointImpl;
import org.opensaml.security.x509.BasicX509Credential;
import org.opensaml.xmlsec.SignatureSigningParameters;
import org.opensaml.xmlsec.context.SecurityParametersContext;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import scala.concurrent.duration.Duration;

/**
 * The dispatcher is in charge of: 1) receiving the request for the
 * authorization; 2) dispatching them to the proper actor.
 */
public class Dispatcher extends AbstractPersistentActorWithTimers {

	private SecureRandom rand = new SecureRandom();
	// Keeps track of how many events have been persisted.
	private long howManyPersisted = 0;
	// The persistence ID
	public static final String MY_PERSISTENCE_ID = "dipatcher-events";
	// An human readable name for the log
	private static final String LOG_INSTANCE = "Dispatcher";
	// Get a reference to the logger
	private final LoggingAdapter log = Logging.getLogger(getContext().getSystem(), this);
	// Get a reference to the specific implementation of the authorize41 protocol
	private final AuthorizationImplementation implementation;
	// get the configuration object
	private final WAYFCSConfiguration configuration;

	@Override
	public String persistenceId() {
		return MY_PERSISTENCE_ID;
	}

	// This thing maps AN AUTHORIZATION CODE to the holder (that will contain the
	// eventual TOKEN)
	private final HashMap<String, TokenTimeHolder> authorizationCodeToToken = new HashMap<>();
	// The same for the state
	private final Map<String, String> stateToCode = new HashMap<>();

	// The map between the state and the request
	private final Map<String, RequestAndSender> stateToRequest = new HashMap<>();

	private Function<TokenIdpContainer, DecodedConfContainer> validateToken = tic -> {
		log.debug("I am in validateToken now");

		String tok = tic.getToken();
		String idp = tic.getIdP();
		XMLObject saml = tic.getTokenAsObject();

		log.debug("Obtaining the idp configuration");
		ConfiguredIDPContainer idpConf = WAYFCSConfiguration.getInstance().getConfiguration().getForeignIdPMap()
				.get(idp);

		if (idpConf == null) {
			log.error(
					"Unable to find a configuration for the given identity provider. This is a very strange error and should never happen. Either is a bug in the flow, or memory is poisoned. IDP is {}",
					idp);
			throw new IllegalStateException(
					"Unable to find a suitable configuration for the IDP: " + idp);
		}

		if (tok != null) {
			return new DecodedJWTConfContainer(validateTokenWithSessionContext(tok, idpConf), idpConf, tok);
		} else {
			if (saml != null)
				return new DecodedSAMLConfContainer(validateSamlTokenWithSessionContext(saml, idpConf), idpConf);
			else
				throw new IllegalStateException("Tok was null and SAML was null. Unable to continue");
		}
	};

	/**
	 * A method for extracting values from the token to be transformed 
	 */
	private Function<DecodedConfContainer, TokenValues> extractTokenValues = token -> {
		// UNLESS DIFFERENTLY STATED IN THE WAYF.XML CONFIG FILE, ONLY THE SUBJECT
		// SHOULD BE MOVED

		log.debug("In extractTokenValues");
		if (token instanceof DecodedJWTConfContainer) {
			return extractFromJwt(token);
		} else
			return extractFromSaml((DecodedSAMLConfContainer) token);

	};

	/**
	 * Internal container for holding the internal state of the token into a kind of 
	 * JSONB/SAML representation.
	 */
	public class TokenValues {
		public Date expire;
		public String id;
		public TokenType type;
		private String subject;
		private ConfiguredIDPContainer idpConf;

		public LinkedList<JWTAttribute> attributeList = new LinkedList<>();
		public LinkedList<Attribute> samlAttributeList = new LinkedList<>();

		public void addAttribute(JWTAttribute att) {
			attributeList.add(att);
		}

		public void setSubject(String subject) {
			this.subject = subject;
		}

		public String getSubject() {
			return this.subject;
		}

		public void addAttribute(Attribute att) {
			samlAttributeList.add(att);
		}
	}

	/**
	 * Extracts the attributes for fetching them from a SAML assertion. Every
	 * attribute is content filtered and then processed as a FixedAttribute
	 */
	private TokenValues extractFromSaml(DecodedSAMLConfContainer token) {
		Assertion tok = token.decodedToken.orElseThrow(() -> new IllegalStateException(
				"No SAML available. Is the one provided valid?"));

		ConfiguredIDPContainer idpConf = token.idpConf;
		List<AttributeStatement> attStmts = tok.getAttributeStatements();

		if (attStmts.size() != 1)
			throw new IllegalStateException("[" + tok.getID() + "] Invalid number of attribute statements");
		AttributeStatement attrs = attStmts.get(0);

		Map<String, Function<Object, Object>> attributeMap = idpConf.getAttributesToBeReadFromTheReceivedToken();
		TokenValues tv = new TokenValues();

		// Adding the subject, also as the "previousSubject" attribute

		try {
			log.debug("[" + tok.getID() + "] Adding the assertion's subject");

			String subject = tok.getSubject().getNameID().getValue();
			tv.setSubject(subject);
			FixedAttribute fa = new FixedAttribute(new Name("previousSubject"),
					new FriendlyName("The subject of the authenticated assertion"),
					new NameFormat("urn:oasis:names:tc:SAML:2.0:attrname-format:uri"), new StringAttribute(subject));
			tv.addAttribute(fa);
		} catch (NullPointerException e) {
			// Well, an assertion can be without a subject... Still, it may have
			// an attribute statement so I do not throw an exception
			log.warning("Assertion can be without subject");
		} catch (SAMLGenerationException e) {
			throw new IllegalStateException(e);
		}

		// Here the mapping begins
		log.debug("[" + tok.getID() + "]Mapping the attributes, if needed. I've to map {} attributes", attributeMap.size());

		// attributeMap maps the Name of an attribute with how we should process it
		// (mapper)
		attributeMap.forEach((attribute, mapper) -> {
			// for each received attribute check if the Name is equal, and in case it
			// is, do your job
			attrs.getAttributes().stream().forEach(att -> {
				if (attribute.equals(att.getName())) {
					log.debug("[" + tok.getID() + "]Attribute " + attribute + " matches");

					List<XMLObject> attrVals = att.getAttributeValues();
					if (!attrVals.isEmpty()) {

						log.debug("[" + tok.getID() + "]Attribute " + attribute + " matches, and has size " + attrVals.size());

						XMLObject o = attrVals.get(0);
						if (o instanceof XSString && attrVals.size() == 1) {

							log.debug("[" + tok.getID() + "]Attribute " + attribute + " matches, "
									+ "and has size 1, and it is a string, RETURNING AS STRING");

							// CODE TO GET THE ATTRIBUTE BY IT'S NAME IN THE ORIGINAL ASSERTION - APPLY THE
							// SUBSCRIPTION/TRANSFORMATION criterion


							FixedAttribute fa;
							try {
								fa = new FixedAttribute(new Name(att.getName()),
										new FriendlyName(att.getFriendlyName()),
										new NameFormat(att.getNameFormat()),
										new StringAttribute(((XSString) o).getValue()));
							} catch (SAMLGenerationException e) {
								throw new IllegalStateException(e);
							}

							tv.addAttribute(fa);
						} else if (o instanceof XSAny || o instanceof XSString) {
							log.debug("[" + tok.getID() + "]Attribute " + attribute + " matches, "
									+ "RETURNING AS ANY");

							// this may be a MultiValuedAttribute
							
							LinkedList<AnyAttribute> valuesVector = new LinkedList<>();
							FixedAttribute fa;
							try {
								att.getAttributeValues().stream().forEach(x -> {
									if (x instanceof XSAny || x instanceof XSString) {

										log.debug("Obtainin the first UNKNOWN XML OBJECT");
										Element el = x.getDOM();

										// THIS CHECK AVOID PROBLEMS WHEN RECEIVED e.g. FROM ADFS
										//  wrongly generated SAML assertions
										AnyAttribute any = null;
										if (el.getLocalName().equals("AttributeValue")) {
											log.debug("Uh, I have an attributevalue as element, probably I'm running over uncompliant ADFS?");
											any = new AnyAttribute(null, el.getTextContent(), null, null);
										} else {
											any = new AnyAttribute(null, el.getTextContent(), el.getNamespaceURI(), el.getLocalName());
										}
										valuesVector.add(any);
										log.debug("   Single Attribute Assertion, adding {} ", el.getLocalName());
									}
								});
								// Check (again?) if it is a MultiValoued Attribut e or a
								// normal Attirbute
								if (valuesVector.size() == 1) {
									fa = new FixedAttribute(new Name(att.getName()),
											new FriendlyName(Optional.ofNullable(att.getFriendlyName()).orElse("NoNameGiven")),
											new NameFormat(Optional.ofNullable(att.getNameFormat()).orElse("urn:oasis:names:tc:SAML:2.0:attrname-format:uri")),
											valuesVector.get(0));
								} else {
									MultiValuedAttribute<AnyAttribute> mva = new MultiValuedAttribute<AnyAttribute>(valuesVector);
									fa = new FixedAttribute(new Name(att.getName()),
											new FriendlyName(Optional.ofNullable(att.getFriendlyName()).orElse("NoNameGiven")),
											new NameFormat(Optional.ofNullable(att.getNameFormat()).orElse("urn:oasis:names:tc:SAML:2.0:attrname-format:uri")),
											mva);
								}
								tv.addAttribute(fa);
							} catch (SAMLGenerationException e) {
								throw new IllegalStateException(e);
							}
						} // TODO: implement an attribute that can contain all the other ones
						else
							log.warning("[" + tok.getID() + "]Attribute " + attribute + " matches, "
									+ "but it is a " + o.getClass() + " NOT RETURNING, TO BE IMPLEMENTED");

					} else
						log.debug("[" + tok.getID() + "]Attribute " + attribute + " has no value, NOT RETURNING");
				}
			});
		});

		tv.idpConf = idpConf;
		tv.id = tok.getID();

		try {
			tv.expire = tok.getConditions().getNotOnOrAfter().toDate();
		} catch (NullPointerException e) {
			log.warning("no expire time has been set for assertion with id {} , coming from {}", tok.getID(),
					idpConf.getValue());
		}
		tv.type = TokenType.SAML2;

		return tv;
	}

	private TokenValues extractFromJwt(DecodedConfContainer token) {

		DecodedJWT tok = ((DecodedJWTConfContainer) token).decodedToken
				.orElseThrow(() -> new IllegalStateException("No token avaialble. Is the token valid?"));
		ConfiguredIDPContainer idpConf = ((DecodedJWTConfContainer) token).idpConf;

		log.debug("Token is " + tok.getClass());

		Map<String, Function<Object, Object>> attributeMap = idpConf.getAttributesToBeReadFromTheReceivedToken();
		TokenValues tv = new TokenValues();

		log.debug("Mapping the attributes, if needed. I've to map {} attributes", attributeMap.size());

		// attributeMap maps the name of a claim with how we should process it
		// (mapper)
		attributeMap.forEach((attribute, mapper) -> {

			log.debug("Trying to get the attribute from the received token {}", attribute);

			Claim claim = tok.getClaim(attribute);

			if (claim instanceof NullClaim) {
				log.error("Uh, oh, the claim {} is not found in the token", attribute);
				throw new IllegalStateException("The claim " + attribute + " can't be found in the received token");
			}
			log.debug("The claim is " + Claim.class.getName());
			// claim is not null

			JWTAttribute att = null;

			if (claim.asString() != null) {
				log.debug("The claim is a string claim");
				log.debug("Applying the function to the claim");
				String value = (String) mapper.apply(claim.asString());
				log.debug("The claim has been eventually mapped, adding it a JWT Fixed attribute");
				att = new JWTFixedAttribute(attribute, value);
				tv.addAttribute(att);
			} else {
				log.error("TO implement all the attributes that are not a string");
				throw new IllegalStateException("TO implement all attributes that are not a string");
			} // TODO: implement an attribute that can contain all the other ones
			
		});

		tv.subject = tok.getSubject();
		tv.idpConf = idpConf;
		tv.type = TokenType.JWT;
		tv.id = (tok.getId() == null) ? "notProvided" : tok.getId();
		tv.expire = tok.getExpiresAt();

		return tv;

	}

	// ///////BUILD TOKEN SECTION ////////////////////////////
	/**
	 * The build token section contains operations for building (SAML/JWT) tokens, as needed.
	 */
	private Function<TokenValues, Optional<String>> buildToken = tokenValues -> {
		log.debug("authorizationCodeToToken");

		ConfiguredIDPContainer remoteIdPconf = tokenValues.idpConf;

		// the type of the token to build is read from the configuration of the remote IdP
		if (remoteIdPconf.getTokenTypeToBuild().equals("JWT")) {
			log.debug("Building a JWT token");
			return buildJwtToken(tokenValues);
		} else {
			log.debug("Building a SAML token");
			return buildSamlToken(tokenValues);
		}
	};

	/**
	 * Given the values extracted from the received token, it builds a signed SAML
	 * assertion, returned Base64 encoded.
	 */
	private Optional<String> buildSamlToken(TokenValues tokenValues) {
		ConfiguredIDPContainer remoteIdPconf = tokenValues.idpConf;
		WAYFCSConfigurationInterface ci = WAYFCSConfiguration.getInstance().getConfiguration();

		// From this point on I construct another assertion,
		// SIGN IT AND GIVE IT BACK TO THE CLIENT
		SessionContext sessCtx = new SessionContext();
		try {
			sessCtx.setAuthInstant(new DateTime().toDateTime(DateTimeZone.UTC));
		} catch (GeneralSAMLException e) {

			throw new IllegalStateException(e);
		}

		sessCtx.setIssuerValue(ci.getTokenIssuerName());
		sessCtx.setIssuerFormat("urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified");
		sessCtx.setPrivateKey(ci.getSignerConfiguration().getSigningKey());
		sessCtx.setCertificate(ci.getSignerConfiguration().getSigningCertificate());
		sessCtx.setNotBefore(new DateTime());
		sessCtx.setNotOnOrAfter(new DateTime().plusSeconds(ci.getAccessTokenExpiryTime()));
		sessCtx.setSignatureAlgorithm("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256");
		sessCtx.setDigestReferenceAlgorithm("http://www.w3.org/2001/04/xmlenc#sha256");
		// TODO: READ THE authnclassref properly
		try {
			sessCtx.setAuthenticationContextClassRef(new URI("urn:oasis:names:tc:SAML:2.0:ac:classes:PreviousSession"));
		} catch (URISyntaxException e) {
			throw new IllegalArgumentException(e);
		}
		sessCtx.setSubject(tokenValues.getSubject()); // TODO: smarter here
		sessCtx.setSubjectConfirmationMethod("urn:oasis:names:tc:SAML:2.0:cm:bearer");

		AssertionBuilder assertionBuilder;
		List<Object> createdAttributes = Utils.createAttributeList(ci.getAttributesToBeAdded().getAttributesToBeAdded(), tokenValues, TokenType.SAML2,
				remoteIdPconf.getType(), log);
		LinkedList<Attribute> finalAttrList = createdAttributes.stream().map(x -> (Attribute) x)
				.collect(Collectors.toCollection(LinkedList::new));
		sessCtx.setAttributeList(finalAttrList);

		try {
			assertionBuilder = new AssertionBuilder(sessCtx);
		} catch (GeneralSAMLException | URISyntaxException e) {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);

			log.error("Unable to create the SAML assertion, {}", sw.toString());
			throw new IllegalStateException(e);
		}

		Document doc = assertionBuilder.getDOM().getOwnerDocument();
		log.debug("Created SAML assertion");

		log.debug("Adding the saml assertion to the DB with id {}", assertionBuilder.getAssertion().getID());
		Utils.addAssertionToDB(assertionBuilder.getAssertion().getID(), new Timestamp(new Date().getTime()),
				tokenValues.id, tokenValues.getSubject(), tokenValues.type,
				Optional.ofNullable(remoteIdPconf.getSamlHttpPostEndpoint())
						.orElse(remoteIdPconf.getAuthorizationEndpoint()),
				remoteIdPconf.getValue(), new Timestamp(
						assertionBuilder.getAssertion().getConditions().getNotOnOrAfter().toDate().getTime()),
				new Timestamp(Optional.ofNullable(tokenValues.expire).orElse(
						assertionBuilder.getAssertion().getConditions().getNotOnOrAfter().toDate()).getTime()), TokenType.SAML2);

		String base64EncodedSAML = WayfPageHandler.getStringFromDoc(doc);
		return Optional
				.ofNullable(Base64.getEncoder().encodeToString(base64EncodedSAML.getBytes()));

	}

	private Optional<String> buildJwtToken(TokenValues tokenValues) {

		com.lanbelor.jwtutils.builders.SessionContext ctx = new com.lanbelor.jwtutils.builders.SessionContext();
		ConfiguredIDPContainer remoteIdPconf = tokenValues.idpConf;
		WAYFCSConfigurationInterface ci = WAYFCSConfiguration.getInstance().getConfiguration();

		ctx.setIssuer(Optional.ofNullable(ci.getTokenIssuerName()));
		ctx.setAudience(Optional.ofNullable(ci.getAudienceRestriction()));
		// TODO: remote foreign IdPs may have other settings (e.g. using ECDSA), so code
		// should be smarter here!
		ctx.setCredentials(new RSACredentials(ci.getSignerConfiguration().getSigningCertificate(), ci.getSignerConfiguration().getSigningKey()));

		LocalDateTime expTime = LocalDateTime.now().plus(ci.getAccessTokenExpiryTime(), ChronoUnit.SECONDS);
		ctx.setExpirationTime(Optional.of(Date.from(expTime.atZone(ZoneId.systemDefault()).toInstant())));

		LocalDateTime iatTime = LocalDateTime.now();
		ctx.setIssuedAt(Optional.of(Date.from(iatTime.atZone(ZoneId.systemDefault()).toInstant())));
		ctx.setNotBefore(Optional.of(Date.from(iatTime.atZone(ZoneId.systemDefault()).toInstant())));
		SecureRandom sr = new SecureRandom();
		ctx.setJwtId(Optional.of(String.valueOf(sr.nextLong())));

		List<Object> createdAttributes = Utils.createAttributeList(ci.getAttributesToBeAdded().getAttributesToBeAdded(), tokenValues, TokenType.JWT,
				remoteIdPconf.getType(), log);
		LinkedList<JWTAttribute> finalAttrList = createdAttributes.stream().map(x -> (JWTAttribute) x)
				.collect(Collectors.toCollection(LinkedList::new));
		ctx.setAttributes(finalAttrList);

		JWTBuilder jwtBuilder = new JWTBuilder(ctx);
		log.debug("Adding token to the db with ID {}", ctx.getJwtId());
		Utils.addAssertionToDB(ctx.getJwtId().get(), new Timestamp(new Date().getTime()), tokenValues.id,
				tokenValues.getSubject(), tokenValues.type,
				Optional.ofNullable(remoteIdPconf.getAuthorizationEndpoint())
						.orElse(remoteIdPconf.getSamlHttpPostEndpoint()),
				remoteIdPconf.getValue(), new Timestamp(ctx.getExpirationTime().get().getTime()),
				new Timestamp(Optional.ofNullable(tokenValues.expire).orElse(ctx.getExpirationTime().get()).getTime()), TokenType.JWT);
		return Optional.ofNullable(jwtBuilder.getJwt());

	}
	///////// END BUILD TOKEN SECTION /////////////////////////////////

	@Override
	public Receive createReceive() {
		return receiveBuilder()
				// Handling the authorize request in the case of regular http queries
				.match(Authorize41Request.class, request -> {
					handleAuthorize41Request(request);
				})

				// Handling the token request (i.e. the /token endpoint got an HTTP request
				// for the incoming rfc6749)
				.match(Token41Request.class, request -> {
					handleTokenRequest(request);
				})
				// Handles all the token requests that can be possibly received
				// from a rfc6749, 4.4 compliant interface.
				// A client with a client_secret can also directly authenticate
				// to the AS to obtain the token. In that case, we send back
				// the previously obtained (remote) token.
				.match(Token44Request.class, request -> {
					handleTokenRequest(request);
				})
				
				// It is possible to do SLO (Single Logout) with wayf-cs. 
				// If the token has been received from a SAML2 idp, I 
				// automatically generate a LogoutRequest that is sent
				// to the SAML2 idp. 
				.match(TokenRevokeRequest.class, revoke -> {
					String redirect;
					Throwable failure = new IllegalStateException(
							"Other means than redirect for logout are not yet implemented");
					try {
						redirect = handleRevoke(revoke);
					} catch (Throwable e) {
						// A token that can't be revoked is answered with its error, as the other requests are
						redirect = null;
						failure = e;
					}
					TokenRevokeResponse resp = new TokenRevokeResponse();
					if (redirect != null) {
						resp.setResponseId(revoke.getId());
						resp.setRedirectUrl(redirect);
					} else {
						resp.setResponseId(revoke.getId());
						resp.setException(failure);
					}
					getSender().tell(resp, getSelf());
				})

				// Handling SAML RESPONSE from foreign Idps
				.match(SAMLResponseToDispatcher.class, samlResponse -> {
					log.debug("Hey, I got an request to make a SAML token available to the subsequent /token request");

					ActorRef sender = samlResponse.getOriginalSender();
					
					String idp = samlResponse.getForeignIdP();
					
					TokenIdpContainer tic = new TokenIdpContainer();
					tic.setIdP(idp);
					tic.setTokenAsObject(samlResponse.samlToken);

					try {
						final Optional<String> token = validateToken.andThen(extractTokenValues).andThen(buildToken)
								.apply(tic);

						String finalToken = token.orElseThrow(() -> new IllegalStateException("Unable to build the token"));


						AuthorizationRequestProcessed evt = new AuthorizationRequestProcessed();
						evt.setCode(samlResponse.getMyInternalState()); // TODO: rename it

						evt.setToken(finalToken);

						log.debug("Returned from a foreign IDP: persisting the code");
						if (configuration.getConfiguration().isPersisting()) {
							persist(evt, // TODO: check on success?
									event -> {
										getContext().getSystem().eventStream().publish(event);
										howManyPersisted++;
									});
						} else
							log.debug("Not persisting, disabled in wayf.xml");
						// The cleaning down task will get rid of this value AFTER
						// 10 minutes
						TokenTimeHolder tth = new TokenTimeHolder(finalToken, System.currentTimeMillis(), null);

						log.debug("Checking if I have an internal state for me");
						// BLA BLA BLA THIS COULD BE REPLACED WITH A PIPE OBJECT IN PROCESSING
						// .get.COMPUTEIFPRESENT BLOCKS BELOW

						stateToCode.computeIfPresent(samlResponse.getMyInternalState(), (key, value) -> {
							log.debug("Hey, I've a code associated to a state, adding it to the hashmap to be retrieved");
							authorizationCodeToToken.put(samlResponse.getMyInternalState(), tth);
							log.debug("Removing it");
							return null;
						});

						stateToRequest.computeIfAbsent(samlResponse.getMyInternalState(), f -> {
							log.error("Unable to get a state for the request. This is really bad. ");
							throw new IllegalStateException(
									"Unable to get a state for the request, this is really bad");
						});

						if (sender != null)
							stateToRequest.computeIfPresent(samlResponse.getMyInternalState(), (key, value) -> {
								log.debug("Returning to the requestor's uri");
								Authorize41Request request = value.request;

								RedirectAuthorizeResponseFromDispatcher resp = new RedirectAuthorizeResponseFromDispatcher();
								resp.setResponseId(samlResponse.getOriginalRequestId());
								resp.setCode(samlResponse.getMyInternalState());
								resp.setClientRedirectUri(request.getRedirectUri());
								resp.setClientState(request.getState());
								resp.setToken(finalToken);
								log.debug("Returning to {}", sender);
								sender.tell(resp, getSelf());
								return null;
							});

						log.debug("Here there is a todo, probably I have to do the computeifAbsent");

					} catch (Throwable e) {
						// TODO: Return RequestType not implemented to the requesting server
						RedirectAuthorizeResponseFromDispatcher resp = new RedirectAuthorizeResponseFromDispatcher();
						resp.setResponseId(samlResponse.getOriginalRequestId());
						resp.setException(e);
						log.debug("Returning to {}", sender);
						if (sender != null)
							sender.tell(resp, getSelf());
					}

				})

				// Handling direct AccessToken from remote IdPs
				// These are done when the Identity PRovider is a rfc6749 compliant
				// AccessToken server, even with some attributes (e.g. using rfc7662 token introspection)
				.match(AccessTokenResponseToDispatcher.class, tokenResponse -> {
					log.debug("Hey, I get an access token response with a token. Now I should build one, so my "
							+ "next token41request will be able to serve");

					ActorRef sender = tokenResponse.getOriginalSender();
					
					String tokenToValidate = tokenResponse.getAccessToken();
					String idp = tokenResponse.getForeignIdP();

					TokenIdpContainer tic = new TokenIdpContainer();
					tic.setIdP(idp);
					tic.setToken(tokenToValidate);

					try {
						final Optional<String> token = validateToken.andThen(extractTokenValues).andThen(buildToken)
								.apply(tic);

						String finalToken = token.orElseThrow(() -> new IllegalStateException("Unable to build the token"));
						

						AuthorizationRequestProcessed evt = new AuthorizationRequestProcessed();
						evt.setCode(tokenResponse.getMyInternalState()); // TODO: rename it
						evt.setToken(finalToken);

						log.debug("Returned from a foreign IDP: persisting the code");
						if (configuration.getConfiguration().isPersisting())
							persist(evt, // TODO: check on success?
									event -> {
										getContext().getSystem().eventStream().publish(event);
										howManyPersisted++;
									});
						else
							log.debug("Not persisting, disabled by configuration");

						// The cleaning down task will get rid of this value AFTER
						// 10 minutes
						TokenTimeHolder tth = new TokenTimeHolder(finalToken, System.currentTimeMillis(), null);

						log.debug("Checking if I have an internal state for me");
						// BLA BLA BLA THIS COULD BE REPLACED WITH A PIPE OBJECT IN PROCESSING
						// .get.COMPUTEIFPRESENT BLOCKS BELOW

						stateToCode.computeIfPresent(tokenResponse.getMyInternalState(), (key, value) -> {
							log.debug(
									"Hey, I've a code associated to a state, adding it to the hashmap to be retrieved");
							authorizationCodeToToken.put(tokenResponse.getMyInternalState(), tth);
							log.debug("Removing it");
							return null;
						});

						stateToRequest.computeIfAbsent(tokenResponse.getMyInternalState(), f -> {
							log.error("Unable to get a state for the request. This is really bad. ");
							throw new IllegalStateException("Unable to get a state for the request, this is really bad");
						});

						if (sender != null)
							stateToRequest.computeIfPresent(tokenResponse.getMyInternalState(), (key, value) -> {
								log.debug("Returning to the requestor's uri");
								Authorize41Request request = value.request;

								RedirectAuthorizeResponseFromDispatcher resp = new RedirectAuthorizeResponseFromDispatcher();
								resp.setResponseId(tokenResponse.getOriginalRequestId());
								resp.setCode(tokenResponse.getMyInternalState());
								resp.setClientRedirectUri(request.getRedirectUri());
								resp.setClientState(request.getState());
								resp.setToken(finalToken);
								log.debug("Returning to {}", sender);
								sender.tell(resp, getSelf());
								return null;
							});

						log.debug("Here there is a todo, probably I have to do the computeifAbsent");

					} catch (Throwable e) {
						// TODO: Return RequestType not implemented to the requesting server
						RedirectAuthorizeResponseFromDispatcher resp = new RedirectAuthorizeResponseFromDispatcher();
						resp.setResponseId(tokenResponse.getOriginalRequestId());
						resp.setException(e);
						log.debug("Returning to {}", sender);
						if (sender != null)
							sender.tell(resp, getSelf());
					}

				})

				// //////////////////////////////////
				// Handling the internal tick for DB cleaning purposes
				// //////////////////////////////////
				.match(TickDeleteJournal.class, tickDelete -> {
						
					// Asynchronous deletion of the old events in the journal
					// TODO: choose a sane value (probably 2 * the number of 
					// events that I am observing in average during the hour)
					
					if (configuration.getConfiguration().isPersisting()) {
						int toDelete =WAYFCSConfiguration.getInstance().getConfiguration().getMaxNumOfPersistedEvent();
						
						log.debug("The number of persisted events is {}, the number requestd by the configuration is {}", howManyPersisted, toDelete);
						
						if (howManyPersisted >= toDelete) {
							log.debug("Deleting events up to {}", this.lastSequenceNr() - howManyPersisted);
							deleteMessages(this.lastSequenceNr() - howManyPersisted);
							howManyPersisted = 0;
						} else
							log.debug("Not deleting");
					} else
						log.debug("Not deleting, persistence disabled by configuration");
					
					log.debug("Deleting old assertions");
					int numTokensDeleted = Utils.deleteOldTokens();
					
					log.debug("Removed {} assertions/jwt from the database", numTokensDeleted);
			
			})
				
				// //////////////////////////////////
				// Handling the (possible) results of a deleteMessages request
				// //////////////////////////////////
				.match(DeleteMessagesFailure.class, failure -> {
					// TODO: the count here is wrong, because should be computed
					// as the last sequence nr in the journal whwen you started
					// a deleteMessages()
					log.error("I am not able to delete past messages in the journal, check why {}",
							Utils.stackTraceToString(failure.cause()));
				})

				// ie when I ask to delete from the journal.
				.match(DeleteMessagesSuccess.class, success -> {
					
					log.debug("I HAVE BEEN able to delete past messages in the journal");
				})

				// //////////////////////////////////
				// Handling the internal tick for cleaning purposes
				// //////////////////////////////////
				.match(Tick.class, tick -> {
					HashMap<String, TokenTimeHolder> expired = new HashMap<>();
					try {
						log.debug("I obtained a Tick(), purging the codes");

						authorizationCodeToToken.entrySet().stream().forEach(x -> {
							TokenTimeHolder tth = x.getValue();
							if (System.currentTimeMillis() - (600 * 1000) > tth.getNow()) {
								log.debug("The key {} code {} is expired, adding for purge", x.getKey(),
										x.getValue());
								expired.put(x.getKey(), x.getValue());
							} else {
								log.debug("The key code {} is not expired, leaving", x.getValue());
							}
						});
						log.debug("Doing the effective removal of {}", expired.size());
						expired.keySet().stream().forEach(x -> {
							authorizationCodeToToken.remove(x);
						});
						// The states whose code is gone (used or expired) go with it
						stateToCode.values().retainAll(authorizationCodeToToken.keySet());
						stateToRequest.keySet().retainAll(stateToCode.keySet());
					} catch (java.lang.Throwable e) {
						e.printStackTrace();
						log.error("Unable to perform the purging of old keys {}", Utils.stackTraceToString(e));
						return;
					}
				}).build();
	}

	/**
	 * Validates a SAML token from a SAML2 IDP
	 * @param tok the received SAML token
	 * @param idpConf the configuration of the IDP that issued it
	 * @return the validated assertion
	 */
	private Optional<Assertion> validateSamlTokenWithSessionContext(final XMLObject tok,
			final ConfiguredIDPContainer idpConf) {

		log.debug("Instantiating a new SAML validation context");

		if (!(tok instanceof Assertion))
			throw new IllegalStateException("Validation of " + tok.getClass() + " not implemented yet");

		try {
			AssertionValidator val = new AssertionValidator((Assertion) tok);
			// TODO: it could be assumed that the client is another wayf-cs server
			// if the issuer is the same as the URL of the local instance

			idpConf.getCertificate();

			LinkedList<URI> zeroAudience = new LinkedList<>();

			if (idpConf.getAdditionalCertificates().isEmpty()) {
				log.debug("Validating with " + idpConf.getCertificate().getSubjectDN());
				val.validate(Arrays.asList(idpConf.getCertificate()), 0, zeroAudience);
			} else {
				log.debug("Validating with MULTIPLE: " + idpConf.getCertificate().getSubjectDN());
				val.validate(idpConf.getAdditionalCertificates(), 0, zeroAudience); // TODO: small tolerance?
			}
			log.debug("Assertion with ID " + ((Assertion) tok).getID() + " passed BASIC SECURITY CHECKS");

		} catch (SAMLValidationException e) {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			log.error("Unable to validate the given assertion " + ((Assertion) tok).getID() + sw.toString());
			throw new IllegalArgumentException("The assertion provided with id " + ((Assertion) tok).getID()
					+ " does not validate" + e.getMessage() + "/" + e.getCause(), e);
		}
		return Optional.of((Assertion) tok);
	}

	/**
	 * Validates a JWT from a remote OP
	 * @param tok the received JWT
	 * @param idpConf the configuration of the OP that issued it
	 * @return the decoded and validated token
	 */
	private Optional<DecodedJWT> validateTokenWithSessionContext(final String tok,
			final ConfiguredIDPContainer idpConf) {

		log.debug("Instatiating a new validation context (SessionContenxt)");

		DecodedJWT token = null;
		try {
			token = JWT.decode(tok);
		} catch (JWTDecodeException e) {
			log.error("Invalid token received, unable to decode. Idp is " + idpConf.getValue(), e);
			throw new IllegalStateException(
					"Invalid token received, unable to decode. Idp is " + idpConf.getValue(), e);
		}

		X509Certificate validateCertificate = null;

		String kid = token.getKeyId();

		RSACredentials credentials = null;

		try {
			if (kid == null) {
				validateCertificate = idpConf.getCertificate();
			} else {
				validateCertificate = idpConf.getCertificate(kid);
			}
		} catch (NullPointerException e) {
			log.debug("No certificate found for the IDP, probably it has a validation key, {}", e.getMessage());
		}

		if (validateCertificate == null) {
			log.debug("I did not find a certificate, probably trhere is a public key");
			PublicKey pubKey = idpConf.getPublicKey();
			credentials = new RSACredentials(pubKey, null);
		} else {
			log.debug("Getting credentials from certificate " + validateCertificate);
			credentials = new RSACredentials(validateCertificate, null);
		}

		JWTValidator validator = new JWTValidator(credentials.getAlgorithm());

		log.debug("Using as algorithm " + credentials.getAlgorithm().getName());

		validator.setToleranceExpireAt(idpConf.getjWTValidationTolerance());

		log.debug("Set tolerance: " + idpConf.getjWTValidationTolerance());

		validator.setToleranceIssuedAt(0);

		validator.setToleranceNotBefore(idpConf.getjWTValidationTolerance());

		if (idpConf.getOpenidConfigurationItems() != null) {
			// In case it is specified in the wayf.xml, this means I could have another
			// issuer

			if (idpConf.getRemoteIssuer() == null) {
				validator.setIssuer(idpConf.getOpenidConfigurationItems().getIssuer());
				log.debug("Using as issuer: " + idpConf.getOpenidConfigurationItems().getIssuer());
			} else {
				validator.setIssuer(idpConf.getRemoteIssuer());
				log.debug("Using as issuer the one from the wayf.xml " + idpConf.getRemoteIssuer());
			}
		}

		validator.createVerifier();

		try {
			validator.validate(tok);
			log.debug("The received token is valid");

			return Optional.of(token);
		} catch (JWTValidationException e) {

			log.error("The token passed is not valid. It is from idp {}. and the reason is {}", idpConf.getValue(),
					e.getMessage(), e);
			throw new IllegalStateException(
					"The token passed is not valid. It is from idp " + idpConf.getValue() + ". and the reason is "
							+ e.getMessage(),
					e);
		}
	}

	/**
	 * Handling the revoke of the authentication token at the
	 * idp.
	 *
	 * @param trr the request as received from the client.
	 */
	private String handleRevoke(TokenRevokeRequest trr) {
		// The token in the request should be:
		// 1) a JWT
		// 2) a SAML assertion

		// understand what I am dealing with
		Object tt = DispatcherUtils.guessTokenType(trr.getToken(), log);

		String id = null;
		String userId = null;

		if (tt instanceof DecodedJWT) {
			id = ((DecodedJWT) tt).getId();
			userId = ((DecodedJWT) tt).getSubject();
		} else if (tt instanceof Assertion) {
			id = ((Assertion) tt).getID();
			userId = ((Assertion) tt).getSubject().getNameID().getValue();
		} else
			throw new IllegalStateException("Unable to guess token format");

		AssertionsInterface.AssertionInfo ai = Utils.getAssertionInfo(id, userId, log);

		log.debug("Found an assertion INFO");
		log.debug("Local token type is {}", ai.localTokenType);
		log.debug("Remote token type is {}", ai.remoteTokenType);
		log.debug("Remote idp is {}", ai.remoteIdp);
		log.debug("Remote token id is {}", ai.remoteTokenId);
		log.debug("User that wants to logout is {}", ai.user);

		ConfiguredIDPContainer idpConf = WAYFCSConfiguration.getInstance().getConfiguration()
				.getForeignIdPMap().computeIfPresent(ai.remoteIdp, (k, v) -> {
					log.debug("Remote saml endpoint is {} and {}", v.getSamlHttpPostEndpoint(), v.getSamlEndpoint());
					return v;
				});

		WAYFCSConfiguration.getInstance().getConfiguration()
				.getForeignIdPMap().computeIfAbsent(ai.remoteIdp, k -> {
					Utils.logError("HandleRevoke", "Unable to find a configuration for IDP " + ai.remoteIdp, null);
					throw new IllegalStateException(
							"Unable to find a configuration for IDP " + ai.remoteIdp);
				});

		log.debug("Initiating a SLO towards" + idpConf.getSamlSLOendpoint());

		if (ai.remoteTokenType == TokenType.SAML2) {
			WAYFCSConfigurationInterface cc = WAYFCSConfiguration.getInstance().getConfiguration();

			// A JWT issued here for a SAML2 sign-in holds no session index
			Assertion assertion = (tt instanceof Assertion) ? (Assertion) tt : null;
			String sessionIndex = null;
			if ((assertion != null) && (assertion.getAuthnStatements() != null) && (!assertion.getAuthnStatements().isEmpty()))
				sessionIndex = assertion.getAuthnStatements().get(0).getSessionIndex();

			Element element = DispatcherUtils.createSlo(ai.user, sessionIndex,
					"urn:oasis:names:tc:SAML:2.0:consent:unspecified", idpConf.getSamlSLOendpoint(),
					idpConf.getSamlAuthnIssuer());

			log.debug("Created SLO request as {}", WayfPageHandler.getStringFromDoc(element.getOwnerDocument()));

			MessageContext<SAMLObject> context = new MessageContext<SAMLObject>();

			try {
				context.setMessage((LogoutRequest) SAML2Utilities.fromElement(element));

				SAMLPeerEntityContext peerEntityContext = context.getSubcontext(SAMLPeerEntityContext.class, true);
				SAMLEndpointContext endpointContext = peerEntityContext.getSubcontext(SAMLEndpointContext.class, true);

				EndpointImpl ep = new EndpointImpl("sample", "sample1", "sample2") {
				};
				ep.setLocation(idpConf.getSamlSLOendpoint());

				// if using redirect binding
				ep.setBinding("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect");

				endpointContext.setEndpoint(ep);

				SignatureSigningParameters signatureSigningParameters = new SignatureSigningParameters();

				BasicX509Credential bc = new BasicX509Credential(cc.getSignerConfiguration().getSigningCertificate(),
						cc.getSignerConfiguration().getSigningKey());

				signatureSigningParameters.setSigningCredential(bc);
				signatureSigningParameters.setSignatureAlgorithm("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256");

				SecurityParametersContext securityParametersContext = context
						.getSubcontext(SecurityParametersContext.class, true);
				securityParametersContext.setSignatureSigningParameters(signatureSigningParameters);

				HTTPRedirectDeflateEncoder encoder = new HTTPRedirectDeflateEncoder();
				encoder.setMessageContext(context);

				MockHttpServletResponse mock = new MockHttpServletResponse();

				encoder.setHttpServletResponse(mock);
				encoder.initialize();
				encoder.encode();

				String redir = mock.getRedirectUrl();
				// TODO: send it
				log.debug("Obtained redirect url as {}" + redir);
				return redir;
			} catch (GeneralSAMLException | ComponentInitializationException | MessageEncodingException e) {
				Utils.logError("SLO", "Unable to marshall/unmarshall LogoutRequest", e);
				log.error("Unable to marshall/unmarshall LogoutRequest {}", Utils.stackTraceToString(e));
				throw new IllegalStateException(e);
			}
		} else {
			Utils.logError("SLO", "SLO towards JWT not yet implemented for idp " + idpConf.getDisplayName(),
					new IllegalStateException());
			log.error("SLO towards JWT not uet implemented");
			throw new IllegalStateException("SLO for JWT not yet implemented");
		}

	}

	/**
	 * Reponds to a rfc6749 compliant request for an Access Token (in case
	 * the client has a client secret)
	 *
	 * @param request the token rfc6749 section 4.4.2 compliant request.
	 *
	 */
	private void handleTokenRequest(Token44Request request) {
		try {
			log.debug("Serving a new Token Request (section 4.4.3 of the rfc6749");
			String sec443implementation = WAYFCSConfiguration.getInstance().getConfiguration()
					.getRfc6749Section443Implementation();
			log.debug("Serving it using the implementation {} " + implementation);
			Rfc6749Section443 impl = Utils.instantiateImplementation(sec443implementation, log, Rfc6749Section443.class);

			impl.setRequest(request);
			impl.setLog(log);
			log.debug("Starting the process");
			Token44Response resp = impl.process();
			log.debug("Out of the process");

			getSender().tell(resp, getSelf());
		} catch (Throwable e) {

			Token44Response r = new Token44Response(request.getId());
			r.setException(e);
			getSender().tell(r, getSelf());
		}
		// WHAT TO RETURN? -
		// it should also be persisted, when you get a /token44request, you've got a
		// token
		// with the wrong client_id: should be answered with an error
		// token with the wrong client_secret: should be answered with an error
		// token with the wrong auth_token: should be answered with an error

	}

	/**
	 * Handles the /token request. It answers also to illegal
	 * invocation of that endpoint.
	 *
	 * @param request the token request received from the client
	 *
	 */
	private void handleTokenRequest(Token41Request request) {

		log.debug("[{}/{}] Serving a new token request", request.getRemoteHost(), request.getId());

		// checking here if the client has sent the authorization grant or not
		String grantType = request.getGrantType();

		if (!grantType.equals("authorization_code")) {
			log.error("The client sent us an invalid authorization grant parameter: " + grantType);
			Token41Response resp = new Token41Response(request.getId());

			resp.setException(new InvalidGrantException(
					"The client sent an invalid grant parameter: " + grantType + ". Expected is authorization_code"));

			resp.setError("The client sent an invalid grant parameter: " + grantType
					+ ". Expected is authorization_code");
			resp.setErrorCode("invalid_grant");

			getSender().tell(resp, getSelf());
		} else {
			log.debug("The authorization grant is ok, getting the code");
			String code = request.getCode();

			log.debug("Checking if the code is in the hashmap");

			// An unknown code is answered here; as the function returns null nothing is stored, and the
			// computeIfPresent below does nothing for that code. A known code is answered only there.
			authorizationCodeToToken.computeIfAbsent(code, v -> {
				// RETURN AN ERROR, THE CODE SENT BY THE REQUESTOR IS NOT EXISTING

				log.debug("The code can't be found, thus returning an error");

				Token41Response resp = new Token41Response(request.getId());

				resp.setError("No authorization grant code found for this request. Either it is not requested or it has expired");
				resp.setException(new InvalidGrantException(
						"No authorization grant code found for this request. Either it is not requested or it has expired"));
				resp.setErrorCode("invalid_grant");

				getSender().tell(resp, getSelf());

				return null;
			});

			authorizationCodeToToken.computeIfPresent(code, (k, t) -> {
				log.debug("The code is in the cache");

				// the code issued exists!
				// BLA BLA BLA THIS COULD BE REIMPLEMENTED IN A PIPE AND FILTER STYLE
				try {

					String tokenRedirectUri = request.getRedirectUri().get();

					if (!tokenRedirectUri.equals(t.getRedirectUri())) {
						log.debug(
								"Different redirect uri. Old one is {}, and the one supplied in the token request is {}."
										+ " This is an error.",
								t.getRedirectUri(), tokenRedirectUri);
						throw new NoSuchElementException();
					}
				} catch (NoSuchElementException e) {
					log.debug("Hey, I have no redirect uri in the reuqest, or it is invalid. I need to return a value "
							+ "if it was supplied");
					if (t.getRedirectUri() != null) {
						Token41Response resp = new Token41Response(request.getId());

						resp.setException(new InvalidGrantException(
								"The client sent an invalid redirect_uri parameter"));

						resp.setError("The client sent an invalid redirect_uri parameter");
						resp.setErrorCode("invalid_request");
						getSender().tell(resp, getSelf());
						return t;
					} else {
						log.debug("Not returning an error");
					}
				}

				// returning the token value as a response!

				Token41Response resp = new Token41Response(request.getId());

				resp.setAccessToken(t.getToken());
				resp.setTokenType("Bearer");
				resp.setExpiresIn(configuration.getConfiguration().getAccessTokenExpiryTime());

				getSender().tell(resp, getSelf());

				return null;
				//// TODO: REMOVING FROM THE DB - NOT IMPLEMENTED

			});
		}

	}

	/**
	 * Handles a rfc6749 compliant request coming from a regular HTTP to the
	 * authorization endpoint
	 *
	 * @param request the authorize request received from the client
	 *
	 */
	private void handleAuthorize41Request(Authorize41Request request) {
		byte[] stateBytes = new byte[256];
		rand.nextBytes(stateBytes);
		final String myInternalState = DigestUtils.sha256Hex(stateBytes);

		// TODO: receive an Authorize41 request, formulate an Authorize41 response
		log.debug("[" + request.getRemoteHost() + "/" + request.getId() + "] Serving a new authorize request from sender "
				+ getSender());
		// Holding the request, because I need to send back the user to his origins
		RequestAndSender ras = new RequestAndSender();
		ras.sender = getSender();

		log.debug("contacting the implementation {} to process the request ", implementation.getClass().getName());
		byte[] codeBytes = new byte[256];
		rand.nextBytes(codeBytes);
		String code = DigestUtils.sha256Hex(codeBytes);
		// TODO: DETERMINE behaviour in case of different redirect uri 

		Authorize41Response resp = implementation.process(request, code, myInternalState);

		log.debug("returned from the implementation with the request");

		// TODO: REMOVE ALSO FROM THE MAP
		// TODO: look here, maybe is a bug. withRedirectUri(Optional.empty()) ?
		
		AuthorizationRequestProcessed evt = new AuthorizationRequestProcessed();
		evt.setClientId(request.getClientId());
		evt.setCode(resp.getCode()); // TODO: rename it
		evt.setToken(resp.getToken());
		evt.setRedirectUri(request.getRedirectUri());
		
	
		log.debug("persisting the code");
		
		if (configuration.getConfiguration().isPersisting())
			persist(evt,
				// if event is sucessfully persisted, do this
				event -> {
					getContext().getSystem().eventStream().publish(event);
					howManyPersisted++;
				});
		else
			log.debug("Persistence turned off by configuration");

		// The cleaning down task will get rid of this value AFTER 10 minutes
		TokenTimeHolder tth = new TokenTimeHolder(resp.getToken(), System.currentTimeMillis(),
				request.getRedirectUri());
		authorizationCodeToToken.put(resp.getCode(), tth);
		stateToCode.put(myInternalState, code);
		// possibly this should be removed when the response is given back to the client
		ras.request = request;
		stateToRequest.put(myInternalState, ras);
		log.debug("returning");
		// TODO: determine a behaviour when I try to override one that is already
		// existing

		// REPLY back to the client in the case of regular HTTP query. If the message
		// has been persisted, I tell that
		// the response was ok. note that the request is probably put into
		// the HTTP session. If the message is not persisted, it is blocking to receive
		// it in a reply.
		// I could be in HTTP post binding as well.
		getSender().tell(resp, getSelf());
	}

	@Override
	public Receive createReceiveRecover() {
		return receiveBuilder().build();
	}

	/**
	 * Constructor of the class. The arguments are obtained from the administration
	 * configuration file.
	 */
	public Dispatcher() {
		try {
			final LoggingAdapter offLog = Logging.getLogger(getContext().getSystem(), this);
			offLog.debug("Starting a new Dispatcher actor");

			configuration = WAYFCSConfiguration.getInstance();

			String implementationClass = configuration.getConfiguration().getAuthoriza41Implementation();
			implementation = Utils.instantiateImplementation(implementationClass, offLog, AuthorizationImplementation.class);

			timers().startPeriodicTimer("TickKey", new Tick(), Duration.create(5, TimeUnit.MINUTES));
			timers().startPeriodicTimer("TickJournalKey", new TickDeleteJournal(), Duration.create(configuration.getConfiguration().getTimerValueDeleteJournalEvents(), TimeUnit.SECONDS));
		} catch (Throwable e) {
			e.printStackTrace();
			System.err.println("WARN WARN WARN ROBIN WARN ROBIN WARN");
			throw new IllegalStateException(e);
		}

	}

	/**
	 * A factory method for the class
	 */
	public static Props props() {
		return Props.create(Dispatcher.class);
	}

	/**
	 * Flag (or tick) for determining if the cache map between the state and the authorization code
	 * should be removed or not, because too old.
	 */
	public static final class Tick {
	}

	// Tick for deleting old journal events and old tokens from the database
	public static final class TickDeleteJournal {
	}

	/**
	 * Holder for the identity provider and the token (JWT or SAML object)
	 * received from it.
	 */
	private class TokenIdpContainer {

		private String idP;
		private String token;
		private XMLObject tokenAsObject;

		public final String getIdP() {
			return idP;
		}
		public final XMLObject getTokenAsObject() {
			return tokenAsObject;
		}

		public final void setTokenAsObject(XMLObject tokenAsObject) {
			this.tokenAsObject = tokenAsObject;
		}

		public final void setIdP(String idP) {
			this.idP = idP;
		}
		public final String getToken() {
			return token;
		}
		public final void setToken(String token) {
			this.token = token;
		}
	}

	// ICheck if I can encaplsulate them both with generics
	private class DecodedJWTConfContainer implements DecodedConfContainer {
		Optional<DecodedJWT> decodedToken;
		ConfiguredIDPContainer idpConf;
		String jsonToken;
		public DecodedJWTConfContainer(Optional<DecodedJWT> decodedToken, 
				ConfiguredIDPContainer idpConf, 
				String jsonToken) {
			this.decodedToken = decodedToken;
			this.idpConf = idpConf;
			this.jsonToken = jsonToken;
		}
	}

	private class DecodedSAMLConfContainer implements DecodedConfContainer {
		Optional<Assertion> decodedToken;
		ConfiguredIDPContainer idpConf;
		public DecodedSAMLConfContainer(Optional<Assertion> decodedToken, ConfiguredIDPContainer idpConf) {
			this.decodedToken = decodedToken;
			this.idpConf = idpConf;
		}
	}

	@Override
	public void onPersistFailure(Throwable cause, Object event, long seqNr) {
		log.error("Persistence failure {}", Utils.stackTraceToString(cause), " for event " + event);
		howManyPersisted--;
		super.onPersistFailure(cause, event, seqNr);
	}

	@Override
	public void onPersistRejected(Throwable cause, Object event, long seqNr) {
		log.error("Persistence rejected {}", Utils.stackTraceToString(cause), " for event " + event);
		howManyPersisted--;
		super.onPersistRejected(cause, event, seqNr);
	}

	// holder class to store the request and the sender for further processing
	private class RequestAndSender {
		public Authorize41Request request;
		public ActorRef sender;
	}


}
