/*
 * Answers JDBC ResultSetMetaData questions from an FBJMetaData by mapping each column's internal
 * data type code, the FB_ constants reached through FBJTypes, to JDBC types, Java class names,
 * precision, display size and flags. Every per-column method goes through getColumnMetaData, which
 * rejects a result without columns and any index outside 1..getColumnCount, then converts to the
 * 0-based index FBJMetaData.getColumn expects. Catalog name and column count come from the result
 * as a whole. After close the metaData reference is null, so later calls fail with
 * NullPointerException.
 */
package com.jalralio.jdbc;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

public class FBJResultSetMetaData extends FBJTypes implements ResultSetMetaData
{
    private FBJMetaData metaData;

    protected FBJResultSetMetaData(FBJMetaData meta)
    {
        super();
        metaData = meta;
    }

    protected void close()
    {
        metaData = null;
    }

    /**
     * Reports false for every column, FB_PrimaryKey included.
     */
    public boolean isAutoIncrement(int column)
        throws SQLException
    {
        return false;
    }

    /**
     * Only CHAR, VARCHAR and CLOB columns count as case sensitive.
     */
    public boolean isCaseSensitive(int column)
        throws SQLException
    {
        int type = getColumnMetaData(column).getDataType();
        return (type == FB_Character) || (type == FB_VCharacter) || (type == FB_CLOB);
    }

    /**
     * Treats a NUMERIC or DECIMAL column as currency exactly when its scale is 2: DECIMAL(10,2)
     * gives true, while DECIMAL(10,3) gives false.
     */
    public boolean isCurrency(int column)
        throws SQLException
    {
        FBJColumnMetaData colMeta = getColumnMetaData(column);
        if ((colMeta.getDataType() == FB_Numeric) || (colMeta.getDataType() == FB_Decimal))
            return (colMeta.getScale() == 2);
        else
            return false;

    }

    public int isNullable(int column)
        throws SQLException
    {
        // Never answers columnNullableUnknown, because the column's boolean is mapped to one of
        // two answers.
        return getColumnMetaData(column).getNullable() ? ResultSetMetaData.columnNullable : ResultSetMetaData.columnNoNulls;
    }

    public boolean isSigned(int column)
        throws SQLException
    {
        int type = getColumnMetaData(column).getDataType();
        return (type == FB_PrimaryKey) || (type == FB_Integer) || (type == FB_SmallInteger) ||
            (type == FB_Float) || (type == FB_Real) ||
            (type == FB_Double) || (type == FB_Numeric) || (type == FB_Decimal) || (type == FB_LongInteger);
    }

    public boolean isSearchable(int column)
        throws SQLException
    {
        // Every type except BLOB and CLOB is reported searchable, unknown codes included.
        int type = getColumnMetaData(column).getDataType();
        return (type != FB_BLOB) && (type != FB_CLOB);
    }

    public int getColumnCount()
        throws SQLException
    {
        return metaData.getColumnCount();
    }

    public int getColumnDisplaySize(int column)
        throws SQLException
    {
        FBJColumnMetaData colMeta = getColumnMetaData(column);
        // Integer sizes are one more than the digit counts getPrecision gives (10 and 5). Numeric
        // types reuse the column's precision, and character and bit types reuse its length.
        switch (colMeta.getDataType())
        {
            case FB_PrimaryKey:
            case FB_Integer:
                return 11;
            case FB_Boolean:
                return 1;
            case FB_SmallInteger:
                return 6;
            case FB_Float:
            case FB_Real:
            case FB_Double:
            case FB_Numeric:
            case FB_Decimal:
                return colMeta.getPrecision();
            case FB_Character:
            case FB_VCharacter:
            case FB_Bit:
            case FB_VBit:
                return colMeta.getLength();
            case FB_Date:
                return 10;
            case FB_Time:
                return 8;
            case FB_TimeTZ:
                return (14);
            case FB_Timestamp:
                return (19);
            case FB_TimestampTZ:
                return (25);
            case FB_YearMonth:
                return 23;
            case FB_DayTime:
                // A DayTime column with scale 3 reports 31 (28 + 3), and one with scale 0 reports
                // 27.
                if (colMeta.getScale() > 0)
                    return 28 + colMeta.getScale();
                else
                    return 27;
            case FB_CLOB:
            case FB_BLOB:
                return 27;
            default:
                // Types not listed, such as TinyInteger and LongInteger, report 0.
                return 0;
        }
    }

