/*
 * Translates the condition rows of a QuerySourceJoinRelation into details of which physical tables
 * each side of a join touches. conditionTrans walks each row and parses the left item with
 * parseJoinItem. It parses the right item too when itemIsField says it is a field, and gives value
 * rows level 9. parseJoinItem picks the main or joined entity's metadata and calls
 * genJoinFieldDetail. That method recurses with setMulOrGroupProp through entry, subentry,
 * multilingual and table-group properties, recording the main, entry, subentry and split tables
 * and the field's real table.
 */
package kd.hr.hbp.business.service.query.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.list.JoinEntity;
import kd.bos.entity.mulentities.QSConditionRow;
import kd.bos.entity.mulentities.QuerySourceJoinRelation;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.privacy.PrivacyCenterServiceHelper;
import kd.hr.hbp.business.service.complexobj.util.FieldFullPathParseUtil;
import kd.hr.hbp.business.service.complexobj.util.MainEntityTypeUtil;
import kd.hr.hbp.business.service.query.ksql.QueryEntityInfo;
import kd.hr.hbp.business.service.query.ksql.QueryField;
import kd.hr.hbp.business.service.query.model.QueryJoinConditionRowDetail;
import kd.hr.hbp.business.service.query.model.QueryJoinEntityRelation;
import kd.hr.hbp.business.service.query.model.QueryJoinFieldDetail;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 查询实体连接表达式解析和翻译工具类
 * 
 * 规则：
 * 1. 每个表达式的左侧字段一定为被解析实体的字段
 * 2. 表达式可为两字段关联或字段与值关联
 *
 */
public class QueryJoinExprUtil {
	
	/**
	 * 表达式转换
	 * @param queryEntityInfo 查询实体信息
	 * @param joinRelation 关联源实体关联关系
	 * @param relEntityMap 关联实体别名和编码的map
	 * @param queryFields 视图字段列表
	 * @return
	 */
	public static QueryJoinEntityRelation conditionTrans(QueryEntityInfo queryEntityInfo,
			QuerySourceJoinRelation joinRelation,
			Map<String, String> relEntityMap,
			List<QueryField> queryFields) {
		
		// Collectors.toMap throws IllegalStateException if two view fields share an alias. Each
		// parsed side later takes its QueryField from this map by its exact expression string.
		Map<String, QueryField> queryFieldMap = queryFields.stream().collect(Collectors.toMap(QueryField::getAlias, Function.identity()));

		QueryJoinEntityRelation joinEntityRelation = new QueryJoinEntityRelation(joinRelation);
		// 条件行信息详情
		List<QSConditionRow> conditions = joinRelation.getCondition();
		List<QueryJoinConditionRowDetail> joinRowList = new ArrayList<>(conditions.size());
		// One MainEntityTypeUtil instance is used for every row and is also passed into
		// parseJoinItem for joined entities.
		MainEntityTypeUtil mainEntityTypeUtil = new MainEntityTypeUtil();
		for (QSConditionRow condition : conditions) {
			// 每一条单独的条件信息
			QueryJoinConditionRowDetail joinConditionRowDetail = new QueryJoinConditionRowDetail(condition);
			// The relation's entity number may be a join alias; it is translated through
			// relEntityMap to the real entity number before the metadata lookup. The result is the
			// same for every row.
			String entityNumber = joinRelation.getEntityNumber();
			if (relEntityMap.containsKey(entityNumber)) {
				entityNumber = relEntityMap.get(entityNumber);
			}

			MainEntityType mainEntityType = mainEntityTypeUtil.getMainEntityType(entityNumber);
			String leftItem = condition.getLeftItem().toString();
			// 左侧解析
			QueryJoinFieldDetail leftJoinFieldDetail = parseJoinItem(leftItem, relEntityMap, mainEntityType, mainEntityTypeUtil, queryFieldMap);
			joinConditionRowDetail.setLeftField(leftJoinFieldDetail);
			
			// 右侧解析
			String rightItem = condition.getRightItem().toString();
			// A quoted constant, or a name that is neither a join alias nor a property of the edit
			// entity, is treated as a value, not a field.
			if (itemIsField(queryEntityInfo,rightItem)) {
				QueryJoinFieldDetail rightJoinFieldDetail = parseJoinItem(rightItem, relEntityMap, mainEntityType, mainEntityTypeUtil, queryFieldMap);
				joinConditionRowDetail.setRightField(rightJoinFieldDetail);
				// 左侧和右侧字段的真实表都为各自主表时
				if (leftJoinFieldDetail.getFieldRealTable().equals(leftJoinFieldDetail.getMainTable())
						&& rightJoinFieldDetail.getFieldRealTable().equals(rightJoinFieldDetail.getMainTable())) {
					// 当前条件可直接连接
					joinConditionRowDetail.setCanJoin(true);
				}
                // joinNum ranks the deepest table either side needs: split or multilingual table
                // 4, subentry 3, entry 2, main 1. The checks run from deepest down, so a
                // main-table field joined to an entry field gets 2.
                if (HRStringUtils.isNotEmpty(leftJoinFieldDetail.getSplitTable())
                        || HRStringUtils.isNotEmpty(rightJoinFieldDetail.getSplitTable())) {
                    // 分表
                    joinConditionRowDetail.setJoinNum(4);
                } else if (HRStringUtils.isNotEmpty(leftJoinFieldDetail.getSubEntryTable())
                        || HRStringUtils.isNotEmpty(rightJoinFieldDetail.getSubEntryTable())) {
                    // 子分录
                    joinConditionRowDetail.setJoinNum(3);
                } else if (HRStringUtils.isNotEmpty(leftJoinFieldDetail.getEntryTable())
                        || HRStringUtils.isNotEmpty(rightJoinFieldDetail.getEntryTable())) {
                    // 分录
                    joinConditionRowDetail.setJoinNum(2);
                } else if (HRStringUtils.isNotEmpty(leftJoinFieldDetail.getMainTable())
                        || HRStringUtils.isNotEmpty(rightJoinFieldDetail.getMainTable())) {
				    // 主表
                    joinConditionRowDetail.setJoinNum(1);
                }
			} else {
				// Field-to-value rows get 9 and never set canJoin.
				joinConditionRowDetail.setJoinNum(9);
			}

			joinRowList.add(joinConditionRowDetail);
		}

		joinEntityRelation.setJoinRowList(joinRowList);
		boolean canJoin = false;
		// One row with both sides on their main tables marks the whole relation joinable; with no
		// condition rows it stays false.
		for (QueryJoinConditionRowDetail detail : joinEntityRelation.getJoinRowList()) {
			if (detail.isCanJoin()) {
				canJoin = true;
				break;
			}
		}
		joinEntityRelation.setJoinAble(canJoin);
		return joinEntityRelation;
	}

