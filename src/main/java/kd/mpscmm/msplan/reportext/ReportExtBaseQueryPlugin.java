/*
 * Builds a report's columns from a configured extension model and post-processes the report's
 * query result. On the column side, getColumns takes the designer's columns and loads the enabled
 * model for the code returned by getReportEntity. It walks the model's column entries in seq order
 * and turns each into a report column, either by reusing a designer column or by generating one
 * from the entity's field metadata or from the entry's JSON parameters. It then records basedata
 * entity ids in the query's custom parameters. On the data side, query runs doQuery, the
 * model-driven conversion, the subclass hook and then header filtering and sorting; if any stage
 * throws, the result becomes an empty data set with a message.
 */
package kd.mpscmm.msplan.reportext;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BaseUnitqtyProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.CurrencyProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.PriceProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.entity.property.UnitProp;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ColumnStyle;
import kd.bos.entity.report.ComboReportColumn;
import kd.bos.entity.report.DateTimeReportColumn;
import kd.bos.entity.report.DecimalReportColumn;
import kd.bos.entity.report.MulBasedataReportColumn;
import kd.bos.entity.report.MulComboReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.report.TimeReportColumn;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;
import kd.mpscmm.msplan.mservice.service.reportext.ReportExtModelService;

/**
 * Both entry points depend on getReportEntity. A subclass that returns an empty code keeps the
 * designer's columns unchanged, because buildDynColumn returns before loading any model.
 */
public class ReportExtBaseQueryPlugin extends AbstractReportListDataPlugin {

    private static final Log logger = LogFactory.getLog(ReportExtBaseQueryPlugin.class);
    /**
     * Appended after every entry in errorStr and buildStr, so a message shown to the user lists
     * one problem per line.
     */
    public static final String SPLITCHAR = "\r\n";// 换行符
    /**
     * 动态列 信息在customParam存储的key
     */
    private static final String QUERY_CACHE_ENTITYMAP = "querycacheentity";

    /**
     * 返回报表对应的字段集编码（ReportExtModel的reportentity），子类覆写
     */
    public String getReportEntity(ReportQueryParam queryParam) {
        // With this empty default, buildDynColumn returns early and leaves columnList untouched.
        // dealModelField still passes the empty value on to convertDataSet.
        return "";
    }

    /**
     * Each stage has its own try block, so the message names the stage that failed. Each stage
     * gets the previous stage's output: conversion sees the rows from doQuery, and filtering sees
     * the result of the extension hook. A null from doQuery skips every stage, and null is
     * returned as is.
     */
    @Override
    public DataSet query(ReportQueryParam param, Object obj) throws Throwable {
        DataSet dataSet = doQuery(param, obj);
        if (dataSet != null) {
            // Read here only for the error message below; dealModelField calls getReportEntity
            // again on its own.
            String reportEntity = getReportEntity(param);

            try {
                // 将model字段类型转换为dataSet的类型
                dataSet = dealModelField(dataSet, param);
            } catch (Exception e) {
                logger.error(e);// 记录日志
                String message = String.format(
                    ResManager.loadKDString(
                        "字段集编码为“%1$s”的报表扩展配置解析错误，请检查配置：%2$s",
                        "ReportExtBaseQueryPlugin_04", "mpscmm-msplan-report",
                        new Object[0]),
                    reportEntity, e.getMessage());
                param.setMessage(message);// 返回提示打开报表后显示的信息
                // Returning an empty data set instead of rethrowing lets the report open and show
                // the message set on param. The later stages are not run.
                return buildNullResult(param, obj);
            }

            try {
                // 二开接口处理
                dataSet = dealDataSetCustomerExt(dataSet);
            } catch (Exception e) {
                logger.error(e);// 记录日志
                String message = String.format(
                    ResManager.loadKDString("二开接口处理发生错误：%1$s",
                        "ReportExtBaseQueryPlugin_05",
                        "mpscmm-msplan-report", new Object[0]),
                    e.getMessage());
                param.setMessage(message);// 返回提示打开报表后显示的信息
                return buildNullResult(param, obj);
            }

            try {
                // 表头过滤条件处理、排序处理
                dataSet = filterAndSort(dataSet, param);
            } catch (Exception e) {
                logger.error(e);// 记录日志
                String message = String.format(
                    ResManager.loadKDString("排序及过滤处理发生错误：%1$s",
                        "ReportExtBaseQueryPlugin_06",
                        "mpscmm-msplan-report", new Object[0]),
                    e.getMessage());
                param.setMessage(message);// 返回提示打开报表后显示的信息
                return buildNullResult(param, obj);
            }
        }

        return dataSet;
    }

    /**
     * 生成空的结果集
     */
    private DataSet buildNullResult(ReportQueryParam param, Object obj) {
        // param and obj are not used. The result has a single Long column named id and no rows,
        // because build is called without adding any row.
        Algo algo = Algo.create(this.getClass().getName());
        RowMeta rowMeta = new RowMeta(new Field[] {new Field("id", DataType.LongType)});
        DataSetBuilder builder = algo.createDataSetBuilder(rowMeta);
        return builder.build();
    }

    /**
     * 将model字段类型转换为dataSet的类型
     */
    private DataSet dealModelField(DataSet dataSet, ReportQueryParam queryParam) {
        // Uses the same report entity code that buildDynColumn uses, so the data conversion and
        // the column building read one configuration key.
        return ReportExtModelService.getInstance().convertDataSet(dataSet,
            getReportEntity(queryParam));
    }

    /**
     * 二开接口处理，子类可覆写做二开，选择性对query的dataSet对象进行加工处理
     *
     * @param dataSet
     * @return
     */
    public DataSet dealDataSetCustomerExt(DataSet dataSet) {
        // 默认直接返回，子类根据需要处理
        return dataSet;
    }

