/*
 * Builds and holds the field and join model for one complex-object query run on the algo dataset
 * API, starting from an HRComplexObjContext. The constructor caches entity metadata and relation
 * aliases, then creates five sub-parsers (select, order, dimension, relation, filter). Each
 * sub-parser receives this instance and calls back into it to register fields, so they all share
 * one AlgoXFieldInfo per field alias in the maps kept here. Callers then read back per-entity
 * RowMeta column lists, filter lists, join key pairs, and order and distinct alias lists, mostly
 * by delegating to those parsers. Fields are split into entity, calculated and plugin fields, each
 * indexed both by alias and by algoX alias. An alias written as base!suffix is registered under
 * its base, with the suffix recorded separately.
 */
package kd.hr.hbp.business.service.complexobj.algox.parser;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.JoinType;
import kd.bos.algo.RowMeta;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.service.complexobj.algox.constants.AlgoXConstants;
import kd.hr.hbp.business.service.complexobj.algox.model.AlgoXFieldInfo;
import kd.hr.hbp.business.service.complexobj.algox.parser.specific.AlgoXDimFieldParser;
import kd.hr.hbp.business.service.complexobj.algox.parser.specific.AlgoXFilterParser;
import kd.hr.hbp.business.service.complexobj.algox.parser.specific.AlgoXOrderFieldParser;
import kd.hr.hbp.business.service.complexobj.algox.parser.specific.AlgoXRelEntityParser;
import kd.hr.hbp.business.service.complexobj.algox.parser.specific.AlgoXSelectFieldParser;
import kd.hr.hbp.business.service.complexobj.model.OrderField;
import kd.hr.hbp.business.service.complexobj.model.Tuple2;
import kd.hr.hbp.business.service.complexobj.util.AlgoDataTypeTransUtil;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.complexobj.DataTypeEnum;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.complexobj.HRComplexObjFieldInfo;
import kd.hr.hbp.common.model.complexobj.HRComplexObjJoinRelation;
import kd.hr.hbp.common.model.complexobj.SortFieldInfo;
import kd.hr.hbp.common.util.HRStringUtils;

public class AlgoXParser implements IAlgoXParser, AlgoXConstants {

    private static final long serialVersionUID = 1319565039704071899L;

    /**
     * 初始化对象上下文参数
     */
    protected final HRComplexObjContext context;

    /**
     * 查询字段字段解析
     */
    protected AlgoXSelectFieldParser algoXSelectFieldParser;

    /**
     * 排序字段解析
     */
    protected AlgoXOrderFieldParser algoXOrderFieldParser;

    /**
     * 维度字段解析
     */
    protected AlgoXDimFieldParser algoXDimFieldParser;

    /**
     * 过滤条件解析
     */
    protected AlgoXFilterParser algoXFilterParser;

    /**
     * 关联关系解析
     */
    protected AlgoXRelEntityParser algoXRelEntityParser;
    /**
     * 关联实体map
     */
    protected final Map<String, String> relEntityMap = new LinkedHashMap<>();

    /**
     * 所有需要等待带出的字段(过滤,排序,选择列),key为实体字段
     */
    private final Map<String, AlgoXFieldInfo> allFieldInfoMap = new LinkedHashMap<>();

    /**
     * 需要计算的字段(通过其它算法或者表达式计算得到的值)
     */
    private final Map<String, AlgoXFieldInfo> calculateFieldInfoMap = new LinkedHashMap<>();

    /**
     * 需要通过插件计算的字段
     */
    private final Map<String, AlgoXFieldInfo> pluginFieldInfoMap = Maps.newHashMapWithExpectedSize(16);

    /**
     * 定位别名字段
     */
    private final Map<String, AlgoXFieldInfo> presetIndexFieldInfoMap = new LinkedHashMap<>();

    /**
     * 所有需要等待带出的字段(过滤,排序,选择列),key为算法字段别名
     */
    private final Map<String, AlgoXFieldInfo> allFieldInfoAlgoXAliasMap = Maps.newHashMapWithExpectedSize(10);

    /**
     * 需要计算的字段(通过其它算法或者表达式计算得到的值)
     */
    private final Map<String, AlgoXFieldInfo> calculateFieldInfoAlgoXAliasMap = Maps.newHashMapWithExpectedSize(10);

    /**
     * 需要通过插件计算的字段
     */
    private final Map<String, AlgoXFieldInfo> pluginFieldInfoAlgoXAliasMap = Maps.newHashMapWithExpectedSize(10);

    /**
     * 实体缓存
     */
    private final Map<String, MainEntityType> entityAliasToMetaCache = Maps.newHashMapWithExpectedSize(10);

    /**
     * 字段类型转换别名记录，key为算法字段别名，value为别名中"!"之后的转换字段别名集合
     */
    private final Map<String, Set<String>> algoXAliasTransferFieldAliasMap = Maps.newHashMapWithExpectedSize(10);

    /**
     * Stays -1 until setStart is called; this class only stores and returns it.
     */
    private int start = -1;

    /**
     * Stays -1 until setLimit is called; this class only stores and returns it.
     */
    private int limit = -1;

    /**
     * Runs init at once, so a new instance already has metadata loaded and all sub-parsers built;
     * context must be non-null because init reads it immediately.
     */
    public AlgoXParser(HRComplexObjContext context) {
        this.context = context;
        init();
    }

    /**
     * Final and called from the constructor, so a subclass cannot change the build order; calling
     * it again rebuilds every sub-parser and overwrites the cached entries.
     */
    @Override
    public final void init() {
        List<HRComplexObjJoinRelation> joinRelationList = context.getJoinRelationList();
        // The main entity is cached under its entity number, while related entities are cached
        // below under their relation alias, so getEntityTypeByAlias needs the main entity's
        // number, not an alias.
        this.entityAliasToMetaCache.put(context.getEntityNumber(), EntityMetadataCache.getDataEntityType(context.getEntityNumber()));
        // With no join relations, only the main entity is cached and relEntityMap stays empty, so
        // containsRelEntity is false for every prefix and every field is treated as a main-entity
        // field.
        if (!CollectionUtils.isEmpty(joinRelationList)) {
            joinRelationList.forEach(joinRelation -> {
                String relEntityNumber = joinRelation.getRelEntityNumber();
                MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(relEntityNumber);
                // relEntityMap keeps relation order; if two relations reuse one alias, the later
                // entity number replaces the earlier one.
                this.relEntityMap.put(joinRelation.getRelEntityAlias(), relEntityNumber);
                this.entityAliasToMetaCache.put(joinRelation.getRelEntityAlias(), dataEntityType);
            });
        }
        // 查询字段解析
        this.algoXSelectFieldParser = new AlgoXSelectFieldParser(context, this);
        // 排序解析
        this.algoXOrderFieldParser = new AlgoXOrderFieldParser(context, this);
        // 维度字段解析
        this.algoXDimFieldParser = new AlgoXDimFieldParser(context, this);
        // 关联解析
        this.algoXRelEntityParser = new AlgoXRelEntityParser(context, this);
        // 过滤条件解析
        this.algoXFilterParser = new AlgoXFilterParser(context, this);
        //优化过滤条件数据
        algoXFilterParser.initOptimizeFilterData();
    }

    /**
     * 获取主对象查询的Field列表
     *
     * @return RowMeta
     */
    public RowMeta getMainRowMeta() {
        // Collects the main-entity fields needed by the select, order, relation, filter and
        // dimension parsers into one Field list; the merge itself is done in
        // AlgoXFieldInfo.mergeSelectFieldList.
        List<Field> fieldList = AlgoXFieldInfo.mergeSelectFieldList(
                algoXSelectFieldParser.getMainEntityAlgoxFieldInfoCollection(),
                algoXOrderFieldParser.getMainEntityAlgoxFieldInfoCollection(),
                algoXRelEntityParser.getMainEntityAlgoxFieldInfoCollection(),
                algoXFilterParser.getMainEntityAlgoxFieldInfoCollection(),
                algoXDimFieldParser.getMainEntityAlgoxFieldInfoCollection());
        // The toArray call with a zero-length array lets the list size the result array.
        return new RowMeta(fieldList.toArray(new Field[0]));
    }

