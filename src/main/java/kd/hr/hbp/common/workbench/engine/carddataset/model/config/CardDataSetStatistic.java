/*
 * Describes one statistic item of a card data set: a key, a localized name and an optional display
 * name, a field type, the keys and names of the fields it depends on (each kept as a single
 * String), and a sort flag. Neither constructor sets the sort flag. It stays false until
 * setStatisticIssort is called, and it is the only value that can change after construction.
 */
package kd.hr.hbp.common.workbench.engine.carddataset.model.config;

import kd.bos.dataentity.entity.LocaleString;

/**
 * 数据集统计项
 */
public class CardDataSetStatistic {
    private String statisticKey;
    private LocaleString statisticName;
    private LocaleString statisticShowName;
    private WbFieldType statisticType;
    /**
     * Held as one String rather than a list, so any splitting into separate keys is left to
     * whoever reads it.
     */
    private String statisticDependFieldKeys;
    private String statisticDependFields;
    private boolean statisticIssort;

    /**
     * Leaves the display name and both dependency strings null.
     */
    public CardDataSetStatistic(String statisticKey, LocaleString statisticName, WbFieldType statisticType) {
        this.statisticKey = statisticKey;
        this.statisticName = statisticName;
        this.statisticType = statisticType;
    }

    public CardDataSetStatistic(String statisticKey, LocaleString statisticName, LocaleString statisticShowName, WbFieldType statisticType, String statisticDependFieldKeys, String statisticDependFields) {
        this.statisticKey = statisticKey;
        this.statisticName = statisticName;
        this.statisticShowName = statisticShowName;
        this.statisticType = statisticType;
        this.statisticDependFieldKeys = statisticDependFieldKeys;
        this.statisticDependFields = statisticDependFields;
    }

    public String getStatisticKey() {
        return statisticKey;
    }

    public LocaleString getStatisticName() {
        return statisticName;
    }

    public LocaleString getStatisticShowName() {
        return statisticShowName;
    }

    public WbFieldType getStatisticType() {
        return statisticType;
    }

    public String getStatisticDependFieldKeys() {
        return statisticDependFieldKeys;
    }

    public String getStatisticDependFields() {
        return statisticDependFields;
    }

    public boolean isStatisticIssort() {
        return statisticIssort;
    }

    public void setStatisticIssort(boolean statisticIssort) {
        this.statisticIssort = statisticIssort;
    }
}
