// Stand-in for the real database server, used by the driver's tests and the example; not the real server.
package com.jalralio.standin;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import org.hsqldb.types.BinaryData;

/** Column descriptions and packed rows in the layout the driver's FBJMetaData and FBJRowHandler read. */
final class Wire {
	private Wire() {}

	/** Large objects up to this many bytes travel inside the row; larger ones as a 24-character handle. */
	static final int INLINE_LOB = 1024;
	/** Day 0 of the wire's date and time values, 2001-01-01 00:00:00 UTC, in epoch seconds. */
	static final long DAY0 = 978307200L;

	/** The driver's type code of each column (FBJTypes). */
	static int[] typeCodes(ResultSetMetaData md) throws SQLException {
		int[] codes = new int[md.getColumnCount()];
		for (int i = 0; i < codes.length; i++) codes[i] = typeCode(md, i + 1);
		return codes;
	}

	static int typeCode(ResultSetMetaData md, int i) throws SQLException {
		String name = md.getColumnTypeName(i).toUpperCase();
		if (name.startsWith("INTERVAL")) return name.contains("YEAR") || name.contains("MONTH") ? 18 : 19;
		switch (md.getColumnType(i)) {
			case Types.BOOLEAN: return 1;
			case Types.INTEGER: return 2;
			case Types.SMALLINT: return 3;
			case Types.FLOAT: return 4;
			case Types.REAL: return 5;
			case Types.DOUBLE: return 6;
			case Types.NUMERIC: return 7;
			case Types.DECIMAL: return 8;
			case Types.CHAR: case Types.NCHAR: return 9;
			case Types.BIT: return name.contains("VARYING") ? 12 : 11;
			case Types.BINARY: return 11;
			case Types.VARBINARY: case Types.LONGVARBINARY: return 12;
			case Types.DATE: return 13;
			case Types.TIME: return 14;
			case Types.TIME_WITH_TIMEZONE: return 15;
			case Types.TIMESTAMP: return 16;
			case Types.TIMESTAMP_WITH_TIMEZONE: return 17;
			case Types.CLOB: case Types.NCLOB: return 20;
			case Types.BLOB: return 21;
			case Types.TINYINT: return 22;
			case Types.BIGINT: return 23;
			default: return 10;
		}
	}

	/** (count,"catalog",("schema","table","column","label",nullable,type,...),...) */
	static String columns(ResultSetMetaData md, int[] codes, String catalog) throws SQLException {
		StringBuilder b = new StringBuilder("(").append(codes.length).append(",\"").append(name(catalog)).append('"');
		for (int i = 1; i <= codes.length; i++) {
			int t = codes[i - 1];
			b.append(",(\"").append(name(md.getSchemaName(i))).append("\",\"").append(name(md.getTableName(i)))
				.append("\",\"").append(name(md.getColumnName(i))).append("\",\"").append(name(md.getColumnLabel(i)))
				.append("\",").append(md.isNullable(i) == ResultSetMetaData.columnNoNulls ? 0 : 1).append(',').append(t);
			int precision = md.getPrecision(i);
			switch (t) {
				case 7: case 8: b.append(',').append(precision).append(",10,").append(md.getScale(i)); break;
				case 2: case 3: case 22: case 23: b.append(',').append(precision).append(",10"); break;
				case 4: case 5: case 6: case 14: case 15: case 16: case 17: b.append(',').append(precision); break;
				case 9: case 10: b.append(',').append(precision); break;
				case 11: case 12: b.append(',').append(md.getColumnType(i) == Types.BIT ? precision : precision * 8); break;
				case 18: case 19:
					String[] w = md.getColumnTypeName(i).toUpperCase().replaceAll("\\(.*?\\)", "").split("\\s+");
					String from = w[1], to = w.length > 3 ? w[3] : from;
					b.append(',').append(precision).append(',').append(from).append(',').append(to);
					java.util.regex.Matcher m = java.util.regex.Pattern.compile("SECOND\\((\\d+)\\)").matcher(md.getColumnTypeName(i).toUpperCase());
					// the type name carries no fractional precision, so seconds get the SQL default of 6
					if (t == 19) b.append(',').append(m.find() ? Integer.parseInt(m.group(1)) : to.equals("SECOND") ? 6 : 0);
					break;
				default: break;
			}
			b.append(')');
		}
		return b.append(')').toString();
	}