	/**
	 * Rejects a field-to-field row whose two sides are both main-entity fields or both
	 * joined-entity fields. The error message shows the row as left=right.
	 */
	private static void checkJoinRel(QueryEntityType queryEntityType, QueryJoinEntityRelation joinEntityRelation) {
		List<QueryJoinConditionRowDetail> joinRowList = joinEntityRelation.getJoinRowList();
		for (QueryJoinConditionRowDetail conditionRowDetail : joinRowList) {
			// 右侧不是字段不需校验
			QSConditionRow conditionRow = conditionRowDetail.getConditionRow();
			// Uses the QueryEntityType overload of itemIsField, so value rows are skipped and
			// their rightField, never set for them, is not read.
			if (!itemIsField(queryEntityType,conditionRow.getRightItem().toString())) {
				continue;
			}
			QueryJoinFieldDetail rightField = conditionRowDetail.getRightField();
			QueryJoinFieldDetail leftField = conditionRowDetail.getLeftField();
			// 关联条件的左右两侧都是主表或者非主表都抛异常
			if (leftField.isMainEntityField()==rightField.isMainEntityField()) {
				throw new KDBizException(String.format(Locale.ROOT, ResManager.loadKDString("实体关联关系设置错误%s。", "QueryJoinExprUtil_0", "hrmp-hbp-business", new Object[0]), conditionRow.getLeftItem().toString()+'='+conditionRow.getRightItem().toString()));
			}
		}
	}

