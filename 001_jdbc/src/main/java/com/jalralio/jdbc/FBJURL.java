package com.jalralio.jdbc;

import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Container of JDBC properties and parser for FrontBase connect strings.
 */

final class FBJURL extends java.util.Properties {

	private boolean valid;

	protected FBJURL(String url) throws SQLException {
		valid = true;
		parseURL(url);
	}

	protected FBJURL(String url, Properties properties) throws SQLException {
		valid = true;
		// Caller properties go in first, so any key that the URL also gives overwrites them.
		takeProperties(properties);
		parseURL(url);
	}

	protected FBJURL(Properties properties) throws SQLException {
		valid = true;
		takeProperties(properties);
	}

	protected void close() {
		clear();
	}

	private String getProtocol() {
		return "jdbc:frontbase://";
	}

	private void parseURL(String url) throws SQLException {
		if (url == null
			|| !url.regionMatches(true, 0, getProtocol(), 0,
				getProtocol().length())) {
			valid = false;
			return;
		}

		// With '/' as the delimiter, the empty text between the two slashes is skipped, so the
		// first token is "jdbc:frontbase:".
		StringTokenizer st = new StringTokenizer(url, "/");
		put("url", url);
		put("prefix", st.nextToken());

		if(st.countTokens() < 1) {
			valid = false;
			return;
		}
		
		String token = st.nextToken();
		int index;

		if (token.indexOf(':') != -1 || token.indexOf('@') != -1) {
			// For "srv:20020" the host is "srv" and the port "20020"; this form sets no database
			// key.
			if ((index = token.indexOf(':')) != -1) {
				put("type", "2");
				put("host", token.substring(0, index));
				put("port", token.substring(index + 1));
			} else if ((index = token.indexOf('@')) != -1) {
				int i = 0;
				// Reads db@host tokens one after another: "a@h1/b@h2" gives database0=a, host0=h1,
				// database1=b, host1=h2 and cluster=2. The first token without '@' ends the loop
				// and is stored as a name=value option.
				for (; index != -1; index = token.indexOf('@')) {
					put("database" + i, token.substring(0, index));
					put("host" + i, token.substring(index + 1));
					i++;
					if (!st.hasMoreTokens())
						break;
					token = st.nextToken();

				}
				if (index == -1) {
					int index1;
					if ((index1 = token.indexOf('=')) != -1) {
						put(
							token.substring(0, index1),
							token.substring(index1 + 1));
					}
				}
				put("type", "3");
				put("cluster", String.valueOf(i));
			}
		} else {
			put("type", "1");
			put("host", token);
			if (!st.hasMoreTokens())
				throw new SQLException("Syntax error in URL.");
			put("database", st.nextToken());
		}

		while (st.hasMoreTokens()) {
			try {
				// The "/=" delimiter set stays in force for the nextToken call that follows, so
				// "user=x" gives key "user" and value "x". A name with no value makes nextToken
				// throw, which is reported as a syntax error.
				token = st.nextToken("/=");

				// For tz the delimiters become '=' and the quote, so a zone value may contain '/'.
				if (token.equals("tz"))
					put(token, st.nextToken("='"));
				else
					put(token, st.nextToken());
			} catch (Exception e) {
				throw new SQLException("Syntax error in URL.");
			}
		}

		if (getProperty("isolation") != null)
			put("isolation", parseIsolation(getProperty("isolation")));

		if (getProperty("locking") != null)
			put("locking", getProperty("locking").intern());

		if (getProperty("readOnly") != null)
			put("readOnly", parseAccessMode(getProperty("readOnly")));

		if (getProperty("upasswd") != null)
			put("password", getProperty("upasswd"));
	}

	private String parseIsolation(String isolation) {
		String ret;
		// Any isolation name not listed here falls back to "serializable".
		if (isolation.equalsIgnoreCase("REPEATABLE_READ"))
			ret = "repeatable read";
		else if (isolation.equalsIgnoreCase("READ_UNCOMMITTED"))
			ret = "read uncommitted";
		else if (isolation.equalsIgnoreCase("READ_COMMITTED"))
			ret = "read committed";
		else if (isolation.equalsIgnoreCase("VERSIONED"))
			ret = "versioned";
		else
			ret = "serializable";
		return ret;
	}

	private String parseAccessMode(String readOnly) {
		String ret;
		// Only "true", in any case, selects read only; every other value means read write.
		if (readOnly.equalsIgnoreCase("true"))
			ret = "read only";
		else
			ret = "read write";
		return ret;

	}

	private void takeProperties(Properties properties) {
		if (properties == null)
			return;
		for (Enumeration e = properties.propertyNames(); e.hasMoreElements();) {
			Object key = e.nextElement();
			Object value = properties.get(key);
			// a value kept only in the defaults table is read through getProperty
			if (value == null)
				value = properties.getProperty((String) key);
			put(key, value);
		}
	}
	
	public String getProperty(String key) {
		String res = (String) get(key);

		// An empty string is returned as null, so checks such as getProperty("isolation") != null
		// skip empty options.
		return res == null ? null 
							: res.length() == 0 ? null : res;
	}
	
	protected boolean isValid() {
		return valid;
	}

	protected DriverPropertyInfo[] getPropertyInfo() {
		DriverPropertyInfo[] dpi = new DriverPropertyInfo[size()];
		Enumeration e = propertyNames();

		for (int i = 0; i < dpi.length; i++) {
			Object key = e.nextElement();
			dpi[i] = new DriverPropertyInfo((String) key, getProperty((String)key));
		}
		
		return dpi;
	}
	
	protected void printValues() {
		System.out.println(this);
	}
}
