/*
 * Works out, for a complex object query built on the AlgoX engine, how each joined entity relates
 * to the main entity and answers later questions about those joins. The constructor calls init,
 * which registers primary key fields and then reads every join relation once. Each condition row
 * goes into one of two places: join-on field pairs, or ordinary field-versus-expression
 * conditions. Ordinary conditions are sorted into filters on the joined entity or on the main
 * side. The getters then turn this shared state into AlgoX aliases, real field names and QFilter
 * lists, and report which entity ends up as the real main entity.
 */
package kd.hr.hbp.business.service.complexobj.algox.parser.specific;

import com.google.common.collect.Lists;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.JoinType;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.LongProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.service.complexobj.algox.model.AlgoXFieldInfo;
import kd.hr.hbp.business.service.complexobj.algox.parser.AlgoXParser;
import kd.hr.hbp.business.service.complexobj.algox.parser.IAlgoXParser;
import kd.hr.hbp.business.service.complexobj.model.Tuple2;
import kd.hr.hbp.business.service.complexobj.util.JoinExprUtil;
import kd.hr.hbp.business.service.complexobj.util.MainEntityTypeUtil;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.complexobj.DataTypeEnum;
import kd.hr.hbp.common.model.complexobj.HRComplexObjConditionRow;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.complexobj.HRComplexObjJoinRelation;
import kd.hr.hbp.common.model.complexobj.SortFieldInfo;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * AlgoX复杂对象算法-关联实体处理者
 */
public class AlgoXRelEntityParser implements IAlgoXParser {

	private static final long serialVersionUID = 4150472841524338118L;

	/**
	 * Join-on field pairs for each joined-entity alias. When the joined entity's field is on the
	 * left it is stored second, so t2 holds that field whenever one side belongs to the joined
	 * entity.
	 */
	private final Map<String, Set<Tuple2<String, String>>> relEntityAliasOnAlgoxAliasMap = new HashMap<>();
	/**
	 * Every ordinary condition row of a relation, whichever entity its left field belongs to.
	 */
	private final Map<String, Set<HRComplexObjConditionRow>> relEntityAliasAndConditionRowMap = new HashMap<>();
	/**
	 * The subset of ordinary rows whose left field does not belong to the joined entity; these
	 * become main-side filters.
	 */
	private final Map<String, Set<HRComplexObjConditionRow>> mainEntityToRelAliasAndMainConditionRowMap = new HashMap<>();
	/**
	 * Set to true only when a join-on pair uses the joined entity's primary key; aliases without
	 * an entry read as false.
	 */
	private final Map<String, Boolean> isMultiToOneCheckMap = new HashMap<>();
	/**
	 * Starts false for every alias in init and is raised by the left/right join rules in
	 * parseJoinRelationList.
	 */
	private final Map<String, Boolean> combineJoinEntityMap = new HashMap<>();
	/**
	 * Filled by algoxParser.addEntityFieldInfo together with relEntityAliasFieldInfoMap; as a
	 * LinkedHashMap it keeps fields in the order they were registered.
	 */
	private final Map<String, AlgoXFieldInfo> mainEntityAlgoxFieldInfoMap = new LinkedHashMap<>();
	private final Map<String, Map<String, AlgoXFieldInfo>> relEntityAliasFieldInfoMap = new HashMap<>();
	/**
	 * Keyed by the context entity number for the main entity and by alias for joined entities,
	 * despite its name.
	 */
	private final Map<String, AlgoXFieldInfo> entityNumberToPrimaryKeyMap = new LinkedHashMap<>();

	private final HRComplexObjContext context;
	private final AlgoXParser algoxParser;
	/**
	 * Defaults to the context entity; parseJoinRelationList may replace it with a joined entity
	 * for right or inner joins.
	 */
	private String realMainEntityAlias;
	private String realMainEntityNumber;

	/**
	 * 构造器
	 *
	 * @param context context
	 * @param algoxParser algoxParser
	 */
	public AlgoXRelEntityParser(HRComplexObjContext context, AlgoXParser algoxParser) {
		this.context = context;
		this.algoxParser = algoxParser;
		// 设置真实的主实体
		this.realMainEntityAlias = context.getEntityNumber();
		this.realMainEntityNumber = context.getEntityNumber();
		// Must run after the real-main defaults are set, because parsing may overwrite them.
		init();
	}

