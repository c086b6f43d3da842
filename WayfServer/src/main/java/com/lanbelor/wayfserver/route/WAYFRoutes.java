/*
 * Builds the Akka HTTP route tree of the WAYF server: OAuth2/OIDC authorize, token and logout
 * endpoints, a SAML2 responder, a wst14 token path, the WAYF page and authorize redirect, an error
 * page and, when enabled, an internal identity provider. The route groups are wrapped in
 * request/response logging that reads both bodies, masks secret form fields and records the
 * exchange in the transaction log. Handlers delegate to RouteHelper together with the dispatcher
 * and WAYF page handler actors. routes() makes the request entity strict first and turns any
 * exception into one HTML error page rendered from a shared Velocity template, which the
 * constructor loads along with the client-id authenticator.
 */
package com.lanbelor.wayfserver.route;

import akka.actor.ActorRef;
import akka.actor.ActorSystem;
import akka.event.Logging;
import akka.event.LoggingAdapter;
import akka.http.javadsl.model.ContentTypes;
import akka.http.javadsl.model.HttpCharsets;
import akka.http.javadsl.model.HttpEntities;
import akka.http.javadsl.model.HttpEntity;
import akka.http.javadsl.model.HttpRequest;
import akka.http.javadsl.model.HttpResponse;
import akka.http.javadsl.model.MediaTypes;
import akka.http.javadsl.model.RequestEntity;
import akka.http.javadsl.model.ResponseEntity;
import akka.http.javadsl.model.StatusCodes;
import akka.http.javadsl.model.headers.ContentType;
import akka.http.javadsl.server.AllDirectives;
import akka.http.javadsl.server.ExceptionHandler;
import akka.http.javadsl.server.PathMatchers;
import akka.http.javadsl.server.Rejection;
import akka.http.javadsl.server.Route;
import akka.http.javadsl.server.directives.LogEntry;
import akka.http.javadsl.server.directives.SecurityDirectives;
import akka.stream.ActorMaterializer;
import akka.util.ByteString;
import akka.util.Timeout;

import com.lanbelor.translog.log.obj.STLAction;
import com.lanbelor.translog.log.obj.STLActor;
import com.lanbelor.translog.log.obj.STLActorInstance;
import com.lanbelor.translog.log.obj.STLCurrentThreadPolicy;
import com.lanbelor.translog.log.obj.STLDevice;
import com.lanbelor.translog.log.obj.STLLevel;
import com.lanbelor.translog.log.obj.STLType;
import com.lanbelor.translog.soap.STLFacSoap;
import com.lanbelor.translog.soap.STLSoap;
import com.lanbelor.wayfconfiguration.cs.WAYFCSConfiguration;
import com.lanbelor.wayfserver.Utils;
import com.lanbelor.wayfserver.server.authorize.ClientIdAuthenticator;
import com.lanbelor.wayfserver.stl.AkkaHTTPRequestResponse;
import com.lanbelor.wayfserver.stl.STLContentAkkaHTTPRequestResponse;

import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.time.LocalDateTime;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import net.shibboleth.utilities.java.support.codec.HTMLEncoder;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

import scala.concurrent.duration.Duration;
import scala.concurrent.duration.FiniteDuration;

/**
 * Instance fields hold the actors and helper. The Velocity engine and error template are static
 * and therefore shared by all instances.
 */
public class WAYFRoutes extends AllDirectives
{
  /**
   * The ask timeout handed to the RouteHelper calls that take one: 500 seconds.
   */
  Timeout httpTimeout = new Timeout(Duration.create(500, TimeUnit.SECONDS));
  private final LoggingAdapter l;
  public final static String LOG_INSTANCE = "WAYFRoutes";
  /**
   * Static, so every constructed instance re-configures and re-initializes this same engine.
   */
  private static final VelocityEngine vEngine = new VelocityEngine();
  /**
   * Set by the constructor and read under its own lock by handleException, so it must exist before
   * the first failure is handled.
   */
  private static Template template;
  private final ActorSystem actSystem;
  private final ActorRef dispatcher;
  private final ActorRef wayfPageHandler;
  // Reads the logged requests and responses; made once, it lives as long as the actor system
  private final ActorMaterializer materializer;
  // The form fields whose values are not written to the logs
  private static final Pattern SECRETS = Pattern.compile("(^|&)(password|client_secret|code)=[^&]*");