    @ExcludeFromJacocoGeneratedReport
    public RowMeta getMainTempRowMeta() {
        // Narrower than getMainRowMeta: only the main entity's primary field, its join fields and
        // its filter fields, with no select, order or dimension columns.
        List<Field> fieldList = AlgoXFieldInfo.mergeSelectFieldList(
                algoXRelEntityParser.getEntityPrimaryFieldInfoCollection(context.getEntityNumber()),
                algoXRelEntityParser.getMainEntityAlgoxFieldInfoCollection(),
                algoXFilterParser.getMainEntityAlgoxFieldInfoCollection());
        return new RowMeta(fieldList.toArray(new Field[0]));
    }

    /**
     * 获取关联对象查询的Field列表
     *
     * @param relEntityAlias 关联对象别名
     * @return RowMeta
     */
    public RowMeta getRelRowMeta(String relEntityAlias) {
        // Same five sources as getMainRowMeta, but each one is asked only for the fields of the
        // given relation alias.
        List<Field> fieldList = AlgoXFieldInfo.mergeSelectFieldList(
                algoXSelectFieldParser.getRelEntityFieldInfoCollection(relEntityAlias),
                algoXOrderFieldParser.getRelEntityFieldInfoCollection(relEntityAlias),
                algoXRelEntityParser.getRelEntityFieldInfoCollection(relEntityAlias),
                algoXFilterParser.getRelEntityFieldInfoCollection(relEntityAlias),
                algoXDimFieldParser.getRelEntityFieldInfoCollection(relEntityAlias));
        return new RowMeta(fieldList.toArray(new Field[0]));
    }

    @ExcludeFromJacocoGeneratedReport
    public RowMeta getRelTempRowMeta(String relEntityAlias) {
        // Temporary column set for one related entity: primary field, join fields and filter
        // fields only.
        List<Field> fieldList = AlgoXFieldInfo.mergeSelectFieldList(
                algoXRelEntityParser.getEntityPrimaryFieldInfoCollection(relEntityAlias),
                algoXRelEntityParser.getRelEntityFieldInfoCollection(relEntityAlias),
                algoXFilterParser.getRelEntityFieldInfoCollection(relEntityAlias));
        return new RowMeta(fieldList.toArray(new Field[0]));
    }

    /**
     * 将rowMeta里面的字段名组装为字符串
     *
     * @param rowMeta RowMeta
     */
    public String getSelectFieldStr(RowMeta rowMeta) {
        // Joins the field names with a bare comma and no spaces; a RowMeta with no fields gives an
        // empty string.
        return Arrays.stream(rowMeta.getFields())
                .map(Field::getName)
                .collect(Collectors.joining(","));
    }

    @ExcludeFromJacocoGeneratedReport
    public List<HRComplexObjJoinRelation> getHasFieldRelEntityAliasList() {
        List<HRComplexObjJoinRelation> relEntityAliasList = new ArrayList<>();
        List<HRComplexObjJoinRelation> joinRelationList = context.getJoinRelationList();
        if (!CollectionUtils.isEmpty(joinRelationList)) {
            //驱动表
            Set<String> driveEntityAliases = Sets.newHashSetWithExpectedSize(joinRelationList.size());
            for (HRComplexObjJoinRelation joinRelation : joinRelationList) {
                String joinType = joinRelation.getJoinType();
                // The join type is compared with JoinType names as plain strings, so a null or
                // unknown type falls to the else branch and marks both sides as driving.
                if (JoinType.LEFT.getName().equals(joinType)) {
                    driveEntityAliases.add(joinRelation.getEntityAlias());
                } else if (JoinType.RIGHT.getName().equals(joinType)) {
                    driveEntityAliases.add(joinRelation.getRelEntityAlias());
                } else {
                    driveEntityAliases.add(joinRelation.getEntityAlias());
                    driveEntityAliases.add(joinRelation.getRelEntityAlias());
                }
            }
            for (HRComplexObjJoinRelation joinRelation : joinRelationList) {
                String relEntityAlias = joinRelation.getRelEntityAlias();
                //如果是驱动表类型 直接引入到查询中
                if (driveEntityAliases.contains(relEntityAlias)) {
                    relEntityAliasList.add(joinRelation);
                } else if (algoXSelectFieldParser.getRelEntityFieldInfoMap(relEntityAlias).isEmpty()
                        && algoXOrderFieldParser.getRelEntityFieldInfoMap(relEntityAlias).isEmpty()
                        && algoXDimFieldParser.getRelEntityFieldInfoMap(relEntityAlias).isEmpty()
                        && algoXFilterParser.getRelEntityFieldInfoMap(relEntityAlias).isEmpty()) {
                    String joinType = joinRelation.getJoinType();
                    //左关联或内关联且为多对一关联时不引入
                    if (JoinType.LEFT.getName().equals(joinType)
                            || JoinType.INNER.getName().equals(joinType)) {
                        if (!algoXRelEntityParser.checkIsMultiToOne(relEntityAlias)) {
                            relEntityAliasList.add(joinRelation);
                        }
                    } else {
                        relEntityAliasList.add(joinRelation);
                    }
                } else {
                    relEntityAliasList.add(joinRelation);
                }
            }
        }
        // The returned relations keep the order of context.getJoinRelationList; an empty or null
        // relation list gives an empty result.
        return relEntityAliasList;
    }

    @ExcludeFromJacocoGeneratedReport
    public boolean checkIsMultiToOne(String relEntityAlias) {
        // Pure delegation, exposed so callers outside the sub-parsers can ask the same
        // multi-to-one question.
        return this.algoXRelEntityParser.checkIsMultiToOne(relEntityAlias);
    }

    public boolean containsRelEntity(String relEntityAlias) {
        // Membership is by relation alias, as filled in init; the main entity is never a key.
        return this.relEntityMap.containsKey(relEntityAlias);
    }

    public String getRelEntityNumber(String relEntityAlias) {
        // Returns null for an alias that was never a relation alias, which callers such as
        // getFieldDataType treat as meaning the main entity.
        return this.relEntityMap.get(relEntityAlias);
    }

