/*
 * Validates historical-version records before they are used to revise a timeline. The single
 * shared instance holds no state between calls. validateData checks every record against status
 * and date rules, records each failure with a message in the HisReviseReturnData, and then removes
 * the failed records from the caller's list. validateDataForModify compares one record's effective
 * (bsed) and expiry (bsled) dates with its neighbours in an ordered timeline and reports only the
 * first rule it breaks. Messages use the entity's localized field display names.
 */
package kd.hr.hbp.business.service.history.validate;

import com.google.common.collect.Maps;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.service.timeline.util.TimeLineServiceUtil;
import kd.hr.hbp.common.constants.history.HisModelConstants;
import kd.hr.hbp.common.constants.history.HisModelDataStatusEnum;
import kd.hr.hbp.common.constants.history.HisModelTypeEnum;
import kd.hr.hbp.common.model.history.HisModelEntityConfig;
import kd.hr.hbp.common.model.history.param.HisReviseReturnData;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.sdk.annotation.SdkInternal;

/**
 * <p>历史版本模型修订校验规则封装
 */
@SdkInternal
public class HisModelReviseValidateService implements HisModelConstants {

    private static final Log LOG = LogFactory.getLog(HisModelReviseValidateService.class);

    private HisModelReviseValidateService() {
    }

    /**
     * The holder class is initialized only on the first getInstance call, so the single instance
     * is created once, lazily, without explicit locking.
     */
    private static class SingletonInstance {
        private static final HisModelReviseValidateService singleton = new HisModelReviseValidateService();
    }

    public static HisModelReviseValidateService getInstance() {
        return HisModelReviseValidateService.SingletonInstance.singleton;
    }

    /**
     * <p>通用数据校验
     */
    public void validateData(HisModelEntityConfig config, List<DynamicObject> reviseDys, HisReviseReturnData hisReviseReturnData) {
        // 默认最大失效日期
        Date maxEndDate = TimeLineServiceUtil.getMaxEffEndDate();
        // 是否不可重复不可中断
        boolean isNoLine = HisModelTypeEnum.NO_INTERRUPTION_NO_OVERLAP == config.getModelType();
        // Every rule is checked independently, so one record can fail several rules and get one
        // message per failed rule.
        for (DynamicObject reviseDy : reviseDys) {
            // 失效日期为空时，修订时设置成默认失效日期
            if (null == reviseDy.getDate("bsled") && isNoLine) {
                // The blank expiry date is filled in before the date-order check, so a
                // no-interruption/no-overlap record with only bsed compares against the maximum
                // end date rather than null and passes.
                reviseDy.set("bsled", maxEndDate);
            }

            // A record built in memory rather than loaded from the database has no stored version
            // to revise, so it is rejected.
            if (!reviseDy.getDataEntityState().getFromDatabase()) {
                // 不允许使用数据库不存在的版本来修订。
                hisReviseReturnData.addFailData(reviseDy);
                hisReviseReturnData.addFailMsg(reviseDy.getLong("id"), ResManager.loadKDString("不允许用数据库不存在的版本来修订。", "HisModelReviseValidateService_0", "hrmp-hbp-business"));
            }

            if (HisModelDataStatusEnum.TEMP.getStatus().equals(reviseDy.getString("datastatus"))) {
                // 暂存的数据版本不允许修订。
                hisReviseReturnData.addFailData(reviseDy);
                hisReviseReturnData.addFailMsg(reviseDy.getLong("id"), ResManager.loadKDString("暂存的数据版本不允许修订。", "HisModelReviseValidateService_3", "hrmp-hbp-business"));
            }

            // The date rules apply only to the NO_INTERRUPTION_NO_OVERLAP model type; other model
            // types skip them.
            if (isNoLine) {
                // 生效不能为空
                if (null == reviseDy.getDate("bsed")) {
                    hisReviseReturnData.addFailData(reviseDy);
                    hisReviseReturnData.addFailMsg(reviseDy.getLong("id"), ResManager.loadKDString("生效日期不能为空。", "HisModelReviseValidateService_1", "hrmp-hbp-business"));
                } else if (reviseDy.containsProperty("bsed") && reviseDy.containsProperty("bsled")) {
                    // 生效不能晚于失效
                    if (reviseDy.getDate("bsed").compareTo(reviseDy.getDate("bsled")) > 0) {
                        hisReviseReturnData.addFailData(reviseDy);
                        hisReviseReturnData.addFailMsg(reviseDy.getLong("id"), ResManager.loadKDString("生效日期不能晚于失效日期。", "HisModelReviseValidateService_2", "hrmp-hbp-business"));
                    }
                }
            }
        }
        // 移除返回的业务校验失败数据
        reviseDys.removeAll(hisReviseReturnData.getFailDataList());
    }

