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

    public boolean isAutoIncrement(int column)
        throws SQLException
    {
        return false;
    }

    public boolean isCaseSensitive(int column)
        throws SQLException
    {
        int type = getColumnMetaData(column).getDataType();
        return (type == 9) || (type == 10) || (type == 20);
    }

    public boolean isCurrency(int column)
        throws SQLException
    {
        FBJColumnMetaData colMeta = getColumnMetaData(column);
        if ((colMeta.getDataType() == 7) || (colMeta.getDataType() == 8))
            return (colMeta.getScale() == 2);
        else
            return false;

    }

    public int isNullable(int column)
        throws SQLException
    {
        return getColumnMetaData(column).getNullable() ? ResultSetMetaData.columnNullable : ResultSetMetaData.columnNoNulls;
    }

    public boolean isSigned(int column)
        throws SQLException
    {
        int type = getColumnMetaData(column).getDataType();
        return (type == 0) || (type == 2) || (type == 3) ||
            (type == 4) || (type == 5) ||
            (type == 6) || (type == 7) || (type == 8) || (type == 23);
    }

    public boolean isSearchable(int column)
        throws SQLException
    {
        int type = getColumnMetaData(column).getDataType();
        return (type != 21) && (type != 20);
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
        switch (colMeta.getDataType())
        {
            case 0:
            case 2:
                return 11;
            case 1:
                return 1;
            case 3:
                return 6;
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                return colMeta.getPrecision();
            case 9:
            case 10:
            case 11:
            case 12:
                return colMeta.getLength();
            case 13:
                return 10;
            case 14:
                return 8;
            case 15:
                return (14);
            case 16:
                return (19);
            case 17:
                return (25);
            case 18:
                return 23;
            case 19:
                if (colMeta.getScale() > 0)
                    return 28 + colMeta.getScale();
                else
                    return 27;
            case 20:
            case 21:
                return 27;
            default:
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
        return ((colMeta.getLabelName().length()) == 0) ? colMeta.getColumnName() : getColumnLabel(column);
    }

    //Return the class name for the Column to be inserted into the ResultSet
    public String getColumnClassName(int column)
        throws SQLException
    {
        FBJColumnMetaData colMeta = getColumnMetaData(column);
        switch (colMeta.getDataType())
        {
            case 0:
            case 2:
            case 3:
            case 22:
                return "java.lang.Integer";
            case 23:
                return "java.lang.Long";
            case 1:
                return "java.lang.Boolean";
            case 4:
                return "java.lang.Double";
            case 5:
                return "java.lang.Float";
            case 6:
                return "java.lang.Double";
            case 7:
            case 8:
                return "java.math.BigDecimal";
            case 9:
            case 10:
                return "java.lang.String";
            case 11:
            case 12:
                return "[B";
            case 13:
                return "java.sql.Date";
            case 14:
            case 15:
                return "java.sql.Time";
            case 16:
            case 17:
                return "java.sql.Timestamp";
            case 18:
            case 19:
                return "java.lang.String";
            case 20:
                return "java.sql.Clob";
            case 21:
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
        switch (colMeta.getDataType())
        {
            case 0:
            case 2:
                return 10;
            case 1:
            case 22:
                return 1;
            case 3:
                return 5;
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                return colMeta.getPrecision();
            case 9:
            case 10:
            case 11:
            case 12:
                return colMeta.getLength();
            case 20:
            case 21:
                return Integer.MAX_VALUE;
            default:
                return 0;
        }
    }

    public int getScale(int column)
        throws SQLException
    {
        FBJColumnMetaData colMeta = getColumnMetaData(column);
        if ((colMeta.getDataType() == 8) || (colMeta.getDataType() == 7))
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
            case 0:
            case 2:
                return java.sql.Types.INTEGER;
            case 1:
                return java.sql.Types.BIT;
            case 3:
                return java.sql.Types.SMALLINT;
            case 4:
                return java.sql.Types.FLOAT;
            case 5:
                return java.sql.Types.REAL;
            case 6:
                return java.sql.Types.DOUBLE;
            case 7:
                return java.sql.Types.NUMERIC;
            case 8:
                return java.sql.Types.DECIMAL;
            case 9:
                return java.sql.Types.CHAR;
            case 10:
                return java.sql.Types.VARCHAR;
            case 11:
                return (getPrecision(column) == 1) ? java.sql.Types.BIT : java.sql.Types.BINARY;
            case 12:
                return java.sql.Types.VARBINARY;
            case 13:
                return java.sql.Types.DATE;
            case 14:
            case 15:
                return java.sql.Types.TIME;
            case 16:
            case 17:
                return java.sql.Types.TIMESTAMP;
            case 18:
            case 19:
                return java.sql.Types.OTHER;
            case 20:
                return java.sql.Types.CLOB;
            case 21:
                return java.sql.Types.BLOB;
            case 22:
                return java.sql.Types.TINYINT;
            case 23:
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
        if (!metaData.hasColumns())
            throw new SQLException("ResultSet doesn't point to a query value");

        if (column < 1 || column > metaData.getColumnCount())
            throw new SQLException("Illegal columnIndex value: " + column);

        return metaData.getColumn(--column);
    }

    public <T> T unwrap(Class<T> iface)
        throws SQLException
    {
        return null;
    }

    public boolean isWrapperFor(Class<?> iface)
        throws SQLException
    {
        return false;
    }

}
