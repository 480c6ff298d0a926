/*
 * Defines default hooks that a transfer configuration calls after syncing data: postSync,
 * specialFieldPackaging and validationConversionData do nothing unless overridden, and
 * queryEntityKeyFields asks a remote service for each entity's key fields. The remaining defaults
 * turn validation failures into row messages. generatedErrPrompt builds one prompt object per
 * failed field. buildReturnData collects a main row's prompts by its primary key, then walks its
 * entry fields through buildEntryRowErrMsg, which recurses into sub-entries. Every message for a
 * row ends up in one builder, joined by CRLF.
 */
package kd.hr.hbp.business.init;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.init.enums.EntityPropertyTypeEnum;
import kd.hr.hbp.business.init.model.transfer.FieldBean;
import kd.hr.hbp.business.init.model.transfer.RowDataBean;
import kd.hr.hbp.business.init.model.transfer.TransferFieldErrPromptBo;
import kd.hr.hbp.business.init.utils.EntityFieldUtils;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.mservice.HRMServiceResult;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.annotation.SdkPublic;

@SdkPublic(scriptName = "传输配置微服务接口")
public interface ITransferConfPostMicroService {

    /**
     * Separator placed between two error messages of the same row, never before the first.
     */
    String NEWLINE_SYMBOL = "\r\n";

    /**
     * 传输同步数据后置处理微服务
     *
     * @param entityNumber 同步基础资料编码
     * @param entityDataIdVsNumMap 同步数据Id与编码MAP
     * @return
     */
    default HRMServiceResult postSync(String entityNumber, Map<Object, String> entityDataIdVsNumMap) {
        // Default no-op: returns a fresh result and leaves its inputs untouched, so an
        // implementation overrides only the hooks it needs; the next two hooks behave the same
        // way.
        return new HRMServiceResult();
    }

    /**
     * 获取特殊字段值封装微服务
     *
     * @param entityNumber        基础资料编码
     * @param rowDataBeanList     当前基础资料传输行数据List
     * @param fieldRelBaseEntityMap  基础资料字段关联基础资料
     * @return
     */
    default HRMServiceResult specialFieldPackaging(String entityNumber, List<RowDataBean> rowDataBeanList, Map<String, String> fieldRelBaseEntityMap) {
        return new HRMServiceResult();
    }

    /**
     * 数据校验规则微服务
     *
     * @param entityNumber        基础资料编码
     * @param rowDataBeanList     当前基础资料传输行数据List
     * @param relEntityRowDataListMap 依赖的基础资料编码与传输行List
     * @param fieldRelBaseEntityMap 基础资料字段关联基础资料
     * @return
     */
    default HRMServiceResult validationConversionData(String entityNumber, List<RowDataBean> rowDataBeanList, Map<String,
            List<RowDataBean>> relEntityRowDataListMap, Map<String, String> fieldRelBaseEntityMap) {

        return new HRMServiceResult();
    }

    /**
     * 获取基础资料关键字段
     *
     * @param entityNumberSet 基础资料编码Set
     * @return key 表示基础资数据Number , Value key编码字符串
     */
    default Map<String, String> queryEntityKeyFields(Set<String> entityNumberSet) {
        // Calls getEntityKeyFields on IConfigItemService in the hdtc/hrcc service, passing the
        // whole set as the only argument, and casts the reply to a string map without checking it.
        return (Map<String, String>) (HRMServiceHelper.invokeBizService("hdtc", "hrcc", "IConfigItemService",
                "getEntityKeyFields", new Object[]{entityNumberSet}));
    }

    /**
    * 组装传输配置 传输数据校验失败行信息
    *
    * @param curEntityNumber 当前基础资料编码
    * @param entityRowDataBean 当前基础资料行传输数据
    * @param curRowDataBean 当前基础资料当前字段所在行数据
     * @param fieldBean 数据校验失败字段信息
    */
    default TransferFieldErrPromptBo generatedErrPrompt(String curEntityNumber, RowDataBean entityRowDataBean,
                                                        RowDataBean curRowDataBean, FieldBean fieldBean) {
        // No prompt is built when the entity number is empty, the current row is null or the
        // failing field has no value; callers must be ready for null.
        if (HRStringUtils.isEmpty(curEntityNumber) || curRowDataBean == null || ObjectUtils.isEmpty(fieldBean.getFieldValue())) {
            return null;
        }
        TransferFieldErrPromptBo transferFieldErrPromptBo = new TransferFieldErrPromptBo();
        transferFieldErrPromptBo.buildTransferErrPrompt(curEntityNumber, entityRowDataBean, curRowDataBean, fieldBean);

        return transferFieldErrPromptBo;
    }

