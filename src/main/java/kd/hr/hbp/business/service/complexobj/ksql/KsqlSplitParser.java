/*
 * Builds a tree of the complex object's join relations rooted at the main entity, decides whether
 * a query may be split, and hands out a batch of entity aliases for each split query. The
 * constructor clones the context and builds the tree once. Each getNextSplitEntityAlias call bumps
 * a counter: the first call takes the entities used by filters and sorts, plus their ancestors,
 * and then fills the spare capacity; later calls pick from nodes not yet marked selected.
 * Selection state is shared through each node's selected flag and through supplementSize, the
 * remaining capacity that every add and fill method decrements.
 */
package kd.hr.hbp.business.service.complexobj.ksql;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.complexobj.AnObjJoinRelationNode;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.complexobj.HRComplexObjJoinRelation;
import kd.hr.hbp.common.model.complexobj.SortFieldInfo;

/**
 *  Ksql拆分分析器
 */
@ExcludeFromJacocoGeneratedReport
public class KsqlSplitParser {

	private final static Log LOGGER = LogFactory.getLog(KsqlSplitParser.class);
	
	//分拆条件：（仅满足以下条件才做拆分处理）
	//1、关联实体不少于8个
	//2、无右连接
	//3、过滤条件和排序条件的关联实体数量不超过5个
	/**
	 * 能拆分的关联实体数的阈值
	 */
	private final int separateThreshold = 8;
	/**
	 * 拆分的关联实体数
	 */
	private final int separateNum = 5;

	/**
	 * 复杂对象定义上下文
	 */
	private HRComplexObjContext complexObjCont;
	/**
	 * Synthetic node for the main entity, with long number "0" and alias and long alias both equal
	 * to the main entity number.
	 */
	private final AnObjJoinRelationNode root;
	/**
	 * Root plus one node per join relation, in list order. It includes nodes that could not be
	 * attached to the tree and is the candidate pool for every batch after the first.
	 */
	private final List<AnObjJoinRelationNode> allNodes = new ArrayList<>(10);
	/**
	 * 剩余分拆容量
	 */
	private int supplementSize;
	/**
	 * Counts calls to getNextSplitEntityAlias; only the first call takes the filter and sort path.
	 */
	private int count = 0;
	private static final String LONG_SEPARATOR = "!";

	/**
	 * When cloning is not supported the caller's context is shared, so later changes made through
	 * getComplexObjCont reach the caller.
	 */
	public KsqlSplitParser(HRComplexObjContext complexObjCont) {
		try {
			this.complexObjCont = complexObjCont.clone();
		} catch (CloneNotSupportedException e) {
			this.complexObjCont = complexObjCont;
		}
		// Built after the clone, so the tree reflects the context this parser keeps.
		root = getAnObjJoinRelationTree();
	}

	/**
	 * All four conditions must hold. For example, a relation long number "0!1!2!3!4!5" splits into
	 * 6 parts, which is more than 5, so splitting is refused. Eight or more relations are
	 * required, and no relation may be a RightJoin.
	 */
	public boolean isSplit() {
		return complexObjCont.getJoinRelationList().stream()
				//关联实体层级不超过5级
				.noneMatch(r -> r.getRelEntityLongNumber().split(LONG_SEPARATOR).length > separateNum)
				//无右连接
				&& complexObjCont.getJoinRelationList().stream().noneMatch(r -> "RightJoin".equals(r.getJoinType()))
				//关联实体不少于8个
				&& complexObjCont.getJoinRelationList().size() >= separateThreshold
				//过滤条件和排序条件的关联实体数量不超过5个
				&& this.getQfilterAndSortEntitiesSize() <= separateNum;
	}

	/**
	 * 过滤条件和排序条件的关联实体数量
	 *
	 * @return 实体数量
	 */
	private int getQfilterAndSortEntitiesSize() {
		// Distinct alias segments on the paths of filter and sort entities, plus one for every
		// user-defined sort field.
		int queryEntitySize = this.getQfilterAndSortEntityAlias().size();
		// 取自定义排序字段
		List<String> customSortField = complexObjCont.getSortFieldInfoList().stream().filter(sort -> SortFieldInfo.SORTORD_USER_DEFINED.equals(sort.getSortord())).map(SortFieldInfo::getFieldAlias).collect(Collectors.toList());
		return queryEntitySize + customSortField.size();
	}
	