  /**
   * Loaded by class name from configuration. Its process(identifier) supplies the secret that a
   * Basic-auth password is checked against.
   */
  private ClientIdAuthenticator authenticator = null;
  private final RouteHelper routeHelper;

  /**
   * The authenticator and the template are loaded eagerly, so a bad configuration fails
   * construction with IllegalStateException instead of failing later on a request.
   */
  public WAYFRoutes(ActorSystem system, ActorRef dispatcher,
                    ActorRef wayfPageHandler)
  {
    actSystem = system;
    materializer = ActorMaterializer.create(actSystem);
    routeHelper = new RouteHelper(actSystem);
    l = Logging.getLogger(system, this);
    l.debug("Starting the WAYFroutes");
    this.dispatcher = dispatcher;
    this.wayfPageHandler = wayfPageHandler;
    try
    {
      // The configured class needs a public no-argument constructor, because newInstance invokes
      // it.
      authenticator = (ClientIdAuthenticator) Class.forName(WAYFCSConfiguration.getInstance()
        .getConfiguration().getClientIdAuthenticator()).newInstance();
    }
    catch (InstantiationException | IllegalAccessException | ClassNotFoundException e)
    {
      l.error("Unable to instantiate the clientIdAuthenticator, "
        + "check your confifguration for clientIdAuthentication" + Utils.stackTraceToString(e));
      throw new IllegalStateException(e);
    }
    l.debug("Configuring velocity engine for wayf - resource.loader = file, class");
    // Loaders are consulted in the listed order, so a template in htmlTemplatePath is found before
    // a classpath one with the same name.
    vEngine.setProperty("resource.loader", "file, class");
    vEngine.setProperty("file.resource.loader.class",
      "org.apache.velocity.runtime.resource.loader.FileResourceLoader");
    l.debug("Loading the velocity template from " + WAYFCSConfiguration.getInstance()
      .getConfiguration()
      .htmlTemplatePath());
    vEngine.setProperty("file.resource.loader.path",
      WAYFCSConfiguration.getInstance().getConfiguration().htmlTemplatePath());
    vEngine.setProperty("class.resource.loader.class",
      "org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader");
    vEngine.setProperty("runtime.log.logsystem.class", "org.apache.velocity.runtime.log.NullLogChute");
    vEngine.setProperty("runtime.log.logsystem.class", "org.apache.velocity.runtime.log.NullLogSystem");
    // init reads the properties set above, so it has to come after them.
    vEngine.init();
    l.debug("setting 'error.vm' as template - if you want to override the default template, "
      + "place a file named 'error.vm' in the directory specified by 'htmlTemplatePath' in the"
      + " wayf configuration");
    // Throws at construction if error.vm is on neither the file path nor the classpath.
    template = vEngine.getTemplate("error.vm");
  }

  /**
   * Decodes the collected bytes as UTF-8, whatever charset the entity declares.
   */
  private String parse(ByteString line)
  {
    return line.utf8String();
  }

