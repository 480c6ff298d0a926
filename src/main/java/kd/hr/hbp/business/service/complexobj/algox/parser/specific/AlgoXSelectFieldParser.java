/*
 * Splits the context's select fields into one ordered map for the main entity and one ordered map
 * per relation alias. The grouping happens once, in the constructor, through AlgoXParser. The
 * getters expose those maps or pass them back to the parser to derive alias lists.
 */
package kd.hr.hbp.business.service.complexobj.algox.parser.specific;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.service.complexobj.algox.model.AlgoXFieldInfo;
import kd.hr.hbp.business.service.complexobj.algox.parser.AlgoXParser;
import kd.hr.hbp.business.service.complexobj.algox.parser.IAlgoXParser;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.complexobj.HRComplexObjJoinRelation;

/**
 * 查询字段解析：把上下文的查询字段分到主实体和各关联实体
 */
public class AlgoXSelectFieldParser implements IAlgoXParser {

    private static final long serialVersionUID = -3392154927043601874L;

    /**
     * 主实体 查询字段
     */
    private final Map<String, AlgoXFieldInfo> mainEntityAlgoxFieldInfoMap = new LinkedHashMap<>();

    /**
     * 关联实体别名 查询字段
     */
    private final Map<String, Map<String, AlgoXFieldInfo>> relEntityAliasFieldInfoMap = new HashMap<>();

    private final HRComplexObjContext context;
    private final AlgoXParser algoxParser;

    public AlgoXSelectFieldParser(HRComplexObjContext context, AlgoXParser algoxParser) {
        this.context = context;
        this.algoxParser = algoxParser;
        // init runs from the constructor and is final, so no override can run before a subclass's
        // fields are set.
        init();
    }

    @Override
    public final void init() {
        List<HRComplexObjJoinRelation> joinRelationList = context.getJoinRelationList();
        if (!CollectionUtils.isEmpty(joinRelationList)) {
            // Every relation alias gets an empty ordered map before parsing, so a relation with no
            // selected fields still has an entry and yields an empty collection.
            joinRelationList.forEach(joinRelation ->
                    relEntityAliasFieldInfoMap.put(joinRelation.getRelEntityAlias(), new LinkedHashMap<>()));
        }
        if (!CollectionUtils.isEmpty(context.getComplexObjFieldInfoList())) {
            // Both maps are handed to the parser to fill; with no field list they stay empty.
            algoxParser.parseAndAddEntityFieldInfo(context.getComplexObjFieldInfoList(), relEntityAliasFieldInfoMap,
                    mainEntityAlgoxFieldInfoMap);
        }
    }

    public Collection<AlgoXFieldInfo> getMainEntityAlgoxFieldInfoCollection() {
        return mainEntityAlgoxFieldInfoMap.values();
    }

    public Map<String, AlgoXFieldInfo> getRelEntityFieldInfoMap(String relEntityAlias) {
        // Returns null for an alias that is not one of the context's join relations.
        return relEntityAliasFieldInfoMap.get(relEntityAlias);
    }

    public Collection<AlgoXFieldInfo> getRelEntityFieldInfoCollection(String relEntityAlias) {
        // Precondition: the alias must be one of the context's join relation aliases.
        return relEntityAliasFieldInfoMap.get(relEntityAlias).values();
    }

    /**
     * 所有非依赖查询字段，key为算法字段别名
     */
    public Map<String, AlgoXFieldInfo> getAllSelectFieldAlgoxAliasMap() {
        // The parser derives the aliases from both field maps built in init.
        return algoxParser.getAllSelectFieldAlgoXAliasMap(mainEntityAlgoxFieldInfoMap, relEntityAliasFieldInfoMap);
    }

    /**
     * 去重字段（不含依赖的排序字段）
     */
    public List<String> getDistinctAlgoXAliasList() {
        return algoxParser.getDistinctAlgoXAliasList(context.getComplexObjFieldInfoList());
    }

    /**
     * 去重字段（含依赖字段及类型转换后缀）
     */
    public List<String> getDistinctAlgoXAliasListWithDepend() {
        return algoxParser.getDistinctAlgoXAliasListWithDepend(context.getComplexObjFieldInfoList());
    }
}
