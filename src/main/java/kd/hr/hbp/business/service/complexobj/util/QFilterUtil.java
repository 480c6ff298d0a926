/*
 * Rewrites QFilters so complex-object queries can run against the main entity or a related entity.
 * A field's alias prefix is matched against the join relations to find its entity. Permission
 * filters get .id appended on basedata fields. Filters on basedata attributes become id in-lists
 * after the basedata entities are queried first. Several methods rename the filter they receive
 * through __setProperty instead of copying it, so callers that must keep the original should run
 * copyQFilters first. MainEntityTypeUtil supplies the entity types; the context supplies the main
 * entity number and the join relations.
 */
package kd.hr.hbp.business.service.complexobj.util;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.ILocaleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.complexobj.HRComplexObjJoinRelation;
import kd.hr.hbp.common.model.query.vo.NestedBasicDataPropertyVO;

/**
 * 复杂对象查询的 QFilter 工具类
 */
public class QFilterUtil {

    private QFilterUtil() {
    }

    /**
     * 逐个深拷贝过滤条件，空位置保持为空，之后的修改不影响调用方的数组
     *
     * @param filterArray 过滤条件
     * @return 拷贝
     */
    public static QFilter[] copyQFilters(QFilter[] filterArray) {
        QFilter[] filterArrayCopy = new QFilter[filterArray.length];
        for (int j = 0; j < filterArray.length; j++) {
            if (filterArray[j] != null) {
                filterArrayCopy[j] = filterArray[j].copy();
            }
        }
        return filterArrayCopy;
    }

    /**
     * 字段首段为关联实体别名时返回该关联实体编码，主实体字段返回 null
     *
     * @param propAlias 字段别名，如 d.name
     * @param context   复杂对象上下文
     * @return 关联实体编码
     */
    public static String getSubEntityName(String propAlias, HRComplexObjContext context) {
        // Only the first segment is compared, against each relation's related alias in list order,
        // and the first match wins. A main-entity field such as name gives null.
        String entityAlias = propAlias.split("\\.")[0];
        for (HRComplexObjJoinRelation joinRelation : context.getJoinRelationList()) {
            if (entityAlias.equals(joinRelation.getRelEntityAlias())) {
                return joinRelation.getRelEntityNumber();
            }
        }
        return null;
    }

    /**
     * 字段所属实体的别名：关联实体字段为其别名，主实体字段为主实体编码
     */
    public static String getFieldEntityAlias(String propAlias, HRComplexObjContext context) {
        // So d.name gives d, while name gives the main entity number rather than an alias.
        return getSubEntityName(propAlias, context) != null ? propAlias.split("\\.")[0] : context.getEntityNumber();
    }

    /**
     * 权限过滤条件（如 org in (1,2)）中的基础资料字段补上 ".id"，普通过滤条件原样返回
     *
     * @param filter         过滤条件
     * @param context        复杂对象上下文
     * @param entityTypeUtil 实体类型缓存
     * @return 过滤条件
     */
    public static QFilter convertPermQFilterEx(QFilter filter, HRComplexObjContext context, MainEntityTypeUtil entityTypeUtil) {
        // Picks the owning entity. For a main-entity field, subEntity stays false, which selects
        // the other segment-count rule below.
        boolean subEntity = true;
        String entityName = getSubEntityName(filter.getProperty(), context);
        if (entityName == null) {
            entityName = context.getEntityNumber();
            subEntity = false;
        }
        String propertyName = filter.getProperty();
        String[] nameKeys = propertyName.split("\\.");
        String attributeName;
        // 多选基础资料的 fbasedataid 多一段
        int minLength = propertyName.endsWith(".fbasedataid") ? 1 : 0;
        // Example with related alias d: d becomes d.id at once, d.org is looked up as org in the
        // related entity, and d.org.name is left unchanged. For the main entity, org is looked up
        // and org.name is left unchanged. A .fbasedataid tail raises each allowed length by one,
        // so org.fbasedataid is looked up as org.
        if (subEntity) {
            if (nameKeys.length == 1) {
                filter.__setProperty(propertyName + ".id");
                return filter;
            } else if (nameKeys.length == 2 + minLength) {
                attributeName = nameKeys[1];
            } else {
                return filter;
            }
        } else if (nameKeys.length == 1 + minLength) {
            attributeName = nameKeys[0];
        } else {
            return filter;
        }
        DynamicProperty dynamicProperty = entityTypeUtil.getMainEntityType(entityName).getProperty(attributeName);
        // Only complex properties and multi-select basedata gain .id. Plain fields come back with
        // their property unchanged.
        if (dynamicProperty instanceof DynamicComplexProperty || dynamicProperty instanceof MulBasedataProp) {
            filter.__setProperty(propertyName + ".id");
        }
        return filter;
    }

