/*
 * One drill field of a dimension: a key, a localized name and a field type, all set by the
 * constructor; only the key can be replaced afterward.
 */
package kd.hr.hbp.common.workbench.engine.carddataset.model.config;

import kd.bos.dataentity.entity.LocaleString;

/**
 * 数据集维度的下钻字段
 */
public class CardDataSetDrill {
    private String drillKey;
    private LocaleString drillName;
    private WbFieldType drillType;

    public CardDataSetDrill(String drillKey, LocaleString drillName, WbFieldType drillType) {
        this.drillKey = drillKey;
        this.drillName = drillName;
        this.drillType = drillType;
    }

    public String getDrillKey() {
        return drillKey;
    }

    public void setDrillKey(String drillKey) {
        this.drillKey = drillKey;
    }

    public LocaleString getDrillName() {
        return drillName;
    }

    public WbFieldType getDrillType() {
        return drillType;
    }
}
