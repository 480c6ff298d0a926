/*
 * Builds field-selection trees and a cloud-app-entity catalogue for defining queries over
 * entities. getEntityAllFields turns each joined entity's metadata into a FieldTreeNode tree. The
 * main entity's fields come first, then entry nodes, then sub-entry nodes placed under their
 * entries. Base-data fields expand into their referenced properties, up to three base-data levels
 * deep. Saved QueryFieldCommonBo records, matched by field alias, rename, select and may lock
 * matching nodes. The flags setComplexType and concatFieldDisplayName, and the baseDataMap cache,
 * are shared by every tree one instance builds, so set the flags before building;
 * getDataSourceTree builds the catalogue that getAllEntities and getAllEntitiesForVirtual flatten
 * into entity ids.
 */
package kd.hr.hbp.business.service.labelandreport;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.PictureProp;
import kd.bos.ext.hr.metadata.prop.QueryProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.complexobj.FieldComplexType;
import kd.hr.hbp.common.model.complexobj.labelandreport.DataSourceAppBo;
import kd.hr.hbp.common.model.complexobj.labelandreport.DataSourceCloudBo;
import kd.hr.hbp.common.model.complexobj.labelandreport.DataSourceEntityBo;
import kd.hr.hbp.common.model.complexobj.labelandreport.EntityRelationCommonBo;
import kd.hr.hbp.common.model.complexobj.labelandreport.FieldTreeNode;
import kd.hr.hbp.common.model.complexobj.labelandreport.JoinEntityCommonBo;
import kd.hr.hbp.common.model.complexobj.labelandreport.QueryFieldCommonBo;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;

import org.apache.commons.collections.CollectionUtils;

public class FieldDefineService {

    private static final Log LOGGER = LogFactory.getLog(FieldDefineService.class);
    /**
     * Entity numbers and field paths used only by getDataSourceTree for its cloud, app and
     * entity-object queries.
     */
    private static final String HBSS_CLOUD = "hbss_cloud";
    private static final String CLOUD_ID = "cloud.id";
    private static final String CLOUD_NAME = "cloud.name";
    private static final String BOS_DEVPORTAL_BIZAPP = "bos_devportal_bizapp";
    private static final String BOS_ENTITYOBJECT = "bos_entityobject";

    private static final String BIZCLOUD_ID = "bizcloud.id";
    private static final String BIZAPPID_ID = "bizappid.id";

    /**
     * Passed to AnalyseObjectUtil.getFieldComplexType on every call and kept for the life of this
     * instance, so whatever it collects is shared by all trees built with one service object.
     */
    private final Map<String, String> baseDataMap = Maps.newHashMapWithExpectedSize(16);
    /**
     * 标志位，决定是否添加字段类型
     */
    private boolean setComplexType = true;

    /**
     * 标志位，决定是否添加关联人员数据源
     */
    @Deprecated
    private boolean showHRPersonQuery = false;

    /**
     * 标志位，决定是否组合字段显示名(分解表达式为单个字段后是否把父字段和父字段显示名称带上),默认带上
     */
    private boolean concatFieldDisplayName = true;

    /**
     * 获取所有的树形实体
     *
     * @param joinEntities
     * @return
     */
    public List<FieldTreeNode> getEntityAllFields(List<? extends JoinEntityCommonBo> joinEntities, List<? extends QueryFieldCommonBo> queryFields) {

        // Delegates with locking off and no referenced-alias set, so fieldIsLock always returns
        // false and no node is disabled.
        return getEntityAllFields(joinEntities, queryFields, false);
    }

    /**
     * Builds one root per joined entity in input order. Only a join whose type is exactly "main"
     * is treated as the main entity, which changes how AnalyseObjectUtil forms paths and aliases.
     * replaceTitle runs after the tree is complete because it rewrites entity names on every
     * descendant.
     */
    public List<FieldTreeNode> getEntityAllFields(List<? extends JoinEntityCommonBo> joinEntities, List<? extends QueryFieldCommonBo> queryFields, boolean lockSelectedField) {
        List<FieldTreeNode> fieldTreeNodeList = Lists.newArrayListWithCapacity(10);
        for (JoinEntityCommonBo joinEntity : joinEntities) {
            boolean isMainEntity = HRStringUtils.equals(joinEntity.getType(), "main");
            FieldTreeNode entityFiledBo = getEntityFiledBo(joinEntity.getEntityNumber(), joinEntity.getEntityAlias(), isMainEntity, queryFields, lockSelectedField, null);
            replaceTitle(joinEntity, entityFiledBo);
            fieldTreeNodeList.add(entityFiledBo);
        }
        return fieldTreeNodeList;
    }

