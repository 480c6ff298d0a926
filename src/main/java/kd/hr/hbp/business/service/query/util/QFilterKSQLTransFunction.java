/*
 * Translates one QFilter so that its property names a physical column, as "<table alias>.<column
 * alias>", for a KSQL query. apply normalizes the operator, applies permission conversion, finds
 * the owning entity, and resolves the property through getNestedBasicDataPropertyVO. It then
 * builds the table name from the entity alias plus a "_L" or table-group suffix, registers that
 * table with ksqlConfig, and reads the SQL alias from ksqlConfig's alias map. processSpecialFilter
 * rewrites empty-value and empty-collection comparisons while the filter still holds its logical
 * path, and only after that is the property overwritten with the column reference. ksqlConfig is
 * shared and gains one unignored table per converted filter.
 */
package kd.hr.hbp.business.service.query.util;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Map;
import java.util.function.Function;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ILocaleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.config.ORMConfig;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.privacy.PrivacyCenterServiceHelper;
import kd.hr.hbp.business.service.query.ksql.IKsqlConfig;
import kd.hr.hbp.business.service.query.ksql.QueryEntityInfo;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.query.vo.NestedBasicDataPropertyVO;
import kd.hr.hbp.common.util.HRStringUtils;

public class QFilterKSQLTransFunction implements Function<QFilter, QFilter> {
    private static final Log logger = LogFactory.getLog(QFilterKSQLTransFunction.class);

    /**
     * Supplies the edit and query entity numbers and the sub-entity lookups used to split property
     * paths.
     */
    private QueryEntityInfo queryEntityInfo;

    /**
     * Collects the tables the query must keep and supplies the per-entity table alias maps.
     */
    private IKsqlConfig ksqlConfig;

    public QFilterKSQLTransFunction(QueryEntityInfo queryEntityInfo, IKsqlConfig ksqlConfig) {
        this.queryEntityInfo = queryEntityInfo;
        this.ksqlConfig = ksqlConfig;
    }

    @Override
    public QFilter apply(QFilter filter) {
        if ("ftlike".equals(filter.getCP())) {
            filter.__setCP("like");
        }
        // 1!=1
        if (filter.toString().equalsIgnoreCase("1 != 1")) {
            return filter;
        }
        // not in 空集合不排除任何行，改成 1 = 1
        if ("not in".equalsIgnoreCase(filter.getCP()) && filter.getValue() instanceof Collection
            && ((Collection) filter.getValue()).isEmpty()) {
            filter.__setProperty("1");
            filter.__setCP("=");
            filter.__setValue(1);
        }
        // 当是1=1的时候不转化
        if (filter.getProperty().equals("1")) {
            if ("1".equals(filter.getValue().toString())) {
                return filter;
            }
        }

        QFilterUtilHR.convertPermQFilterEx(filter, queryEntityInfo);
        String entityName = null;
        Boolean isMainEntity = false;
        // Unlike the query-entity variant, the main entity is the edit entity number from
        // queryEntityInfo.
        entityName = QFilterUtilHR.getSubEntityName(filter.getProperty(), queryEntityInfo);
        if (entityName == null) {
            entityName = queryEntityInfo.getEditEntityNum();
            isMainEntity = true;
        }
        // 如果是二级基础资料，先处理处理filter字段传输的问题
        NestedBasicDataPropertyVO vo = QFilterUtilHR.changeSecondLvBDToFirstLvBDByFilterEx(filter.getProperty(), filter, queryEntityInfo);

        // 查找该字段属性
        if (vo == null) {
            vo = getNestedBasicDataPropertyVO(filter, entityName, isMainEntity);
        }

        StringBuilder whereSql = new StringBuilder();
        //查询语句替换
        //首先是表名别名
        String tableName = vo.mainEntityType.getAlias();

        if (vo.mutileLang) {
            tableName += "_L";
        } else {
            String tableGroup = vo.dataEntityProperty.getTableGroup();
            if (HRStringUtils.isNotEmpty(tableGroup)) {
                tableName += ("_" + tableGroup);
            }
        }

        //然后是字段别名
        String entityAlias = QueryFieldUtil.getFieldEntityAlias(filter.getProperty(), queryEntityInfo);
        // Marks the table as used so the query keeps its join to it.
        ksqlConfig.addUnIgnoreTable(tableName);
        //拼接别名和字段名
        String aliasName = (String) ((Map) ksqlConfig.getTableAliasMap(queryEntityInfo.getQueryEntityNum())
                .get(entityAlias)).get(tableName);
        // The SQL alias is looked up by query entity number, then by the field's entity alias,
        // then by table name.
        whereSql.append(aliasName);
        // Multi-select base-data values live in an entry, so the column used is the primary key
        // alias of the property's parent entry, found through FilterField on the VO's entity, or
        // on the main type when no entity name is set.
        if (vo.dataEntityProperty instanceof MulBasedataProp) {
            MainEntityType dataEntityType = null;
            if (HRStringUtils.isEmpty(vo.getEntityName())) {
                dataEntityType = vo.getMainEntityType();
            } else {
                dataEntityType = EntityMetadataCache.getDataEntityType(vo.getEntityName());
            }
            FilterField ff = FilterField.create(dataEntityType, vo.dataEntityProperty.getName());
            String entryPKAlias = ff.getFieldProp().getParent().getPrimaryKey().getAlias();
            whereSql.append(".").append(entryPKAlias);
        } else {
            // Plain properties use their own column alias.
            whereSql.append(".").append(vo.dataEntityProperty.getAlias());
        }
        // 特殊处理
        try {
            // Must run before the property is replaced, because it reads the last dotted segment,
            // such as "id".
            processSpecialFilter(vo.filter, vo.dataEntityProperty);
        } catch (Exception er) {
            logger.error(er);
        }
        // The logical path is replaced by the column reference only at the end.
        vo.filter.__setProperty(whereSql.toString());
        return vo.filter;
    }