    /**
     * 校验修订记录时间线
     *
     * @param data 正在保存的数据
     * @param timelineList 时间线数据
     * @param entityNumber 实体编码
     * @param hisReviseReturnData 修订返回
     * @return 是否校验通过
     */
    public boolean validateDataForModify(DynamicObject data, List<DynamicObject> timelineList, String entityNumber, HisReviseReturnData hisReviseReturnData) {
        // 无需校验
        if (timelineList.isEmpty()) {
            return true;
        }

        boolean validateResult = true;
        // 当保存生效和失效日期时和前后的时间线进行逻辑校验
        // 1.查找数据下标
        int index = 0;
        // This is a linear search by id. If the id is absent, index ends at size, so before
        // becomes the last timeline entry and after stays null.
        for (; index < timelineList.size() && data.getLong("id") != timelineList.get(index).getLong("id"); index++) {
        }
        DynamicObject before = null;
        DynamicObject after = null;
        // The first entry has no predecessor and the last has no successor, so the checks that
        // need them are skipped.
        if (index > 0) {
            before = timelineList.get(index - 1);
        }
        if (index < timelineList.size() - 1) {
            after = timelineList.get(index + 1);
        }

        // 2.查询实体生效、失效日期的字段名称
        Map<String, String> dateDisplayNameMap = this.getStartDateAndEndDateDisplayName(entityNumber);
        String startDateName = dateDisplayNameMap.get("bsed");
        String endDateName = dateDisplayNameMap.get("bsled");

        // 3.判断时间是否重叠
        if (before != null && after != null && data.getDate("bsed").getTime() <= before.getDate("bsed").getTime() && data.getDate("bsled").getTime() >= after.getDate("bsled").getTime()) {
            validateResult = false;
            hisReviseReturnData.addFailData(data);
            hisReviseReturnData.addFailMsg(data.getLong("id"), String
                    .format(ResManager.loadKDString("%1$s/%2$s不可与前后两段日期完全重叠。", "HisModelReviseValidateService_4", "hrmp-hbp-business"),
                            startDateName, endDateName));
        }

        // 4.生效日期不可早于等于前一版本的生效日期
        if (validateResult && before != null && data.getDate("bsed").getTime() <= before.getDate("bsed").getTime()) {
            validateResult = false;
            hisReviseReturnData.addFailData(data);
            String tipsDate = HRDateTimeUtils.formatDate(before.getDate("bsed"));
            hisReviseReturnData.addFailMsg(data.getLong("id"),
                    String.format(ResManager.loadKDString("%1$s不可早于等于%2$s。", "HisModelReviseValidateService_5", "hrmp-hbp-business"),
                            startDateName, tipsDate));
        }

        // 5.失效日期不可晚于等于后一版本的失效日期
        if (validateResult && after != null && data.getDate("bsled").getTime() >= after.getDate("bsled").getTime()) {
            validateResult = false;
            hisReviseReturnData.addFailData(data);
            String tipsDate = HRDateTimeUtils.formatDate(after.getDate("bsled"));
            hisReviseReturnData.addFailMsg(data.getLong("id"),
                    String.format(ResManager.loadKDString("%1$s不可晚于等于%2$s。", "HisModelReviseValidateService_6", "hrmp-hbp-business"),
                            endDateName, tipsDate));
        }

        // A true result means no rule failed; when it is false, the record and its message are
        // already in hisReviseReturnData.
        return validateResult;
    }

    /**
     * 取实体的生效和失效的字段名称，用来做错误提示
     *
     * @param entityNumber 实体编码
     * @return 键值对【字段编码-字段名称】
     */
    private Map<String, String> getStartDateAndEndDateDisplayName(String entityNumber) {
        // The entity's metadata must define both bsed and bsled, and the names are taken in the
        // current locale for use in failure messages.
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        DataEntityPropertyCollection properties = dataEntityType.getProperties();
        IDataEntityProperty startDateProp = properties.get("bsed");
        IDataEntityProperty endDateProp = properties.get("bsled");
        Map<String, String> nameMap = Maps.newHashMapWithExpectedSize(2);
        nameMap.put("bsed", startDateProp.getDisplayName().getLocaleValue());
        nameMap.put("bsled", endDateProp.getDisplayName().getLocaleValue());
        return nameMap;
    }
}
