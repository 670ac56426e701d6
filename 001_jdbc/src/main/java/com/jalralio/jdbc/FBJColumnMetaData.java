/*
 * Parses one column description from the server protocol into named string fields and exposes them
 * through typed getters. The constructor tokenizes the line once. It reads a fixed prefix of four
 * names, nullability and a numeric type code, then only the extra fields that code needs. The
 * getters convert the stored strings on demand, so a getter works only for a field its type
 * stored. Nothing works after close().
 */
package com.jalralio.jdbc;

import java.util.Hashtable;
import java.util.StringTokenizer;

class FBJColumnMetaData extends FBJTypes {

    /**
     * Maps each field name to its raw token; numeric fields stay strings until a getter parses
     * them.
     */
    private Hashtable values;
    private int datatype;

    protected FBJColumnMetaData(String protocolLine) {
        // '(', ',', '"' and ')' are all delimiters, and StringTokenizer drops empty tokens, so
        // quotes and brackets vanish and runs of delimiters count as one; a line with too few
        // tokens makes nextToken throw NoSuchElementException.
        StringTokenizer tk = new StringTokenizer(protocolLine, "(,\")");
        values = new Hashtable(10);
        // The first four tokens are names in fixed order; parseValue turns the placeholder _NA
        // into an empty string.
        values.put("schemaName", parseValue(tk.nextToken()));
        values.put("tableName", parseValue(tk.nextToken()));
        values.put("columnName", parseValue(tk.nextToken()));
        values.put("labelName", parseValue(tk.nextToken()));
        // Kept raw; getNullable treats every value except "0" as nullable, so "1" gives true.
        values.put("nullable", tk.nextToken());
        // A non-numeric sixth token makes parseInt throw NumberFormatException before any
        // type-specific field is read.
        datatype = Integer.parseInt(tk.nextToken());
        // type codes as named in getDataTypeName()
        switch (datatype) {
            // Codes without a case here, such as DATE, BOOLEAN, CLOB, BLOB and PRIMARY_KEY, read
            // nothing more, so precision, radix, scale and length stay absent for them.
            case FB_Numeric:  // NUMERIC
            case FB_Decimal:  // DECIMAL
                values.put("precision", tk.nextToken());
                values.put("radix", tk.nextToken());
                values.put("scale", tk.nextToken());
                break;
            // Integer types carry precision and radix but no scale, so getScale cannot be used for
            // them.
            case FB_Integer:  // INTEGER
            case FB_SmallInteger:  // SMALLINT
            case FB_TinyInteger: // TINYINT
            case FB_LongInteger: // LONGINT
                values.put("precision", tk.nextToken());
                values.put("radix", tk.nextToken());
                break;
            case FB_Float:  // FLOAT
            case FB_Real:  // REAL
            case FB_Double:  // DOUBLE PRECISION
            case FB_Timestamp: // TIMESTAMP
            case FB_TimestampTZ: // TIMESTAMP WITH TIME ZONE
            case FB_Time: // TIME
            case FB_TimeTZ: // TIME WITH TIME ZONE
                values.put("precision", tk.nextToken());
                break;
            // String and bit types store only a length; getPrecision is unavailable for them.
            case FB_Character:  // CHARACTER
            case FB_VCharacter: // CHARACTER VARYING
            case FB_Bit: // BIT
            case FB_VBit: // BIT VARYING
                values.put("length", tk.nextToken());
                break;
            case FB_YearMonth: // INTERVAL
                values.put("precision", tk.nextToken());
                values.put("from", tk.nextToken());
                values.put("to", tk.nextToken());
                // Equal end fields give a single-field qualifier: from YEAR to YEAR gives
                // "INTERVAL YEAR", while DAY and SECOND give "INTERVAL DAY TO SECOND".
                if (((String) values.get("from")).equals(values.get("to"))) {
                    values.put("interval", "INTERVAL " + values.get("from"));
                } else {
                    values.put("interval", "INTERVAL " + values.get("from") + " TO " + values.get("to"));
                }
                break;
            case FB_DayTime: // INTERVAL with scale
                values.put("precision", tk.nextToken());
                values.put("from", tk.nextToken());
                values.put("to", tk.nextToken());
                // FB_DayTime reads the same fields as FB_YearMonth, plus a trailing scale.
                values.put("scale", tk.nextToken());
                if (((String) values.get("from")).equals(values.get("to"))) {
                    values.put("interval", "INTERVAL " + values.get("from"));
                } else {
                    values.put("interval", "INTERVAL " + values.get("from") + " TO " + values.get("to"));
                }
                break;
        }
    }