    @ExcludeFromJacocoGeneratedReport
    public void parseAndAddEntityFieldInfo(List<HRComplexObjFieldInfo> complexObjFieldInfoList,
                                           Map<String, Map<String, AlgoXFieldInfo>> relEntityAliasFieldInfoMap,
                                           Map<String, AlgoXFieldInfo> mainEntityAlgoXFieldInfoMap) {
        // 过滤出非普通字段(计算字段)
        Set<String> calculateFieldSet = getContext().getComplexObjFieldInfoList().stream()
                .filter(complexObjFieldInfo -> !HRStringUtils.equals(complexObjFieldInfo.getFieldType(), "1"))
                .map(HRComplexObjFieldInfo::getAlias).collect(Collectors.toSet());

        // Plugin aliases are also taken from the whole context; they are compared below against
        // the prefixed form of each reference.
        Set<String> pluginFieldAliasSet = getContext().getComplexObjFieldInfoList().stream()
                .filter(field -> HRStringUtils.equals(field.getFieldType(), "4"))
                .map(HRComplexObjFieldInfo::getAlias).collect(Collectors.toSet());
        // 定位别名字段集合
        Set<String> anObjPivotIndexSet = complexObjFieldInfoList.stream()
                .filter(HRComplexObjFieldInfo::isAnObjPivotIndex)
                .map(HRComplexObjFieldInfo::getAlias).collect(Collectors.toSet());

        for (HRComplexObjFieldInfo complexObjFieldInfo : complexObjFieldInfoList) {
            if (HRStringUtils.equals(complexObjFieldInfo.getFieldType(), "1")) {
                // Passing true makes addEntityFieldInfo recompute the data type from metadata when
                // the alias carries a "!" suffix.
                addEntityFieldInfo(complexObjFieldInfo, relEntityAliasFieldInfoMap, mainEntityAlgoXFieldInfoMap, true);
            } else if (HRStringUtils.equals(complexObjFieldInfo.getFieldType(), "4")) {
                // 复杂对象插件字段
                addPluginFieldInfo(complexObjFieldInfo);
            } else if (HRStringUtils.equals(complexObjFieldInfo.getFieldType(), "5")) {
                // 该类型字段不参与解析
                continue;
            } else {
                // 需要计算的字段,还需解析出依赖的字段
                Set<String> refFieldAliasSet = complexObjFieldInfo.getRefFieldAliasSet();
                for (String refFieldAlias : refFieldAliasSet) {
                    // 如果是计算字段或者是定位别名字段，则不处理
                    if (isCalculateField(refFieldAlias, calculateFieldSet)
                            || anObjPivotIndexSet.contains(refFieldAlias) || complexObjFieldInfo.getRefFieldIsAnObjPivotIndexSet().contains(refFieldAlias)) {
                        continue;
                    }
                    //计算字段引用的插件字段对应的字段为插件字段前缀(eg:PLUGIN_FIELD_ALIAS_PREFIX_pluginTest1)
                    if (pluginFieldAliasSet.contains("PLUGIN_FIELD_ALIAS_PREFIX_" + refFieldAlias)) {
                        continue;
                    }
                    // Uses the alias-only overload, which derives the full path and the data type
                    // itself.
                    addEntityFieldInfo(refFieldAlias, relEntityAliasFieldInfoMap, mainEntityAlgoXFieldInfoMap);
                }
                //将引用的插件字段增加前缀
                Set<String> reAddAlias = Sets.newHashSetWithExpectedSize(refFieldAliasSet.size());
                Iterator<String> iterator = refFieldAliasSet.iterator();
                while (iterator.hasNext()) {
                    String refFieldAlias = iterator.next();
                    if (pluginFieldAliasSet.contains("PLUGIN_FIELD_ALIAS_PREFIX_" + refFieldAlias)) {
                        iterator.remove();
                        //计算字段引用的插件字段对应的字段为插件字段前缀(eg:PLUGIN_FIELD_ALIAS_PREFIX_pluginTest1)
                        reAddAlias.add("PLUGIN_FIELD_ALIAS_PREFIX_" + refFieldAlias);
                    }
                }
                // Continuing the example, refs {"a.x","p1"} become
                // {"a.x","PLUGIN_FIELD_ALIAS_PREFIX_p1"}, so the calculated field points at the
                // plugin field's registered alias.
                refFieldAliasSet.addAll(reAddAlias);
                // 根据复杂对象字段定义，初始化字段
                addCalculateFieldInfo(complexObjFieldInfo);
            }
        }
    }

    /**
     * 添加实体字段
     *
     * @param alias                      字段别名
     * @param relEntityAliasFieldInfoMap 关联实体字段集合
     * @param mainEntityAlgoXFieldInfoMap
     *                                   主实体字段集合
     */
    public void addEntityFieldInfo(String alias,
                                   Map<String, Map<String, AlgoXFieldInfo>> relEntityAliasFieldInfoMap,
                                   Map<String, AlgoXFieldInfo> mainEntityAlgoXFieldInfoMap) {
        // 解析字段全路径
        String fullPath = parseAliasReturnFullPath(alias);
        // The type comes from getFieldDataType, which also checks calculated and plugin fields
        // before asking the ORM.
        DataTypeEnum dataTypeEnum = AlgoDataTypeTransUtil.getDataTypeEnum(getFieldDataType(alias));
        // Passes false because the data type was just derived, so the "!" branch of the other
        // overload keeps it instead of looking it up again.
        addEntityFieldInfo(new HRComplexObjFieldInfo(fullPath, dataTypeEnum, alias), relEntityAliasFieldInfoMap, mainEntityAlgoXFieldInfoMap, false);
    }

    /**
     * 添加实体字段
     *
     * @param fieldInfo                  字段信息
     * @param relEntityAliasFieldInfoMap 关联实体字段集合
     * @param mainEntityAlgoXFieldInfoMap
     *                                   主实体字段集合
     */
    public void addEntityFieldInfo(HRComplexObjFieldInfo fieldInfo,
                                   Map<String, Map<String, AlgoXFieldInfo>> relEntityAliasFieldInfoMap,
                                   Map<String, AlgoXFieldInfo> mainEntityAlgoXFieldInfoMap,
                                   boolean needResetDataType) {
        // The alias may be base!suffix; everything below keys on the base, and the original is
        // kept so the suffix can be recorded.
        String alias = fieldInfo.getAlias();
        String originalAlias = alias;
        //是否有字段类型转换的应用
        boolean isTransfer = false;
        //处理字段类型转换的别名，抽取"!"之前的别名
        if (alias.contains("!")) {
            // With needResetDataType false, the caller's data type is carried over to the rebuilt
            // field info unchanged.
            DataTypeEnum dataTypeEnum = fieldInfo.getDataType();
            if (needResetDataType) {
                dataTypeEnum = AlgoDataTypeTransUtil.getDataTypeEnum(getFieldDataType(alias));
            }
            // Example: "a.sal!C" becomes "a.sal"; a new field info is built from the base alias
            // with the flags and reference sets copied, so the rest of the method never sees the
            // suffix.
            alias = alias.split("!")[0];
            HRComplexObjFieldInfo newFieldInfo = new HRComplexObjFieldInfo(alias, fieldInfo.getFieldType(),
                    alias, dataTypeEnum, fieldInfo.getRefFieldAliasSet());
            newFieldInfo.setDependField(fieldInfo.isDependField());
            newFieldInfo.setAnObjPivotIndex(fieldInfo.isAnObjPivotIndex());
            newFieldInfo.setRefFieldIsAnObjPivotIndexSet(fieldInfo.getRefFieldIsAnObjPivotIndexSet());
            fieldInfo = newFieldInfo;
            isTransfer = true;
        }
        // The prefix decides the owner: if it is a known relation alias, the field goes into that
        // relation's map, and otherwise into the main-entity map.
        String prefixAlias = parseAliasReturnRelEntityAlias(alias);
        // 添加普通字段或者关联实体字段
        // 设置当前算法需要构造的字段值
        Map<String, AlgoXFieldInfo> entityAlgoxFieldInfoMap = containsRelEntity(prefixAlias)
                ? relEntityAliasFieldInfoMap.get(prefixAlias) : mainEntityAlgoXFieldInfoMap;
        // The first registration of an alias wins, and later calls from any sub-parser reuse the
        // same AlgoXFieldInfo, so all parsers share one object per field and both lookup maps stay
        // in step.
        AlgoXFieldInfo algoxFieldInfo = allFieldInfoMap.get(alias);
        if (algoxFieldInfo == null) {
            algoxFieldInfo = containsRelEntity(prefixAlias)
                    ? AlgoXFieldInfo.createRelFieldInfo(fieldInfo)
                    : AlgoXFieldInfo.createMainFieldInfo(fieldInfo);
            // 添加allFieldInfoMap中
            allFieldInfoMap.put(alias, algoxFieldInfo);
            allFieldInfoAlgoXAliasMap.put(algoxFieldInfo.getAlgoXAlias(), algoxFieldInfo);
        }
        // Every suffix used with one base field is collected under that field's algoX alias; only
        // the text after the first "!" is stored.
        if (isTransfer) {
            String[] aliasArray = originalAlias.split("!");
            Set<String> transferAliases = this.algoXAliasTransferFieldAliasMap.get(algoxFieldInfo.getAlgoXAlias());
            if (transferAliases == null) {
                transferAliases = Sets.newHashSetWithExpectedSize(16);
            }
            transferAliases.add(aliasArray[1]);
            // Writing the set back is needed when it was just created; for an existing set it puts
            // the same object again.
            this.algoXAliasTransferFieldAliasMap.put(algoxFieldInfo.getAlgoXAlias(), transferAliases);
        }
        // 如果不是当前实体的字段,添加到当前实体字段中
        if (!containsEntityField(alias, entityAlgoxFieldInfoMap)) {
            entityAlgoxFieldInfoMap.put(alias, algoxFieldInfo);
        }
    }

