// Stand-in for the report platform's kd.bos.entity.property.IntegerProp.
package kd.bos.entity.property;

public class IntegerProp extends DecimalProp {
}
