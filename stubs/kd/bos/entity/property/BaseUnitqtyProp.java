// Stand-in for the report platform's kd.bos.entity.property.BaseUnitqtyProp.
package kd.bos.entity.property;

public class BaseUnitqtyProp extends QtyProp {
}
