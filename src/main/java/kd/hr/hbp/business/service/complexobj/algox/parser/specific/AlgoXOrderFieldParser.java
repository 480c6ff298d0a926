/*
 * Turns the context's sort field list into everything an AlgoX query needs for ordering. The
 * constructor runs init at once, which parses every sort field in a single pass. That pass records
 * which entity fields must be loaded for the main entity and for each related entity alias, marks
 * depend-sort fields, and builds one OrderField per kept sort field. User-defined sorts become an
 * ascending integer column named with CUSTOM_ORDER_, backed by a value-to-position map in
 * customOrderMap. getOrderByAlgoXAliasArr later walks the same list again to build "alias
 * direction" strings.
 */
package kd.hr.hbp.business.service.complexobj.algox.parser.specific;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.service.complexobj.algox.model.AlgoXFieldInfo;
import kd.hr.hbp.business.service.complexobj.algox.parser.AlgoXParser;
import kd.hr.hbp.business.service.complexobj.algox.parser.IAlgoXParser;
import kd.hr.hbp.business.service.complexobj.model.OrderField;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.complexobj.DataTypeEnum;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.complexobj.HRComplexObjFieldInfo;
import kd.hr.hbp.common.model.complexobj.HRComplexObjJoinRelation;
import kd.hr.hbp.common.model.complexobj.SortFieldInfo;
import kd.hr.hbp.common.util.HRStringUtils;

public class AlgoXOrderFieldParser implements IAlgoXParser {

    private static final long serialVersionUID = 4150472841524338118L;

    /**
     * 自定义排序字段前缀
     */
    public static final String CUSTOM_ORDER_FIELD_PREFIX = "CUSTOM_ORDER_";

    /**
     * 基础资料名称字段、编码字段后缀
     */
    public static final String[] BASE_DATA_SUFFIX_ARRAY = new String[]{".name", "_DOC_SPLIT_name", ".number", "_DOC_SPLIT_number"};

    /**
     * 主实体 排序字段
     */
    private final Map<String, AlgoXFieldInfo> mainEntityAlgoXFieldInfoMap = new LinkedHashMap<>();

    /**
     * 关联实体别名 排序字段
     */
    private final Map<String, Map<String, AlgoXFieldInfo>> relEntityAliasFieldInfoMap = new HashMap<>();

    /**
     * 排序字段缓存信息
     */
    private final List<OrderField> orderFields = Lists.newArrayListWithExpectedSize(10);

    private final HRComplexObjContext context;
    private final AlgoXParser algoxParser;

    /**
     * key=排序字段algoX别名，value=是否依赖排序字段
     */
    private final Map<String, Boolean> dependSortFieldMap = Maps.newHashMapWithExpectedSize(16);

    /**
     * 求自定义排序顺序值时用到的map缓存，key=基础资料id字段或枚举值字段，value=排序map（值，顺序值）
     */
    private final Map<String, Map<String, Integer>> customOrderMap = Maps.newHashMapWithExpectedSize(16);

    /**
     * Set to the first sort field that survives the calculated/plugin skip, whether it is a group
     * field or not; it stays null if every field is skipped or the list is null.
     */
    private SortFieldInfo firstSortField;

    public AlgoXOrderFieldParser(HRComplexObjContext context, AlgoXParser algoxParser) {
        this.context = context;
        this.algoxParser = algoxParser;
        // init is final, so this constructor call cannot reach an override running on a half-built
        // subclass.
        init();
    }

    @Override
    public final void init() {
        List<HRComplexObjJoinRelation> joinRelationList = this.context.getJoinRelationList();
        if (!CollectionUtils.isEmpty(joinRelationList)) {
            // The per-alias maps must exist before parseOrderBy runs.
            // getRelEntityFieldInfoCollection reads them without a null check, so only aliases
            // from the join relations can be queried there.
            joinRelationList.forEach(joinRelation ->
                    this.relEntityAliasFieldInfoMap.put(joinRelation.getRelEntityAlias(), new LinkedHashMap<>()));
        }
        parseOrderBy();

    }

