/*
 * Translates a workbench board configuration into a CardDataSetConfig. convert copies name,
 * description and report type, then builds a lookup of drill candidates from every field and a
 * lookup of dimensions by their key trimmed at "δ". It passes both lookups, together with the
 * drilling relation strings, into convertDimField for each dimension; indexes go through
 * convertIdxField and filters through convertFilter, which drops unsupported filter types. Every
 * field-type string is resolved to a WbFieldType through WbFieldTypeServiceHelper. The source is
 * partly mutated: base-data dimensions for administrative and business organizations get their
 * field type rewritten, and drill objects from the shared lookup get their drill key changed in
 * place.
 */
package kd.hr.hbp.business.workbench.engine.carddataset.converter;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.workbench.engine.carddataset.helper.WbFieldTypeServiceHelper;
import kd.hr.hbp.common.util.guava.ImmutableListUtil;
import kd.hr.hbp.common.workbench.engine.carddataset.model.config.CardDataSetConfig;
import kd.hr.hbp.common.workbench.engine.carddataset.model.config.CardDataSetDimension;
import kd.hr.hbp.common.workbench.engine.carddataset.model.config.CardDataSetDrill;
import kd.hr.hbp.common.workbench.engine.carddataset.model.config.CardDataSetFilterParam;
import kd.hr.hbp.common.workbench.engine.carddataset.model.config.CardDataSetStatistic;
import kd.hr.hbp.common.workbench.model.WorkBenchConfigInfo;
import kd.hr.hbp.common.workbench.model.WorkBenchDimFieldInfo;
import kd.hr.hbp.common.workbench.model.WorkBenchFieldInfo;
import kd.hr.hbp.common.workbench.model.WorkBenchFilterInfo;
import kd.hr.hbp.common.workbench.model.WorkBenchIdxFieldInfo;

/**
 * 看板配置 转 数据集配置
 */
public class WorkBenchConfigConverter {
    private static final Log LOG = LogFactory.getLog(WorkBenchConfigConverter.class);

    // 字段类型
    private static final String STRING = "string";
    /**
     * Only DATE, NUMBER, BASE_DATA, ADMIN_ORG, ENUM, BOOLEAN and ORG appear in supportFilterType;
     * filters of any other type, string included, are dropped by convertFilter.
     */
    private static final String DATE = "date";
    private static final String ENUM = "enum";
    private static final String BOOLEAN = "boolean";
    private static final String BASE_DATA = "basedata";
    private static final String HIS_BASE_DATA = "hisbasedata";
    private static final String ORG = "org";
    private static final String ADMIN_ORG = "adminorg";
    private static final String ADMIN_DIVISION = "admindivision";
    private static final String NUMBER = "number";
    private static final String BASE_DATA_ENUM = "basedataenum";
    private static final String OTHER = "other";

    // 过滤条件支持的字段类型
    private static final List<String> supportFilterType =
            ImmutableListUtil.of(DATE, NUMBER, BASE_DATA, ADMIN_ORG, ENUM, BOOLEAN, ORG);

