/* Stand-in for the host platform's SqlParameter: a named, typed value of a raw SQL's '?' parameter. */
package kd.bos.db;

import java.sql.Types;

import kd.bos.stub.Values;

public class SqlParameter {

    private final String name;
    private final int dbType;
    private final Object value;

    public SqlParameter(String name, int dbType, Object value) {
        this.name = name;
        this.dbType = dbType;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public int getDbType() {
        return dbType;
    }

    public Object getValue() {
        return value;
    }

    /** The value as its SQL type gives it. */
    Object typedValue() {
        switch (dbType) {
            case Types.BIGINT:
                return Values.toLong(value);
            case Types.INTEGER:
            case Types.SMALLINT:
                Long l = Values.toLong(value);
                return l == null ? null : l.intValue();
            case Types.DECIMAL:
            case Types.NUMERIC:
                return Values.toBigDecimal(value);
            case Types.VARCHAR:
            case Types.NVARCHAR:
            case Types.CHAR:
                return Values.toStr(value);
            default:
                return value;
        }
    }
}
