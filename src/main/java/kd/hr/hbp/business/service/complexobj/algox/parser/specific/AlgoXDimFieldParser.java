/*
 * Resolves the context's group-by fields into AlgoX field information and hands it out in the
 * forms the aggregation steps need. The constructor calls init, which creates one empty ordered
 * map per related entity from the join relations. The shared AlgoXParser then fills those maps and
 * the main-entity map from the group field list. The getters re-read the group list and look each
 * field up through the same parser: types "2" and "3" through getCalculateFieldInfo, type "4"
 * through getPluginFieldInfo. The list getters remove duplicates by AlgoX alias, while the map
 * getters key by field alias.
 */
package kd.hr.hbp.business.service.complexobj.algox.parser.specific;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Field;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.service.complexobj.algox.model.AlgoXFieldInfo;
import kd.hr.hbp.business.service.complexobj.algox.parser.AlgoXParser;
import kd.hr.hbp.business.service.complexobj.algox.parser.IAlgoXParser;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.complexobj.HRComplexObjFieldInfo;
import kd.hr.hbp.common.model.complexobj.HRComplexObjJoinRelation;

/**
 * 分组字段解析
 **/
public class AlgoXDimFieldParser implements IAlgoXParser {


    private static final long serialVersionUID = 4150472841524338118L;

    /**
     * 主实体字段信息缓存
     * key: 算法X别名
     * value: 字段的相关信息
     */
    private final Map<String, AlgoXFieldInfo> mainEntityAlgoxFieldInfoMap = new LinkedHashMap<>();

    /**
     * 副实体别名字段信息缓存
     * key: 副实体别名
     * value:
     * .   key: 算法X别名
     * .   value: 字段的相关信息
     */
    private final Map<String, Map<String, AlgoXFieldInfo>> relEntityAliasFieldInfoMap = new HashMap<>();

    private final HRComplexObjContext context;

    /**
     * Every field lookup in this class goes through this parser.
     */
    private final AlgoXParser algoxParser;

    public AlgoXDimFieldParser(HRComplexObjContext context, AlgoXParser algoxParser) {
        this.context = context;
        this.algoxParser = algoxParser;
        init();
    }

    /**
     * Because init is final, the constructor's call always runs this version rather than a
     * subclass override.
     */
    @Override
    public final void init() {

        List<HRComplexObjJoinRelation> joinRelationList = context.getJoinRelationList();
        // The maps must exist before parseDim so the parser has one to fill per join relation; a
        // repeated related alias gets a fresh empty map.
        if (!CollectionUtils.isEmpty(joinRelationList)) {
            // 以副实体别名为KEY各个副实体分别存一组字段信息
            joinRelationList.forEach(joinRelation ->
                    relEntityAliasFieldInfoMap.put(joinRelation.getRelEntityAlias(), new LinkedHashMap<>()));
        }

        // 解析维度
        parseDim();
    }

    /**
     * 解析分组字段
     */
    private void parseDim() {

        List<HRComplexObjFieldInfo> groupFieldList = context.getGroupFieldList();
        // With no group fields, every map stays empty, but the seeded related-entity maps are
        // still present.
        if (CollectionUtils.isEmpty(groupFieldList)) {
            return;
        }

        algoxParser.parseAndAddEntityFieldInfo(groupFieldList, relEntityAliasFieldInfoMap,
                mainEntityAlgoxFieldInfoMap);
    }


    /**
     * 获取分类的计算字段，用于分组聚合
     *
     * @return 去重后的计算字段及其关联字段
     */
    @ExcludeFromJacocoGeneratedReport
    public List<Field> getDimCalculateFieldList() {
        List<Field> fieldList = new ArrayList<>();
        // 缓存一下解析后的算法X字段编号
        Set<String> calculateFieldSet = new HashSet<>();
        List<HRComplexObjFieldInfo> complexObjFieldInfoList = context.getGroupFieldList();
        // Fields of other types are skipped, and a field with no calculated info is skipped
        // together with its references.
        for (HRComplexObjFieldInfo complexObjFieldInfo : complexObjFieldInfoList) {
            if (!"2".equals(complexObjFieldInfo.getFieldType())
                    && !"3".equals(complexObjFieldInfo.getFieldType())) {
                continue;
            }
            String alias = complexObjFieldInfo.getAlias();
            AlgoXFieldInfo calculateFieldInfo = algoxParser.getCalculateFieldInfo(alias);
            if (calculateFieldInfo == null) {
                continue;
            }
            // 这个分组字段是否可以去重
            if (calculateFieldSet.add(calculateFieldInfo.getAlgoXAlias())) {
                // 构造Field
                fieldList.add(calculateFieldInfo.buildAlgoField());
                // 如果有关联字段则将对应字段也加入
                Set<String> refFieldAliasSet = complexObjFieldInfo.getRefFieldAliasSet();
                // 计算字段去重后可能关联字段重复
                if (refFieldAliasSet != null) {
                    for (String refFieldAlias : refFieldAliasSet) {
                        // References share the same seen-set, so a reference already added by an
                        // earlier field is not added again; each group field is followed by its
                        // references.
                        AlgoXFieldInfo refCalFieldInfo = algoxParser.getCalculateFieldInfo(refFieldAlias);
                        if (refCalFieldInfo != null && calculateFieldSet.add(refCalFieldInfo.getAlgoXAlias())) {
                            fieldList.add(refCalFieldInfo.buildAlgoField());
                        }
                    }
                }
            }
        }
        return fieldList;
    }

