// Stand-in for the report platform's kd.bos.entity.property.CurrencyProp.
package kd.bos.entity.property;

public class CurrencyProp extends BasedataProp {
}