    /**
     * 实体是否包含字段
     *
     * @param alias                  字段别名
     * @param entityAlgoXFieldInfoMap 实体字段缓存
     * @return
     */
    private boolean containsEntityField(String alias, Map<String, AlgoXFieldInfo> entityAlgoXFieldInfoMap) {
        // Key lookup only; the alias is expected to be the base form without any "!" suffix.
        return entityAlgoXFieldInfoMap.containsKey(alias);
    }

    /**
     * 解析字段别名，返回字段完整路径,包含主对象编码或者关联字段别名
     *
     * @param alias 字段别名
     * @return String
     */
    private String parseAliasReturnFullPath(String alias) {
        // The prefix part of the alias is found by parseAliasReturnRelEntityAlias; the overload
        // below then swaps a known relation alias for its entity number.
        String prefixAlias = parseAliasReturnRelEntityAlias(alias);
        return parseAliasReturnFullPath(prefixAlias, alias);
    }

    /**
     * 解析字段别名，返回字段完整路径,包含主对象编码或者关联字段别名
     *
     * @param relEntityAlias 关联实体别名
     * @param fieldAlias     字段别名
     * @return String
     */
    public String parseAliasReturnFullPath(String relEntityAlias, String fieldAlias) {
        // Example: with relation alias "r1" mapped to entity "e1", fieldAlias "r1.name" gives
        // "e1.name"; only the prefix length is cut, so the separator is kept. A main-entity alias
        // is returned unchanged.
        if (containsRelEntity(relEntityAlias)) {
            String entityNumber = getRelEntityNumber(relEntityAlias);
            return entityNumber + fieldAlias.substring(relEntityAlias.length());
        }
        return fieldAlias;
    }

    /**
     * 添加计算字段
     *
     * @param complexObjFieldInfo 复杂对象字段
     */
    public void addCalculateFieldInfo(HRComplexObjFieldInfo complexObjFieldInfo) {
        // Indexed both by alias and by algoX alias; a second field with the same alias replaces
        // the first in both maps.
        AlgoXFieldInfo calculateFieldInfo = AlgoXFieldInfo.createCalculateFieldInfo(complexObjFieldInfo);
        this.calculateFieldInfoMap.put(complexObjFieldInfo.getAlias(), calculateFieldInfo);
        this.calculateFieldInfoAlgoXAliasMap.put(calculateFieldInfo.getAlgoXAlias(), calculateFieldInfo);
    }

    /**
     * 添加复杂对象插件字段
     *
     * @param complexObjFieldInfo 复杂对象字段
     */
    @ExcludeFromJacocoGeneratedReport
    public void addPluginFieldInfo(HRComplexObjFieldInfo complexObjFieldInfo) {
        // Same double indexing as calculated fields, but in the plugin maps, which
        // getFieldDataType and the alias lookups check after the calculated ones.
        AlgoXFieldInfo pluginFieldInfo = AlgoXFieldInfo.createPluginFieldInfo(complexObjFieldInfo);
        this.pluginFieldInfoMap.put(complexObjFieldInfo.getAlias(), pluginFieldInfo);
        this.pluginFieldInfoAlgoXAliasMap.put(pluginFieldInfo.getAlgoXAlias(), pluginFieldInfo);
    }


    /**
     * 添加定位别名字段
     *
     * @param complexObjFieldInfo 复杂对象字段
     */
    @ExcludeFromJacocoGeneratedReport
    public void addPresetIndexFieldInfo(HRComplexObjFieldInfo complexObjFieldInfo) {
        // Built through the calculated-field factory but stored only in presetIndexFieldInfoMap,
        // so getAlgoXAliasByAlias and the algoX-alias lookups never find it.
        AlgoXFieldInfo presetIndexFieldInfo = AlgoXFieldInfo.createCalculateFieldInfo(complexObjFieldInfo);
        this.presetIndexFieldInfoMap.put(complexObjFieldInfo.getAlias(), presetIndexFieldInfo);
    }

    /**
     * 是否包含定位别名
     *
     * @return boolean
     */
    @ExcludeFromJacocoGeneratedReport
    public boolean hasPresetIndex() {
        // True once any pivot-index field has been added through addPresetIndexFieldInfo.
        return !this.presetIndexFieldInfoMap.isEmpty();
    }

    @ExcludeFromJacocoGeneratedReport
    public boolean hasCalculateField() {
        return !this.calculateFieldInfoMap.isEmpty();
    }

    @ExcludeFromJacocoGeneratedReport
    public boolean hasPluginField() {
        return !this.pluginFieldInfoMap.isEmpty();
    }

    public boolean containsCalculateField(String refFieldAlias) {
        // Checks only calculated fields already registered here, unlike isCalculateField, which
        // tests a caller-supplied set.
        return this.calculateFieldInfoMap.containsKey(refFieldAlias);
    }

    public boolean containsPluginField(String refFieldAlias) {
        return this.pluginFieldInfoMap.containsKey(refFieldAlias);
    }

    /**
     * 判断依赖项字段是否计算字段
     *
     * @param refFieldAlias    依赖项字段
     * @param calculateFieldSet 所有计算字段
     * @return boolean
     */
    public boolean isCalculateField(String refFieldAlias, Set<String> calculateFieldSet) {
        // Pure set membership; the method ignores this parser's own maps.
        return calculateFieldSet.contains(refFieldAlias);
    }

    /**
     * 根据字段别名获取算法中的字段别名
     *
     * @param alias 字段别名
     * @return String
     */
    @ExcludeFromJacocoGeneratedReport
    public String getAlgoXAliasByAlias(String alias) {
        AlgoXFieldInfo algoxFieldInfo = allFieldInfoMap.get(alias);
        if (algoxFieldInfo == null) {
            algoxFieldInfo = calculateFieldInfoMap.get(alias);
        }

        if (algoxFieldInfo == null) {
            algoxFieldInfo = pluginFieldInfoMap.get(alias);
        }

        // A "!" alias that was never registered as a whole still gets an algoX alias derived by
        // AlgoXFieldInfo.replaceAlgoxAlias; any other unknown alias gives null.
        if (algoxFieldInfo == null && alias.contains("!")) {
            return AlgoXFieldInfo.replaceAlgoxAlias(alias);
        }

        if (algoxFieldInfo == null) {
            return null;
        }
        return algoxFieldInfo.getAlgoXAlias();
    }

