/*
 * Applies a report query's head filters to an in-memory `DataSet`, keeping only rows that satisfy
 * every condition. `setHeadFilter` flattens each head filter and its AND-chained filters into one
 * list. It then tests each row with `meets`, which handles the operator, null values and a
 * `%`-wildcard like. `meets` calls `compare` to order values numerically when either side is a
 * number, naturally when both are of one comparable class, and as text otherwise.
 */
package kd.mpscmm.msplan.reportext;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;

/**
 * 报表表头过滤
 */
public class ReportExtHeadFilterHelper {

    /**
     * 表头过滤条件处理：保留满足全部表头过滤条件的行
     *
     * @param queryParam 查询参数
     * @param dataSet 报表数据
     * @return 过滤后的数据；无表头过滤条件时原样返回
     */
    public static DataSet setHeadFilter(ReportQueryParam queryParam, DataSet dataSet) {
        // Each head filter and the filters AND-chained onto it are all treated as required
        // conditions; OR-chained filters are not read.
        List<QFilter> filters = new ArrayList<>(16);
        for (QFilter headFilter : queryParam.getFilter().getHeadFilters()) {
            filters.add(headFilter);
            filters.addAll(headFilter.getAndFilters());
        }
        // With no conditions the input is returned as the same instance, so no copy is made.
        if (filters.isEmpty()) {
            return dataSet;
        }

        // The output reuses the input's `RowMeta`, so columns and types are unchanged; only rows
        // are dropped.
        RowMeta rowMeta = dataSet.getRowMeta();
        int fieldCount = rowMeta.getFields().length;
        DataSetBuilder builder =
            Algo.create(ReportExtHeadFilterHelper.class.getName()).createDataSetBuilder(rowMeta);
        for (Row row : dataSet) {
            boolean meetsAll = true;
            for (QFilter filter : filters) {
                // `&=` keeps evaluating every filter even after one fails, so an unsupported
                // operator throws on the first row whatever the other conditions say.
                meetsAll &=
                    meets(row.get(filter.getProperty()), filter.getCP(), filter.getValue());
            }
            if (meetsAll) {
                // Matching rows are copied value by value into the new builder.
                Object[] values = new Object[fieldCount];
                for (int i = 0; i < fieldCount; i++) {
                    values[i] = row.get(i);
                }
                builder.append(values);
            }
        }
        return builder.build();
    }

    private static boolean meets(Object value, String operator, Object filterValue) {
        // Null handling: "=" is true only when both sides are null, "<>" when exactly one is, and
        // the ordering operators are false whenever either side is null.
        boolean both = value != null && filterValue != null;
        switch (operator) {
            case "=":
                return both ? compare(value, filterValue) == 0 : value == filterValue;
            case "!=":
            case "<>":
                return both ? compare(value, filterValue) != 0 : value != filterValue;
            case ">":
                return both && compare(value, filterValue) > 0;
            case ">=":
                return both && compare(value, filterValue) >= 0;
            case "<":
                return both && compare(value, filterValue) < 0;
            case "<=":
                return both && compare(value, filterValue) <= 0;
            case "like":
                // %为任意字符
                return both && value.toString().matches(Arrays.stream(
                    filterValue.toString().split("%", -1)).map(Pattern::quote)
                    .collect(Collectors.joining(".*")));
            default:
                // Operators such as "between" are rejected here; the query plugin reports this as
                // a sort-and-filter error.
                throw new IllegalArgumentException("Unsupported filter operator: " + operator);
        }
    }

    /**
     * 数值按数值比较，同类可比较的值按其顺序，其余按文本比较
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object value, Object filterValue) {
        // If either side is a number, both are compared as `BigDecimal` via `toString`, so the
        // string "10" compares numerically with `BigDecimal("9")`. Text that is not numeric throws
        // `NumberFormatException`.
        if (value instanceof Number || filterValue instanceof Number) {
            return new BigDecimal(value.toString())
                .compareTo(new BigDecimal(filterValue.toString()));
        }
        // Values of the same comparable class, for example two `Date` objects, use their natural
        // order.
        if (value instanceof Comparable && value.getClass() == filterValue.getClass()) {
            return ((Comparable)value).compareTo(filterValue);
        }
        // Mixed non-numeric classes fall back to comparing their string forms lexicographically.
        return value.toString().compareTo(filterValue.toString());
    }
}
