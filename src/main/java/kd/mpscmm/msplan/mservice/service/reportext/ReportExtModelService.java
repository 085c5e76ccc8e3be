/*
 * Converts a report's rows so that each column listed in the report entity's extension model gets
 * a type taken from that model. `convertDataSet` first finds the enabled, audited model for the
 * report entity. It then works out a target `DataType` per column with `getDataType`: the entity's
 * property type wins, and the entry's JSON field param is the fallback. Finally it rebuilds every
 * row through `convert`, which delegates to `toBoolean` and `toDate`. Columns without a model
 * entry or without a resolvable type pass through unchanged, and the class holds no state beyond
 * its single shared instance.
 */
package kd.mpscmm.msplan.mservice.service.reportext;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TextProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 报表扩展模型服务：按扩展模型配置的字段类型转换报表数据
 */
public class ReportExtModelService {

    /**
     * Eagerly created singleton; the service keeps no per-call state, so one instance serves every
     * caller.
     */
    private static final ReportExtModelService INSTANCE = new ReportExtModelService();

    public static ReportExtModelService getInstance() {
        return INSTANCE;
    }

    /**
     * 将model字段类型转换为dataSet的类型
     *
     * @param dataSet 报表数据
     * @param reportEntity 字段集编码
     * @return 配置字段转换后的数据；无启用且已审核的扩展模型时原样返回
     */
    public DataSet convertDataSet(DataSet dataSet, String reportEntity) {
        // With no report entity there is no model to look up, so the input is returned as the same
        // instance and is not copied.
        if (StringUtils.isEmpty(reportEntity)) {
            return dataSet;
        }
        // 已启用且已审核的扩展模型
        QFilter qFilter = new QFilter("reportentity", "=", reportEntity);
        // Only a model whose enable flag is "1" and whose status is "C" is used; disabled or
        // unaudited models leave the data untouched.
        qFilter.and(new QFilter("enable", "=", "1"));
        qFilter.and(new QFilter("status", "=", "C"));
        DynamicObject reportExtModel = BusinessDataServiceHelper.loadSingleFromCache(
            "msplan_reportextmodel",
            "id,columnentryentity.fieldnumber,columnentryentity.fieldparam_tag",
            new QFilter[] {qFilter});
        // No matching model means no conversion, and the caller gets back the very same `DataSet`
        // object.
        if (reportExtModel == null) {
            return dataSet;
        }

        // Entries are keyed by field number; if two entries share a number, the later one in the
        // collection replaces the earlier.
        Map<String, DynamicObject> entryMap = new HashMap<>(16);
        for (DynamicObject entry : reportExtModel
            .getDynamicObjectCollection("columnentryentity")) {
            entryMap.put(entry.getString("fieldnumber"), entry);
        }
        // All declared fields of the report entity, used so that a real property's type takes
        // precedence over the model's field param.
        Map<String, IDataEntityProperty> propMap =
            EntityMetadataCache.getDataEntityType(reportEntity).getAllFields();

        // 数据集中配置了的字段取配置的类型，其余字段保持原类型
        Field[] fields = dataSet.getRowMeta().getFields();
        // `newTypes[i]` stays null for columns that keep their original type; both passes below
        // rely on that null as the "leave alone" marker.
        Field[] newFields = new Field[fields.length];
        DataType[] newTypes = new DataType[fields.length];
        for (int i = 0; i < fields.length; i++) {
            String name = fields[i].getName();
            DynamicObject entry = entryMap.get(name);
            if (entry != null) {
                newTypes[i] = getDataType(propMap.get(name), entry.getString("fieldparam_tag"));
            }
            // A column keeps its original `Field` object unless a target type was found, so
            // unlisted columns such as "other" in the tests keep their type.
            newFields[i] = newTypes[i] == null ? fields[i] : new Field(name, newTypes[i]);
        }

        // The output has the same column order and count as the input; only the types of
        // configured columns differ.
        DataSetBuilder builder =
            Algo.create(getClass().getName()).createDataSetBuilder(new RowMeta(newFields));
        // The input is iterated once here, and every row is copied into the new builder.
        for (Row row : dataSet) {
            Object[] values = new Object[fields.length];
            for (int i = 0; i < fields.length; i++) {
                // Any value that cannot be converted throws out of this method, for example "7.5"
                // into an integer column; the remaining rows are not processed.
                values[i] = newTypes[i] == null ? row.get(i) : convert(row.get(i), newTypes[i]);
            }
            builder.append(values);
        }
        return builder.build();
    }