    /**
     * 看板配置 转 数据集配置
     *
     * @param source 看板配置
     * @return 数据集配置
     */
    public static CardDataSetConfig convert(WorkBenchConfigInfo source) {
        CardDataSetConfig target = new CardDataSetConfig();
        // Calling source.toString() makes a null source fail here with NullPointerException before
        // any conversion happens.
        LOG.info("WorkBenchConfigConverter.convert, source is: {}", source.toString());
        // 名称
        target.setName(source.getName());
        // 描述
        target.setDescription(source.getDescription());
        // 钻取关系
        List<String> drillStrList = new ArrayList<>();
        if (source.getDrillingDrl() != null) {
            // Only the values of the drilling map are used; each one is a comma-separated chain of
            // field keys that convertDimField later splits.
            drillStrList.addAll(source.getDrillingDrl().values());
        }
        Map<String, CardDataSetDrill> allDrillFieldMap = new HashMap<>(16);
        // 获取所有钻取类型的参数字段
        if (source.getFieldList() != null) {
            // Every field becomes a drill candidate keyed by its field key. Collectors.toMap has
            // no merge function here, so two fields sharing a key throw IllegalStateException.
            // With no field list the empty map stays and no drill children are produced.
            allDrillFieldMap = source.getFieldList().stream().collect(Collectors.toMap(
                            WorkBenchFieldInfo::getFieldKey,
                            WorkBenchConfigConverter::convertDrillField
                    )
            );
        }
        // 分组维度列表转换
        List<CardDataSetDimension> dimensions = new ArrayList<>();
        // 维度字段：dimension
        if (source.getDimensionList() != null) {
            // 所有维度集合，key 取 "δ" 之前的部分
            Map<String, WorkBenchDimFieldInfo> allWBDimFieldMap =
                    source.getDimensionList().stream().collect(Collectors.toMap(
                            dimInfo -> {
                                // A key such as "deptδ1" collapses to "dept", which matches the
                                // plain field keys used in drill strings. When two dimensions
                                // collapse to the same key, the merge function keeps the later
                                // one.
                                if (dimInfo.getDimKey().contains("δ")) {
                                    return dimInfo.getDimKey().substring(0, dimInfo.getDimKey().indexOf("δ"));
                                } else {
                                    return dimInfo.getDimKey();
                                }
                            },
                            dimInfo -> dimInfo,
                            (oldValue, newValue) -> newValue
                    ));
            for (WorkBenchDimFieldInfo dim : source.getDimensionList()) {
                // Dimensions are converted in list order, so the output keeps the board's
                // dimension order.
                dimensions.add(convertDimField(dim, drillStrList, allDrillFieldMap, allWBDimFieldMap));
            }
        }
        target.setDimensionList(dimensions);
        // 统计项列表转换
        // 指标字段：indexList
        List<CardDataSetStatistic> statistics = new ArrayList<>();
        if (source.getIndexList() != null) {
            for (WorkBenchIdxFieldInfo idx : source.getIndexList()) {
                // Indexes are converted one-to-one, with no filtering.
                statistics.add(convertIdxField(idx));
            }
        }
        target.setStatisticList(statistics);
        // 过滤项列表转换
        // 过滤字段：filter
        List<CardDataSetFilterParam> filters = new ArrayList<>();
        if (source.getFilter() != null) {
            for (WorkBenchFilterInfo filter : source.getFilter()) {
                CardDataSetFilterParam filterParam = convertFilter(filter);
                // convertFilter returns null for unsupported field types, so those filters are
                // left out of the result without any error.
                if (filterParam != null) {
                    filters.add(filterParam);
                }
            }
        }
        target.setFilterParamList(filters);
        // 报表类型
        target.setReportType(source.getReportType());

        return target;
    }

    private static CardDataSetDrill convertDrillField(WorkBenchFieldInfo fieldInfo) {
        // Drill candidates are typed with the dimension lookup, using the field's own type number.
        return new CardDataSetDrill(fieldInfo.getFieldKey(), fieldInfo.getFieldName(), WbFieldTypeServiceHelper.queryDimensionByNumber(fieldInfo.getFieldType()));
    }

    /**
     * 看板维度转数据集维度
     *
     * @param dimFieldInfo 看板维度
     * @return 数据集维度
     */
    private static CardDataSetDimension convertDimField(WorkBenchDimFieldInfo dimFieldInfo, // 维度字段
                                                        List<String> drillStrList, // 钻取关系,
                                                        Map<String, CardDataSetDrill> allDrillFieldMap, // 所有钻取字段
                                                        Map<String, WorkBenchDimFieldInfo> allWBDimFieldMap) // 所有维度
    {
        // 维度可下钻字段
        List<CardDataSetDrill> cardDataSetDrillList = new ArrayList<>(10);
        // Drill children are collected only when the dimension is flagged as drillable; otherwise
        // the list stays empty and is serialized as an empty JSON array.
        if (dimFieldInfo.isDimDrillingDrl()) {
            for (String drillStr : drillStrList) {
                String dimKey = dimFieldInfo.getDimKey();
                // The trimmed key is recomputed for each drill string and gives the same value on
                // every pass.
                if (dimKey.contains("δ")) {
                    dimKey = dimKey.substring(0, dimKey.indexOf("δ"));
                }
                // A chain is selected only when dimKey is one of its comma-separated keys; the exact comparison
                // below keeps the dimension out of its own drill list. For the chain
                // "dept,post,org" and the dimension "dept", post and org are looked up as
                // children.
                if (("," + drillStr + ",").contains("," + dimKey + ",")) {
                    String[] drills = drillStr.split(",");
                    for (String drill : drills) {
                        if (!dimKey.equals(drill)) {
                            // Keys with no matching field are skipped. The returned object is the
                            // shared map instance, so the same CardDataSetDrill can appear in
                            // several dimensions' lists.
                            CardDataSetDrill cardDataSetDrill = allDrillFieldMap.get(drill);
                            if (cardDataSetDrill != null) {
                                // When the child is itself a dimension, its drill key becomes that
                                // dimension's full key, including any "δ" suffix, and the shared
                                // drill object is changed for every list holding it.
                                if(allWBDimFieldMap.containsKey(drill)){
                                    cardDataSetDrill.setDrillKey(allWBDimFieldMap.get(drill).getDimKey());
                                }
                                cardDataSetDrillList.add(cardDataSetDrill);
                            }
                        }
                    }
                }
            }
        }

        // 行政组织基础数据转为 adminorg 类型，业务组织基础数据转为 org 类型
        if("haos_adminorghrf7".equals(dimFieldInfo.getDimBDField()) && BASE_DATA.equals(dimFieldInfo.getDimFieldType())){
            // Rewrites the source dimension in place, so the type lookup below and any later
            // reader of the source see adminorg instead of basedata.
            dimFieldInfo.setDimFieldType(ADMIN_ORG);
        }
        if("bos_org".equals(dimFieldInfo.getDimBDField()) && BASE_DATA.equals(dimFieldInfo.getDimFieldType())){
            // Applies the same in-place rewrite for business-organization base data, mapping it to
            // org.
            dimFieldInfo.setDimFieldType(ORG);
        }

        // Falls back to the dimension name when the show name is null or empty.
        LocaleString showName = dimFieldInfo.getDimShowName() == null || dimFieldInfo.getDimShowName().isEmpty() ? dimFieldInfo.getDimName() : dimFieldInfo.getDimShowName();
        // The drill children are stored twice, once serialized with fastjson and once as the live
        // list.
        CardDataSetDimension dimension = new CardDataSetDimension(
                dimFieldInfo.getDimKey(),
                dimFieldInfo.getDimName(),
                showName,
                WbFieldTypeServiceHelper.queryDimensionByNumber(dimFieldInfo.getDimFieldType()),
                dimFieldInfo.getDimBDField(),
                dimFieldInfo.isDimDrillingDrl(),
                JSONObject.toJSONString(cardDataSetDrillList),
                cardDataSetDrillList,
                null);
        // 分组排序：dimType 为 "0" 时排序
        dimension.setGroupIssort("0".equals(dimFieldInfo.getDimType()));

        return dimension;
    }

