/*
 * Turns QFilter conditions on HR query entities into forms the query layer can run. It renders
 * filters as SQL text with quoted, de-duplicated IN lists, switching to a temporary key table once
 * a list reaches a size threshold. It also rewrites conditions on basic-data, nested basic-data,
 * multi-select basic-data and privacy fields into id-based conditions by first querying the
 * referenced entities, and it rebuilds full-text search filters as like filters. Property paths
 * are dot-separated, and whether the first segment matches a join-entity alias (getSubEntityName)
 * decides whether a path belongs to the main entity or a joined one; segment counts then pick the
 * case. Temp tables created while rendering are put into the caller's map, which must outlive the
 * SQL text that refers to them.
 */
package kd.hr.hbp.business.service.query.util;

import com.google.common.collect.Sets;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DBRoute;
import kd.bos.db.pktemptable.PKTempTable;
import kd.bos.db.pktemptable.PKTempTables;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.list.JoinEntity;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.entity.QueryEntity;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.QParameter;
import kd.bos.orm.query.hugein.HugeInConfig;
import kd.bos.orm.sequence.DBType;
import kd.bos.session.SystemPropertyUtils;
import kd.bos.xdb.XDBConfig;
import kd.hr.hbp.business.service.complexobj.util.DBConfigUtil;
import kd.hr.hbp.business.service.complexobj.util.MainEntityTypeUtil;
import kd.hr.hbp.business.service.query.ksql.QueryEntityInfo;
import kd.hr.hbp.business.service.query.model.mulbasedata.HRMulBaseDataQueryInfo;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRQFilterHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.query.vo.NestedBasicDataPropertyVO;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.QueryEntityUtil;

/**
 * All members are static. The only shared state is the number-class set, filled once by the static
 * block, and the public operator-name fields.
 */
public class QFilterUtilHR {

    private static final Log LOGGER = LogFactory.getLog(QFilterUtilHR.class);
    /**
     * Classes whose values parametertoString writes without quotes. The set is filled once in the
     * static initializer and only read afterwards. Primitive classes are listed too, but getClass
     * on a boxed element always yields the boxed class.
     */
    private static final Set<Class<?>> numberClsSet = new HashSet<>();

    /**
     * Custom comparison operator names, matched ignoring case in toQFilterString. hrEmptyDecimal
     * renders as null-or-zero and hrEmptyText as null-or-blank. The other two have no branch of
     * their own in this class, so they reach the generic property-op-value rendering. The fields
     * are public and non-final, so reassigning one changes what toQFilterString recognizes.
     */
    public static String hrEmptyDecimal="hrEmptyDecimal";
    public static String hrEmptyText="hrEmptyText";
    public static String hrEmptyFieldText="hrEmptyFieldText";
    public static String hrEmptyOther="hrEmptyOther";



    static {
        // Numbers
        numberClsSet.add(int.class);
        numberClsSet.add(long.class);
        numberClsSet.add(short.class);
        numberClsSet.add(float.class);
        numberClsSet.add(double.class);
        numberClsSet.add(Integer.class);
        numberClsSet.add(Long.class);
        numberClsSet.add(Short.class);
        numberClsSet.add(Float.class);
        numberClsSet.add(Double.class);
        numberClsSet.add(BigDecimal.class);

    }

    /**
     * Exact class lookup, so types outside the set, such as BigInteger, are treated as text and
     * quoted by parametertoString.
     */
    private static boolean isNumber(Class<?> cls) {
        return numberClsSet.contains(cls);
    }

    /**
     * Doubles every single quote so the text can sit inside a SQL string literal; for example,
     * it's becomes it''s. The caller adds the surrounding quotes.
     */
    private static String toSqlValueString(Object value) {
        String v = String.valueOf(value);
        return v.replaceAll("'", "''");
    }

    /**
     * Renders a value as comma-separated SQL literals for IN or comparison text. The value first
     * goes through getInQParameter, so a null or empty input yields an empty string. Duplicates
     * are dropped, and element order follows HashSet iteration, not input order. For example, a
     * list holding 3, 3 and the text a'b renders as 3,'a''b' in some order.
     */
    public static String parametertoString(Object value) {
        QParameter p = getInQParameter(value);
        if (p == null)
            return "";
        // The QParameter's values are the distinct values, so each one is rendered exactly once.
        Object[] params = p.getParameters();
        StringBuilder s = new StringBuilder(params.length * 10);
        for (Object param : params) {
            // A comma goes before every element except the first, giving 1,2,3 with no trailing
            // separator.
            if (s.length() > 0) s.append(',');
            // A null element becomes a quoted blank or a quoted empty string, depending on the XDB
            // space-as-empty-string setting, so the IN list stays syntactically complete.
            if (param == null) {
                // 在使用oracle数据库或设置了 space-as-empty-string=true
                // 时，空值''查询的结果或没有记录（空值 is null）
                // 但db层面有些值为' '空格，此时增加兼容条件
                if (XDBConfig.get().isSpaceAsEmptyString())
                    s.append("' '");
                else
                    s.append("''");
            } else {
                // Numbers and Booleans are appended through toString without quotes, e.g. 42 or
                // true.
                Class<?> cls = param.getClass();
                if (isNumber(cls) || cls == Boolean.class) {
                    s.append(param);
                } else {
                    // Dates become a timestamp escape, {ts'yyyy-MM-dd HH:mm:ss'}, formatted in the
                    // JVM default time zone. Milliseconds are dropped. A new SimpleDateFormat is
                    // made per element because that class keeps mutable state.
                    if (Date.class.isAssignableFrom(cls)) {

                        Date date = (Date) param;
                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        String dateString = format.format(date);
                        s.append("{ts").append('\'').append(dateString).append('\'').append("}");
                    } else if (cls.isArray()) {// 这种情况，可能value是set或list
                        // Each element of a nested array goes through parametertoString again, so
                        // it is deduplicated and rendered on its own. A null element inside such
                        // an array yields an empty piece between the commas.
                        int n = Array.getLength(param);
                        for (int i = 0; i < n; i++) {
                            if (i > 0) s.append(',');
                            s.append(parametertoString(Array.get(param, i)));
                        }
                    } else {
                        // 如果value是array，且参数值中包含''，如''val1''，在解析时会导致格式异常
                        // 这里采用统一的参数转义及处理方式
                        if (XDBConfig.get().isSpaceAsEmptyString() && HRStringUtils.isEmpty(String.valueOf(param)))
                            s.append("' '");
                        else
                            s.append('\'').append(toSqlValueString(param)).append('\'');
                    }
                }
            }
        }
        return s.toString();
    }




    /**
     * Builds a QParameter whose SQL holds one ? per distinct value, paired with those values. A
     * null input or an empty collection yields null, which parametertoString turns into an empty
     * string.
     */
    static QParameter getInQParameter(Object value) {
        if (value == null)
            return null;
        Object[] params = getWithoutDuplicateInValues(value);
        int c = params.length;
        if (c > 0) {
            String sql = multiParamsSQL(c);
            return new QParameter(sql, params);
        }
        return null;
    }

    /**
     * Placeholder list for c values: c = 3 gives ?,?,? and c = 0 gives an empty string. The
     * capacity c * 2 fits c marks and c - 1 commas.
     */
    static String multiParamsSQL(int c) {
        StringBuilder s = new StringBuilder(c * 2);
        for (int i = 0; i < c; i++) {
            if (i > 0) s.append(',');
            s.append('?');
        }
        return s.toString();
    }
    /**
     * Removes duplicates by collecting into a HashSet, so the original order is lost and equality
     * follows equals; an Integer 1 and a Long 1 stay distinct. Arrays of any component type,
     * collections and plain iterables are copied. A Set is converted as it is. Any other object,
     * including a String, becomes a one-element array, and null returns null.
     */
    public static Object[] getWithoutDuplicateInValues(Object values) {
        if (values == null)
            return null;
        Object[] params = null;
        if (values.getClass().isArray()) {
            int c = Array.getLength(values);
            final Set<Object> set = new HashSet<>(c);
            for (int i = 0; i < c; i++) {
                Object e = Array.get(values, i);
                set.add(e);
            }
            c = set.size();
            // The large-IN limit from HugeInConfig is checked against the distinct count, so
            // repeated values do not count toward it.
            HugeInConfig.limitInSize(c);// 大数据量in的处理
            params = set.toArray(new Object[c]);
        } else if (values instanceof Set) {
            params = ((Set<Object>) values).toArray(new Object[((Set<Object>) values).size()]);
        } else if (values instanceof Collection) {
            // 转为集合，去除重复数据
            final Set<Object> set = new HashSet<>((Collection<Object>) values);
            int c = set.size();
            HugeInConfig.limitInSize(c);// 大数据量in的处理
            params = set.toArray(new Object[c]);
        } else if (values instanceof Iterable) {
            // 转为集合，去除重复数据
            final Set<Object> set = new HashSet<>(16);
            for (Object item : (Iterable<Object>) values) {
                set.add(item);
            }
            int c = set.size();
            HugeInConfig.limitInSize(c);// 大数据量in的处理
            params = set.toArray(new Object[c]);
        } else {
            params = new Object[] { values };
        }
        return params;
    }


