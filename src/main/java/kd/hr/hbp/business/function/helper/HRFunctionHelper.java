/*
 * Keeps a process-wide registry of formula functions and evaluates spreadsheet-style expressions
 * against it. The static block seeds the registry with a few built-in aggregate and utility
 * functions. executeFunction collects the function names used in an expression through
 * parseFuncName, and initFunction compiles any user-defined ones, loaded from hrcs_function
 * records, into UDFunction instances. The compiled functions are added to the shared mapFunc and
 * tracked per tenant-account prefix in defineFunctions, and matching entries are then attached to
 * the execution context. The remaining methods query functions visible to an application, through
 * general-scope types plus types scoped to the app or its sub-apps, and shape them into
 * group/function trees for display.
 */
package kd.hr.hbp.business.function.helper;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javassist.CannotCompileException;
import javassist.NotFoundException;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DBRoute;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.function.GetCurrUserId;
import kd.bos.entity.function.RemoveTailZero;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.formula.excel.BinaryExpr;
import kd.bos.formula.excel.Expr;
import kd.bos.formula.excel.ExprList;
import kd.bos.formula.excel.ExprParser;
import kd.bos.formula.excel.FunCall;
import kd.bos.formula.excel.FunDef;
import kd.bos.formula.excel.MapExecuteContext;
import kd.bos.formula.excel.NamedExpr;
import kd.bos.formula.excel.Paren;
import kd.bos.formula.excel.UDFunction;
import kd.bos.formula.functions.Avg;
import kd.bos.formula.functions.Count;
import kd.bos.formula.functions.Max;
import kd.bos.formula.functions.Min;
import kd.bos.formula.functions.Sum;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.function.HRFuncLocalCacheMgr;
import kd.hr.hbp.business.service.formula.cal.FormulaAnalysis;
import kd.hr.hbp.business.service.formula.entity.item.FunctionItem;
import kd.hr.hbp.business.service.formula.entity.item.TreeNodeItem;
import kd.hr.hbp.business.service.formula.enums.ScopeTypeEnum;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.exception.HRException;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRStringUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 计算公式函数工具类
 */
public class HRFunctionHelper {

	private static final Log logger = LogFactory.getLog(HRFunctionHelper.class);

	/**
	 * Shared registry keyed by UDFunction.getName(), used by every tenant. It holds the built-ins
	 * from the static block plus every compiled user function, and entries are only ever added or
	 * overwritten, never removed.
	 */
	private static final HashMap<String, UDFunction> mapFunc = Maps.newHashMapWithExpectedSize(16);

	private static final HRBaseServiceHelper HRCS_FUNCTION_TYPE_HELPER =
			HRBaseServiceHelper.create("hrcs_functiontype");

	private static final HRBaseServiceHelper HRCS_FUNCTION_HELPER = new HRBaseServiceHelper("hrcs_function");

	private static final HRBaseServiceHelper APP_HELPER = new HRBaseServiceHelper("bos_devportal_bizapp");

	/**
	 * Names that initFunction must never look up in the database. The built-ins are stored
	 * upper-cased, while the FunDef names are stored exactly as getAllFuncNames returns them.
	 */
	private static final Set<String> platformFunctions = Sets.newHashSetWithExpectedSize(16);

	/**
	 * key:租户id+账户id+函数唯一标识 value:HRFunctionCacheEntity
	 */
	private static final Map<String, HRFunctionCacheEntity> defineFunctions = Maps.newHashMapWithExpectedSize(16);

	/**
	 * Sliding expiry window for defineFunctions entries: 1,800,000 ms = 30 minutes.
	 */
	private static final long FUNC_CACHE_TIME_OUT = 1800000L;