    protected int getDataType() {
        return datatype;
    }

    /**
     * Integer.parseInt(null) throws NumberFormatException, so each numeric getter requires a type
     * whose case stored that key; after close() values is null and every getter throws
     * NullPointerException.
     */
    protected int getPrecision() {
        return Integer.parseInt((String) values.get("precision"));
    }

    protected int getRadix() {
        return Integer.parseInt((String) values.get("radix"));
    }

    protected int getScale() {
        return Integer.parseInt((String) values.get("scale"));
    }

    protected int getLength() {
        return Integer.parseInt((String) values.get("length"));
    }

    protected String getFrom() {
        return (String) values.get("from");
    }

    protected String getTo() {
        return (String) values.get("to");
    }

    protected String getInterval() {
        return (String) values.get("interval");
    }

    protected String getSchemaName() {
        return (String) values.get("schemaName");
    }

    protected String getTableName() {
        return (String) values.get("tableName");
    }

    protected String getColumnName() {
        return (String) values.get("columnName");
    }

    protected String getLabelName() {
        return (String) values.get("labelName");
    }

    protected boolean getNullable() {
        return !((String) values.get("nullable")).equals("0");
    }

    /**
     * The null check lets close() be called more than once.
     */
    protected void close() {
        if (values != null) {
            values.clear();
            values = null;
        }
    }

    /**
     * Interval codes return the text built by the constructor; an unknown code yields the literal
     * "Huhm?" rather than an exception.
     */
    protected String getDataTypeName() {
        switch (getDataType()) {
            case FB_PrimaryKey:
                return "PRIMARY_KEY";
            case FB_Boolean:
                return "BOOLEAN";
            case FB_Integer:
                return "INTEGER";
            case FB_SmallInteger:
                return "SMALLINT";
            case FB_Float:
                return "FLOAT";
            case FB_Real:
                return "REAL";
            case FB_Double:
                return "DOUBLE PRECISION";
            case FB_Numeric:
                return "NUMERIC";
            case FB_Decimal:
                return "DECIMAL";
            case FB_Character:
                return "CHARACTER";
            case FB_VCharacter:
                return "CHARACTER VARYING";
            case FB_Bit:
                return "BIT";
            case FB_VBit:
                return "BIT VARYING";
            case FB_Date:
                return "DATE";
            case FB_Time:
                return "TIME";
            case FB_TimeTZ:
                return "TIME WITH TIME ZONE";
            case FB_Timestamp:
                return "TIMESTAMP";
            case FB_TimestampTZ:
                return "TIMESTAMP WITH TIME ZONE";
            case FB_YearMonth:
            case FB_DayTime:
                return getInterval();
            case FB_CLOB:
                return "CLOB";
            case FB_BLOB:
                return "BLOB";
            case FB_TinyInteger:
                return "TINYINT";
            case FB_LongInteger:
                return "LONGINT";
            default:
                return "Huhm?";
        }
    }

    /**
     * Only the four name fields pass through here, so "_NA" in any later field is kept as is.
     */
    private String parseValue(String value) {
        if (value.equals("_NA")) {
            return "";
        } else {
            return value;
        }
    }

    /**
     * Writes the whole map to standard output, not to a log writer.
     */
    protected void printValues() {
        System.out.println(values.toString());
    }
}
