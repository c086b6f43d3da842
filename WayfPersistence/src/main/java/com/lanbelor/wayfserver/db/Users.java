/*
 * JPA entity for one account row: each field maps to a quoted column, and the primary key is a
 * 32-character string that Hibernate's "uuid" generator fills in when the row is persisted. The
 * key has no getter or setter, so callers can neither set nor read it. Every other field is plain
 * get/set.
 */
package com.lanbelor.wayfserver.db;

import java.io.Serializable;
import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.GenericGenerator;

/**
 * JPA entity for the "users" table of the internal identity provider. Names are quoted like those
 * of {@link Assertions}. The password is kept only as salt and hash.
 */
@Entity
@Table(name="\"users\"")
public class Users implements Serializable{
	private static final long serialVersionUID = 2093841174125311034L;
	@Id
	@GenericGenerator(name = "hibernate-uuid", strategy = "uuid")
	@GeneratedValue(strategy = GenerationType.AUTO, generator = "hibernate-uuid")
	@Column(name = "\"usr_pk\"", length=32)
	private String pk;

	@Column(name = "\"username\"")
	private String username;
	@Column(name = "\"email\"")
	private String email;
	@Column(name = "\"hashAndSalt\"")
	private byte[] hashAndSalt;
	@Column(name = "\"role\"")
	private String role;
	@Column(name = "\"dt_reg\"")
	private Timestamp dtReg;

	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	/**
	 * Returns the stored array itself, not a copy.
	 */
	public byte[] getHashAndSalt() {
		return hashAndSalt;
	}
	public void setHashAndSalt(byte[] hashAndSalt) {
		this.hashAndSalt = hashAndSalt;
	}
	public String getRole() {
		return role;
	}
	public void setRole(String role) {
		this.role = role;
	}
	public Timestamp getDtReg() {
		return dtReg;
	}
	public void setDtReg(Timestamp dtReg) {
		this.dtReg = dtReg;
	}
}