    /**
     * Returns the index of the times-th space, counting from 1. For "a b c" with times 2, the
     * spaces are at 1 and 3, so the result is 3. The string must hold at least times spaces and
     * times must be positive; otherwise the loop ends on a failed find and Matcher.start throws
     * IllegalStateException.
     */
    public static int getCharacterPosition(String string, int times) {
        Matcher slashMatcher = Pattern.compile(" ").matcher(string);
        int mIdx = 0;
        while (slashMatcher.find()) {
            mIdx++;
            if (mIdx == times) {
                break;
            }
        }
        return slashMatcher.start();
    }

    /***
     * 创建新的临时表 并返回新的SQL值(针对大数据量的处理)
     * @param dbRoute
     * @param params
     * @param tmpTableMap 记录新的临时表
     * @return
     */
    public static String createTmpTableAndSQL(DBRoute dbRoute, Object[] params, Map<String, PKTempTable> tmpTableMap) {
       // Delegates with transDate false, so the subquery returns FID as stored.
       return  createTmpTableAndSQL(  dbRoute,   params,   tmpTableMap,false);
    }
    /***
     * 创建新的临时表 并返回新的SQL值(针对大数据量的处理)
     * @param dbRoute
     * @param params
     * @param tmpTableMap 记录新的临时表
     * @param transDate 是否进行时间类型转换
     * @return
     */
    @ExcludeFromJacocoGeneratedReport
    public static String createTmpTableAndSQL(DBRoute dbRoute, Object[] params, Map<String, PKTempTable> tmpTableMap, boolean transDate) {
        // The key-table type is chosen from the first element only: a String first element gives a
        // big-string table, anything else a long table. So params must be non-empty and of a
        // single kind.
        PKTempTable tempTable;
        if (params[0] instanceof  String) {
            tempTable = PKTempTables.createPKBigString(dbRoute);
            tempTable.insert(Arrays.asList(params));
        } else {
            tempTable = PKTempTables.createPKLong(dbRoute);
            tempTable.insert(Arrays.asList(params));
        }
        // The returned fragment is a bracketed subquery that takes the place of the literal list
        // after IN, producing for example id in (SELECT FID FROM tmp).
        String inSQL = " (SELECT FID FROM " + tempTable.getName() + ") ";

        // With transDate, each FID is converted with CONVERT(DATETIME, ...) so it can be compared
        // with datetime columns.
        if (transDate) {
            inSQL = " (SELECT CONVERT(DATETIME, FID) FROM " + tempTable.getName() + ") ";
        }

        // Registering the table by name in tmpTableMap hands it to the caller. The returned SQL is
        // only usable while that table still exists.
        tmpTableMap.put(tempTable.getName(), tempTable);
        return inSQL;
    }

    /**
     * 将引用一对一关联实体的基础资料字段过滤条件转换为关联实体的过滤条件
     *
     * 同一实体的字段 如B.%name，将其转化为: subEntity.%name
     * 关联实体的字段 如A.B.%name，将其转化为: subEntity.%name
     * @param qFilter 过滤条件
     * @param queryEntity 查询实体
     * @return 转换后的过滤条件
     */

    @ExcludeFromJacocoGeneratedReport
    public static QFilter changeBasicDataToSubEntityFilterEx(QFilter qFilter,QueryEntityType queryEntity) {
        // Mutates and returns the same QFilter. Nothing changes unless getSubEntityNameByBasicData
        // finds the basic data's base entity among the query's join entities.
        String fullPropertyName = qFilter.getProperty();
        String subEntityName=QFilterUtilHR.getSubEntityNameByBasicData(fullPropertyName, queryEntity);
        if (subEntityName == null) return qFilter;
        String[] nameKeys = fullPropertyName.split("\\.");
        // For a main-entity path such as dept.name, the first segment text is replaced by the
        // joined entity number, giving joinedEntity.name. String.replace swaps every occurrence of
        // that text in the path.
        if (QFilterUtilHR.isMainEntityPropery(fullPropertyName, queryEntity)) {
            if (nameKeys.length == 2) {//主实体返回2个字段
                String basicDataName = nameKeys[0];
                // 将其中的基础资料字段名替换为关联实体编码
                String newPropertyName = fullPropertyName.replace(basicDataName, subEntityName);
                qFilter.__setProperty(newPropertyName);
            }
        }else {
            // A joined path alias.dept.name keeps only its last segment, giving joinedEntity.name;
            // the alias and the basic-data segment are dropped.
            if (nameKeys.length == 3) {//子实体查询返回3个字段
                String attributeString = fullPropertyName.substring(fullPropertyName.lastIndexOf('.') + 1);
                StringBuilder newPropertyNameBuilder = new StringBuilder();
                newPropertyNameBuilder.append(subEntityName).append('.').append(attributeString);
                String newPropertyName=newPropertyNameBuilder.toString();
                qFilter.__setProperty(newPropertyName);
            }
        }
        return qFilter;
    }



    /***
     * 获取子实体名称(即基础资料实体名称)
     * @param entityName
     * @param basicDataName
     * @param queryEntity
     * @return
     */
    @ExcludeFromJacocoGeneratedReport
    public static String getSubEntityNameBySameBasicData( String entityName, String basicDataName, QueryEntityType queryEntity){
        // Looks up basicDataName in entityName's metadata, and only basic-data properties are
        // considered. The base entity id is returned when some join entity has that entity name,
        // compared ignoring case; otherwise the result is null.
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityName);

