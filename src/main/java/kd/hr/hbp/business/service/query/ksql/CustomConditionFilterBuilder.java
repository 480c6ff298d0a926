/*
 * Reads a text filter expression over query field aliases, such as "a.b>=c and d = e", and takes
 * out its property names. preLoadExpressFileAndTable registers with the config each table those
 * properties need and adds any missing ones as select fields. parseFilterString rewrites every
 * whole-token occurrence of each property as tableAlias.fieldAlias. Both methods return early on
 * an empty expression or one that checkBadExpressString rejects. parseFilterString expects the
 * config's table alias map to already hold an entry for each property's entity alias and table
 * name.
 */
package kd.hr.hbp.business.service.query.ksql;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.ILocaleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.list.JoinEntity;
import kd.bos.entity.mulentities.QuerySelectField;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.service.query.util.QueryFieldUtil;
import kd.hr.hbp.common.util.HRStringUtils;

public class CustomConditionFilterBuilder {

	private static final Log LOGGER = LogFactory.getLog(CustomConditionFilterBuilder.class);

	public static final String MULTI_ENTITY_QUERY_TRANSFORM_EXPRESS_CODE = "MultiEntityQueryTransformExpressCode";

	// 添加属性列及表名给selectField
	public void preLoadExpressFileAndTable(QueryEntityInfo queryEntityInfo, IKsqlConfig kSqlConfig,
			String expressString) {
		// On an empty or rejected expression the select fields are left untouched.
		if (HRStringUtils.isEmpty(expressString)) {
			return;
		}
		if (checkBadExpressString(expressString)) {
			LOGGER.info("bad expressString : {} ", expressString);
			return;
		}
		LOGGER.info("expressStrBuilder input : {} ", expressString);
		// 取表达式里所有属性
		List<String> propList = getSplitPropList(expressString);
		// The existing select fields are copied so that new ones are appended, and fieldCache
		// keeps one select field per alias.
		List<QuerySelectField> querySelectFieldList = new ArrayList<>(queryEntityInfo.getQuerySelectFields());
		Set<String> fieldCache = querySelectFieldList.stream().map(QuerySelectField::getAlias)
				.collect(Collectors.toSet());
		for (String propAlias : propList) {
			MainEntityType fieldEntityType = getFieldEntityType(queryEntityInfo, propAlias);
			String[] queryFields = propAlias.split("\\.");
			String queryField = propAlias;
			if (queryFields.length == 2) {
				queryField = queryFields[1];
			}
			DynamicProperty fieldProp = fieldEntityType.getProperty(queryField);
			String tableName = fieldEntityType.getAlias();
			String tableGroup = fieldProp.getTableGroup();
			// The table name is the entity alias plus "_L" for localized properties or "_" plus
			// the table group. For example, alias t_x with group g gives t_x_g. A non-localized
			// property with no table group gets neither a table entry nor a select field.
			if (fieldProp instanceof ILocaleProperty) {
				tableName += "_L";
			} else {
				if (HRStringUtils.isNotEmpty(tableGroup)) {
					tableName += "_" + tableGroup;
				} else {
					continue;
				}
			}
			// 添加表名（resolve到表达式里需要的）
			kSqlConfig.addUnIgnoreTable(tableName);
			// 添加列
			if (fieldCache.contains(propAlias)) {
				// addUnIgnoreTable has already been called at this point, so a repeated property
				// passes its table to the config again.
				continue;
			}
			fieldCache.add(propAlias);
			QuerySelectField querySelectField = new QuerySelectField();
			querySelectField.setAlias(propAlias);
			querySelectFieldList.add(querySelectField);
		}
		// 添加查询列
		queryEntityInfo.setSelectFields(querySelectFieldList);
	}

	// 将表达式里的属性替换为表别名.字段别名
	public String parseFilterString(QueryEntityInfo queryEntityInfo, IKsqlConfig kSqlConfig, String expressString) {
		if (HRStringUtils.isEmpty(expressString)) {
			return null;
		}
		if (checkBadExpressString(expressString)) {
			LOGGER.info("bad expressString : {} ", expressString);
			return null;
		}
		LOGGER.info("expressStrBuilder input : {} ", expressString);
		// 取表达式里所有属性
		List<String> propList = getSplitPropList(expressString);
		// 转换表达属性别名
		Map<String, String> expressMap = new HashMap<>(16);
		// Each property is resolved once; a property that appears several times maps to the same
		// replacement.
		for (String prop : propList) {
			String tableFieldStr = getFieldAliasByProp(queryEntityInfo, kSqlConfig, prop);
			expressMap.put(prop, tableFieldStr);
		}
		// 替换表达式里所有属性
		StringBuilder expressStrBuilder = new StringBuilder(expressString);
		for (String prop : propList) {
			String replaceProp = expressMap.get(prop);
			replaceFilterProp(expressStrBuilder, prop, replaceProp);
		}
		LOGGER.info("expressStrBuilder output : {} ", expressStrBuilder);
		return expressStrBuilder.toString();
	}