    /*
     * 根据字段名，查找属性vo
     */
    @ExcludeFromJacocoGeneratedReport
    private NestedBasicDataPropertyVO getNestedBasicDataPropertyVO(QFilter filter, String entityName, Boolean isMainEntity) {
        // Resolves the dotted path to a property on the owning entity, flags locale fields, and
        // recurses after privacy rewriting.
        NestedBasicDataPropertyVO vo = new NestedBasicDataPropertyVO();

        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityName);
        vo.mainEntityType = dataEntityType;

        // 取出property，属性名(支持bizapp.id)
        String propertyname = null;
        String[] nameKeys = filter.getProperty().split("\\.");
        if (isMainEntity) {
            String mainEntityName = queryEntityInfo.getEditEntityNum();
            if (nameKeys[0].equalsIgnoreCase(mainEntityName)) {
                propertyname = nameKeys[1];
            } else {
                propertyname = nameKeys[0];
            }
        } else {
            // 特殊处理 bd.importer!=null --> bd.importer.id!=null
            if (nameKeys.length < 2 && filter.getCP().equals("=") && filter.getValue() instanceof QEmptyValue) {
                // A bare sub-entity path compared by "=" to an empty value is widened to
                // "<path>.id" and resolved as the "id" property.
                propertyname = "id";
                filter.__setProperty(filter.getProperty() + ".id");
            } else {
                if (nameKeys.length < 2) {
                    // Logs the whole filter when a sub-entity path has only one segment.
                    logger.error("QFilterKSQLTransFunction ERROR:{},", filter);
                }
                propertyname = nameKeys[1];
            }
        }

        // 1. 取得该属性property
        DynamicProperty dynamicProperty = dataEntityType.getProperty(propertyname);

        if (dynamicProperty == null) {
            // Logs the entity, property and full filter before aborting, to give the exception
            // context.
            logger.info("QFilterKSQLTransFunction.apply entitynum:{}, propertyname:{}, qfilter:{}", queryEntityInfo.getQueryEntityNum(),
                propertyname, filter.toString());
            throw new KDBizException(queryEntityInfo.getQueryEntityNum() + " not exists property:" + propertyname);
        }

        // 多语言属性，使用多语言表
        if (dynamicProperty instanceof ILocaleProperty) {
            // Only the flag is set; apply uses it to switch to the "_L" table rather than changing
            // the path.
            vo.mutileLang = true;
        }

        // 2. 是否为需要特殊处理的属性
        if (ORMConfig.PRIVACY_ENABLE.getBoolean() && PrivacyCenterServiceHelper.isEncryptField(dynamicProperty)) {
            // 是，处理privacy字段
            QFilterUtilHR.handlePrivacyProperty(dynamicProperty, filter, this.queryEntityInfo, propertyname);
            // 再次调用 找到对应得 dynamicProperty
            return getNestedBasicDataPropertyVO(filter, entityName, isMainEntity);
        }