    private void parseOrderBy() {
        List<SortFieldInfo> sortFieldInfoList = this.context.getSortFieldInfoList();
        if (sortFieldInfoList != null) {
            for (SortFieldInfo sortFieldInfo : sortFieldInfoList) {
                String fieldAlias = sortFieldInfo.getFieldAlias();
                // A non-group field that is a calculated or plugin field is skipped entirely: it
                // is not registered, gets no OrderField and cannot become firstSortField. Group
                // fields never take this skip.
                if (!sortFieldInfo.getGroupField() &&
                        (this.algoxParser.containsCalculateField(fieldAlias) || this.algoxParser.containsPluginField(fieldAlias))) {
                    continue;
                }

                if (sortFieldInfo.isDependSort()) {
                    // The key is stored in replaced algoX form because isDependSortField is looked
                    // up by algoX alias.
                    this.dependSortFieldMap.put(AlgoXFieldInfo.replaceAlgoxAlias(fieldAlias), true);
                }

                if (!sortFieldInfo.getGroupField()) {
                    this.algoxParser.addEntityFieldInfo(fieldAlias, this.relEntityAliasFieldInfoMap, this.mainEntityAlgoXFieldInfoMap);
                }

                if (this.firstSortField == null) {
                    this.firstSortField = sortFieldInfo;
                }

                // A user-defined order cannot sort on the raw value. It sorts on the value's
                // position in the given value list, keyed either by the base data id field or by
                // the original enum value.
                if (SortFieldInfo.SORTORD_USER_DEFINED.equals(sortFieldInfo.getSortord())) {
                    String baseDataIdAlias = getBaseDataIdAlias(fieldAlias);
                    if (baseDataIdAlias != null) {
                        // 基础资料名称字段、编码字段，转换成id字段
                        this.algoxParser.addEntityFieldInfo(baseDataIdAlias, this.relEntityAliasFieldInfoMap, this.mainEntityAlgoXFieldInfoMap);
                        AlgoXFieldInfo idFieldInfo = this.algoxParser.getNormalAlgoXFieldInfo(baseDataIdAlias);
                        List<HRComplexObjFieldInfo> groupFieldList = this.context.getGroupFieldList();
                        // This mutates the context's own group and field lists, so the id column
                        // is also selected and grouped. It relies on getNormalAlgoXFieldInfo
                        // finding the alias just registered.
                        groupFieldList.add(idFieldInfo.getFieldInfo());
                        List<HRComplexObjFieldInfo> complexObjFieldInfoList = this.context.getComplexObjFieldInfoList();
                        complexObjFieldInfoList.add(idFieldInfo.getFieldInfo());

                        // From here fieldAlias is the id field's algoX alias, so customOrderMap
                        // and the CUSTOM_ORDER_ column are keyed by the id field, not by the name
                        // or number field.
                        fieldAlias = idFieldInfo.getAlgoXAlias();
                    } else {
                        // 自定义枚举值字段
                        AlgoXFieldInfo fieldInfo = this.algoxParser.getNormalAlgoXFieldInfo(fieldAlias);
                        // If the field has no normal AlgoX info, the prefix goes on the raw sort
                        // alias instead of an algoX alias.
                        if (null == fieldInfo) {
                            fieldAlias = "ORIGINAL_ENUM_VALUE_" + sortFieldInfo.getFieldAlias();
                        } else {
                            fieldAlias = "ORIGINAL_ENUM_VALUE_" + fieldInfo.getAlgoXAlias();
                        }
                    }
                    List<String> value = sortFieldInfo.getValue();
                    // The first sort entry for a key wins; a later entry on the same field keeps
                    // the earlier value list. A null value list stores a null map under the key.
                    if (!this.customOrderMap.containsKey(fieldAlias)) {
                        Map<String, Integer> indexMap = null;
                        if (value != null) {
                            // indexMap，key=值，value=序列索引值
                            indexMap = Maps.newHashMapWithExpectedSize(value.size());
                            for (int index = 0; index < value.size(); index++) {
                                // putIfAbsent keeps the first position of a repeated value. For
                                // example, ["B","A","B"] gives B=0 and A=1.
                                indexMap.putIfAbsent(value.get(index), index);
                            }
                        }
                        this.customOrderMap.put(fieldAlias, indexMap);
                    }

                    // 自定义排序按顺序值升序排列
                    this.orderFields.add(new OrderField(sortFieldInfo.getFieldAlias(), CUSTOM_ORDER_FIELD_PREFIX + AlgoXFieldInfo.replaceAlgoxAlias(fieldAlias),
                            DataTypeEnum.INTEGER, SortFieldInfo.SORTORD_ASC, true));
                } else {
                    // Non-custom sorts keep the field's own data type and direction, with the last
                    // flag false.
                    this.orderFields.add(new OrderField(sortFieldInfo.getFieldAlias(), AlgoXFieldInfo.replaceAlgoxAlias(fieldAlias),
                            sortFieldInfo.getDataType(), sortFieldInfo.getSortord(), false));
                }
            }
        }
    }

