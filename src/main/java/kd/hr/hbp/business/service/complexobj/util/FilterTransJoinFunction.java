/*
 * Rewrites a QFilter whose property path runs through a base-data field so that it targets a join
 * added for that field, letting the filter run against the joined table. apply is called once per
 * filter. transQFilter strips a known relation alias from the front of the path.
 * qFilterTransToJoinEntity then adds one join per complex-property hop, recursing for up to three
 * hops. The instance keeps state across calls: new aliases go into relEntityMap, the alias counter
 * and the long-number suffixes keep growing, and matching joins are reused. Callers apply every
 * filter first and then read getAddJoinRelationList for the joins to add.
 */
package kd.hr.hbp.business.service.complexobj.util;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.complexobj.model.JoinConditionRowItem;
import kd.hr.hbp.common.model.complexobj.HRComplexObjConditionRow;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.complexobj.HRComplexObjJoinRelation;
import kd.hr.hbp.common.util.HRStringUtils;

public class FilterTransJoinFunction implements Function<QFilter, QFilter> {

    private final HRComplexObjContext context;

    //key:relEntityAlias    value:relEntityNumber
    private final Map<String, String> relEntityMap;


    //key:relEntityAlias    value:relEntityLongNumber
    private final Map<String, String> relEntityLongNumberMap;

    //过滤条件影响到的附加
    private final List<HRComplexObjJoinRelation> addJoinRelationList;

    private final MainEntityTypeUtil mainEntityTypeUtil;

    private final DBConfigUtil dbConfigUtil;

    /**
     * Holds the next long-number suffix for each parent long number; a missing entry starts at
     * 100, so the first two joins under prefix "0" get "0!100" and then "0!101".
     */
    private final Map<String, Integer> relEntityLongNumberGenMap;

    //关联别名数
    private int aliasIdx = 0;

    @Override
    public QFilter apply(QFilter qFilter) {

        String fieldAlias = qFilter.getProperty();

        // Only filters that FieldFullPathParseUtil.fieldIsMultiBdProp accepts are rewritten; every
        // other filter is returned as the same instance, untouched.
        boolean propIsBdFilter = FieldFullPathParseUtil.fieldIsMultiBdProp(
                fieldAlias, relEntityMap, context.getEntityNumber(), mainEntityTypeUtil);
        if (!propIsBdFilter) {
            return qFilter;
        }
        return transQFilter(qFilter, fieldAlias);
    }

    /**
     * 把过滤条件分离成实体、字段名称 使用递归处理，如访问过深上限2
     */
    private QFilter transQFilter(QFilter qFilter, String fieldAlias) {

        // The first segment is checked against the relation aliases. For "a.tax.name" with "a" in
        // relEntityMap, the walk starts at a's entity with path "tax.name". Otherwise it starts at
        // the context's main entity with the whole path and an empty alias.
        String[] split = fieldAlias.split("\\.");
        // 已在关联模型中
        String curEntityNumber;
        String curEntityAlias;

        String relEntityNumber = relEntityMap.get(split[0]);
        if (relEntityNumber == null) {
            curEntityNumber = context.getEntityNumber();
            curEntityAlias = "";
        } else {
            curEntityNumber = relEntityNumber;
            curEntityAlias = split[0];
            fieldAlias = fieldAlias.replaceFirst(curEntityAlias + "\\.", "");
        }

        // Depth starts at 0; the filter returned is the same instance, with its property possibly
        // reset by the join rewrite.
        qFilter = qFilterTransToJoinEntity(curEntityNumber, curEntityAlias, fieldAlias, qFilter, 0);

        return qFilter;
    }