    public String getColumnLabel(int column)
        throws SQLException
    {
        return getColumnMetaData(column).getLabelName();
    }

    public String getColumnName(int column)
        throws SQLException
    {
        FBJColumnMetaData colMeta = getColumnMetaData(column);
        // Prefers the label. A column labelled "total" reports "total", and one with an empty
        // label reports its underlying column name.
        return ((colMeta.getLabelName().length()) == 0) ? colMeta.getColumnName() : getColumnLabel(column);
    }

    //Return the class name for the Column to be inserted into the ResultSet
    public String getColumnClassName(int column)
        throws SQLException
    {
        FBJColumnMetaData colMeta = getColumnMetaData(column);
        // Unlike the precision and display size switches, an unlisted type throws here. FB_Float
        // maps to Double and FB_Real to Float.
        switch (colMeta.getDataType())
        {
            case FB_PrimaryKey:
            case FB_Integer:
            case FB_SmallInteger:
            case FB_TinyInteger:
                return "java.lang.Integer";
            case FB_LongInteger:
                return "java.lang.Long";
            case FB_Boolean:
                return "java.lang.Boolean";
            case FB_Float:
                return "java.lang.Double";
            case FB_Real:
                return "java.lang.Float";
            case FB_Double:
                return "java.lang.Double";
            case FB_Numeric:
            case FB_Decimal:
                return "java.math.BigDecimal";
            case FB_Character:
            case FB_VCharacter:
                return "java.lang.String";
            case FB_Bit:
            case FB_VBit:
                // "[B" is the JVM class name of byte[].
                return "[B";
            case FB_Date:
                return "java.sql.Date";
            case FB_Time:
            case FB_TimeTZ:
                return "java.sql.Time";
            case FB_Timestamp:
            case FB_TimestampTZ:
                return "java.sql.Timestamp";
            case FB_YearMonth:
            case FB_DayTime:
                return "java.lang.String";
            case FB_CLOB:
                return "java.sql.Clob";
            case FB_BLOB:
                return "java.sql.Blob";
            default:
                throw new SQLException("Unknown column class name");
        }
    }

    public String getSchemaName(int column)
        throws SQLException
    {
        return getColumnMetaData(column).getSchemaName();
    }

    public int getPrecision(int column)
        throws SQLException
    {
        FBJColumnMetaData colMeta = getColumnMetaData(column);
        // Date, time and interval types fall through to 0, as does LongInteger. CLOB and BLOB
        // report Integer.MAX_VALUE.
        switch (colMeta.getDataType())
        {
            case FB_PrimaryKey:
            case FB_Integer:
                return 10;
            case FB_Boolean:
            case FB_TinyInteger:
                return 1;
            case FB_SmallInteger:
                return 5;
            case FB_Float:
            case FB_Real:
            case FB_Double:
            case FB_Numeric:
            case FB_Decimal:
                return colMeta.getPrecision();
            case FB_Character:
            case FB_VCharacter:
            case FB_Bit:
            case FB_VBit:
                return colMeta.getLength();
            case FB_CLOB:
            case FB_BLOB:
                return Integer.MAX_VALUE;
            default:
                return 0;
        }
    }

    public int getScale(int column)
        throws SQLException
    {
        FBJColumnMetaData colMeta = getColumnMetaData(column);
        // Only DECIMAL and NUMERIC report a scale; every other type reports 0.
        if ((colMeta.getDataType() == FB_Decimal) || (colMeta.getDataType() == FB_Numeric))
            return colMeta.getScale();
        else
            return 0;
    }

