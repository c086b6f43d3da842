/*
 * Stand-in for the maker's transaction-log library (translog): an entry of the remote
 * transaction-log service. The stand-in writes each committed entry to the program's log
 * (java.util.logging, logger "translog").
 */
package com.lanbelor.translog.soap;

import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.translog.log.obj.STLContent;
import com.lanbelor.translog.log.obj.STLException;
import com.lanbelor.translog.log.obj.STLLevel;

import java.util.logging.Level;
import java.util.logging.Logger;

public class STLSoap extends STL {
	private static final Logger LOG = Logger.getLogger("translog");
	private static final Level[] LEVELS = { Level.FINE, Level.INFO, Level.WARNING, Level.SEVERE };
	private final String header;

	STLSoap(final String header) {
		this.header = header;
	}

	public void addContent(final STLLevel level, final STLContent<?> content) {
		content.add(this, level);
	}

	public void addException(final STLLevel level, final STLException exception) {
		addLine(level, exception.toString());
	}

	/** Commits the entry; a failure to write it is reported and never thrown. */
	public void commitCatched() {
		try {
			commit();
		} catch (final RuntimeException e) {
			LOG.log(Level.WARNING, "Unable to write a transaction-log entry", e);
		}
	}

	@Override
	protected void publish(final STLLevel entryLevel, final String text) {
		LOG.log(LEVELS[entryLevel.ordinal()], "[" + this.header + "]" + text);
	}
}