	/**
	 * Replaces the first whole-token occurrence and then recurses on the new text, rescanning from
	 * the start until no occurrence remains. Example: for "a = 1 or a = 2" with a mapped to t1.f,
	 * two calls each replace one a and a third call finds none.
	 */
	private void replaceFilterProp(StringBuilder stringBuilder, String srcProp, String replaceProp) {
		String expressString = stringBuilder.toString();
		List<int[]> positionList = getPositionList(srcProp, expressString);
		if (positionList.size() > 0) {
			int[] positionArray = positionList.get(0);
			expressString = expressString.substring(0, positionArray[0]) + replaceProp
					+ expressString.substring(positionArray[1]);
			stringBuilder.setLength(0);
			stringBuilder = stringBuilder.append(expressString);
			replaceFilterProp(stringBuilder, srcProp, replaceProp);
		}
	}

	/**
	 * Returns at most one [start, end) pair: the first occurrence bounded on both sides by a
	 * separator or an end of the text. A match that is only a prefix, such as "ab" inside "abc",
	 * is passed over and the scan goes on. targetStr must be non-empty because its first character
	 * is read.
	 */
	private List getPositionList(String targetStr, String expressString) {
		List<int[]> positionList = new ArrayList<>();
		char[] targetChars = targetStr.toCharArray();
		char[] expressChars = expressString.toCharArray();
		StringBuilder currentVal = new StringBuilder();
		for (int i = 0; i < expressChars.length; i++) {
			if (targetChars[0] != expressChars[i]) {
			} else {
				int curPos = i;
				boolean isMatched = true;
				for (int j = 0; j < targetChars.length; j++) {
					// 表达式剩余长度不足以匹配目标
					if (curPos >= expressChars.length) {
						isMatched = false;
						break;
					}
					currentVal.append(expressChars[curPos]);
					if (targetChars[j] != expressChars[curPos]) {
						isMatched = false;
						break;
					} else {
						curPos++;
					}
				}
				if (isMatched) {
					if (isFullMatched(expressChars, i, curPos)) {
						int[] matchedPosition = new int[2];
						matchedPosition[0] = i;
						matchedPosition[1] = i + targetStr.length();
						positionList.add(matchedPosition);
						currentVal = new StringBuilder();
						return positionList;
					}
					currentVal = new StringBuilder();
				}
			}
		}
		return positionList;
	}

	/**
	 * The match covers expressChars from i up to curPos, exclusive. Example: in "a.b>c", the
	 * target "a.b" gives i=0 and curPos=3, and the ">" at position 3 is a separator, so the match
	 * counts.
	 */
	private boolean isFullMatched(char[] expressChars, int i, int curPos) {
		// 全匹配包括：1，头部，2，中间 curpos 后的字符是分隔字符
		return (i == 0 || isSplitString(String.valueOf(expressChars[i - 1])))
				&& (curPos == expressChars.length
						|| (curPos < expressChars.length && isSplitString(String.valueOf(expressChars[curPos]))));
	}

	/**
	 * Separators are single characters: an operator character that is in the operator list, a
	 * round bracket or a plain space.
	 */
	private boolean isSplitString(String charStr) {
		if (this.isOperateChar(charStr)) {
			return true;
		}
		if (this.isBracketChar(charStr)) {
			return true;
		}
		if (this.isBlankSpace(charStr)) {
			return true;
		}
		return false;
	}

	/**
	 * A two-part alias such as "j.f" takes its entity from the join whose alias matches; any other
	 * alias uses the edit entity. Collectors.toMap throws IllegalStateException if two joins share
	 * an alias.
	 */
	private MainEntityType getFieldEntityType(QueryEntityInfo queryEntityInfo, String queryFieldAlias) {
		Map<String, String> joinEntityAliasMap = queryEntityInfo.getQueryJoinEntitys().stream()
				.collect(Collectors.toMap(JoinEntity::getAlias, JoinEntity::getEntityName));
		String[] queryFields = queryFieldAlias.split("\\.");
		String entityAlias = QueryFieldUtil.getFieldEntityAlias(queryFieldAlias, queryEntityInfo);
		String entityName;
		if (queryFields.length == 2) {
			entityName = joinEntityAliasMap.get(entityAlias);
		} else {
			entityName = queryEntityInfo.getEditEntityNum();
		}
		return EntityMetadataCache.getDataEntityType(entityName);
	}

