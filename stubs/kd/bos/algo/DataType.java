/* Stand-in for the host platform's DataType: the type of a DataSet column, with the Java class of its values. */
package kd.bos.algo;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;

import kd.bos.algo.datatype.NumericType;
import kd.bos.stub.Expr;

public class DataType {

    public static final DataType StringType = new DataType("String", String.class);
    public static final DataType BooleanType = new DataType("Boolean", Boolean.class);
    public static final DataType DateType = new DataType("Date", Date.class);
    public static final DataType TimestampType = new DataType("Timestamp", Timestamp.class);
    public static final DataType AnyType = new DataType("Any", Object.class);
    public static final DataType IntegerType = new NumericType("Integer", Integer.class) { };
    public static final DataType LongType = new NumericType("Long", Long.class) { };
    public static final DataType BigDecimalType = new NumericType("BigDecimal", BigDecimal.class) { };
    public static final DataType DoubleType = new NumericType("Double", Double.class) { };

    private final String name;
    private final Class<?> javaType;

    protected DataType(String name, Class<?> javaType) {
        this.name = name;
        this.javaType = javaType;
    }

    public Class<?> getJavaType() {
        return javaType;
    }

    /** The column type of values of a Java class (AnyType when unknown). */
    public static DataType of(Class<?> type) {
        if (type == null) {
            return AnyType;
        }
        if (type == Long.class || type == long.class) {
            return LongType;
        }
        if (type == Integer.class || type == int.class || type == Short.class || type == Byte.class) {
            return IntegerType;
        }
        if (BigDecimal.class.isAssignableFrom(type) || type == Float.class) {
            return BigDecimalType;
        }
        if (type == Double.class || type == double.class) {
            return DoubleType;
        }
        if (type == Boolean.class || type == boolean.class) {
            return BooleanType;
        }
        if (Timestamp.class.isAssignableFrom(type)) {
            return TimestampType;
        }
        if (Date.class.isAssignableFrom(type)) {
            return DateType;
        }
        if (CharSequence.class.isAssignableFrom(type) || type == Character.class) {
            return StringType;
        }
        return AnyType;
    }

    /** A value converted to this type (null stays null). */
    public Object convert(Object v) {
        if (v == null || javaType.isInstance(v) && javaType != Object.class) {
            return v;
        }
        if (this instanceof NumericType || this == BooleanType || this == StringType) {
            return Expr.cast(v, name);
        }
        if (this == TimestampType && v instanceof Date) {
            return new Timestamp(((Date) v).getTime());
        }
        return v;
    }

    @Override
    public String toString() {
        return name;
    }
}
