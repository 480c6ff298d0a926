/*
 * Describes the two operations that data fixing adds to a form. Each has an operation key, an
 * operation type and a display name.
 */
package kd.hr.hbp.common.enums.hdtc.hrbm.datafix;

/**
 * 数据订正为单据添加的操作：操作标识、操作类型与名称。
 */
public enum DataFixFormOpEnum {
    /** 批量订正 */
    BATCH_DF("batch_df", "donothing", "批量订正"),
    /** 引入订正数据 */
    IMPORT_DATA_DF("importdata_df", "importdata", "引入订正数据");

    /**
     * The key and the type differ: batch_df has type donothing, and importdata_df has type
     * importdata.
     */
    private final String opKey;
    private final String opType;
    private final String name;

    DataFixFormOpEnum(String opKey, String opType, String name) {
        this.opKey = opKey;
        this.opType = opType;
        this.name = name;
    }

    public String getOpKey() {
        return opKey;
    }

    public String getOpType() {
        return opType;
    }

    public String getName() {
        return name;
    }
}
