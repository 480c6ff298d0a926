/*
 * Rewrites each QFilter so that its property refers to a physical table alias and column instead
 * of a complex object field alias. The filter's operator is normalized first and permission
 * filters are converted. The entity and property are resolved through QFilterUtil, then the
 * physical table is chosen: the multilingual "_L" table, a table group, or an entry table. That
 * table is registered with the shared KSqlParser before its alias is read from the parser's map.
 * Null and empty values are then patched, and a "!" split-date suffix is stripped for lookup and
 * re-appended to the new property.
 */
package kd.hr.hbp.business.service.complexobj.ksql;

import java.util.Collection;
import java.util.Map;
import java.util.function.Function;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.complexobj.util.QFilterUtil;
import kd.hr.hbp.business.servicehelper.HRQFilterHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.query.vo.NestedBasicDataPropertyVO;
import kd.hr.hbp.common.model.report.SplitDateTypeEnum;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * qfilter转换成sql
 */
public class QFilterTransFunction implements Function<QFilter, QFilter> {
    private static final Log LOGGER = LogFactory.getLog(QFilterTransFunction.class);
    private final HRComplexObjContext context;
    private final KSqlParser kSqlParser;

    /**
     * 构造方法
     *
     * @param context   复杂对象上下文取数环境
     * @param kSqlParser kSQLParser
     */
    public QFilterTransFunction(final HRComplexObjContext context, final KSqlParser kSqlParser) {
        this.context = context;
        this.kSqlParser = kSqlParser;
    }

    /**
     * 算子方法
     *
     * @param filter 传入的QFilter
     * @return 转换后的QFilter
     */
    @Override
    public QFilter apply(QFilter filter) {
        // Full-text "ftlike" is downgraded to a plain "like" before any other handling.
        if ("ftlike".equals(filter.getCP())) {
            filter.__setCP("like");
        }
        // An always-false filter passes through untouched.
        if (filter.toString().equalsIgnoreCase("1 != 1")) {
            return filter;
        }
        // 如果字段为1 直接返回
        if (filter.getProperty().equals("1")) {
            return filter;
        } else {
            // 根据规则把授权过滤filter转换为普通filter，如果是普通过滤filter则直接返回
            filter = QFilterUtil.convertPermQFilterEx(filter, context, kSqlParser.entityTypeUtil);
            Boolean isMainEntity = false;
            // 取出查询字段
            String propAlias = filter.getProperty();
            SplitDateTypeEnum splitDateTypeEnum = null;
            // A property such as "field!KEY" is looked up as "field", and the suffix is kept as a
            // split-date type for re-appending.
            if (propAlias.contains("!")) {
                String[] propAliaSplit = propAlias.split("!");
                propAlias = propAliaSplit[0];
                splitDateTypeEnum = SplitDateTypeEnum.getEnum(propAliaSplit[1]);
            }
            // entityNumber
            String entityName = QFilterUtil.getSubEntityName(propAlias, context);
            // A property that resolves to no sub-entity belongs to the main entity.
            if (entityName == null) {
                entityName = context.getEntityNumber();
                isMainEntity = true;
            }
            // 多级基础资料属性第一级为基础资料时，把2级属性的过滤转换为1级
            NestedBasicDataPropertyVO vo = QFilterUtil.changeSecondLvBDToFirstLvBDByFilterEx(propAlias, filter, context, kSqlParser.entityTypeUtil);

            // Fallback when the two-level basic data conversion does not apply.
            if (vo == null) {
                // 获取嵌套基础属性类的封装VO
                vo = QFilterUtil.getNestedBasicDataPropertyVO(filter, entityName, isMainEntity, context, kSqlParser.entityTypeUtil);
            }

            StringBuilder whereSql = new StringBuilder();

            // For example, a table "t_x" becomes "t_x_L" for a multilingual field that is not a
            // global-language filter property and is not skipped for data extraction. Otherwise,
            // with a table group "g", it becomes "t_x_g".
            String tableName = vo.mainEntityType.getAlias();
            if (vo.mutileLang &&
                    //如果当前查询字段不是 多语字段
                    !context.getGlangFilterProps().contains(propAlias) &&
                    //如果分表简单取数 不需要管多语
                    !isSkipJoinMulTableForDataExtract()) {
                tableName += "_L";
            } else {
                //存在分表组时使用分表
                String tableGroup = vo.dataEntityProperty.getTableGroup();
                if (HRStringUtils.isNotEmpty(tableGroup)) {
                    tableName += "_" + tableGroup;
                }
            }

            // 查询的剩余字段存在分录
            if (vo.getDataEntityProperty() instanceof EntryProp) {
                EntryProp entryProp = (EntryProp) vo.getDataEntityProperty();
                tableName = entryProp.getItemType().getAlias();
                DynamicObjectType itemPropertyType = entryProp.getDynamicCollectionItemPropertyType();
                // 多级属性第一级是分录，如 entryentity.basedata.id，从分录中重新查找属性
                vo.dataEntityProperty = findProperty((EntityType) itemPropertyType, propAlias);
            }

            String fieldEntityAlias = QFilterUtil.getFieldEntityAlias(propAlias, context);
            // Registration must come first; otherwise the alias map may have no entry for this
            // entity and table.
            kSqlParser.addUnIgnoreTable(fieldEntityAlias, tableName);
            String aliasName = kSqlParser.getTableAliasMap().get(fieldEntityAlias).get(tableName);

            whereSql.append(aliasName);
            whereSql.append(".").append(vo.dataEntityProperty.getAlias());
            // Failures are only logged, so the filter still gets its rewritten property even when
            // the value patching did not finish.
            try{
                processSpecialFilter(vo.filter,vo.dataEntityProperty);
            }catch (Exception er){
                LOGGER.error(er);
            }

            // A filter that processSpecialFilter turned into the constant "1 != 1" or "1 = 1" keeps
            // property "1" and is not given a column.
            if (!vo.filter.getProperty().equals("1")) {
                String nowPropName = whereSql.toString();
                if(splitDateTypeEnum != null){
                    nowPropName +="!"+splitDateTypeEnum.getKey();
                }
                vo.filter.__setProperty(nowPropName);
            }
            return vo.filter;
        }
    }

