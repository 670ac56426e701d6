package com.jalralio.jdbc;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import com.jalralio.standin.StandInDatabase;

/** Test helper: the driver's URL prefix, and stand-in databases started once per test run. */
final class StandIn {

	/** The URL prefix FBJURL accepts, taken from the driver itself. */
	static final String PREFIX = prefix();

	private static final Map<String, StandInDatabase> DATABASES = new HashMap<>();

	private static String prefix() {
		try {
			Method m = FBJURL.class.getDeclaredMethod("getProtocol");
			m.setAccessible(true);
			return (String) m.invoke(new FBJURL((String) null));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Starts (once) the stand-in database of that name and returns it. */
	static synchronized StandInDatabase database(String name, boolean secure) throws Exception {
		StandInDatabase db = DATABASES.get(name);
		if (db == null) {
			db = new StandInDatabase(name);
			db.start(secure);
			DATABASES.put(name, db);
		}
		return db;
	}

	/** A host:port URL of a plain stand-in database, with the options appended. */
	static String url(String name, String options) throws Exception {
		return PREFIX + "localhost:" + database(name, false).getPort() + options;
	}
}
