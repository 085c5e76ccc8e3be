// Stand-in for the report platform's kd.bos.entity.property.PriceProp.
package kd.bos.entity.property;

public class PriceProp extends DecimalProp {
}