    /**
     * 获取分组的插件字段信息，便于回写时设置插件字段值
     *
     * @return 按算法X别名去重后的插件字段信息
     */
    @ExcludeFromJacocoGeneratedReport
    public List<AlgoXFieldInfo> getDimPluginFieldInfoList() {
        List<HRComplexObjFieldInfo> complexObjFieldInfoList = context.getGroupFieldList();
        List<AlgoXFieldInfo> fieldInfos = Lists.newArrayListWithExpectedSize(complexObjFieldInfoList.size());
        Set<String> pluginFieldSet = new HashSet<>();

        for (HRComplexObjFieldInfo complexObjFieldInfo : complexObjFieldInfoList) {
            // 按算法X别名去重，避免重复添加插件字段
            if ("4".equals(complexObjFieldInfo.getFieldType())) {
                String alias = complexObjFieldInfo.getAlias();
                AlgoXFieldInfo pluginFieldInfo = algoxParser.getPluginFieldInfo(alias);
                // Missing plugin info is skipped, and for a repeated AlgoX alias only the first
                // field is kept.
                if (pluginFieldInfo != null && pluginFieldSet.add(pluginFieldInfo.getAlgoXAlias())) {
                    fieldInfos.add(pluginFieldInfo);
                }
            }
        }
        return fieldInfos;
    }

    @ExcludeFromJacocoGeneratedReport
    public List<String> getDimDistinctAlgoXAliasList() {
        List<HRComplexObjFieldInfo> complexObjFieldInfoList = context.getGroupFieldList();
        // Removing duplicates is left to the parser, over the whole group list with no type filter
        // here.
        return algoxParser.getDistinctAlgoXAliasList(complexObjFieldInfoList);
    }

    /**
     * 获取分类的计算字段信息
     *
     * @return key: 字段别名，value: 计算字段信息
     */
    @ExcludeFromJacocoGeneratedReport
    public Map<String, AlgoXFieldInfo> getDimCalculateFieldInfoMap() {
        // 分类去重操作
        Map<String, AlgoXFieldInfo> resultMap = new HashMap<>(16);
        List<HRComplexObjFieldInfo> complexObjFieldInfoList = context.getGroupFieldList();
        for (HRComplexObjFieldInfo complexObjFieldInfo : complexObjFieldInfoList) {
            if (!"2".equals(complexObjFieldInfo.getFieldType())
                    && !"3".equals(complexObjFieldInfo.getFieldType())) {
                continue;
            }
            String alias = complexObjFieldInfo.getAlias();
            // Unlike getDimCalculateFieldList, nothing is removed: each type "2" or "3" alias gets
            // an entry, null when the parser has no info, and a repeated alias overwrites the
            // earlier entry.
            AlgoXFieldInfo calculateFieldInfo = algoxParser.getCalculateFieldInfo(alias);
            resultMap.put(alias, calculateFieldInfo);
            // 如果有关联字段则将对应字段也加入
            Set<String> refFieldAliasSet = complexObjFieldInfo.getRefFieldAliasSet();
            // 计算字段去重后可能关联字段重复
            if (refFieldAliasSet != null) {
                for (String refFieldAlias : refFieldAliasSet) {
                    AlgoXFieldInfo refCalFieldInfo = algoxParser.getCalculateFieldInfo(refFieldAlias);
                    // References with no info are left out rather than mapped to null, and may
                    // overwrite an entry written earlier.
                    if (refCalFieldInfo != null) {
                        resultMap.put(refFieldAlias, refCalFieldInfo);
                    }
                }
            }
        }
        return resultMap;
    }

    /**
     * 获取分类的插件字段信息
     */
    @ExcludeFromJacocoGeneratedReport
    public Map<String, AlgoXFieldInfo> getDimPluginFieldInfoMap() {
        // 分类去重操作
        Map<String, AlgoXFieldInfo> resultMap = new HashMap<>(16);
        List<HRComplexObjFieldInfo> complexObjFieldInfoList = context.getGroupFieldList();
        for (HRComplexObjFieldInfo complexObjFieldInfo : complexObjFieldInfoList) {
            if ("4".equals(complexObjFieldInfo.getFieldType())) {
                String alias = complexObjFieldInfo.getAlias();
                AlgoXFieldInfo pluginFieldInfo = algoxParser.getPluginFieldInfo(alias);
                // A type "4" alias is stored with a null value when the parser has no plugin info
                // for it.
                resultMap.put(alias, pluginFieldInfo);
            }
        }
        return resultMap;
    }

    public Collection<AlgoXFieldInfo> getMainEntityAlgoxFieldInfoCollection() {
        // Returns a live view, in the order the parser inserted the fields.
        return mainEntityAlgoxFieldInfoMap.values();
    }

    @ExcludeFromJacocoGeneratedReport
    public Map<String, AlgoXFieldInfo> getRelEntityFieldInfoMap(String relEntityAlias) {
        // Returns null for an alias that was not among the join relations.
        return relEntityAliasFieldInfoMap.get(relEntityAlias);
    }

    public Collection<AlgoXFieldInfo> getRelEntityFieldInfoCollection(String relEntityAlias) {
        // The alias must belong to a join relation; otherwise get yields null and values() throws
        // NullPointerException.
        return relEntityAliasFieldInfoMap.get(relEntityAlias).values();
    }
}
