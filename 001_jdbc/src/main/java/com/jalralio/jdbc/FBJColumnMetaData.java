package com.jalralio.jdbc;

import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * Holds one column description parsed from a protocol line. Type-specific keys exist only for the
 * types that carry them.
 */
class FBJColumnMetaData extends FBJTypes {

    private Hashtable values;
    private int datatype;

    protected FBJColumnMetaData(String protocolLine) {
        // The delimiters drop parentheses, commas and quotes. Consecutive delimiters yield no
        // empty token, which is why a missing name arrives as "_NA" rather than as an empty field.
        StringTokenizer tk = new StringTokenizer(protocolLine, "(,\")");
        values = new Hashtable(10);
        // The field order is fixed: schema, table, column, label, nullable flag, type code, then
        // type-specific fields. A shorter line throws NoSuchElementException.
        values.put("schemaName", parseValue(tk.nextToken()));
        values.put("tableName", parseValue(tk.nextToken()));
        values.put("columnName", parseValue(tk.nextToken()));
        values.put("labelName", parseValue(tk.nextToken()));
        values.put("nullable", tk.nextToken());
        datatype = Integer.parseInt(tk.nextToken());
        // type codes as named in getDataTypeName()
        switch (datatype) {
            case 7:  // NUMERIC
            case 8:  // DECIMAL
                values.put("precision", tk.nextToken());
                values.put("radix", tk.nextToken());
                values.put("scale", tk.nextToken());
                break;
            case 2:  // INTEGER
            case 3:  // SMALLINT
            case 22: // TINYINT
            case 23: // LONGINT
                values.put("precision", tk.nextToken());
                values.put("radix", tk.nextToken());
                break;
            case 4:  // FLOAT
            case 5:  // REAL
            case 6:  // DOUBLE PRECISION
            case 16: // TIMESTAMP
            case 17: // TIMESTAMP WITH TIME ZONE
            case 14: // TIME
            case 15: // TIME WITH TIME ZONE
                values.put("precision", tk.nextToken());
                break;
            case 9:  // CHARACTER
            case 10: // CHARACTER VARYING
            case 11: // BIT
            case 12: // BIT VARYING
                values.put("length", tk.nextToken());
                break;
            case 18: // INTERVAL
                values.put("precision", tk.nextToken());
                values.put("from", tk.nextToken());
                values.put("to", tk.nextToken());
                // Equal ends give a one-field label: "DAY"/"DAY" gives "INTERVAL DAY", while
                // "YEAR"/"MONTH" gives "INTERVAL YEAR TO MONTH".
                if (((String) values.get("from")).equals((String) values.get("to"))) {
                    values.put("interval", "INTERVAL " + (String) values.get("from"));
                } else {
                    values.put("interval", "INTERVAL " + (String) values.get("from") + " TO " + (String) values.get("to"));
                }
                break;
            case 19: // INTERVAL with scale
                values.put("precision", tk.nextToken());
                values.put("from", tk.nextToken());
                values.put("to", tk.nextToken());
                // Type 19 reads the same fields as 18, plus a trailing scale.
                values.put("scale", tk.nextToken());
                if (((String) values.get("from")).equals((String) values.get("to"))) {
                    values.put("interval", "INTERVAL " + (String) values.get("from"));
                } else {
                    values.put("interval", "INTERVAL " + (String) values.get("from") + " TO " + (String) values.get("to"));
                }
                break;
        }
    }

    protected int getDataType() {
        return datatype;
    }

    protected int getPrecision() {
        // If the key was not stored for this type, parseInt(null) throws NumberFormatException.
        // The same holds for the other numeric getters.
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
        // Any value other than "0" counts as nullable.
        return !((String) values.get("nullable")).equals("0");
    }

    protected void close() {
        if (values != null) {
            // After close, every getter except getDataType fails because values is null.
            values.clear();
            values = null;
        }
    }

    protected String getDataTypeName() {
        switch (getDataType()) {
            case 0:
                return "PRIMARY_KEY";
            case 1:
                return "BOOLEAN";
            case 2:
                return "INTEGER";
            case 3:
                return "SMALLINT";
            case 4:
                return "FLOAT";
            case 5:
                return "REAL";
            case 6:
                return "DOUBLE PRECISION";
            case 7:
                return "NUMERIC";
            case 8:
                return "DECIMAL";
            case 9:
                return "CHARACTER";
            case 10:
                return "CHARACTER VARYING";
            case 11:
                return "BIT";
            case 12:
                return "BIT VARYING";
            case 13:
                return "DATE";
            case 14:
                return "TIME";
            case 15:
                return "TIME WITH TIME ZONE";
            case 16:
                return "TIMESTAMP";
            case 17:
                return "TIMESTAMP WITH TIME ZONE";
            case 18:
            case 19:
                // Interval types return the label built in the constructor.
                return getInterval();
            case 20:
                return "CLOB";
            case 21:
                return "BLOB";
            case 22:
                return "TINYINT";
            case 23:
                return "LONGINT";
            default:
                // Unknown codes return a fallback string instead of throwing.
                return "Huhm?";
        }
    }

    private String parseValue(String value) {
        // "_NA" marks an absent name and becomes an empty string.
        if (value.equals("_NA")) {
            return "";
        } else {
            return value;
        }
    }

    protected void printValues() {
        System.out.println(values.toString());
    }
}
