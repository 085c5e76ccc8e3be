// Stand-in for the report platform's kd.bos.dataentity.metadata.IDataEntityProperty.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
    String getName();

    String getAlias();

    String getTableGroup();

    Object clone() throws CloneNotSupportedException;
}
