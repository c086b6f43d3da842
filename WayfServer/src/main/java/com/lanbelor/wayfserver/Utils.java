/*
 * Shared helpers for the WAYF server: a parser pool, salted BCrypt hashing, user and assertion
 * records reached through JNDI lookups, signed JWT creation, attribute-list mapping between SAML2
 * and JWT tokens, and error logging through the STL SOAP facade. Passwords and local assertion IDs
 * are never stored in clear; the store holds a 16-byte random salt followed by a BCrypt hash, and
 * every later check recomputes the hash with that salt. Because an assertion ID can only be
 * compared after rehashing, lookups go through the user or subject ID first and then test each
 * stored row. All persistence goes through beans looked up by fixed java:global names, and
 * failures surface mostly as IllegalStateException.
 */
package com.lanbelor.wayfserver;

import akka.event.LoggingAdapter;

import com.lanbelor.jwtutils.builders.JWTAttribute;
import com.lanbelor.jwtutils.builders.JWTBuilder;
import com.lanbelor.jwtutils.builders.JWTFixedAttribute;
import com.lanbelor.jwtutils.builders.RSACredentials;
import com.lanbelor.jwtutils.builders.SessionContext;
import com.lanbelor.saml.SAML2Utilities;
import com.lanbelor.saml.assertion.builders.GeneralSAMLException;
import com.lanbelor.saml.assertion.builders.attributes.FixedAttribute;
import com.lanbelor.saml.assertion.builders.attributes.FriendlyName;
import com.lanbelor.saml.assertion.builders.attributes.GenericAttributeValue;
import com.lanbelor.saml.assertion.builders.attributes.Name;
import com.lanbelor.saml.assertion.builders.attributes.NameFormat;
import com.lanbelor.saml.assertion.builders.attributes.SAMLGenerationException;
import com.lanbelor.saml.assertion.builders.attributes.StringAttribute;
import com.lanbelor.saml.assertion.builders.attributes.URIAttribute;
import com.lanbelor.saml.assertion.builders.statements.AnyAttribute;
import com.lanbelor.security.soap.wsse11.saml.processor.validation.AssertionValidator;
import com.lanbelor.security.soap.wsse11.saml.processor.validation.SAMLValidationException;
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
import com.lanbelor.wayfconfiguration.AttributeSources;
import com.lanbelor.wayfconfiguration.IDPTypes;
import com.lanbelor.wayfconfiguration.cs.WAYFCSConfiguration;
import com.lanbelor.wayfconfiguration.cs.interfaces.Attribute;
import com.lanbelor.wayfconfiguration.cs.interfaces.WAYFCSConfigurationInterface;
import com.lanbelor.wayfconfiguration.cs.interfaces.WAYFDataSourceConfiguration;
import com.lanbelor.wayfconfiguration.cs.interfaces.WAYFHPDConfiguration;
import com.lanbelor.wayfserver.actors.Dispatcher;
import com.lanbelor.wayfserver.db.interfaces.AssertionsInterface;
import com.lanbelor.wayfserver.db.interfaces.TokenType;
import com.lanbelor.wayfserver.db.interfaces.UsersInterface;
import com.lanbelor.wayfserver.hpd.HpdLayout;
import com.lanbelor.wayfserver.server.authorize.InvalidScopeException;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;

import net.shibboleth.utilities.java.support.component.ComponentInitializationException;
import net.shibboleth.utilities.java.support.xml.BasicParserPool;
import net.shibboleth.utilities.java.support.xml.XMLParserException;

import org.bouncycastle.crypto.generators.BCrypt;
import org.bouncycastle.util.Arrays;
import org.opensaml.saml.saml2.core.Assertion;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Static-only holder; every member is static and the private constructor blocks instantiation.
 */
public class Utils {
    /**
     * One XML parser pool shared by all callers of verifyAssertionIssuedByMe; it must be
     * initialized before its first getBuilder call, which the static block below guarantees.
     */
    private static BasicParserPool pool = new BasicParserPool();