	static {
		Sum sum = new Sum();
		Max max = new Max();
		Min min = new Min();
		Avg avg = new Avg();
		Count count = new Count();
		RemoveTailZero removeTailZero = new RemoveTailZero();
		GetCurrUserId getCurrUserId = new GetCurrUserId();
		mapFunc.put(sum.getName(), sum);
		mapFunc.put(max.getName(), max);
		mapFunc.put(min.getName(), min);
		mapFunc.put(avg.getName(), avg);
		mapFunc.put(count.getName(), count);
		mapFunc.put(removeTailZero.getName(), removeTailZero);
		mapFunc.put(getCurrUserId.getName(), getCurrUserId);
		// The filter in initFunction upper-cases each candidate before testing membership, so a
		// FunDef name only excludes a function if it is stored here in upper case.
		platformFunctions.addAll(Arrays.asList(FunDef.getAllFuncNames()));
		platformFunctions.add(sum.getName().toUpperCase(Locale.ROOT));
		platformFunctions.add(max.getName().toUpperCase(Locale.ROOT));
		platformFunctions.add(min.getName().toUpperCase(Locale.ROOT));
		platformFunctions.add(avg.getName().toUpperCase(Locale.ROOT));
		platformFunctions.add(count.getName().toUpperCase(Locale.ROOT));
		platformFunctions.add(removeTailZero.getName().toUpperCase(Locale.ROOT));
		platformFunctions.add(getCurrUserId.getName().toUpperCase(Locale.ROOT));
	}

	public static HashMap<String, UDFunction> getMapFunc() {
		return mapFunc;
	}

	/**
	 * 初始化函数
	 * 
	 * @param funcNameSet 二次开发函数标注唯一集合
	 * @throws NotFoundException
	 * @throws CannotCompileException
	 * @throws NoSuchAlgorithmException
	 */
	public static synchronized void initFunction(Set<String> funcNameSet, String ctxPre)
			throws NotFoundException, CannotCompileException, HRException, NoSuchAlgorithmException {
		// A null or empty set means there is nothing to load.
		if (null == funcNameSet || funcNameSet.size() == 0) {
			return;
		}
		Set<String> funcNames = Sets.newHashSetWithExpectedSize(16);
		funcNames.addAll(funcNameSet);
		// 过滤掉平台函数
		funcNames = funcNames.stream().filter(funcName -> !platformFunctions.contains(funcName.toUpperCase(Locale.ROOT)))
				.collect(Collectors.toSet());
		if (funcNames.size() == 0) {
			return;
		}
		// 过滤已经存储到memory
		funcNames = funcNames.stream().filter(funcName -> {
			HRFunctionCacheEntity cacheEntity = defineFunctions.get(ctxPre + funcName);
			if (cacheEntity == null) {
				return Boolean.TRUE;
			} else {
				if ((System.currentTimeMillis() - FUNC_CACHE_TIME_OUT) < cacheEntity.getCurrentTimeMillis()) {
					cacheEntity.setCurrentTimeMillis(System.currentTimeMillis());
					return Boolean.FALSE;
				} else {
					return Boolean.TRUE;
				}
			}
		}).collect(Collectors.toSet());

		if (funcNames.size() == 0) {
			// 无需查询
			return;
		}
		// Only names that survived both filters reach the database, matched against the funkey
		// field.
		DynamicObject[] dynamicObjects = HRFunctionHelper.getFunctionArrayByFuncKeys(funcNames);
		if (null == dynamicObjects || dynamicObjects.length == 0) {
			// 函数未创建
			return;
		}
		for (DynamicObject func : dynamicObjects) {
			// 获取sha
			String funcExp = func.getString("funcexp");
			// Records without an expression are skipped and so never enter mapFunc or
			// defineFunctions.
			if (StringUtils.isEmpty(funcExp)) {
				continue;
			}
			String funcExpSha = FormulaAnalysis.shaStr(func.getString("funcexp"));
			// The hash is compared against every cached entry, whatever its prefix or age. An
			// expression whose hash is already present anywhere in defineFunctions is therefore
			// not compiled or restamped again.
			boolean isExist = defineFunctions.values().stream()
					.anyMatch(defineFunction -> funcExpSha.equals(defineFunction.getFuncExpSha()) ? true : false);
			if (isExist) {
				continue;
			}
			FunctionItem functionItem = FunctionItem.buildFunctionItem(func);
			// The define text gets the tenant-account prefix before compiling, and the same prefix
			// forms the defineFunctions key below.
			functionItem.setDefine(ctxPre + functionItem.getDefine());
			UDFunction udFunction = FormulaAnalysis.getFunctionExecuteInstance(functionItem);
			mapFunc.put(udFunction.getName(), udFunction);
			defineFunctions.put(ctxPre + udFunction.getName(),
					new HRFunctionCacheEntity(ctxPre + udFunction.getName(), funcExpSha, System.currentTimeMillis()));
		}
	}

