/*
 * Rewrites one QFilter condition in place against the metadata of a QueryEntityType before the
 * query runs. apply first normalizes the operator, then lets QFilterUtilHR convert permission and
 * base-data conditions. It then works out whether the property belongs to the main entity or a
 * sub-entity, and resolves the DynamicProperty, adjusting the path for locale fields and the
 * values for Boolean fields. Last, processSpecialFilter rewrites empty-value, "not exists" and
 * empty-collection comparisons. queryEntityInfo is built once in the constructor and shared by
 * every call, and the QFilterUtilHR helpers may hand back a different filter instance, which is
 * the one returned.
 */
package kd.hr.hbp.business.service.query.util;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ILocaleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.config.ORMConfig;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.privacy.PrivacyCenterServiceHelper;
import kd.hr.hbp.business.service.query.ksql.QueryEntityInfo;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.query.vo.NestedBasicDataPropertyVO;

/**
 *
 * QFilterESTransFunction filter to es
 *
 */
@ExcludeFromJacocoGeneratedReport
public class QFilterESTransFunction implements Function<QFilter, QFilter> {
    private static final Log logger = LogFactory.getLog(QFilterESTransFunction.class);
    /**
     * Its entity name decides whether a leading path segment is stripped, and its sub-entity names
     * decide which entity owns a property.
     */
    private QueryEntityType queryEntity;
    private QueryEntityInfo queryEntityInfo;

    /**
     * queryEntity must be non-null, because its name is read at once to build the shared
     * QueryEntityInfo.
     */
    public QFilterESTransFunction(QueryEntityType queryEntity) {
        this.queryEntity = queryEntity;
        this.queryEntityInfo = new QueryEntityInfo(queryEntity.getName());
    }

    @Override
    public QFilter apply(QFilter filter) {
        // Runs before every other step, so later checks only ever see "like" and never "ftlike".
        if ("ftlike".equals(filter.getCP())) {
            filter.__setCP("like");
        }

        // 1!=1
        if (filter.toString().equalsIgnoreCase("1 != 1")) {
            return filter;
        }

        // 处理权限过滤器
        filter = QFilterUtilHR.changeBasicDataToSubEntityFilterEx(QFilterUtilHR.convertPermQFilterEx(filter, queryEntityInfo), queryEntity);
        String entityName = null;
        Boolean isMainEntity = false;
        // A null result means the property belongs to the main entity, and isMainEntity then tells
        // getNestedBasicDataPropertyVO how to split the path.
        entityName = QFilterUtilHR.getSubEntityName(filter.getProperty(), queryEntity);
        if (entityName == null) {
            entityName = queryEntity.getEntityName();
            isMainEntity = true;
        }

        // 如果是二级基础资料，先处理处理filter字段传输的问题
        NestedBasicDataPropertyVO vo = QFilterUtilHR.changeSecondLvBDToFirstLvBDByFilterEx(filter.getProperty(), filter, queryEntityInfo);

        // 查找该字段属性
        if (vo == null) {
            // Reached only when the path is not second-level base data, so the property is
            // resolved directly from entity metadata.
            vo = getNestedBasicDataPropertyVO(filter, entityName, isMainEntity);
        }

        // 特殊处理
        try {
            // Errors thrown here, such as reflection failures, are only logged, so the filter is
            // returned with whatever changes were made before the failure.
            processSpecialFilter(vo.filter, vo.dataEntityProperty);
        } catch (Exception er) {
            logger.error(er);
        }

        return vo.filter;
    }

    /*
     * 根据字段名，查找属性vo
     */
    private NestedBasicDataPropertyVO getNestedBasicDataPropertyVO(QFilter filter, String entityName, Boolean isMainEntity) {
        // Resolves the dotted path to a property on the owning entity, mutates the filter's path
        // or values to match its type, and recurses after privacy rewriting.
        NestedBasicDataPropertyVO vo = new NestedBasicDataPropertyVO();

        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityName);
        vo.mainEntityType = dataEntityType;

        // 取出property，属性名(支持bizapp.id)
        String propertyname = null;
        // For example, "bizapp.id" splits into ["bizapp", "id"].
        String[] nameKeys = filter.getProperty().split("\\.");
        if (isMainEntity) {
            String mainEntityName = queryEntity.getEntityName();
            // For the main entity, a leading entity-name segment is skipped: with entity "x",
            // "x.name" looks up "name", while "name.id" looks up "name".
            if (nameKeys[0].equalsIgnoreCase(mainEntityName)) {
                propertyname = nameKeys[1];
            } else {
                propertyname = nameKeys[0];
            }
        } else {
            // 特殊处理 bd.importer!=null --> bd.importer.id!=null
            if (nameKeys.length < 2 && filter.getCP().equals("=") && filter.getValue() instanceof QEmptyValue) {
                propertyname = "id";
                filter.__setProperty(filter.getProperty() + ".id");
            } else {
                propertyname = nameKeys[1];
            }
        }

        // 1. 取得该属性property
        DynamicProperty dynamicProperty = dataEntityType.getProperty(propertyname);

