/*
 * Builds a tree of SelectFieldTreeNode objects that lists the queryable fields of an entity, read
 * from cached entity metadata, for picking query conditions in label and report pages.
 * getEntityFields makes a root node for the main entity and calls collectPropBo to add an id node
 * and one node per aliased field. Unless entry fields are hidden, it then adds one child node for
 * each aliased entry or sub-entry, holding that entry's own fields. Basedata fields become
 * expandable nodes whose children are the referenced type's properties, built by getPropBo and
 * getBaseDataPropBo calling each other, while getFiledPath builds every dotted field alias. One
 * baseDataMap is shared across a whole build, and findNode later searches a built tree by field
 * alias.
 */
package kd.hr.hbp.business.service.labelandreport;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.hr.hbp.common.model.complexobj.SelectFieldTreeNode;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 标签库/报表页面获取查询条件字段公用方法类
 */
public class SelectEntityFieldUtil {

    /**
     * 递归查找字段别名匹配的树节点
     */
    public static void findNode(String fieldAlias, SelectFieldTreeNode treeNode,
                                List<SelectFieldTreeNode> result) {
        // On a match the node is added and its subtree is not searched, so a descendant sharing
        // the alias of a matched ancestor is never collected; otherwise children are searched in
        // order, giving depth-first pre-order results.
        if (HRStringUtils.equals(treeNode.getFieldAlias(), fieldAlias)) {
            result.add(treeNode);
        } else {
            List<SelectFieldTreeNode> childrenList = treeNode.getChildren();
            if (childrenList != null) {
                for (SelectFieldTreeNode node : childrenList) {
                    findNode(fieldAlias, node, result);
                }
            }
        }
    }

    /**
     * Entry fields are always included here, since isHideEntryField is passed as false.
     */
    public static SelectFieldTreeNode getEntityFieldsShowHR(boolean showHRPersonQuery, String entityNum,
                                                            String entityAlias, boolean isMainEntity) {
        return getEntityFields(showHRPersonQuery, entityNum, entityAlias, isMainEntity, false);
    }

    /**
     * Shorthand with the HR person query flag off and entry fields included.
     */
    public static SelectFieldTreeNode getEntityFields(String entityNum, String entityAlias, boolean isMainEntity) {
        return getEntityFields(false, entityNum, entityAlias, isMainEntity, false);
    }

    /**
     * 获取实体的属性字段以及分录属性字段
     */
    public static SelectFieldTreeNode getEntityFields(boolean showHRPersonQuery, String entityNum, String entityAlias,
                                                      boolean isMainEntity, boolean isHideEntryField) {

        SelectFieldTreeNode fieldTreeNode = new SelectFieldTreeNode();
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNum);
        // The main entity's display name in the current locale becomes the root label and the
        // prefix of every long name.
        String entityName = dataEntityType.getDisplayName().getLocaleValue();
        // 别名中δ之后的部分追加到实体名称后
        if (entityAlias.contains("δ")) {
            // Everything after the first δ is appended, e.g. alias "empδ2" on an entity named
            // "Employee" gives the label "Employee2".
            String numStr = entityAlias.substring(entityAlias.indexOf("δ") + 1);
            entityName = entityName + numStr;
        }
        fieldTreeNode.setName(entityName);
        fieldTreeNode.setNumber(entityNum);
        // The root is a grouping node, not a selectable field, and gets no field alias.
        fieldTreeNode.setField(false);
        List<SelectFieldTreeNode> children = Lists.newArrayListWithCapacity(10);
        fieldTreeNode.setChildren(children);

