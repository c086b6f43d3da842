/* Stand-in for the maker's security-service library (susi): the named objects cached for one transaction. */
package com.lanbelor.susi.core.service.transaction;

public interface SusiTransactionData {
	void storeCachedObject(String name, Object object);

	Object getCachedObject(String name);
}