	/**
	 * Maps each entity alias to its long alias, falling back to the main entity number when
	 * unmapped. It then splits on '!', so every ancestor on the path is counted: "main!a!b" yields
	 * {main, a, b}.
	 */
	private Set<String> getQfilterAndSortEntityAlias(Set<String> qfilterAndSortEntities,Map<String, String> entityNumberMaps){
		List<String> longEntityAliasList = new ArrayList<>(qfilterAndSortEntities.size());
		for (String entity : qfilterAndSortEntities) {
			longEntityAliasList.add(entityNumberMaps.getOrDefault(entity, complexObjCont.getEntityNumber()));
		}
		Set<String> entityAlias = new HashSet<>(16);
		for (String longEntityAlias : longEntityAliasList) {
			entityAlias.addAll(Arrays.stream(longEntityAlias.split(LONG_SEPARATOR)).collect(Collectors.toSet()));
		}
		return entityAlias;
	}

	/**
	 * 深度优先遍历树
	 *
	 * @param fields   树
	 * @param consumer 消费方法
	 */
	private void recursive(List<AnObjJoinRelationNode> fields, Consumer<AnObjJoinRelationNode> consumer) {
		if (CollectionUtils.isEmpty(fields)) {
			return;
		}
		for (AnObjJoinRelationNode children : fields) {
			consumer.accept(children);
			if (CollectionUtils.isNotEmpty(children.getChildren())) {
				this.recursive(children.getChildren(), consumer);
			}
		}
	}

	/**
	 * A field alias is attributed to the entity named before its first dot when that alias is
	 * known; otherwise it goes to the main entity. The result is then expanded to all path
	 * segments.
	 */
	private Set<String> getQfilterAndSortEntityAlias() {
		Map<String, String> entityAliasMaps = this.getEntityAliasMaps();
		Set<String> qfilterAndSortFields = getQfilterAndSortField();
		Set<String> qfilterAndSortEntities = qfilterAndSortFields.stream().map(str -> getFieldAliasEntity(entityAliasMaps.keySet(), str)).collect(Collectors.toSet());
		return getQfilterAndSortEntityAlias(qfilterAndSortEntities, entityAliasMaps);
	}

	/**
	 * 取实体别名与全局别名的映射
	 *
	 * @return 映射表
	 */
	private Map<String, String> getEntityAliasMaps() {
		// The root is put in explicitly because recursive only visits children. When two nodes
		// share an entity alias, the later one overwrites the earlier mapping.
		Map<String, String> entityAliasMaps = new HashMap<>(16);
		entityAliasMaps.put(root.getEntityAlias(), root.getLongEntityAlias());
		recursive(root.getChildren(), node -> {
			String s = entityAliasMaps.put(node.getEntityAlias(), node.getLongEntityAlias());
		});
		return entityAliasMaps;
	}