    /**
     * 获取orderby algox 别名数组
     */
    public String[] getOrderByAlgoXAliasArr() {
        // Passing null means no filter, so every sort field is returned.
        return getOrderByAlgoXAliasArr(null);
    }


    /**
     * 获取orderby algox 别名
     *
     * @param orderByAlgoXAliasList 只取其中包含的algoX别名。为null时，取全部排序字段
     */
    @ExcludeFromJacocoGeneratedReport
    public String[] getOrderByAlgoXAliasArr(List<String> orderByAlgoXAliasList) {
        Set<String> orderByAlgoXAliasSet = null;
        if (orderByAlgoXAliasList != null) {
            orderByAlgoXAliasSet = Sets.newHashSet(orderByAlgoXAliasList);
        }
        String queryMode = this.context.getQueryMode();
        List<String> dimDistinctAlgoXAliasArr = null;
        // Only query mode "2" appends the distinct dimension aliases, and they still come after
        // the sort fields.
        if ("2".equals(queryMode)) {
            dimDistinctAlgoXAliasArr = this.algoxParser.getDimDistinctAlgoXAliasArr();
        }
        List<SortFieldInfo> sortFieldInfoList = this.context.getSortFieldInfoList();
        if (sortFieldInfoList == null || sortFieldInfoList.isEmpty()) {
            if (dimDistinctAlgoXAliasArr == null) {
                // The method returns null, not an empty array, when there are no sort fields and
                // no dimension list. That includes mode "2" when the dimension list itself is
                // null.
                return null;
            }
            sortFieldInfoList = Lists.newArrayListWithExpectedSize(0);
        }
        List<String> resultList = new ArrayList<>();
        Set<String> duplicateSet = Sets.newHashSetWithExpectedSize(sortFieldInfoList.size());
        for (SortFieldInfo sortFieldInfo : sortFieldInfoList) {
            String algoXAlias = this.algoxParser.getAlgoXAliasByAlias(sortFieldInfo.getFieldAlias());
            // Fields are compared by algoX alias, so two sort entries that map to the same alias
            // produce one clause, using the first entry's direction. The optional filter applies
            // only to sort fields, not to the dimension aliases.
            if (duplicateSet.contains(algoXAlias) ||
                    (orderByAlgoXAliasSet != null && !orderByAlgoXAliasSet.contains(algoXAlias))) {
                continue;
            }
            duplicateSet.add(algoXAlias);
            if (!SortFieldInfo.SORTORD_USER_DEFINED.equals(sortFieldInfo.getSortord())) {
                resultList.add(algoXAlias + " " + sortFieldInfo.getSortord());
            } else {
                // For example, "org.name" with user-defined order yields "CUSTOM_ORDER_org.id"
                // plus the ascending keyword. An enum field "x" yields the custom prefix followed
                // by ORIGINAL_ENUM_VALUE_x.
                String baseDataIdAlias = getBaseDataIdAlias(algoXAlias);
                if (baseDataIdAlias != null) {
                    // 基础资料名称字段、编码字段，转换成id字段
                    algoXAlias = baseDataIdAlias;
                } else {
                    // 自定义枚举值字段
                    algoXAlias = "ORIGINAL_ENUM_VALUE_" + algoXAlias;
                }
                resultList.add(CUSTOM_ORDER_FIELD_PREFIX + algoXAlias + " " + SortFieldInfo.SORTORD_ASC);
            }
        }

        if( dimDistinctAlgoXAliasArr != null && !dimDistinctAlgoXAliasArr.isEmpty()){
            for(String dimAlgoXAlias:dimDistinctAlgoXAliasArr){
                // add returns false for an alias already ordered, so a dimension that is also a
                // sort field keeps its sort direction rather than becoming ascending.
                if(!duplicateSet.add(dimAlgoXAlias)){
                    continue;
                }
                resultList.add(dimAlgoXAlias +" "+SortFieldInfo.SORTORD_ASC);
            }
        }
        return resultList.toArray(new String[0]);
    }

