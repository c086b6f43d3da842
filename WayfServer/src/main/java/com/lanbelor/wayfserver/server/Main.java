package com.lanbelor.wayfserver.server;

import akka.NotUsed;
import akka.actor.ActorRef;
import akka.actor.ActorSystem;
import akka.actor.OneForOneStrategy;
import akka.actor.Props;
import akka.actor.SupervisorStrategy;
import akka.event.Logging;
import akka.event.LoggingAdapter;
import akka.http.javadsl.ConnectHttp;
import akka.http.javadsl.ConnectionContext;
import akka.http.javadsl.Http;
import akka.http.javadsl.HttpsConnectionContext;
import akka.http.javadsl.ServerBinding;
import akka.http.javadsl.model.HttpRequest;
import akka.http.javadsl.model.HttpResponse;
import akka.http.javadsl.server.Route;
import akka.japi.pf.DeciderBuilder;
import akka.pattern.Backoff;
import akka.pattern.BackoffSupervisor;
import akka.stream.ActorMaterializer;
import akka.stream.javadsl.Flow;

import com.lanbelor.config.interfaces.security.SSLConfigType;
import com.lanbelor.wayfconfiguration.cs.WAYFCSConfiguration;
import com.lanbelor.wayfconfiguration.cs.interfaces.WAYFCSConfigurationInterface;
import com.lanbelor.wayfserver.Utils;
import com.lanbelor.wayfserver.actors.Dispatcher;
import com.lanbelor.wayfserver.actors.WayfPageHandler;
import com.lanbelor.wayfserver.route.WAYFRoutes;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigException;
import com.typesafe.config.ConfigFactory;

import java.io.File;
import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import org.opensaml.core.config.InitializationException;
import org.opensaml.core.config.InitializationService;

import scala.concurrent.duration.FiniteDuration;

/**
 * The main entry point.
 * 
 */
public class Main {

	private static final String LOG_INSTANCE = "Main";
	private final LoggingAdapter l;
	private ActorSystem system;
	/**
	 * Volatile so the double-checked locking in getInstance hands other threads a fully
	 * constructed instance.
	 */
	private static volatile Main instance;
	private final WAYFRoutes wayfRoutes;
	private CompletionStage<ServerBinding> binding;
	private CompletionStage<ServerBinding> httpsBinding;
	private String stlContextID = UUID.randomUUID().toString();

	/**
	 * Akka restarts any failing child, at most 10 times within one minute; past that limit the
	 * child is stopped instead.
	 */
	FiniteDuration withinTimeRange = new FiniteDuration(1, TimeUnit.MINUTES);
	OneForOneStrategy strategy = new OneForOneStrategy(10, withinTimeRange, DeciderBuilder.matchAny((Throwable t) -> {
		Utils.logError("Supervisor", "Got an error in actor " + t.getMessage() + " caused by " + t.getCause(), t);
		t.printStackTrace();
		return SupervisorStrategy.restart();
	}).build());