	/**
	 * 过滤条件 优先拆分
	 *
	 * @return 第一次拆分的实体别名
	 */
	private Set<String> getFirstSplitEntityAlias() {
		// With no filter or sort fields this degrades to an ordinary batch.
		Set<String> qfilterAndSortEntityAlias = getQfilterAndSortEntityAlias();
		if (CollectionUtils.isEmpty(qfilterAndSortEntityAlias)) {
			return getSplitEntityAlias();
		}
		// 自定义字段，去掉自定义字段数的剩余分拆能力
		List<String> customSortField = complexObjCont.getSortFieldInfoList().stream().filter(sort -> SortFieldInfo.SORTORD_USER_DEFINED.equals(sort.getSortord())).map(SortFieldInfo::getFieldAlias).collect(Collectors.toList());
		// Capacity is 5 minus the user-defined sort fields. Each node found below takes one more,
		// so 1 custom sort and 3 filter nodes leave 1 slot. An alias with no node (findNode
		// returns null) costs nothing.
		supplementSize = separateNum - customSortField.size();
		List<AnObjJoinRelationNode> selectNodes = new ArrayList<>(qfilterAndSortEntityAlias.size());
		for (String entityAlias : qfilterAndSortEntityAlias) {
			// 先选中过滤条件和排序条件涉及的节点
			addNode(selectNodes, findNode(root, entityAlias));
		}
		// Deeper nodes are handled first, so they claim the spare capacity before shallow ones.
		if (supplementSize > 0) {
			//按层级降序，层级深的优先补充剩余空位
			List<AnObjJoinRelationNode> sortNodes = selectNodes.stream().sorted((x, y) -> y.getLongNumber().split(LONG_SEPARATOR).length - x.getLongNumber().split(LONG_SEPARATOR).length).collect(Collectors.toList());
			firstFill(selectNodes, sortNodes);
			if (supplementSize > 0) {
				secondFill(selectNodes, sortNodes);
			}
			// The result keeps the original path segments and adds every node selected while
			// filling. All of them stay marked selected, so later batches do not pick them as
			// candidates.
			qfilterAndSortEntityAlias.addAll(selectNodes.stream().map(AnObjJoinRelationNode::getEntityAlias).collect(Collectors.toSet()));
		}
		LOGGER.info("entityAlias:{}", qfilterAndSortEntityAlias);
		return qfilterAndSortEntityAlias;
	}

	/**
	 * 拆分出的实体
	 *
	 * @return 实体别名
	 */
	private Set<String> getSplitEntityAlias() {
		// Later batches reset capacity to 5 and draw only from nodes not yet selected, deepest
		// first.
		Set<String> splitEntityAlias = new HashSet<>(16);
		//分拆容量
		supplementSize = separateNum;
		List<AnObjJoinRelationNode> selectNodes = new ArrayList<>(separateNum);
		List<AnObjJoinRelationNode> sortNodes = allNodes.stream().filter(n -> !n.isSelected()).sorted((x, y) -> y.getLongNumber().split(LONG_SEPARATOR).length - x.getLongNumber().split(LONG_SEPARATOR).length).collect(Collectors.toList());
		firstFill(selectNodes, sortNodes);
		if (supplementSize > 0) {
			secondFill(selectNodes, sortNodes);
		}
		splitEntityAlias.addAll(selectNodes.stream().map(AnObjJoinRelationNode::getEntityAlias).collect(Collectors.toSet()));
		LOGGER.info("entityAlias:{}", splitEntityAlias);
		return splitEntityAlias;
	}
	
	/**
	 * 把某节点下全部未选择的子节点加入到集合
	 *
	 * @param selectNodes 集合
	 * @param node        某个节点
	 */
	private void addChildren(List<AnObjJoinRelationNode> selectNodes, AnObjJoinRelationNode node) {
		// Takes every unselected direct child at once and charges their whole count against
		// capacity.
		List<AnObjJoinRelationNode> unSelectedNodes = node.getUnSelectedChildren();
		unSelectedNodes.forEach(n -> n.setSelected(true));
		selectNodes.addAll(unSelectedNodes);
		supplementSize -= unSelectedNodes.size();
	}

	/**
	 * @param selectNodes 集合
	 * @param node        节点
	 */
	private void addNode(List<AnObjJoinRelationNode> selectNodes, AnObjJoinRelationNode node) {
		// Null is ignored. There is no duplicate check, and capacity is decremented even when the
		// node was already selected earlier.
		if (node == null) {
			return;
		}
		node.setSelected(true);
		selectNodes.add(node);
		supplementSize--;
	}

	/**
	 * 逐级向上查找节点的父级，直到集合中已包含父级为止，并插入数据集
	 */
	private void addParent(List<AnObjJoinRelationNode> selectNodes, AnObjJoinRelationNode node) {
		// Walks up by long alias until the parent is already in this batch or the top is reached.
		// The root's long alias has no '!', so its parent lookup returns null. For example,
		// "main!a!b" adds "main!a" and then "main". Capacity is not checked here, so
		// supplementSize can fall below zero.
		AnObjJoinRelationNode tempNode = node;
		while (!hasParentNode(selectNodes, tempNode)) {
			AnObjJoinRelationNode parentNode = getParentNode(root, tempNode.getLongEntityAlias());
			if (parentNode == null) {
				return;
			}
			addNode(selectNodes, parentNode);
			tempNode = parentNode;
		}
	}