        // The map holds the main entity under its own number plus every entry entity, so the main
        // type is looked up by entityNum.
        Map<String, EntityType> allEntities = dataEntityType.getAllEntities();
        EntityType entityType = allEntities.get(entityNum);
        // Created once per tree and passed to every getFieldComplexType call, so whatever it
        // collects is shared by main-entity and entry fields.
        Map<String, String> baseDataMap = Maps.newHashMapWithExpectedSize(16);
        // The main entity uses an empty entry suffix and isEntry false, so it gets an id node and
        // its paths carry no entry segment.
        collectPropBo(entityName, entityType, fieldTreeNode.getChildren(), entityAlias, isMainEntity, "", false, baseDataMap,
                showHRPersonQuery);
        if (isHideEntryField) {
            return fieldTreeNode;
        }
        // The lambda needs an effectively final copy because entityName may have been reassigned
        // above.
        String finalEntityName = entityName;
        allEntities.forEach((entryEntityNum, entryEntityType) -> {
            // The main entity is skipped here since its fields were collected above, and entities
            // without an alias are left out of the tree.
            if (HRStringUtils.equals(entityNum, entryEntityNum)) {
                return;
            }
            if (HRStringUtils.isEmpty(entryEntityType.getAlias())) {
                return;
            }
            SelectFieldTreeNode entryEntityNode = new SelectFieldTreeNode();
            entryEntityNode.setName(entryEntityType.getDisplayName().getLocaleValue());
            entryEntityNode.setLongName(finalEntityName + "." + entryEntityNode.getName());
            entryEntityNode.setNumber(entryEntityNum);
            // The entry node's alias is the entity alias plus the entry number, e.g.
            // "emp.educationentry".
            entryEntityNode.setFieldAlias(entityAlias + "." + entryEntityNum);
            entryEntityNode.setField(false);

            List<SelectFieldTreeNode> entryChildren = Lists.newArrayListWithCapacity(10);
            String entrySuffix = null;
            // The SubEntryType test comes first so a sub-entry gets the parent name and its own
            // number, e.g. "entryentity.subentry"; a plain entry gets only its number, and any
            // other type leaves the suffix null, which adds nothing to paths.
            if (entryEntityType instanceof SubEntryType) {
                entrySuffix = entryEntityType.getParent().getName() + "." + entryEntityNum;
            } else if (entryEntityType instanceof EntryType) {
                entrySuffix = entryEntityNum;
            }
            // isEntry is true, so entries get no id node, and the entry's long name is the prefix
            // for its fields' long names.
            collectPropBo(entryEntityNode.getLongName(), entryEntityType, entryChildren, entityAlias,
                    isMainEntity, entrySuffix, true, baseDataMap, showHRPersonQuery);
            entryEntityNode.setChildren(entryChildren);
            fieldTreeNode.getChildren().add(entryEntityNode);
        });

