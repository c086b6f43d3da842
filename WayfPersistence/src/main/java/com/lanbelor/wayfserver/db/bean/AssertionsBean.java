/*
 * Stores and reads rows of the Assertions entity. insert and the readers convert TokenType to a
 * one-letter column code and back through extractTokenType and toEnum, so the two mappings must
 * stay in step. Each reader commits its query first, then copies each row into an AssertionInfo,
 * and returns Optional.empty() when no row matches. deleteExpiredTokens removes rows by the remote
 * token's expiry time.
 */
package com.lanbelor.wayfserver.db.bean;

import com.lanbelor.wayfserver.db.Assertions;
import com.lanbelor.wayfserver.db.interfaces.AssertionsInterface;
import com.lanbelor.wayfserver.db.interfaces.TokenType;

import java.sql.Timestamp;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;

import javax.annotation.Resource;
import javax.ejb.EJB;
import javax.ejb.Stateless;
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

/**
 * Uses bean-managed transactions. Each method begins and commits its own UserTransaction and
 * creates its own EntityManager from the "WAYF" unit, which it closes when it ends.
 */
@Stateless
@EJB(name = "java:global/wayf/assertions", beanInterface = AssertionsInterface.class)
@TransactionManagement(TransactionManagementType.BEAN)
public class AssertionsBean 
	implements AssertionsInterface {
	
	/**
	 * Both fields are set by the container after construction; if one is missing, the methods
	 * other than insert fail with NullPointerException.
	 */
	@PersistenceUnit(unitName = "WAYF")
	private EntityManagerFactory factory;
	
	@Resource
   	private UserTransaction utx;
	
	/**
	 * The entity is built before the transaction starts. An unknown TokenType therefore fails with
	 * IllegalArgumentException, and a null one fails with NullPointerException, before anything
	 * opens. Only this method checks that factory and utx were injected.
	 */
	@Override
	public void insert(Timestamp dtReg, byte[] hashAndSaltLocalToken, String remoteTokenId, String user, TokenType remoteTokenType,
						String remoteAddress, String remoteIdp, Timestamp dtExpLocal, Timestamp dtExpRemote, TokenType localTokenType,
						String localTokenId) {
		Assertions a = new Assertions();
		a.setDtReg(dtReg);
		a.setHashAndSaltLocalTokenId(hashAndSaltLocalToken);
		a.setRemoteTokenId(remoteTokenId);
		a.setUser(user);
		a.setRemoteTokenType(this.extractTokenType(remoteTokenType));
		a.setRemoteAddress(remoteAddress);
		a.setRemoteIdpName(remoteIdp);
		a.setDtExpirationLocalToken(dtExpLocal);
		a.setDtExpirationRemoteToken(dtExpRemote);
		a.setLocalTokenType(this.extractTokenType(localTokenType));
		a.setLoctokid(localTokenId);
		
		if (this.factory == null) {
			throw new IllegalStateException("No factory can be found, the EMF has not been injected");
		}
		if (this.utx == null) {
			throw new IllegalStateException("No transaction manager can be found, it has not been injected");
		}
		
		EntityManager manager = this.factory.createEntityManager();
		try {
			this.utx.begin();
			// An EntityManager created from the factory is not enlisted in the JTA transaction
			// begun above until it joins explicitly.
			manager.joinTransaction();
			manager.persist(a);
			// Writes the row while the transaction is still open.
			manager.flush();
			this.utx.commit();
		}
		catch (IllegalStateException | SecurityException | NotSupportedException | SystemException | HeuristicMixedException |
				HeuristicRollbackException | RollbackException e) {
			// Wraps only the transaction failures named above; a PersistenceException from persist
			// or flush is not in the list and leaves the method unwrapped.
			throw new IllegalStateException("Unable to store the assertion", e);
		}
		finally {
			manager.close();
		}
	}

	// Maps a token type to its single-letter database code
	private String extractTokenType(TokenType tokenType) {
		// Example: TokenType.SAML2 fails the first two tests and becomes "t", and toEnum maps "t"
		// back to SAML2.
		if (tokenType.equals(TokenType.JWT)) {
			return "j";
		}
		else if (tokenType.equals(TokenType.SAML1)) {
			return "s";
		}
		else if (tokenType.equals(TokenType.SAML2)) {
			return "t";
		}
		throw new IllegalArgumentException("Invalid Token Type received");
	}

	@Override
	public int deleteExpiredTokens() {
		EntityManager manager = this.factory.createEntityManager();
		try {
			this.utx.begin();
			manager.joinTransaction();
			// Bulk delete: every row whose remote-token expiry is at or before now is removed, so
			// a token expiring exactly at this instant goes too.
			Query query = manager.createQuery("delete from Assertions A WHERE A.dtExpirationRemoteToken <= :dtExpirationRemoteToken");
			// Now is read from this JVM's clock, not the database's.
			query.setParameter("dtExpirationRemoteToken", new Date());
			// Returns the number of rows deleted, 0 when none had expired. A bulk update bypasses
			// the persistence context, which does no harm here because the manager is new and
			// holds no entities.
			int howMuchDeleted = query.executeUpdate();
			
			this.utx.commit();
			return howMuchDeleted;
		}
		catch (NotSupportedException | SystemException | IllegalStateException | SecurityException | HeuristicMixedException |
				HeuristicRollbackException | RollbackException e) {
			throw new IllegalStateException(e);
		}
		finally {
			manager.close();
		}
		
	}

	@Override
	public Optional<AssertionInfo> getAssertionForAssertionId(String assId) {
		EntityManager manager = this.factory.createEntityManager();
		try {
			this.utx.begin();
			manager.joinTransaction();
			// Hibernate-style query with the select clause left out; plain JPQL would need "SELECT
			// A".
			Query query = manager.createQuery("FROM Assertions A WHERE A.loctokid = :loctokid");
			query.setParameter("loctokid", assId);
			List list = query.getResultList();
			// Committing before the mapping means a failure while copying the row can't undo
			// anything, because the read has already finished.
			this.utx.commit();
			
			if (list == null || list.isEmpty()) {
				return Optional.empty();
			}
			// Only the first match is used; with no ORDER BY, the database decides which row that
			// is when several share the id.
			Assertions a = (Assertions)list.get(0);
			System.out.println("ADDING " + a.getUser());
			// The id itself is not copied into the result; the caller already holds it.
			AssertionInfo info = new AssertionInfo();
			info.dtExpLocal = a.getDtExpirationLocalToken();
			info.dtExpRemote = a.getDtExpirationRemoteToken();
			info.dtReg = a.getDtReg();
			info.hashAndSaltLocalToken = a.getHashAndSaltLocalTokenId();
			info.localTokenType = this.toEnum(a.getLocalTokenType());
			info.remoteAddress = a.getRemoteAddress();
			info.remoteIdp = a.getRemoteIdpName();
			info.user = a.getUser();
			info.remoteTokenType = this.toEnum(a.getRemoteTokenType());
			return Optional.of(info);
		}
		catch(Exception e) {
			throw new IllegalStateException("Unable to get the assertion for the id " + assId, e);
		}
		finally {
			manager.close();
		}
	}
	
	@Override
	public Optional<LinkedList<AssertionInfo>> getAssertionsAvailableForTheUserId(String userId) {
		EntityManager manager = this.factory.createEntityManager();
		try {
			this.utx.begin();
			manager.joinTransaction();
			Query query = manager.createQuery("FROM Assertions A WHERE A.user = :userId");
			query.setParameter("userId", userId);
			List list = query.getResultList();
			this.utx.commit();
			// Allocated before the empty check, but an empty result still returns
			// Optional.empty(), never an empty list.
			LinkedList<AssertionInfo> listAi = new LinkedList<AssertionInfo>();
			
			if (list == null || list.isEmpty()) {
				return Optional.empty();
			}
			
			int size = list.size();
			// Rows keep the order the query returned them in, which has no ORDER BY; each row
			// becomes its own AssertionInfo.
			for(int i = 0; i < size; i++) {
				Assertions a = (Assertions)list.get(i);
				System.out.println("ADDING " + a.getUser());
				AssertionInfo info = new AssertionInfo();
				info.dtExpLocal = a.getDtExpirationLocalToken();
				info.dtExpRemote = a.getDtExpirationRemoteToken();
				info.dtReg = a.getDtReg();
				info.hashAndSaltLocalToken = a.getHashAndSaltLocalTokenId();
				info.localTokenType = this.toEnum(a.getLocalTokenType());
				info.remoteAddress = a.getRemoteAddress();
				info.remoteIdp = a.getRemoteIdpName();
				info.user = a.getUser();
				info.remoteTokenType = this.toEnum(a.getRemoteTokenType());
				listAi.add(info);
			}

			return Optional.of(listAi);
			
		}
		catch (NotSupportedException | SystemException | IllegalStateException | SecurityException | HeuristicMixedException |
				HeuristicRollbackException | RollbackException e) {
			// IllegalStateException is in the list, so a bad token code from toEnum is rewrapped
			// here as well.
			throw new IllegalStateException("Unable to get the Assertion ", e);
		}
		finally {
			manager.close();
		}
	}
	
	@Override
	public Optional<AssertionInfo> getAssertion(byte[] hashAndSaltLocalToken) {
		
			EntityManager manager = this.factory.createEntityManager();
			try {
				this.utx.begin();
				manager.joinTransaction();
				// Matches the stored hash-and-salt bytes exactly, because the database compares
				// the column with the given array.
				Query query = manager.createQuery("FROM Assertions A WHERE A.hashAndSaltLocalTokenId = :hstokid");
				query.setParameter("hstokid", hashAndSaltLocalToken);
				List list = query.getResultList();
				this.utx.commit();
				if (list == null || list.isEmpty()) {
					return Optional.empty();
				}
				// More than one row for one hash is treated as corrupt data. The exception is
				// raised inside the try, so the catch rewraps it as "Unable to get the Assertion".
				if (list.size() != 1) {
					throw new IllegalStateException("Invalid count of assertions!!! This is a SEVERE error! ");
				}
				
				// Reached only when exactly one row matched.
				Assertions a = (Assertions)list.get(0);
				AssertionInfo info = new AssertionInfo();
				info.dtExpLocal = a.getDtExpirationLocalToken();
				info.dtExpRemote = a.getDtExpirationRemoteToken();
				info.dtReg = a.getDtReg();
				info.hashAndSaltLocalToken = a.getHashAndSaltLocalTokenId();
				info.localTokenType = this.toEnum(a.getLocalTokenType());
				info.remoteAddress = a.getRemoteAddress();
				info.remoteIdp = a.getRemoteIdpName();
				info.user = a.getUser();
				info.remoteTokenType = this.toEnum(a.getRemoteTokenType());
				return Optional.of(info);
			}
			catch (NotSupportedException | SystemException | IllegalStateException | SecurityException | HeuristicMixedException |
					HeuristicRollbackException | RollbackException e) {
				throw new IllegalStateException("Unable to get the Assertion ", e);
			}
			finally {
				manager.close();
			}
	}
	
	// Maps a single-letter database code back to its token type
	private TokenType toEnum(String tokenType) {
		// Trimming lets a code padded with spaces, such as one from a fixed-width column, still
		// match: "t  " gives SAML2. A null code fails with NullPointerException.
		if (tokenType.trim().equals("j")) {
			return TokenType.JWT;
		}
		else if (tokenType.trim().equals("s")) {
			return TokenType.SAML1;
		}
		else if (tokenType.trim().equals("t")){
			return TokenType.SAML2;
		}		
		else {
			// The bars around the value make any stray whitespace visible in the message.
			throw new IllegalStateException("Invalid string obtained from DB for TokenType: |" + tokenType + "|");
		}
	}
}