  /**
   * Builds one transaction-log record per exchange. A successful status is logged there at DEBUG
   * and also yields an Akka debug entry with the duration and both bodies. Any other status is
   * logged there at ERROR and yields no Akka entry.
   */
  private Optional<LogEntry> printResponseTime(HttpRequest request,
                                               HttpResponse response,
                                               Long requestTime)
  {
    long now = System.nanoTime();
    // The duration is in nanoseconds. The message divides it by 1,000,000 for milliseconds, so
    // 2,500,000 ns shows as 2 because integer division drops the fraction.
    long duration = now - requestTime;
    AkkaHTTPRequestResponse resp = new AkkaHTTPRequestResponse();
    resp.setRequest(request);
    resp.setResponse(response);
    resp.setRequestTime(requestTime);
    resp.setDuration(duration);
    StringBuilder sb = new StringBuilder(), sbresp = new StringBuilder();
    getEntityInfo(request, response, sb, sbresp);

    resp.setRequestString(sb.toString());
    resp.setResponseString(sbresp.toString());

    STLContentAkkaHTTPRequestResponse ctx = new
      STLContentAkkaHTTPRequestResponse(resp, "WAYFRoute Request/Response");
    STLSoap stl =
      new STLFacSoap(STLType.Backend, STLDevice.SpiritWAYF, STLActor.CoreService,
        new STLActorInstance(LOG_INSTANCE), new STLAction(LOG_INSTANCE),
        STLCurrentThreadPolicy.DoNotAddToCurrentThread).instantiate();
    if(response.status().isSuccess())
    {
      stl.addContent(STLLevel.DEBUG, ctx);
      stl.commitCatched();
      return Optional.of(LogEntry.debug("\n:Duration:" + duration + "(in msec " + (duration / 1000000) + ")"
        + "\n:REQUEST:"
        + sb.toString() + "\n:RESPONSE :" + sbresp.toString() + ":\ntime:" + requestTime));
    }
    else
    {
      stl.addContent(STLLevel.ERROR, ctx);
      stl.commitCatched();
      return Optional.empty();
    }
  }

  /**
   * Fills sb with the request body and sbresp with the response body, blocking the calling thread
   * until each has been read. Read failures are written into the text instead of thrown.
   */
  private void getEntityInfo(HttpRequest request, HttpResponse response, StringBuilder sb, StringBuilder sbresp)
  {
    // READ THE REQUEST BODY
    RequestEntity entity = request.entity();

    // The 3-second limit becomes 3000 ms for toStrict. The request was already made strict by
    // routes(), so this normally completes at once.
    CompletionStage<HttpEntity.Strict> strictEntity = entity.toStrict(
      FiniteDuration.create(3, TimeUnit.SECONDS).toMillis(), materializer);

    // All chunks are folded into one ByteString before decoding, so a multi-byte UTF-8 character
    // split across two chunks still decodes correctly.
    CompletionStage<String> myDataReq =
      strictEntity.thenCompose(strict -> strict.getDataBytes()
        .runFold(ByteString.empty(),
          (bytes, chunk) -> bytes.concat(chunk),
          materializer))
        .thenApply(bytes -> parse(bytes));

    try
    {
      // Masks secret fields before logging. For 'user=a&password=x&code=9', group 1 keeps the
      // start or the '&' and group 2 keeps the name, giving 'user=a&password=***&code=***'.
      sb.append(SECRETS.matcher(myDataReq
        .toCompletableFuture()
        .get())
        .replaceAll("$1$2=***"));
    }
    catch (InterruptedException | ExecutionException e)
    {
      // Writing the error into the text instead of throwing means reading the body for the log
      // never fails the exchange itself.
      sb.append("ERROR!!! " + Utils.stackTraceToString(e));
    }

    // READ THE RESPONSE BODY
    ResponseEntity respEntity = response.entity();
    // The response entity is made strict separately, within the same 3000 ms limit, when it is not
    // strict already.
    CompletionStage<HttpEntity.Strict> strictRespEntity = respEntity.toStrict(
      FiniteDuration.create(3, TimeUnit.SECONDS).toMillis(), materializer);

    CompletionStage<String> myData =
      strictRespEntity.thenCompose(strict -> strict.getDataBytes()
        .runFold(ByteString.empty(),
          (bytes, chunk) -> bytes.concat(chunk),
          materializer))
        .thenApply(bytes -> parse(bytes));

    try
    {
      sbresp.append(myData
        .toCompletableFuture()
        .get());
    }
    catch (InterruptedException | ExecutionException e)
    {
      sbresp.append("ERROR!!! " + Utils.stackTraceToString(e));
    }
  }

