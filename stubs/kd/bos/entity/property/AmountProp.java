// Stand-in for the report platform's kd.bos.entity.property.AmountProp.
package kd.bos.entity.property;

public class AmountProp extends DecimalProp {
}