    /**
     * 获取所有的树形实体
     *
     * @param joinEntities
     * @return
     */
    public List<FieldTreeNode> getEntityAllFields(List<JoinEntityCommonBo> joinEntities, List<QueryFieldCommonBo> queryFields, Set<String> refByReportFieldAliasList) {
        // Same flow as the overload above, but a saved field is locked only when its alias or HR
        // filter parameter appears in refByReportFieldAliasList.
        List<FieldTreeNode> fieldTreeNodeList = Lists.newArrayListWithCapacity(10);
        for (JoinEntityCommonBo joinEntity : joinEntities) {
            boolean isMainEntity = HRStringUtils.equals(joinEntity.getType(), "main");
            FieldTreeNode entityFiledBo = getEntityFiledBo(joinEntity.getEntityNumber(), joinEntity.getEntityAlias(), isMainEntity, queryFields, false, refByReportFieldAliasList);
            replaceTitle(joinEntity, entityFiledBo);
            fieldTreeNodeList.add(entityFiledBo);
        }

        return fieldTreeNodeList;
    }

    /**
     * 获取key为实体编码的实体节点树
     *
     * @param entityNum
     * @param entityAlias
     * @param isMainEntity
     * @return
     */
    public FieldTreeNode getEntityFiledBo(String entityNum, String entityAlias, boolean isMainEntity, List<QueryFieldCommonBo> queryFields) {
        // Builds a tree with no locking at all: lockSelectedField is false and there is no
        // referenced-alias set.
        return getEntityFiledBo(entityNum, entityAlias, isMainEntity, queryFields, false, null);
    }

    /**
     * 获取key为实体编码的实体节点树
     *
     * @param entityNum
     * @param entityAlias
     * @param isMainEntity
     * @param queryFields
     * @param lockSelectedField
     * @param refByReportFieldAliasList
     * @return
     */
    public FieldTreeNode getEntityFiledBo(String entityNum, String entityAlias, boolean isMainEntity, List<? extends QueryFieldCommonBo> queryFields, boolean lockSelectedField, Set<String> refByReportFieldAliasList) {
        // Saved fields are indexed by alias so each metadata property can find its saved state.
        // Collectors.toMap throws IllegalStateException if two saved fields share an alias. With
        // null or empty input the map stays empty, and no node gets a saved name, selection or
        // lock.
        Map<String, QueryFieldCommonBo> fieldMap = Collections.emptyMap();
        if (queryFields != null && !queryFields.isEmpty()) {
            fieldMap = queryFields.stream().collect(Collectors.toMap(QueryFieldCommonBo::getFieldAlias, field -> field));
        }
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNum);
        String entityName = dataEntityType.getDisplayName().getLocaleValue();
        // Only the part after the first separator is used. If present, it becomes a suffix
        // appended to entityName for every field node and is stored separately on the root, whose
        // display name stays unsuffixed. For example, an alias with suffix "2" on entity "Order"
        // gives the entity name "Order2".
        String[] split = entityAlias.split("\u03b4");
        String suffix = "";
        if (split.length > 1) {
            suffix = split[1];
            entityName += suffix;
        }
        FieldTreeNode fieldTreeNode = new FieldTreeNode(dataEntityType.getDisplayName(), suffix, entityAlias, false, false);
        Map<String, EntityType> allEntities = dataEntityType.getAllEntities();
        EntityType mainEntityType = allEntities.get(entityNum);