	/**
	 * 执行函数
	 * 
	 * @param fcExecuteCode 函数代码
	 * @param params        参数
	 * @return
	 * @throws NotFoundException
	 * @throws CannotCompileException
	 * @throws NoSuchAlgorithmException
	 */
	public static Object executeFunction(String fcExecuteCode, Map<String, Object> params)
			throws NotFoundException, CannotCompileException, NoSuchAlgorithmException, HRException {
		// A null or empty code string is rejected before parsing.
		if (StringUtils.isEmpty(fcExecuteCode)) {
			throw new KDBizException("fcExecuteCode isEmpty");
		}
		Expr expr = ExprParser.parse(fcExecuteCode);
		return executeFunction(fcExecuteCode, expr, params);
	}

	/**
	 * 执行函数
	 * 
	 * @param fcExecuteCode 函数代码
	 * @param params        参数
	 * @return
	 * @throws NotFoundException
	 * @throws CannotCompileException
	 * @throws NoSuchAlgorithmException
	 */
	public static Object executeFunction(String fcExecuteCode, Expr expr, Map<String, Object> params)
			throws NotFoundException, CannotCompileException, NoSuchAlgorithmException, HRException {
		if (expr == null) {
			throw new KDBizException("expr isEmpty");
		}
		// Without params, the expression runs against an empty variable map.
		MapExecuteContext contextLocal = params != null ? new MapExecuteContext(params) : new MapExecuteContext();
		// 提取所有函数
		Set<String> funcNames = null;
		RequestContext ctx = RequestContext.get();
		// Prefix built from tenant id and account id, used to separate cache entries in
		// defineFunctions.
		String ctxPre = ctx.getTenantId() + ctx.getAccountId();
		// The function-name list is cached per expression text as JSON. initFunction runs only on
		// a cache miss, so a cached expression reuses whatever mapFunc currently holds.
		String funcNameStr = (String) HRFuncLocalCacheMgr.getCache(fcExecuteCode);
		if (HRStringUtils.isEmpty(funcNameStr)) {
			funcNames = Sets.newHashSetWithExpectedSize(16);
			parseFuncName(expr, funcNames);
			// 函数解析后缓存
			HRFuncLocalCacheMgr.putCache(fcExecuteCode, SerializationUtils.toJsonString(funcNames));
			// 初始化函数
			initFunction(funcNames, ctxPre);
		} else {
			// Deserialised as a raw Set from the stored JSON string array.
			funcNames = SerializationUtils.fromJsonString(funcNameStr, Set.class);
		}
		if (funcNames.size() == 0) {
			// 执行函数
			return expr.execute(contextLocal);
		}
		// 添加函数
		synchronized (HRFunctionHelper.class) {
			funcNames.stream().forEach(funcName -> {
				if (mapFunc.containsKey(funcName)) {
					contextLocal.addUDFunction(mapFunc.get(funcName));
				}
			});
		}
		// 执行函数
		return expr.execute(contextLocal);
	}

