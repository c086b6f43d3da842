/*
 * Stores and looks up user accounts through an injected factory for the WAYF unit, with
 * transactions managed by hand. Each method creates its own EntityManager, begins a
 * UserTransaction, joins the manager to it, does its work, commits, and closes the manager in
 * finally. Transaction and persistence failures are rethrown as IllegalStateException with the
 * cause attached.
 */
package com.lanbelor.wayfserver.db.bean;

import com.lanbelor.wayfserver.db.Users;
import com.lanbelor.wayfserver.db.interfaces.UsersInterface;

import java.sql.Timestamp;
import java.util.List;
import java.util.Optional;

import javax.annotation.Resource;
import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.ejb.TransactionManagement;
import javax.ejb.TransactionManagementType;
import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.PersistenceUnit;
import javax.persistence.Query;
import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

@Stateless
@EJB(
		name = "java:global/wayf/users",
		beanInterface = UsersInterface.class
		)
@TransactionManagement(TransactionManagementType.BEAN)
public class UsersBean implements UsersInterface
{
	@PersistenceUnit(unitName = "WAYF")
	private EntityManagerFactory factory;
	
	/**
	 * Injected by the container because the class uses bean-managed transactions; both methods
	 * begin and commit through it.
	 */
	@Resource
    private UserTransaction utx;

	@Override
	@TransactionAttribute(value = TransactionAttributeType.REQUIRES_NEW)
	public void insert(
			String username, 
			String email,
			byte[] hashAndSalt, 
			String role, 
			Timestamp dtReg
			)
	{
		Users u = new Users();
		
		u.setDtReg(dtReg);
		u.setRole(role);
		u.setEmail(email);
		u.setHashAndSalt(hashAndSalt);
		u.setUsername(username);
		
		// Checked after the entity is filled, so a missing injection fails with a clear message
		// before any manager is created.
		if(factory == null)
		{
			throw new IllegalStateException("No factory can be found, the EMF has not been injected");
		}
		
		if(utx == null)
		{
			throw new IllegalStateException("No transaction manager can be found, it has not been injected");
		}
		
		// The manager joins the transaction begun below, and is closed when the method ends
		final EntityManager em = factory.createEntityManager();
		try
		{
			utx.begin();
			// Joining is needed because the manager was created before the transaction began;
			// without it the persist would not be tied to this commit.
			em.joinTransaction();
			em.persist(u);
			// Flushing forces the insert now, so database errors are raised inside the try and
			// rewrapped below rather than escaping later.
			em.flush();
			utx.commit();
		} 
		catch (IllegalStateException | SecurityException | NotSupportedException |
				SystemException | HeuristicMixedException | 
				HeuristicRollbackException | RollbackException e)
		{
			throw new IllegalStateException("Unable to store the user", e);
		}
		finally
		{
			em.close();
		}
	}

	@Override
	public Optional<UserInfo> getUser(String username, String password)
	{
		final EntityManager em = factory.createEntityManager();
		try
		{
			utx.begin();
			em.joinTransaction();
			Query query = em.createQuery("FROM Users U WHERE U.username = :username");
			query.setParameter("username", username);
			@SuppressWarnings("unchecked")
			List<Users> list = query.getResultList(); 
			utx.commit();
			
			// No match gives an empty Optional; a single match is converted below.
			if(list == null || list.isEmpty())
			{
				return Optional.empty();
			}
			else
			{
				// This exception is caught by the catch below, which includes
				// IllegalStateException, so callers see it wrapped in the "Unable to get the user"
				// message.
				if(list.size() != 1)
				{
					throw new IllegalStateException("Invalid count of users with username " + username);
				}
				else
				{
					Users user = list.get(0);
					// Only the registration date, email, role and stored hash are copied into the
					// returned value object; the entity itself is not handed out.
					UsersInterface.UserInfo info = new UsersInterface.UserInfo();
					info.dtReg = user.getDtReg();
					info.email = user.getEmail();
					info.role = user.getRole();
					info.hashAndSalt = user.getHashAndSalt();
					return Optional.of(info);
				}
			}
		}
		catch (IllegalStateException | SecurityException | HeuristicMixedException | 
				HeuristicRollbackException | RollbackException | SystemException | 
				NotSupportedException e)
		{
			throw new IllegalStateException("Unable to get the user, " + username, e);
		}
		finally
		{
			em.close();
		}
	}
}
