/* Stand-in for the maker's security-service library (susi): the cache of one transaction, kept in a map. */
package com.lanbelor.susi.core.service.transaction;

import java.util.HashMap;
import java.util.Map;

public abstract class SusiTransactionDataImpl implements SusiTransactionData {
	private final Map<String, Object> cache = new HashMap<>();

	@Override
	public void storeCachedObject(final String name, final Object object) {
		this.cache.put(name, object);
	}

	@Override
	public Object getCachedObject(final String name) {
		return this.cache.get(name);
	}
}