    /**
     * 基础资料属性上的过滤（如 dept.name、d.dept.name）先在基础资料中查出 id，改为一级基础资料 id 的过滤；
     * 二级基础资料属性（如 dept.parent.name）经二级、一级基础资料两次查询。其他字段返回 null。
     *
     * @param propAlias      字段别名
     * @param filter         过滤条件
     * @param context        复杂对象上下文
     * @param entityTypeUtil 实体类型缓存
     * @return 改写结果或 null
     */
    public static NestedBasicDataPropertyVO changeSecondLvBDToFirstLvBDByFilterEx(String propAlias, QFilter filter,
            HRComplexObjContext context, MainEntityTypeUtil entityTypeUtil) {
        // The level counts segments after the owning-entity prefix: d.dept.name and dept.name are
        // level 2, and dept.parent.name is level 3. A main-entity path may also start with the
        // main entity number, compared case-insensitively, and that segment is skipped.
        String[] nameKeys = propAlias.split("\\.");
        String subEntityName = getSubEntityName(propAlias, context);
        String entityName;
        String entityAlias;
        int start;
        if (subEntityName != null) {
            entityName = subEntityName;
            entityAlias = nameKeys[0];
            start = 1;
        } else {
            entityName = context.getEntityNumber();
            entityAlias = "";
            start = nameKeys[0].equalsIgnoreCase(entityName) ? 1 : 0;
        }
        int level = nameKeys.length - start;
        if (level == 2) {
            return changeNormalBD(nameKeys[start], nameKeys[start + 1], entityName, entityAlias, filter, entityTypeUtil);
        }
        if (level == 3) {
            return changeFirstLvBDFromSecondLvBD(nameKeys[start], nameKeys[start + 1], nameKeys[start + 2], entityName,
                    entityAlias, filter, entityTypeUtil);
        }
        // Level 1, or more than 3 segments, is not rewritten and gives null.
        return null;
    }

    private static NestedBasicDataPropertyVO changeNormalBD(String basicDataName, String attributeName, String entityName,
            String entityAlias, QFilter filter, MainEntityTypeUtil entityTypeUtil) {
        MainEntityType dataEntityType = entityTypeUtil.getMainEntityType(entityName);
        DynamicProperty dynamicProperty = dataEntityType.getProperty(basicDataName);
        // A first segment that is not basedata means no rewrite.
        if (!(dynamicProperty instanceof BasedataProp)) {
            return null;
        }
        NestedBasicDataPropertyVO vo = new NestedBasicDataPropertyVO();
        vo.mainEntityType = dataEntityType;
        vo.dataEntityProperty = dynamicProperty;
        // An id attribute needs no lookup, so the original filter is kept unchanged and no alias
        // prefix is added.
        if ("id".equalsIgnoreCase(attributeName)) {
            vo.filter = filter;
            return vo;
        }
        // The operator and value are replayed on the basedata entity. Example: dept.name = 'HR'
        // matches ids {5,8}, and the filter becomes dept.id in (5,8), or d.dept.id for related
        // alias d.
        Set<Long> ids = queryIds(((BasedataProp) dynamicProperty).getBaseEntityId(),
                new QFilter(attributeName, filter.getCP(), filter.getValue()));
        // For <> the in-list also admits id 0, which the other operators do not add.
        if ("<>".equalsIgnoreCase(filter.getCP())) {
            ids.add(0L);
        }
        String idProperty = joinAlias(entityAlias, basicDataName + ".id");
        if (ids.isEmpty()) {
            // An empty match would leave an empty in-list, so a single equality is used instead:
            // id 0 for is null, -1 for every other operator.
            vo.filter = new QFilter(idProperty, "=", "is null".equalsIgnoreCase(filter.getCP()) ? 0L : -1L);
        } else {
            vo.filter = new QFilter(idProperty, "in", ids);
        }
        return vo;
    }

