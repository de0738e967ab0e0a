/* Stand-in for the host platform's SqlParameter: a typed value of a raw SQL's '?' parameter (its name is not kept). */
package kd.bos.db;

import java.sql.JDBCType;
import java.util.Locale;

import kd.bos.stub.Expr;

public class SqlParameter {

    private final int dbType;
    private final Object value;

    public SqlParameter(String name, int dbType, Object value) {
        this.dbType = dbType;
        this.value = value;
    }

    /** The value as its SQL type gives it: whole numbers, decimals and text are converted, the rest kept. */
    Object typedValue() {
        String type = JDBCType.valueOf(dbType).getName().toLowerCase(Locale.ROOT);
        return type.matches("bigint|integer|smallint|decimal|numeric|n?varchar|char") ? Expr.cast(value, type) : value;
    }
}
