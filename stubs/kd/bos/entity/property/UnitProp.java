// Stand-in for the report platform's kd.bos.entity.property.UnitProp.
package kd.bos.entity.property;

public class UnitProp extends BasedataProp {
}