    /**
     * 根据算法字段别名获取算法字段信息
     *
     * @param algoXAlias 算法字段别名
     * @return AlgoXFieldInfo
     */
    @ExcludeFromJacocoGeneratedReport
    public AlgoXFieldInfo getAlgoXFieldInfoByAlgoXAlias(String algoXAlias) {
        // Same priority as the alias lookup, entity before calculated before plugin, but keyed by
        // algoX alias; returns null when none matches.
        AlgoXFieldInfo algoXFieldInfo = allFieldInfoAlgoXAliasMap.get(algoXAlias);
        if (algoXFieldInfo == null) {
            algoXFieldInfo = calculateFieldInfoAlgoXAliasMap.get(algoXAlias);
        }

        if (algoXFieldInfo == null) {
            algoXFieldInfo = pluginFieldInfoAlgoXAliasMap.get(algoXAlias);
        }
        return algoXFieldInfo;
    }

    @ExcludeFromJacocoGeneratedReport
    public String getRealFileNameByAlias(String alias) {
        AlgoXFieldInfo algoxFieldInfo = allFieldInfoMap.get(alias);
        if (algoxFieldInfo == null) {
            algoxFieldInfo = calculateFieldInfoMap.get(alias);
        }

        if (algoxFieldInfo == null) {
            algoxFieldInfo = pluginFieldInfoMap.get(alias);
        }

        if (algoxFieldInfo == null) {
            return alias;
        }
        return algoxFieldInfo.getRealFieldName();
    }

    /**
     * 获取查询字段别名列表
     *
     * @return List
     */
    @ExcludeFromJacocoGeneratedReport
    public List<String> getSelectAliasFieldList(String[] algoXAliasArr, boolean returnOnlySelectField) {
        Map<String, AlgoXFieldInfo> allFieldAlgoXAliasMap = getSelectAliasFieldAllMap(returnOnlySelectField);
        return Arrays.stream(algoXAliasArr)
                .filter(algoXAlias -> {
                    // The stripping here only normalises the key for the membership test; the
                    // stream element itself is not changed, so the map step below still sees the
                    // original text.
                    if(getContext().isReturnEnumOriginalValue() && algoXAlias.startsWith("ORIGINAL_ENUM_VALUE_")){
                        algoXAlias = algoXAlias.replace("ORIGINAL_ENUM_VALUE_","");
                    }else if(algoXAlias.contains("_TRANSFER_ALIAS_SPLIT_")){
                        algoXAlias = algoXAlias.split("_TRANSFER_ALIAS_SPLIT_")[0];
                    }
                    //过滤掉不在字段集合中的字段
                    return allFieldAlgoXAliasMap.containsKey(algoXAlias) ;
                })
                .map(algoXAlias -> {
                    if(getContext().isReturnEnumOriginalValue() && algoXAlias.startsWith("ORIGINAL_ENUM_VALUE_")){
                        // Example: "ORIGINAL_ENUM_VALUE_f1" is kept if "f1" is known and is
                        // selected as "ORIGINAL_ENUM_VALUE_f1 as ORIGINAL_ENUM_VALUE_f1".
                        return algoXAlias + " as " + algoXAlias;
                    }else if(algoXAlias.contains("_TRANSFER_ALIAS_SPLIT_")){
                        // A transfer alias keeps its full algoX name and gets its output name from
                        // AlgoXFieldInfo.algoXAliasReturnAlias.
                        return algoXAlias + " as " + AlgoXFieldInfo.algoXAliasReturnAlias(algoXAlias);
                    }
                    // The lookup cannot miss here, because the filter above admitted only keys
                    // present in the map.
                    return allFieldAlgoXAliasMap.get(algoXAlias).selectAliasField();
                }).collect(Collectors.toList());
    }

    @ExcludeFromJacocoGeneratedReport
    private Map<String, AlgoXFieldInfo> getSelectAliasFieldAllMap(boolean returnOnlySelectField) {
        Map<String, AlgoXFieldInfo> allFieldAlgoXAliasMap = Maps.newHashMapWithExpectedSize(16);
        // 查询字段
        if (returnOnlySelectField) {
            allFieldAlgoXAliasMap.putAll(algoXSelectFieldParser.getAllSelectFieldAlgoxAliasMap());
        } else {
            // Collectors.toMap without a merge function throws IllegalStateException if two values
            // share an algoX alias.
            allFieldAlgoXAliasMap.putAll(allFieldInfoMap.values().stream().collect(
                    Collectors.toMap(AlgoXFieldInfo::getAlgoXAlias, fieldInfo -> fieldInfo)));
        }
        // 排序字段
        allFieldAlgoXAliasMap.putAll(algoXOrderFieldParser.getAllOrderFieldInfoAlgoXAliasMap());
        // 计算字段
        allFieldAlgoXAliasMap.putAll(calculateFieldInfoMap.values().stream().collect(
                Collectors.toMap(AlgoXFieldInfo::getAlgoXAlias, calculateFieldInfo -> calculateFieldInfo)));
        // 算法插件字段
        allFieldAlgoXAliasMap.putAll(pluginFieldInfoMap.values().stream().collect(
                Collectors.toMap(AlgoXFieldInfo::getAlgoXAlias, pluginFieldInfo -> pluginFieldInfo)));
        // Built fresh on every call; changes to it do not reach the parser's maps.
        return allFieldAlgoXAliasMap;
    }

    /**
     * 获取计算字段列表
     */
    public List<Field> getCalculateFieldList() {
        // Follows the insertion order of calculateFieldInfoMap, which is a LinkedHashMap, so
        // fields come out in registration order; each Field is built anew by buildAlgoField.
        List<Field> fieldList = new ArrayList<>(calculateFieldInfoMap.size());
        // 计算字段
        for (Map.Entry<String, AlgoXFieldInfo> calculateFieldInfoEntry : calculateFieldInfoMap.entrySet()) {
            AlgoXFieldInfo calculateFieldInfo = calculateFieldInfoEntry.getValue();
            fieldList.add(calculateFieldInfo.buildAlgoField());
        }
        return fieldList;
    }

    public Map<String, AlgoXFieldInfo> getAllFieldInfoMap() {
        // Returns the live map, so a caller's changes alter later lookups here.
        return allFieldInfoMap;
    }

    /**
     * 获取普通字段的算法字段信息
     *
     * @param alias 字段别名
     * @return AlgoXFieldInfo
     */
    public AlgoXFieldInfo getNormalAlgoXFieldInfo(String alias) {
        // Entity fields only, keyed by base alias; calculated and plugin fields are not consulted.
        return allFieldInfoMap.get(alias);
    }

    public Map<String, AlgoXFieldInfo> getCalculateFieldInfoMap() {
        // Live map, in registration order.
        return calculateFieldInfoMap;
    }

    @ExcludeFromJacocoGeneratedReport
    public Map<String, AlgoXFieldInfo> getPluginFieldInfoMap() {
        // Live map; it is a plain HashMap, so iteration order is not fixed.
        return pluginFieldInfoMap;
    }

    @ExcludeFromJacocoGeneratedReport
    public AlgoXFieldInfo getCalculateFieldInfo(String alias) {
        return calculateFieldInfoMap.get(alias);
    }

    @ExcludeFromJacocoGeneratedReport
    public AlgoXFieldInfo getPluginFieldInfo(String alias) {
        return pluginFieldInfoMap.get(alias);
    }

    @ExcludeFromJacocoGeneratedReport
    public List<AlgoXFieldInfo> getAlgoXFieldInfoListWithCalculate(Set<String> refFieldAliasSet) {
        List<AlgoXFieldInfo> resultList = new ArrayList<>(refFieldAliasSet.size());
        for (String refFieldAlias : refFieldAliasSet) {
            AlgoXFieldInfo algoxFieldInfo = allFieldInfoMap.get(refFieldAlias);
            if (algoxFieldInfo == null) {
                AlgoXFieldInfo calculateFieldInfo = calculateFieldInfoMap.get(refFieldAlias);
                if (calculateFieldInfo != null) {
                    // 引用字段为计算字段
                    algoxFieldInfo = AlgoXFieldInfo.createCalculateFieldInfo(calculateFieldInfo.getFullPath(),
                            refFieldAlias, calculateFieldInfo.getAlgoXAlias());
                } else {
                    algoxFieldInfo = pluginFieldInfoMap.get(refFieldAlias);
                }
            }
            resultList.add(algoxFieldInfo);
        }
        return resultList;
    }