  /**
   * Result logger given to logRequestResultOptional by each route group. When it returns an empty
   * Optional, Akka writes no entry.
   */
  BiFunction<HttpRequest, HttpResponse, Optional<LogEntry>> requestMethodAsInfo = (request, response) ->
  {
    Long requestTime = System.nanoTime();
    return printResponseTime(request, response, requestTime);
  };

  /**
   * Rejection logger: rejections A and B produce one INFO entry 'A, B'.
   */
  BiFunction<HttpRequest, List<Rejection>, Optional<LogEntry>> rejectionsAsInfo = (request, rejections) ->
  {
    if(!rejections.isEmpty())
      return Optional.of(LogEntry.create(rejections
        .stream()
        .map(Object::toString)
        .collect(Collectors.joining(", ")), Logging.InfoLevel()));
    // An empty rejection list logs nothing.
    return Optional.empty();
  };

  /**
   * Basic-auth check for the token, token2 and logout routes. The password must equal the secret
   * the authenticator returns for the presented identifier. On a match the identifier becomes the
   * authenticated user. On a mismatch, or with no credentials, the Optional is empty and
   * authenticateBasic rejects the request.
   */
  final Function<Optional<SecurityDirectives.ProvidedCredentials>, Optional<String>> myUserPassAuthenticator =
    credentials ->
      credentials.filter(
        c -> c.verify(authenticator.process(c.identifier())))
        .map(SecurityDirectives.ProvidedCredentials::identifier);

  /**
   * Routes for the WAYF page and the authorize redirect
   */
  private Route createWayf()
  {
    // Handles GET /wayf and GET /redirectAuthorize. Every query parameter here is optional and
    // reaches RouteHelper as an Optional, so RouteHelper deals with any that are absent.
    return
      logRequestResultOptional(requestMethodAsInfo, rejectionsAsInfo,
        () ->
          route(
            path(
              PathMatchers.segment("wayf"),
              () -> parameterOptional("state",
                state ->
                  extractClientIP(remote -> get(() ->
                  {
                    l.debug("Got a WAYF, handling over to routeHelper");
                    return routeHelper.executeWayf(state, remote, httpTimeout, wayfPageHandler);
                  })))),
            path(
              PathMatchers.segment("redirectAuthorize"),
              () -> parameterOptional("code",
                code ->
                  parameterOptional("state",
                    state ->
                      parameterOptional("error",
                        error ->
                          parameterOptional("error_description",
                            errorDescription ->
                              extractClientIP(remote -> get(() ->
                              {
                                l.debug("Got a redirectAuthorize, handling over the routeHelper");
                                return routeHelper.handleRedirectAuthorize(code, state, remote,
                                  error, errorDescription, httpTimeout, wayfPageHandler);
                              })))))))
          ));
  }

  private Route createErrorPage()
  {
    // GET /errorPage serves the classpath resource errorPageRedirect.html.
    return
      logRequestResultOptional(requestMethodAsInfo, rejectionsAsInfo,
        () ->
          path(
            PathMatchers.segment("errorPage"),
            () -> parameterOptional("state",
              state ->
                extractClientIP(
                  remote -> get(() ->
                  {
                    l.debug("Got a ERRORPAGE!");
                    return getFromResource("errorPageRedirect.html");
                  })))
          )
      );
  }

