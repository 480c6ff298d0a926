/*
 * Tells whether one base-data record is still referenced elsewhere, using the platform reference
 * checker with draft references counted as valid.
 */
package kd.hr.hbp.business.bizrule.service;

import java.util.Map;

import kd.bos.basedataref.BaseDataCheckRefrence;
import kd.bos.basedataref.BaseDataCheckRefrenceResult;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class BizRuleServiceHepler {

	/**
	 * 判断数据项是否被引用
	 */
	public static boolean isRefrenced(String entityId, Long id) {
		// An id of 0 short-circuits to false without any metadata or reference lookup.
		if (id == 0L) {
			return false;
		}
        BaseDataCheckRefrence checker = new BaseDataCheckRefrence();
        checker.setDraftValidReference(true);
        Object[] ids = new Object[] {id};
        // The type is cast to BasedataEntityType, so entityId must name a base-data entity. The
        // checker gives one result per id; the id is referenced when its result says so.
        MainEntityType baseEntityType = EntityMetadataCache.getDataEntityType(entityId);
        Map<Object, BaseDataCheckRefrenceResult> checkResult = checker.checkRef((BasedataEntityType) baseEntityType, ids);
        
		return checkResult.values().stream().anyMatch(BaseDataCheckRefrenceResult::isRefence);
	}
}
