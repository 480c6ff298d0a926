/*
 * Wraps the history-model attachment service for SDK callers. queryAttachmentInfos and
 * copyAttachmentInfos report their outcome through an HrApiResponse success flag, code and error
 * message. uploadAttachments delegates directly and lets failures propagate. Copying maps each new
 * record to its source record, finds the source's attachments by id, and copies them one
 * attachment key at a time onto the new record.
 */
package kd.sdk.hr.hbp.business.helper.history;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.exception.KDBizException;
import kd.hr.hbp.business.service.history.core.HisModelAttachmentService;
import kd.hr.hbp.common.api.EnumResponseCode;
import kd.hr.hbp.common.api.HrApiResponse;
import kd.hr.hbp.common.model.history.HisModelAttachInfo;
import kd.hr.hbp.common.model.history.param.HisAttachParam;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.annotation.SdkService;

/**
 * 历史模型附件相关服务类
 */
@SdkService(name = "HR历史模型附件服务")
public class HisModelAttachServiceHelper {


    public static HrApiResponse<List<HisModelAttachInfo>> queryAttachmentInfos(HisAttachParam param) {
        HrApiResponse<List<HisModelAttachInfo>> response = new HrApiResponse<>();
        // Only KDBizException becomes a failed response. Any other exception, including one caused
        // by a null param, propagates to the caller. On success the code is left unset.
        try {
            List<HisModelAttachInfo> attachInfos = HisModelAttachmentService.getInstance().queryAttachments(param.getEntityNumber(), param.getAttachKeys(), param.getIds());
            response.setData(attachInfos);
            response.setSuccess(true);
        } catch (KDBizException bizException) {
            response.setCode(EnumResponseCode.FAIL.getCode());
            response.setSuccess(false);
            response.setErrorMessage(bizException.getMessage());
        }
        return response;
    }

    /**
     * 复制调用附件上传
     * @param copyIdMap <新单据id, 老单据id>
     */
    public static HrApiResponse<List<HisModelAttachInfo>> copyAttachmentInfos(String entityNumber,
                                                                              Map<Long, Long> copyIdMap,
                                                                              List<HisModelAttachInfo> attachInfos) {
        HrApiResponse<List<HisModelAttachInfo>> response = new HrApiResponse<>();
        // The three checks run in order and return at the first failure, so only one message is
        // reported even when several inputs are missing.
        if (HRStringUtils.isEmpty(entityNumber)){
            response.setCode(EnumResponseCode.FAIL.getCode());
            response.setSuccess(false);
            response.setErrorMessage("实体编码不能为空。");
            return response;
        }
        if (copyIdMap == null || copyIdMap.isEmpty()) {
            response.setCode(EnumResponseCode.FAIL.getCode());
            response.setSuccess(false);
            response.setErrorMessage("复制id映射关系不能为空。");
            return response;
        }
        if (attachInfos == null || attachInfos.isEmpty()) {
            response.setCode(EnumResponseCode.FAIL.getCode());
            response.setSuccess(false);
            response.setErrorMessage("附件信息不能为空。");
            return response;
        }
        List<HisModelAttachInfo> copyNewAttachInfos = Lists.newArrayListWithCapacity(10);
        // Attachments are grouped by their id, which identifies the source record, so each copy
        // pair can find its source's attachments with one lookup.
        Map<Long, List<HisModelAttachInfo>> attachInfosMap = attachInfos.stream()
                .collect(Collectors.groupingBy(HisModelAttachInfo::getId));
        copyIdMap.forEach((newCopyId, originId) -> {
            List<HisModelAttachInfo> attachInfoList = attachInfosMap.get(originId);
            // A source id with no attachments is skipped without error. If nothing matches at all,
            // the response is still successful, with an empty list.
            if (attachInfoList == null) {
                return;
            }
            Map<String, HisModelAttachInfo> attachKeyMaps = attachInfoList.stream()
                    .collect(Collectors.toMap(HisModelAttachInfo::getAttachKey, Function.identity(), (x, y) -> x));
            attachKeyMaps.forEach((attachKey, attachInfo) -> {
                // 在保存时需要根据实际绑定单据保存
                String bindEntityNumber = attachInfo.getBindEntityNumber();
                if (HRStringUtils.isEmpty(bindEntityNumber)) {
                    // 若为空则根据主实体
                    bindEntityNumber = entityNumber;
                }
                // Each copy is made under the bind entity, or the main entity when none is set,
                // for the new record id and with the kept entry's attachments.
                HisModelAttachInfo copyNewAttachInfo = HisModelAttachmentService.getInstance().copyAttachment(bindEntityNumber, attachKey, newCopyId, attachInfo.getAttachments());
                copyNewAttachInfos.add(copyNewAttachInfo);
            });
        });
        response.setSuccess(true);
        response.setData(copyNewAttachInfos);
        return response;
    }

    public static void uploadAttachments(String entityNumber, List<HisModelAttachInfo> attachInfos) {
        HisModelAttachmentService.getInstance().saveAttachments(entityNumber, attachInfos);
    }
}
