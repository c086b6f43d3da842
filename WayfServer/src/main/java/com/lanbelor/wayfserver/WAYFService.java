/*
 * Runs the Main singleton's process() when the container eagerly creates this singleton bean at
 * startup, and its stop() when the bean is destroyed, printing a banner before each call. Both
 * callbacks declare Exception, so a failure in either call propagates to the container.
 */
package com.lanbelor.wayfserver;

import com.lanbelor.wayfserver.server.Main;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.ejb.Singleton;
import javax.ejb.Startup;

/**
 * This bean starts the server on deployment and stops it when the bean is destroyed.
 */
@Singleton
@Startup
public class WAYFService {
	@PostConstruct
	public void startWayf() throws Exception {
		System.out.println("**************************************************");
		System.out.println("  Starting a Where-Are-You-From (WAYF) Service   *");
		System.out.println("**************************************************");				
		Main.getInstance().process();
	}
	
	@PreDestroy
	public void stopWayf() throws Exception {
		System.out.println("**************************************************");
		System.out.println("  Stopping a Where-Are-You-From (WAYF) Service   *");
		System.out.println("**************************************************");				
		Main.getInstance().stop();
	}
}
