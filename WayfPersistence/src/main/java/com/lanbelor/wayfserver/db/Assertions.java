/*
 * Maps one row of the quoted "assertions" table through JPA with Hibernate: a generated string
 * key, a registration timestamp, local and remote token ids, a byte-array column, the user, remote
 * address and IdP name, two expiry timestamps and two one-character type codes. Each field is
 * reached through a plain getter and setter pair with no checks, so any rule on these values lives
 * in the calling code.
 */
package com.lanbelor.wayfserver.db;

import java.io.Serializable;
import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;

import org.hibernate.annotations.GenericGenerator;

/**
 * The escaped double quotes make the table and column names quoted identifiers, so the database
 * keeps their exact case, such as userID and remoteAddress.
 */
@Entity
@Table(name="\"assertions\"")
public class Assertions implements Serializable{
	/**
	 * Changing this value stops earlier serialized instances from deserializing into this class.
	 */
	private static final long serialVersionUID = -989415513758842209L;
	/**
	 * Hibernate's uuid generator fills pk on persist with a 32-character hex string, matching
	 * length=32, so new instances leave it null.
	 */
	@Id
	@GenericGenerator(name = "hibernate-uuid", strategy = "uuid")
	@GeneratedValue(strategy = GenerationType.AUTO, generator = "hibernate-uuid")
	@Column(name = "\"ass_pk\"", length=32)
	private String pk;
	
	@Column(name = "\"dt_reg\"")
	private Timestamp dtReg;
	@Column(name = "\"hstokid\"")
	private byte[] hashAndSaltLocalTokenId;
	@Column(name = "\"remtokid\"", length=32)
	private String remoteTokenId;
	@Column(name = "\"loctokid\"", length=32)
	private String loctokid;
	@Column(name = "\"userID\"")
	private String user;
	/**
	 * length=1 sizes this column for a single-character code, but the entity itself accepts any
	 * string.
	 */
	@Column(name = "\"remtoktype\"", length=1)
	private String remoteTokenType;
	@Column(name = "\"remoteAddress\"")
	private String remoteAddress;
	@Column(name = "\"remoteIdp\"")
	private String remoteIdpName;
	/**
	 * Local and remote token expiry times are stored in separate columns and set separately.
	 */
	@Column(name = "\"dt_exp_local\"")
	private Timestamp dtExpirationLocalToken;
	@Column(name = "\"dt_exp_remote\"")
	private Timestamp dtExpirationRemoteToken;
	@Column(name = "\"localTokType\"", length=1)
	private String localTokenType;

	public String getPk() {
		return pk;
	}
	public void setPk(String pk) {
		this.pk = pk;
	}
	public Timestamp getDtReg() {
		return dtReg;
	}
	public void setDtReg(Timestamp dtReg) {
		this.dtReg = dtReg;
	}
	
	@Lob
	public byte[] getHashAndSaltLocalTokenId() {
		return hashAndSaltLocalTokenId;
	}
	@Lob
	public void setHashAndSaltLocalTokenId(byte[] hashAndSaltLocalTokenId) {
		// Stores the given array reference without copying, so later changes to that array also
		// change this entity's value.
		this.hashAndSaltLocalTokenId = hashAndSaltLocalTokenId;
	}
	public String getRemoteTokenId() {
		return remoteTokenId;
	}
	public void setRemoteTokenId(String remoteTokenId) {
		this.remoteTokenId = remoteTokenId;
	}
	public String getUser() {
		return user;
	}
	public void setUser(String user) {
		this.user = user;
	}
	public String getRemoteTokenType() {
		return remoteTokenType;
	}
	public void setRemoteTokenType(String remoteTokenType) {
		this.remoteTokenType = remoteTokenType;
	}
	public String getRemoteAddress() {
		return remoteAddress;
	}
	public void setRemoteAddress(String remoteAddress) {
		this.remoteAddress = remoteAddress;
	}
	public String getRemoteIdpName() {
		return remoteIdpName;
	}
	public void setRemoteIdpName(String remoteIdpName) {
		this.remoteIdpName = remoteIdpName;
	}
	public Timestamp getDtExpirationLocalToken() {
		return dtExpirationLocalToken;
	}
	public void setDtExpirationLocalToken(Timestamp dtExpirationLocalToken) {
		this.dtExpirationLocalToken = dtExpirationLocalToken;
	}
	public Timestamp getDtExpirationRemoteToken() {
		return dtExpirationRemoteToken;
	}
	public void setDtExpirationRemoteToken(Timestamp dtExpirationRemoteToken) {
		this.dtExpirationRemoteToken = dtExpirationRemoteToken;
	}
	public String getLocalTokenType() {
		return localTokenType;
	}
	public void setLocalTokenType(String localTokenType) {
		this.localTokenType = localTokenType;
	}
	public String getLoctokid() {
		return loctokid;
	}
	public void setLoctokid(String loctokid) {
		this.loctokid = loctokid;
	}
	
}