	/**
	 * 根据解析前置表达式字符串判断当前表达式的右值是否为一个视图字段
	 * @param queryEntityInfo 查询实体信息
	 * @param exprStr 表达式字符
	 * @return
	 */
	public static boolean itemIsField(QueryEntityInfo queryEntityInfo,String exprStr) {
		// Field versus value is decided from the first dot segment only; a join alias match or a
		// property of the edit entity both count as a field.
		if(HRStringUtils.isEmpty(exprStr)) {
			return false;
		}
		//如果是常量判断
		if (exprStr.startsWith("'") && exprStr.endsWith("'")) {
			return false;
		}
		// Example: "e1.name" is a field when e1 is a join alias; "'A'" is not; "name" is a field
		// when the edit entity has a property named name.
		String[] exprArr = exprStr.split("\\.");
		// 两层解析取第一层判断是不是关联实体alias
		String firstStr = exprArr[0];
		// join实体中是否存在（多表不用在接口处进行校验了，默认是主表）
		for (JoinEntity joinEntity : queryEntityInfo.getQueryJoinEntitys()) {
			if (joinEntity.getAlias().equals(firstStr)) {
				return true;
			}
		}
		// 视图主表中存在
		MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(queryEntityInfo.getEditEntityNum());
		DynamicProperty property = mainEntityType.getProperty(firstStr);
		if (property != null) {
			return true;
		}
		return false;
	}

	/**
	 * 根据解析前置表达式字符串判断当前表达式的右值是否为一个视图字段
	 * @param queryEntityType 查询实体基类
	 * @param exprStr 表达式字符
	 * @return
	 */
	public static boolean itemIsField(QueryEntityType queryEntityType,String exprStr) {
		// Same rules as the QueryEntityInfo overload, but the join entities and the edit entity
		// name come from the QueryEntityType.
		if(HRStringUtils.isEmpty(exprStr)) {
			return false;
		}
		//如果是常量判断
		if (exprStr.startsWith("'") && exprStr.endsWith("'")) {
			return false;
		}
		String[] exprArr = exprStr.split("\\.");
		// 两层解析取第一层判断是不是关联实体alias
		String firstStr = exprArr[0];
		// join实体中是否存在（多表不用在接口处进行校验了，默认是主表）
		for (JoinEntity joinEntity : queryEntityType.getJoinEntitys()) {
			if (joinEntity.getAlias().equals(firstStr)) {
				return true;
			}
		}
		// 视图主表中存在
		MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(queryEntityType.getEditEntityName());
		DynamicProperty property = mainEntityType.getProperty(firstStr);
		if (property != null) {
			return true;
		}
		return false;
	}
	
	/**
	 * 表达式单侧分层解析
	 * @param exprStr
	 * @param relEntityMap
	 * @param mainEntityType
	 * @param mainEntityTypeUtil
	 * @param queryFieldMap
	 * @return
	 */
	private static QueryJoinFieldDetail parseJoinItem(String exprStr,
													  Map<String, String> relEntityMap,
													  MainEntityType mainEntityType,
													  MainEntityTypeUtil mainEntityTypeUtil,
													  Map<String, QueryField> queryFieldMap) {
		// FieldFullPathParseUtil decides from the expression whether it belongs to a joined
		// entity. An empty result means the main entity type passed in by conditionTrans.
		String relEntityNumber = FieldFullPathParseUtil.getFieldEntityNumber(relEntityMap, exprStr);
		QueryJoinFieldDetail joinFieldDetail;
		if (HRStringUtils.isEmpty(relEntityNumber)) {
			// 非关联实体字段
			joinFieldDetail = genJoinFieldDetail(null, mainEntityType, exprStr, "");
			joinFieldDetail.setMainEntityField(true);
		} else {
			// 关联实体中的字段
			MainEntityType joinEntityType = mainEntityTypeUtil.getMainEntityType(relEntityNumber);
			String[] fieldAliasArr = exprStr.split("\\.");
			String relEntityAlias = fieldAliasArr[0];
			String fieldPrex = relEntityAlias + ".";
			// 去掉关联实体别名前缀后的字段
			String realField = exprStr.replaceFirst(relEntityAlias + "\\.", "");
			joinFieldDetail = genJoinFieldDetail(null, joinEntityType, realField, fieldPrex);
			joinFieldDetail.setMainEntityField(false);
		}
		// The QueryField is looked up by the full, unstripped expression and is null when the
		// expression is not a view field alias.
		QueryField queryField = queryFieldMap.get(exprStr);
		joinFieldDetail.setFieldInfo(queryField);
		return joinFieldDetail;
	}