    /**
    * 组装传输开结果集，返回错误信息
    * @param rowDataBoList 行传输数据列表
     * @param errorRowDataMap 错误传输行数据
    */
    default HRMServiceResult buildReturnData( List<RowDataBean> rowDataBoList, Map<Object, List<TransferFieldErrPromptBo>> errorRowDataMap) {
        HRMServiceResult result = new HRMServiceResult();
        // With no recorded errors, every row keeps its own state and the result keeps the state it
        // was created with.
        if (!ObjectUtils.isEmpty(errorRowDataMap)) {
            for (RowDataBean rowDataBean : rowDataBoList) {
                StringBuilder errMsgSb = new StringBuilder();
                //主表数据
                List<TransferFieldErrPromptBo> errorPromptBoList = errorRowDataMap.get(rowDataBean.getRowPkId());
                if (!CollectionUtils.isEmpty(errorPromptBoList)) {
                    errorPromptBoList.forEach(errorPromptBo -> {
                        appendErrMsg(errMsgSb, errorPromptBo);
                    });
                }
                //子表数据
                for (FieldBean fieldBean : rowDataBean.getFieldBeanList()) {
                    String fieldType = fieldBean.getFieldType();
                    // Only entry-type fields are descended into; all other fields are skipped
                    // here.
                    if (HRStringUtils.equals(EntityPropertyTypeEnum.ENTRY_PROP.getByType(), fieldType)) {
                        buildEntryRowErrMsg(fieldBean, errorRowDataMap, errMsgSb);
                    }
                }
                // A row is marked failed only if at least one non-empty message was gathered, and
                // any such row marks the whole result failed; rows without messages keep their
                // earlier success flag and message.
                if (HRStringUtils.isNotEmpty(errMsgSb.toString())) {
                    rowDataBean.setSuccess(false);
                    rowDataBean.setMessage(errMsgSb.toString());
                    result.setSuccess(false);
                }
            }
        }
        // The full list is returned, including rows that passed.
        result.setReturnData(rowDataBoList);

        return result;
    }

    default void appendErrMsg(StringBuilder errMsgSb, TransferFieldErrPromptBo errorPromptBo) {
        // Empty messages are skipped, so no blank line appears. Example: messages "A", "", "B"
        // give "A\r\nB".
        if (StringUtils.isEmpty(errorPromptBo.getErrorMsg())) {
            return;
        }
        if (StringUtils.isNotEmpty(errMsgSb.toString())) {
            errMsgSb.append(NEWLINE_SYMBOL);
        }
        errMsgSb.append(errorPromptBo.getErrorMsg());
    }

    default void buildEntryRowErrMsg(FieldBean fieldBean, Map<Object, List<TransferFieldErrPromptBo>> errorRowDataMap, StringBuilder errMsgSb) {
        Object fieldValue = fieldBean.getFieldValue();
        // The entry field's value is expanded into its entry rows through EntityFieldUtils.
        List<RowDataBean> rowDataBoList = EntityFieldUtils.getRowDataBoList(fieldValue);
        for (RowDataBean rowDataBean : rowDataBoList) {
            //分录行数据
            List<TransferFieldErrPromptBo> errorPromptBoList = errorRowDataMap.get(rowDataBean.getRowPkId());
            if (!CollectionUtils.isEmpty(errorPromptBoList)) {
                errorPromptBoList.forEach(errorPromptBo -> {
                    appendErrMsg(errMsgSb, errorPromptBo);
                });
            }

            for (FieldBean entryFieldBean : rowDataBean.getFieldBeanList()) {
                String fieldType = entryFieldBean.getFieldType();
                // Recurses into sub-entry fields with the same builder, so messages from every
                // nesting level end up in the parent row's single message, depth first.
                if (HRStringUtils.equals(EntityPropertyTypeEnum.SUB_ENTRY_PROP.getByType(), fieldType)) {
                    buildEntryRowErrMsg(entryFieldBean, errorRowDataMap, errMsgSb);
                }
            }
        }
    }
}
