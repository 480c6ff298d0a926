/*
 * Maps each migration property kind to its string code, and maps a code back to its constant by
 * scanning all constants in getByType(String).
 */
package kd.hr.hbp.business.init.enums;

/**
 * EntityPropertyTypeEnum
 * 功能：数据迁移实体属性类型枚举
 */
public enum EntityPropertyTypeEnum {

    BASE_DATA_PROP("BasedataProp"),
    ENTRY_PROP("EntryProp"),
    SUB_ENTRY_PROP("SubEntryProp"),
    MUL_I_LANG_TEXT_PROP("MuliLangTextProp"),
    MUL_BASE_DATA_PROP("MulBasedataProp");

    private String propertyType;

    EntityPropertyTypeEnum(String propertyType) {
        this.propertyType = propertyType;
    }

    public String getByType(){
        return propertyType;
    }

    /**
     * Compares each stored code with equals, so a null or unknown argument never throws and yields
     * null; the match is case-sensitive.
     */
    public static EntityPropertyTypeEnum getByType(String propertyType){
        for (EntityPropertyTypeEnum entityPropertyTypeEnum : EntityPropertyTypeEnum.values()) {
            if(entityPropertyTypeEnum.getByType().equals(propertyType)){
                return entityPropertyTypeEnum;
            }
        }
        return null;
    }
}