	/**
	 * Recursively walks the expression tree and adds the name of every function call and named
	 * expression into funcNames. Literals and other node types add nothing. Example: SUM(A,
	 * MYF(B+1)) yields {SUM, MYF}, and a repeated call collapses to one entry because the target
	 * is a Set.
	 */
	public static void parseFuncName(Expr expr, Set<String> funcNames) {
		if (expr == null) {
			return;
		}
		if (expr instanceof BinaryExpr) {
			BinaryExpr binaryExpr = (BinaryExpr) expr;
			Expr left = binaryExpr.getLeft();
			// 解析解析左表达式
			parseFuncName(left, funcNames);
			Expr right = binaryExpr.getRight();
			// 解析右表达式
			parseFuncName(right, funcNames);
		} else if (expr instanceof ExprList) {
			ExprList exprList = (ExprList) expr;
			if (exprList.list != null) {
				for (Expr expr1 : exprList.list) {
					// 解析表达式
					parseFuncName(expr1, funcNames);
				}
			}
		} else if (expr instanceof FunCall) {
			FunCall funCall = (FunCall) expr;
			// 获取函数名称
			funcNames.add(funCall.getName());
			if (funCall.getParams() != null) {
				for (Expr expr1 : funCall.getParams()) {
					// 解析表达式
					parseFuncName(expr1, funcNames);
				}
			}
		} else if (expr instanceof NamedExpr) {
			NamedExpr namedExpr = (NamedExpr) expr;
			funcNames.add(namedExpr.getName());
			// 解析表达式
			parseFuncName(namedExpr.getExpr(), funcNames);
		} else if (expr instanceof Paren) {
			Paren paren = (Paren) expr;
			// 解析表达式
			parseFuncName(paren.getExpr(), funcNames);
		}
	}

	/**
	 * 获取指定id的自定义函数item
	 * 
	 * @param groupFuncs
	 * @param funcID
	 * @return
	 */
	public static Optional<FunctionItem> getFunctionItem(List<FunctionItem> groupFuncs, String funcID) {
		// An empty group list or blank id gives an empty Optional instead of searching.
		if (CollectionUtils.isEmpty(groupFuncs) || StringUtils.isEmpty(funcID)) {
			return Optional.empty();
		}
		// Flattens the children of every group so the id is searched across all groups at once.
		// The match ignores case, and the first hit in group order wins.
		List<FunctionItem> functionItems = Lists.newArrayListWithCapacity(10);
		groupFuncs.stream().forEach(groupFunc -> {
			functionItems.addAll(groupFunc.getChildren());
		});
		Optional<FunctionItem> functionItemOptional = functionItems.stream()
				.filter(functionItem -> functionItem.getId().equalsIgnoreCase(funcID)).findFirst();
		return (functionItemOptional);
	}

	/**
	 * Blank app numbers yield an empty Optional without querying.
	 */
	public static Optional<List<FunctionItem>> getFuncItemList(String appNumber) {
		if (StringUtils.isEmpty(appNumber)) {
			return Optional.empty();
		}
		return changeDyArrayToTreeItemList(getFunctionArrByAppNumber(appNumber));
	}

	/**
	 * Same guard as getFuncItemList, but produces a flat item list rather than group nodes with
	 * children.
	 */
	public static Optional<List<TreeNodeItem>> getFuncTreeItemList(String appNumber) {
		if (StringUtils.isEmpty(appNumber)) {
			return Optional.empty();
		}
		return Optional.of(changeDyArrayToTreeItems(getFunctionArrByAppNumber(appNumber)));
	}

	private static Optional<List<TreeNode>> getFuncNodeList(String appNumber) {
		return changeDyArrayToTreeNodeList(getFunctionArrByAppNumber(appNumber));
	}

