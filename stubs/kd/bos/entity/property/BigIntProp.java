// Stand-in for the report platform's kd.bos.entity.property.BigIntProp.
package kd.bos.entity.property;

public class BigIntProp extends DecimalProp {
}
