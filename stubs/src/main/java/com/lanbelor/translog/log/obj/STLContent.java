/*
 * Stand-in for the maker's transaction-log library (translog): the base of a typed content of an
 * entry. A content writes itself as bytes; the entry shows its description and that text.
 */
package com.lanbelor.translog.log.obj;

import com.lanbelor.translog.log.msg.STL;

import java.nio.charset.StandardCharsets;

public abstract class STLContent<T> {
	private final T content;
	private final String description;

	protected STLContent(final T content, final String description) {
		this.content = content;
		this.description = description;
	}

	/** Adds this content to the entry and returns the line it added. */
	public String add(final STL stl, final STLLevel level) {
		final String line = this.description + " [" + getType() + "]: "
				+ new String(write(stl), StandardCharsets.UTF_8);
		stl.addLine(level, line);
		return line;
	}

	public T getContent() {
		return this.content;
	}

	protected abstract byte[] write(STL stl);

	public abstract T read(byte[] bytes);

	public abstract String getType();
}
