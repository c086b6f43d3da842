/*
 * Lazily builds one shared JPA EntityManagerFactory for the WAYF persistence unit from JDBC
 * connection settings, with Hibernate as provider, and closes it on shutdown so that the next
 * request builds a fresh one.
 */
package com.lanbelor.wayfserver.db;

import java.util.HashMap;

import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

public class JPAUtil
{
	private static final String PERSISTENCE_UNIT_NAME = "WAYF";
	private static EntityManagerFactory factory;
	
	public static EntityManagerFactory getEntityManagerFactory(
			final String driver,
			final String url,
			final String user,
			final String password
			) 
	{
		// Settings take effect only on the first call after start or shutdown; later calls return
		// the cached factory whatever arguments they pass.
		if(factory == null)
		{
			HashMap<String, String> prop = new HashMap<>();
			prop.put("javax.persistence.jdbc.driver", driver);
			prop.put("javax.persistence.jdbc.url", url);
			prop.put("javax.persistence.jdbc.user", user);
			prop.put("javax.persistence.jdbc.password", password);
			prop.put("provider", "org.hibernate.jpa.HibernatePersistenceProvider");
			
			factory = Persistence.createEntityManagerFactory(PERSISTENCE_UNIT_NAME, prop);
		}
		
		return factory;
	}
	
	public static void shutdown()
	{
		if(factory != null)
		{
			factory.close();
			factory = null;
		}
	}
}