	/**
	 * Resolves the entity and table name the same way as preLoadExpressFileAndTable, except that
	 * an ungrouped property keeps the bare entity alias as its table. The table alias is read as
	 * map[entityAlias][tableName] for the query entity, and the property's column alias is added
	 * after it with a dot.
	 */
	private String getFieldAliasByProp(QueryEntityInfo queryEntityInfo, IKsqlConfig ksqlConfig,
			String queryFieldAlias) {
		Map<String, String> joinEntityAliasMap = queryEntityInfo.getQueryJoinEntitys().stream()
				.collect(Collectors.toMap(JoinEntity::getAlias, JoinEntity::getEntityName));
		String[] queryFields = queryFieldAlias.split("\\.");
		String entityAlias = QueryFieldUtil.getFieldEntityAlias(queryFieldAlias, queryEntityInfo);
		String entityName;
		if (queryFields.length == 2) {
			entityName = joinEntityAliasMap.get(entityAlias);
		} else {
			entityName = queryEntityInfo.getEditEntityNum();
		}
		MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityName);
		String tableName = entityType.getAlias();
		String queryField = queryFieldAlias;
		if (queryFields.length == 2) {
			queryField = queryFields[1];
		}
		DynamicProperty property = entityType.getProperty(queryField);
		if (property instanceof ILocaleProperty) {
			tableName += "_L";
		} else {
			String tableGroup = property.getTableGroup();
			if (HRStringUtils.isNotEmpty(tableGroup)) {
				tableName += "_" + tableGroup;
			}
		}
		String fieldAlias = property.getAlias();
		String tableAlias = ksqlConfig.getTableAliasMap(queryEntityInfo.getQueryEntityNum()).get(entityAlias)
				.get(tableName);
		return tableAlias + "." + fieldAlias;
	}

	/**
	 * Splits on single spaces, strips brackets, skips and/or tokens and tokens that are only an
	 * operator, and splits the rest on operators. Example: "(a.b>=c and d = e)" yields a.b, c, d
	 * and e.
	 */
	private List<String> getSplitPropList(String expressString) {
		String[] codeStrings = expressString.split(" ");
		List<String> allPropList = new ArrayList<>();
		for (String codeString : codeStrings) {
			codeString = codeString.trim();
			String propStr = this.replaceDiscardString(codeString);
			if (this.isAndOrString(propStr)) {
				continue;
			}
			if (this.isOperateChar(propStr)) {
				continue;
			}
			List<String> propList = this.getSplitProp(propStr);
			allPropList.addAll(propList);
		}
		return allPropList;
	}

	/**
	 * Removing brackets turns a token like "(a.b>=c" into "a.b>=c".
	 */
	private String replaceDiscardString(String charStr) {
		charStr = charStr.replace("(", "");
		charStr = charStr.replace(")", "");
		charStr = charStr.replace(" ", "");
		charStr = charStr.replace(" ", "");
		return charStr;
	}

	/**
	 * Case-insensitive, so "AND" and "Or" are skipped as well.
	 */
	private boolean isAndOrString(String charStr) {
		return charStr.equalsIgnoreCase("and") || charStr.equalsIgnoreCase("or");
	}

	/**
	 * Splits the token at the first operator, in list order, that cuts it into exactly two parts.
	 * Example: "a.b>=c" splits on ">=" into a.b and c.
	 */
	private List<String> getSplitProp(String propStr) {
		List<String> operateList = this.getOperateList();
		List<String> propList = new ArrayList<String>();
		for (String operate : operateList) {
			if (!(propStr.contains(operate) || propStr.length() > 2)) {
				continue;
			}
			String[] propStars = propStr.split(operate);
			if (propStars.length == 2) {
				if (!operateList.contains(propStars[0]) && !HRStringUtils.isEmpty(propStr)) {
					propList.add(propStars[0]);
				}
				if (!operateList.contains(propStars[1]) && !HRStringUtils.isEmpty(propStr)) {
					propList.add(propStars[1]);
				}
				return propList;
			}
		}
		// A token that contains an operator but did not split into exactly two parts, such as
		// "a=b=c", is dropped; any other non-empty token is kept whole as one property.
		boolean isOperateStr = false;
		for (String operate : operateList) {
			if (propStr.contains(operate)) {
				isOperateStr = true;
			}
		}
		if (!isOperateStr && !HRStringUtils.isEmpty(propStr)) {
			propList.add(propStr);
		}
		return propList;
	}

	/**
	 * Two-character operators come before ">", "<" and "=", so "a>=b" splits on ">=" and not on
	 * ">" into a and "=b".
	 */
	private List<String> getOperateList() {
		List<String> operateList = new ArrayList<>();
		operateList.add(">=");
		operateList.add("<=");
		operateList.add("!=");
		operateList.add("<>");
		operateList.add(">");
		operateList.add("<");
		operateList.add("=");
		return operateList;
	}

	/**
	 * Trimming lets whole tokens and the single characters checked by isSplitString use the same
	 * test.
	 */
	private boolean isOperateChar(String charStr) {
		List<String> operateList = this.getOperateList();
		return operateList.contains(charStr.trim());
	}

	private boolean isBracketChar(String charStr) {
		Set<String> bracketSet = new HashSet<String>();
		bracketSet.add("(");
		bracketSet.add(")");
		return bracketSet.contains(charStr.trim());
	}

	/**
	 * Only a plain space counts; a tab or other whitespace does not separate tokens.
	 */
	private boolean isBlankSpace(String charStr) {
		return charStr.equals(" ");
	}

	/**
	 * Case-insensitive; the listed keywords are caught only with a space on each side, while a
	 * semicolon is caught anywhere.
	 */
	private boolean checkBadExpressString(String expressString) {
		String checkString = expressString.toLowerCase();
		if (checkString.contains(" delete ")
				|| checkString.contains(" truncate ")
				|| checkString.contains(" update ")
				|| checkString.contains(";")) {
			return true;
		}
		return false;
	}

}