	/**
	 * 第二次填补剩余分拆容量
	 *
	 * @param selectNodes 集合
	 * @param sortNodes   满足排序节点
	 */
	private void secondFill(List<AnObjJoinRelationNode> selectNodes, List<AnObjJoinRelationNode> sortNodes) {
		// For each candidate: it selects the candidate and its ancestors if needed, then takes all
		// unselected children when they fit. Otherwise it first serves children that are already
		// selected but still have unselected children, then selects unselected children that have
		// unselected children of their own and fills beneath them, recursing as needed. It returns
		// as soon as capacity is zero or less.
		for (AnObjJoinRelationNode node : sortNodes) {
			if (!node.isSelected()) {
				addParent(selectNodes, node);
				addNode(selectNodes, node);
			}
			int unselectSize = node.getUnSelectedChildSize();
			if (unselectSize > 0) {
				// Children are only added as a whole group; a partial group is handled by
				// descending below instead.
				if (unselectSize <= supplementSize) {
					addChildren(selectNodes, node);
				} else {
					// 先处理已选择但仍有未选择子节点的子节点
					for (AnObjJoinRelationNode n : node.getChildren()) {
						int nUnselectSize = n.getUnSelectedChildSize();
						//nUnselectSize > 0 表示有未选择的子节点
						if (nUnselectSize > 0
							//n.isSelected() 表示该子节点已选择，但仍有未选择节点
								&& n.isSelected()) {
							//容量足够则添加其全部未选择子节点，否则向下递归填充
							if (nUnselectSize <= supplementSize) {
								addChildren(selectNodes, n);
							} else {
								// Recursing on the grandchildren treats them as candidates, so
								// each grandchild is selected with its ancestors.
								secondFill(selectNodes, n.getChildren());
							}
							if (supplementSize <= 0) {
								return;
							}
						}
					}

					// n.isSelected()=false且存在未选择节点 向下搜索
					for (AnObjJoinRelationNode n : node.getChildren()) {
						int nUnselectSize = n.getUnSelectedChildSize();
						if (nUnselectSize > 0 && !n.isSelected()) {
							addNode(selectNodes, n);
							if (supplementSize <= 0) {
								return;
							}
							if (nUnselectSize <= supplementSize) {
								addChildren(selectNodes, n);
							} else {
								secondFill(selectNodes, n.getChildren());
							}
						}
					}
				}
			}
			if (supplementSize <= 0) {
				return;
			}
		}
	}

	/**
	 * 判断那些选择项 是否包含当前节点的直系父级
	 */
	private boolean hasParentNode(List<AnObjJoinRelationNode> selectNodes, AnObjJoinRelationNode node) {
		// Matches on the long alias prefix without the last segment, and only within the current
		// batch list. An ancestor selected in an earlier batch is therefore added again, which
		// keeps each batch's path connected.
		return selectNodes.stream().anyMatch(n -> n.getLongEntityAlias().equals(getParentLongPrefix(node.getLongEntityAlias())));
	}
	
	/**
	 * 首次填补剩余分拆容量 添加指定节点的父级和子节点
	 *
	 * @param selectNodes 集合
	 * @param sortNodes   满足排序节点
	 */
	private void firstFill(List<AnObjJoinRelationNode> selectNodes, List<AnObjJoinRelationNode> sortNodes) {
		// Ancestors are always added before the capacity check, so one deep candidate may push
		// capacity below zero. Children are added only when all the unselected ones fit.
		for (AnObjJoinRelationNode node : sortNodes) {
			addParent(selectNodes, node);
			int unselectSize = node.getUnSelectedChildSize();
			if (unselectSize > 0 &&
					unselectSize <= supplementSize
			) {
				addChildren(selectNodes, node);
			}
			if (supplementSize <= 0) {
				return;
			}
		}
	}