        DynamicProperty dynamicProperty = (DynamicProperty) dataEntityType.getProperty(basicDataName);
        if (dynamicProperty instanceof DynamicComplexProperty) {
            DynamicComplexProperty dynamicComplexProperty = (DynamicComplexProperty) dynamicProperty;
            MainEntityType subEntityType = (MainEntityType) ((DynamicComplexProperty) dynamicProperty).getComplexType();
            BasedataProp firstBasedataProp = (BasedataProp) dynamicComplexProperty;
            String basicDataEntityName = firstBasedataProp.getBaseEntityId();

            //判断基础资料是否已存在一对一关联实体，存在则返回其实体编码，否则返回null
            for (JoinEntity joinEntity : queryEntity.getJoinEntitys()) {
                if (basicDataEntityName.equalsIgnoreCase(joinEntity.getEntityName())) {
                   return  basicDataEntityName;
                }
            }

        }
        return null;
    }


    /***
     * 获取当前基础资料相对应的一对一关联实体名称
     * @param fullPropertyName
     * @param queryEntity
     * @return
     */
    public static String getSubEntityNameByBasicData(String fullPropertyName, QueryEntityType queryEntity) {
        //查询基础资料实体上的字段 关联实体扩展为A.SubEntityName.Name,需要转换为子实体查询的结构SubEntityName.Name
        //  子实体查询返回3个字段
        if (QFilterUtilHR.getSubEntityName(fullPropertyName, queryEntity) != null) {
            // Joined path: exactly three segments, alias.basicData.attr, are accepted. The alias
            // is mapped to its entity number, and the middle segment is checked as that entity's
            // basic-data field.
            String[] nameKeys = fullPropertyName.split("\\.");
            if (nameKeys.length != 3) return null; //子实体返回三个字段
            String entityAlias = nameKeys[0];
            String relEntityNumber = QueryEntityUtil.getEntityNameByAlias(entityAlias, queryEntity);

            return QFilterUtilHR.getSubEntityNameBySameBasicData(relEntityNumber, nameKeys[1],queryEntity);
        //主实体上的字段
        }else {
            // Main-entity path: exactly two segments, basicData.attr, are accepted, and they are
            // checked against the query's own entity.
            String[] nameKeys = fullPropertyName.split("\\.");
            if (nameKeys.length != 2) return null;//主实体返回两个字段
            return QFilterUtilHR.getSubEntityNameBySameBasicData(queryEntity.getEntityName(), nameKeys[0],queryEntity);
        }
    }


    /**
     * Treats the first dot segment as an alias and returns the entity name of the join entity
     * whose alias matches it, ignoring case. A path without dots is tested whole, so a bare alias
     * also matches. A null result means the path belongs to the main entity.
     */
    public static String getSubEntityName(String fullPropertyName, QueryEntityInfo queryEntityInfo) {
        String[] nameKeys = fullPropertyName.split("\\.");
        String subEntityName = fullPropertyName;
        if (nameKeys.length > 0)
            subEntityName = nameKeys[0];

        for(JoinEntity joinEntity: queryEntityInfo.getQueryJoinEntitys()) {
            if (subEntityName.equalsIgnoreCase(joinEntity.getAlias()))
                return joinEntity.getEntityName();
        }
        return null;
    }

    /**
     * Same alias lookup, run against the join list of a QueryEntity.
     */
    public static String getSubEntityName(String fullPropertyName, QueryEntity queryEntity) {
        String[] nameKeys = fullPropertyName.split("\\.");
        String subEntityName = fullPropertyName;
        if (nameKeys.length > 0)
            subEntityName = nameKeys[0];

        for(JoinEntity joinEntity: queryEntity.getJoinEntitys()) {
            if (subEntityName.equalsIgnoreCase(joinEntity.getAlias()))
                return joinEntity.getEntityName();
        }
        return null;
    }
    /**
     * 是否包含父实体子实体拼接
     * @param fullPropertyName
     * @param queryEntityType
     * @return 关联实体名称，不是关联实体字段时返回null
     */
    public static String getSubEntityName(String fullPropertyName, QueryEntityType queryEntityType) {
        // Same alias lookup, run against a QueryEntityType. Callers use a null result to take the
        // main-entity branch.
        String[] nameKeys = fullPropertyName.split("\\.");
        String subEntityName = fullPropertyName;
        if (nameKeys.length > 0)
            subEntityName = nameKeys[0];

        for(JoinEntity joinEntity: queryEntityType.getJoinEntitys()) {
            if (subEntityName.equalsIgnoreCase(joinEntity.getAlias()))
                return joinEntity.getEntityName();
        }
        return null;
    }


    /**
     * True whenever the first segment matches no join alias, so any path that is not
     * alias-prefixed counts as a main-entity path.
     */
    public static Boolean isMainEntityPropery(String fullPropertyName, QueryEntityType queryEntityType) {
        String subEntityName = QFilterUtilHR.getSubEntityName(fullPropertyName, queryEntityType);
        if (subEntityName != null)
            return false;
        return true;
    }

    /**
     * Same test as the QueryEntityType overload, using the join entities of the QueryEntityInfo.
     */
    public static Boolean isMainEntityPropery(String fullPropertyName, QueryEntityInfo queryEntityInfo) {
        String subEntityName = QFilterUtilHR.getSubEntityName(fullPropertyName, queryEntityInfo);
        if (subEntityName != null)
            return false;
        return true;
    }


    /**
     * Unlike getSubEntityName, this compares case-sensitively and expects the bare alias rather
     * than a full path. It returns null when no alias matches.
     */
    private static String getEntityNameByAlias(String entityAlias, QueryEntityInfo entityType) {
        String entityName = null;
        for (JoinEntity joinEntity : entityType.getQueryJoinEntitys()) {
            if (entityAlias.equals(joinEntity.getAlias())) {
                entityName = joinEntity.getEntityName();
                break;
            }
        }
        return entityName;
    }

    /***
     *
     * @param fullPropertyName
     * @param filter
     * @param queryEntityInfo
     * @return
     */
    public static  NestedBasicDataPropertyVO changeSecondLvBDToFirstLvBDByFilterEx(String fullPropertyName, QFilter filter, QueryEntityInfo queryEntityInfo) {

        // Tries nested basic data first and plain basic data second. A path that fits neither case
        // returns null, which means no rewrite. Each branch ends in a VO carrying an id-based
        // filter on the entity that owns the first-level field.
        if (isNestedBasicData(fullPropertyName, queryEntityInfo)) {

            // Joined paths look like alias.firstBD.secondBD.attr. When fbasedataid appears at
            // segment index 3 or later, the three-level multi-select route is taken instead.
            if (QFilterUtilHR.getSubEntityName(fullPropertyName, queryEntityInfo) != null) {//子实体上的二级基础资料属性处理方式
                String[] nameKeys = fullPropertyName.split("\\.");
                if(QFilterUtilHR.isMultiSelectBaseDataMoreThanTwoLevelOfRelatedEntity(nameKeys)){//子实体上的三级基础资料属性处理方式
                    return QFilterUtilHR.changeRelateEntityFirstLvBDFromThirdLvBDEx(filter, queryEntityInfo);
                }
                String relEntityNumber = QFilterUtilHR.getEntityNameByAlias(nameKeys[0], queryEntityInfo);
                // Segments 1 and 2 are the two basic-data levels. The alias is passed as well, so
                // the built filter is prefixed with it.
                return changeFirstLvBDFromSecondLvBDEx(nameKeys[1], nameKeys[2], relEntityNumber, nameKeys[0], filter, queryEntityInfo);


            } else {//父实体上的二级基础资料属性处理方式

                String[] nameKeys = fullPropertyName.split("\\.");
                // Main-entity paths with a multi-select segment beyond two levels go through the
                // first basic-data entity before the usual two-level rewrite.
                if(QFilterUtilHR.isMultiSelectBaseDataMoreThanTwoLevelOfMainEntity(fullPropertyName, nameKeys)){//父实体上的三级基础资料属性处理方式
                    return QFilterUtilHR.changeMainFirstLvBDFromThirdLvBDEx(filter, queryEntityInfo);
                }
                String firstBDName=null;
                String secondBDName=null;

                String mainEntityName = queryEntityInfo.getEditEntityNum();

                // A main-entity path may start with the main entity number itself. Skipping that
                // segment keeps the meaning the same, so num.dept.parent.name and dept.parent.name
                // both give dept and parent.
                if (nameKeys[0].equalsIgnoreCase(mainEntityName)) {
                    firstBDName=nameKeys[1];
                    secondBDName=nameKeys[2];
                }else {
                    firstBDName=nameKeys[0];
                    secondBDName=nameKeys[1];
                }
                // The edit entity number serves as both owner and alias here, so the filter is
                // built on the main entity.
                return changeFirstLvBDFromSecondLvBDEx(firstBDName, secondBDName, queryEntityInfo.getEditEntityNum(), queryEntityInfo.getEditEntityNum(), filter, queryEntityInfo);
            }
        }
        else if (isNormaldBasicData(fullPropertyName, queryEntityInfo)) { // 普通的基础资料属性构造处理方式
            if (QFilterUtilHR.getSubEntityName(fullPropertyName, queryEntityInfo) != null) {//子实体上的字段处理方式
                String[] nameKeys = fullPropertyName.split("\\.");
                String relEntityNumber = QFilterUtilHR.getEntityNameByAlias(nameKeys[0], queryEntityInfo);
                // Segment 1 is the basic-data field on the joined entity, and segment 0 keeps the
                // alias prefix for the id filter.
                return changeNoramlBDEx(nameKeys[1], relEntityNumber, nameKeys[0], filter, queryEntityInfo);
            }
            else { //父实体上的字段处理方式
                String[] nameKeys = fullPropertyName.split("\\.");
                String basicDataName = null;
                String mainEntityName = queryEntityInfo.getEditEntityNum();

                // As in the nested case, a leading main-entity number is skipped before taking the
                // basic-data field name.
                if (nameKeys[0].equalsIgnoreCase(mainEntityName)) {
                    basicDataName = nameKeys[1];
                } else {
                    basicDataName = nameKeys[0];
                }
                return changeNoramlBDEx(basicDataName, queryEntityInfo.getEditEntityNum(), queryEntityInfo.getEditEntityNum(), filter, queryEntityInfo);
            }
        }
        return null;
    }

    /***
     * 是否是普通的基础资料属性
     * @param fullPropertyName
     * @param queryEntityInfo
     * @return
     */
    public static Boolean isNormaldBasicData(String fullPropertyName, QueryEntityInfo queryEntityInfo) {

        // Counts segments. A main-entity path needs two (basicData.attr), or three when it starts
        // with the main entity number; a joined path needs three (alias.basicData.attr). For
        // example, dept.name is normal and dept.parent.name is not.
        if (QFilterUtilHR.isMainEntityPropery(fullPropertyName, queryEntityInfo)) {
            String[] nameKeys = fullPropertyName.split("\\.");
            String mainEntityName = queryEntityInfo.getEditEntityNum();
            int nLevel = 2;
            if (nameKeys[0].equalsIgnoreCase(mainEntityName))
                nLevel = 3;
            if (nameKeys.length == nLevel) return true;
            return false;
        }
        else {
            if (QFilterUtilHR.getSubEntityName(fullPropertyName, queryEntityInfo) != null) {
                String[] nameKeys = fullPropertyName.split("\\.");
                if (nameKeys.length == 3) return true;
                return false;
            }
        }
        return false;
    }

    /***
     * 是否是嵌套的基础资料属性
     * @param fullPropertyName
     * @param queryEntityInfo
     * @return
     */
    public static Boolean isNestedBasicData(String fullPropertyName, QueryEntityInfo queryEntityInfo) {

        // A main-entity path needs three segments, or four when it starts with the main entity
        // number, or more than that if it contains .fbasedataid. A joined path needs four or five.
        // For example, dept.parent.name and org.fbasedataid.parent.name both qualify.
        if (QFilterUtilHR.isMainEntityPropery(fullPropertyName, queryEntityInfo)) {
            String[] nameKeys = fullPropertyName.split("\\.");
            String mainEntityName = queryEntityInfo.getEditEntityNum();
            int nLevel = 3;
            if (nameKeys[0].equalsIgnoreCase(mainEntityName))
                nLevel=4;
            if (nameKeys.length == nLevel || (nameKeys.length > nLevel && QFilterUtilHR.isMultiBaseDataPropName(fullPropertyName)) )
                return true;
            return false;
        }
        else {
            if (QFilterUtilHR.getSubEntityName(fullPropertyName, queryEntityInfo) != null) {
                String[] nameKeys = fullPropertyName.split("\\.");
                if (nameKeys.length == 4 || nameKeys.length == 5)
                    return true;
                return false;
            }
        }
        return false;
    }

    /***
     *
     * @param firstBDName  父实体的一级基础资料属性
     * @param secondBDName 父实体的二级基础资料属性
     * @param entityName 基础资料实体名称。 entityName.firstBDName.secondBDName
     * @param entityAlias 实体别名
     * @param filter  如entityName.firstBDName.secondBDName.Number=111
     * @param queryEntityInfo
     * @return
     */
    public static NestedBasicDataPropertyVO changeFirstLvBDFromSecondLvBDEx(String firstBDName, String secondBDName, String entityName, String entityAlias, QFilter filter, QueryEntityInfo queryEntityInfo) {
        // Resolves the entity names of both levels, then queries the second-level entity using the
        // filter's last segment with its original operator and value. For example,
        // dept.parent.number = 111 queries parent records whose number is 111.
        String fullPropertyName = filter.getProperty();
        NestedBasicDataPropertyVO netstedBDVo = convertNestedBasicDataName(firstBDName, secondBDName, entityName);
        String attributeName = fullPropertyName.substring(fullPropertyName.lastIndexOf('.') + 1);
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(netstedBDVo.secondBDEntityName);
        QFilter qFilter = new QFilter(attributeName, filter.getCP(), filter.getValue()); // 二级基础资料的过滤
        Set<Long> secondIDSets = Sets.newHashSetWithExpectedSize(16);

        QFilter filterNew = null;
        // 如果二级基础资料是多选的基础资料单择字段，
        // 拼接为一级基础资料RelEntity1是多选的基础资料，因此RelEntity1.FBaseDataIDs.id in  (select id from xx where filter)
        if ("fbasedataid".equals(secondBDName) ) {

            // For not in, the ids are fetched with in, so secondIDSets holds the values that do
            // match. The original not in filter is still passed to getMulBaseDataIdFilter together
            // with those ids.
            if ("not in".equals(qFilter.getCP())) { // 不包含（不等于、不存在） 筛选条件
                QFilter inQFilter=new QFilter(qFilter.getProperty(), "in", qFilter.getValue());
                // try-with-resources closes the DataSet even if reading a row fails.
                try (DataSet dataSet = serviceHelper.queryDataSet("HRMultiQuery_queryMulData", "id",
                        new QFilter[] {inQFilter})) { // 基础资料的ID
                    for (Row row : dataSet) {
                        secondIDSets.add(row.getLong("id"));
                    }
                }
                filterNew = getMulBaseDataIdFilter(firstBDName,entityAlias, qFilter, queryEntityInfo, secondIDSets);

            } else {
                try (DataSet dataSet = serviceHelper.queryDataSet("HRMultiQuery_queryMulData", "id",
                        new QFilter[] {qFilter})) { // 基础资料的ID
                    for (Row row : dataSet) {
                        secondIDSets.add(row.getLong("id"));
                    }
                }
                filterNew = getMulBaseDataIdFilter(firstBDName,entityAlias, qFilter, queryEntityInfo, secondIDSets);

            }

        } else {
            // Single-select second level: every matching id is loaded into memory before the
            // first-level query runs in changeFirstLvBDFromSecondLvBDSub.
            DynamicObjectCollection baseDataList = serviceHelper.queryOriginalCollection("id",
                    new QFilter[] {qFilter});// 二级基础资料在数据库中的数据

            for (DynamicObject row : baseDataList) {
                secondIDSets.add(row.getLong("id"));// 二级基础资料的ID
            }
            filterNew = changeFirstLvBDFromSecondLvBDSub(firstBDName, secondBDName, entityAlias, secondIDSets,
                    netstedBDVo.firstBDEntityName, netstedBDVo.secondBDEntityName, queryEntityInfo);
        }

        netstedBDVo.filter = filterNew;
        // When a filter was built, the VO also records the owning entity type and the first-level
        // property, which callers need to place the condition.
        if (filterNew != null) {// 如果不是基础资料过滤条件，则filterNew即为封装的父实体的过滤结构
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityName);
            netstedBDVo.mainEntityType = dataEntityType;
            DynamicProperty dynamicProperty = (DynamicProperty) dataEntityType.getProperty(firstBDName);
            netstedBDVo.dataEntityProperty = dynamicProperty;
        }
        return netstedBDVo;
    }

    /***
     * 基础资料或者基础资料下的基础资料
     * @param firstBDName 一级基础资料名称
     * @param secondBDName 二级基础资料名称
     * @param entityName 实体名称 entityName.firstbasticdata.secondbasicdataname
     * @return 二级基础资料和一级基础资料名称
     */
    public static NestedBasicDataPropertyVO convertNestedBasicDataName(String firstBDName,String secondBDName, String entityName) {
        // 获取主实体类型
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityName);
        // 获取基础资料对象
        DynamicProperty dynamicProperty = (DynamicProperty) dataEntityType.getProperty(firstBDName);
        // Reads metadata only and runs no data query. For a single basic-data first field,
        // firstBDEntityName is its base entity and secondBDEntityName comes from the second field.
        // If that second field is multi-select, the pair becomes the multi-select item entity and
        // its base entity. A multi-select first field sets the pair the same way from the first
        // field. Names stay null when a field is neither kind.
        NestedBasicDataPropertyVO vo=new NestedBasicDataPropertyVO();
        if (dynamicProperty instanceof DynamicComplexProperty) {
            DynamicComplexProperty dynamicComplexProperty = (DynamicComplexProperty) dynamicProperty;
            MainEntityType subEntityType = (MainEntityType)((DynamicComplexProperty) dynamicProperty).getComplexType();
            BasedataProp firstBasedataProp = (BasedataProp) dynamicComplexProperty;
            //当前基础资料的实体
            String firstBDEntityName = firstBasedataProp.getBaseEntityId();

            vo.firstBDEntityName=firstBDEntityName;

            // The second field is looked up on the first field's complex type, not on entityName.
            DynamicProperty dynamicProperty2 = (DynamicProperty) subEntityType.getProperty(secondBDName);
            if (dynamicProperty2 instanceof DynamicComplexProperty) {
                DynamicComplexProperty dynamicComplexProperty2 = (DynamicComplexProperty) dynamicProperty2;
                BasedataProp basedataProp2 = (BasedataProp) dynamicComplexProperty2;
                String secondBDEntityName = basedataProp2.getBaseEntityId();
                vo.secondBDEntityName=secondBDEntityName;

            }else if (dynamicProperty2 instanceof MulBasedataProp) {
                MulBasedataProp mulBasedataProp=(MulBasedataProp) dynamicProperty2;
                IDataEntityType entityType=mulBasedataProp.getDynamicCollectionItemPropertyType(); // 多选基础资料对应的基础资料下级（辅助）实体
                vo.firstBDEntityName=entityType.getName();
                vo.secondBDEntityName=mulBasedataProp.getBaseEntityId();
            }
        }
        else{
            if (dynamicProperty instanceof MulBasedataProp) {
                MulBasedataProp mulBasedataProp=(MulBasedataProp) dynamicProperty;
                IDataEntityType entityType=mulBasedataProp.getDynamicCollectionItemPropertyType(); // 多选基础资料对应的基础资料下级（辅助）实体
                vo.firstBDEntityName=entityType.getName();
                vo.secondBDEntityName=mulBasedataProp.getBaseEntityId();
            }
        }
        // These three names are set whatever the property kinds turned out to be.
        vo.entityName=entityName;
        vo.firstBDName=firstBDName;
        vo.secondBDName=secondBDName;
        return vo;
    }

    /***
     * @param firstBDName  父实体的一级基础资料属性
     * @param secondBDName 父实体的二级基础资料属性
     * @param entityAlias 实体名称 entityName.firstbasticdata.secondbasicdataname
     * @param secondIDSets 二级基础资料对象的ID

     * @param firstBDEntityName  一级基础资料实体名称
     * @param secondBDEntityName 二级基础资料实体名称

     * @param queryEntityInfo 查询
     * @return 过滤结构
     */
    @ExcludeFromJacocoGeneratedReport
    public static QFilter changeFirstLvBDFromSecondLvBDSub(String firstBDName, String secondBDName, String entityAlias, Set<Long> secondIDSets, String firstBDEntityName, String secondBDEntityName, QueryEntityInfo queryEntityInfo) {
        // Second query: the first-level records whose secondBDName value is among the collected
        // ids. An empty id set is passed to the in condition unchanged.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(firstBDEntityName);

        QFilter qFilter = new QFilter(secondBDName, "in", secondIDSets); // 一级基础资料在数据库中查询的过滤条件
        Set<Long> firstIDSets=Sets.newHashSetWithExpectedSize( 16);

        DynamicObjectCollection baseDataList = serviceHelper.queryOriginalCollection("id",
                new QFilter[] {qFilter});// 一级基础资料在数据库中的数据

        for(DynamicObject row: baseDataList) {
            firstIDSets.add(row.getLong("id"));// 一级基础资料的ID
        }
        // The alias prefix is added only when entityAlias is a join alias, so main-entity
        // conditions stay unprefixed, as in dept.id versus alias.dept.id.
        StringBuilder fullFilterName=new StringBuilder();
        if (QFilterUtilHR.getSubEntityName(entityAlias, queryEntityInfo) != null) {
            fullFilterName.append(entityAlias).append(".");
        }
        fullFilterName.append(firstBDName).append(".id"); // 一级基础资料ID
        // 一级基础资料的过滤条件

        QFilter firstBDFilter = null;
        // When no first-level record matches, the result falls back to an equality test against
        // the constant -9999L, so a filter object is always returned, never null.
        if(firstIDSets.size() > 0) {
            firstBDFilter =new QFilter(fullFilterName.toString(), "in", firstIDSets);
        }
        else {
            firstBDFilter=new QFilter(fullFilterName.toString(), "=", -9999L);
        }
        return firstBDFilter;
    }

    /***
     *
     * @param BasicDataName 基础资料属性
     * @param entityName 基础资料实体名称。 entityName.BasicDataName.BasicDataPropName
     * @param entityAlias 实体别名
     * @param filter  基础资料条件如entityName.BasicDataName.BasicDataPropName=111 或者 entityName.BasicDataName.BasicDataPropName.Number=111
     * @param queryEntityInfo
     * @return 基础资料
     */
    public static NestedBasicDataPropertyVO changeNoramlBDEx(String BasicDataName, String entityName, String entityAlias, QFilter filter, QueryEntityInfo queryEntityInfo) {
        // Returns null when BasicDataName is not a basic-data field of entityName, and the caller
        // then keeps its own filter.
        String fullPropertyName = filter.getProperty();
        NestedBasicDataPropertyVO vo = null;
        String attributeName = fullPropertyName.substring(fullPropertyName.lastIndexOf('.') + 1);
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityName);
        DynamicProperty dynamicProperty = (DynamicProperty) dataEntityType.getProperty(BasicDataName);
        if (dynamicProperty instanceof DynamicComplexProperty) {
            vo = new NestedBasicDataPropertyVO();
            // A condition already on id needs no lookup; the original filter is returned together
            // with the metadata.
            if( attributeName.equalsIgnoreCase("id") ){
                vo.filter = filter;
                vo.mainEntityType = dataEntityType;
                vo.dataEntityProperty = dynamicProperty;
                return vo;
            }

            BasedataProp firstdataProp = (BasedataProp) dynamicProperty;
            String BasicDataEntityName = firstdataProp.getBaseEntityId(); // 当前基础资料的实体

            // The basic-data entity is queried with only the last path segment, reusing the
            // original operator and value.
            QFilter qFilter = new QFilter(attributeName, filter.getCP(), filter.getValue()); // 基础资料属性的过滤器
            Set<Long> basicDataIDSets = Sets.newHashSetWithExpectedSize( 16 );
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper( BasicDataEntityName );
            DynamicObjectCollection baseDataList = serviceHelper.queryOriginalCollection("id", new QFilter[]{ qFilter });
            for(DynamicObject row: baseDataList) {
                basicDataIDSets.add(row.getLong("id"));// 基础资料ID
            }

            // For <>, the id 0 is added, so rows whose reference id is 0 also pass. For example,
            // name <> 'x' matching ids 5 and 7 gives dept.id in {5, 7, 0}.
            if (filter.getCP().equalsIgnoreCase("<>"))
                basicDataIDSets.add(0L);

            StringBuilder fullFilterName=new StringBuilder();
            if (QFilterUtilHR.getSubEntityName(entityAlias, queryEntityInfo) != null) {
                fullFilterName.append(entityAlias).append(".");
            }
            fullFilterName.append(BasicDataName).append(".id"); // 基础资料ID
            // 基础资料的过滤条件

            QFilter firstBDFilter=null;
            // Matching ids become a single in condition on the reference id, alias-prefixed when
            // the owner is a joined entity.
            if(basicDataIDSets.size() > 0 ) {
                firstBDFilter= new QFilter(fullFilterName.toString(), "in", basicDataIDSets);
            }
            else {
                // With no match, the condition becomes id = -1, or id = 0 when the operator is is
                // null; these constants are the only result of an empty lookup.
                Long value=-1L;
                // 为空的情况处理
                if (filter.getCP().equalsIgnoreCase("is null"))
                    value = 0L;
                firstBDFilter= new QFilter(fullFilterName.toString(), "=", value);
            }
            vo.filter=firstBDFilter;
            vo.mainEntityType = dataEntityType;
            vo.dataEntityProperty = dynamicProperty;
        }

        return vo;
    }

    /***
     * 将权限控制的过滤条件如Permgroup.id in (1,2,3,4) 中字段为加".id"
     * @param filter
     * @param queryEntityInfo
     * @return
     */
    public static QFilter convertPermQFilterEx(QFilter filter, QueryEntityInfo queryEntityInfo ) {
        // Appends .id to a permission filter's property when it names a basic-data or multi-select
        // basic-data field, so the condition compares ids. The same filter is mutated and
        // returned, and paths of any other shape are returned unchanged.
        Boolean bSubEntity = true;
        String entityName = QFilterUtilHR.getSubEntityName(filter.getProperty(), queryEntityInfo);
        if (entityName == null) {
            entityName = queryEntityInfo.getEditEntityNum();
            bSubEntity = false;
        }

        String propertyName = filter.getProperty();
        String[] nameKeys = propertyName.split("\\.");
        String attributeName = null;
        int minLength = 0;

        // A trailing .fbasedataid adds one expected segment. For example, the main-entity path
        // org.fbasedataid has two segments, its attribute is org, and the result is
        // org.fbasedataid.id.
        if (propertyName.endsWith(".fbasedataid")) // 处理多选基础资料，如企微负责组织 RelEntity.FBaseDataIDs
            minLength = 1;

        if (bSubEntity) {
            // A bare join alias is rewritten to alias.id straight away.
            if (nameKeys.length == 1) {
                filter.__setProperty(propertyName + ".id");
            }
            else if (nameKeys.length == 2 + minLength) {
                attributeName = nameKeys[1];
            }
            else
                return filter;
        }
        else {
            // A main-entity path must be a single segment, or two with fbasedataid, to be
            // converted.
            if (nameKeys.length == 1 + minLength) {
                attributeName = nameKeys[0];
            }
            else
                return filter;
        }

        // The attribute is checked against the entity the path belongs to: the joined entity found
        // by alias, or otherwise the edit entity.
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityName);
        DynamicProperty dynamicProperty = (DynamicProperty) dataEntityType.getProperty(attributeName);
        if ((dynamicProperty instanceof DynamicComplexProperty) || (dynamicProperty instanceof MulBasedataProp)) {
            StringBuilder builder = new StringBuilder();
            builder.append(propertyName).append(".id");
            filter.__setProperty(builder.toString());
        }

        return filter;
    }
    /**
     * Pulls full-text search conditions (operator ftlike) out of qFilters and returns like-based
     * replacements. Each handled slot is set to null so later processing skips it. unionFiltersMap
     * is cleared on every call and then filled, keyed by original array index, with the individual
     * like filters of property-list searches.
     */
    public static QFilter[] rebuidFlikeQFilterEx(Map<Integer, List<QFilter>> unionFiltersMap, QFilter[] qFilters, Boolean isFullUnion, QueryEntityInfo queryEntityInfo, String searchType){
        unionFiltersMap.clear();

        List<QFilter> flikeFilters = new ArrayList();
        for(int i = 0; i < qFilters.length; ++i) {
            QFilter filter = qFilters[i];
            if (filter != null && "ftlike".equals(filter.getCP())) {
                // A property other than the literal 1 or 2 is a plain field. It becomes a like
                // filter on the same value, with no wildcards added here. Its nested conditions
                // are processed recursively and appended as separate filters.
                if (!filter.getProperty().equals("1") && !filter.getProperty().equals("2")) {

                    QFilter qf =new QFilter(filter.getProperty(), "like", filter.getValue());

                    flikeFilters.add(qf);
                    qFilters[i] = null;//阻止后续createEntityFilter中再次处理此条件
                    // 对于包含的子 条件进行递归处理
                    List<QFilter.QFilterNest> nests = filter.getNests(false);
                    for(QFilter.QFilterNest nest : nests){
                        QFilter nestFilter = nest.getFilter();
                        // The recursive call uses the four-argument overload, so nested conditions
                        // always get searchType 1 and use a map of their own.
                        QFilter[] filterEx= rebuidFlikeQFilterEx(new HashMap<>(), nestFilter.toArray(), isFullUnion, queryEntityInfo);
                        flikeFilters.addAll(Arrays.asList(filterEx));
                    }

                } else {
                    // Property 1 or 2 carries its value as properties#values. The comma-separated
                    // field names come before the first #, and the search words follow it, split
                    // on the backspace character. Without a # the filter is left in its slot.
                    String values = filter.getOriginValue().toString();
                    int valSplitIdx = values.indexOf("#");
                    if (valSplitIdx >= 0) {
                        String properties = values.substring(0, valSplitIdx);
                        String[] propertyArray = properties.split(",");
                        values = values.substring(valSplitIdx + 1);
                        String[] valueArray = values.split("\b");
                        QFilter parentFilter = null;
                        // Builds (p1 like w1 or p1 like w2) or (p2 like w1 or ...) over all fields
                        // and words. For example, name,number#ab with searchType 1 gives name like
                        // %ab% or number like %ab%.
                        for(String property: propertyArray){
                            QFilter subFilter = null;
                            for(String value: valueArray){
                                QFilter qf=getLikeQFilter( queryEntityInfo, searchType, property, value);
                                if (subFilter == null)
                                    subFilter = qf.copy();
                                else
                                    subFilter =subFilter.or(qf);
                                // Every single like filter is also kept under the original index,
                                // creating the list the first time that index is seen.
                                List<QFilter> filterList = (List)unionFiltersMap.get(i);
                                if (filterList == null) {
                                    filterList = new ArrayList();
                                    unionFiltersMap.put(i, filterList);
                                }
                                // With isFullUnion, each like filter is stored on its own.
                                // Otherwise mergeQFilter ORs it into a fitting existing entry, and
                                // it is added only when no entry fits.
                                Boolean bMerge=false;
                                if (isFullUnion)
                                    bMerge=false;
                                else
                                    bMerge = mergeQFilter(filterList, qf, queryEntityInfo );
                                if (!bMerge)
                                    filterList.add(qf);

                            }
                            if (subFilter !=null){
                                if (parentFilter ==null)
                                    parentFilter=subFilter.copy();
                                else
                                    parentFilter=parentFilter.or(subFilter);
                            }

                        }
                        // Only one combined filter per original slot is returned; the per-field
                        // pieces live in unionFiltersMap.
                        flikeFilters.add(parentFilter);
                        qFilters[i] = null;
                    }
                }
            }
        }
        return flikeFilters.toArray(new QFilter[flikeFilters.size()]);
    }

    /***
     *  解析寻址条件，添加每个属性不同值构造过滤器
     * @param unionFiltersMap  每个属性不同属性值构造的过滤器。分别加入到父节点上。这里存的qFilter属性每个属性名称都不同。构造：1、主实体过滤器  2、过滤关联实体不同属性的过滤器， 需要外层加exist. 3、一对一关联子实体整体过滤器(关联查询)
     * @param qFilters 表格控件的过滤条件
     * @param isFullUnion true 每个属性自己占用一个QFilter。 false， 主实体所有属性合并；关联实体按照属性名称，属性名称相同合并
     * @param queryEntityInfo
     * @return
     */
    public static QFilter[] rebuidFlikeQFilterEx(Map<Integer, List<QFilter>> unionFiltersMap, QFilter[] qFilters, Boolean isFullUnion, QueryEntityInfo queryEntityInfo) {
       // Defaults to searchType 1, the contains pattern %value%.
       return QFilterUtilHR.rebuidFlikeQFilterEx( unionFiltersMap,  qFilters,  isFullUnion,  queryEntityInfo,"1" );
    }
    public static QFilter[] rebuidFlikeQFilterEx(Map<Integer, List<QFilter>> unionFiltersMap, QFilter[] qFilters, Boolean isFullUnion, QueryEntityType queryEntity) {
        // Wraps the entity in a QueryEntityInfo built from its name and uses the contains pattern.
        return QFilterUtilHR.rebuidFlikeQFilterEx( unionFiltersMap,  qFilters,  isFullUnion,  new QueryEntityInfo(queryEntity.getName()),"1" );
    }

    @ExcludeFromJacocoGeneratedReport
    public static Boolean mergeQFilter(List<QFilter> filterList, QFilter qf,QueryEntityInfo queryEntityInfo) {
        // Walks the list and ORs qf into the first entry that is a main-entity filter when qf is
        // one too, or whose first path segment equals qf's, ignoring case. The result tells the
        // caller whether it must still add qf itself.
        Boolean bMerge=false;
        for(QFilter unionFilter : filterList) {
            if (QFilterUtilHR.isMainEntityPropery(unionFilter.getProperty(), queryEntityInfo) && QFilterUtilHR.isMainEntityPropery(qf.getProperty(), queryEntityInfo)) { // 主实体的过滤条件
                unionFilter.or(qf);
                bMerge=true;
                break;
            }
            String[] nameKeys1 = unionFilter.getProperty().split("\\.");
            String[] nameKeys2 = qf.getProperty().split("\\.");
            if (nameKeys1[0].equalsIgnoreCase(nameKeys2[0])) {
                unionFilter.or( qf );
                bMerge=true;
                break;
            }
        }
        return bMerge;
    }

    /**
     * Renders one QFilter, and with recursive its nested conditions, as SQL-like text in the form
     * property op value. Operator names are matched ignoring case, and the branches are tried in
     * order: empty-decimal, empty-text, null tests, in lists, then the generic form.
     */
    public static String toQFilterString(QFilter filter, boolean recursive, boolean bTmpTable, Map<String, PKTempTable> tmpTableMap, DBRoute route, int tmpTableThresh) {
        StringBuilder s = new StringBuilder(128);
        String property = filter.getProperty();
        Object value = filter.getValue();
        String cp = filter.getCP();
        List<QFilter.QFilterNest> nests = filter.getNests(false);
        // Example: hrEmptyDecimal on amount renders as (amount is null or amount = 0).
        if (cp.equalsIgnoreCase(QFilterUtilHR.hrEmptyDecimal)) {
            s.append("(");
            s.append(property).append(' '). append("is null");
            s.append(" or ").append(property).append(' ').append("= 0");
            s.append(")");
        } else if (cp.equalsIgnoreCase(QFilterUtilHR.hrEmptyText)) {
            // Empty text always matches null and a single blank. The empty-string test is added
            // only when space-as-empty-string is off.
            s.append("(");
            s.append(property).append(' ').append("is null");
            s.append(" or ").append(property).append(' ').append("=' '");
            if(!XDBConfig.get().isSpaceAsEmptyString())
                s.append(" or ").append(property).append(' ').append("=''");
            s.append(")");
        }
        else if (cp.equalsIgnoreCase("is null") || cp.equalsIgnoreCase("is not null")) {
            s.append(property).append(' ').append(cp);
        }
        else if (cp.equalsIgnoreCase("in") || cp.equalsIgnoreCase("not in")) {
            s.append(property).append(' ').append(cp);
            // A value built by getMulBaseDataIdFilter. Its id list is deduplicated, and the
            // prepared subquery receives those ids either inline or through a temp table.
            if( value instanceof HRMulBaseDataQueryFilterInfo){
                HRMulBaseDataQueryFilterInfo  hrMulBaseDataQueryFilterInfo=(HRMulBaseDataQueryFilterInfo)value;
                Object[] params = QFilterUtilHR.getWithoutDuplicateInValues(hrMulBaseDataQueryFilterInfo.getIdList());
                String multiDataFilterSql=getMultiBaseDataInFilterSql( tmpTableMap, route,  tmpTableThresh,  hrMulBaseDataQueryFilterInfo, params);
                s.append(multiDataFilterSql);
            }else {
                Object[] params = QFilterUtilHR.getWithoutDuplicateInValues(value);
                // A temp table is used only when bTmpTable is set, the distinct values number at
                // least tmpTableThresh, and the first value is a String, Integer or Long. For
                // example, with a threshold of 1000, 1500 distinct Long ids give id in (SELECT FID
                // FROM tmp), while 999 are written inline.
                if(params!=null && bTmpTable && params.length >=tmpTableThresh
                        && ( params[0] instanceof String || params[0] instanceof  Integer || params[0] instanceof  Long ) ) {
                    String tmpTableName=QFilterUtilHR.createTmpTableAndSQL( route , params, tmpTableMap);
                    LOGGER.info("HR queryentity gen tmptable:{}",tmpTableName);
                    s.append(tmpTableName);
                }
                else {
                    // The inline list is produced by parametertoString, which deduplicates the
                    // original value again and quotes it.
                    s.append(" (").append(QFilterUtilHR.parametertoString(value)).append(')');
                }
            }

        }
        else {
            // Generic form: for example, = with 5 gives age = 5, and like with %ab% gives name
            // like '%ab%'.
            s.append(property).append(' ').append(cp);
            s.append(' ').append(QFilterUtilHR.parametertoString(value));
        }
        //拼接嵌套条件表达式
        if(recursive && !nests.isEmpty()){
            // Nested conditions are joined with their own operators and rendered with the same
            // settings, so any temp tables they need land in the same map.
            HRQFilterHelper.resolveNests(nests,s,nest -> {
                s.append(' ').append(nest.getOp()).append(' ').append(QFilterUtilHR.toQFilterString(nest.getFilter(),true,bTmpTable,tmpTableMap,route,tmpTableThresh));
                return null;
            });
        }
        return s.toString();
    }

    /**
     * 返回true,忽略数据总数count统计
     * @param limit
     * @param qFilters
     * @return
     */
    public static  Boolean isIngoreCountData(int limit, QFilter[] qFilters){
        // Counting is skipped only when the limit is 100000 or more and some top-level filter is
        // id in; nested conditions are not inspected.
        if (limit < 100000)
            return false;
        for(int i = 0; i < qFilters.length; ++i){
            if ( qFilters[i] != null &&  qFilters[i].getProperty().equalsIgnoreCase("id")
                    && qFilters[i].getCP().equalsIgnoreCase("in")
            ) {
                return true;
            }
        }
        return false;
    }



    /**
     * 处理隐私保护字段
     * 将隐私保护字段的filter 转换为当前实体的id in () 或 id not in () 过滤条件
     */
    @ExcludeFromJacocoGeneratedReport
    public static void handlePrivacyProperty(DynamicProperty prop, QFilter filter, QueryEntityInfo queryEntityInfo, String propertyname) {
        // 隐私保护字段的父实体
        BasedataEntityType parent = (BasedataEntityType) prop.getParent();
        // Rewrites a filter on a privacy-protected field into an id filter. The filter's condition,
        // with a negated operator taken in its positive form, is applied to propertyname on the
        // field's parent entity, the matching ids are collected,
        // and the filter is then mutated in place. It returns early, unchanged, when the field has
        // no parent.
        if(parent == null) return;
        String privacyEntityName = parent.getName();

        //根据用户过滤条件 过滤出查询条件对应的隐私保护id
        String privacyCp = filter.getCP().equalsIgnoreCase("!=") ? "=" : (filter.getCP().equalsIgnoreCase("not in") ? "in" : filter.getCP());
        QFilter privacyQfilter =new QFilter(propertyname, privacyCp, filter.getValue());

        //查询对应隐私保护字段的隐私保护id
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(privacyEntityName);

        // The matching ids are collected into a Set, so duplicates collapse. When nothing matches,
        // the rewritten filter tests against an empty set.
        DynamicObject[] dynamicObjects = serviceHelper.queryOriginalArray("id", privacyQfilter.toArray());
        Set<Object> ids = Arrays.stream(dynamicObjects).map(dyo -> dyo.get("id")).collect(Collectors.toSet());

        // 处理新的filter 转换为id in () 或者 id not in()
        // 判断隐私保护字段 是否在子实体或者主实体
        boolean isMainEntity = false;
        // A path whose first segment is no join alias is treated as lying on the main entity.
        String entityName = QFilterUtilHR.getSubEntityName(filter.getProperty(), queryEntityInfo);
        if (entityName == null) {
            isMainEntity = true;
        }

        //判断是否为关联字段
        String property = filter.getProperty();
        // 找到倒数第一个 "." 如果大于或者等于0说明 含有字段
        int dotIndex = property.lastIndexOf(".");
        String idProperty;
        // For dept.name on the main entity the property becomes dept, and for alias.name on a
        // joined entity it becomes alias.id. A property with no dot becomes id.
        if (dotIndex == -1) {
            idProperty = "id";
        } else {
            idProperty = property.substring(0, dotIndex);
        }

        if (dotIndex >= 0 && !isMainEntity) {
            idProperty = idProperty + ".id";
        }

        filter.__setProperty(idProperty);


        // 不等于、不包含转换为not in，其余转换为in
        if (filter.getCP().equalsIgnoreCase("=") || filter.getCP().equalsIgnoreCase("in")) {
            filter.__setCP("in");
        } else if (filter.getCP().equalsIgnoreCase("!=") || filter.getCP().equalsIgnoreCase("not in")) {
            filter.__setCP("not in");
        } else {
            filter.__setCP("in");
        }

        // The collected id set replaces the user's original value.
        filter.__setValue(ids);
    }
    /****
     * 获取支持模糊查询的Qfilter
     * @param queryEntityInfo
     * @param searchType   1 表示模糊 2 前缀
     * @param property
     * @param value
     * @return
     */
    private static QFilter getLikeQFilter(QueryEntityInfo queryEntityInfo,   String searchType, String property, String value) {
        // searchType 2 gives the prefix pattern value%; 1 and any other value give the contains
        // pattern %value%. Wildcard characters typed into value keep their LIKE meaning. ilike is
        // chosen whenever isPgIgnoreCase holds.
        QFilter qf;
        if("1".equals(searchType)) {
            if (isPgIgnoreCase(queryEntityInfo)) {
                qf = new QFilter(property, "ilike", '%' + value + '%');
            } else {
                qf = new QFilter(property, "like", '%' + value + '%');
            }
        }else if("2".equals(searchType)) {
            if (isPgIgnoreCase(queryEntityInfo)) {
                qf = new QFilter(property, "ilike", value + '%');
            } else {
                qf = new QFilter(property, "like", value + '%');
            }
        }
        else{
            if (isPgIgnoreCase(queryEntityInfo))
                qf =new QFilter(property, "ilike",  '%'+value +'%' );
            else
                qf =new QFilter(property, "like",  '%'+value +'%' );
        }
        return qf;
    }

    private static boolean isPgIgnoreCase(QueryEntityInfo queryEntityInfo) {
        // Reads the tenant property orm.opt.pg.ignorecase for the current RequestContext tenant.
        // The result is true only when that property equals true, ignoring case, and the query
        // entity's route resolves to Postgres.
        String pgIgnoreCase = SystemPropertyUtils.getProptyByTenant("orm.opt.pg.ignorecase",
                RequestContext.get().getTenantId());
        return ORMUtil.getDBType(queryEntityInfo.getQueryEntityType().getDBRouteKey()) == DBType.Postgres
                && "true".equalsIgnoreCase(pgIgnoreCase);
    }

    /***
     * 构造多选基础资料的过滤条件
     * @param firstBDName
     * @param entityAlias
     * @param filter
     * @param queryEntityInfo
     * @param secondIDSets
     * @return
     */
    private static QFilter getMulBaseDataIdFilter(String firstBDName, String entityAlias, QFilter filter, QueryEntityInfo queryEntityInfo, Set<Long> secondIDSets) {
        // Builds an entity primary key in HRMulBaseDataQueryFilterInfo condition for a
        // multi-select first-level field. The entity is looked up by entityAlias, and firstBDName
        // must be a MulBasedataProp on it, as the cast requires.
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityAlias);
        MulBasedataProp mulBasedataProp = (MulBasedataProp) dataEntityType.getProperty(firstBDName);

        // Key types are read from the multi-select property's complex type and passed on as flags,
        // so the subquery can treat ids as numbers or as text.
        IDataEntityType complexType = mulBasedataProp.getComplexType();
        boolean isBaseDataPkLongType=complexType.getPrimaryKey() instanceof LongProp;

        boolean isPkLongType = complexType.getPrimaryKey() instanceof LongProp;
        FilterField filterField = FilterField.create(dataEntityType, mulBasedataProp.getName());
        // The alias of the entry key is taken from the parent of the field's property, as resolved
        // by FilterField.
        String entryPKAlias = filterField.getFieldProp().getParent().getPrimaryKey().getAlias();
        IDataEntityType entityType=mulBasedataProp.getDynamicCollectionItemPropertyType(); // 多选基础资料对应的基础资料下级（辅助）实体
        HRMulBaseDataQueryFilterInfo hrMulBaseDataQueryFilterInfo=new HRMulBaseDataQueryFilterInfo();
        // The subquery description is prepared only when ids were found. HRMulBaseDataQuery
        // receives the item entity's route and alias, the entry key alias, the key-type flags, the
        // ids and the original filter.
        if(!secondIDSets.isEmpty()) {
            List<Object> secondIdList=new ArrayList<>(secondIDSets);
            HRMulBaseDataQueryInfo mulBaseDataQueryInfo=new HRMulBaseDataQueryInfo(entityType.getDBRouteKey(),entityType.getAlias(),entryPKAlias, isPkLongType,secondIdList,isBaseDataPkLongType);
            hrMulBaseDataQueryFilterInfo= HRMulBaseDataQuery.getHRMulBaseBaseDataFilterInfo(mulBaseDataQueryInfo,filter);
        }

        StringBuilder fullFilterName=new StringBuilder();
        if (QFilterUtilHR.getSubEntityName(entityAlias, queryEntityInfo) != null) {
            fullFilterName.append(entityAlias).append(".");
        }
        // The condition goes on the entity's primary key, prefixed with the alias when the alias
        // is a join alias.
        fullFilterName.append(dataEntityType.getPrimaryKey().getName());
        QFilter firstBDFilter=null;
        // With no ids, the result is again an equality test against -9999L instead of a subquery.
        if(!secondIDSets.isEmpty()) {
            firstBDFilter =new QFilter(fullFilterName.toString(), "in", hrMulBaseDataQueryFilterInfo);
        }else {
            firstBDFilter=new QFilter(fullFilterName.toString(), "=", -9999L);
        }
        return firstBDFilter;
    }

    /**
     * Fills the $hrMultiBaseDataInTag$ placeholder in the prepared subquery with either a
     * temp-table subquery or an inline literal list, then wraps the result in parentheses.
     */
    private static String getMultiBaseDataInFilterSql(Map<String, PKTempTable> tmpTableMap, DBRoute route, int tmpTableThresh, HRMulBaseDataQueryFilterInfo hrMulBaseDataQueryFilterInfo, Object[] params) {
        StringBuilder stringBuilder=new StringBuilder();
        List<Object> idList= hrMulBaseDataQueryFilterInfo.getIdList();

        // A null map is replaced by a local one so that createTmpTableAndSQL has somewhere to
        // register the table.
        if (tmpTableMap==null)
                tmpTableMap=new HashMap<>();

        // The threshold is compared with the size of the stored id list, while the temp table is
        // filled from params, which the caller has already deduplicated.
        if(idList != null  &&  idList.size() >=tmpTableThresh) {
            String tmpTableName=QFilterUtilHR.createTmpTableAndSQL( route , params, tmpTableMap);
            LOGGER.info("HR queryentity gen tmptable:{}",tmpTableName);

            String multiDataFilterSql=hrMulBaseDataQueryFilterInfo.getSelectFieldFilterSql();
            multiDataFilterSql=multiDataFilterSql.replace("$hrMultiBaseDataInTag$",tmpTableName );

            stringBuilder.append(" (").append(multiDataFilterSql).append(")");
        } else {
            String multiDataFilterSql=hrMulBaseDataQueryFilterInfo.getSelectFieldFilterSql();
            // Below the threshold, the ids are written inline through parametertoString, which
            // quotes text ids and leaves numbers bare.
            multiDataFilterSql=multiDataFilterSql.replace("$hrMultiBaseDataInTag$",QFilterUtilHR.parametertoString(idList) );
            stringBuilder.append(" (").append(multiDataFilterSql).append(")");
        }
        return stringBuilder.toString();
    }

    /***
     *  一对一关联子实体下的三级基础资料处理方式
     *  查询二级基础资料的基础资料ID，filter 是QFilter(‘LeftEntityName.firstName.secondName.property’
     * @param filter
     * @param queryEntityInfo
     * @return
     */
    private static NestedBasicDataPropertyVO changeRelateEntityFirstLvBDFromThirdLvBDEx(QFilter filter, QueryEntityInfo queryEntityInfo) {
        // Handles joined paths whose fbasedataid segment sits at index 3 or later. Segment 1
        // serves as both entity name and alias, and segments 2 and 3 are taken as the first and
        // second fields.
        String fullPropertyName = filter.getProperty();

        String[] nameKeys = fullPropertyName.split("\\.");
        String firstBDName=nameKeys[2]; // 二级基础资料
        String secondBDName=nameKeys[3]; // 三级基础资料

        String entityName=nameKeys[1];
        String entityAlias=nameKeys[1];

        NestedBasicDataPropertyVO nestedBDVo = convertNestedBasicDataName(firstBDName, secondBDName, entityName);

        String attributeName = null; // 二级基础资料对于象的属性过滤条件
        // A path ending in .fbasedataid filters the second level by id; otherwise the last segment
        // is used.
        if (fullPropertyName.endsWith(".fbasedataid")) { // 处理多选基础资料，如企微负责组织 RelEntity.FBaseDataIDs
            attributeName="id";
        }else {
            attributeName = fullPropertyName.substring(fullPropertyName.lastIndexOf('.') + 1);
        }
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(nestedBDVo.secondBDEntityName);
        QFilter qFilter = new QFilter(attributeName, filter.getCP(), filter.getValue()); // 二级基础资料的过滤
        Set<Long> secondIDSets = Sets.newHashSetWithExpectedSize(16);

        QFilter filterNew = null;


        // Same in/not in handling as the two-level multi-select branch: ids are fetched with in,
        // and the original filter is passed on.
        if ("not in".equals(qFilter.getCP())) { // 不包含（不等于、不存在） 筛选条件
            QFilter inQFilter=new QFilter(qFilter.getProperty(), "in", qFilter.getValue());
            try (DataSet dataSet = serviceHelper.queryDataSet("HRMultiQuery_queryMulData", "id",
                    new QFilter[] {inQFilter})) { // 基础资料的ID
                for (Row row : dataSet) {
                    secondIDSets.add(row.getLong("id"));
                }
            }
            filterNew = getMulBaseDataIdFilter(firstBDName,entityAlias, qFilter, queryEntityInfo, secondIDSets);

        } else {
            try (DataSet dataSet = serviceHelper.queryDataSet("HRMultiQuery_queryMulData", "id",
                    new QFilter[] {qFilter})) { // 基础资料的ID
                for (Row row : dataSet) {
                    secondIDSets.add(row.getLong("id"));
                }
            }
            filterNew = getMulBaseDataIdFilter(firstBDName,entityAlias, qFilter, queryEntityInfo, secondIDSets);

        }

        // When segments 0 and 1 name entities in different databases, the built filter is handed
        // to HRMulBaseDataQuery.reAssembleMulBaseDataQFilter with segment 1.
        if (!QFilterUtilHR.inOneLDB(nameKeys[0], nameKeys[1])) { //不在同一个LDB上，重新组装多选基础资料过滤条件
            HRMulBaseDataQuery.reAssembleMulBaseDataQFilter(nameKeys[1],filterNew);
        }

        nestedBDVo.filter = filterNew;
        if (filterNew != null) {// 如果不是基础资料过滤条件，则filterNew即为封装的父实体的过滤结构
            // The VO is then relabelled from the path: the entity is segment 0, the first entity
            // segment 1 and the second entity segment 2, and the type and property come from
            // segment 0's metadata.
            nameKeys = fullPropertyName.split("\\.");
            nestedBDVo.setEntityName(nameKeys[0]);
            nestedBDVo.setFirstBDEntityName(nameKeys[1]);
            nestedBDVo.setSecondBDEntityName(nameKeys[2]);

            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(nameKeys[0]);
            nestedBDVo.mainEntityType = dataEntityType;
            DynamicProperty dynamicProperty = (DynamicProperty) dataEntityType.getProperty(nameKeys[1]);
            nestedBDVo.dataEntityProperty = dynamicProperty;
        }
        return nestedBDVo;
    }

    /****
     * 主实体下的三级基础资料处理方式
     * @param filter
     * @param queryEntityInfo
     * @return
     */
    private static  NestedBasicDataPropertyVO changeMainFirstLvBDFromThirdLvBDEx(QFilter filter, QueryEntityInfo queryEntityInfo ) {

        // Resolves the main entity's first field (segment 0) to its basic-data entity, then
        // delegates to changeFirstLvBDFromSecondLvBDEx with segments 1 and 2, treating that
        // basic-data entity as the owner.
        String fullPropertyName = filter.getProperty();
        String[] nameKeys = fullPropertyName.split("\\.");

        String mainEntityName = queryEntityInfo.getEditEntityNum();

        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(mainEntityName);
        DynamicProperty dynamicProperty = (DynamicProperty) dataEntityType.getProperty(nameKeys[0]);
        BasedataProp firstBasedataProp = (BasedataProp) dynamicProperty;
        BasedataEntityType subEntityType = firstBasedataProp.getComplexType();
        String entityName = subEntityType.getName();

        String firstBDName=nameKeys[1]; // 二级基础资料
        String secondBDName=nameKeys[2]; // 三级基础资料
        // A path ending in fbasedataid is extended with .id, both in the local name and in the
        // filter itself, before the second-level query runs.
        if (fullPropertyName.endsWith("fbasedataid")){
            fullPropertyName=fullPropertyName+".id";
            filter.__setProperty(fullPropertyName);
        }
       //调用二级基础资料的处理过滤
        NestedBasicDataPropertyVO nestedBDVo= QFilterUtilHR.changeFirstLvBDFromSecondLvBDEx( firstBDName,  secondBDName,  entityName, entityName,  filter,  queryEntityInfo);

        //基础资料和主实体是一个Ldb
        if (QFilterUtilHR.inOneLDB(entityName, mainEntityName)) {
            QFilter filterNew= HRMulBaseDataQuery.reAssembleMulBaseDataQFilter(mainEntityName,nestedBDVo.getFilter() );
            nestedBDVo.filter = filterNew;
            if (filterNew != null) {// 如果不是基础资料过滤条件，则filterNew即为封装的父实体的过滤结构
                nameKeys = fullPropertyName.split("\\.");
                nestedBDVo.setEntityName(mainEntityName);
                nestedBDVo.setFirstBDEntityName(nameKeys[0]);
                nestedBDVo.setSecondBDEntityName(nameKeys[1]);
                nestedBDVo.mainEntityType = dataEntityType;
                nestedBDVo.dataEntityProperty = dynamicProperty;
            }
        }

        return nestedBDVo;
    }

    /*** 判断两个实体是否在同一个LDB
     * @param entityNumberA
     * @param entityNumberB
     * @return
     */
    public static boolean inOneLDB(String entityNumberA,String entityNumberB){
        // The same entity number is true without any metadata lookup. Otherwise, equal DB route
        // keys count as one LDB, as do different route keys whose sharing ids from DBConfigUtil
        // are equal.
        DBConfigUtil dbConfigUtil=new DBConfigUtil();
        MainEntityTypeUtil mainEntityTypeUtil= new MainEntityTypeUtil();
        if (entityNumberA.equals(entityNumberB)){
            return true;
        }
        String dbRouteKeyA= mainEntityTypeUtil.getMainEntityType( entityNumberA).getDBRouteKey();
        String dbRouteKeyB= mainEntityTypeUtil.getMainEntityType( entityNumberB).getDBRouteKey();
        if (dbRouteKeyA.equals(dbRouteKeyB)){
            return true;
        }else {
            String dbSchemaA=dbConfigUtil.getDBConfigSharingId(dbRouteKeyA);
            String dbSchemaB=dbConfigUtil.getDBConfigSharingId(dbRouteKeyB);
            return  dbSchemaA.equals(dbSchemaB);
        }
    }

    /**
     * Examples: dept.parent.fbasedataid (three segments, ending in it) is true, and
     * dept.org.fbasedataid.name (four segments, containing it after the start) is true.
     * org.fbasedataid.name is false, with three segments and not ending in it.
     */
    private static boolean isMultiSelectBaseDataMoreThanTwoLevelOfMainEntity(String fullPropertyName, String[] nameKeys) {
        // 包含多选基础资料字段 且大于两级字段
        return (nameKeys.length >= 4 && fullPropertyName.indexOf("fbasedataid") > 0) || (nameKeys.length>=3 && fullPropertyName.endsWith("fbasedataid"));
    }

    private static boolean isMultiSelectBaseDataMoreThanTwoLevelOfRelatedEntity(String[] nameKeys) {
        // Keeps the last index where the segment equals fbasedataid. When it is absent, the index
        // stays 0 and the result is false. For example, alias.ent.org.fbasedataid.name gives index
        // 3, so the result is true.
        int multiBaseDataIndex = 0;
        for (int i = 0; i < nameKeys.length; i++) {
            if ("fbasedataid".equals(nameKeys[i])) {
                multiBaseDataIndex = i;
            }
        }
        return multiBaseDataIndex >= 3;
    }

    /***
     * 判断filter 是否引用了多选基础资料
     * @param fullPropertyName  filter 中的属性名称
     * @return
     */
    private static boolean isMultiBaseDataPropName(String fullPropertyName) {
        // 包含多选基础资料字段
        return (fullPropertyName.indexOf(".fbasedataid") > 0) ;
    }

}