        return fieldTreeNode;
    }

    private static void collectPropBo(String parentNodeLongName, EntityType entityType,
        List<SelectFieldTreeNode> children, String entityAlias, boolean isMainEntity,
        String entrySuffix, boolean isEntry, Map<String, String> baseDataMap, boolean showHRPersonQuery) {
        if (!isEntry) {
            // Only the main entity gets an id node; its alias is the id property's name, prefixed
            // by the entity alias when the entity is not the main one, e.g. "emp.id".
            IDataEntityProperty idProp = (IDataEntityProperty) entityType.getProperties().get("id");
            String idAlias = idProp.getName();
            if (!isMainEntity) {
                idAlias = entityAlias + "." + idAlias;
            }
            SelectFieldTreeNode idPropNode =
                    new SelectFieldTreeNode("id", parentNodeLongName + "." +
                            "id", "id", entityAlias, idAlias,
                            Boolean.valueOf(true), null);
            idPropNode.setValueType(AnalyseObjectUtil.getFieldValueType(idProp));
            idPropNode.setComplexType(AnalyseObjectUtil.getFieldComplexType(idProp, baseDataMap));
            children.add(idPropNode);
        }
        for (Map.Entry<String, IDataEntityProperty> propertyEntry : entityType.getFields().entrySet()) {
            IDataEntityProperty property = propertyEntry.getValue();
            // Multi-select basedata fields and fields without an alias are never offered.
            if (property instanceof MulBasedataProp) {
                continue;
            }
            if (HRStringUtils.isEmpty(property.getAlias())) {
                continue;
            }
            // Example: entity alias "emp", not main, suffix "entryentity", field "name" gives
            // "emp.entryentity.name".
            String filedAlias = getFiledPath(entityAlias, isMainEntity, property, entrySuffix);
            SelectFieldTreeNode propNode = getPropBo(parentNodeLongName, filedAlias, property, entityAlias,
                baseDataMap);
            children.add(propNode);
        }

    }

    private static SelectFieldTreeNode getPropBo(String parentNodeLongName, String fieldAlias,
                                                 IDataEntityProperty property, String entityAlias, Map<String, String> baseDataMap) {
        SelectFieldTreeNode propBo;
        // Basedata fields become expandable nodes; all other fields are leaf nodes.
        if (property instanceof BasedataProp) {
            propBo = getBaseDataPropBo(parentNodeLongName, fieldAlias, (BasedataProp) property, entityAlias,
                    baseDataMap);
        } else {
            // Falls back to the property name when no display name is set, so the label and long
            // name are never built from a null name.
            String displayName = property.getDisplayName() == null ? property.getName() :
                    property.getDisplayName().getLocaleValue();
            propBo = new SelectFieldTreeNode(displayName, parentNodeLongName + "." + displayName, property.getName(),
                    entityAlias, fieldAlias, Boolean.valueOf(true), null);
            propBo.setValueType(AnalyseObjectUtil.getFieldValueType(property));
            propBo.setComplexType(AnalyseObjectUtil.getFieldComplexType(property, baseDataMap));
        }
        return propBo;
    }

    private static SelectFieldTreeNode getBaseDataPropBo(String parentNodeLongName, String fieldAlias,
                                                         BasedataProp property, String entityAlias, Map<String, String> baseDataMap) {
        SelectFieldTreeNode propBo = new SelectFieldTreeNode();
        // The number and alias end in ".id" so selecting the basedata node itself selects the
        // referenced record's id.
        String fieldNum = property.getName() + ".id";
        String fieldName = property.getDisplayName().getLocaleValue();
        String fieldLongName = parentNodeLongName + "." + fieldName;
        propBo.setName(fieldName);
        propBo.setLongName(fieldLongName);
        propBo.setNumber(fieldNum);
        propBo.setEntityAlias(entityAlias);
        propBo.setFieldAlias(fieldAlias + ".id");
        propBo.setValueType(AnalyseObjectUtil.getFieldValueType(property));
        propBo.setComplexType(AnalyseObjectUtil.getFieldComplexType(property, baseDataMap));
        propBo.setField(true);

        // Children come from the properties of the referenced basedata type.
        List<IDataEntityProperty> relProps = property.getComplexType().getProperties();
        List<SelectFieldTreeNode> childrenProps = Lists.newArrayListWithCapacity(relProps.size());
        for (IDataEntityProperty relProp : relProps) {
            String propNum = relProp.getName();
            // Identifier-like and multilingual-text properties are left out, along with entry,
            // multi-select basedata and unaliased properties below.
            if (HRStringUtils.isEmpty(propNum) || HRStringUtils.equals("id", propNum)
                    || HRStringUtils.equals("masterid", propNum) || HRStringUtils.equals("multilanguagetext", propNum)
                    || propNum.endsWith("_id")) {
                continue;
            }
            if (relProp instanceof EntryProp) {
                continue;
            }
            if (relProp instanceof MulBasedataProp) {
                continue;
            }
            if (HRStringUtils.isEmpty(relProp.getAlias())) {
                continue;
            }
            // Child aliases extend the alias without ".id", e.g. "emp.dept" and "name" give
            // "emp.dept.name"; a nested basedata property is expanded again through getPropBo.
            SelectFieldTreeNode subProp = getPropBo(fieldLongName, fieldAlias + "." + propNum, relProp, entityAlias,
                    baseDataMap);
            childrenProps.add(subProp);
        }
        propBo.setChildren(childrenProps);

        return propBo;
    }

    private static String getFiledPath(String entityAlias, boolean isMainEntity, IDataEntityProperty property,
        String entrySuffix) {
        String fieldNum = property.getName();
        String fieldPath = "";
        // The entity alias is prepended only for non-main entities; the main entity's fields use
        // bare paths, e.g. "name".
        if (!isMainEntity) {
            fieldPath = entityAlias + '.';
        }
        // A null or empty suffix adds no segment.
        if (HRStringUtils.isNotEmpty(entrySuffix)) {
            fieldPath = fieldPath + entrySuffix + ".";
        }
        fieldPath = fieldPath + fieldNum;
        return fieldPath;
    }

}