    @ExcludeFromJacocoGeneratedReport
    public List<String> getDistinctAlgoXAliasList() {
        // Empty unless the context asks for distinct results.
        return this.context.isDistinct() ? this.algoXSelectFieldParser.getDistinctAlgoXAliasList() : Lists.newArrayListWithExpectedSize(0);
    }

    @ExcludeFromJacocoGeneratedReport
    public List<String> getDistinctAlgoXAliasList(List<HRComplexObjFieldInfo> complexObjFieldInfoList) {
        List<String> distinctAlgoXAliasList = new ArrayList<>(complexObjFieldInfoList.size());
        for (HRComplexObjFieldInfo complexObjFieldInfo : complexObjFieldInfoList) {
            String alias = complexObjFieldInfo.getAlias();
            AlgoXFieldInfo algoxFieldInfo = getNormalAlgoXFieldInfo(alias);
            if (algoxFieldInfo == null) {
                algoxFieldInfo = getCalculateFieldInfo(alias);
            }

            if (algoxFieldInfo == null) {
                algoxFieldInfo = getPluginFieldInfo(alias);
            }

            String algoXAlias;
            if (algoxFieldInfo != null) {
                algoXAlias = algoxFieldInfo.getAlgoXAlias();
            } else {
                algoXAlias = AlgoXFieldInfo.replaceAlgoxAlias(alias);
            }
            //依赖的排序字段不需要返回
            if (!distinctAlgoXAliasList.contains(algoXAlias) && !this.algoXOrderFieldParser.isDependSortField(algoXAlias)) {
                distinctAlgoXAliasList.add(algoXAlias);
            }
        }
        return distinctAlgoXAliasList;
    }

    @ExcludeFromJacocoGeneratedReport
    public List<String> getDistinctAlgoXAliasListWithDepend(List<HRComplexObjFieldInfo> complexObjFieldInfoList) {
        List<String> distinctAlgoXAliasList = new ArrayList<>(complexObjFieldInfoList.size());
        for (HRComplexObjFieldInfo complexObjFieldInfo : complexObjFieldInfoList) {
            String alias = complexObjFieldInfo.getAlias();
            String transSuffix = null;
            //别名可能是字段类型转换的别名，如 N!C
            if(alias.contains("!")){
                // Example: "a.sal!C" is looked up as "a.sal" and returned as that field's algoX
                // alias followed by "_TRANSFER_ALIAS_SPLIT_C".
                String[] splitArray = alias.split("!");
                alias = splitArray[0];
                transSuffix = splitArray[1];
            }
            AlgoXFieldInfo algoxFieldInfo = getNormalAlgoXFieldInfo(alias);
            if (algoxFieldInfo == null) {
                algoxFieldInfo = getCalculateFieldInfo(alias);
            }

            if (algoxFieldInfo == null) {
                algoxFieldInfo = getPluginFieldInfo(alias);
            }

            // Each alias, without its suffix, must already be registered as an entity, calculated
            // or plugin field; there is no derived fallback here.
            String algoXAlias = algoxFieldInfo.getAlgoXAlias();
            if(transSuffix != null){
                algoXAlias = algoXAlias + "_TRANSFER_ALIAS_SPLIT_" + transSuffix;
            }
            if (!distinctAlgoXAliasList.contains(algoXAlias)) {
                distinctAlgoXAliasList.add(algoXAlias);
            }
        }
        return distinctAlgoXAliasList;
    }

    /**
     * 获取系统排序字段别名
     *
     * @return String[]
     */
    public String[] getOrderByAlgoXAliasArr() {
        // Delegates to the order parser, which holds the sort definition.
        return this.algoXOrderFieldParser.getOrderByAlgoXAliasArr();
    }

    /**
     * 获取主对象查询条件
     *
     * @return List
     */
    public List<QFilter> getMainEntityFilterList() {
        // Filters apply to the main entity only; building them is left to the filter parser.
        return this.algoXFilterParser.getMainEntityFilterList();
    }

    public List<QFilter> getMainEntityFilterListWithQueryEmpty() {
        return this.algoXFilterParser.getMainEntityFilterListWithQueryEmpty();
    }

    @ExcludeFromJacocoGeneratedReport
    public List<QFilter> getMainEntityFilterListByRelData() {
        return this.algoXFilterParser.getMainEntityFilterListByRelData();
    }

    public Tuple2<String, Map<String, Object>> getRelEntityWhereFilterStrParam() {
        return this.algoXFilterParser.getRelEntityWhereFilterStrParam();
    }

    @ExcludeFromJacocoGeneratedReport
    public String filterToExp(QFilter qFilter, Map<String, Object> params) {
        return this.algoXFilterParser.filterToExp(qFilter, params);
    }

    /**
     * 判断当前实体是否合并Join
     *
     * @param relEntityAlias
     * @return boolean
     */
    public boolean containsCombineJoinEntity(String relEntityAlias) {
        return this.algoXRelEntityParser.containsCombineJoinEntity(relEntityAlias);
    }

    /**
     * 获取关联对象关联条件与查询条件
     *
     * @param relEntityAlias join实体别名
     * @return List
     */
    public List<QFilter> getRelJoinAndWhereQFilterList(String relEntityAlias) {
        // The list returned for join conditions is extended in place with the relation's
        // where-filters, so join conditions come first. Aliases are then swapped for real field
        // names in one pass.
        List<QFilter> relQFilterList = this.algoXRelEntityParser.getRelJoinQFilterList(relEntityAlias, false);
        relQFilterList.addAll(this.algoXFilterParser.getRelEntityFilterList(relEntityAlias));
        return this.algoXFilterParser.replaceAliasToRealFileNameWithRelQFilterList(relQFilterList);
    }

    /**
     * 获取关联对象查询条件
     *
     * @param relEntityAlias 关联对象别名
     * @return List
     */
    @ExcludeFromJacocoGeneratedReport
    public List<QFilter> getRelWhereQFilterList(String relEntityAlias) {
        // Where-filters only, without join conditions, after the same alias replacement.
        List<QFilter> relQFilterList = this.algoXFilterParser.getRelEntityFilterList(relEntityAlias);
        return this.algoXFilterParser.replaceAliasToRealFileNameWithRelQFilterList(relQFilterList);
    }

    @ExcludeFromJacocoGeneratedReport
    public List<QFilter> getRelWhereQFilterListWithQueryEmpty(String relEntityAlias) {
        List<QFilter> relQFilterList = this.algoXFilterParser.getRelEntityFilterListWithQueryEmpty(relEntityAlias);
        return this.algoXFilterParser.replaceAliasToRealFileNameWithRelQFilterList(relQFilterList);
    }

    /**
     * 获取关联对象查询条件(主对象与该实体关联条件)
     *
     * @param relEntityAlias 关联别名
     * @return List
     */
    @ExcludeFromJacocoGeneratedReport
    public List<QFilter> getRelWhereQFilterListByMainData(String relEntityAlias) {
        return this.algoXFilterParser.getRelEntityFilterListByMainData(relEntityAlias);
    }

    /**
     * 获取关联实体与主对象join条件
     *
     * @param relEntityAlias 关联别名
     * @return List
     */
    @ExcludeFromJacocoGeneratedReport
    public List<QFilter> getMainOnRelQFilterList(String relEntityAlias) {
        // Join conditions between the main entity and this relation, rewritten to real field
        // names.
        List<QFilter> relQFilterList = this.algoXRelEntityParser.getMainJoinQFilterList(relEntityAlias);
        return this.algoXFilterParser.replaceAliasToRealFileNameWithRelQFilterList(relQFilterList);
    }

