/*
 * Builds a localized error prompt for one field whose referenced base data is missing, and keeps
 * the message with the field name, row key and structure path. buildTransferErrPrompt looks up the
 * entity's metadata and the field's full dotted path, then picks an entity, entry or sub-entry
 * template from the path depth and the parent key. It fills that template with the entity's
 * display name, the row id, a readable row label and the bad value. getEntityDataIde supplies the
 * label from the row's name in the current language, or else its number. The method fills this
 * instance and returns it for chaining.
 */
package kd.hr.hbp.business.init.model.transfer;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.init.enums.TransferMicroValidCueEnum;
import kd.hr.hbp.business.init.utils.EntityFieldUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * TransferFieldErrPromptBo
 * 功能：数据迁移字段错误信息提示Bo
 */
public class TransferFieldErrPromptBo implements Serializable {

    private static final long serialVersionUID = 6346048858293632387L;
    /**
     * Serves as the blank id or label. Appending it to a null field value yields the text null.
     */
    private static final String EMPTY_STR = "";
    /**
     * 行唯一标识
     */
    private Object rowPkId;
    /**
     * 字段错误提示信息
     */
    private String errorMsg;
    /**
     * 字段名
     */
    private String fieldName;
    /**
     * 多层级分录结构数据行路径
     */
    String structLongId;


    /**
     * 构建TransferFieldErrPromptBo
     * @param curEntityNumber            当前所属实体
     * @param entityRowDataBean          当前实体的行数据
     * @param curRowDataBean   当前分录的行数据
     * @param fieldBean                  字段的行数据
     */
    public TransferFieldErrPromptBo buildTransferErrPrompt(String curEntityNumber, RowDataBean entityRowDataBean, RowDataBean curRowDataBean, FieldBean fieldBean) {
        MainEntityType mainEntityType = EntityFieldUtils.getMainEntityType(curEntityNumber);
        Map<String, String> fullFieldInfoMap = EntityFieldUtils.buildFullFieldInfo(mainEntityType, fieldBean.getFieldName());
        // fullFieldNumber 全路径
        String fullFieldNumber = fullFieldInfoMap.get("fullFieldNumber");
        // Returns this unchanged, with every field still null, when the field path is empty or the
        // entity row has no fields. curRowDataBean is not null-checked and must be supplied.
        if (HRStringUtils.isEmpty(fullFieldNumber) || entityRowDataBean == null || CollectionUtils.isEmpty(entityRowDataBean.getFieldBeanList())) {
            return this;
        }
        // Escapes the dot because split takes a regular expression.
        String[] fullFieldNumberArr = fullFieldNumber.split("\\.");
        String customErrorMsg = fieldBean.getCustomErrorMsg();
        // A non-empty custom message wins; otherwise the raw field value is shown as text.
        Object fieldErrMsg = StringUtils.isNotEmpty(customErrorMsg) ? customErrorMsg : fieldBean.getFieldValue() + EMPTY_STR;
        Object curRowPkId=curRowDataBean.getRowPkId();
        Object parentId=curRowDataBean.getParentId();

        String errorMsg = null;
        // 判断实体下是否存在name字段
        boolean isContainerName = entityContainsProName(getMainEntityType(curEntityNumber), "name");
        // 判断实体下是否存在number字段
        boolean isContainerNumber = entityContainsProName(getMainEntityType(curEntityNumber), "number");
        // The label is the localized name when the entity has a name property, else the number
        // when it has one, else empty.
        String entityDataIde = getEntityDataIde(isContainerName, isContainerNumber, entityRowDataBean.getFieldBeanList());
        String entityRowDataId = entityRowDataBean.getRowPkId() != null ? entityRowDataBean.getRowPkId().toString() : EMPTY_STR;
        String curRowDataId=curRowDataBean.getRowPkId() != null ? curRowDataBean.getRowPkId().toString() : EMPTY_STR;
        String fullFieldName="(" + fullFieldInfoMap.get("fullFieldName") + ")";
        // Worked case: a two-segment path such as a.b on a row with no parent key gives the
        // five-argument entity message. If neither branch matches, for example a two-segment path
        // on a row that has a parent, errorMsg stays null and is still stored below.
        if(parentId==null&&fullFieldNumberArr.length==2){
             errorMsg = MessageFormat.format(TransferMicroValidCueEnum.MICRO_ENTITY_ERROR.getValidCue(),
                    curEntityNumber + "(" + mainEntityType.getDisplayName().getLocaleValue() + ")",
                    entityRowDataId,
                    entityDataIde,
                    fullFieldNumber + fullFieldName,
                    fieldErrMsg);
        }else if(fullFieldNumberArr.length>2&&(parentId!=null)   ){
            // A null or empty structure path yields no segments, so such rows fall through to the
            // entry message.
            String[] parentLongIdStrArr = StringUtils.isNotEmpty(curRowDataBean.getStructLongId()) ? curRowDataBean.getStructLongId().split("!") : new String[0];
            // For example, a structure path x!y!z (three segments) with a four-segment field path
            // picks the sub-entry message, while a three-segment field path uses the entry
            // message. Both messages pass the current row's id as the row id.
            if(parentLongIdStrArr.length==3&&fullFieldNumberArr.length==4){
                 errorMsg = MessageFormat.format(TransferMicroValidCueEnum.MICRO_ENTITY_SUB_ENTRY_ERROR.getValidCue(),
                        curEntityNumber + "(" + mainEntityType.getDisplayName().getLocaleValue() + ")",
                        entityRowDataId,
                        entityDataIde,
                        fullFieldNumber + fullFieldName,
                        curRowDataId,
                        fieldErrMsg);
            }else{
                 errorMsg = MessageFormat.format(TransferMicroValidCueEnum.MICRO_ENTITY_ENTRY_ERROR.getValidCue(),
                        curEntityNumber + "(" + mainEntityType.getDisplayName().getLocaleValue() + ")",
                        entityRowDataId,
                        entityDataIde,
                        fullFieldNumber + fullFieldName,
                        curRowDataId,
                        fieldErrMsg);
            }
        }

        // 设置错误信息
        setErrorMsg(errorMsg);
        // 设置字段名
        setFieldName(fieldBean.getFieldName());
        // 设置行标识
        setStructLongId(curRowDataBean.getStructLongId());
        // These values are set even when no template matched, so errorMsg may be null while the
        // name and row key are filled.
        setRowPkId(curRowPkId);
        return this;
    }