	/**
	 * List<DynamicObject> 转 TreeItem
	 * 
	 * @param functionDys
	 * @return
	 */
	private static Optional<List<FunctionItem>> changeDyArrayToTreeItemList(DynamicObject[] functionDys) {
		// groupingBy returns a HashMap, so group order in the result follows hash order, not the
		// query's sort order.
		List<FunctionItem> nodeTree = Lists.newArrayListWithCapacity(10);
		Map<String, List<DynamicObject>> funcMap =
				Arrays.stream(functionDys).collect(Collectors.groupingBy(functionDy -> {
					return functionDy.getString("group.number");
				}));
		for (Map.Entry<String, List<DynamicObject>> group : funcMap.entrySet()) {
			// 获取分组第一个自定义函数的信息
			DynamicObject groupObject = group.getValue().stream().findAny().get();
			if (Objects.isNull(groupObject)) {
				continue;
			}
			FunctionItem groupNode = new FunctionItem();
			groupNode.setId(group.getKey());
			// FC:函数
			groupNode.setItemCategory("FC");
			groupNode.setName(group.getValue().stream().findAny().get().getString("group.name"));
			groupNode.setHasChild(true);
			if (CollectionUtils.isEmpty(group.getValue())) {
				continue;
			}
			List<FunctionItem> functionItems = Lists.newArrayListWithExpectedSize(group.getValue().size());
			for (DynamicObject function : group.getValue()) {
				functionItems.add(FunctionItem.buildFunctionItem(function));
			}
			groupNode.setChildren(functionItems);
			nodeTree.add(groupNode);
		}
		return Optional.of(nodeTree);
	}

	/**
	 * List<DynamicObject> 转 TreeNode
	 * 
	 * @param functionDys
	 * @return
	 */
	private static Optional<List<TreeNode>> changeDyArrayToTreeNodeList(DynamicObject[] functionDys) {
		// Builds two-level TreeNode trees. Each group node has a null parent and the group number
		// as id, and each function becomes a leaf whose id is its funkey.
		Map<String, List<DynamicObject>> funcMap =
				Arrays.stream(functionDys).collect(Collectors.groupingBy(functionDy -> {
					return functionDy.getString("group.number");
				}));
		List<TreeNode> nodes = Lists.newArrayListWithCapacity(10);
		for (Map.Entry<String, List<DynamicObject>> group : funcMap.entrySet()) {
			TreeNode tn1 = new TreeNode(null, group.getKey(),
					group.getValue().stream().findAny().get().getString("group.name"), true);
			tn1.setIsOpened(true);
			if (CollectionUtils.isEmpty(group.getValue())) {
				continue;
			}
			for (DynamicObject function : group.getValue()) {
				TreeNode tn2 = new TreeNode(group.getKey(), function.getString("funkey"), function.getString("name"),
						false);
				tn2.setLeaf(true);
				tn1.addChild(tn2);
			}
			nodes.add(tn1);
		}
		return Optional.of(nodes);
	}

	/**
	 * 根据应用编码获取当前应用可使用的自定义函数
	 * 
	 * @param appNumber
	 * @return
	 */
	public static DynamicObject[] getFunctionArrByAppNumber(final String appNumber) {
		logger.info("appNumber:{}", appNumber);
		// 函数类型集合
		List<Long> functionTypeIds = HRFunctionHelper.queryHRComFunctionTypeIds();
		functionTypeIds =
				CollectionUtils.isNotEmpty(functionTypeIds) ? functionTypeIds : Lists.newArrayListWithExpectedSize(16);
		// 基于应用范围的函数类型
		Set<String> appIds = Sets.newHashSetWithExpectedSize(16);
		String appId = AppMetadataCache.getAppInfoByNumber(appNumber).getId();
		appIds.add(appId);
		// Business apps whose masterid equals this app id are treated as part of it, so their ids
		// join the scope lookup.
		QFilter filter = new QFilter("masterid", "=", appId);
		// 根据将子应用视为当前应用
		DynamicObjectCollection dyColl = APP_HELPER.queryOriginalCollection("id", new QFilter[] {filter});
		if (dyColl != null && dyColl.size() > 0) {
			appIds.addAll((Set<String>) (dyColl.stream().map(dy -> dy.getString("id")).collect(Collectors.toSet())));
		}
		// One "?" placeholder per app id. Example: the app plus two sub-apps gives "in(?,?,?)"
		// with three bound ids. At least the app's own id is always present.
		functionTypeIds.addAll(
				(List<Long>) HRDBUtil.query(new DBRoute("hr"),
						"select fid as \"id\" from t_hrcs_fttypeappscope where fbasedataid in("
								+ appIds.stream().map(obj -> "?").collect(Collectors.joining(",")) + ") ",
						appIds.toArray(), rs -> {
							List<Long> arrayList = new ArrayList<>(16);
							while (rs.next()) {
								arrayList.add(rs.getLong("id"));
							}
							return arrayList;
						}));
		// 查询参数
		List<QFilter> filters = Lists.newArrayListWithExpectedSize(4);
		// 启用
		filters.add(new QFilter("enable", "=", "1"));
		// 审核状态
		filters.add(new QFilter("status", "=", "C"));
		// 函数分类
		filters.add(new QFilter("group.id", "in", new HashSet<>(functionTypeIds)));
		// Unlike getFunctionArrayByFuncKeys, funcexp is not selected here, so these records serve
		// display only, not compilation.
		String queryField = "" + "id," + "name," + "uniqueCode," + "funkey," + "define," + "group.number,"
				+ "group.name," + "funcdatatype," + "isvariableparam," + "params.paramdatatype," + "params.paramname,"
				+ "params.paramdesc," + "description," + "example";
		// Sorted by type id, then group number, then function number.
		return HRCS_FUNCTION_HELPER.query(queryField, filters.toArray(new QFilter[0]),
				"group.id asc,group.number asc,number asc");
	}

