/*
 * One grouping dimension of a card data set: a key, localized names, a field type, the field named
 * by groupBDField, and drill settings. The three constructors fill more and more fields and leave
 * the rest null or false. Only the sort flag can change after construction, and the drill list and
 * the other map are returned exactly as they were passed in.
 */
package kd.hr.hbp.common.workbench.engine.carddataset.model.config;

import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.LocaleString;

/**
 * 数据集分组维度
 */
public class CardDataSetDimension {
    private String groupKey;
    private LocaleString groupName;
    private LocaleString groupShowName;
    private WbFieldType groupType;
    private String groupBDField;
    private boolean groupDrillingDrl;
    /**
     * Drills are kept both as one string and as a list. Each is stored as given, and neither is
     * derived from the other.
     */
    private String groupDrills;
    private List<CardDataSetDrill> groupDrillList;
    private Map<String, Object> other;
    /**
     * No constructor sets this flag, so it starts false whichever constructor is used.
     */
    private boolean groupIssort;

    /**
     * Sets only key, name and type. Show name, groupBDField, drill fields and other settings stay
     * null, and the drilling flag stays false.
     */
    public CardDataSetDimension(String groupKey, LocaleString groupName, WbFieldType groupType) {
        this.groupKey = groupKey;
        this.groupName = groupName;
        this.groupType = groupType;
    }

    /**
     * Adds groupBDField to the three-field form; drill settings and show name stay unset.
     */
    public CardDataSetDimension(String groupKey, LocaleString groupName, WbFieldType groupType, String groupBDField) {
        this.groupKey = groupKey;
        this.groupName = groupName;
        this.groupType = groupType;
        this.groupBDField = groupBDField;
    }

    /**
     * Sets every field except the sort flag.
     */
    public CardDataSetDimension(String groupKey, LocaleString groupName, LocaleString groupShowName, WbFieldType groupType, String groupBDField, boolean groupDrillingDrl, String groupDrills, List<CardDataSetDrill> groupDrillList, Map<String, Object> other) {
        this.groupKey = groupKey;
        this.groupName = groupName;
        this.groupShowName = groupShowName;
        this.groupType = groupType;
        this.groupBDField = groupBDField;
        this.groupDrillingDrl = groupDrillingDrl;
        this.groupDrills = groupDrills;
        this.groupDrillList = groupDrillList;
        this.other = other;
    }

    public String getGroupKey() {
        return groupKey;
    }

    public LocaleString getGroupName() {
        return groupName;
    }

    public LocaleString getGroupShowName() {
        return groupShowName;
    }

    public WbFieldType getGroupType() {
        return groupType;
    }

    public String getGroupBDField() {
        return groupBDField;
    }

    public boolean isGroupDrillingDrl() {
        return groupDrillingDrl;
    }

    public String getGroupDrills() {
        return groupDrills;
    }

    public List<CardDataSetDrill> getGroupDrillList() {
        return groupDrillList;
    }

    public Map<String, Object> getOther() {
        return other;
    }

    public boolean isGroupIssort() {
        return groupIssort;
    }

    public void setGroupIssort(boolean groupIssort) {
        this.groupIssort = groupIssort;
    }
}
