/* Stand-in for the host platform's NumericType: the kind of the numeric column types of a DataSet. */
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public abstract class NumericType extends DataType {

    protected NumericType(String name, Class<?> javaType) {
        super(name, javaType);
    }
}