	/**
	 * 递归处理子层
	 * @param joinFieldDetail
	 * @param dynamicObjectType
	 * @param originField
	 * @return
	 */
	@ExcludeFromJacocoGeneratedReport
	private static QueryJoinFieldDetail genJoinFieldDetail(QueryJoinFieldDetail joinFieldDetail, DynamicObjectType dynamicObjectType, String originField, String fieldPrex) {
		String[] fieldAliasArr = originField.split("\\.");
		// The whole remaining path is tried first as a property name, then only its first segment.
		// If both miss, the expression cannot be resolved.
		DynamicProperty property = dynamicObjectType.getProperty(originField);
		if (property == null) {
			property = dynamicObjectType.getProperty(fieldAliasArr[0]);
		}
		if (property == null) {
			throw new KDBizException(String.format(ResManager.loadKDString("%s无法解析。", "JoinExprUtil_0", "hrmp-hbp-business", new Object[0]), originField));
		}
		// 主表、主表主键Key.
		String mainTable = dynamicObjectType.getAlias();
		String mainTablePk = dynamicObjectType.getPrimaryKey().getAlias();
		// Main table and its key are recorded only on the first call. Recursive calls for an entry
		// type reuse the detail and keep the outermost entity's values.
		if (joinFieldDetail == null) {
			joinFieldDetail = new QueryJoinFieldDetail();
			// 主表、主表主键
			joinFieldDetail.setMainTable(mainTable);
			joinFieldDetail.setMainTablePk(mainTablePk);
		}
		// 默认真实表为主表
		joinFieldDetail.setFieldRealTable(mainTable);
		if (property instanceof ISimpleProperty) {
			// Simple properties that the privacy center marks as encrypted cannot take part in
			// joins.
			if (PrivacyCenterServiceHelper.isEncryptField(property)) {
				throw new KDBizException(String.format(ResManager.loadKDString("实体关联不可使用隐私中心字段：%s。", "JoinExprUtil_1", "hrmp-hbp-business", new Object[0]), originField));
			}
		}
		return setMulOrGroupProp(property, originField, joinFieldDetail, mainTable, fieldPrex);
	}


	@ExcludeFromJacocoGeneratedReport
	private static QueryJoinFieldDetail setMulOrGroupProp(DynamicProperty property, String originField, QueryJoinFieldDetail joinFieldDetail, String mainTable, String fieldPrex) {
		// An entry property consumes its path segment and recurses into the entry's item type with
		// the rest of the path. Any other property is the leaf, and the recursion ends here.
		if (property instanceof EntryProp) {
			String[] split = originField.split("\\.");
			DynamicObjectType entryProp = ((EntryProp) property).getDynamicCollectionItemPropertyType();
			originField = originField.replaceFirst(split[0] + "\\.", "");
			// 分录表、分录表主键
			joinFieldDetail.setEntryTable(entryProp.getAlias());
			joinFieldDetail.setEntryTablePk(entryProp.getPrimaryKey().getAlias());
			// 以分录表为真实表
			joinFieldDetail.setFieldRealTable(entryProp.getAlias());

			// A second segment that names a subentry is consumed too, so "entry.sub.field"
			// recurses into the subentry type with "field".
			if (split.length >= 2) {
				// 检查是否有子分录
				DynamicProperty tempProp = entryProp.getProperty(split[1]);
				if (tempProp instanceof SubEntryProp) {
					entryProp = ((SubEntryProp) tempProp).getDynamicCollectionItemPropertyType();
					originField = originField.replaceFirst(split[1] + "\\.", "");
					// 子分录表、子分录表主键
					joinFieldDetail.setSubEntryTable(entryProp.getAlias());
					joinFieldDetail.setSubEntryTablePk(entryProp.getPrimaryKey().getAlias());
					// 以子分录表为真实表
					joinFieldDetail.setFieldRealTable(entryProp.getAlias());
				}
			}
			// In the recursive call mainTable becomes the entry or subentry alias, so a
			// multilingual or grouped field there gets a split table named after that alias.
			return genJoinFieldDetail(joinFieldDetail, entryProp, originField,fieldPrex);
		} else if (property instanceof MuliLangTextProp) {
			joinFieldDetail.setMulangField(true);
			// Multilingual text sits in a companion table named with the _L suffix, which becomes
			// both the split table and the real table.
			joinFieldDetail.setSplitTable(mainTable + "_L");
			// 以多语表为真实表
			joinFieldDetail.setFieldRealTable(mainTable + "_L");
		} else {
			// A property with a table group is stored in a split table named table_group, e.g.
			// group "a" on table "t" gives "t_a". With no group the real table stays the current
			// one.
			String tableGroup = property.getTableGroup();
			if (HRStringUtils.isNotEmpty(tableGroup)) {
				String splitTable = mainTable + "_" + tableGroup;
				joinFieldDetail.setSplitTable(splitTable);
				// 以分表为真实表
				joinFieldDetail.setFieldRealTable(splitTable);
			}
		}
		return joinFieldDetail;
	}

}