    public Collection<AlgoXFieldInfo> getMainEntityAlgoxFieldInfoCollection() {
        return this.mainEntityAlgoXFieldInfoMap.values();
    }

    @ExcludeFromJacocoGeneratedReport
    public Map<String, AlgoXFieldInfo> getRelEntityFieldInfoMap( String relEntityAlias) {
        return this.relEntityAliasFieldInfoMap.get(relEntityAlias);
    }

    public Collection<AlgoXFieldInfo> getRelEntityFieldInfoCollection(String relEntityAlias) {
        // Throws NullPointerException for an alias that was not among the context's join
        // relations.
        return this.relEntityAliasFieldInfoMap.get(relEntityAlias).values();
    }

    /**
     * Returns the live map, not a copy, so callers see and can change the parser's own positions.
     */
    public Map<String, Map<String, Integer>> getCustomOrderMap() {
        return this.customOrderMap;
    }

    /**
     * Strips the first matching name or number suffix and appends "id". The separator is "." if
     * the whole alias contains a dot, otherwise "_DOC_SPLIT_". So "org.name" gives "org.id",
     * "org_DOC_SPLIT_number" gives "org_DOC_SPLIT_id" and "a.b_DOC_SPLIT_name" gives "a.b.id".
     * Empty or non-matching aliases give null.
     */
    public static String getBaseDataIdAlias(String fieldAlias) {
        String baseIdAlias = null;
        if (HRStringUtils.isNotEmpty(fieldAlias)) {
            for (String suffix : BASE_DATA_SUFFIX_ARRAY) {
                if (fieldAlias.endsWith(suffix)) {
                    baseIdAlias = fieldAlias.substring(0, fieldAlias.length() - suffix.length());
                    String idAliasPrefix = "_DOC_SPLIT_";
                    if (fieldAlias.contains(".")) {
                        idAliasPrefix = ".";
                    }
                    baseIdAlias = baseIdAlias + idAliasPrefix + "id";
                    break;
                }
            }
        }
        return baseIdAlias;
    }

    /**
     * 获取所有排序字段的algoX别名
     */
    @ExcludeFromJacocoGeneratedReport
    public Map<String, AlgoXFieldInfo> getAllOrderFieldInfoAlgoXAliasMap() {
        // When depend-order values must be returned, all registered fields are mapped, not just
        // the selected ones.
        if (this.context.isReturnDependOrderValue()) {
            return this.algoxParser.getAllFieldAlgoXAliasMap(this.mainEntityAlgoXFieldInfoMap, this.relEntityAliasFieldInfoMap);
        }
        return this.algoxParser.getAllSelectFieldAlgoXAliasMap(this.mainEntityAlgoXFieldInfoMap, this.relEntityAliasFieldInfoMap);
    }

    /**
     * Returns the live list built during construction; its order follows the context's sort list.
     */
    public List<OrderField> getOrderFields() {
        return this.orderFields;
    }

    /**
     * 是否依赖排序字段
     *
     * @param algoXAlias algoX字段别名
     * @return boolean
     */
    @ExcludeFromJacocoGeneratedReport
    public boolean isDependSortField(String algoXAlias) {
        // Aliases never marked as depend-sort are absent from the map, so null means false.
        Boolean isDependSort = this.dependSortFieldMap.get(algoXAlias);
        if (isDependSort == null) {
            return false;
        }
        return isDependSort;
    }

    public SortFieldInfo getFirstSortField() {
        return this.firstSortField;
    }


}