	/**
	 * Constructor.
	 */
	public Main(final boolean isMain) {

		File file = null;

		// Read the local configuration (QA)
		if (isMain) {
			// When started from main(), the configuration is read from the test resources,
			// relative to the working directory.
			file = new File("src/test/resources/", "application.conf");
		} else {
			// Now load the variable file
			String spiritCfg = System.getenv("sJBOSS1_SpiritCfg");
			// With the variable unset, the path starts at the filesystem root, e.g.
			// /spiritCfg/cs/wayf/wayf-akka.conf.
			if (spiritCfg == null) {
				spiritCfg = "";
			}
			final String CONFIGURATION_FILE = spiritCfg + "/spiritCfg/cs/wayf/wayf-akka.conf";

			// Now verify if the app can read the file
			file = new File(CONFIGURATION_FILE);
			// Fail before the actor system exists, so nothing has been started that would need
			// shutting down.
			if (!file.exists()) {
				throw new IllegalArgumentException("The configuration file " + file.getAbsolutePath()
						+ " does not exist, exiting");
			}
		}

		// Ok read the file
		Config conf = null;
		try {
			System.out.println("****** WAYF: reading configuration file from " + file.getAbsolutePath());
			// parseFile reads only this file; ConfigFactory.load below layers it over the
			// reference defaults and resolves substitutions.
			conf = ConfigFactory.parseFile(file);
		} catch (final ConfigException e) {
			System.err.println("Unable to read the configuration file from " + file.getAbsolutePath());
			e.printStackTrace();
			throw new IllegalStateException(e);
		}

		this.system = ActorSystem.create("WAYF", ConfigFactory.load(conf));

		this.l = Logging.getLogger(this.system, this);

		this.l.debug("Bootstrapping the WAYF system");

		try {

			this.l.debug("Starting the OpenSAML Initialization Service");
			// OpenSAML is initialized before any actor or route exists, so nothing builds SAML
			// objects before it is ready.
			InitializationService.initialize();

		} catch (final InitializationException e) {
			final String errStr = Utils.stackTraceToString(e);
			this.l.error("Unable to initialize SAML " + errStr);
			this.system.terminate();
			throw new IllegalStateException("Unable to initialize saml ", e);
		}

		this.l.debug("Starting the dispatcher actor");

		final Props dispatcherProps = Dispatcher.props();
		// start the actors and save the actor refs

		// Backoff delays double from 3 s and are capped at 30 s (3, 6, 12, 24, 30), each with up
		// to 20% random extra.
		final FiniteDuration minBackoff = new FiniteDuration(3, TimeUnit.SECONDS);
		final FiniteDuration maxBackoff = new FiniteDuration(30, TimeUnit.SECONDS);

		// Each actor runs once, under two supervisors: the inner one (onFailure) restarts it after the
		// backoff when it throws, the outer one (onStop) restarts the inner one whenever it stops.
		// A supervisor forwards every other message to its child with its sender, so the routes and
		// the page handler use the supervisors' refs.
		final Props supervisorPropsOnFAILURE = BackoffSupervisor.props(Backoff
				.onFailure(dispatcherProps, "DISPATCHER", minBackoff, maxBackoff, 0.2)
				.withSupervisorStrategy(this.strategy));
		final Props supervisorPropsOnSTOP = BackoffSupervisor.props(Backoff
				.onStop(supervisorPropsOnFAILURE, "dispatcherSupervisorOnFailure", minBackoff, maxBackoff, 0.2)
				.withSupervisorStrategy(this.strategy));
		final ActorRef dispatcher = this.system.actorOf(supervisorPropsOnSTOP, "dispatcherSupervisor");

		this.l.debug("Started dispatcher supervisor {}", dispatcher);

		this.l.debug("Starting the WAYF page handler actor");

		// Now create the WAYF page handler actor
		final Props wayfPageHandlerProps = WayfPageHandler.props(dispatcher);
		// The page handler is given the dispatcher ref, so the dispatcher must be created first.
		final Props supervisorWPHPropsOnFAILURE = BackoffSupervisor
				.props(Backoff.onFailure(wayfPageHandlerProps, "WAYF_PAGE_HANDLER", minBackoff, maxBackoff, 0.2)
						.withSupervisorStrategy(this.strategy));
		final Props supervisorWPHPropsOnSTOP = BackoffSupervisor
				.props(Backoff.onStop(supervisorWPHPropsOnFAILURE, "wphSupervisorOnFailure", minBackoff, maxBackoff, 0.2)
						.withSupervisorStrategy(this.strategy));
		final ActorRef wayfPageHandler = this.system.actorOf(supervisorWPHPropsOnSTOP, "wphSupervisor");

		this.l.debug("Started WPH supervisor {}", wayfPageHandler);

		// Now create the route data structures

		this.wayfRoutes = new WAYFRoutes(this.system, dispatcher, wayfPageHandler);
	}

	/**
	 * Lazily builds the production instance from the environment-based configuration; the second
	 * null check under the lock keeps it to one instance.
	 */
	public static Main getInstance() {

		if (Main.instance == null) {
			synchronized (Main.class) {
				if (Main.instance == null) {
					Main.instance = new Main(false);
				}
			}
		}

		return Main.instance;
	}

	public void processMain() throws IOException {
		this.l.info("Starting the HTTP listener");
		bindHttpAndHttps();

		this.l.debug("Press RETURN to stop (only if started via commandline)");
		// Blocks until a byte arrives on standard input, then unbinds and shuts down.
		System.in.read();

		// Termination is chained after both unbinds complete, so the ports are released before the
		// actor system stops.
		unbind(this.binding).thenCombine(unbind(this.httpsBinding), (http, https) -> https) // trigger unbinding from the ports
				.thenAccept(unbound -> this.system.terminate()); // and shutdown
		// when done

	}

	// Helper function that binds both HTTP and HTTPS