    public String getEntityDataIde(boolean isContainNameField, boolean isContainNumberField, List<FieldBean> fieldBeanList) {
        String entityDataIde = EMPTY_STR;
        if (CollectionUtils.isEmpty(fieldBeanList)) {
            return entityDataIde;
        }
        // The current request's language name is matched against the nested FieldBean names to
        // pick the localized name.
        String langName = RequestContext.get().getLang().name();
        // If several name fields appear, the last one with a matching language wins, and one
        // without the current language is skipped.
        for (FieldBean fieldBean : fieldBeanList) {
            if (isContainNameField && "name".equals(fieldBean.getFieldName())) {
                List<FieldBean> mulLangFieldBoList = getFieldBoList(fieldBean.getFieldValue());
                Optional<FieldBean> boOptional = mulLangFieldBoList.stream().filter(bo -> langName.equals(bo.getFieldName())).findAny();
                if (!boOptional.isPresent()) {
                    continue;
                }
                FieldBean localFieldBo = boOptional.get();
                // The nested value must be a String, or the cast throws.
                entityDataIde = (String) localFieldBo.getFieldValue();
            }
        }
        // Falls back to the number field only when no localized name was found, and the last
        // number field wins. A null name value also counts as empty here.
        if (StringUtils.isEmpty(entityDataIde) && isContainNumberField) {
            for (FieldBean fieldBo : fieldBeanList) {
                if ("number".equals(fieldBo.getFieldName())) {
                    entityDataIde = (String) fieldBo.getFieldValue();
                }
            }
        }
        return entityDataIde;
    }

    /**
     * entity实体是否包含proName属性
     *
     * @param dataEntityType entity实体
     * @param proName        名称
     */
    public boolean entityContainsProName(MainEntityType dataEntityType, String proName) {
        DataEntityPropertyCollection properties = dataEntityType.getProperties();
        IDataEntityProperty numberProp = properties.get(proName);
        // A property counts only when it exists and has a non-empty alias, so a property without
        // an alias is treated as absent.
        return Objects.nonNull(numberProp) && StringUtils.isNotEmpty(numberProp.getAlias());
    }

    /**
     * 获取 MainEntityType
     *
     * @param entityNumber 实体number
     * @return MainEntityType
     */
    public MainEntityType getMainEntityType(String entityNumber) {
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNumber);
        if (mainType instanceof QueryEntityType) {
            QueryEntityType queryType = (QueryEntityType) mainType;
            return queryType;
        }
        return mainType;
    }

    /**
     * Handles three shapes. A JSONArray is reparsed from its text into FieldBeans, a JSONObject
     * yields the list under its fieldBoList key, and anything else is cast to a FieldBean list
     * without a check, so a wrong type fails only when the elements are read. Null gives an empty
     * list.
     */
    public List<FieldBean> getFieldBoList(Object fieldValue) {
        if (fieldValue == null) {
            return new ArrayList<>(10);
        }
        List<FieldBean> fieldBeanList;
        if (fieldValue instanceof JSONArray) {
            fieldBeanList = JSONArray.parseArray(fieldValue.toString(), FieldBean.class);
        } else if (fieldValue instanceof JSONObject) {
            JSONObject jsonObject = JSONObject.parseObject(fieldValue.toString());
            fieldBeanList = JSONArray.parseArray(jsonObject.getString("fieldBoList"), FieldBean.class);
        } else {
            fieldBeanList = (List<FieldBean>) fieldValue;
        }
        return fieldBeanList;
    }


    public Object getRowPkId() {
        return rowPkId;
    }

    public void setRowPkId(Object rowPkId) {
        this.rowPkId = rowPkId;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getStructLongId() {
        return structLongId;
    }

    public void setStructLongId(String structLongId) {
        this.structLongId = structLongId;
    }


}