    /**
     * @param qFilter      过滤条件
     * @param deep         关联深度，最多处理到2
     */
    private QFilter qFilterTransToJoinEntity(String entityNumber, String entityAlias, String fieldName, QFilter qFilter, int deep) {

        // Depths 0, 1 and 2 are processed, so at most three joins are added for one filter.
        if (deep > 2) {
            return qFilter;
        }

        if (HRStringUtils.isEmpty(fieldName)) {
            return qFilter;
        }


        MainEntityType entityType = mainEntityTypeUtil.getMainEntityType(entityNumber);

        String[] fieldNameArr = fieldName.split("\\.");
        // A single segment is a plain field on the current entity and needs no join.
        if (fieldNameArr.length == 1) {
            return qFilter;
        }

        // A first segment that has no property, or whose property is not complex, fails the
        // instanceof test and stops the walk.
        DynamicProperty property = entityType.getProperty(fieldNameArr[0]);
        if (!(property instanceof DynamicComplexProperty)) {
            return qFilter;
        }
        // tax.id的情况，当作元字段处理
        if (fieldNameArr.length == 2 && fieldNameArr[1].equals("id")) {
            return qFilter;
        }


        // 添加join 信息
        DynamicComplexProperty firstProperty = (DynamicComplexProperty) property;
        MainEntityType firstEntityType = (MainEntityType) firstProperty.getComplexType();
        String pkName = firstEntityType.getPrimaryKey().getName();

        String bdEntityNumber = firstEntityType.getName();

        // No join is added when ComplexObjRouteUtil.inOneLDB reports false for the current and the
        // referenced entity; the filter keeps its path.
        boolean inOneLDB = ComplexObjRouteUtil.inOneLDB(entityNumber, bdEntityNumber, mainEntityTypeUtil, dbConfigUtil);
        if (!inOneLDB) {
            return qFilter;
        }

        //看看是否已有同样的join
        String joinBdAlias = findExistsRelEntityAlias(entityNumber,
                HRStringUtils.isEmpty(entityAlias) ? property.getName() : entityAlias + '.' + property.getName(),
                pkName, bdEntityNumber);

        // A join this instance already added for the same link is reused; only when none matches
        // is a new numbered alias created.
        if (HRStringUtils.isEmpty(joinBdAlias)) {
            //关联别名以filterjoinbd_开头
            joinBdAlias = "filterjoinbd_" + aliasIdx++;
            // The join links the current field's id to the referenced entity's primary key, e.g.
            // "a.tax.id" to "filterjoinbd_0" plus the key name; at the top level the alias prefix
            // is left off.
            String leftJoinPropAlias =
                    HRStringUtils.isEmpty(entityAlias) ? property.getName() + ".id"
                            :
                            entityAlias + '.' + property.getName() + ".id";
            String rightJoinPropAlias = joinBdAlias + '.' + pkName;
            // map更新映射关系
            this.relEntityMap.put(joinBdAlias, bdEntityNumber);
            JoinConditionRowItem rowItem =
                    JoinConditionRowItem.getInstance(entityNumber, entityAlias, leftJoinPropAlias, bdEntityNumber, joinBdAlias, rightJoinPropAlias);


            String baseDataPrex;
            if (HRStringUtils.isEmpty(entityAlias)) {
                baseDataPrex = fieldNameArr[0];
            } else {
                baseDataPrex = entityAlias + '.' + fieldNameArr[0];
            }
            rowItem.setBaseDataPrex(baseDataPrex);
            rowItem.setHostEntity(entityNumber);
            HRComplexObjJoinRelation joinRelation = rowItem.genJoinRelation();
            //生成joinrelation的longnumber
            String preLongNumber = relEntityLongNumberMap.get(entityAlias);
            // The parent long number is looked up under the alias the join starts from; when there
            // is no entry (the main entity), the prefix is "0".
            if (null == relEntityLongNumberMap.get(entityAlias)) {
                preLongNumber = "0";
            }
            Integer suffix = relEntityLongNumberGenMap.getOrDefault(preLongNumber, 100);
            joinRelation.setRelEntityLongNumber(preLongNumber + "!" + suffix);
            relEntityLongNumberMap.put(joinBdAlias, joinRelation.getRelEntityLongNumber());
            relEntityLongNumberGenMap.put(preLongNumber, suffix + 1);
            //添加到addjoinrelationlist
            addJoinRelationList.add(joinRelation);
        }


        // Swaps the first segment for the join alias and writes the result into the filter, so
        // "tax.name" becomes "filterjoinbd_0.name". Any relation alias was already removed,
        // because the join alias stands on its own.
        fieldName = fieldName.replaceFirst(fieldNameArr[0] + "\\.", joinBdAlias + ".");
        qFilter.__setProperty(fieldName);

        String secondPropStr = fieldNameArr[1];
        DynamicProperty secondProp = firstEntityType.getProperty(secondPropStr);
        // When the next segment is itself complex, the walk continues on the referenced entity.
        // For example, "filterjoinbd_0.org.name" recurses with "org.name", which adds
        // "filterjoinbd_1" joined on "filterjoinbd_0.org.id" and leaves the filter on
        // "filterjoinbd_1.name".
        if (secondProp instanceof DynamicComplexProperty) {
            fieldName = fieldName.replaceFirst(joinBdAlias + "\\.", "");
            return qFilterTransToJoinEntity(bdEntityNumber, joinBdAlias, fieldName, qFilter, ++deep);

        }
        return qFilter;
    }