  private Route createIdp()
  {
    // The flag is read each time routes() builds the tree, not per request. When it is off, this
    // group is a bare complete with 404; because it comes last in routes(), it answers every
    // request that no earlier group handled.
    if(WAYFCSConfiguration.getInstance().getConfiguration().getStartInternalIdp())
      return
        logRequestResultOptional(requestMethodAsInfo, rejectionsAsInfo,
          () ->
            pathPrefix("idp", () ->
              route(
                pathSingleSlash(() -> {
                  // /idp/ with a trailing slash answers an empty 200, while /idp without one
                  // serves idp.html.
                  l.debug("Obtained path single slash");
                  return complete(StatusCodes.OK);
                }),
                pathEnd(() ->
                {
                  l.debug("Obtained path end");
                  return getFromResource("idp.html");
                }),
                path(PathMatchers.segment("sample"), () ->
                  getFromResource("sample.html")),
                path(
                  PathMatchers.segment("redirect"),
                  () ->
                    headerValueByName("Authorization",
                      auth -> parameter("data", data ->
                      {
                        // Any method matches this path. It requires an Authorization header and a
                        // data query parameter; without either, the request is rejected.
                        l.debug("I am in the redirect matched for a get, " +
                          "and the value of the auth is {}", auth);
                        return routeHelper.forwardTo(auth, data);
                      }))),
                path(
                  PathMatchers.segment("newuser"), () -> getFromResource("newuser.html")),
                path(
                  PathMatchers.segment("login"),
                  () ->
                    post(() ->
                      formField("username",
                        username ->
                          formField("password",
                            password ->
                              formFieldOptional("client_id",
                                clientId ->
                                  formFieldOptional("response_type",
                                    responseType ->
                                      formFieldOptional("redirect_uri",
                                        redirectUri ->
                                          formField("state",
                                            state -> {
                                              // state is mandatory, while client_id, response_type
                                              // and redirect_uri may be absent. An
                                              // UnsupportedEncodingException is rethrown
                                              // unchecked, so exceptionHandler renders the error
                                              // page.
                                              try
                                              {
                                                return routeHelper.executePatientLogin
                                                  (username, password
                                                    , clientId, responseType, redirectUri, state,
                                                    dispatcher, wayfPageHandler);
                                              }
                                              catch (UnsupportedEncodingException e)
                                              {
                                                throw new IllegalStateException(e);
                                              }
                                            })))))))),
                path(
                  PathMatchers.segment("register"),
                  () ->
                    post(() ->
                      formField("username",
                        username ->
                          formField("password",
                            password ->
                              formField("email",
                                email ->
                                  formField("role",
                                    role ->
                                    {
                                      l.debug("Registering a new patient {}", email);
                                      // All four form fields are required. The reply body is the
                                      // configured address of the WAYF service as plain text.
                                      Utils.registerNewPatient(email,
                                        username, password, role);
                                      return complete(
                                        WAYFCSConfiguration.getInstance()
                                          .getConfiguration().getAddressOfTheWayfService());
                                    })))))))));
    else
      return complete(StatusCodes.NOT_FOUND);
  }

  private Route createWellKnown()
  {
    return
      logRequestResultOptional(requestMethodAsInfo, rejectionsAsInfo,
        () ->
          pathPrefix(
            PathMatchers.segment(".well-known"),
            () ->
              route(
                path(
                  PathMatchers.segment("openid-configuration"),
                  () ->
                    extractClientIP(remote -> get(() ->
                    {
                      l.debug("Got a request for the configurqtion, handling over to");
                      return complete(StatusCodes.INTERNAL_SERVER_ERROR);
                    }))))
          )
      );
  }

  private Route createRoutesWstResponder()
  {
    return logRequestResultOptional(requestMethodAsInfo, rejectionsAsInfo,
                      () ->
                        path(
                          PathMatchers.segment("wst14").slash(PathMatchers.segment("token")),
                          () -> post(() -> complete("ALL GOOD"))));
  }

