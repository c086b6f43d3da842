/*
 * Stand-in for the maker's transaction-log library (translog): one log entry. Contents and
 * exceptions are collected as lines and handed to publish() when the entry is committed.
 */
package com.lanbelor.translog.log.msg;

import com.lanbelor.translog.log.obj.STLLevel;

public abstract class STL {
	private final StringBuilder lines = new StringBuilder();
	private STLLevel level = STLLevel.DEBUG;

	/** Adds one line to the entry; the entry's level is the highest level added. */
	public void addLine(final STLLevel lineLevel, final String text) {
		if (lineLevel.ordinal() > this.level.ordinal()) {
			this.level = lineLevel;
		}
		this.lines.append(System.lineSeparator()).append(lineLevel).append(' ').append(text);
	}

	/** Publishes the collected lines and starts a new, empty entry. */
	public void commit() {
		publish(this.level, this.lines.toString());
		this.lines.setLength(0);
		this.level = STLLevel.DEBUG;
	}

	protected abstract void publish(STLLevel entryLevel, String text);
}