    /**
     * 获取关联实体join条件列表<主实体字段,关联实体字段>
     *
     * @param relEntityAlias 关联实体别名
     * @return
     */
    public Set<Tuple2<String, String>> relEntityAliasOnAlgoXAliasSet(String relEntityAlias) {
        // Pairs are main-side then related-side algoX aliases, as addTempSelectFieldInfo reads
        // them through t1 and t2.
        return this.algoXRelEntityParser.relEntityAliasOnAlgoXAliasSet(relEntityAlias);
    }

    /**
     * 获取关联实体join条件列表<主实体字段,关联实体字段>
     *
     * @param relEntityAlias 关联实体别名
     * @return
     */
    public Set<Tuple2<String, String>> relEntityAliasOnRealFileNameSet(String relEntityAlias) {
        return this.algoXRelEntityParser.relEntityAliasOnRealFileNameSet(relEntityAlias);
    }

    /**
     * 获取关联实体join条件列表<主实体字段,关联实体字段>
     *
     * @param relEntityAlias 关联实体别名
     * @return
     */
    public Set<Tuple2<String, String>> relEntityAliasOnRealFileNameSetExcludeDatetime(String relEntityAlias) {
        return this.algoXRelEntityParser.relEntityAliasOnRealFileNameSetExcludeDatetime(relEntityAlias);
    }

    /**
     * 获取主对象查询的Field列表
     *
     * @return RowMeta
     */
    @ExcludeFromJacocoGeneratedReport
    public RowMeta getMainDimRowMeta() {
        // Same sources as getMainRowMeta, but the dimension parser's fields come second in the
        // argument order.
        List<Field> fieldList = AlgoXFieldInfo.mergeSelectFieldList(
                algoXSelectFieldParser.getMainEntityAlgoxFieldInfoCollection(),
                algoXDimFieldParser.getMainEntityAlgoxFieldInfoCollection(),
                algoXOrderFieldParser.getMainEntityAlgoxFieldInfoCollection(),
                algoXRelEntityParser.getMainEntityAlgoxFieldInfoCollection(),
                algoXFilterParser.getMainEntityAlgoxFieldInfoCollection());
        return new RowMeta(fieldList.toArray(new Field[0]));
    }

    /**
     * 获取关联对象查询的Field列表
     *
     * @param relEntityAlias 关联对象别名
     * @return RowMeta
     */
    @ExcludeFromJacocoGeneratedReport
    public RowMeta getRelDimRowMeta(String relEntityAlias) {
        List<Field> fieldList = AlgoXFieldInfo.mergeSelectFieldList(
                algoXSelectFieldParser.getRelEntityFieldInfoCollection(relEntityAlias),
                algoXDimFieldParser.getRelEntityFieldInfoCollection(relEntityAlias),
                algoXOrderFieldParser.getRelEntityFieldInfoCollection(relEntityAlias),
                algoXRelEntityParser.getRelEntityFieldInfoCollection(relEntityAlias),
                algoXFilterParser.getRelEntityFieldInfoCollection(relEntityAlias));
        return new RowMeta(fieldList.toArray(new Field[0]));
    }

    @ExcludeFromJacocoGeneratedReport
    public List<HRComplexObjJoinRelation> getHasDimFieldRelEntityAliasList() {
        List<HRComplexObjJoinRelation> relEntityAliasList = new ArrayList<>();
        List<HRComplexObjJoinRelation> joinRelationList = context.getJoinRelationList();
        if (!CollectionUtils.isEmpty(joinRelationList)) {
            for (HRComplexObjJoinRelation joinRelation : joinRelationList) {
                String relEntityAlias = joinRelation.getRelEntityAlias();
                // The constant comes first in HRStringUtils.equals, and a null join type simply
                // fails this test.
                if (HRStringUtils.equals(JoinType.RIGHT.getName(), joinRelation.getJoinType())) {
                    relEntityAliasList.add(joinRelation);
                } else if (algoXOrderFieldParser.getRelEntityFieldInfoMap(relEntityAlias).isEmpty()
                        && algoXDimFieldParser.getRelEntityFieldInfoMap(relEntityAlias).isEmpty()
                        && algoXFilterParser.getRelEntityFieldInfoMap(relEntityAlias).isEmpty()) {
                    //多对一关联时不引入
                    if (!algoXRelEntityParser.checkIsMultiToOne(relEntityAlias)) {
                        relEntityAliasList.add(joinRelation);
                    }
                } else {
                    relEntityAliasList.add(joinRelation);
                }
            }
        }
        return relEntityAliasList;
    }

    /**
     * 获取维度计算字段列表
     */
    @ExcludeFromJacocoGeneratedReport
    public List<Field> getDimCalculateFieldList() {
        return algoXDimFieldParser.getDimCalculateFieldList();
    }

    /**
     * 获取维度插件字段列表
     */
    @ExcludeFromJacocoGeneratedReport
    public List<AlgoXFieldInfo> getDimPluginFieldInfoList() {
        return algoXDimFieldParser.getDimPluginFieldInfoList();
    }

    /**
     * 获取维度去重字段别名列表
     *
     * @return List
     */
    @ExcludeFromJacocoGeneratedReport
    public List<String> getDimDistinctAlgoXAliasArr() {
        return algoXDimFieldParser.getDimDistinctAlgoXAliasList();
    }

    /**
     * 获取维度计算字段map
     */
    @ExcludeFromJacocoGeneratedReport
    public Map<String, AlgoXFieldInfo> getDimCalculateFieldInfoMap() {
        return algoXDimFieldParser.getDimCalculateFieldInfoMap();
    }

    /**
     * 获取维度分析排序字段路径
     *
     * @return String[]
     */
    @ExcludeFromJacocoGeneratedReport
    public String[] getDimOrderByStrArr() {
        // The select parser's distinct list, including dependent fields, is what the order parser
        // turns into the order-by array.
        List<String> orderByAlgoXAliasList = algoXSelectFieldParser.getDistinctAlgoXAliasListWithDepend();
        return algoXOrderFieldParser.getOrderByAlgoXAliasArr(orderByAlgoXAliasList);
    }

    public HRComplexObjContext getContext() {
        return context;
    }

    @ExcludeFromJacocoGeneratedReport
    public DataType getFieldDataType(String alias) {
        String entityNumber = context.getEntityNumber();
        String prefixAlias = parseAliasReturnRelEntityAlias(alias);
        String joinEntityNumber = getRelEntityNumber(prefixAlias);
        if (HRStringUtils.isNotEmpty(joinEntityNumber)) {
            entityNumber = joinEntityNumber;
            // Example: with relation alias "r1" mapped to "e1", "r1.name!C" is looked up as "name"
            // on "e1"; a main-entity alias keeps its full text.
            alias = alias.substring(prefixAlias.length() + 1);
        }
        if (alias.contains("!")) {
            alias = alias.split("!")[0];
        }
        if (containsCalculateField(alias)) {
            AlgoXFieldInfo calculateFieldInfo = getCalculateFieldInfo(alias);
            DataTypeEnum dataType = calculateFieldInfo.getFieldInfo().getDataType();
            return AlgoDataTypeTransUtil.getDataType(dataType);
        }

        if (containsPluginField(alias)) {
            AlgoXFieldInfo pluginFieldInfo = getPluginFieldInfo(alias);
            DataTypeEnum dataType = pluginFieldInfo.getFieldInfo().getDataType();
            return AlgoDataTypeTransUtil.getDataType(dataType);
        }

        // The ORM builds row metadata for just this one property, so the type is read from column
        // 0.
        RowMeta rowMeta = ORM.create().createRowMeta(entityNumber, alias);
        return rowMeta.getFieldDataType(0);
    }

