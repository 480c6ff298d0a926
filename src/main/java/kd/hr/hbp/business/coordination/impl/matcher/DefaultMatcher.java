/*
 * Fallback handler that loads nothing itself. When asked to match, it takes the first row of a
 * non-empty list without looking at the change record, and returns null for an empty list.
 */
package kd.hr.hbp.business.coordination.impl.matcher;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.coordination.api.ChangeDetailMatcher;
import kd.hr.hbp.business.coordination.model.CoordContext;

/**
 * 默认联动匹配处理器 默认使用唯一数据,如果命中多个时使用第一个数据
 */
public class DefaultMatcher implements ChangeDetailMatcher {

	private static final DefaultMatcher INSTANCE = new DefaultMatcher();

	public static DefaultMatcher getInstance() {
		return INSTANCE;
	}

	@Override
	public DynamicObject match(List<DynamicObject> list, DynamicObject chgRecord) {
		// 默认只要命中，就处理
		if (CollectionUtils.isEmpty(list)) {
			return null;
		}
		return list.get(0);
	}

	/**
	 * Intentionally empty, so params keep whatever entityParams entries they already hold.
	 */
	@Override
	public void fillDataFormMasterData(List<Map<String, Object>> params, String entityName, Set<String> props, CoordContext context) {
		// 默认不需要处理
	}
}