    static {
        try {
            // Runs once when the class is loaded, so no method can reach an uninitialized pool.
            pool.initialize();
        } catch (ComponentInitializationException e) {
            // Thrown from a static initializer, this becomes an ExceptionInInitializerError and
            // the class cannot be used at all afterwards.
            throw new IllegalStateException("Unable to start the parser pool ", e);
        }
    }

    private Utils() {
    }

    /**
     * A function that receives an object and return an object
     * Actually only the "noop" is defined (which means return itself)
     *
     * @param function what is the function
     * @return lambda to be applied later for building the object
     */
    public static Function<Object, Object> resolveFunction(String function) {
        // Only the exact name "noop" is recognised and yields the identity function; any other
        // name gives null, and a null name throws NullPointerException from equals.
        if (function.equals("noop")) {
            return whatever -> whatever;
        }
        return null;
    }

    /**
     * Captures the full trace, including causes, as text so it can go into a log line or an STL
     * error entry.
     */
    public static String stackTraceToString(Throwable e) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        return sw.toString();
    }

    /**
     * Stores a new user with the password reduced to salt plus BCrypt hash and the current time as
     * registration timestamp; any failure, including a lookup error, is rethrown wrapped in
     * IllegalStateException.
     */
    public static void registerNewPatient(String email, String username, String password, String role) {
        try {
            // Computed before the lookup, so the clear password is not handed to the users bean.
            byte[] hash_and_salt = generateHashAndSalt(password);
            InitialContext ic = new InitialContext();
            Object obj = ic.lookup("java:global/wayf/users");
            UsersInterface users = (UsersInterface) PortableRemoteObject.narrow(obj, UsersInterface.class);
            users.insert(username, email, hash_and_salt, role, new Timestamp(new Date().getTime()));
        } catch (Throwable e) {
            throw new IllegalStateException(e);
        }

    }

    /**
     * Records an issued token in the assertions store; the local assertion ID is kept only as
     * salted hash, which is why getAssertionInfo and verifyAssertionIssuedByMe must rehash
     * candidates instead of querying by ID.
     */
    public static void addAssertionToDB(String assertionId, Timestamp dtReg, String remoteTokenId, String user, TokenType remoteTokenType, String remoteAddress, String remoteIdp, Timestamp dtExpLocal, Timestamp dtExpRemote, TokenType localTokenType) {
        try {
            byte[] hash_and_salt_local_token = generateHashAndSalt(assertionId);
            InitialContext ic = new InitialContext();
            Object obj = ic.lookup("java:global/wayf/assertions");
            AssertionsInterface assertions = (AssertionsInterface) PortableRemoteObject.narrow(obj, AssertionsInterface.class);
            // The final argument is passed as null; every other value is stored as received.
            assertions.insert(dtReg, hash_and_salt_local_token, remoteTokenId, user, remoteTokenType, remoteAddress, remoteIdp, dtExpLocal, dtExpRemote, localTokenType, null);
        } catch (Throwable e) {
            throw new IllegalStateException(e);
        }

    }

    //Removes the expired tokens from the DB
    public static int deleteOldTokens() {
        try {
            InitialContext ic = new InitialContext();
            Object obj = ic.lookup("java:global/wayf/assertions");
            AssertionsInterface assertions = (AssertionsInterface) PortableRemoteObject.narrow(obj, AssertionsInterface.class);
            return assertions.deleteExpiredTokens();

        } catch (Throwable e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Produces a 40-byte-or-longer array laid out as 16 salt bytes then the hash;
     * authenticateUser, verifyAssertionIssuedByMe and getAssertionInfo split it at offset 16, so
     * salt length and cost here must stay in step with those readers.
     */
    private static byte[] generateHashAndSalt(String password) {
        SecureRandom secureRandom = new SecureRandom();
        // A fresh 16-byte salt per call means the same input hashed twice gives two different
        // stored values.
        byte[] salt = new byte[16];
        secureRandom.nextBytes(salt);
        // Cost 12 means 2^12 key-expansion rounds; every verifier recomputes with the same cost,
        // so changing it here would make existing records fail to match.
        byte[] hash = BCrypt.generate(BCrypt.passwordToByteArray(password.toCharArray()), salt, 12);
        return Arrays.concatenate(salt, hash);
    }


    /**
     * Builds and signs a JWT for an authenticated user, with subject and email claim both set to
     * the user's email and a role claim from the user record.
     */
    public static String createToken(UsersInterface.UserInfo u) {
        SessionContext ctx = new SessionContext();
        WAYFCSConfigurationInterface ci = WAYFCSConfiguration.getInstance().getConfiguration();
        // Issuer and audience come from configuration and may be absent; ofNullable then leaves
        // the claim out rather than failing.
        ctx.setIssuer(Optional.ofNullable(ci.getTokenIssuerName()));
        ctx.setSubject(Optional.of(u.email));
        ctx.setAudience(Optional.ofNullable(ci.getAudienceRestriction()));
        ctx.setCredentials(new RSACredentials(ci.getSignerConfiguration().getSigningCertificate(), ci.getSignerConfiguration().getSigningKey()));
        // Expiry is now plus the configured minutes; with 60 configured, a token built at 10:00
        // local time expires at 11:00, converted to an instant through the system default zone.
        LocalDateTime expTime = LocalDateTime.now().plus(ci.getAccessTokenExpiryTime(), ChronoUnit.MINUTES);
        ctx.setExpirationTime(Optional.of(Date.from(expTime.atZone(ZoneId.systemDefault()).toInstant())));
        // Taken from a second now() call, so issued-at can be a few milliseconds after the instant
        // the expiry was counted from.
        LocalDateTime iatTime = LocalDateTime.now();
        ctx.setIssuedAt(Optional.of(Date.from(iatTime.atZone(ZoneId.systemDefault()).toInstant())));
        // Not-before equals issued-at, so the token is usable at once.
        ctx.setNotBefore(Optional.of(Date.from(iatTime.atZone(ZoneId.systemDefault()).toInstant())));

        SecureRandom sr = new SecureRandom();
        // The token ID is a random 64-bit value written in decimal, which can be negative.
        ctx.setJwtId(Optional.of(String.valueOf(sr.nextLong())));

        List<JWTAttribute> finalAttrList = new LinkedList<>();
        JWTFixedAttribute roleAttribute = new JWTFixedAttribute("role", u.role);
        JWTFixedAttribute emailAttribute = new JWTFixedAttribute("email", u.email);

        // Only these two claims are added; the standard claims travel in the context fields set
        // above.
        Collections.addAll(finalAttrList, roleAttribute, emailAttribute);
        ctx.setAttributes(finalAttrList);

        JWTBuilder jwtBuilder = new JWTBuilder(ctx);
        return jwtBuilder.getJwt();

    }

    /**
     * Builds the list of attributes for the token to be created (JWT or SAML2), starting from the attributes
     * received from the IDP (JWT or SAML2) and keeping only those listed in attributesToBeAdded.
     * Attributes whose source is the HPD are then resolved through the configured HPD implementation.
     */
    public static List<Object> createAttributeList(List<Attribute> attributesToBeAdded, Dispatcher.TokenValues attributesReceived, TokenType tokenTypeToBeCreated, IDPTypes idpType, LoggingAdapter l) {
        // The DB and LDAP checks below only log; no connection is opened here.
        l.debug("Checking if there is at least one source that requires a priori connection");
        if (attributesToBeAdded.stream().anyMatch(x -> {
            return x.getSource().equals(AttributeSources.DB);
        })) {
            l.debug("Initializing DB connection");
        }
        if (attributesToBeAdded.stream().anyMatch(x -> {
            return x.getSource().equals(AttributeSources.LDAP);
        })) {
            l.debug("Initializing LDAP connection");
        }
        l.debug("Preparing the lists of attributes received in hashmaps");
        List<Object> attributeList = new LinkedList<>();
        // Keyed by configured name; if two configured attributes share a name, the later one wins.
        // A received attribute is kept only when its JWT key or SAML Name equals one of these
        // names exactly.
        HashMap<String, Attribute> attributesToBeAddedAsMap = new HashMap<>();
        attributesToBeAdded.stream().forEach(x -> {
            attributesToBeAddedAsMap.put(x.getName(), x);
        });
        // Four cases follow, chosen by target token type and IdP type: target SAML2 from OIDC or
        // SAML2, otherwise JWT from OIDC or SAML2; any other IdP type throws.
        if (tokenTypeToBeCreated == TokenType.SAML2) {
            //Need to create a SAML token
            l.debug("I need to create a SAML token");
            if (idpType == IDPTypes.OIDC) {
                //I have a JWT coming from the src.
                l.debug("They come from an JWT idp");
                // OIDC to SAML2: each fixed JWT claim with a configured counterpart is rebuilt as
                // a SAML attribute; other claim types are skipped with a warning.
                for (int i = 0; i < attributesReceived.attributeList.size(); i++) {
                    JWTAttribute att = attributesReceived.attributeList.get(i);
                    l.debug("Working with {}", att.getKey());
                    if (att instanceof JWTFixedAttribute) {
                        l.debug("And it is a fixed attribute");

                        JWTFixedAttribute jfa = (JWTFixedAttribute) att;
                        l.debug("Ok, now I need to create a SAML attribute with the values from wayf.xml");
                        Attribute atti = attributesToBeAddedAsMap.get(jfa.getKey());
                        if (atti != null) {
                            FixedAttribute fa;
                            try {
                                GenericAttributeValue o = null;
                                // The configured SAML type selects the value class; the claim's
                                // value is carried over unchanged.
                                if (atti.getSamlAttributeType().equals(AttributeTypes.XSSTRING)) {

                                    o = new StringAttribute(jfa.getValue());
                                } else if (atti.getSamlAttributeType().equals(AttributeTypes.XSANYURI)) {
                                    o = new URIAttribute(jfa.getValue());
                                }
                                // Name, friendly name and name format all come from the
                                // configuration entry, not from the received claim.
                                fa = new FixedAttribute(new Name(atti.getSamlName()),
                                        new FriendlyName(atti.getSamlFriendlyName()),
                                        new NameFormat(atti.getSamlAttributeFormat()),
                                        o);


                            } catch (SAMLGenerationException e) {
                                l.error(stackTraceToString(e));
                                // Any SAML construction failure aborts the whole list rather than
                                // dropping the one attribute.
                                throw new IllegalStateException(e);

                            }
                            attributeList.add(fa);
                        } else {
                            l.debug("The attribute {} is not to be added", att.getKey());
                        }
                    } else {
                        l.warning("Unknown element type {}", att.getClass().getName());
                    }
                }
            } else if (idpType == IDPTypes.SAML2) {
                //I have a SAML Attribute
                l.debug("They com from a SAML idp");
                // SAML2 to SAML2: configured attributes pass through as received; each element
                // must be a FixedAttribute or the cast throws ClassCastException.
                for (int i = 0; i < attributesReceived.samlAttributeList.size(); i++) {
                    FixedAttribute fa = (FixedAttribute) attributesReceived.samlAttributeList.get(i);
                    l.debug("Working (SAML) with {}", fa.getName().getName());
                    Attribute atti = attributesToBeAddedAsMap.get(fa.getName().getName());
                    if (atti != null) {
                        attributeList.add(fa);
                    } else {
                        l.debug("The attribute {} is not to be added", fa.getName().getName());

                    }


                }
            } else throw new IllegalStateException("IDPType not implemented");
        } else {
            l.debug("I need to create a JWT Token");
            if (idpType == IDPTypes.OIDC) {
                //I have a JWT coming from the src.
                l.debug("They come from a JWT IDP");
                // OIDC to JWT: fixed claims with a configured name are kept as they are; other
                // claim types are dropped without a log line.
                for (int i = 0; i < attributesReceived.attributeList.size(); i++) {
                    JWTAttribute att = attributesReceived.attributeList.get(i);
                    l.debug("Working with {}", att.getKey());
                    if (att instanceof JWTFixedAttribute) {
                        JWTFixedAttribute jfa = (JWTFixedAttribute) att;
                        Attribute atti = attributesToBeAddedAsMap.get(jfa.getKey());
                        if (atti != null) {
                            attributeList.add(jfa);
                        } else {
                            l.debug("The attribute (doing jwt from oidc) {} is not to be added", jfa.getKey());
                        }
                    }
                }
            } else if (idpType == IDPTypes.SAML2) {
                //I have a SAML Attribute
                l.debug("They come from a SAML idp");
                // SAML2 to JWT: each configured attribute is rebuilt as a JWT claim named by the
                // configuration entry, taking the string from whichever of three value classes it
                // holds.
                for (int i = 0; i < attributesReceived.samlAttributeList.size(); i++) {
                    FixedAttribute fa = (FixedAttribute) attributesReceived.samlAttributeList.get(i);
                    l.debug("Working (SAML) with {}", fa.getName().getName());
                    Attribute atti = attributesToBeAddedAsMap.get(fa.getName().getName());
                    if (atti != null) {
                        //I reconstruct a JWT entry
                        JWTFixedAttribute jfa = null;
                        // Only string, any and URI values are accepted; any other value class
                        // stops the whole build with an exception.
                        if (fa.getGenericAttributeValue() instanceof StringAttribute)
                            jfa = new JWTFixedAttribute(atti.getName(), ((StringAttribute) fa.getGenericAttributeValue()).getValue());
                        else if (fa.getGenericAttributeValue() instanceof AnyAttribute)
                            jfa = new JWTFixedAttribute(atti.getName(), ((AnyAttribute) fa.getGenericAttributeValue()).getValue());
                        else if (fa.getGenericAttributeValue() instanceof URIAttribute)
                            jfa = new JWTFixedAttribute(atti.getName(), ((URIAttribute) fa.getGenericAttributeValue()).getValue());
                        else throw new IllegalStateException("Invalid attribute type " + fa.getGenericAttributeValue().getClass());
                        attributeList.add(jfa);
                    }
                }
            } else throw new IllegalStateException("The IDPType is not implemented");

        }
        // Built for every IdP type, so attributeList must be non-null even for SAML sources; two
        // received claims with the same key make toMap throw IllegalStateException.
        Map<String, JWTAttribute> jwtList = attributesReceived.attributeList.stream().collect(Collectors.toMap(JWTAttribute::getKey, attribute -> attribute));
        // The received SAML attributes by name (the subject among them as "previousSubject"), handed to
        // each HPD layout together with the mutable result list.
        Map<String, com.lanbelor.saml.assertion.builders.attributes.Attribute> samlList = new HashMap<>();
        attributesReceived.samlAttributeList.forEach(x -> samlList.put(((FixedAttribute) x).getName().getName(), x));
        //By this point in time the token has been created and all the attributes which were coming from the src are in
        //Now we check if there is an attribute which requires an additional action:
        l.debug("Checking for additional sources");
        // HPD sources are resolved only after all received attributes are in the list, so layouts
        // see the final received set and can append to or read the result.
        for (Attribute a : attributesToBeAdded) {
            l.debug("Working with attribute {}", a.getName());
            if (a.getSource() == AttributeSources.HPD) {
                //Need to resolve attributes via HPD
                WAYFCSConfigurationInterface conf = WAYFCSConfiguration.getInstance().getConfiguration();
                WAYFDataSourceConfiguration dsConf = conf.getDataSourceConfiguration();
                if (dsConf == null)
                    throw new IllegalStateException("HPD data source requested, but no datasource configuration found! ");
                WAYFHPDConfiguration hpdConf = dsConf.getHPDConfiguration();
                if (hpdConf == null)
                    throw new IllegalStateException("HPD data source requested, but no HPD configuration found! ");
                l.debug("   Working with class " + hpdConf.getImplementingClass());
                //Try to implement
                HpdLayout layout = instantiateImplementation(hpdConf.getImplementingClass(), l, HpdLayout.class);
                // The layout receives the mutable result list and adds or changes entries in
                // place; nothing is returned.
                layout.get(tokenTypeToBeCreated, l, jwtList, samlList, attributeList, a);
            }
        }
        l.debug("Finished evaluating the attribute lists");
        //DEBUG
        if (l.isDebugEnabled()) {
            attributeList.stream().forEach(x -> {
                l.debug("I have the following attribute " + x.getClass());
                if (x instanceof FixedAttribute) {
                    FixedAttribute fixedAttribute = (FixedAttribute) x;
                    l.debug("FriendlyName: " + fixedAttribute.getFriendlyName().getFriendlyName() + " Name: " + fixedAttribute.getName().getName());
                }
            });
        }
        return attributeList;
    }


    /*
     * Loads the given class by name and instantiates it as the requested type
     * */

    public static <T> T instantiateImplementation(String implementation, LoggingAdapter l, Class<T> type) {
        try {
            l.debug("Trying to lead implementation " + implementation + " of type " + type.getName());
            // The cast to T is unchecked, so a class of the wrong type is not caught here; a
            // ClassCastException appears where the caller assigns the result.
            return (T) Class.forName(implementation).newInstance();
        } catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
            l.error("The class {} does not exist {}", implementation, e.getMessage(), e);
            // All three reflective failures become one unchecked exception with the original as
            // cause.
            throw new IllegalStateException("Unable to instantiate the implementation for the authorization, please check your configuration under authorize41iImplementation", e);
        }
    }

    /**
     * Checks a username and password against the stored salt-and-hash record and returns the user
     * record on success.
     */
    public static UsersInterface.UserInfo authenticateUser(String username, String password) throws UserNotFoundException, WrongPasswordException {
        InitialContext ic = null;
        Object obj = null;
        try {
            ic = new InitialContext();
            obj = ic.lookup("java:global/wayf/users");
        } catch (NamingException e) {
            // Lookup failure is reported as an unchecked exception; the NamingException is not
            // attached.
            throw new IllegalStateException("Unable to find the correct EJB for persistence");

        }
        UsersInterface users = (UsersInterface) PortableRemoteObject.narrow(obj, UsersInterface.class);
        // An empty result means no such user and is reported as UserNotFoundException before any
        // hashing.
        Optional<UsersInterface.UserInfo> info = users.getUser(username, password);
        if (!info.isPresent())
            throw new UserNotFoundException("The user " + username + " can't be found");
        byte[] hash_and_salt = info.get().hashAndSalt;
        // Splits the stored record at 16 bytes: salt first, hash after, matching
        // generateHashAndSalt.
        byte[] salt = Arrays.copyOfRange(hash_and_salt, 0, 16);
        byte[] hash = Arrays.copyOfRange(hash_and_salt, 16, hash_and_salt.length);
        // Recomputes with the stored salt and cost 12; only equal bytes accept the password.
        byte[] hashCalculated = BCrypt.generate(BCrypt.passwordToByteArray(password.toCharArray()), salt, 12);
        if (!Arrays.areEqual(hashCalculated, hash)) {
            throw new WrongPasswordException("Wrong password for user " + username);
        }

        return info.get();
    }

    /**
     * Accepts a Base64 SAML assertion only if it is signed with this server's own signing
     * certificate and its ID matches exactly one stored record for its subject; returns the parsed
     * assertion.
     */
    public static Assertion verifyAssertionIssuedByMe(String assertion, LoggingAdapter l) throws GeneralSAMLException, SAMLValidationException, NamingException {
        l.debug("Starting the marshalling process");
        Document assertionAsDocument;
        try {
            // The MIME decoder tolerates line breaks in the input; the bytes become text with the
            // platform default charset.
            String assertionAsString = new String(Base64.getMimeDecoder().decode(assertion.getBytes()));
            // Uses the shared pool from the static block; any parse failure is rethrown unchecked.
            assertionAsDocument = pool.getBuilder().parse(new InputSource(new StringReader(assertionAsString)));
            l.debug("Read assertion is {}", assertionAsString);
        } catch (SAXException | IOException | XMLParserException e) {
            throw new IllegalStateException("Unable to parse assertion", e);
        }
        Assertion assertionAsObject;
        try {
            assertionAsObject = (Assertion) SAML2Utilities.fromElement(assertionAsDocument.getDocumentElement());
        } catch (GeneralSAMLException e) {
            throw new IllegalStateException("Unable to marshall assertion", e);
        }
        l.debug("The assertion has been marshalled. Now verifying it signature");
        l.debug("Trying to validate the assertion signature with the own certificate coming from Wayf.xml Signerinformation");

        AssertionValidator val = new AssertionValidator(assertionAsObject);


        WAYFCSConfigurationInterface conf = WAYFCSConfiguration.getInstance().getConfiguration();
        LinkedList<X509Certificate> listMyCert = new LinkedList<>();
        // Only the configured signing certificate is trusted, so assertions signed by any other
        // key fail validation.
        listMyCert.add(conf.getSignerConfiguration().getSigningCertificate());
        val.validate(listMyCert);
        l.debug("Signature for assertion with id {}\u00a0validated", assertionAsObject.getID());
        //Retrieve from the assertionDB and check if it is there.
        l.debug("Checking if the assertion is in the DB");
        InitialContext ic = new InitialContext();
        Object obj = ic.lookup("java:global/wayf/assertions");
        AssertionsInterface assertions = (AssertionsInterface) PortableRemoteObject.narrow(obj, AssertionsInterface.class);

        //Get all the assertions stored for the subject and look for the one matching this assertion id
        String id = assertionAsObject.getSubject().getNameID().getValue();
        Optional<LinkedList<AssertionsInterface.AssertionInfo>> storedAssertions = assertions.getAssertionsAvailableForTheUserId(id);
        if (storedAssertions.isPresent()) {

            // Each stored row costs one BCrypt computation with the row's own salt; five stored
            // rows mean five hashes of the assertion ID.
            List<Assertion> matching = storedAssertions.get().stream().map(x ->
            {
                l.debug("Looping over the assertion which will expire on {}", x.dtExpRemote);
                byte[] hash_and_salt = x.hashAndSaltLocalToken;
                byte[] salt = Arrays.copyOfRange(hash_and_salt, 0, 16);
                byte[] hash = Arrays.copyOfRange(hash_and_salt, 16, hash_and_salt.length);
                l.debug("Evaluating hash for ID {}", assertionAsObject.getID());
                byte[] hashCalculated = BCrypt.generate(BCrypt.passwordToByteArray(assertionAsObject.getID().toCharArray()), salt, 12);
                if (Arrays.areEqual(hashCalculated, hash)) {
                    l.debug("Found the match! The assertion is in the database for id {}", assertionAsObject.getID());
                    return assertionAsObject;
                } else {
                    l.debug("Not found a match for id {}", assertionAsObject.getID());
                }
                return null;
            }).filter(Objects::nonNull).collect(Collectors.toList());
            l.debug("Obtained a list of size {}", matching.size());
            // Both zero matches and more than one match are rejected.
            if (matching.size() != 1) {
                throw new IllegalStateException("No valid assertion has been found for the assertion with ID " + assertionAsObject.getID());
            } else return assertionAsObject;
        } else {
            throw new IllegalStateException("The assertion with id " + assertionAsObject.getID() + " can't be found in the database");
        }

    }

    /**
     * The role, organization name, organization id and subject id that the scope of a token request
     * (RFC 6749, section 4.4) puts into the new token (its values 0 to 3) must each be one of the
     * values of the attribute of that name in the verified assertion, when the assertion holds it.
     * subjectIdName is the name under which the caller writes the subject id.
     */
    public static void checkScopeValues(Assertion validAssertion, String[] scopeArray, String subjectIdName) throws InvalidScopeException {
        String[] names = { "urn:oasis:names:tc:xacml:2.0:subject:role", "urn:oasis:names:tc:xspa:1.0:subject:organization",
                "urn:oasis:names:tc:xspa:1.0:subject:organization-id", subjectIdName };
        for (int i = 0; i < names.length; i++) {
            String name = names[i];
            // Collects the text of every value of attributes with this name across all attribute
            // statements.
            List<String> held = validAssertion.getAttributeStatements().stream().flatMap(s -> s.getAttributes().stream())
                    .filter(a -> name.equals(a.getName())).flatMap(a -> a.getAttributeValues().stream())
                    .map(v -> v.getDOM().getTextContent()).collect(Collectors.toList());
            // No check is made when the assertion holds no such attribute; because of
            // short-circuiting, scopeArray[i] is only read when values exist. With values "doctor"
            // and "nurse", scope "nurse" passes and "admin" throws.
            if (!held.isEmpty() && !held.contains(scopeArray[i])) {
                throw new InvalidScopeException("The scope gives " + scopeArray[i] + " as " + name + ", which the assertion does not hold");
            }
        }
    }

    /**
     * Sends one error entry to the STL log service under the given action, adding the exception
     * only when one is given.
     */
    public static void logError(String action, String error, Throwable e) {
        // Each call builds a fresh facade instance and keeps it out of the current thread's log
        // context.
        STLSoap stlf = new STLFacSoap(
                STLType.Backend,
                STLDevice.SpiritWAYF,
                STLActor.CoreService,
                new STLActorInstance("WAYFRoutes"),
                new STLAction(action),
                STLCurrentThreadPolicy.DoNotAddToCurrentThread
        ).instantiate();
        stlf.addContent(
                STLLevel.ERROR,
                new STLContentString(error, "WAYF Error")
        );
        if (e != null)
            stlf.addException(STLLevel.ERROR, new STLException(e));
        // The entry is committed through commitCatched once content and exception are attached.
        stlf.commitCatched();


    }

    /**
     * Returns the single stored record whose hashed local ID matches id among the records of
     * userId.
     */
    public static AssertionsInterface.AssertionInfo getAssertionInfo(String id, String userId, LoggingAdapter l) {

        // A null user is logged and refused before any lookup, since records can only be found
        // through the user.
        if (userId == null) {
            String error = "Null user for the assertin with id " + id + " unable to proceed. Either JWT sub() or SAML Assertion/Subject/NameID/Value is required";
            logError("GetAssertinInfo", error, null);
            throw new IllegalStateException(error);
        }
        l.debug("Trying to get a record for an assertion with id {}", id);
        try {
            InitialContext ic = new InitialContext();
            Object obj = ic.lookup("java:global/wayf/assertions");
            AssertionsInterface assertions = (AssertionsInterface) PortableRemoteObject.narrow(obj, AssertionsInterface.class);
            long start = System.currentTimeMillis();
            //Get all the assertions stored for the user and look for the one matching the given id
            Optional<LinkedList<AssertionsInterface.AssertionInfo>> value = assertions.getAssertionsAvailableForTheUserId(userId);
            // No records for the user at all means no match is possible.
            if (!value.isPresent())
                throw new IllegalStateException("The assertion with id " + id + " can't be found in the database");
            l.debug("Obtained {} assertions", value.get().size());
            List<AssertionsInterface.AssertionInfo> matching = value.get().stream().map(x ->
            {
                l.debug("Checking single assertion");
                byte[] hash_and_salt = x.hashAndSaltLocalToken;
                byte[] salt = Arrays.copyOfRange(hash_and_salt, 0, 16);
                byte[] hash = Arrays.copyOfRange(hash_and_salt, 16, hash_and_salt.length);
                // Same salt split and cost as generateHashAndSalt; each stored row costs one
                // BCrypt run, which the timing below measures.
                byte[] hashCalculated = BCrypt.generate(BCrypt.passwordToByteArray(id.toCharArray()), salt, 12);
                if (Arrays.areEqual(hashCalculated, hash)) {
                    l.debug("Found a value in the db for id {}", id);
                    return x;
                } else {
                    l.debug("I did not find any value yet in the DB for id {}", id);
                }
                return null;
            }).filter(Objects::nonNull).collect(Collectors.toList());
            long stop = System.currentTimeMillis();
            long tot = stop - start;
            l.debug("Getting the assertion took {}", tot);
            l.debug("Obtained a back of size {}", matching.size());
            // Zero or several matching rows are both rejected; exactly one is returned.
            if (matching.size() != 1) {
                throw new IllegalStateException("No valid assertion has been found for the assertion with ID " + id);
            } else return matching.get(0);
        } catch (NamingException e) {
            logError("GetAssertionFromDB", "Unable to hold the DB " + stackTraceToString(e), e);
            throw new IllegalStateException("Unable to hold the DB", e);
        }

    }
}
