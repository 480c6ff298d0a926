/*
 * Supplies default behaviour for a custom data-entity binder. It decides which properties are
 * serialized, checks whether a property is on the privacy blacklist held in
 * CustomDataEntityOption, and encrypts or decrypts values through the platform encryption scheme
 * found by ENCRYPTION_SCHEME_NUMBER. Encrypted output carries PREFIX_ENCRYPTION, and decryptData
 * removes that prefix before decrypting.
 */
package kd.hr.hbp.business.util.hpfs.chgrecord.serialization;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ILocaleProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.annotation.SdkPublic;

/**
 * 自定义数据实体绑定器接口
 */
@SdkPublic(scriptName = "自定义数据实体绑定器")
public interface ICustomDataEntityBinder {

    /**
     * 隐私字段加密前缀
     */
    String PREFIX_ENCRYPTION = "@ENC@-";

    /**
     * 加密方案
     */
    String ENCRYPTION_SCHEME_NUMBER = "STANDARD-SM4-128";

    /**
     * 判断属性是否为序列化属性
     *
     * @param prop   当前遍历属性
     * @param option 序列化选项
     * @return 属性是否需要被序列化
     */
    default boolean isSerializeProperty(IDataEntityProperty prop, CustomDataEntityOption option) {
        //1、多语言、简单类型属性都需要被序列化
        if (prop instanceof ILocaleProperty) {
            // The locale and simple checks come before the complex check, so a property that
            // implements both is still serialized.
            return true;
        }
        if (prop instanceof ISimpleProperty) {
            return true;
        }
        //2、如果当前属性为复杂属性，不需要序列化
        if (prop instanceof IComplexProperty) {
            return false;
        }
        //3、其余属性默认序列化
        return true;
    }

    /**
     * 判断对应属性是否为隐私字段
     *
     * @param prop   当前遍历属性
     * @param option 当前序列化选项
     * @return 当前属性是否为隐私字段
     */
    default boolean isPrivacyProp(IDataEntityProperty prop, Object value, CustomDataEntityOption option) {
        // The blacklist entry is found by the name of the property's parent entity. A missing
        // entry gives "", which splits to a single empty item that is then filtered out, so the
        // result is false. With {"e1":"a,b"}, property b of e1 matches. The value parameter is not
        // used.
        return Arrays.stream(option.getPrivacyPropMap()
                        .getOrDefault(prop.getParent().getName(), "")
                        .split(","))
                .filter(HRStringUtils::isNotEmpty)
                .anyMatch(it -> HRStringUtils.equals(it, prop.getName()));
    }

    /**
     * 加密数据
     *
     * @param prop   当前遍历属性
     * @param value  加密数据
     * @param option 序列化选项
     * @return 加密后的数据
     */
    default String encryptData(IDataEntityProperty prop, Object value, CustomDataEntityOption option) {
        // Null or empty values return null without loading the scheme.
        if (null == value || HRStringUtils.isEmpty(value.toString())) {
            return null;
        }
        // A missing scheme fails here, before any encryption is attempted.
        DynamicObject encryptionScheme = BusinessDataServiceHelper.loadSingleFromCache("perm_encryptionscheme",
                new QFilter[]{new QFilter("number", "=", ENCRYPTION_SCHEME_NUMBER)});
        if (null == encryptionScheme) {
            throw new KDBizException("Can not find encryption scheme:" + ENCRYPTION_SCHEME_NUMBER + ".");
        }
        JSONObject jsonObject = PermissionServiceHelper.encryptData(encryptionScheme.getLong("id"), value.toString());
        if (jsonObject.getBooleanValue("success")) {
            // The prefix marks the value as encrypted for decryptData.
            return PREFIX_ENCRYPTION + jsonObject.getString("data");
        }
        // A failed encryption throws, so a privacy value is never returned as plain text.
        throw new KDBizException("Encrypt privacy property[" + prop.getName()
                + "] failed with message: " + jsonObject.getString("description"));
    }

    /**
     * 解密数据
     *
     * @param prop   当前遍历属性
     * @param value  解密数据
     * @param option 序列化选项
     * @return 解密后的数据
     */
    default String decryptData(IDataEntityProperty prop, Object value, CustomDataEntityOption option) {
        if (null == value || HRStringUtils.isEmpty(value.toString())) {
            return null;
        }
        DynamicObject encryptionScheme = BusinessDataServiceHelper.loadSingleFromCache("perm_encryptionscheme",
                new QFilter[]{new QFilter("number", "=", ENCRYPTION_SCHEME_NUMBER)});
        if (null == encryptionScheme) {
            throw new KDBizException("Can not find encryption scheme:" + ENCRYPTION_SCHEME_NUMBER + ".");
        }
        String valueStr = value.toString();
        // Because startsWith was checked, indexOf is 0 and only the prefix is removed; a value
        // without the prefix is decrypted as it is.
        if (valueStr.startsWith(PREFIX_ENCRYPTION)) {
            valueStr = valueStr.substring(valueStr.indexOf(PREFIX_ENCRYPTION) + PREFIX_ENCRYPTION.length());
        }
        JSONObject jsonObject = PermissionServiceHelper.decryptData(encryptionScheme.getLong("id"), valueStr);
        // On failure the original value, prefix included, is returned instead of throwing.
        if (jsonObject.getBooleanValue("success")) {
            return jsonObject.getString("data");
        }
        // 解密出错，返回原始数据
        return value.toString();
    }
}