	/**
	 * 根据函数key获取函数数据
	 * 
	 * @param funcKeys
	 * @return
	 */
	public static DynamicObject[] getFunctionArrayByFuncKeys(Set<String> funcKeys) {
		logger.info("funcKeys:{}", funcKeys);
		QFilter qFilter = new QFilter("funkey", "in", funcKeys);
		// funcexp is selected because initFunction hashes and compiles it. The importentry codes
		// are fetched alongside for building the FunctionItem.
		String queryField = "" + "id," + "name," + "uniqueCode," + "funcexp," + "funkey," + "define,"
				+ "group.number," + "group.name," + "funcdatatype," + "isvariableparam," + "params.paramdatatype," + "params.paramname,"
				+ "params.paramdesc," + "importentry.importcode";
		return HRCS_FUNCTION_HELPER.query(queryField, new QFilter[] {qFilter});
	}

	/**
	 * 获取已启用且适用范围为通用的函数类型集合
	 * 
	 * @return
	 */
	public static List<Long> queryHRComFunctionTypeIds() {
		// Returns ids of enabled types whose scope type is GENERAL, read as Long values.
		return (List<Long>) HRCS_FUNCTION_TYPE_HELPER.queryTranPropList("id", new QFilter[] {
				new QFilter("enable", "=", "1"),
				new QFilter("rgfscopetype", "=", ScopeTypeEnum.GENERAL.getValue())},
				"id", Long.class);
	}

	/**
	 * FunctionItem转TreeItem
	 * 
	 * @param functionDys
	 * @return
	 */
	public static List<TreeNodeItem> changeDyArrayToTreeItems(DynamicObject[] functionDys) {
		// Produces a flat list with one item per function first, followed by one FC node per
		// distinct group number. For duplicate group numbers the last record's group name is kept.
		// The capacity of length*2 covers the worst case of one group per function.
		Map<String, String> funcTypeMap = Maps.newHashMapWithExpectedSize(functionDys.length);
		List<TreeNodeItem> nodeItems = Lists.newArrayListWithExpectedSize(functionDys.length * 2);
		for (DynamicObject func : functionDys) {
			nodeItems.add(FunctionItem.buildFunctionItem(func));
			funcTypeMap.put(func.getString("group.number"), func.getString("group.name"));
		}
		for (Map.Entry<String, String> entry : funcTypeMap.entrySet()) {
			TreeNodeItem nodeItem = new TreeNodeItem("FC", entry.getKey(), "FC", entry.getValue());
			nodeItems.add(nodeItem);
		}
		return (nodeItems);
	}

}
