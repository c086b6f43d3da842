/*
 * Defines the storage contract for assertion records, each tying a hashed and salted local token
 * to a remote token, user, remote address, identity provider, and separate local and remote expiry
 * times, with a nested record type that lookups return.
 */
package com.lanbelor.wayfserver.db.interfaces;

import java.sql.Timestamp;
import java.util.LinkedList;
import java.util.Optional;

public interface AssertionsInterface {

    /**
     * Plain holder with public mutable fields and no validation.
     */
    public static class AssertionInfo{
        public Timestamp dtReg;
        public byte[] hashAndSaltLocalToken;
        public String remoteTokenId;
        public String user;
        public TokenType remoteTokenType;

        public String remoteAddress;
        public String remoteIdp;
        public Timestamp dtExpLocal;
        public Timestamp dtExpRemote;
        public TokenType localTokenType;
    }

    void insert(Timestamp dtReg, byte[] hashAndSaltLocalToken, String remoteTokenId, String user, TokenType remoteTokenType, String remoteAddress, String remoteIdp, Timestamp dtExpLocal, Timestamp dtExpRemote, TokenType localTokenType, String localTokenId);

    /**
     * Looks up one record by the hashed, salted local token bytes.
     */
    Optional<AssertionInfo> getAssertion(byte[] hashAndSaltLocalToken);

    int deleteExpiredTokens();

    /**
     * Both the result and its list are optional.
     */
    Optional<LinkedList<AssertionInfo>> getAssertionsAvailableForTheUserId(String user);

    Optional<AssertionInfo> getAssertionForAssertionId(String assertionIdSmallBase64);
}