    /**
     * 看板统计项转数据集统计项
     *
     * @param source 看板统计项
     * @return 数据集统计项
     */
    private static CardDataSetStatistic convertIdxField(WorkBenchIdxFieldInfo source) {
        // 转换依赖指标字段
        Map<String, String> statisticDependFieldMap = source.getDependFields();
        String statisticDependFields = null;
        String statisticDependFieldKeys = null;
        // Both dependency values stay null when the map is null or empty. Otherwise the whole map
        // is serialized to JSON and its keys are joined; for example, a map with keys a and b
        // gives "a,b" in the map's iteration order.
        if (statisticDependFieldMap != null && statisticDependFieldMap.size() > 0) {
            statisticDependFields = JSONObject.toJSONString(statisticDependFieldMap);
            statisticDependFieldKeys = statisticDependFieldMap.keySet().stream().collect(Collectors.joining(","));
        }
        // Falls back to the index name when the show name is null or empty.
        LocaleString showName = source.getIndexShowName() == null || source.getIndexShowName().isEmpty() ? source.getIndexName() : source.getIndexShowName();
        // 统计项转换（指标）
        CardDataSetStatistic statistic =
                new CardDataSetStatistic(source.getIndexKey(), source.getIndexName(), showName,
                        WbFieldTypeServiceHelper.queryStatisticByNumber(source.getIndexFieldType()),
                        statisticDependFieldKeys,
                        statisticDependFields);
        // 统计项排序：idxType 为 "0" 时排序
        statistic.setStatisticIssort("0".equals(source.getIdxType()));

        return statistic;
    }

    /**
     * 看板筛选项转数据集筛选参数
     *
     * @param source 看板筛选项
     * @return 数据集筛选参数
     */
    private static CardDataSetFilterParam convertFilter(WorkBenchFilterInfo source) {
        // 筛选项转换（过滤器）
        Map<String, Object> other = new HashMap<>(8);
        // All filter extras go into other whatever the type, null values included; the map is
        // thrown away when the type is unsupported.
        other.put("filterFullKey", source.getFilterFullKey());
        other.put("dateType", source.getDateType());
        other.put("dateScope", source.getDateScope());
        other.put("quickScope", source.getQuickScope());
        other.put("containSub", source.getContainSub());
        other.put("baseDataMul", source.isBaseDataMul());
        other.put("groupField", source.isGroupField());
        other.put("groupFieldId", source.getGroupFieldId());

        if (supportFilterType.contains(source.getFilterFieldType())) {
            LocaleString showName = source.getFilterShowName() == null || source.getFilterShowName().isEmpty() ? source.getFilterName() : source.getFilterShowName();
            // Key, name, resolved filter type and base-data code come straight from the board
            // filter, together with the other map built above, and the show name falls back to the
            // filter name.
            return new CardDataSetFilterParam(source.getFilterKey(), source.getFilterName(), showName,
                    WbFieldTypeServiceHelper.queryFilterParamByNumber(source.getFilterFieldType()),
                    source.getFilterBDField(), source.isFilterMustSelect(), source.isBaseDataMul(), other);
        } else {
            return null;
        }

    }


}
