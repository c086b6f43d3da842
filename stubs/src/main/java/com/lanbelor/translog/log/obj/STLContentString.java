/* Stand-in for the maker's transaction-log library (translog): a text content of an entry. */
package com.lanbelor.translog.log.obj;

import com.lanbelor.translog.log.msg.STL;

import java.nio.charset.StandardCharsets;

public class STLContentString extends STLContent<String> {
	public STLContentString(final String content, final String description) {
		super(content, description);
	}

	@Override
	protected byte[] write(final STL stl) {
		return String.valueOf(getContent()).getBytes(StandardCharsets.UTF_8);
	}

	@Override
	public String read(final byte[] bytes) {
		return new String(bytes, StandardCharsets.UTF_8);
	}

	@Override
	public String getType() {
		return "String";
	}
}
