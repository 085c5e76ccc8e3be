// Stand-in for the report platform's kd.bos.algo.datatype.DateType.
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public class DateType extends DataType {
}