    /**
     * 查找是否已有同样的join
     */
    private String findExistsRelEntityAlias(
            String entityNumber, String propName, String pkName, String bdEntityNumber) {
        // Searches only joins this instance added. A match needs the same entity pair and exactly
        // one condition with a field on the right. Its right side must end with the primary key
        // and its left side must equal the full id path of the property, source alias included.
        // The first match's alias wins; null means none.
        return addJoinRelationList.stream().filter(rel -> {
            boolean existsRelation = rel.getEntityNumber().equals(entityNumber)
                    && rel.getRelEntityNumber().equals(bdEntityNumber);
            if (!existsRelation) {
                return false;
            }

            //只有等于的条件 且右侧的字段是表内字段
            boolean onlyEqCondition = rel.getCondition().size() == 1
                    && rel.getCondition().get(0).isRightFieldItem();

            if (!onlyEqCondition) {
                return false;
            }
            HRComplexObjConditionRow conditionRow = rel.getCondition().get(0);

            return conditionRow.getRightItem().endsWith('.' + pkName) &&
                    conditionRow.getLeftItem().equals(propName + ".id");
        }).map(HRComplexObjJoinRelation::getRelEntityAlias).findFirst().orElse(null);
    }


    public FilterTransJoinFunction(HRComplexObjContext context) {
        this.context = context;

        // Collectors.toMap has no merge function here, so it throws IllegalStateException if two
        // context relations share an alias.
        this.relEntityMap = this.context.getJoinRelationList().stream().collect(
                Collectors.toMap(HRComplexObjJoinRelation::getRelEntityAlias,
                        HRComplexObjJoinRelation::getRelEntityNumber));

        relEntityLongNumberMap = Maps.newHashMapWithExpectedSize(16);
        for (HRComplexObjJoinRelation hrComplexObjJoinRelation : this.context.getJoinRelationList()) {
            relEntityLongNumberMap.put(hrComplexObjJoinRelation.getRelEntityAlias(), hrComplexObjJoinRelation.getRelEntityLongNumber());
        }

        // Each instance owns its own metadata cache and DB config helper, so cached entity types
        // are not shared between instances.
        this.mainEntityTypeUtil = new MainEntityTypeUtil();

        this.dbConfigUtil = new DBConfigUtil();


        addJoinRelationList = new ArrayList<>(10);

        relEntityLongNumberGenMap = Maps.newHashMapWithExpectedSize(16);
    }


    /**
     * Returns the live list, which reflects every join added by the apply calls made so far.
     */
    public List<HRComplexObjJoinRelation> getAddJoinRelationList() {
        return addJoinRelationList;
    }


}
