/*
 * Declares user storage: insert saves a user record with its password hash and salt in one byte
 * array, and getUser returns a UserInfo for an email and password.
 */
package com.lanbelor.wayfserver.db.interfaces;

import java.sql.Timestamp;
import java.util.Optional;

public interface UsersInterface {

	void insert(String name, String email, byte[] hashAndSalt, String user, Timestamp dt);

	/**
	 * Returns a possibly empty Optional rather than null.
	 */
	Optional<UserInfo> getUser(String email, String password);

	class UserInfo {
		public String email;
		public String role;
		public Timestamp dtReg;
		public byte[] hashAndSalt;
	}

}