    /**
     * 构建dataSet结果集
     */
    public DataSet doQuery(ReportQueryParam param, Object obj) throws Throwable {
        // The default returns null, which query passes through without running any of its later
        // stages.
        return null;
    }

    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        // The superclass result is the starting list; buildDynColumn edits this same list object
        // in place, and it is what gets returned.
        List<AbstractReportColumn> columnList = super.getColumns(columns);
        ReportQueryParam queryParam = getQueryParam();
        buildDynColumn(queryParam, columnList);
        // Must run after buildDynColumn, so that the cached entity map is built from the rebuilt
        // columns and not the designer's.
        setDynamicObjectCache(queryParam, columnList);
        return columnList;
    }

    private DynamicObjectCollection getColumnFields(DynamicObject reportExtModel) {
        DynamicObjectCollection fieldsColl =
            reportExtModel.getDynamicObjectCollection("columnentryentity");

        // Sorts the loaded collection in place by seq; this order becomes the order of the rebuilt
        // columns. Lists of zero or one entry are not sorted.
        if (fieldsColl.size() > 1) {
            fieldsColl.sort(Comparator.comparing(o -> o.getInt("seq")));
        }
        return fieldsColl;
    }

    private void buildDynColumn(ReportQueryParam queryParam,
        List<AbstractReportColumn> columnList) {
        // An empty code, or no matching model, leaves columnList exactly as the superclass
        // returned it.
        String reportEntity = getReportEntity(queryParam);

        if (StringUtils.isEmpty(reportEntity)) {
            return;
        }
        DynamicObject reportExtModel = getReportExtModel(reportEntity);
        if (reportExtModel == null) {
            return;
        }

        // 开始时间
        long startTime = System.currentTimeMillis();

        // 获取字段集合，根据SEQ排序
        DynamicObjectCollection fieldsColl = getColumnFields(reportExtModel);

        // Read from the selected fields listed in getSelectProperties, and used only for logging.
        String modelNumber = reportExtModel.getString("number");
        logger.info("-------ReportExtBaseQueryPlugin---------reportEntity:" + reportEntity
            + ",reortExtModel.number=" + modelNumber + ",fieldsColl.size=" + fieldsColl.size());

        // 根据节点字段集编码(主实体)，获取所有主实体基础字段
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(reportEntity);
        // Keyed by field name. A configured fieldnumber found here goes through the metadata
        // branches below; otherwise only the entry's JSON parameters can produce a column.
        Map<String, IDataEntityProperty> propMap = mainType.getAllFields();

        // 初始报表原有列
        Map<String, ReportColumn> existColumnMap = getExistsColumnMap(columnList);
        // 初始化最终列数据
        List<AbstractReportColumn> retColumnList = new ArrayList<>(16);
        // 记录在配置表中的报表字段
        Set<String> displayFieldNumberSet = new HashSet<>(64);
        // 用来存储所有错误信息
        StringBuilder errorStr = new StringBuilder();
        // 用来打印最大级别日志
        StringBuilder buildStr = new StringBuilder();
        buildStr.append("reortExtModel:").append(modelNumber).append(SPLITCHAR);

        for (DynamicObject entry : fieldsColl) {
            String fieldNumber = entry.getString("fieldnumber");
            String captionName = entry.getString("fieldname");
            boolean fieldunvisible = entry.getBoolean("fieldunvisible");
            boolean isShowSummary = entry.getBoolean("showsummary");
            String fieldParam = entry.getString("fieldparam_tag");
            // Null, empty and "{}" all count as having no parameters, so a tag of "{}" behaves
            // like an unset tag and is never parsed.
            boolean isNullFieldParam =
                fieldParam == null || "".equals(fieldParam) || "{}".equals(fieldParam);

            // 记录在配置表中的报表字段
            if (!fieldunvisible) {
                // Added before the metadata lookup, so entries that are skipped further down still
                // count as displayed.
                displayFieldNumberSet.add(fieldNumber);
            }

            IDataEntityProperty initProp = propMap.get(fieldNumber);
            // An entry with neither a metadata field nor parameters cannot produce a column, so it
            // is only logged. Since it never reaches retColumnList, a designer column with the
            // same key is dropped when columnList is replaced.
            if (isNullFieldParam && initProp == null) {
                buildStr.append("fieldNumber not find  IDataEntityProperty :").append(fieldNumber)
                    .append(SPLITCHAR);
                continue;
            }

            try {
                JSONObject fieldParamjson = new JSONObject();

                // A malformed tag makes JSON.parseObject throw. The catch below records this as an
                // error entry and stops the loop.
                if (!isNullFieldParam) {
                    fieldParamjson = JSON.parseObject(fieldParam);
                }
                // These two keys overwrite any values of the same name in the tag. Helpers that
                // get a null property read the key and caption from here; getFieldKey and
                // genBaseDataPropColumn read the key under the name fieldnumer.
                fieldParamjson.put("fieldnumer", fieldNumber);
                fieldParamjson.put("fieldname", captionName);
                ReportColumn addReportColumn = null;
                ReportColumn existsColumn = existColumnMap.get(fieldNumber);
                if (existsColumn != null) {
                    // The caption is applied as soon as the designer column is found, even if a
                    // later branch skips this entry.
                    existsColumn.setCaption(new LocaleString(captionName));
                }
                if (initProp != null) {

                    // Column builders get this copy, not the instance returned by getAllFields.
                    // For basedata, the copy also carries the ref id property that copyProp
                    // rebuilds.
                    IDataEntityProperty prop = copyProp(initProp, errorStr);
                    // 判断deep copy中是否产生错误
                    if (prop == null) {
                        buildStr.append("fieldNumber:").append(fieldNumber).append(" is null")
                            .append(" ,continue.").append(SPLITCHAR);
                        continue;
                    }

                    // A designer column takes priority over a generated one. It is patched from
                    // the copied property and the JSON, then added at its configured position.
                    if (existsColumn != null) {
                        resetExistsColumnProp(existsColumn, prop, fieldParamjson, isShowSummary);
                        buildStr.append("fieldNumber:").append(fieldNumber)
                            .append(" is exists column").append(" ,continue.").append(SPLITCHAR);
                        retColumnList.add(existsColumn);
                        continue;
                    }

                    // 根据字段属性类型构建报表列
                    if (prop instanceof BasedataProp) {
                        addReportColumn = genBaseDataColumn((BasedataProp)prop, fieldParamjson);
                        buildStr.append("fieldNumber:").append(fieldNumber)
                            .append(" is MaterielProp.").append(SPLITCHAR);
                    } else if (prop instanceof ComboProp) {
                        addReportColumn = genCombColumn((ComboProp)prop, fieldParamjson);
                        buildStr.append("fieldNumber:").append(fieldNumber)
                            .append(" is ComboProp.").append(SPLITCHAR);
                    } else if (prop instanceof BaseUnitqtyProp) {
                        addReportColumn =
                            genBaseUnitqtyColumn((BaseUnitqtyProp)prop, fieldParamjson);
                        buildStr.append("fieldNumber:").append(fieldNumber)
                            .append(" is BaseUnitqtyProp.").append(SPLITCHAR);
                    } else if (prop instanceof AmountProp) {
                        addReportColumn = genAmountColumn((AmountProp)prop, fieldParamjson);
                        buildStr.append("fieldNumber:").append(fieldNumber)
                            .append(" is AmountProp.").append(SPLITCHAR);
                    } else if (prop instanceof QtyProp) {
                        addReportColumn = genQtyColumn((QtyProp)prop, fieldParamjson);
                        buildStr.append("fieldNumber:").append(fieldNumber)
                            .append(" is QtyProp.").append(SPLITCHAR);
                    } else if (prop instanceof DateTimeProp) {
                        addReportColumn = genDateTimeColumn((DateTimeProp)prop, fieldParamjson);
                        buildStr.append("fieldNumber:").append(fieldNumber)
                            .append(" is DateTimeProp.").append(SPLITCHAR);
                    } else if (prop instanceof TimeProp) {
                        addReportColumn = genTimeColumn((TimeProp)prop, fieldParamjson);
                        buildStr.append("fieldNumber:").append(fieldNumber)
                            .append(" is TimeProp.").append(SPLITCHAR);
                    } else if (prop instanceof BooleanProp) {
                        addReportColumn = genBooleanColumn((BooleanProp)prop, fieldParamjson);
                        buildStr.append("fieldNumber:").append(fieldNumber)
                            .append(" is BooleanProp.").append(SPLITCHAR);
                    } else if (prop instanceof PriceProp) {
                        addReportColumn = genPriceColumn((PriceProp)prop, fieldParamjson);
                        buildStr.append("fieldNumber:").append(fieldNumber)
                            .append(" is PriceProp.").append(SPLITCHAR);
                    } else if (prop instanceof FlexProp) {
                        // Flex fields produce no column and add a message to errorStr. Once the
                        // loop ends, the whole rebuild falls back to the designer's columns.
                        buildStr.append("fieldNumber:").append(fieldNumber)
                            .append(" is FlexProp.").append(SPLITCHAR);
                        errorStr.append(String
                            .format(ResManager.loadKDString(
                                "字段[%1$s]%2$s为弹性域类型，暂不支持自动创建报表列，请在业务报表中自行建立该弹性域字段.",
                                "ReportExtBaseQueryPlugin_01",
                                "mpscmm-msplan-report", new Object[0]), fieldNumber, captionName))
                            .append(SPLITCHAR);
                        continue;
                    } else if (prop instanceof LongProp) {
                        addReportColumn = genLongColumn((LongProp)prop, fieldParamjson);
                        buildStr.append("fieldNumber:").append(fieldNumber)
                            .append(" is LongProp.").append(SPLITCHAR);
                    } else if (prop instanceof BigIntProp) {
                        addReportColumn = genBigIntColumn((BigIntProp)prop, fieldParamjson);
                        buildStr.append("fieldNumber:").append(fieldNumber)
                            .append(" is LongProp.").append(SPLITCHAR);
                    } else if (prop instanceof IntegerProp) {
                        addReportColumn = genIntegerColumn((IntegerProp)prop, fieldParamjson);
                        buildStr.append("fieldNumber:").append(fieldNumber)
                            .append(" is IntegerProp.").append(SPLITCHAR);
                    } else if (prop instanceof DecimalProp) {
                        addReportColumn = genDecimalColumn((DecimalProp)prop, fieldParamjson);
                        buildStr.append("fieldNumber:").append(fieldNumber)
                            .append(" is DecimalProp.").append(SPLITCHAR);
                    } else if (prop instanceof TextProp) {
                        addReportColumn = genTextColumn((TextProp)prop, fieldParamjson);
                        buildStr.append("fieldNumber:").append(fieldNumber)
                            .append(" is TextProp.").append(SPLITCHAR);
                    } else if (prop instanceof MulBasedataProp) {
                        buildStr.append("fieldNumber:").append(fieldNumber)
                            .append(" is MulBasedataProp.").append(SPLITCHAR);
                        addReportColumn =
                            genMulBasedataReportColumn((MulBasedataProp)prop, fieldParamjson);
                    } else if (prop instanceof MulComboProp) {
                        buildStr.append("fieldNumber:").append(fieldNumber)
                            .append(" is MulComboProp.").append(SPLITCHAR);
                        addReportColumn =
                            genMulComboReportColumn((MulComboProp)prop, fieldParamjson);
                    } else {
                        // Any other property type becomes a plain text column bound to the copied
                        // property.
                        buildStr.append("fieldNumber:").append(fieldNumber)
                            .append(" is unsupplort type,display with text.").append(SPLITCHAR);
                        addReportColumn = genDefaultColumn(prop, fieldParamjson);
                    }

                    // Applies only when prop is a DecimalProp other than BigIntProp or
                    // IntegerProp. The cast relies on the builder chosen above having returned a
                    // DecimalReportColumn. showsummary true stores 1 and false stores 0.
                    if (addReportColumn != null && prop instanceof DecimalProp
                        && !(prop instanceof BigIntProp) && !(prop instanceof IntegerProp)) {
                        // 默认合计行，配置是否显示合计值
                        ((DecimalReportColumn)addReportColumn).setSummary(isShowSummary ? 1 : 0);
                    }
                } else if (!isNullFieldParam) {
                    // Without metadata, the parameters alone drive the result. A matching designer
                    // column is patched and kept; otherwise fieldtype picks the builder.
                    if (existsColumn != null) {
                        resetExistsColumnProp(existsColumn, null, fieldParamjson, isShowSummary);
                        retColumnList.add(existsColumn);
                        continue;
                    }
                    // Returns null for an empty or unknown fieldtype; then nothing is added for
                    // this entry.
                    addReportColumn = genColumnByFieldParam(fieldParamjson);
                }

                if (addReportColumn != null) {
                    // Only generated columns are hidden here. Designer columns configured with
                    // fieldunvisible are hidden by the pass after the loop, because they are
                    // missing from displayFieldNumberSet.
                    if (fieldunvisible) {
                        addReportColumn.setHide(true);
                        buildStr.append("fieldNumber:").append(fieldNumber)
                            .append(" setHide = true.").append(SPLITCHAR);
                    }

                    // The caption comes from the entry's fieldname and overrides any caption set
                    // by the builder.
                    addReportColumn.setCaption(new LocaleString(captionName));
                    retColumnList.add(addReportColumn);
                }

            } catch (Exception e) {
                // One failing entry stops processing of all remaining entries. The message added
                // here makes the method return with the original columns.
                logger.error(e);// 记录日志
                String error = getSimpleExceptionString(e);
                errorStr.append(String.format(
                    ResManager.loadKDString("字段[%1$s]%2$s在构建报表列时发生错误:%3$s.",
                        "ReportExtBaseQueryPlugin_02", "mpscmm-msplan-report", new Object[0]),
                    fieldNumber, captionName, error)).append(SPLITCHAR);
                // 一旦遇到异常，跳出循环，提示错误信息，不再继续处理
                break;
            }
        }

        // 有错误信息时，提示错误信息，不返回字段
        if (errorStr != null && errorStr.length() > 0) {
            // columnList has not been modified yet, so the report opens with its designed columns
            // plus this message. buildStr is not logged on this path.
            queryParam.setMessage(errorStr.toString());
            long allCost = System.currentTimeMillis() - startTime;
            logger.info(
                "mpscmm-msplan-ReportExtBaseQueryPlugin,build dynamic column allCost:" + allCost
                    + "ms");
            return;
        }

        // 没有配置到字段集中，原来自带的字段，需要隐藏
        if (!existColumnMap.isEmpty()) {
            // Designer columns missing from displayFieldNumberSet are hidden. Those also in
            // retColumnList (configured with fieldunvisible) remain in the report hidden. Columns
            // that were never configured are hidden and then left out by the replacement below.
            for (Map.Entry<String, ReportColumn> existsEntry : existColumnMap.entrySet()) {
                String fieldNumber = existsEntry.getKey();
                ReportColumn reportColumn = existsEntry.getValue();

                // Columns that are already hidden are skipped.
                if (reportColumn.isHide()) {
                    continue;
                }

                if (!displayFieldNumberSet.contains(fieldNumber)) {
                    reportColumn.setHide(true);
                    buildStr.append("fieldNumber:").append(fieldNumber).append(" setHide = true.")
                        .append(SPLITCHAR);
                }

            }
        }

        // 用构建后的列替换原有列
        columnList.clear();
        // The list is changed in place because getColumns returns this same instance. Entries of
        // the original list that are not ReportColumn instances are not carried over.
        columnList.addAll(retColumnList);

        // 记录最大级别日志
        if (buildStr != null && buildStr.length() > 0) {
            // This detail log is written only when the rebuild succeeds.
            logger.info(buildStr.toString());
        }
        // Measures the time from just after the model was loaded until the columns were replaced.
        long allCost = System.currentTimeMillis() - startTime;
        logger.info("mpscmm-msplan-ReportExtBaseQueryPlugin,build dynamic column allCost:" + allCost
            + "ms");
    }

    /**
     * 获取基础数据的显示属性，优先取字段参数配置，其次取IDataEntityProperty 如果都为空，默认返回名称
     *
     * @param prop
     * @param fieldParamjson
     * @return
     */
    private String getDisplayProp(BasedataProp prop, JSONObject fieldParamjson) {
        String displayProp = "";

        // Order of precedence: the JSON displayprop, then the property's display prop, then
        // "name". Example: {"displayprop":""} with prop null gives "name". A missing key with a
        // property whose display prop is "number" gives "number".
        if (fieldParamjson.containsKey("displayprop")) {
            displayProp = fieldParamjson.getString("displayprop");
        }

        if (prop != null && StringUtils.isEmpty(displayProp)) {
            displayProp = prop.getDisplayProp();
        }
        return StringUtils.isEmpty(displayProp) ? "name" : displayProp;
    }

    /**
     * 获取字段编码，有字段属性时取属性名，否则取字段配置表配置的字段编码
     */

    private String getFieldKey(IDataEntityProperty prop, JSONObject fieldParamjson) {
        // Parameter-only columns take their key from the fieldnumer value written by
        // buildDynColumn; metadata columns use the property name.
        return prop == null ? fieldParamjson.getString("fieldnumer") : prop.getName();
    }

    /**
     * 构建基础数据类型列，如：物料，供应商等
     *
     * @param prop
     * @param fieldParamjson
     * @return
     */
    private ReportColumn genBaseDataColumn(BasedataProp prop, JSONObject fieldParamjson) {
        String fieldKey = getFieldKey(prop, fieldParamjson);
        // Without a property, the base entity comes from the JSON key entityobject. If that key is
        // missing, getString gives null.
        String entityId =
            prop == null ? fieldParamjson.getString("entityobject") : prop.getBaseEntityId();
        ReportColumn column = ReportColumn.createBaseDataColumn(fieldKey, entityId);
        column.setDisplayProp(getDisplayProp(prop, fieldParamjson));
        if (prop != null) {
            column.setFieldProperty(prop);
            // Unit and currency properties overwrite the field type with unit or currency.
            // getDynamicObjectEntityMap records only columns whose type is basedata, so these
            // columns are not recorded there.
            if (prop instanceof UnitProp) {
                column.setFieldType("unit");
            }
            if (prop instanceof CurrencyProp) {
                column.setFieldType("currency");
            }
        }
        return column;
    }

    /**
     * 基础数据属性字段
     */
    public ReportColumn genBaseDataPropColumn(JSONObject fieldParamjson) {
        // Built only from JSON: fieldnumer, refbasedataprop and displayprop are passed as read, so
        // missing keys arrive as null.
        String fieldKey = fieldParamjson.getString("fieldnumer");
        String refBasedataProp = fieldParamjson.getString("refbasedataprop");
        String displayProp = fieldParamjson.getString("displayprop");

        ReportColumn column =
            ReportColumn.createBaseDataPropColumn(fieldKey, refBasedataProp, displayProp);
        column.setCaption(new LocaleString(fieldParamjson.getString("fieldname")));
        return column;
    }

    /**
     * 构建金额列
     *
     * @param prop
     * @param fieldParamjson
     * @return
     */
    private ReportColumn genAmountColumn(AmountProp prop, JSONObject fieldParamjson) {
        // genDecimalColumn first sets the type to decimal, and it is replaced with amount here.
        // The currency field is bound only when the property names a control property.
        DecimalReportColumn column = genDecimalColumn(prop, fieldParamjson);
        column.setFieldType("amount");
        if (prop != null && prop.getControlPropName() != null) {
            column.setCurrencyField(prop.getControlPropName());
        }
        return column;
    }

    /**
     * 构建单价列
     *
     * @param prop
     * @param fieldParamjson
     * @return
     */
    private ReportColumn genPriceColumn(PriceProp prop, JSONObject fieldParamjson) {
        // Same pattern as genAmountColumn, with the type price. Without a property no currency
        // field is set.
        DecimalReportColumn column = genDecimalColumn(prop, fieldParamjson);
        column.setFieldType("price");
        if (prop != null && prop.getControlPropName() != null) {
            column.setCurrencyField(prop.getControlPropName());
        }
        return column;
    }

    private ReportColumn genQtyColumn(QtyProp prop, JSONObject fieldParamjson) {
        DecimalReportColumn column = genDecimalColumn(prop, fieldParamjson);

        // A non-empty unit field, taken from JSON measureunitfield or from the property's related
        // unit, links the quantity to its unit. An empty value leaves no unit field set.
        String unitField = getMeasureUnitField(prop, fieldParamjson);
        if (!StringUtils.isEmpty(unitField)) {
            column.setMeasureUnitField(unitField);
        }
        column.setFieldType("qty");
        return column;
    }

    private DecimalReportColumn genDecimalColumn(DecimalProp prop, JSONObject fieldParamjson) {
        DecimalReportColumn column = new DecimalReportColumn();
        column.setFieldKey(getFieldKey(prop, fieldParamjson));
        if (prop != null) {
            column.setFieldProperty(prop);
        }
        // Zero display and scale come from the JSON when the keys are present, otherwise from the
        // property. The type set here is overwritten by callers that set their own.
        column.setNoDisplayScaleZero(false);
        column.setZeroShow(getIsZeroShow(prop, fieldParamjson));
        column.setScale(getScale(prop, fieldParamjson));
        column.setFieldType("decimal");
        return column;
    }

    private ReportColumn genDateTimeColumn(DateTimeProp prop, JSONObject fieldParamjson) {
        DateTimeReportColumn column = new DateTimeReportColumn();
        column.setFieldKey(getFieldKey(prop, fieldParamjson));
        column.setFieldType("date");
        if (prop != null) {
            column.setFieldProperty(prop);
        }
        // The property, when present, is bound before the mask is set, so a JSON dateformatmask
        // still determines the mask.
        column.setMask(getDateTimeFormatMask(prop, fieldParamjson));
        return column;
    }

    private ReportColumn genTimeColumn(TimeProp prop, JSONObject fieldParamjson) {
        TimeReportColumn column = new TimeReportColumn();
        column.setFieldKey(getFieldKey(prop, fieldParamjson));
        column.setFieldType("time");
        if (prop != null) {
            column.setFieldProperty(prop);
        }
        return column;
    }

    /**
     * 日期字段当没有数据属性时，可以根据fieldParamjson来设置日期的格式
     *
     * @param prop
     * @param fieldParamjson 格式是否为{"datedefaultvalue":"B","dateformatmask":"A"}
     * @return 日期格式
     */
    private String getDateTimeFormatMask(DateTimeProp prop, JSONObject fieldParamjson) {
        String defMask = "yyyy-MM-dd HH:mm:ss";
        // Any dateformatmask value other than "A" gives date only: "A" yields yyyy-MM-dd HH:mm:ss
        // and "B" yields yyyy-MM-dd. Without the key, a non-empty property mask is used; otherwise
        // the full date-time pattern.
        if (fieldParamjson != null && fieldParamjson.containsKey("dateformatmask")) {
            String type = fieldParamjson.getString("dateformatmask");
            return "A".equals(type) ? defMask : "yyyy-MM-dd";
        } else if (prop != null) {
            if (!StringUtils.isEmpty(prop.getMask())) {
                return prop.getMask();
            }
        }
        return defMask;
    }

    private ReportColumn genMulComboReportColumn(MulComboProp prop, JSONObject fieldParamjson) {
        MulComboReportColumn column = new MulComboReportColumn();
        column.setFieldKey(getFieldKey(prop, fieldParamjson));
        if (prop != null) {
            column.setFieldProperty(prop);
        }
        return column;
    }

    private ReportColumn genMulBasedataReportColumn(MulBasedataProp prop,
        JSONObject fieldParamjson) {
        MulBasedataReportColumn column = new MulBasedataReportColumn();
        column.setFieldKey(getFieldKey(prop, fieldParamjson));
        if (prop != null) {
            column.setFieldProperty(prop);
        }
        return column;
    }

    private ReportColumn genLongColumn(LongProp prop, JSONObject fieldParamjson) {
        // Long and big-int columns both get the bigint field type. Zero display comes from JSON
        // zeroshow or from the property.
        ReportColumn column = genCommonColumn(prop, fieldParamjson, "bigint");
        column.setZeroShow(getIsZeroShow(prop, fieldParamjson));
        return column;
    }

    private ReportColumn genBigIntColumn(BigIntProp prop, JSONObject fieldParamjson) {
        ReportColumn column = genCommonColumn(prop, fieldParamjson, "bigint");
        column.setZeroShow(getIsZeroShow(prop, fieldParamjson));
        return column;
    }

    private boolean getIsZeroShow(IDataEntityProperty prop, JSONObject fieldParamjson) {
        // JSON zeroshow overrides the property, and getBooleanValue reads a null value as false.
        // Without the key, only DecimalProp and LongProp supply a flag; every other case,
        // including a null prop, gives false.
        if (fieldParamjson != null && fieldParamjson.containsKey("zeroshow")) {
            return fieldParamjson.getBooleanValue("zeroshow");
        }

        if (prop instanceof DecimalProp) {
            return ((DecimalProp)prop).isZeroShow();
        } else if (prop instanceof LongProp) {
            return ((LongProp)prop).isZeroShow();
        } else {
            return false;
        }
    }

    private int getScale(DecimalProp prop, JSONObject fieldParamjson) {
        // JSON bigdecimalscale wins, e.g. {"bigdecimalscale":4} gives 4. Otherwise the property's
        // scale is used, or 0 when there is no property.
        if (fieldParamjson != null && fieldParamjson.containsKey("bigdecimalscale")) {
            return fieldParamjson.getInteger("bigdecimalscale");
        } else if (prop != null) {
            return prop.getScale();
        } else {
            return 0;
        }
    }

    private String getMeasureUnitField(QtyProp prop, JSONObject fieldParamjson) {
        // A present but empty measureunitfield returns "" here; it does not fall back to the
        // property's related unit.
        if (fieldParamjson != null && fieldParamjson.containsKey("measureunitfield")) {
            return fieldParamjson.getString("measureunitfield");
        } else if (prop != null) {
            return prop.getRelatedUnit();
        } else {
            return "";
        }
    }

    private ReportColumn genBooleanColumn(BooleanProp prop, JSONObject fieldParamjson) {
        ReportColumn column = genCommonColumn(prop, fieldParamjson, "checkbox");
        // Uses checkbox show style 0 for every boolean column built here.
        column.setCheckBoxReportShowStyle(0);
        return column;
    }

    private ReportColumn genBaseUnitqtyColumn(BaseUnitqtyProp prop, JSONObject fieldParamjson) {
        DecimalReportColumn column = genDecimalColumn(prop, fieldParamjson);
        column.setFieldType("baseunitqty");
        // Unlike genQtyColumn, the unit field is set even when it is empty. The column is also
        // right-aligned through a new ColumnStyle.
        column.setMeasureUnitField(getMeasureUnitField(prop, fieldParamjson));
        ColumnStyle columnStyle = new ColumnStyle();
        columnStyle.setTextAlign("right");
        column.setStyle(columnStyle);
        return column;
    }

    private ReportColumn genTextColumn(TextProp prop, JSONObject fieldParamjson) {
        return genCommonColumn(prop, fieldParamjson, "text");
    }

    private ReportColumn genDefaultColumn(IDataEntityProperty prop, JSONObject fieldParamjson) {
        // Fallback for property types not matched in buildDynColumn; these are shown as text bound
        // to the property.
        return genCommonColumn(prop, fieldParamjson, "text");
    }

    private ReportColumn genCombColumn(ComboProp prop, JSONObject fieldParamjson) {
        ComboReportColumn column = new ComboReportColumn();
        column.setFieldKey(getFieldKey(prop, fieldParamjson));

        List<ValueMapItem> addItemList = new ArrayList<>(16);
        Set<String> valueSet = new HashSet<>(16);
        // Without a property, the items come from the JSON array statusentryentity, using
        // combstatusvalue and combstatusname. Values are de-duplicated and the first one is kept:
        // values 1, 1, 2 give two items, and the first 1 keeps its name.
        if (prop == null) {
            JSONArray js = fieldParamjson.getJSONArray("statusentryentity");
            for (int i = 0; i < js.size(); i++) {
                JSONObject item = js.getJSONObject(i);

                if (valueSet.add(item.getString("combstatusvalue"))) {
                    ValueMapItem vi = new ValueMapItem(null, item.getString("combstatusvalue"),
                        new LocaleString(item.getString("combstatusname")));
                    addItemList.add(vi);
                }
            }
        } else {
            List<ValueMapItem> itemList = prop.getComboItems();
            for (ValueMapItem vi : itemList) {
                // Null items from the property are skipped, and repeated values are dropped the
                // same way as in the JSON branch.
                if (vi != null && valueSet.add(vi.getValue())) {
                    addItemList.add(vi);
                }
            }
        }
        column.setComboItems(addItemList);
        // Every combo column, whether built from the property or from JSON, shows the name and
        // uses the combofield type.
        column.setDisplayProp("name");
        column.setFieldType("combofield");
        return column;
    }

    private ReportColumn genIntegerColumn(IntegerProp prop, JSONObject fieldParamjson) {
        ReportColumn column = genCommonColumn(prop, fieldParamjson, "integer");
        column.setZeroShow(getIsZeroShow(prop, fieldParamjson));
        return column;
    }

    private ReportColumn genCommonColumn(IDataEntityProperty prop, JSONObject fieldParamjson,
        String fieldType) {
        ReportColumn column = new ReportColumn();
        column.setFieldKey(getFieldKey(prop, fieldParamjson));
        if (prop != null) {
            column.setFieldProperty((DynamicProperty)prop);
        }
        column.setFieldType(fieldType);
        return column;
    }

    private ReportColumn genColumnByFieldParam(JSONObject fieldParamjson) {
        ReportColumn column = null;
        // An empty fieldtype returns null, so buildDynColumn adds no column. Unknown letters fall
        // through to default with the same result.
        String fieldType = fieldParamjson.getString("fieldtype");
        if (StringUtils.isEmpty(fieldType)) {
            return column;
        }
        switch (fieldType) {
            case "A":// 文本
                column = genTextColumn(null, fieldParamjson);
                break;
            case "B":// 数值
                // Type B becomes a quantity column only when a non-empty measureunitfield is
                // configured; otherwise it is a plain decimal column.
                if (isQtyField(fieldParamjson)) {
                    column = genQtyColumn(null, fieldParamjson);
                } else {
                    column = genDecimalColumn(null, fieldParamjson);
                }
                break;
            case "C":// "布尔"
                column = genBooleanColumn(null, fieldParamjson);
                break;
            case "D":// "整数"
                column = genIntegerColumn(null, fieldParamjson);
                break;
            case "E":// "日期"
                column = genDateTimeColumn(null, fieldParamjson);
                break;
            case "F":// "下拉"
                column = genCombColumn(null, fieldParamjson);
                break;
            case "G":// "基础资料"
                column = genBaseDataColumn(null, fieldParamjson);
                break;
            case "H":// "基础资料属性"
                column = genBaseDataPropColumn(fieldParamjson);
                break;
            default:
                break;
        }
        return column;
    }

    /**
     * 字段集选择属性
     *
     * @return
     */
    private String getSelectProperties() {

        // buildDynColumn and getColumnFields read exactly these fields, because the model is
        // loaded with this selection. Any new entry field read there must also be listed here.
        StringBuilder sf = new StringBuilder(200);
        sf.append("id,");
        sf.append("number,");
        sf.append("columnentryentity.seq,");
        sf.append("columnentryentity.fieldnumber,");
        sf.append("columnentryentity.fieldname,");
        sf.append("columnentryentity.fieldunvisible,");
        sf.append("columnentryentity.showsummary,");
        sf.append("columnentryentity.fieldparam_tag");
        return sf.toString();

    }

    /**
     * 根据对应的业务实体对象获取注册的扩展模型对象
     *
     * @param reportEntity
     * @return
     */
    private DynamicObject getReportExtModel(String reportEntity) {
        // 已启用且已审核的扩展模型
        QFilter qFilter = new QFilter("reportentity", "=", reportEntity);
        // Only a model for this report entity with enable "1" and status "C" matches. A null
        // result makes buildDynColumn keep the designer's columns.
        qFilter.and(new QFilter("enable", "=", "1"));
        qFilter.and(new QFilter("status", "=", "C"));
        return BusinessDataServiceHelper.loadSingleFromCache("msplan_reportextmodel",
            getSelectProperties(), new QFilter[] {qFilter});
    }

    private Map<String, ReportColumn> getExistsColumnMap(List<AbstractReportColumn> columnList) {
        Map<String, ReportColumn> existColumnMap = new HashMap<>(16);
        // Only ReportColumn instances are keyed, by field key. If two columns share a key, the
        // later one in the list wins.
        if (!columnList.isEmpty()) {
            for (int i = 0; i < columnList.size(); i++) {
                Object columnObj = columnList.get(i);
                if (columnObj instanceof ReportColumn) {
                    ReportColumn existColumn = (ReportColumn)columnObj;
                    existColumnMap.put(existColumn.getFieldKey(), existColumn);

                }
            }
        }
        return existColumnMap;
    }

    private void setDynamicObjectCache(ReportQueryParam queryParam,
        List<AbstractReportColumn> columnList) {
        Map<String, String> entityMap = getDynamicObjectEntityMap(queryParam, columnList);
        // The map is serialized to Base64 and stored under querycacheentity in the custom
        // parameters, replacing any earlier value under that key.
        String str = SerializationUtils.serializeToBase64(entityMap);
        queryParam.getCustomParam().put(QUERY_CACHE_ENTITYMAP, str);
    }

    /**
     * 报表列中包含了基础数据的字段，记录其实体及显示字段，放入自定义参数缓存
     * @param queryParam
     * @param columnList
     * @return
     */
    private Map<String, String> getDynamicObjectEntityMap(ReportQueryParam queryParam,
        List<AbstractReportColumn> columnList) {
        Map<String, String> entityMap = new HashMap<>(16);
        if (!columnList.isEmpty()) {
            for (int i = 0; i < columnList.size(); i++) {
                Object columnObj = columnList.get(i);
                if (columnObj instanceof ReportColumn) {
                    ReportColumn existColumn = (ReportColumn)columnObj;
                    // 基础资料类型的字段
                    if ("basedata".equalsIgnoreCase(existColumn.getFieldType())) {
                        String entityId = existColumn.getEntityId();
                        if (!StringUtils.isEmpty(entityId)) {
                            entityMap.put(existColumn.getFieldKey() + "_entity", entityId);
                            entityMap.put(existColumn.getFieldKey() + "_field", "number");
                        }
                    }
                }
            }
        }
        // 子类可重写该方法补充默认的基础资料
        setDefaultBaseDataMap(entityMap, getReportEntity(queryParam));
        return entityMap;
    }

    /** 给子类重写用，需要缓存的基础数据放入缓存
     * @param entityMap 缓存的基础资料key集合
     * @param reportEntity 当前业务实体
     */
    public void setDefaultBaseDataMap(Map<String, String> entityMap, String reportEntity) {
        // 子类复写的时候自定义
    }
  
    private String getSimpleExceptionString(Exception ex) {
        // Falls back to the full stack trace text when the exception has no message.
        String msg = ex.getMessage();
        if (StringUtils.isEmpty(msg)) {
            msg = ExceptionUtils.getExceptionStackTraceMessage(ex);
        }
        return msg;
    }

    /**
     * 深度克隆字段属性
     *
     * @param prop
     * @param errorStr
     * @return
     */
    private IDataEntityProperty copyProp(IDataEntityProperty prop, StringBuilder errorStr) {
        try {
            // For basedata, the clone gets a new ref id property named after the field plus _id
            // (material gives material_id), which is not a primary key. Without an alias it is
            // marked DbIgnore; otherwise it takes the source field's alias and table group.
            if (prop instanceof BasedataProp) {
                BasedataProp copyProp = (BasedataProp)prop.clone();
                DynamicSimpleProperty pRefId = copyProp.createRefIDProp();
                pRefId.setPrimaryKey(false);
                if (StringUtils.isBlank(prop.getAlias())) {
                    pRefId.setDbIgnore(true);
                } else {
                    pRefId.setAlias(prop.getAlias());
                    pRefId.setTableGroup(prop.getTableGroup());
                }
                pRefId.setName(prop.getName() + "_id");
                copyProp.setRefIdPropName(prop.getName() + "_id");
                copyProp.setRefIdProp(pRefId);

                return copyProp;
            } else {
                // Every other property type is returned as its plain clone.
                return (IDataEntityProperty)prop.clone();
            }
        } catch (CloneNotSupportedException e) {
            // On clone failure the message goes into errorStr, which aborts the column rebuild,
            // and the original property is returned.
            logger.error(e);// 记录日志
            String error = getSimpleExceptionString(e);
            errorStr
                .append(String.format(
                    ResManager.loadKDString("字段[%1$s]在Clone Object Prop 发生错误:%2$s.",
                        "ReportExtBaseQueryPlugin_03", "mpscmm-msplan-report", new Object[0]),
                    prop.getName(), error))
                .append(SPLITCHAR);
        }
        return prop;
    }

    /**
     * 数据集过滤表头条件、排序
     *
     * @param dataSet
     * @param queryParam
     * @return
     */
    private DataSet filterAndSort(DataSet dataSet, ReportQueryParam queryParam) {
        // 表头过滤条件处理
        dataSet = ReportExtHeadFilterHelper.setHeadFilter(queryParam, dataSet);
        // 处理排序
        return sortData(dataSet, queryParam);
    }

    /**
     * 根据排序、字段，对数据集进行排序
     *
     * @param dataSet
     * @param queryParam
     * @return
     */
    private DataSet sortData(DataSet dataSet, ReportQueryParam queryParam) {
        // sortInfo is passed as a single orderBy expression. When it is null, the data set is
        // returned unsorted.
        if (queryParam.getSortInfo() != null) {
            return dataSet.orderBy(new String[] {queryParam.getSortInfo()});
        }
        return dataSet;
    }

    /**
     * 判断是否为数量字段，默认数值是非数量字段，只有有配置单位字段 才为数量字段
     *
     * @param fieldParamjson
     * @return
     */
    private boolean isQtyField(JSONObject fieldParamjson) {
        // True only for type B with a non-empty measureunitfield. For example,
        // {"fieldtype":"B","measureunitfield":"unit"} gives true, while the same object with ""
        // gives false.
        return "B".equals(fieldParamjson.getString("fieldtype"))
            && (fieldParamjson.containsKey("measureunitfield")
                && !StringUtils.isEmpty(fieldParamjson.getString("measureunitfield")));

    }

    /**
     * 重置已存在的报表字段，例如：摘要
     *
     * @param existsColumn
     * @param prop
     * @param fieldParamjson
     * @param isShowSummary
     */
    private void resetExistsColumnProp(ReportColumn existsColumn, IDataEntityProperty prop,
        JSONObject fieldParamjson, boolean isShowSummary) {
        // 重置
        if (prop != null) {
            // For a basedata property, the designer column's entity id and field property are
            // replaced by those of the copy.
            if (prop instanceof BasedataProp) {
                existsColumn.setEntityId(((BasedataProp)prop).getBaseEntityId());
                existsColumn.setFieldProperty((DynamicProperty)prop);
            }

            // Same summary rule as in buildDynColumn; the cast requires the designer column to be
            // a DecimalReportColumn.
            if (prop instanceof DecimalProp && !(prop instanceof BigIntProp)
                && !(prop instanceof IntegerProp)) {
                // 默认合计行，配置是否显示合计值
                ((DecimalReportColumn)existsColumn).setSummary(isShowSummary ? 1 : 0);
            }

            if (prop instanceof BasedataProp) {
                existsColumn.setFieldProperty((BasedataProp)prop);
            }
        }
        // JSON settings are applied after the property settings and are chosen by the parameter's
        // fieldtype letter. Letters other than B, E and G change nothing.
        if (fieldParamjson != null && fieldParamjson.containsKey("fieldtype")) {
            String fieldType = fieldParamjson.getString("fieldtype");
            switch (fieldType) {
                case "B":// 数值
                    if (isQtyField(fieldParamjson)) {
                        String unitField = getMeasureUnitField(null, fieldParamjson);
                        if (!StringUtils.isEmpty(unitField)) {
                            existsColumn.setMeasureUnitField(unitField);
                        }
                    }
                    // The property is not consulted here, so missing zeroshow and bigdecimalscale
                    // keys reset the column to false and 0.
                    existsColumn.setZeroShow(getIsZeroShow(null, fieldParamjson));
                    existsColumn.setScale(getScale(null, fieldParamjson));
                    break;

                // Requires the designer column to be a DateTimeReportColumn. With no property, a
                // missing dateformatmask gives yyyy-MM-dd HH:mm:ss.
                case "E":// "日期"
                    ((DateTimeReportColumn)existsColumn)
                        .setMask(getDateTimeFormatMask(null, fieldParamjson));
                    break;

                case "G":// "基础资料"
                    // With a null property, the display falls back to "name" when displayprop is
                    // absent or empty.
                    existsColumn.setDisplayProp(getDisplayProp(null, fieldParamjson));
                    break;
                default:
                    break;
            }
        }

    }

}
