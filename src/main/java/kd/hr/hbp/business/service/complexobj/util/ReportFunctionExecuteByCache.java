/*
 * Evaluates report formulas through ReportFunctionExecuteService and memoizes the results in a
 * caller-supplied RptLRUCache, keyed by the formula text plus the parameter map. Both
 * getFormulaVal variants first shift Date parameters of time-zoned fields and build the key. They
 * then check whether the expression calls a function excluded from caching, and only on a miss
 * convert Boolean parameters and execute. Both conversions change the caller's parameter map in
 * place.
 */
package kd.hr.hbp.business.service.complexobj.util;

import com.google.common.collect.Sets;

import java.io.Serializable;
import java.text.ParseException;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.stream.Collectors;

import kd.bos.formula.excel.Expr;
import kd.hr.hbp.business.function.helper.HRFunctionHelper;
import kd.hr.hbp.business.function.service.ReportFunctionExecuteService;
import kd.hr.hbp.business.service.complexobj.RptLRUCache;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.complexobj.HRComplexObjFieldInfo;
import kd.hr.hbp.common.model.complexobj.TimeZoneInfo;
import kd.hr.hbp.common.util.ReportTimeZoneUtil;
import kd.hr.hbp.common.util.guava.ImmutableSetUtil;

public class ReportFunctionExecuteByCache implements Serializable {

	private static final long serialVersionUID = 2520779306143183129L;

	private final Map<String, TimeZoneInfo> timeZoneInfoMap;

	private final HRComplexObjContext context;

	/**
	 * 不使用缓存的函数名称
	 * now  获取当前时间 缓存将导致未来结果错误
	 **/
	private static final Set<String> CAN_NOT_USE_CACHE_FUNCTIONS = ImmutableSetUtil.of("now");

	public ReportFunctionExecuteByCache(HRComplexObjContext context, List<HRComplexObjFieldInfo> allFields) {
		this.context = context;
		// Only fields with time zone info are kept; when two fields share an alias, the first
		// one's info wins.
		this.timeZoneInfoMap =
				allFields.stream().filter(field -> field.getTimeZoneInfo() != null).collect(Collectors.toMap(
						HRComplexObjFieldInfo::getAlias, HRComplexObjFieldInfo::getTimeZoneInfo, (k1, k2) -> k1));
	}

	public ReportFunctionExecuteByCache(HRComplexObjContext context, Map<String, TimeZoneInfo> timeZoneInfoMap) {
		this.context = context;
		// The given map is stored as is, not rebuilt from field definitions.
		this.timeZoneInfoMap = timeZoneInfoMap;
	}

	public Object getFormulaVal(RptLRUCache<String, Object> lruCache, String formula, Expr expr,
	                            Map<String, Object> paramMap) {
		transferTimeZone(paramMap);
		// The key is built after the time-zone shift but before the Boolean conversion; formula
		// "a+b" with {a=1, b=2} gives "a+b{a=1, b=2}".
		String cacheKey = formula + paramMap;
		Set<String> functionNames = Sets.newHashSetWithExpectedSize(16);
		HRFunctionHelper.parseFuncName(expr, functionNames);
		boolean useCache = true;
		for (String functionName : functionNames) {
			// 函数名转小写后比较
			if (CAN_NOT_USE_CACHE_FUNCTIONS.contains(functionName.toLowerCase(Locale.ROOT))) {
				useCache = false;
				break;
			}
		}
		// For excluded functions the lookup is skipped but the fresh result is still put into the
		// cache. A null result is never served from the cache, so it is recomputed on every call.
		Object val = useCache
				? lruCache.get(cacheKey)
				: null;
		if (val == null) {
			handleBooleanParam(paramMap);
			val = ReportFunctionExecuteService.getInstance().execute(formula, expr, paramMap);
			lruCache.put(cacheKey, val);
		}
		return val;
	}

	public Object getFormulaVal(RptLRUCache<String, Object> lruCache, String formula, Map<String, Object> paramMap) {
		transferTimeZone(paramMap);
		String cacheKey = formula + paramMap;
		// The parsed expression comes from the service's expression cache instead of from the
		// caller.
		Expr expr = ReportFunctionExecuteService.getInstance().getExprFromCacheMap(formula);
		Set<String> functionNames = Sets.newHashSetWithExpectedSize(16);
		HRFunctionHelper.parseFuncName(expr, functionNames);
		boolean useCache = true;
		for (String functionName : functionNames) {
			if (CAN_NOT_USE_CACHE_FUNCTIONS.contains(functionName.toLowerCase(Locale.ROOT))) {
				useCache = false;
				break;
			}
		}
		Object val = useCache
				? lruCache.get(cacheKey)
				: null;
		if (val == null) {
			handleBooleanParam(paramMap);
			val = ReportFunctionExecuteService.getInstance().execute(formula, paramMap);
			lruCache.put(cacheKey, val);
		}
		return val;
	}

	private void handleBooleanParam(Map<String, Object> paramMap) {
		paramMap.forEach((fieldKey, param) -> {
			if (param instanceof Boolean) {
				// A value identical to Boolean.TRUE becomes "1", and any other Boolean becomes
				// "0".
				paramMap.put(fieldKey, param == Boolean.TRUE
						? "1"
						: "0");
			}
		});
	}

	private void transferTimeZone(Map<String, Object> paramMap) {
		paramMap.forEach((fieldAlias, value) -> {
			TimeZoneInfo timeZoneInfo = timeZoneInfoMap.get(fieldAlias);
			if (timeZoneInfo == null) {
				return;
			}
			// Only Date values of fields with a non-null time zone are converted, using the
			// context's user date-time format; all other values stay unchanged.
			if (value instanceof Date) {
				String timeZone = timeZoneInfo.getTimeZone();
				if (null == timeZone) {
					return;
				}
				try {
					Date date = ReportTimeZoneUtil.transferUserDateTimeFormat(TimeZone.getTimeZone(timeZone),
							(Date) value, context.getCurrentUserDateTimeFormat());
					paramMap.put(fieldAlias, date);
				} catch (ParseException ignore) {
				}
			}
		});
	}
}