  private Route createRoutesSamlResponder()
  {
    // GET and POST /saml20/requester share the optional state parameter and the client IP. POST
    // also requires the SAMLResponse and RelayState form fields.
    Route matchResponder =
      logRequestResultOptional(requestMethodAsInfo, rejectionsAsInfo,
                      () ->
                        path(
                          PathMatchers.segment("requester"),
                          () -> parameterOptional("state",
                            state ->
                              extractClientIP(
                                remote ->
                                  route(
                                    get(() -> routeHelper.handleSAMLGet(state, remote, httpTimeout, wayfPageHandler)),
                                    post(() ->
                                      formField("SAMLResponse",
                                        samlResponse ->
                                          formField("RelayState",
                                            relayState ->
                                              routeHelper.handleSAMLPost(state, remote, samlResponse,
                                                httpTimeout, wayfPageHandler))))))))
                      );

    Route matchMdService =
      logRequestResultOptional(requestMethodAsInfo, rejectionsAsInfo,
        () -> path(PathMatchers.segment("mdservice"),
          () ->
            complete(StatusCodes.OK,
              Collections.singletonList(ContentType.create(MediaTypes
                .applicationWithFixedCharset("samlmetadata+xml", HttpCharsets.UTF_8).toContentType())),
              HttpEntities.create("bar"))));

    // mdservice is tried before requester. Both sit under the saml20 prefix but match different
    // segments, so the order does not change the result.
    return
      route(
        route(
          pathPrefix(PathMatchers.segment("saml20"),
            () -> route(matchMdService, matchResponder))));
  }

  private Route createRoutesOAuth2()
  {
    // GET /oidc/authorize requires the response_type and client_id query parameters, and a request
    // missing either is rejected. scope, redirect_uri and state are optional.
    Route matchAuthorize41 =
      logRequestResultOptional(requestMethodAsInfo, rejectionsAsInfo,
      () ->
        path(
          PathMatchers.segment("authorize"),
          () ->
            parameter("response_type",
              responseType ->
                parameter("client_id",
                  clientId ->
                    parameterOptional("scope",
                      scope ->
                        parameterOptional("redirect_uri",
                          redirectUri ->
                            parameterOptional("state",
                              state ->
                                extractClientIP(request -> {
                                  // The encoding error is logged and rethrown unchecked, which
                                  // ends in the HTML error page from exceptionHandler.
                                  try
                                  {
                                    return routeHelper.authorize41(responseType, clientId,
                                      scope, redirectUri, state, request, dispatcher, httpTimeout);
                                  }
                                  catch (UnsupportedEncodingException e)
                                  {
                                    l.error("Error in the authorization message", e);
                                    throw new IllegalStateException("Error on the authorization message: ", e);
                                  }
                                }))))))
        ));
    // POST /oidc/token requires the grant_type and code form fields and Basic authentication in
    // realm OAuth2.0. The authenticated identifier is passed to token41 alongside the optional
    // client_id field.
    Route matchToken41 =
      logRequestResultOptional(requestMethodAsInfo, rejectionsAsInfo,
      () -> path(PathMatchers.segment("token"),
        () ->
          formField("grant_type",
            grantType ->
              formField("code",
                code ->
                  formFieldOptional("redirect_uri",
                    redirectUri ->
                      formFieldOptional("client_id",
                        clientId ->
                          extractClientIP(request ->
                            authenticateBasic("OAuth2.0", myUserPassAuthenticator,
                              username ->
                              {
                                // The username here is the client identifier that passed the Basic
                                // check.
                                l.debug("The username is " + username);
                                return routeHelper.token41(grantType, code, redirectUri,
                                  clientId, username, request, dispatcher, httpTimeout);
                              }
                            ))))))));

    Route matchAuthorize42 =
      logRequestResultOptional(requestMethodAsInfo, rejectionsAsInfo,
        () ->
          path(
            PathMatchers.segment("authorize2"),
            () ->
              parameter("response_type",
                responseType ->
                  parameter("client_id",
                    clientId ->
                      parameterOptional("scope",
                        scope ->
                          parameterOptional("redirect_uri",
                            redirectUri ->
                              parameterOptional("state",
                                state ->
                                  complete("All params are good"))))))
          ));
    Route matchToken43 =
      logRequestResultOptional(requestMethodAsInfo, rejectionsAsInfo,
        () -> path(PathMatchers.segment("token2"),
          () -> formField("grant_type",
            grantType -> formField("username",
              username -> formField("password",
                password -> formField("scope",
                  scope -> authenticateBasic("OAuth2.0", myUserPassAuthenticator,
                    basicAuthnUsername ->
                    {
                      l.debug("The username is " + basicAuthnUsername);
                      return complete("All params are good");
                    })))))));
    // POST /oidc/token3 has no Basic authentication. Only grant_type is required; scope and
    // assertion reach token44 as Optionals.
    Route matchToken44 =
      logRequestResultOptional(requestMethodAsInfo, rejectionsAsInfo,
      () -> path(PathMatchers.segment("token3"),
        () -> formField("grant_type",
          grantType -> formFieldOptional("scope",
            scope -> formFieldOptional("assertion",
              assertion ->
                extractClientIP(request -> {
                  l.debug("The username is " + assertion);
                  return routeHelper.token44(grantType, scope, assertion, request,
                    dispatcher, httpTimeout);
                }))))));
    // POST /oidc/logout requires the token field and takes token_type_hint as optional. The caller
    // must pass the same Basic check as the token route.
    Route matchTokenRevocation =
      logRequestResultOptional(requestMethodAsInfo, rejectionsAsInfo,
      () -> path(PathMatchers.segment("logout"),
        () -> formField("token",
          token -> formFieldOptional("token_type_hint",
            hint ->
              extractClientIP(request -> authenticateBasic("OAuth2.0",myUserPassAuthenticator,
                username ->
                {
                  l.debug("The username is " + username);
                  return routeHelper.revoke(token,hint,username,request,dispatcher,httpTimeout);
                }))))));
    // The method filters sit outside the groups. GET tries authorize and then authorize2; POST
    // tries token, token2, token3 and logout in that order. Each group matches a distinct segment.
    return
      route(route(
        pathPrefix(PathMatchers.segment("oidc"),
        () ->
          route(
            get(() ->
              route(
                matchAuthorize41,
                matchAuthorize42
              ))
            , post(() ->
              route(
                matchToken41,
                matchToken43,
                matchToken44,
                matchTokenRevocation))
          ))));
  }

