// Stand-in for the report platform's kd.bos.algo.DataType: the types of a DataSet's fields.
package kd.bos.algo;

public class DataType {
    public static final DataType StringType = new DataType();
    public static final DataType IntegerType = new DataType();
    public static final DataType LongType = new DataType();
    public static final DataType BigDecimalType = new DataType();
    public static final DataType BooleanType = new DataType();
    public static final DataType DateType = new DataType();
}