    /**
     * 数据抽取查询且当前语言为中文时，跳过Join多语表
     * @return 是否跳过Join多语表
     */
    private boolean isSkipJoinMulTableForDataExtract(){
        // True only for data extraction queries while the request language is zh_CN.
        return context.isDataExtractQuery() &&
                //当前登录语言是中文
                HRStringUtils.equals(Lang.zh_CN.getLangTag(),
                        RequestContext.get().getLang().getLangTag());
    }


    /**
     * 查找属性
     *
     * @param relationEntityType 实体类
     * @param propertyName       属性名
     * @return 属性
     */
    private IDataEntityProperty findProperty(EntityType relationEntityType, String propertyName) {
        // Tries each dotted segment in order and returns the first one the entity type knows. For
        // "entryentity.basedata.id" this checks "entryentity" first, then "basedata". It returns
        // null when no segment matches.
        IDataEntityProperty dataEntityProperty = null;
        // 针对分录下第一层是基础资料的属性进行处理
        String[] nameKeys = propertyName.split("\\.");

        for (int i = 0; i < nameKeys.length; i++) {
            dataEntityProperty = relationEntityType.findProperty(nameKeys[i]);
            if (null != dataEntityProperty) {
                break;
            }
        }
        return dataEntityProperty;
    }


    /**
     * 由于null值users(0,null)的情况会report error出来 所以修改filter让它满足要求
     *
     * @param filter 要修改的filter
     * @throws NoSuchFieldException     没有这个字段异常
     * @throws SecurityException        安全异常
     * @throws IllegalArgumentException 非法参数异常
     * @throws IllegalAccessException   非法存取异常
     */
    @ExcludeFromJacocoGeneratedReport
    private void processSpecialFilter(QFilter filter, IDataEntityProperty property)
            throws NoSuchFieldException, SecurityException, IllegalArgumentException, IllegalAccessException {

        // "not exists 1 = 1" is replaced by a comparison with 0L, and no further patching is
        // applied.
        if (filter.getCP().equalsIgnoreCase("not exists") && filter.getValue().toString().equalsIgnoreCase("1 = 1")) {
            filter.__setCP("=");
            filter.__setValue(0L);
            return;
        }

        String[] nameKeys = filter.getProperty().split("\\.");

        //属性是null值 要将CP进行修改
        if(filter.getValue() instanceof  QEmptyValue){
            String typeName = property.getPropertyType().getTypeName();
            if(nameKeys[nameKeys.length-1].equalsIgnoreCase("id") && property instanceof BasedataProp){
                IDataEntityProperty refIdProp = ((BasedataProp) property).getRefIdProp();
                if (refIdProp instanceof LongProp) {
                    HRQFilterHelper.resetCustomFilterCp(filter, HRQFilterHelper.getDecimalCustomCp(filter.getCP()));
                } else if (refIdProp instanceof VarcharProp) {
                    HRQFilterHelper.resetCustomFilterCp(filter, HRQFilterHelper.getTextCustomCp(filter.getCP()));
                } else {
                    resetFilterByType(filter, typeName);
                }
            }
            else if(property instanceof DecimalProp || property instanceof LongProp){
                HRQFilterHelper.resetCustomFilterCp(filter, HRQFilterHelper.getDecimalCustomCp(filter.getCP()));
            }
            else if(property instanceof  TextProp || property instanceof VarcharProp){
                HRQFilterHelper.resetCustomFilterCp(filter, HRQFilterHelper.getTextCustomCp(filter.getCP()));
            }
            else {
                resetFilterByType(filter, typeName);
            }
        }

        //in语句 value为null改成is null
        if(filter.getCP().equalsIgnoreCase("in") &&
                filter.getValue() == null){

            filter.__setCP("is null");
        }

        //如果filter的value是空集合 则将语句改成 1 != 1（not in 则改成 1 = 1）
        if(filter.getValue() != null &&
                filter.getValue() instanceof  Collection){
            Collection cl = (Collection) filter.getValue();
            if(cl.isEmpty()){
                filter.__setProperty("1");
                filter.__setCP("not in".equalsIgnoreCase(filter.getCP()) ? "=" : "!=");
                filter.__setValue(1);
            }
        }
    }

    /**
     * 按类型重置过滤器 其他类型修改cp为is null
     * @param filter filter
     * @param typeName 类型名称
     * @throws NoSuchFieldException 没有这个字段异常
     * @throws IllegalAccessException 非法存取异常
     */
    private void resetFilterByType(QFilter filter, String typeName) throws NoSuchFieldException, IllegalAccessException {
        // The type name comes from the property's Java type. Strings use the text operator,
        // integer, long and BigDecimal use the decimal operator, and anything else becomes "is
        // null".
        if("java.lang.String".equals(typeName)){
            HRQFilterHelper.resetCustomFilterCp(filter,HRQFilterHelper.getTextCustomCp(filter.getCP()));
        }
        else if("java.lang.Integer".equals(typeName) || "java.lang.Long".equals(typeName)
                || "java.math.BigDecimal".equals(typeName)){
            HRQFilterHelper.resetCustomFilterCp(filter,HRQFilterHelper.getDecimalCustomCp(filter.getCP()));
        }
        else{//其他类型 直接修改成is null的条件
            filter.__setCP("is null");
        }
    }
}