	@Override
	public final void init() {
		List<HRComplexObjJoinRelation> joinRelationList = context.getJoinRelationList();
		// 最后返回数据需要主字段，加入主字段即可
		MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(context.getEntityNumber());
		mainEntityType.getPrimaryKey().getName();
		// The main primary key is registered before any join field, because the returned data
		// always needs it.
		algoxParser.addEntityFieldInfo(mainEntityType.getPrimaryKey().getName(), this.relEntityAliasFieldInfoMap,
			this.mainEntityAlgoxFieldInfoMap);
		this.entityNumberToPrimaryKeyMap.put(context.getEntityNumber(), algoxParser.getNormalAlgoXFieldInfo(mainEntityType.getPrimaryKey().getName()));
		if (!CollectionUtils.isEmpty(joinRelationList)) {
			joinRelationList.forEach(joinRelation -> {
				String relEntityAlias = joinRelation.getRelEntityAlias();
				// Creating the containers for every alias up front lets parseJoinRelationList call
				// get() on them without null checks.
				this.relEntityAliasOnAlgoxAliasMap.put(relEntityAlias, new HashSet<>());
				this.relEntityAliasAndConditionRowMap.put(relEntityAlias, new HashSet<>());
				this.combineJoinEntityMap.put(relEntityAlias, false);
				this.relEntityAliasFieldInfoMap.put(relEntityAlias, new LinkedHashMap<>());
			});
			parseJoinRelationList(joinRelationList);
		}
	}