    /**
     * 设置起始行
     */
    public void setStart(int start) {
        this.start = start;
    }

    public int getStart() {
        return start;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    @ExcludeFromJacocoGeneratedReport
    public Tuple2<String, Map<String, Object>> qFilterToTuple2(List<QFilter> qFilters) {
        // One params map is shared by all filters, so placeholders from every filter end up in a
        // single map. Expressions are joined with " and ", and an empty list gives an empty
        // expression.
        List<String> exprList = new ArrayList<>(10);
        Map<String, Object> params = Maps.newHashMapWithExpectedSize(16);
        for (QFilter qFilter : qFilters) {
            exprList.add(filterToExp(qFilter, params));
        }
        String expr = String.join(" and ", exprList);
        return new Tuple2<>(expr, params);
    }

    /**
     * 获取主键字段别名
     *
     * @param entityAlias 别名
     * @return String
     */
    public String getPrimaryAlias(String entityAlias) {
        // Null when the relation parser has no primary field for that entity alias.
        AlgoXFieldInfo entityPrimaryFieldInfo = algoXRelEntityParser.getEntityPrimaryFieldInfo(entityAlias);
        if (entityPrimaryFieldInfo != null) {
            return entityPrimaryFieldInfo.getAlgoXAlias();
        }
        return null;
    }

    /**
     * 获取自定义排序字段map
     *
     * @return Map
     */
    public Map<String, Map<String, Integer>> getCustomOrderMap() {
        return algoXOrderFieldParser.getCustomOrderMap();
    }

    @ExcludeFromJacocoGeneratedReport
    public Map<String, AlgoXFieldInfo> getAllSelectFieldAlgoXAliasMap(Map<String, AlgoXFieldInfo> mainEntityAlgoXAliasFieldInfoMap, Map<String, Map<String, AlgoXFieldInfo>> relEntityAlgoXAliasFieldInfoMap) {
        Map<String, AlgoXFieldInfo> resultMap = new HashMap<>(mainEntityAlgoXAliasFieldInfoMap.values().stream()
                .filter(fieldInfo -> !fieldInfo.isDepend())
                .collect(Collectors.toMap(AlgoXFieldInfo::getAlgoXAlias, fieldInfo -> fieldInfo, (x, y) -> y)));
        relEntityAlgoXAliasFieldInfoMap.values().forEach(relMap -> resultMap.putAll(relMap.values().stream()
                .filter(fieldInfo -> !fieldInfo.isDepend())
                .collect(Collectors.toMap(AlgoXFieldInfo::getAlgoXAlias, fieldInfo -> fieldInfo, (x, y) -> y))));
        return resultMap;
    }

    @ExcludeFromJacocoGeneratedReport
    public Map<String, AlgoXFieldInfo> getAllFieldAlgoXAliasMap(Map<String, AlgoXFieldInfo> mainEntityAlgoXAliasFieldInfoMap, Map<String, Map<String, AlgoXFieldInfo>> relEntityAlgoXAliasFieldInfoMap) {
        Map<String, AlgoXFieldInfo> resultMap = new HashMap<>(mainEntityAlgoXAliasFieldInfoMap.values().stream()
                .collect(Collectors.toMap(AlgoXFieldInfo::getAlgoXAlias, fieldInfo -> fieldInfo, (x, y) -> y)));
        relEntityAlgoXAliasFieldInfoMap.values().forEach(relMap -> resultMap.putAll(relMap.values().stream()
                .collect(Collectors.toMap(AlgoXFieldInfo::getAlgoXAlias, fieldInfo -> fieldInfo, (x, y) -> y))));
        return resultMap;
    }

    /**
     * 构建并补充临时选择字段的方法,用于在处理查询结果时补充缺失的字段信息。
     *
     * @param entityAlias 实体别名，用于确定从哪个实体获取字段信息。
     * @param tempSelectFieldInfo 临时选择字段的信息列表，用于存储需要补充的字段信息。
     * @param isLeft 指示是否处理实体关系中的左侧字段，true表示处理左侧字段，false表示处理右侧字段。
     */
    public void addTempSelectFieldInfo(String entityAlias, List<AlgoXFieldInfo> tempSelectFieldInfo, boolean isLeft) {
        // Duplicates are detected only within this call by real field name, so entries already in
        // the caller's list from earlier calls are not checked.
        Set<String> tempSelectFields = Sets.newHashSetWithExpectedSize(16);
        Set<Tuple2<String, String>> tuple2Set2 = this.relEntityAliasOnAlgoXAliasSet(entityAlias);
        for (Tuple2<String, String> tuple2 : tuple2Set2) {
            // isLeft picks the first element of each join pair, the main side, and otherwise the
            // second; pairs whose algoX alias resolves to nothing are skipped.
            AlgoXFieldInfo algoXFieldInfo = getAlgoXFieldInfoByAlgoXAlias(isLeft ? tuple2.t1 : tuple2.t2);
            if (algoXFieldInfo != null && !tempSelectFields.contains(algoXFieldInfo.getRealFieldName())) {
                tempSelectFields.add(algoXFieldInfo.getRealFieldName());
                tempSelectFieldInfo.add(algoXFieldInfo);
            }
        }
    }


    /**
     * 获取主实体真实别名,考虑多表合并
     *
     * @return String
     */
    public String getRealMainEntityAlias() {
        return this.algoXRelEntityParser.getRealMainEntityAlias();
    }

    /**
     * 获取主实体编码,考虑多表合并
     *
     * @return String
     */
    public String getRealMainEntityNumber() {
        return this.algoXRelEntityParser.getRealMainEntityNumber();
    }

    /**
     * 获取排序字段列表
     */
    public List<OrderField> getOrderFields() {
        return this.algoXOrderFieldParser.getOrderFields();
    }

    /**
     * 获取第一个排序字段
     *
     * @return
     */
    public SortFieldInfo getFirstSortFieldInfo() {
        return this.algoXOrderFieldParser.getFirstSortField();
    }

    public List<QFilter> replaceQFilterAliasToRealFileName(List<QFilter> qFilters) {
        return this.algoXFilterParser.replaceAliasToRealFileNameWithRelQFilterList(qFilters);
    }

    public MainEntityType getEntityTypeByAlias(String entityAlias) {
        // The main entity is cached under its entity number, so looking it up by any other alias
        // returns null.
        return entityAliasToMetaCache.get(entityAlias);
    }

    /**
     * 判断主表过滤条件是否都可以优化
     *
     * @return
     */
    public boolean isAllOptimizeMainQFilter() {
        return this.algoXFilterParser.isAllOptimizeMainQFilter();
    }

    /**
     * 获取算法字段别名对应的类型转换字段别名
     *
     * @param algoXAlias 算法字段别名
     * @return 类型转换字段别名集合
     */
    @ExcludeFromJacocoGeneratedReport
    public Set<String> getAlgoXAliasTransferFieldAliases(String algoXAlias) {
        // An alias with no recorded suffixes gets a new empty set each time, so adding to it does
        // not change this parser.
        return this.algoXAliasTransferFieldAliasMap.getOrDefault(algoXAlias, Sets.newHashSetWithExpectedSize(0));
    }

    /**
     *
     *获取别名转化关系
     *
     * @return 别名转化关系
     */
    public Map<String, Set<String>> getAlgoXAliasTransferFieldAliasMap() {
        // Returns the live map; each value set is the one addEntityFieldInfo keeps adding suffixes
        // to.
        return this.algoXAliasTransferFieldAliasMap;
    }
}