	/** Names travel between quotes and delimiters; an empty one is "_NA". */
	static String name(String s) {
		if (s == null || s.isEmpty()) return "_NA";
		return s.replaceAll("[(),\"$~]", "_");
	}

	/** Text inside msg=((code, KIND, "info")): no quotes or reply delimiters. */
	static String info(String s) {
		return s == null ? "" : s.replace('"', '\'').replace('$', '_').replace('~', '-').replace('\n', ' ');
	}

	/** Packs the current row of rs. */
	static void row(ByteArrayOutputStream out, ResultSet rs, int[] codes, ZoneId zone, StandInDatabase db) throws SQLException {
		for (int i = 1; i <= codes.length; i++) {
			Object v = rs.getObject(i);
			if (v == null) {
				out.write(0);
				continue;
			}
			switch (codes[i - 1]) {
				case 1: field(out, new byte[] { (byte) (rs.getBoolean(i) ? 1 : 0) }); break;
				case 2: case 3: case 22: field(out, BigInteger.valueOf(rs.getInt(i)), 4); break;
				case 23: field(out, BigInteger.valueOf(rs.getLong(i)), 8); break;
				case 18: field(out, BigInteger.valueOf(interval(rs.getMetaData().getColumnTypeName(i), rs.getString(i)).intValueExact()), 4); break;
				case 4: case 5: case 6: field(out, decimal(BigDecimal.valueOf(rs.getDouble(i)), null)); break;
				case 7: case 8: field(out, decimal(rs.getBigDecimal(i), null)); break;
				case 19: field(out, decimal(interval(rs.getMetaData().getColumnTypeName(i), rs.getString(i)), null)); break;
				case 9: case 10: text(out, rs.getString(i)); break;
				case 11: case 12: field(out, v instanceof BinaryData ? ((BinaryData) v).getBytes() : rs.getBytes(i)); break;
				case 13: {
					LocalDate date = rs.getObject(i, LocalDate.class);
					field(out, decimal(BigDecimal.valueOf(date.toEpochDay() * 86400 - DAY0), null));
					break;
				}
				case 14: {
					// the driver adds an hour while daylight time is on and shows the value in the 1970 offset
					LocalTime t = rs.getObject(i, LocalTime.class);
					long ms = t.toNanoOfDay() / 1000000 - zone.getRules().getOffset(Instant.EPOCH).getTotalSeconds() * 1000L
						- (zone.getRules().isDaylightSavings(Instant.now()) ? 3600000 : 0);
					field(out, decimal(BigDecimal.valueOf(ms, 3), 0));
					break;
				}
				case 15: {
					OffsetTime t = rs.getObject(i, OffsetTime.class);
					long ms = t.toLocalTime().toNanoOfDay() / 1000000 - t.getOffset().getTotalSeconds() * 1000L;
					field(out, decimal(BigDecimal.valueOf(ms, 3), zone.getRules().getStandardOffset(Instant.now()).getTotalSeconds()));
					break;
				}
				case 16: {
					Instant at = rs.getObject(i, LocalDateTime.class).atZone(zone).toInstant();
					field(out, decimal(BigDecimal.valueOf(at.toEpochMilli() - DAY0 * 1000, 3), 0));
					break;
				}
				case 17: {
					Instant at = rs.getObject(i, OffsetDateTime.class).toInstant();
					field(out, decimal(BigDecimal.valueOf(at.toEpochMilli() - DAY0 * 1000, 3), zone.getRules().getOffset(at).getTotalSeconds()));
					break;
				}
				case 20: lob(out, ((Clob) v).getSubString(1, (int) ((Clob) v).length()).getBytes(StandardCharsets.UTF_8), true, db); break;
				case 21: lob(out, rs.getBytes(i), false, db); break;
				default: text(out, String.valueOf(v)); break;
			}
		}
	}