	@ExcludeFromJacocoGeneratedReport
	private void parseJoinRelationList(List<HRComplexObjJoinRelation> joinRelationList) {
		MainEntityTypeUtil mainEntityTypeUtil = new MainEntityTypeUtil();
		for (HRComplexObjJoinRelation joinRelation : joinRelationList) {
			// 拿到关联表和主表的关联关系
			List<HRComplexObjConditionRow> complexObjConditionRowList = joinRelation.getCondition();
			String relEntityAlias = joinRelation.getRelEntityAlias();
			String joinType = joinRelation.getJoinType();
			String relEntityNumber = algoxParser.getRelEntityNumber(relEntityAlias);
			MainEntityType relEntityType = mainEntityTypeUtil.getMainEntityType(relEntityNumber);
			ISimpleProperty primaryKey = relEntityType.getPrimaryKey();
			// 添加主键字段及信息
			String relPrimaryAlias = relEntityAlias + "." + primaryKey.getName();
			algoxParser.addEntityFieldInfo(relPrimaryAlias, this.relEntityAliasFieldInfoMap,
				this.mainEntityAlgoxFieldInfoMap);
			this.entityNumberToPrimaryKeyMap.put(relEntityAlias, algoxParser.getNormalAlgoXFieldInfo(relPrimaryAlias));
			for (HRComplexObjConditionRow conditionRow : complexObjConditionRowList) {
				// 右边是字段的条件作为join on条件
				if (conditionRow.isRightFieldItem()) {
					Set<Tuple2<String, String>> joinEntityAliasOnFieldSet =
						this.relEntityAliasOnAlgoxAliasMap.get(relEntityAlias);
					String leftItem = conditionRow.getLeftItem();
					String rightItem = conditionRow.getRightItem();
					String prefixAlias = algoxParser.parseAliasReturnRelEntityAlias(leftItem);
					if (HRStringUtils.equals(prefixAlias, relEntityAlias)) {
						// 如果左边是关联实体的字段，则要将右边放在前面验证多对一(多实体中是否含有关联实体的主键条件)
						joinEntityAliasOnFieldSet.add(new Tuple2<>(rightItem, leftItem));
						// Strips the alias and the dot; for "e1.id" with alias "e1" the offset is
						// 2 + 1 = 3, leaving "id".
						String fieldName = leftItem.substring(relEntityAlias.length() + "." .length());
						if (primaryKey.getName().equals(fieldName)) {
							isMultiToOneCheckMap.put(relEntityAlias, Boolean.TRUE);
						}
					} else {
						// 如果左边不是关联实体的字段
						joinEntityAliasOnFieldSet.add(new Tuple2<>(leftItem, rightItem));
						// 判断右边是否是关联实体的字段
						if (rightItem.contains(relEntityAlias)) {
							// 判断右边是不是关联实体的主键字段
							String fieldName = rightItem.substring(relEntityAlias.length() + ".".length());
							if (primaryKey.getName().equals(fieldName)) {
								isMultiToOneCheckMap.put(relEntityAlias, Boolean.TRUE);
							}
						}
					}
					// joinOn条件中的所有字段，也需加入到查询字段
					algoxParser.addEntityFieldInfo(leftItem, this.relEntityAliasFieldInfoMap,
						this.mainEntityAlgoxFieldInfoMap);
					algoxParser.addEntityFieldInfo(rightItem, this.relEntityAliasFieldInfoMap,
						this.mainEntityAlgoxFieldInfoMap);
					// Join-on rows stop here, so they never affect the combine flag, the condition
					// maps or the real main entity choice.
					continue;
				}
				// 以下为普通条件，右边为表达式
				String leftItem = conditionRow.getLeftItem();
				String prefixAlias = algoxParser.parseAliasReturnRelEntityAlias(leftItem);
				// 左关联时条件不在关联实体上、右关联时条件在关联实体上，标记为合并实体
				if (JoinType.LEFT.getName().equals(joinType) && !HRStringUtils.equals(prefixAlias, relEntityAlias)) {
					combineJoinEntityMap.put(relEntityAlias, true);
				} else if (JoinType.RIGHT.getName().equals(joinType) && HRStringUtils.equals(prefixAlias, relEntityAlias)) {
					combineJoinEntityMap.put(relEntityAlias, true);
				}
				// 其他实体的条件作为主实体条件
				if (!HRStringUtils.equals(prefixAlias, relEntityAlias)) {
					// putIfAbsent makes sure the set exists, so computeIfPresent always runs and
					// adds the row.
					this.mainEntityToRelAliasAndMainConditionRowMap.putIfAbsent(relEntityAlias, new HashSet<>());
					this.mainEntityToRelAliasAndMainConditionRowMap.computeIfPresent(relEntityAlias, (key, set) -> {
						set.add(conditionRow);
						return set;
					});
						}
					// Every ordinary row is kept here; getRelJoinQFilterList later keeps only the
					// joined entity's own rows unless isAllFilter is set.
					this.relEntityAliasAndConditionRowMap.get(relEntityAlias).add(conditionRow);
					// 加入字段
					algoxParser.addEntityFieldInfo(leftItem, this.relEntityAliasFieldInfoMap, this.mainEntityAlgoxFieldInfoMap);
				}
				// 右关联时以关联实体作为真实主实体
				if (JoinType.RIGHT.getName().equals(joinType)) {
					// This block runs once per relation and every branch assigns both fields, so
					// the relation processed last decides the real main entity.
					this.realMainEntityAlias = joinRelation.getRelEntityAlias();
					this.realMainEntityNumber = joinRelation.getRelEntityNumber();
				} else if (JoinType.INNER.getName().equals(joinType)) {
					// For an inner join, the joined entity becomes the real main entity only when
					// the first sort field belongs to it; otherwise the context entity stays main.
					SortFieldInfo firstSortFieldInfo = algoxParser.getFirstSortFieldInfo();
					if (firstSortFieldInfo != null) {
						String entityAlias =
							algoxParser.parseAliasReturnEntityAlias(firstSortFieldInfo.getFieldAlias());
						if (joinRelation.getRelEntityAlias().equals(entityAlias)) {
							this.realMainEntityAlias = joinRelation.getRelEntityAlias();
							this.realMainEntityNumber = joinRelation.getRelEntityNumber();
						} else {
							this.realMainEntityAlias = context.getEntityNumber();
							this.realMainEntityNumber = context.getEntityNumber();
						}
					} else {
						this.realMainEntityAlias = context.getEntityNumber();
						this.realMainEntityNumber = context.getEntityNumber();
					}
				} else {
					this.realMainEntityAlias = context.getEntityNumber();
					this.realMainEntityNumber = context.getEntityNumber();
				}
		}
	}