  /**
   * toStrictEntity reads the whole request body within 3 seconds before any route runs, so both
   * the form-field directives and the request logger can read it. handleExceptions sits inside it,
   * so an exception from any group becomes the error page. Groups are tried in the listed order
   * and the first to complete wins.
   */
  public Route routes()
  {
    FiniteDuration timeout = FiniteDuration.create(3, TimeUnit.SECONDS);
    return toStrictEntity(timeout, () ->
      handleExceptions(exceptionHandler, () ->
      {
        return route(
          createRoutesOAuth2(),
          createRoutesSamlResponder(),
          createRoutesWstResponder(),
          createWayf(),
          createErrorPage(),
          createWellKnown(),
          createIdp()
        );
      }));
  }

  /**
   * Matches every Throwable, so no failure from the routes reaches Akka's default handler.
   */
  final ExceptionHandler exceptionHandler = ExceptionHandler.newBuilder()
    .matchAny(throwable ->
    {
      return handleException(throwable);
    }).build();

  /**
   * Answers with status 420 (ENHANCE_YOUR_CALM) and an HTML page. The message is HTML-encoded, and
   * String.valueOf turns a null message into the text 'null'.
   */
  private Route handleException(Throwable x) throws Exception
  {
    // errorStr is the only variable put in the context, so error.vm can rely on that one name.
    VelocityContext context = new VelocityContext();
    // The page shows the error's message only; its stack trace goes to the log
    context.put("errorStr", "Time: " + LocalDateTime.now() + " Error: "
      + "<pre style=\"color: #000000; font-size: medium; width: 500px; text-align: justify;\">"
      + HTMLEncoder.encodeForHTML(String.valueOf(x.getMessage())) + "</pre>");
    StringWriter writer = new StringWriter();
    // The template is shared by every request that fails, and process() parses it again
    synchronized (template)
    {
      template.process();
      template.merge(context, writer);
    }
    x.printStackTrace();
    return complete(StatusCodes.ENHANCE_YOUR_CALM,
      Collections.singletonList(ContentType.create(ContentTypes.TEXT_HTML_UTF8)),
      HttpEntities.create(ContentTypes.TEXT_HTML_UTF8, writer.toString()));
  }
}