    public String getTableName(int column)
        throws SQLException
    {
        return getColumnMetaData(column).getTableName();
    }

    public String getCatalogName(int column)
        throws SQLException
    {
        // The same catalog is returned for every column, and the column index is not range-checked
        // here.
        return metaData.getCatalogName();
    }

    public int getColumnType(int column)
        throws SQLException
    {
        int fbType = getColumnMetaData(column).getDataType();
        return getJavaColumnType(column, fbType);
    }

    private int getJavaColumnType(int column, int fbType)
        throws SQLException
    {
        switch (fbType)
        {
            case FB_PrimaryKey:
            case FB_Integer:
                return java.sql.Types.INTEGER;
            case FB_Boolean:
                return java.sql.Types.BIT;
            case FB_SmallInteger:
                return java.sql.Types.SMALLINT;
            case FB_Float:
                return java.sql.Types.FLOAT;
            case FB_Real:
                return java.sql.Types.REAL;
            case FB_Double:
                return java.sql.Types.DOUBLE;
            case FB_Numeric:
                return java.sql.Types.NUMERIC;
            case FB_Decimal:
                return java.sql.Types.DECIMAL;
            case FB_Character:
                return java.sql.Types.CHAR;
            case FB_VCharacter:
                return java.sql.Types.VARCHAR;
            case FB_Bit:
                // getPrecision returns the column length for Bit, so BIT(1) maps to Types.BIT and
                // BIT(8) maps to Types.BINARY.
                return (getPrecision(column) == 1) ? java.sql.Types.BIT : java.sql.Types.BINARY;
            case FB_VBit:
                return java.sql.Types.VARBINARY;
            case FB_Date:
                return java.sql.Types.DATE;
            case FB_Time:
            case FB_TimeTZ:
                return java.sql.Types.TIME;
            case FB_Timestamp:
            case FB_TimestampTZ:
                return java.sql.Types.TIMESTAMP;
            case FB_YearMonth:
            case FB_DayTime:
                return java.sql.Types.OTHER;
            case FB_CLOB:
                return java.sql.Types.CLOB;
            case FB_BLOB:
                return java.sql.Types.BLOB;
            case FB_TinyInteger:
                return java.sql.Types.TINYINT;
            case FB_LongInteger:
                return java.sql.Types.BIGINT;
            default:
                return java.sql.Types.OTHER;
        }
    }

    public String getColumnTypeName(int column)
        throws SQLException
    {
        return getColumnMetaData(column).getDataTypeName();
    }

    public boolean isReadOnly(int column)
        throws SQLException
    {
        FBJColumnMetaData colMeta = getColumnMetaData(column);
        // A column with no column name or no table name is read-only. isWritable and
        // isDefinitelyWritable both just negate this.
        return (colMeta.getColumnName().length()) == 0 || (colMeta.getTableName().length()) == 0 ? true : false;
    }

    public boolean isWritable(int column)
        throws SQLException
    {
        return !isReadOnly(column);
    }

    public boolean isDefinitelyWritable(int column)
        throws SQLException
    {
        return !isReadOnly(column);
    }

    private FBJColumnMetaData getColumnMetaData(int column)
        throws SQLException
    {
        // Checked before the range test, so a result without columns always gets this message
        // whatever the index.
        if (!metaData.hasColumns())
            throw new SQLException("ResultSet doesn't point to a query value");

        if (column < 1 || column > metaData.getColumnCount())
            throw new SQLException("Illegal columnIndex value: " + column);

        // JDBC column indexes start at 1 while getColumn takes 0-based indexes, so column 1 reads
        // entry 0.
        return metaData.getColumn(--column);
    }

    public <T> T unwrap(Class<T> iface)
        throws SQLException
    {
        // Returns null for any interface; isWritable-style wrapping is not supported, and
        // isWrapperFor answers false for every class.
        return null;
    }

    public boolean isWrapperFor(Class<?> iface)
        throws SQLException
    {
        return false;
    }

}