	/**
	 * 获取实体join on关系
	 *
	 * @param relEntityAlias 关联实体别名
	 * @return {@link Set<Tuple2>}
	 */
	public Set<Tuple2<String, String>> relEntityAliasOnAlgoXAliasSet(String relEntityAlias) {
		// Looks up each field of a join-on pair in the parser's full field map and swaps it for
		// its AlgoX alias, keeping the pair order. The alias must be one registered in init.
		Set<Tuple2<String, String>> relEntityAliasOnFieldSet =
			this.relEntityAliasOnAlgoxAliasMap.get(relEntityAlias);
		Map<String, AlgoXFieldInfo> allFieldInfoMap = algoxParser.getAllFieldInfoMap();
		return relEntityAliasOnFieldSet.stream().map(
			joinEntityAliasOnField -> new Tuple2<>(allFieldInfoMap.get(joinEntityAliasOnField.t1).getAlgoXAlias(),
				allFieldInfoMap.get(joinEntityAliasOnField.t2).getAlgoXAlias())).collect(Collectors.toSet());
	}

	public Set<Tuple2<String, String>> relEntityAliasOnRealFileNameSet(String relEntityAlias) {
		Set<Tuple2<String, String>> relEntityAliasOnFieldSet =
			this.relEntityAliasOnAlgoxAliasMap.get(relEntityAlias);
		Map<String, AlgoXFieldInfo> allFieldInfoMap = algoxParser.getAllFieldInfoMap();
		// Same pairs as relEntityAliasOnAlgoXAliasSet, but resolved to real field names instead of
		// AlgoX aliases.
		return relEntityAliasOnFieldSet.stream().map(
			joinEntityAliasOnField -> new Tuple2<>(allFieldInfoMap.get(joinEntityAliasOnField.t1).getRealFieldName(),
				allFieldInfoMap.get(joinEntityAliasOnField.t2).getRealFieldName())).collect(Collectors.toSet());
	}

	public Set<Tuple2<String, String>> relEntityAliasOnRealFileNameSetExcludeDatetime(String relEntityAlias) {
		Set<Tuple2<String, String>> relEntityAliasOnFieldSet = this.relEntityAliasOnAlgoxAliasMap.get(relEntityAlias);
		Map<String, AlgoXFieldInfo> allFieldInfoMap = algoxParser.getAllFieldInfoMap();
		// Drops a pair when either side has no field info or is a DATETIME field. The map step
		// after it therefore only sees resolvable fields.
		return relEntityAliasOnFieldSet.stream().filter(pair -> {
			AlgoXFieldInfo leftField = allFieldInfoMap.get(pair.t1);
			AlgoXFieldInfo rightField = allFieldInfoMap.get(pair.t2);
			// 去掉字段信息缺失及日期字段
			return leftField != null && rightField != null && DataTypeEnum.DATETIME != leftField.getFieldInfo().getDataType() && DataTypeEnum.DATETIME != rightField.getFieldInfo().getDataType();
		}).map(pair -> new Tuple2<>(allFieldInfoMap.get(pair.t1).getRealFieldName(),
				allFieldInfoMap.get(pair.t2).getRealFieldName())).collect(Collectors.toSet());
	}