	/**
	 * 获取复杂对象关联关系树
	 *
	 * @return root
	 */
	private AnObjJoinRelationNode getAnObjJoinRelationTree() {
		// Relations are processed in list order, and a parent is found by long number. A child
		// listed before its parent therefore stays an orphan: its long alias is its bare alias, it
		// is absent from the tree, but it remains in allNodes.
		AnObjJoinRelationNode root = new AnObjJoinRelationNode();
		root.setEntityNumber(complexObjCont.getEntityNumber());
		root.setEntityAlias(complexObjCont.getEntityNumber());
		root.setLongEntityAlias(complexObjCont.getEntityNumber());
		root.setLongNumber("0");
		allNodes.add(root);
		for (HRComplexObjJoinRelation joinRelation : complexObjCont.getJoinRelationList()) {
			//添加节点
			AnObjJoinRelationNode child = joinRelation2node(joinRelation);
			allNodes.add(child);

			// 把节点挂到父节点下，挂不上的打印日志，不中断取数
			//查找父节点的长编码
			String parentLongNumber = getParentLongPrefix(child.getLongNumber());
			AnObjJoinRelationNode parentNode = findNodeByNumber(root, parentLongNumber);
			if (null != parentNode) {
				//添加当前节点为父节点下的子节点
				child.setLongEntityAlias(parentNode.getLongEntityAlias() + LONG_SEPARATOR + child.getEntityAlias());
				parentNode.addChild(child);
			} else {
				LOGGER.warn("KsqlSplitParser cannot find parent node for entity: {}, longNumber: {}",
						child.getEntityAlias(), child.getLongNumber());
				//没有则当前节点长别名为实体别名
				child.setLongEntityAlias(child.getEntityAlias());
			}
		}
		return root;
	}

	/**
	 * 取当前节点的直系父级
	 *
	 * @param node            树
	 * @param longEntityAlias 节点长别名（父级!父级!当前）
	 * @return 直系父级
	 */
	private AnObjJoinRelationNode getParentNode(AnObjJoinRelationNode node, String longEntityAlias) {
		// An empty prefix means the node is at the top, so there is no parent.
		String parentLongEntityAlias = getParentLongPrefix(longEntityAlias);
		if (StringUtils.isEmpty(parentLongEntityAlias)) {
			return null;
		}
		return findNodeByLongEntityAlias(node, parentLongEntityAlias);
	}

	/**
	 * 根据长别名查找当前节点
	 * !是树的连接符
	 *
	 * @param node            树
	 * @param longEntityAlias 长别名
	 * @return 节点
	 */
	private AnObjJoinRelationNode findNodeByLongEntityAlias(AnObjJoinRelationNode node, String longEntityAlias) {
		// Depth-first search that returns the first match; long aliases are unique only as far as
		// the tree build makes them.
		if (node.getLongEntityAlias().equals(longEntityAlias)) {
			return node;
		}
		if (CollectionUtils.isNotEmpty(node.getChildren())) {
			for (AnObjJoinRelationNode children : node.getChildren()) {
				AnObjJoinRelationNode tempNode = findNodeByLongEntityAlias(children, longEntityAlias);
				if (null != tempNode) {
					return tempNode;
				}
			}
		}
		return null;
	}

	/**
	 * 根据实体别名查找当前节点
	 *
	 * @param node       树
	 * @param entityAlias 实体别名
	 * @return 节点
	 */
	private AnObjJoinRelationNode findNode(AnObjJoinRelationNode node, String entityAlias) {
		// Depth-first search by short alias; with duplicate aliases the first match in child order
		// wins.
		if (node.getEntityAlias().equals(entityAlias)) {
			return node;
		}
		if (CollectionUtils.isNotEmpty(node.getChildren())) {
			for (AnObjJoinRelationNode children : node.getChildren()) {
				AnObjJoinRelationNode tempNode = findNode(children, entityAlias);
				if (null != tempNode) {
					return tempNode;
				}
			}
		}
		return null;
	}
	