	private void bindHttpAndHttps() {

		final Http http = Http.get(this.system);

		this.l.debug("Starting the actor materializer");
		final ActorMaterializer materializer = ActorMaterializer.create(this.system);

		// One flow serves both listeners, so HTTP and HTTPS expose the same routes.
		final Flow<HttpRequest, HttpResponse, NotUsed> routeFlow = createRoute().flow(this.system, materializer);

		final WAYFCSConfigurationInterface conf = WAYFCSConfiguration.getInstance().getConfiguration();

		// Plain HTTP is bound only when a non-SSL endpoint is configured; HTTPS is always
		// attempted.
		if (conf.getTCPEndpointNONSSL() != null) {
			this.l.debug("Running HTTP server");
			this.binding = http.bindAndHandle(routeFlow, ConnectHttp.toHost(conf.getTCPEndpointNONSSL().host(),
					Integer.valueOf(conf.getTCPEndpointNONSSL().port())), materializer);

			this.l.debug("The WAYF is online at HTTP " + conf.getTCPEndpointNONSSL().host() + ":"
					+ conf.getTCPEndpointNONSSL().port());
		}

		this.l.debug("Running HTTPS server");

		HttpsConnectionContext https = null;
		try {
			https = useHttps(conf);
			// Setting the default server context makes the following bind use TLS.
			http.setDefaultServerHttpContext(https);

			this.httpsBinding = http.bindAndHandle(routeFlow,
					ConnectHttp.toHost(conf.getTCPEndpoint().host(), Integer.valueOf(conf.getTCPEndpoint().port())),
					materializer);

			this.l.debug(
					"The WAYF is also online at HTTPS: " + conf.getTCPEndpoint().host() + ":" + conf.getTCPEndpoint()
							.port());
		} catch (final Exception e) {
			// Errors raised while setting up TLS are logged and not rethrown, so an HTTP listener
			// already bound keeps running.
			final String error = Utils.stackTraceToString(e);
			this.l.error("Unable to start HTTPS!  " + error);
		}

	}

	/**
	 * The start process.
	 * 
	 * @throws IOException
	 */
	public void process() throws IOException {

		bindHttpAndHttps();
		// Unlike processMain, this returns after input without unbinding; stop() does that.
		System.in.read();
	}

	public void stop() {
		this.l.info("Stopping the system");

		unbind(this.binding).thenCombine(unbind(this.httpsBinding), (http, https) -> https) // trigger unbinding from the ports
				.thenAccept(unbound -> this.system.terminate()); // and shutdown
		// when done
	}

	/**
	 * Unbinds a listener; a listener that is not configured counts as unbound.
	 */
	private static CompletionStage<?> unbind(final CompletionStage<ServerBinding> binding) {
		return binding == null ? CompletableFuture.completedFuture(null) : binding.thenCompose(b -> b.unbind());
	}

	/**
	 * Returns the routes.
	 * 
	 * @return
	 */
	public Route createRoute() {
		return this.wayfRoutes.routes();
	}

	/**
	 * Sets up the TLS listener by using the relevant certificates ...
	 * 
	 * @param conf
	 * @return
	 * @throws Exception
	 */
	public static HttpsConnectionContext useHttps(final WAYFCSConfigurationInterface conf) throws Exception {

		HttpsConnectionContext https = null;
		try {

			// The configured name goes straight to SSLContext.getInstance, so it must be a
			// protocol the JVM provider knows, e.g. TLSv1.2.
			final String tlsVersion = conf.getTCPEndpoint().sslConfig(SSLConfigType.Server).tlsVersion();

			final SSLContext sslContext = SSLContext.getInstance(tlsVersion);
			// Key and trust managers both use the SunX509 algorithm.
			sslContext.init(conf.getTCPEndpoint().sslConfig(SSLConfigType.Server).keyStore()
					.createKeyManagers("SunX509"),
					conf.getTCPEndpoint().sslConfig(SSLConfigType.Server).trustStore().createTrustManagers("SunX509"),
					new java.security.SecureRandom());

			https = ConnectionContext.https(sslContext);
		} catch (final IOException e) {
			// Only IOException is wrapped; other checked exceptions propagate as declared.
			throw new IllegalStateException(e);
		}
		return https;
	}

	/**
	 * Main entry point.
	 * @throws IOException 
	 * 
	 * @param args
	 */
	public static void main(final String[] args) throws IOException {
		// true selects the test configuration file.
		final Main main = new Main(true);
		main.processMain();
	}
}