    private static NestedBasicDataPropertyVO changeFirstLvBDFromSecondLvBD(String firstBDName, String secondBDName,
            String attributeName, String entityName, String entityAlias, QFilter filter, MainEntityTypeUtil entityTypeUtil) {
        MainEntityType dataEntityType = entityTypeUtil.getMainEntityType(entityName);
        DynamicProperty firstProperty = dataEntityType.getProperty(firstBDName);
        if (!(firstProperty instanceof BasedataProp)) {
            return null;
        }
        String firstBDEntityName = ((BasedataProp) firstProperty).getBaseEntityId();
        DynamicProperty secondProperty = entityTypeUtil.getMainEntityType(firstBDEntityName).getProperty(secondBDName);
        if (!(secondProperty instanceof BasedataProp)) {
            return null;
        }
        String secondBDEntityName = ((BasedataProp) secondProperty).getBaseEntityId();
        // Two queries run bottom up. Example: dept.parent.name = 'HQ' first finds the parent ids,
        // then the dept ids whose parent is in that set, giving dept.id in (...).
        Set<Long> secondIds = queryIds(secondBDEntityName, new QFilter(attributeName, filter.getCP(), filter.getValue()));
        // This runs even when secondIds is empty. The is null and <> cases get no special handling
        // on this path.
        Set<Long> firstIds = queryIds(firstBDEntityName, new QFilter(secondBDName, "in", secondIds));
        NestedBasicDataPropertyVO vo = new NestedBasicDataPropertyVO();
        String idProperty = joinAlias(entityAlias, firstBDName + ".id");
        // When no first-level ids match, a single equality on -9999 is used instead of an empty
        // in-list.
        vo.filter = firstIds.isEmpty() ? new QFilter(idProperty, "=", -9999L) : new QFilter(idProperty, "in", firstIds);
        vo.mainEntityType = dataEntityType;
        vo.dataEntityProperty = firstProperty;
        return vo;
    }

    private static Set<Long> queryIds(String entityName, QFilter filter) {
        Set<Long> ids = new HashSet<>(16);
        // Reads only the id column; duplicate ids collapse in the set.
        for (DynamicObject row : new HRBaseServiceHelper(entityName).queryOriginalCollection("id", new QFilter[]{filter})) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    private static String joinAlias(String entityAlias, String property) {
        // Main-entity fields pass an empty alias, so the result is dept.id rather than .dept.id.
        return entityAlias.isEmpty() ? property : entityAlias + "." + property;
    }

    /**
     * 解析过滤字段所在实体的属性：主实体字段取首段（带主实体编码前缀时取第二段），关联实体字段取第二段
     *
     * @param filter         过滤条件
     * @param entityName     字段所在实体
     * @param isMainEntity   是否主实体字段
     * @param context        复杂对象上下文
     * @param entityTypeUtil 实体类型缓存
     * @return 解析结果
     */
    public static NestedBasicDataPropertyVO getNestedBasicDataPropertyVO(QFilter filter, String entityName, Boolean isMainEntity,
            HRComplexObjContext context, MainEntityTypeUtil entityTypeUtil) {
        NestedBasicDataPropertyVO vo = new NestedBasicDataPropertyVO();
        MainEntityType dataEntityType = entityTypeUtil.getMainEntityType(entityName);
        vo.mainEntityType = dataEntityType;
        // Anything after "!" is dropped before the path is split, so birthday!year resolves
        // birthday.
        String[] nameKeys = filter.getProperty().split("!")[0].split("\\.");
        String propertyName;
        // Main entity: take the first segment, or the second when the first is the main entity
        // number. Related entity: take the second segment, or the first when there is only one.
        if (Boolean.TRUE.equals(isMainEntity)) {
            propertyName = nameKeys[0].equalsIgnoreCase(context.getEntityNumber()) && nameKeys.length > 1 ? nameKeys[1] : nameKeys[0];
        } else if (nameKeys.length < 2 && "=".equals(filter.getCP()) && filter.getValue() instanceof QEmptyValue) {
            // 关联实体本身判空：d = null -> d.id = null
            propertyName = "id";
            // The filter itself is renamed to d.id, so the relation's own id is what gets compared
            // with empty.
            filter.__setProperty(filter.getProperty() + ".id");
        } else {
            propertyName = nameKeys[nameKeys.length < 2 ? 0 : 1];
        }
        DynamicProperty dynamicProperty = dataEntityType.getProperty(propertyName);
        if (dynamicProperty == null) {
            // The message carries the context's main entity number, whichever entity was searched.
            throw new KDBizException(context.getEntityNumber() + " not exists property:" + propertyName);
        }
        vo.mutileLang = dynamicProperty instanceof ILocaleProperty;
        vo.dataEntityProperty = dynamicProperty;
        vo.filter = filter;
        return vo;
    }
}