        // Fields owned directly by the main entity are collected first, so they come before the
        // entry nodes among the root's children.
        collectPropBo(mainEntityType, fieldTreeNode.getChildren(), entityName, entityNum,
                entityAlias, isMainEntity, fieldMap, lockSelectedField, refByReportFieldAliasList, false, false, null);
        // Entry nodes keyed by entry name so the second pass can find a sub-entry's parent;
        // putIfAbsent keeps the first node if a name repeats.
        Map<String, FieldTreeNode> entryProps = Maps.newHashMapWithExpectedSize(16);
        // First pass: top-level entries only (EntryType but not SubEntryType) with a non-empty
        // alias. Each becomes a node numbered entityAlias@entryName that holds that entry's
        // fields; alias "t" and entry "detail" give "t@detail".
        for (Map.Entry<String, EntityType> entityTypeEntry : allEntities.entrySet()) {
            EntityType entityType = entityTypeEntry.getValue();
            if (HRStringUtils.isNotEmpty(entityType.getAlias())) {
                if (entityType instanceof EntryType && !(entityType instanceof SubEntryType)) {
                    FieldTreeNode entryBo = new FieldTreeNode(entityType.getDisplayName(), "", entityAlias + "@" + entityType.getName(), true, false);
                    entryBo.setEntityNumber(entityNum);
                    entryBo.setEntityName(entityName);
                    collectPropBo(entityType, entryBo.getChildren(), entityName, entityNum, entityAlias, isMainEntity, fieldMap, lockSelectedField, refByReportFieldAliasList, true, false, entryBo.getNumber());
                    entryProps.putIfAbsent(entityType.getName(), entryBo);
                    fieldTreeNode.getChildren().add(entryBo);
                }
            }
        }
        // A separate second pass is needed because allEntities has no guaranteed order. Every
        // entry node must already be in entryProps before a sub-entry looks up its parent entry by
        // name.
        for (Map.Entry<String, EntityType> entityTypeEntry : allEntities.entrySet()) {
            EntityType entityType = entityTypeEntry.getValue();
            if (HRStringUtils.isNotEmpty(entityType.getAlias()) && entityType instanceof SubEntryType) {
                IDataEntityType parent = entityType.getParent();
                FieldTreeNode parentBo = entryProps.get(parent.getName());
                FieldTreeNode subEntryBo = new FieldTreeNode(entityType.getDisplayName(), "", entityAlias + "@" + entityType.getName(), false, true);
                subEntryBo.setEntityNumber(entityNum);
                subEntryBo.setEntityName(entityName);
                collectPropBo(entityType, subEntryBo.getChildren(), entityName, entityNum, entityAlias, isMainEntity, fieldMap, lockSelectedField, refByReportFieldAliasList, false, true, subEntryBo.getNumber());
                parentBo.getChildren().add(subEntryBo);
            }
        }
        return fieldTreeNode;
    }

    /**
     * Decides whether a node matching a saved field is disabled. With no saved field it never
     * locks. lockSelectedField locks every saved field. Otherwise a field locks only if its alias
     * or HR filter parameter is in the set, and a null set locks nothing.
     */
    private boolean fieldIsLock(QueryFieldCommonBo field, boolean lockSelectedField, Set<String> refByReportFieldAliasList) {
        if (field == null) {
            return false;
        }

        if (lockSelectedField) {
            return true;
        }

        return refByReportFieldAliasList != null && (refByReportFieldAliasList.contains(field.getFieldAlias()) || refByReportFieldAliasList.contains(field.getHRFilterParam()));
    }

    /**
     * 收集实体类型下的字段节点
     *
     * @param entityType
     * @param children
     * @param entityName
     * @param entityNum
     * @param entityAlias
     * @param isMainEntity
     * @param fieldMap
     * @param lockSelectedField
     * @param refByReportFieldAliasList
     * @param isEntryField
     * @param isSubEntryField
     * @param entryAlias
     */
    private void collectPropBo(EntityType entityType, List<FieldTreeNode> children, String entityName, String entityNum, String entityAlias, boolean isMainEntity, Map<String, QueryFieldCommonBo> fieldMap, boolean lockSelectedField, Set<String> refByReportFieldAliasList, Boolean isEntryField, Boolean isSubEntryField, String entryAlias) {
        // Walks the entity's own fields. Each property that is kept yields exactly one child,
        // which for a base-data field is a whole subtree.
        for (Map.Entry<String, IDataEntityProperty> propertyEntry : entityType.getFields().entrySet()) {
            IDataEntityProperty property = propertyEntry.getValue();
            // 跳过多选基础资料字段
            if (property instanceof MulBasedataProp) {
                continue;
            }

            if (HRStringUtils.isEmpty(property.getAlias())) {
                continue;
            }
            // The path is built from the entity number and the alias from the join alias. Saved
            // fields in fieldMap are matched by this alias, not by the path.
            String fieldPath = AnalyseObjectUtil.getFiledPath(entityNum, isMainEntity, property);
            String fieldAlias = AnalyseObjectUtil.getFiledPath(entityAlias, isMainEntity, property);
            // baseDataLayer starts at 0 here; getPropBo adds one each time it enters a base-data
            // field.
            FieldTreeNode propBo = getPropBo(entityName, entityNum, fieldAlias, fieldPath, property, fieldMap, lockSelectedField, refByReportFieldAliasList, null, isEntryField, isSubEntryField, entryAlias, 0);
            children.add(propBo);
        }
    }

    private FieldTreeNode getPropBo(String entityName, String entityNum, String fieldAlias, String fieldPath, IDataEntityProperty property, Map<String, QueryFieldCommonBo> fieldMap, boolean lockSelectedField, Set<String> refByReportFieldAliasList, LocaleString parentName, Boolean isEntryField, Boolean isSubEntryField, String entryAlias, int baseDataLayer) {
        FieldTreeNode propBo;
        // Single base-data fields are expanded by getBaseDataPropBo; a FlexProp is excluded even
        // though it is a BasedataProp. Everything else becomes a leaf. Because of the
        // pre-increment, a top-level base-data field is layer 1, its base-data sub-field layer 2,
        // and the next one layer 3, where expansion stops.
        if (property instanceof BasedataProp && !(property instanceof FlexProp)) {
            propBo = getBaseDataPropBo(entityName, entityNum, fieldAlias, fieldPath, (BasedataProp) property, fieldMap, lockSelectedField, refByReportFieldAliasList, parentName, isEntryField, isSubEntryField, entryAlias, ++baseDataLayer);
        } else {
            String valueType = AnalyseObjectUtil.getFieldValueType(property);
            LocaleString displayName = property.getDisplayName();
            displayName = concatFieldDisplayName(parentName, displayName);
            propBo = new FieldTreeNode(entityName, entityNum, displayName, property.getName(), fieldAlias, fieldPath, valueType, isEntryField, isSubEntryField, entryAlias);
            // Leaves always start as NORMAL. Under a base-data node, getBaseDataPropBo overwrites
            // this with a saved or computed complex type.
            propBo.setComplexType(FieldComplexType.NORMAL.getValue());
            QueryFieldCommonBo field = fieldMap.get(fieldAlias);
            if (field != null) {
                propBo.setName(field.getFieldName());
                // A saved field counts as selected unless its selected flag is explicitly false,
                // so records without the flag stay selected.
                propBo.setSelected(field.getSelectedField() == null || field.getSelectedField());
                // 是否锁定已选字段
                if (fieldIsLock(field, lockSelectedField, refByReportFieldAliasList)) {
                    propBo.setDisabled(true);
                }
            }
            if (property instanceof ComboProp) {
                // The enum entity is the owning entity. For a field on an entry, the entry's
                // parent is used, so entry combos get the main entity's name; other fields use
                // their direct parent.
                String enumEntityNum;
                if (property.getParent() instanceof EntryType) {
                    enumEntityNum = property.getParent().getParent().getName();
                } else {
                    enumEntityNum = property.getParent().getName();
                }
                propBo.setEnumEntityNum(enumEntityNum);
            }
            if (property instanceof PictureProp) {
                propBo.setLabelIgnore(true);
            }
            propBo.setControlProp(property.getClass().getName());
        }
        return propBo;
    }

    /**
     * 获取baseDataProp类型的数据
     *
     * @param entityName
     * @param entityNum
     * @param fieldAlias
     * @param fieldPath
     * @param property
     * @param fieldMap
     * @param lockSelectedField
     * @param refByReportFieldAliasList
     * @param parentName
     * @param isEntryField
     * @param isSubEntryField
     * @param entryAlias
     * @param baseDataLayer             基础数据的层级，为防止无限递归，计数器累计到第三层停止
     * @return
     */
    private FieldTreeNode getBaseDataPropBo(String entityName, String entityNum, String fieldAlias, String fieldPath,
                                            BasedataProp property, Map<String, QueryFieldCommonBo> fieldMap,
                                            boolean lockSelectedField, Set<String> refByReportFieldAliasList,
                                            LocaleString parentName, Boolean isEntryField, Boolean isSubEntryField,
                                            String entryAlias,
                                            int baseDataLayer) {
        // The base-data node stands for the reference's id sub-field: its number, alias and path
        // all gain ".id". Saved fields are looked up under that alias, so field alias "t.customer"
        // matches the saved alias "t.customer.id".
        String fieldNum = property.getName() + ".id";
        QueryFieldCommonBo field = fieldMap.get(fieldAlias + ".id");

        // 默认给到 id 字段
        String baseDataAlias = fieldAlias + ".id";
        String baseDataPath = fieldPath + ".id";
        String valueType = AnalyseObjectUtil.getFieldValueType(property);
        LocaleString displayName = property.getDisplayName();
        displayName = concatFieldDisplayName(parentName, displayName);
        FieldTreeNode propBo = new FieldTreeNode(entityName, entityNum, displayName, fieldNum, baseDataAlias, baseDataPath, valueType, isEntryField, isSubEntryField, entryAlias);
        if (field != null) {
            propBo.setName(field.getFieldName());
            propBo.setSelected(field.getSelectedField() == null || field.getSelectedField());
            // 是否锁定已选字段
            if (fieldIsLock(field, lockSelectedField, refByReportFieldAliasList)) {
                propBo.setDisabled(true);
            }
        }
        // 已保存的字段优先使用其复杂类型
        if (field != null && !HRStringUtils.isEmpty(field.getComplexType())) {
            propBo.setComplexType(field.getComplexType());
        } else {
            if (setComplexType) {
                propBo.setComplexType(AnalyseObjectUtil.getFieldComplexType(property, baseDataMap));
            } else {
                propBo.setComplexType(AnalyseObjectUtil.getFieldComplexTypeForNormal(property));
            }
        }
        // This may be replaced straight away by setHrpiBaseDataNum for certain query properties.
        propBo.setBaseDataNum(property.getBaseEntityId());
        setHrpiBaseDataNum(property, propBo);
        // The id type is "long" only when the referenced id property is a LongProp; every other id
        // type reports "string".
        String baseDataIdType = property.getRefIdProp() instanceof LongProp ? "long" : "string";
        propBo.setBaseDataIdType(baseDataIdType);
        propBo.setControlProp(property.getClass().getName());
        // Recursion guard: the third nested base-data level is returned without children, so a
        // chain of references cannot recurse without end.
        if (baseDataLayer == 3) {
            return propBo;
        }
        // Children come from the referenced entity's properties. The loop skips id, masterid,
        // multilanguagetext, names ending in _id, entry properties, multi-select base data and
        // properties without an alias.
        List<IDataEntityProperty> relProps = property.getComplexType().getProperties();
        List<FieldTreeNode> childrenProps = Lists.newArrayListWithCapacity(relProps.size());
        for (IDataEntityProperty relProp : relProps) {
            String propNum = relProp.getName();
            if (HRStringUtils.isEmpty(propNum)) {
                continue;
            }
            if (HRStringUtils.equals("id", propNum)
                    || HRStringUtils.equals("masterid", propNum)
                    || HRStringUtils.equals("multilanguagetext", propNum)
                    || propNum.endsWith("_id")
                    || relProp instanceof EntryProp) {
                continue;
            }
            // 跳过多选基础资料字段
            if (relProp instanceof MulBasedataProp) {
                continue;
            }
            if (HRStringUtils.isEmpty(relProp.getAlias())) {
                continue;
            }
            // Children extend the parent's original path and alias, not the ".id" forms;
            // "t.customer" plus "name" gives "t.customer.name".
            String relPropPath = fieldPath + "." + propNum;
            String relPropAlias = fieldAlias + "." + propNum;
            // The parent node's name is the display-name prefix: the saved field's name when one
            // matched, else the parent's concatenated display name. baseDataLayer is passed
            // unchanged; getPropBo raises it only for base-data children.
            FieldTreeNode refPropBo = getPropBo(entityName, entityNum, relPropAlias, relPropPath, relProp, fieldMap, lockSelectedField, refByReportFieldAliasList, propBo.getName(), isEntryField, isSubEntryField, entryAlias, baseDataLayer);
            if (relProp instanceof PictureProp) {
                refPropBo.setLabelIgnore(true);
            }
            // Non-base-data children take the parent reference's base entity number and id type,
            // and their complex type follows the same priority as the parent's. Base-data children
            // already set these themselves in the recursive call.
            if (!(relProp instanceof BasedataProp)) {
                QueryFieldCommonBo refQueryFieldBo = fieldMap.get(refPropBo.getFieldAlias());
                // 返回前端复杂类型，已保存的字段优先使用其复杂类型
                if (refQueryFieldBo != null && !HRStringUtils.isEmpty(refQueryFieldBo.getComplexType())) {
                    refPropBo.setComplexType(refQueryFieldBo.getComplexType());
                } else if (setComplexType) {
                    refPropBo.setComplexType(AnalyseObjectUtil.getFieldComplexType(relProp, baseDataMap));
                } else {
                    refPropBo.setComplexType(AnalyseObjectUtil.getFieldComplexTypeForNormal(relProp));
                }
                refPropBo.setBaseDataNum(property.getBaseEntityId());
                setHrpiBaseDataNum(property, refPropBo);
                baseDataIdType = property.getRefIdProp() instanceof LongProp ? "long" : "string";
                refPropBo.setBaseDataIdType(baseDataIdType);
                refPropBo.setControlProp(relProp.getClass().getName());
            }
            childrenProps.add(refPropBo);
        }
        propBo.setChildren(childrenProps);
        return propBo;
    }

    /**
     * Applies only to QueryProp. When the base entity number contains one of three fixed query
     * numbers, the node's base data number becomes the mapped entity number; any other value keeps
     * getBaseEntityId.
     */
    private void setHrpiBaseDataNum(BasedataProp property, FieldTreeNode propBo) {
        if (property instanceof QueryProp) {
            if (property.getBaseEntityId().contains("hrpi_employeenewf7query")) {
                propBo.setBaseDataNum("hrpi_employee");
            } else if (property.getBaseEntityId().contains("hrpi_assignmentf7query")) {
                propBo.setBaseDataNum("hrpi_assignment");
            } else if (property.getBaseEntityId().contains("hrpi_empposf7query")) {
                propBo.setBaseDataNum("hrpi_empposorgrel");
            }
        }
    }

    /**
     * @param parentName
     * @param displayName
     */
    private LocaleString concatFieldDisplayName(LocaleString parentName, LocaleString displayName) {
        // With concatenation off, the display name is returned untouched, even when it is null.
        if (!isConcatFieldDisplayName()) {
            return displayName;
        }
        // A missing name or missing current-locale value becomes the literal text "null", so this
        // branch never returns null.
        if (displayName == null || displayName.getLocaleValue() == null) {
            return new LocaleString("null");
        }
        // The parent is prefixed only when the current-locale name does not already start with it,
        // which avoids doubling across nested levels. Parent "Customer" and child "Name" give
        // "CustomerName" with no separator; "CustomerName" stays as it is. The edit is made on the
        // value HRObjectUtils.clone returns, not on the property's own LocaleString.
        if (parentName != null && !displayName.getLocaleValue().startsWith(parentName.getLocaleValue())) {
            displayName = (LocaleString) HRObjectUtils.clone(displayName);
            // The zh_CN value is always concatenated. The en and zh_TW values are joined only when
            // both parent and child have one, so a missing translation stays missing.
            displayName.setLocaleValue_zh_CN(parentName.getLocaleValue_zh_CN() + displayName.getLocaleValue_zh_CN());
            if (parentName.getLocaleValue_en() != null && displayName.getLocaleValue_en() != null) {
                displayName.setLocaleValue_en(parentName.getLocaleValue_en() + displayName.getLocaleValue_en());
            }
            if (parentName.getLocaleValue_zh_TW() != null && displayName.getLocaleValue_zh_TW() != null) {
                displayName.setLocaleValue_zh_TW(parentName.getLocaleValue_zh_TW() + displayName.getLocaleValue_zh_TW());
            }
        }
        return displayName;
    }

    /**
     * 获取全量云-应用-实体的接口
     *
     * @return
     */
    public List<DataSourceCloudBo> getDataSourceTree() {
        // The tree is built from three bulk queries (clouds, apps, entities) joined in memory; the
        // elapsed time and the JSON result go to the info log.
        long startTime = System.currentTimeMillis();
        HRBaseServiceHelper hrCloudServiceHelper = new HRBaseServiceHelper(FieldDefineService.HBSS_CLOUD);
        // All clouds are selected, ordered by index, and this order is the order of the returned
        // list.
        DynamicObject[] cloudDys = hrCloudServiceHelper.query(FieldDefineService.CLOUD_ID + "," + FieldDefineService.CLOUD_NAME, new QFilter[]{QFilter.of("1=1")}, "index asc");
        // 云id集合
        Set<String> cloudIds = Arrays.stream(cloudDys).map(cloudDy -> cloudDy.getString(FieldDefineService.CLOUD_ID)).collect(Collectors.toSet());

        // Apps of the listed clouds are loaded once, together with type and inheritpath. Type "0"
        // apps are grouped per cloud as originals. Every app that has a cloud id is grouped per
        // cloud as the pool searched for extensions.
        HRBaseServiceHelper hrCloudAppServiceHelper = new HRBaseServiceHelper(FieldDefineService.BOS_DEVPORTAL_BIZAPP);
        // 云应用查询字段
        String cloudToAppSelect = FieldDefineService.BIZCLOUD_ID
                + ", bizcloud.name"
                + ", id"
                + ", name"
                + ", type"
                + ", inheritpath";
        // 查询所有的云-应用数据
        DynamicObject[] cloudToAppsDys = hrCloudAppServiceHelper.query(cloudToAppSelect, new QFilter[]{new QFilter(FieldDefineService.BIZCLOUD_ID, "in", cloudIds)});
        // 云应用映射关系map<云id, 原应用dy集合>
        Map<String, List<DynamicObject>> cloudToOriginalAppsMap = Arrays.stream(cloudToAppsDys)
                .filter(cloudToAppsDy -> HRStringUtils.equals("0", cloudToAppsDy.getString("type")))
                .collect(Collectors.groupingBy(cloudToAppsDy -> cloudToAppsDy.getString(FieldDefineService.BIZCLOUD_ID)));

        // 云应用映射关系map<云id, 全部应用dy集合>
        Map<String, List<DynamicObject>> cloudToAllAppsMap = Arrays.stream(cloudToAppsDys)
                .filter(cloudToAppsDy -> HRStringUtils.isNotEmpty(cloudToAppsDy.getString(FieldDefineService.BIZCLOUD_ID)))
                .collect(Collectors.groupingBy(cloudToAppsDy -> cloudToAppsDy.getString(FieldDefineService.BIZCLOUD_ID)));
        // 最终的云id-最新的应用集合map(云id, 最新的应用dy集合)
        Map<String, List<DynamicObject>> cloudToFinalNewExtendedAppsMap = new HashMap<>(cloudToAllAppsMap.size());
        // In each cloud, every original app is replaced by its newest extension. That is the type
        // "2" app whose inheritpath contains the original's id and is the longest. For original
        // "A" with extensions whose paths are "A" and "A,B", the one with path "A,B" wins; with no
        // extension the original stays.
        for (Map.Entry<String, List<DynamicObject>> entry : cloudToAllAppsMap.entrySet()) {
            String cloudId = entry.getKey();
            List<DynamicObject> allAppDys = entry.getValue();
            List<DynamicObject> finalNewExtendedAppIds = new ArrayList<>();
            List<DynamicObject> originalAppidDys = cloudToOriginalAppsMap.get(cloudId);
            // A cloud that has apps but none of type "0" gets no entry, so it later appears
            // without app children.
            if (originalAppidDys == null) {
                continue;
            }
            for (DynamicObject originalAppidDy : originalAppidDys) {
                List<DynamicObject> extendedAppDys = allAppDys.stream()
                        .filter(allAppDy -> HRStringUtils.equals("2", allAppDy.getString("type"))
                                && allAppDy.getString("inheritpath").contains(originalAppidDy.getString("id")))
                        .sorted(Comparator.comparing(allAppDy -> allAppDy.getString("inheritpath").length()))
                        .collect(Collectors.toList());
                if (CollectionUtils.isNotEmpty(extendedAppDys)) {
                    // The sort is ascending by path length and stable, so the last element is the
                    // longest path; among equal lengths, the later one in query order wins.
                    DynamicObject finalNewExtendedAppDy = extendedAppDys.get(extendedAppDys.size() - 1);
                    finalNewExtendedAppIds.add(finalNewExtendedAppDy);
                } else {
                    finalNewExtendedAppIds.add(originalAppidDy);
                }
            }
            cloudToFinalNewExtendedAppsMap.put(cloudId, finalNewExtendedAppIds);
        }

        // 所有应用id
        Set<String> appIds = Arrays.stream(cloudToAppsDys).map(dy -> dy.getString("id")).collect(Collectors.toSet());

        // 查询所有的实体
        HRBaseServiceHelper entityServiceHelper = new HRBaseServiceHelper(FieldDefineService.BOS_ENTITYOBJECT);
        // Entities for all loaded app ids are fetched, not just the chosen apps, because an
        // extension also shows the entities of the apps on its inheritpath.
        QFilter appidFilter = new QFilter(FieldDefineService.BIZAPPID_ID, "in", appIds);
        // Only BillFormModel and BaseFormModel entities are listed, and entity objects whose
        // tablename is a single space are left out.
        QFilter modelTypeFilter = new QFilter("modeltype", "in", new String[]{"BillFormModel", "BaseFormModel"});
        QFilter tableNameFilter = new QFilter("tablename", "!=", " ");
        // 实体dys
        DynamicObject[] entityDys = entityServiceHelper.query("id, name, bizappid.id, tablename", new QFilter[]{appidFilter, modelTypeFilter, tableNameFilter});

        // 每个应用下的实体
        Map<String, List<DynamicObject>> appToEntitiesMaps = Arrays.stream(entityDys).collect(Collectors.groupingBy(dy -> dy.getString(FieldDefineService.BIZAPPID_ID)));

        // 返回结果
        List<DataSourceCloudBo> dataSourceClouds = new ArrayList<>(4);
        // 遍历所有云
        Arrays.stream(cloudDys).forEach(cloudDy -> {
            DataSourceCloudBo dataSourceCloudBo = new DataSourceCloudBo();
            dataSourceCloudBo.setKey(cloudDy.getString(FieldDefineService.CLOUD_ID));
            dataSourceCloudBo.setTitle(cloudDy.getString(FieldDefineService.CLOUD_NAME));
            // 根据云id找到对应的应用
            List<DynamicObject> appDys = cloudToFinalNewExtendedAppsMap.get(cloudDy.getString(FieldDefineService.CLOUD_ID));
            // A cloud with no chosen apps is still returned, just without children; return here
            // only ends this lambda call.
            if (CollectionUtils.isEmpty(appDys)) {
                dataSourceClouds.add(dataSourceCloudBo);
                return;
            }
            List<DataSourceAppBo> apps = new ArrayList<>(16);
            // 遍历每个云的应用
            appDys.forEach(appDy -> {
                List<String> allAppids = new ArrayList<>();
                // An extension app collects entities from every id on its comma-separated
                // inheritpath plus its own id. They are all merged under one app node keyed by its
                // own id; other apps use only their own id.
                if (HRStringUtils.equals("2", appDy.getString("type"))) {
                    // 扩展应用分解应用链中所有可能的应用id，对所有应用id查询表
                    String inheritpath = appDy.getString("inheritpath");
                    String[] inheritpaths = inheritpath.split(",");
                    allAppids.addAll(Arrays.asList(inheritpaths));
                }
                allAppids.add(appDy.getString("id"));
                // 把应用id和对应的表查询出来并且封装好
                DataSourceAppBo dataSourceAppBo = new DataSourceAppBo();
                dataSourceAppBo.setKey(appDy.getString("id"));
                dataSourceAppBo.setTitle(appDy.getString("name"));
                allAppids.forEach(appid -> {
                    // 查询每个应用id对应的表
                    List<DynamicObject> appToEntityDys = appToEntitiesMaps.get(appid);
                    // Ids with no entities are skipped; if none of the ids has entities,
                    // setChildren is never called for this app.
                    if (CollectionUtils.isEmpty(appToEntityDys)) {
                        return;
                    }
                    List<DataSourceEntityBo> entities = dataSourceAppBo.getChildren();
                    // The first id that has entities creates the list, and later ids append to the
                    // list already stored on the node.
                    if (CollectionUtils.isEmpty(entities)) {
                        entities = new ArrayList<>(16);
                    }
                    List<DataSourceEntityBo> finalEntities = entities;
                    appToEntityDys.forEach(appToEntityDy -> {
                        DataSourceEntityBo dataSourceEntityBo = new DataSourceEntityBo();
                        dataSourceEntityBo.setKey(appToEntityDy.getString("id"));
                        dataSourceEntityBo.setTitle(appToEntityDy.getString("name"));
                        finalEntities.add(dataSourceEntityBo);
                    });
                    dataSourceAppBo.setChildren(finalEntities);
                });
                apps.add(dataSourceAppBo);
            });
            dataSourceCloudBo.setChildren(apps);
            dataSourceClouds.add(dataSourceCloudBo);
        });
        // The whole tree is serialized to JSON only for the info log; the object list itself is
        // returned.
        String result = SerializationUtils.toJsonString(dataSourceClouds);
        long endTime = System.currentTimeMillis();
        LOGGER.info(String.format("getAllDataSource-consume-time:%s", (endTime - startTime)));
        LOGGER.info(String.format("getAllDataSource-result:%s", result));
        return dataSourceClouds;
    }

    /**
     * 获取所有的实体编码
     *
     * @param dataSourceAppBos
     * @return
     */
    public List<String> getAllEntitiesForVirtual(List<DataSourceAppBo> dataSourceAppBos) {
        List<String> entities = new ArrayList<>(16);
        // Null or empty input gives an empty list. Apps without entity children add nothing, and
        // keys are collected in order with duplicates kept.
        if (kd.bos.orm.util.CollectionUtils.isEmpty(dataSourceAppBos)) {
            return entities;
        }
        dataSourceAppBos.forEach(dataSourceAppBo -> {
            List<DataSourceEntityBo> dataSourceEntityBos = dataSourceAppBo.getChildren();
            if (kd.bos.orm.util.CollectionUtils.isEmpty(dataSourceEntityBos)) {
                return;
            }
            dataSourceEntityBos.forEach(dataSourceEntityBo -> entities.add(dataSourceEntityBo.getKey()));
        });
        return entities;
    }

    /**
     * Same flattening across clouds, but the cloud list itself must be non-null; clouds or apps
     * without children add nothing.
     */
    public List<String> getAllEntities(List<DataSourceCloudBo> dataSourceCloudBos) {
        List<String> entities = new ArrayList<>(16);
        dataSourceCloudBos.forEach(dataSourceCloudBo -> {
            List<DataSourceAppBo> dataSourceAppBos = dataSourceCloudBo.getChildren();
            if (kd.bos.orm.util.CollectionUtils.isEmpty(dataSourceAppBos)) {
                return;
            }
            dataSourceAppBos.forEach(dataSourceAppBo -> {
                List<DataSourceEntityBo> dataSourceEntityBos = dataSourceAppBo.getChildren();
                if (kd.bos.orm.util.CollectionUtils.isEmpty(dataSourceEntityBos)) {
                    return;
                }
                dataSourceEntityBos.forEach(dataSourceEntityBo -> entities.add(dataSourceEntityBo.getKey()));
            });
        });
        return entities;
    }

    public boolean isSetComplexType() {
        return setComplexType;
    }

    /**
     * Applies only to nodes built after the call. When off, base-data nodes and their sub-fields
     * use getFieldComplexTypeForNormal instead of the baseDataMap-based computation; saved complex
     * types still take priority.
     */
    public void setSetComplexType(boolean setComplexType) {
        this.setComplexType = setComplexType;
    }

    /**
     * Only relations of type "2" with a non-empty display name override the root title. The same
     * name then replaces entityName on the root and on every descendant, overwriting the suffixed
     * name set in getEntityFiledBo.
     */
    public void replaceTitle(JoinEntityCommonBo joinEntity, FieldTreeNode entityFiledBo) {
        EntityRelationCommonBo entityRelation = joinEntity.getEntityRelation();
        if (entityRelation != null) {
            LocaleString displayName = entityRelation.getDisplayName();
            if ("2".equals(entityRelation.getRelationType()) && displayName != null && !displayName.isEmpty()) {
                entityFiledBo.setTitle(displayName.getLocaleValue());
                this.setEntityName(entityFiledBo, displayName.getLocaleValue());
            }
        }
    }

    /**
     * Depth-first recursion over the whole subtree; a node with null or empty children ends its
     * branch.
     */
    private void setEntityName(FieldTreeNode entityFiledBo, String name) {
        entityFiledBo.setEntityName(name);

        List<FieldTreeNode> children = entityFiledBo.getChildren();
        if (CollectionUtils.isEmpty(children)) {
            return;
        }
        for (FieldTreeNode child : children) {
            setEntityName(child, name);
        }
    }

    public boolean isShowHRPersonQuery() {
        return showHRPersonQuery;
    }

    public void setShowHRPersonQuery(boolean showHRPersonQuery) {
        this.showHRPersonQuery = showHRPersonQuery;
    }

    public boolean isConcatFieldDisplayName() {
        return concatFieldDisplayName;
    }

    /**
     * concatFieldDisplayName reads this flag for each node. When it is off, child display names
     * stay as the metadata names without the parent prefix.
     */
    public void setConcatFieldDisplayName(boolean concatFieldDisplayName) {
        this.concatFieldDisplayName = concatFieldDisplayName;
    }
}