	/**
	 * 获取关联实体相关的条件转换成的qfilter
	 * 表达需要是 字段 操作符 表达式
	 *
	 * @param relEntityAlias 关联实体别名
	 * @param isAllFilter 是否包含其他实体的条件
	 * @return { @link List<QFilter>}
	 */
	public List<QFilter> getRelJoinQFilterList(String relEntityAlias, boolean isAllFilter) {
		// Builds the joined entity's filters from its ordinary condition rows, then adds non-empty
		// checks for its join-on fields.
		List<QFilter> relQFilterList = new ArrayList<>();
		Set<HRComplexObjConditionRow> conditionRowSet = this.relEntityAliasAndConditionRowMap.get(relEntityAlias);
		for (HRComplexObjConditionRow conditionRow : conditionRowSet) {
			String leftItem = conditionRow.getLeftItem();
			String prefixAlias = algoxParser.parseAliasReturnRelEntityAlias(leftItem);
			// With isAllFilter false, only rows whose left field is prefixed by this alias pass.
			// With true, rows on other entities are included as well.
			if (isAllFilter || relEntityAlias.equals(prefixAlias)) {
				// The converted filter is named by AlgoX alias, so the next two steps rename it
				// and any nested filter back to the original field name.
				QFilter qFilter = conditionTransToQfilter(conditionRow);
				// 设置为原始属性名
				qFilter.__setProperty(leftItem);
				// 递归处理嵌套的QFilter，将其property重置为原始属性名
				resetNestedQFilterProperty(qFilter, leftItem, algoxParser.getAlgoXAliasByAlias(leftItem));
				relQFilterList.add(qFilter);
			}
		}
		// 加入参与关联的字段不为空条件
		addRelExtraQFilters(relEntityAlias, relQFilterList, false);
		return relQFilterList;
	}

	/**
	 * 递归重置嵌套 QFilter 的 property 为其原始属性名。
	 */
	private void resetNestedQFilterProperty(QFilter qFilter, String originalProperty, String algoXAlias) {
		// Without an AlgoX alias there is nothing to match nested properties against.
		if (HRStringUtils.isEmpty(algoXAlias)) {
			return;
		}
		List<QFilter.QFilterNest> nests = qFilter.getNests(true);
		if (nests == null || nests.isEmpty()) {
			return;
		}
		for (QFilter.QFilterNest nest : nests) {
			QFilter nestFilter = nest.getFilter();
			// Only nests built on the same AlgoX alias are renamed. An example is the "is null"
			// alternative added for ">=" date conditions, which the top-level __setProperty does
			// not reach.
			if (algoXAlias.equals(nestFilter.getProperty())) {
				// 设置嵌套条件的property为原始属性名
				nestFilter.__setProperty(originalProperty);
				// 递归处理更深层次的嵌套
				resetNestedQFilterProperty(nestFilter, originalProperty, algoXAlias);
			}
		}
	}

	/**
	 * 条件转换成qfilter
	 *
	 * @param conditionRow 条件信息
	 * @return {@link QFilter}
	 */
	@ExcludeFromJacocoGeneratedReport
	private QFilter conditionTransToQfilter(HRComplexObjConditionRow conditionRow) {
		String leftItem = conditionRow.getLeftItem();
		String rightItemVal = conditionRow.getRightItem();
		String compareOp = conditionRow.getCompareOp();
		QFilter qFilter;
		// 多选
		if ("in".equals(compareOp) || "not in".equals(compareOp)) {
			// "a,b" splits into ["a","b"]. Only the first value decides whether the whole list is
			// treated as dates.
			String[] split = rightItemVal.split(",");
			String firstFilterVal = split[0];
			if (JoinExprUtil.isDateExpr(firstFilterVal)) {
				List<Date> filterDateList = new ArrayList<>(split.length);
				for (String filterDateStr : split) {
					Date date;
					try {
						date = JoinExprUtil.exprToDate(filterDateStr);
					} catch (ParseException e) {
						// Any value that fails to parse stops the conversion and reports the whole
						// right-hand text.
						throw new KDBizException("date error:" + rightItemVal);
					}
					filterDateList.add(date);
				}
				qFilter =
					new QFilter(algoxParser.getAlgoXAliasByAlias(leftItem), compareOp, filterDateList);
			} else {
				// Non-date lists are written as text; alias "x", op "in" and value "1,2" give "x
				// in (1,2)".
				qFilter = QFilter.of(
					algoxParser.getAlgoXAliasByAlias(leftItem) + " " + compareOp + " (" + rightItemVal + ")");
			}
		} else if (JoinExprUtil.isDateExpr(rightItemVal)) {
			Date date;
			try {
				date = JoinExprUtil.exprToDate(rightItemVal);
			} catch (ParseException e) {
				throw new KDBizException("date error:" + rightItemVal);
			}
			qFilter = new QFilter(algoxParser.getAlgoXAliasByAlias(leftItem), compareOp, date);
			//大于等于条件需多加一个空的条件
			if (">=".equals(compareOp)) {
				qFilter = qFilter
					.or(new QFilter(algoxParser.getAlgoXAliasByAlias(leftItem), "is null", null));
			}
		} else {
			// All other conditions are parsed from the text "alias op value", so the right item
			// must already be a valid QFilter expression.
			qFilter = QFilter.of(
				algoxParser.getAlgoXAliasByAlias(leftItem) + " " + compareOp + " " + rightItemVal);
		}
		return qFilter;
	}