        // 多语种属性的值处理
        if (dynamicProperty == null) {
            // An unknown property aborts the whole conversion with a KDBizException naming the
            // query entity.
            throw new KDBizException(queryEntity.getName() + " not exists property:" + propertyname);
        } else if (dynamicProperty instanceof ILocaleProperty) {
            // Locale properties are filtered on their language subfield: "name" becomes
            // "name_l.<lang>", using the enum name of the current request language.
            String langStr = RequestContext.get().getLang().name();
            filter.__setProperty(filter.getProperty() + "_l" + "." + langStr);
        } else if (dynamicProperty instanceof BooleanProp) {
            // Boolean values arrive as a list of strings or a single string; only "1" maps to true,
            // so ["1", "0"] becomes [true, false]. Boolean values are kept as they are.
            if (filter.getValue() instanceof List) {
                List<String> values = (List<String>)filter.getValue();
                List<Boolean> bolVals = new ArrayList<>(values.size());
                for(String val : values) {
                    bolVals.add(val.equals("1"));
                }
                filter.__setValue(bolVals);
            } else if (filter.getValue() instanceof String) {
                filter.__setValue("1".equals(filter.getValue()));
            }
        }

        // The filter is stored before the privacy check, because handlePrivacyProperty may rewrite
        // it in place before the recursive lookup.
        vo.setFilter(filter);

        // 2. 是否为需要特殊处理的属性
        if (ORMConfig.PRIVACY_ENABLE.getBoolean() && PrivacyCenterServiceHelper.isEncryptField(dynamicProperty)) {
            // 是，处理privacy字段
            QFilterUtilHR.handlePrivacyProperty(dynamicProperty, filter, this.queryEntityInfo, propertyname);
            // 再次调用 找到对应得 dynamicProperty
            return getNestedBasicDataPropertyVO(filter, entityName, isMainEntity);
        }

        // Reached only when privacy is off or the property is not an encrypted field; encrypted
        // fields are rewritten and resolved again by the recursive call.
        vo.dataEntityProperty = dynamicProperty;
        vo.filter = filter;
        return vo;
    }

    /*
     * 特殊filter处理
     */
    private void processSpecialFilter(QFilter filter, IDataEntityProperty property) throws NoSuchFieldException, SecurityException,
        IllegalArgumentException, IllegalAccessException {
        // 特殊处理 not exists (1=1) -> =0
        if (filter.getCP().equalsIgnoreCase("not exists") && filter.getValue().toString().equalsIgnoreCase("1 = 1")) {
            // "not exists (1 = 1)" becomes "= 0", and the early return keeps the empty-value rules
            // below from touching it.
            filter.__setCP("=");
            filter.__setValue(0L);
            return;
        }

        // 如果是ID的QEmptyValue，
        // 按基础资料引用ID的类型转换空值判断，否则转为 is null
        String[] nameKeys = filter.getProperty().split("\\.");
        // Paths ending in "id" rewrite any operator with an empty value. For base data the rewrite
        // follows the reference id type: LongProp gets hrEmptyDecimal, VarcharProp gets
        // hrEmptyText, and anything else gets "is null".
        if (nameKeys[nameKeys.length - 1].equalsIgnoreCase("id")) {
            if (null != filter.getValue() && filter.getValue() instanceof QEmptyValue) {
                if (property instanceof BasedataProp) {
                    IDataEntityProperty refIdProp = ((BasedataProp)property).getRefIdProp();
                    if (refIdProp instanceof LongProp) {
                        resetFilter(filter, QFilterUtilHR.hrEmptyDecimal);
                    } else if (refIdProp instanceof VarcharProp) {
                        resetFilter(filter, QFilterUtilHR.hrEmptyText);
                    } else {
                        filter.__setCP("is null");
                    }
                } else {
                    filter.__setCP("is null");
                }
            }
        } else {
            // Other fields are rewritten only for "=" with an empty value: decimals get
            // hrEmptyDecimal, text gets hrEmptyFieldText, and all other types get "is null".
            if (filter.getCP().equals("=") && filter.getValue() instanceof QEmptyValue) {
                if (property instanceof DecimalProp) {
                    resetFilter(filter, QFilterUtilHR.hrEmptyDecimal);
                } else if (property instanceof TextProp) {
                    resetFilter(filter, QFilterUtilHR.hrEmptyFieldText);
                } else {
                    filter.__setCP("is null");
                }
            }
        }

        // in 且值为空，转为is null
        if (filter.getCP().equalsIgnoreCase("in") && filter.getValue() == null) {
            // An "in" with no value at all is treated as a null check.
            filter.__setCP("is null");
        }

        // 集合为空（not in 除外），就转为is null
        if (filter.getValue() != null && filter.getValue() instanceof Collection) {
            // An empty collection value turns the operator into "is null", so "in []" becomes "is
            // null" while the empty list stays as the value. "not in []" is kept: the ES query
            // renders it as must_not of an empty terms query, which excludes nothing.
            Collection cl = (Collection)filter.getValue();
            if (cl.isEmpty() && !"not in".equalsIgnoreCase(filter.getCP())) {
                filter.__setCP("is null");
            }
        }
    }

    /**
     * Writes the private "cp" field directly through reflection instead of __setCP, so the given
     * string becomes the operator. getDeclaredField looks only at the filter's own runtime class.
     */
    public static void resetFilter(QFilter filter, String cp) throws NoSuchFieldException, IllegalAccessException {
        Field field = filter.getClass().getDeclaredField("cp");
        field.setAccessible(true);
        field.set(filter, cp);
    }
}