	/**
	 * Used only while building the tree, to attach a node under the node whose long number is its
	 * prefix.
	 */
	private AnObjJoinRelationNode findNodeByNumber(AnObjJoinRelationNode node, String longNumber) {
		if (node.getLongNumber().equals(longNumber)) {
			return node;
		}
		if (CollectionUtils.isNotEmpty(node.getChildren())) {
			for (AnObjJoinRelationNode children : node.getChildren()) {
				AnObjJoinRelationNode tempNode = findNodeByNumber(children, longNumber);
				if (null != tempNode) {
					return tempNode;
				}
			}
		}
		return null;
	}

	/**
	 * "a!b!c" yields "a!b"; a value with no separator, or an empty or null one, yields "".
	 */
	private String getParentLongPrefix(String longPrefix) {
		if (StringUtils.isEmpty(longPrefix) || !longPrefix.contains(LONG_SEPARATOR)) {
			return "";
		}
		return longPrefix.substring(0, longPrefix.lastIndexOf(LONG_SEPARATOR));
	}

	/**
	 * 关联关系转换为节点
	 */
	private AnObjJoinRelationNode joinRelation2node(HRComplexObjJoinRelation joinRelation) {
		// The long entity alias is left unset here and is assigned once the parent is known.
		AnObjJoinRelationNode child = new AnObjJoinRelationNode();
		child.setEntityNumber(joinRelation.getRelEntityNumber());
		child.setEntityAlias(joinRelation.getRelEntityAlias());
		child.setLongNumber(joinRelation.getRelEntityLongNumber());
		return child;
	}
	
	/**
	 * 下一次拆分的实体
	 * <br/>  首次拆分 优先过滤条件和排序条件涉及的实体，之后按层级选取未选择的实体
	 * @return 实体别名
	 */
	public Set<String> getNextSplitEntityAlias() {
		// Stateful: the result depends on how many times this has been called and on what earlier
		// batches selected.
		count++;
		LOGGER.info("count:{}", count);
		if (count == 1) {
			return getFirstSplitEntityAlias();
		}
		return getSplitEntityAlias();
	}



	/**
	 * 获取qfilter中的字段和排序字段
	 * <p>
	 * 遇到 1 != 1 不再处理后续的条件字段
	 * 跳过 1 = 1 条件
	 */
	private Set<String> getQfilterAndSortField() {
		// Filters are scanned by their string form. "1 = 1" is skipped, and "1 != 1" stops the
		// scan, so filters after it are not examined. Sort field aliases are always added.
		Set<String> fields = new HashSet<>(16);
		for (QFilter qFilter : complexObjCont.getQfilterList()) {
			if (qFilter == null || StringUtils.isEmpty(qFilter.toString())) {
				continue;
			}
			if (qFilter.toString().equals("1 = 1")) {
				continue;
			}
			if (qFilter.toString().equals("1 != 1")) {
				break;
			}
			collectQfilterProperties(qFilter, fields);
		}
		fields.addAll(complexObjCont.getSortFieldInfoList().stream().map(SortFieldInfo::getFieldAlias).collect(Collectors.toSet()));

		return fields;
	}

	/**
	 * Collects the property of the filter and of every nested filter, recursively.
	 */
	private void collectQfilterProperties(QFilter qFilter, Set<String> fields) {
		fields.add(qFilter.getProperty());
		List<QFilter.QFilterNest> nests = qFilter.getNests(false);
		for (QFilter.QFilterNest nest : nests) {
			collectQfilterProperties(nest.getFilter(), fields);
		}
	}

	/**
	 * For example, "a.name" returns "a" when "a" is a known entity alias. An alias with no dot is
	 * tested whole.
	 */
	public String getFieldAliasEntity(Set<String> entityNumbers, String fieldAlias) {
		String entityAlias = fieldAlias.split("\\.")[0];
		if (entityNumbers.contains(entityAlias)) {
			return entityAlias;
		}
		return complexObjCont.getEntityNumber();
	}


	/**
	 * Returns the clone made in the constructor, or the caller's own context when cloning failed.
	 */
	public HRComplexObjContext getComplexObjCont() {
		return complexObjCont;
	}
}
