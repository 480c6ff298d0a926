/*
 * Holds the localized templates for a missing-referenced-data message at three depths: the entity
 * itself, an entry row and a sub-entry row. Each text is loaded only when getValidCue is called,
 * so the current request's language applies, and MessageFormat fills the placeholders.
 */
package kd.hr.hbp.business.init.enums;

import java.util.function.Supplier;

import kd.bos.dataentity.resource.ResManager;

/**
 * TransferMicroValidCueEnum
 * 功能：数据迁移明细校验提示枚举类
 */
public enum TransferMicroValidCueEnum {


    MICRO_ENTITY_ERROR(()-> ResManager.loadKDString("实体：{0}，数据id：{1}，数据标识：{2}，属性：{3}，引用基础资料数据：{4}不存在，请检查。","TransferMicroValidCueEnum_0","hrmp-hbp-business", new Object[0])),

    MICRO_ENTITY_ENTRY_ERROR(()-> ResManager.loadKDString("实体：{0}，数据id：{1}，数据标识：{2}，分录属性：{3}，分录数据id：{4}，引用基础资料数据：{5}不存在，请检查。","TransferMicroValidCueEnum_1","hrmp-hbp-business", new Object[0])),

    MICRO_ENTITY_SUB_ENTRY_ERROR(()-> ResManager.loadKDString("实体：{0}，数据id：{1}，数据标识：{2}，子分录属性：{3}，子分录数据id：{4}，引用基础资料数据：{5}不存在，请检查。","TransferMicroValidCueEnum_2","hrmp-hbp-business", new Object[0]));

    private Supplier<String> validCueSupplier;

    TransferMicroValidCueEnum(Supplier<String> validCueSupplier) {
        this.validCueSupplier = validCueSupplier;
    }

    /**
     * The entity template takes five arguments, {0} to {4}; the entry and sub-entry templates take
     * six, with the entry or sub-entry row id at {4} and the missing value at {5}.
     */
    public String getValidCue(){
        return validCueSupplier.get();
    }


}
