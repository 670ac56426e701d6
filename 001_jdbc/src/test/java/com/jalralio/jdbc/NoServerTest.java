/*
 * Tests driver parts that need no running database: URL parsing seen through getPropertyInfo, the
 * driver's version numbers, FBJUniqueId, FBJPasswordDigest and the FBJSecureOutputStream and
 * FBJSecureInputStream pair. The tests share no state. The info helper loads the driver class
 * first, so DriverManager can resolve a URL without a server.
 */
package com.jalralio.jdbc;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/** Jobs that need no server: J1 (driver and URLs), J20 (unique ids, password digests), J3's cipher streams. */
class NoServerTest {

	/**
	 * Turns getPropertyInfo's name and value pairs into a map, so a test reads the parsed URL
	 * parts by name.
	 */
	static Map<String, String> info(String url, Properties p) throws Exception {
		Class.forName("com.jalralio.jdbc.FBJDriver");
		Map<String, String> m = new HashMap<>();
		for (DriverPropertyInfo i : DriverManager.getDriver(url).getPropertyInfo(url, p))
			m.put(i.name, i.value);
		return m;
	}

	@Test
	void j1DriverParsesTheThreeUrlForms() throws Exception {
		Properties p = new Properties();
		p.setProperty("user", "BOB");
		// Type "2" is host:port. The URL's user wins over the Properties' one, read_committed
		// becomes "read committed", and the tz value keeps its own '/'.
		Map<String, String> m = info(StandIn.PREFIX + "localhost:20020/user=ALICE/isolation=read_committed/tz=Europe/Oslo", p);
		assertEquals("2", m.get("type"));
		assertEquals("localhost", m.get("host"));
		assertEquals("20020", m.get("port"));
		assertEquals("ALICE", m.get("user"));
		assertEquals("read committed", m.get("isolation"));
		assertEquals("Europe/Oslo", m.get("tz"));
		// With no user in the URL, the user comes from the Properties, here held as defaults of a
		// new Properties.
		assertEquals("BOB", info(StandIn.PREFIX + "localhost:20020", new Properties(p)).get("user"));

		// Type "1" is host/database; the upasswd option is reported under the name "password", and
		// readOnly=true as "read only".
		m = info(StandIn.PREFIX + "localhost/SALES/readOnly=true/upasswd=secret", null);
		assertEquals("1", m.get("type"));
		assertEquals("SALES", m.get("database"));
		assertEquals("read only", m.get("readOnly"));
		assertEquals("secret", m.get("password"));

		// Type "3" is a list of database@host entries: "cluster" counts them, and each entry's
		// parts get indexed names such as database0 and host1.
		m = info(StandIn.PREFIX + "A@localhost/B@127.0.0.1/session=S1", null);
		assertEquals("3", m.get("type"));
		assertEquals("2", m.get("cluster"));
		assertEquals("A localhost B 127.0.0.1 S1",
			String.join(" ", m.get("database0"), m.get("host0"), m.get("database1"), m.get("host1"), m.get("session")));

		Driver d = DriverManager.getDriver(StandIn.PREFIX + "localhost:1");
		assertFalse(d.acceptsURL("jdbc:other://localhost:1"));
		assertEquals("2.5", d.getMajorVersion() + "." + d.getMinorVersion());
		assertEquals("2.5.9", ((FBJDriver) d).getDriverVersion());
	}

	@Test
	void j1OptionWithoutValueIsASyntaxError() throws Exception {
		// An option segment without '=' is refused with SQLException.
		assertThrows(SQLException.class, () -> info(StandIn.PREFIX + "localhost:1/user", null));
	}

	@Test
	void j20UniqueIdsAndTheirLiteral() {
		FBJUniqueId u = FBJUniqueId.getInstance();
		byte[] a = u.generate(), b = u.generate();
		// An id has 12 bytes, and uniqueString writes two upper-case hex digits per byte, so 24
		// digits between X' and '.
		assertEquals(12, a.length);
		assertFalse(Arrays.equals(a, b));
		assertTrue(FBJUniqueId.uniqueString(a).matches("X'[0-9A-F]{24}'"));
		assertEquals("X'0AFF'", FBJUniqueId.uniqueString(new byte[] {0x0A, (byte) 0xFF}));
		// An explicit length of 20 is honoured, while 11, below the 12-byte default, gives null.
		assertEquals(20, u.generate(20).length);
		assertNull(u.generate(11));
		// a full turn of the 16-bit sequence takes a new time stamp, so ids never repeat
		java.util.Set<String> seen = new java.util.HashSet<>();
		// 65537 ids are one more than a 16-bit counter has values, so at least one wrap happens
		// inside the loop.
		for (int i = 0; i < 65537; i++)
			assertTrue(seen.add(FBJUniqueId.uniqueString(u.generate())));
	}

	@Test
	void j20PasswordDigest() throws Exception {
		String d = FBJPasswordDigest.digest("ALICE", "secret");
		// The digest is 16 hex digits and the same for the same input. It changes with the
		// password's case and with the user, and an empty password gives "".
		assertTrue(d.matches("[0-9A-F]{16}"));
		assertEquals(d, FBJPasswordDigest.digest("ALICE", "secret"));
		assertNotEquals(d, FBJPasswordDigest.digest("ALICE", "secreT"));
		assertNotEquals(d, FBJPasswordDigest.digest("BOB", "secret"));
		assertEquals("", FBJPasswordDigest.digest("ALICE", ""));
	}

	@Test
	void j3CipherStreamsRoundTripEveryByte() throws Exception {
		ByteArrayOutputStream wire = new ByteArrayOutputStream();
		FBJSecureOutputStream out = new FBJSecureOutputStream(wire);
		byte[] key = new byte[32], plain = new byte[256];
		// The key is read from the output stream after construction and gives the input stream the
		// same 32 bytes.
		out.getKeyBytes(key, 0);
		for (int i = 0; i < 256; i++)
			plain[i] = (byte) i;
		// All 256 byte values go through, the bytes on the wire differ from the plain ones, and
		// the reader returns -1 after the last byte.
		out.write(plain);
		assertFalse(Arrays.equals(plain, wire.toByteArray()));
		InputStream in = new FBJSecureInputStream(new ByteArrayInputStream(wire.toByteArray()), key);
		for (int i = 0; i < 256; i++)
			assertEquals(i, in.read());
		assertEquals(-1, in.read());
	}
}