        // Reached only when privacy is off or the field is not encrypted; encrypted fields are
        // rewritten and resolved again by the recursive call.
        vo.dataEntityProperty = dynamicProperty;
        vo.filter = filter;
        return vo;
    }

    /*
     * 特殊filter处理
     */
    @ExcludeFromJacocoGeneratedReport
    private void processSpecialFilter(QFilter filter, IDataEntityProperty property) throws NoSuchFieldException, SecurityException,
        IllegalArgumentException, IllegalAccessException {
        // 特殊处理 not exists (1=1) -> =0
        if (filter.getCP().equalsIgnoreCase("not exists") && filter.getValue().toString().equalsIgnoreCase("1 = 1")) {
            // "not exists (1 = 1)" becomes "= 0", and the early return skips the empty-value
            // rules.
            filter.__setCP("=");
            filter.__setValue(0L);
            return;
        }

        // 如果是QEmptyValue，按属性类型转换空值判断
        String[] nameKeys = filter.getProperty().split("\\.");

        // Every empty value is rewritten, whatever its operator; the property's Java type name is
        // the fallback for types not matched by class.
        if (filter.getValue() instanceof QEmptyValue) {
            String typeName = property.getPropertyType().getTypeName();
            // QEmptyValue只分2类：null和字符串空值，转换成is null 或者等于空字符串
            if (nameKeys[nameKeys.length - 1].equalsIgnoreCase("id") && (property instanceof BasedataProp)) {
                IDataEntityProperty refIdProp = ((BasedataProp)property).getRefIdProp();
                if (refIdProp instanceof LongProp) {
                    resetDecimalFilter(filter);
                } else if (refIdProp instanceof VarcharProp) {
                    resetVarcharFilter(filter);
                } else {
                    resetFilterByType(filter, typeName);
                }
            } else if (property instanceof DecimalProp || property instanceof LongProp) {
                // Both Decimal and Long properties use the decimal empty marker, and Text and
                // Varchar use the text marker.
                resetDecimalFilter(filter);
            } else if (property instanceof TextProp || property instanceof VarcharProp) {
                resetVarcharFilter(filter);
            } else {
                resetFilterByType(filter, typeName);
            }

        }

        // in 且值为空，转为is null
        if (filter.getCP().equalsIgnoreCase("in") && filter.getValue() == null) {
            // An "in" with no value at all becomes a null check.
            filter.__setCP("is null");
        }

        // 集合为空，就转为is null
        if (filter.getValue() != null && filter.getValue() instanceof Collection) {
            // An empty collection value turns the operator into "is null", while the empty
            // collection itself is kept.
            Collection cl = (Collection)filter.getValue();
            if (cl.isEmpty()) {
                filter.__setCP("is null");
            }
        }
    }

    /**
     * Maps the Java type name: "java.lang.String" gets the text marker, and Integer, Long and
     * BigDecimal get the decimal marker. Any other type, for example "java.util.Date", gets "is
     * null".
     */
    private void resetFilterByType(QFilter filter, String typeName) throws NoSuchFieldException, IllegalAccessException {
        if ("java.lang.String".equals(typeName)) {
            resetVarcharFilter(filter);
        } else if ("java.lang.Integer".equals(typeName) || "java.lang.Long".equals(typeName)
            || "java.math.BigDecimal".equals(typeName)) {
            resetDecimalFilter(filter);
        } else {
            filter.__setCP("is null");
        }
    }

    @ExcludeFromJacocoGeneratedReport
    private void resetVarcharFilter(QFilter filter) throws NoSuchFieldException, IllegalAccessException {
        // Writes the private "cp" field through reflection, so hrEmptyText becomes the operator;
        // this fails if the runtime class does not itself declare "cp".
        Field field = filter.getClass().getDeclaredField("cp");
        field.setAccessible(true);
        field.set(filter, QFilterUtilHR.hrEmptyText);
    }

    @ExcludeFromJacocoGeneratedReport
    private void resetDecimalFilter(QFilter filter) throws NoSuchFieldException, IllegalAccessException {
        // Same reflective write as resetVarcharFilter, but stores hrEmptyDecimal as the operator.
        Field field = filter.getClass().getDeclaredField("cp");
        field.setAccessible(true);
        field.set(filter, QFilterUtilHR.hrEmptyDecimal);
    }

}