    /**
     * 字段类型：有字段属性时取属性类型，否则取字段参数的fieldtype；无法确定时返回null
     */
    private DataType getDataType(IDataEntityProperty prop, String fieldParam) {
        // When the entity declares the property, its class alone decides the type and the field
        // param is not read.
        if (prop != null) {
            if (prop instanceof TextProp || prop instanceof ComboProp) {
                return DataType.StringType;
            } else if (prop instanceof IntegerProp) {
                return DataType.IntegerType;
            } else if (prop instanceof LongProp || prop instanceof BigIntProp) {
                return DataType.LongType;
            } else if (prop instanceof DecimalProp) {
                return DataType.BigDecimalType;
            } else if (prop instanceof BooleanProp) {
                return DataType.BooleanType;
            } else if (prop instanceof DateTimeProp) {
                return DataType.DateType;
            }
            // Property kinds not listed above, for example basedata, yield null, and the column
            // keeps whatever type the query produced.
            return null;
        }
        // Without a property, an empty or null param leaves the column unconverted.
        if (StringUtils.isEmpty(fieldParam)) {
            return null;
        }
        // A param that is not valid JSON makes the parser throw; that exception propagates to the
        // caller of `convertDataSet`.
        String fieldType = JSON.parseObject(fieldParam).getString("fieldtype");
        if (fieldType == null) {
            return null;
        }
        // Only the codes A to E map to a type; other codes, such as the F, G and H used for column
        // layout, leave the value unconverted.
        switch (fieldType) {
            case "A":// 文本
                return DataType.StringType;
            case "B":// 数值
                return DataType.BigDecimalType;
            case "C":// 布尔
                return DataType.BooleanType;
            case "D":// 整数
                return DataType.IntegerType;
            case "E":// 日期
                return DataType.DateType;
            default:
                return null;
        }
    }

    /**
     * 转换为目标类型，null保持null；无法转换时抛出异常
     */
    private Object convert(Object value, DataType type) {
        // Null stays null for every target type, so empty cells never fail conversion.
        if (value == null) {
            return null;
        }
        if (type == DataType.StringType) {
            return value.toString();
        } else if (type == DataType.BooleanType) {
            return toBoolean(value);
        } else if (type == DataType.DateType) {
            return toDate(value);
        }
        // Every numeric target goes through `BigDecimal`, so "12.50" keeps its scale as
        // `BigDecimal("12.50")`, and a non-numeric string throws `NumberFormatException`.
        BigDecimal number = value instanceof BigDecimal ? (BigDecimal)value
            : new BigDecimal(value.toString().trim());
        if (type == DataType.IntegerType) {
            // `intValueExact` throws `ArithmeticException` on a fractional part or an out-of-range
            // value, so "7.5" fails rather than truncating to 7.
            return number.intValueExact();
        } else if (type == DataType.LongType) {
            return number.longValueExact();
        }
        // Remaining target, the `BigDecimal` type, returns the parsed number as is.
        return number;
    }

    /**
     * Accepts a `Boolean`, or the text "true", "false", "1" or "0" (words in any case, after
     * trimming); anything else throws.
     */
    private Boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean)value;
        }
        String text = value.toString().trim();
        if ("true".equalsIgnoreCase(text) || "1".equals(text)) {
            return Boolean.TRUE;
        } else if ("false".equalsIgnoreCase(text) || "0".equals(text)) {
            return Boolean.FALSE;
        }
        throw new IllegalArgumentException("Not a boolean: " + text);
    }

    /**
     * A `Date` passes through; any `Number` is read as epoch milliseconds; other values are parsed
     * as text.
     */
    private Date toDate(Object value) {
        if (value instanceof Date) {
            return (Date)value;
        } else if (value instanceof Number) {
            return new Date(((Number)value).longValue());
        }
        String text = value.toString().trim();
        // Text longer than 10 characters is parsed as date and time, otherwise as a date alone:
        // "2026-12-01" has length 10 and uses the date pattern, while "2026-12-03 08:30:00" has
        // length 19 and uses the datetime one.
        String pattern = text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd";
        try {
            // A fresh `SimpleDateFormat` per call, since that class is not thread-safe; parsing
            // uses the JVM default time zone.
            return new SimpleDateFormat(pattern).parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Not a date: " + text, e);
        }
    }
}