	private static final String[] UNITS = { "YEAR", "MONTH", "DAY", "HOUR", "MINUTE", "SECOND" };
	private static final int[] SCALE = { 12, 1, 86400, 3600, 60, 1 };

	/** An interval's text ("-1-02", "1 02:03:04.5") as months or seconds, its fields starting at the type's first unit. */
	static BigDecimal interval(String type, String text) {
		String t = text.trim();
		boolean negative = t.startsWith("-");
		String[] parts = t.replaceFirst("^[-+]", "").split("[- :]");
		int unit = 0;
		while (!type.toUpperCase().contains(UNITS[unit])) unit++;
		BigDecimal v = BigDecimal.ZERO;
		for (String p : parts) v = v.add(new BigDecimal(p).multiply(BigDecimal.valueOf(SCALE[unit++])));
		return negative ? v.negate() : v;
	}

	/** Length byte (254: 2-byte length follows, 255: 4-byte) then the bytes. */
	static void field(ByteArrayOutputStream out, byte[] b) {
		if (b.length < 254) out.write(b.length);
		else if (b.length < 65536) {
			out.write(254);
			out.write(b.length >> 8);
			out.write(b.length);
		} else {
			out.write(255);
			int4(out, b.length);
		}
		out.write(b, 0, b.length);
	}

	private static void field(ByteArrayOutputStream out, BigInteger v, int width) {
		byte[] b = new byte[width];
		long x = v.longValue();
		for (int k = width - 1; k >= 0; k--, x >>= 8) b[k] = (byte) x;
		field(out, b);
	}

	/** UTF-8 with the terminating byte the length counts. */
	static void text(ByteArrayOutputStream out, String s) {
		byte[] b = s.getBytes(StandardCharsets.UTF_8);
		byte[] z = new byte[b.length + 1];
		System.arraycopy(b, 0, z, 0, b.length);
		field(out, z);
	}

	/** Inline: width of a size prefix (1-4), the size, the bytes; otherwise 24 and a handle. */
	private static void lob(ByteArrayOutputStream out, byte[] b, boolean text, StandInDatabase db) {
		if (b.length > INLINE_LOB) {
			byte[] h = db.store(b, text).getBytes(StandardCharsets.US_ASCII);
			out.write(h.length);
			out.write(h, 0, h.length);
			return;
		}
		int w = b.length < 256 ? 1 : 2;
		out.write(w);
		if (w == 2) out.write(b.length >> 8);
		out.write(b.length);
		out.write(b, 0, b.length);
	}

	/**
	 * Exponent byte (power of ten), sign byte, big-endian magnitude; date and time values add four
	 * bytes: one unused, a sign and the zone offset in seconds.
	 */
	static byte[] decimal(BigDecimal v, Integer zoneSeconds) {
		int sign = v.signum() < 0 ? 1 : 0;
		v = v.abs();
		if (v.scale() > 128) v = v.setScale(128, RoundingMode.HALF_UP);
		if (v.scale() < -127) v = v.setScale(-127);
		byte[] mag = v.unscaledValue().toByteArray();
		int skip = mag.length > 1 && mag[0] == 0 ? 1 : 0;
		int n = mag.length - skip;
		byte[] b = new byte[2 + n + (zoneSeconds == null ? 0 : 4)];
		b[0] = (byte) -v.scale();
		b[1] = (byte) sign;
		System.arraycopy(mag, skip, b, 2, n);
		if (zoneSeconds != null) {
			int z = Math.abs(zoneSeconds);
			b[b.length - 3] = (byte) (zoneSeconds < 0 ? 1 : 0);
			b[b.length - 2] = (byte) (z >> 8);
			b[b.length - 1] = (byte) z;
		}
		return b;
	}

	static void int4(ByteArrayOutputStream out, int v) {
		out.write(v >>> 24);
		out.write(v >>> 16);
		out.write(v >>> 8);
		out.write(v);
	}

	static ZoneId zone(String id) {
		if (id.startsWith("+") || id.startsWith("-")) return ZoneOffset.of(id);
		return java.util.TimeZone.getTimeZone(id).toZoneId();
	}
}
