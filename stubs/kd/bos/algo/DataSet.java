// Stand-in for the report platform's kd.bos.algo.DataSet: rows kept in memory.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class DataSet implements Iterable<Row> {
    private final RowMeta rowMeta;
    private final List<Object[]> rows;

    DataSet(RowMeta rowMeta, List<Object[]> rows) {
        this.rowMeta = rowMeta;
        this.rows = rows;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    @Override
    public Iterator<Row> iterator() {
        // Every call starts again over the kept rows, so this stub can be iterated any number of
        // times, unlike the platform's DataSet, which one pass consumes.
        return rows.stream().map(values -> new Row(rowMeta, values)).iterator();
    }

    /**
     * Sorts on items "field [asc|desc]", each of which may list several, comma-separated.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public DataSet orderBy(String[] items) {
        Comparator<Object[]> order = (a, b) -> 0;
        for (String item : items) {
            for (String part : item.split(",")) {
                String[] words = part.trim().split("\\s+");
                int index = rowMeta.getFieldIndex(words[0]);
                Comparator<Object[]> byField = Comparator.comparing(
                    values -> (Comparable)values[index],
                    Comparator.nullsFirst(Comparator.naturalOrder()));
                boolean desc = words.length > 1 && "desc".equalsIgnoreCase(words[1]);
                order = order.thenComparing(desc ? byField.reversed() : byField);
            }
        }
        List<Object[]> sorted = new ArrayList<>(rows);
        sorted.sort(order);
        return new DataSet(rowMeta, sorted);
    }
}
