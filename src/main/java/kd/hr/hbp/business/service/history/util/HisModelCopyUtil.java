/*
 * Makes an unsaved copy of a history-model record as a temporary version. All fields are copied
 * except the version-control ones. The copy is then marked not current and given the TEMP data
 * status, plus status "A" where the type has a status field. Every overload and list variant ends
 * in the three-argument method.
 */
package kd.hr.hbp.business.service.history.util;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.history.HisModelConstants;
import kd.hr.hbp.common.constants.history.HisModelDataStatusEnum;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.sdk.annotation.SdkPublic;

/**
 * 历史模型复制工具类，复制后数据状态为暂存。
 *
 */
@SdkPublic(scriptName = "历史模型复制工具类")
public class HisModelCopyUtil implements HisModelConstants {

    public DynamicObject copyTempVersionData(DynamicObject dynamicObject) {
        // Each call starts a fresh ignore set, so only the version fields are skipped.
        return copyTempVersionData(dynamicObject, null, Sets.newHashSetWithExpectedSize(16));
    }

    public DynamicObject copyTempVersionData(DynamicObject dynamicObject, HRBaseServiceHelper helper) {
        return copyTempVersionData(dynamicObject, helper, Sets.newHashSetWithExpectedSize(16));
    }

    /**
     * With a null helper, every element gets its own newly built helper.
     */
    public List<DynamicObject> copyTempVersionDataList(List<DynamicObject> dynamicObjectList, HRBaseServiceHelper helper) {
        List<DynamicObject> tempVersionDataList = Lists.newArrayListWithExpectedSize(dynamicObjectList.size());
        for (DynamicObject dynamicObject : dynamicObjectList) {
            tempVersionDataList.add(copyTempVersionData(dynamicObject, helper));
        }
        return tempVersionDataList;
    }

    public DynamicObject copyTempVersionData(DynamicObject dynamicObject, Set<String> ignoreFields) {
        return copyTempVersionData(dynamicObject, null, ignoreFields);
    }

    public DynamicObject copyTempVersionData(DynamicObject dynamicObject, HRBaseServiceHelper helper, Set<String> ignoreFields) {
        // The caller's set is changed: these fields are added to it and stay there after the call.
        // Because masterid and sourcevid are in the set, they are not copied from the source.
        ignoreFields.add("status");
        ignoreFields.add("datastatus");
        ignoreFields.add("iscurrentversion");
        ignoreFields.add("firstbsed");
        ignoreFields.add("sourcevid");
        ignoreFields.add("changedescription");
        ignoreFields.add("masterid");
        String entityNumber = dynamicObject.getDataEntityType().getName();
        // Without a helper, one is built from the source's entity number, so the empty object has
        // the same type as the source.
        if (helper == null) {
            helper = new HRBaseServiceHelper(entityNumber);
        }
        DynamicObject newTempVersion = helper.generateEmptyDynamicObject();
        HRDynamicObjectUtils.copy(dynamicObject, newTempVersion, ignoreFields, true);
        newTempVersion.set("iscurrentversion", false);
        newTempVersion.set("datastatus", HisModelDataStatusEnum.TEMP.getStatus());
        HisModelCommonUtil.safeSetStatus(newTempVersion, "A");
        return newTempVersion;
    }

    /**
     * The same ignore set is passed for every element, so after the first element it already holds
     * the version fields.
     */
    public List<DynamicObject> copyTempVersionDataList(List<DynamicObject> dynamicObjectList, HRBaseServiceHelper helper, Set<String> ignoreFields) {
        List<DynamicObject> tempVersionDataList = Lists.newArrayListWithExpectedSize(dynamicObjectList.size());
        for (DynamicObject dynamicObject : dynamicObjectList) {
            tempVersionDataList.add(copyTempVersionData(dynamicObject, helper, ignoreFields));
        }
        return tempVersionDataList;
    }

}