	/**
	 * 加入本表在joinon条件中字段不为空的过滤
	 *
	 * @param relEntityAlias  关联实体别名
	 * @param relQFilterList 过滤条件列表
	 * @param isMain 是否按主实体字段处理
	 */
	private void addRelExtraQFilters(String relEntityAlias, List<QFilter> relQFilterList, boolean isMain) {
		Set<Tuple2<String, String>> tuple2Set = this.relEntityAliasOnAlgoxAliasMap.get(relEntityAlias);
		// 加字段不为空的过滤条件
		String entityAlias = isMain ? context.getEntityNumber() : relEntityAlias;
		MainEntityType entityType = algoxParser.getEntityTypeByAlias(entityAlias);
		for (Tuple2<String, String> tuple2 : tuple2Set) {
			// 主实体取左边字段，关联实体取右边字段并去掉别名前缀
			String relFieldName =
				isMain ? tuple2.t1 : tuple2.t2.substring(relEntityAlias.length() + ".".length());
			if (relFieldName.contains(".")) {
				// For "org.number", if "org" is an entry of the entity, "number" is read from that
				// entry. Otherwise "org" is read as a property of the entity itself.
				String[] split = relFieldName.split("\\.");
				Map<String, EntityType> allEntities = entityType.getAllEntities();
				EntityType entryType = allEntities.get(split[0]);
				DynamicProperty property;
				// 获取不到分录时，从实体上取第一段对应的属性
				if (entryType != null) {
					property = entryType.getProperty(split[1]);
				} else {
					property = entityType.getProperty(split[0]);
				}
				addQFilterByPropertyType(property, relQFilterList, relFieldName);
			} else {
				DynamicProperty property = entityType.getProperty(relFieldName);
				addQFilterByPropertyType(property, relQFilterList, relFieldName);
			}
		}
	}

	@ExcludeFromJacocoGeneratedReport
	private void addQFilterByPropertyType(DynamicProperty property, List<QFilter> relQFilterList, String relFieldName) {
		// Basedata fields whose referenced entity has a Long key, and plain Long fields, count as
		// filled when the id is above 0. Every other property gets "is not null".
		if (property instanceof BasedataProp) {
			IDataEntityType complexType = ((BasedataProp)property).getComplexType();
			ISimpleProperty primaryKey = complexType.getPrimaryKey();
			if (primaryKey instanceof LongProp) {
				// 长整型主键按id大于0过滤，字段不以.id结尾时替换最后一段为id
				if (relFieldName.endsWith(".id")) {
					relQFilterList.add(new QFilter(relFieldName, ">", 0L));
				} else {
					// The last segment is replaced by "id", so "org.number" is filtered as "org.id
					// > 0"; a name without a dot, such as "org", gets ".id" appended.
					int dotIndex = relFieldName.lastIndexOf('.');
					String basedataName = dotIndex < 0 ? relFieldName : relFieldName.substring(0, dotIndex);
					relQFilterList.add(new QFilter(basedataName + ".id", ">", 0L));
				}
			} else {
				// 非长整型的主键
				relQFilterList.add(new QFilter(relFieldName, "is not null", null));
			}
		} else if (property instanceof LongProp) {
			relQFilterList.add(new QFilter(relFieldName, ">", 0L));
		} else {
			relQFilterList.add(new QFilter(relFieldName, "is not null", null));
		}
	}

	/**
	 * 获取主实体关联条件相关的条件转换成的qfilter
	 * 表达需要是 字段 操作符 表达式
	 *
	 * @param relEntityAlias 关联实体别名
	 * @return { @link List<QFilter>}
	 */
	@ExcludeFromJacocoGeneratedReport
	public List<QFilter> getMainJoinQFilterList(String relEntityAlias) {
		// Builds filters from the rows of this relation that sit on other entities, then adds
		// non-empty checks for the main-side join-on fields.
		List<QFilter> qFilterList = new ArrayList<>();
		Set<HRComplexObjConditionRow> conditionRowSet =
			this.mainEntityToRelAliasAndMainConditionRowMap.get(relEntityAlias);
		// The set exists only if the relation had at least one ordinary row outside the joined
		// entity, so null simply means there are no such conditions.
		if (conditionRowSet != null) {
			for (HRComplexObjConditionRow conditionRow : conditionRowSet) {
				String leftItem = conditionRow.getLeftItem();
				QFilter qFilter = conditionTransToQfilter(conditionRow);
				// 设置为原始属性名
				qFilter.__setProperty(leftItem);
				// 递归处理嵌套的QFilter，将其property重置为原始属性名
				resetNestedQFilterProperty(qFilter, leftItem, algoxParser.getAlgoXAliasByAlias(leftItem));
				qFilterList.add(qFilter);
			}
		}
		// 加入参与关联的字段不为空条件
		addRelExtraQFilters(relEntityAlias, qFilterList, true);
		return qFilterList;
	}

	/**
	 * 是否需要多对一处理
	 *
	 * @param relEntityAlias 关联实体别名
	 * @return boolean
	 */
	@ExcludeFromJacocoGeneratedReport
	public Boolean checkIsMultiToOne(String relEntityAlias) {
		// True tells callers that the join matches on the joined entity's primary key.
		return this.isMultiToOneCheckMap.getOrDefault(relEntityAlias, Boolean.FALSE);
	}

	/**
	 * 是否包含合并实体
	 *
	 * @param relEntityAlias 关联实体别名
	 * @return boolean
	 */
	public boolean containsCombineJoinEntity(String relEntityAlias) {
		// Unboxes the flag stored in init, so the alias must be one of the configured join
		// relations.
		return this.combineJoinEntityMap.get(relEntityAlias);
	}

	/**
	 * 获取主实体（合并实体为混合）字段信息
	 *
	 * @return {@link Collection<AlgoXFieldInfo>}
	 */
	public Collection<AlgoXFieldInfo> getMainEntityAlgoxFieldInfoCollection() {
		// Returns a live view of the map in registration order, not a copy.
		return this.mainEntityAlgoxFieldInfoMap.values();
	}

	/**
	 * 获取关联实体字段信息
	 *
	 * @param relEntityAlias 关联实体别名
	 * @return {@link Collection<AlgoXFieldInfo>}
	 */
	public Collection<AlgoXFieldInfo> getRelEntityFieldInfoCollection(String relEntityAlias) {
		// Returns a view of the alias's field map; the alias must have been set up in init.
		return this.relEntityAliasFieldInfoMap.get(relEntityAlias).values();
	}

	/**
	 * 获取主键字段信息
	 *
	 * @return {@link AlgoXFieldInfo}
	 */
	public AlgoXFieldInfo getEntityPrimaryFieldInfo(String entityAlias) {
		// Pass the context entity number for the main entity's key and the alias for a joined
		// entity.
		return this.entityNumberToPrimaryKeyMap.get(entityAlias);
	}

	/**
	 * 获取主键字段信息集合
	 *
	 * @return {@link Collection<AlgoXFieldInfo>}
	 */
	@ExcludeFromJacocoGeneratedReport
	public Collection<AlgoXFieldInfo> getEntityPrimaryFieldInfoCollection(String entityAlias) {
		// Wraps the single key info in a one-element list; the element is null if nothing was
		// registered for the alias.
		return Lists.newArrayList(getEntityPrimaryFieldInfo(entityAlias));
	}

	public String getRealMainEntityAlias() {
		// Holds the alias chosen by the last relation parsed, or the context entity number if
		// nothing changed it.
		return realMainEntityAlias;
	}

	public String getRealMainEntityNumber() {
		return realMainEntityNumber;
	}
}
