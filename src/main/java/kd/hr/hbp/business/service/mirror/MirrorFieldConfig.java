/*
 * Holds the settings for one mirror field item: where the mirrored data comes from (source form
 * and entity), how it is mirrored (entry or main entity), the field mappings and the writeback
 * options. Nearly all members are plain accessors. The exception is getFilters, which builds query
 * filters from filterCondition against the source entity's metadata on its first call, caches them
 * and hands out copies. The boolean checks compare mirrorType and writebackType with fixed
 * strings, so those fields must hold exactly "entry", "mainentity", "op" or "event" for the checks
 * to match.
 */
package kd.hr.hbp.business.service.mirror;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.ext.hr.metadata.form.control.mirror.MirrorField;
import kd.bos.orm.query.QFilter;

public class MirrorFieldConfig {
    /**
     * 镜像字段分录id
     */
    private String itemId;
    /**
     * 镜像字段分录key
     */
    private String itemKey;

    /**
     * 镜像字段分录名
     */
    private LocaleString itemName;

    private String srcFormId;

    private String srcFormNumber;


   private String srcEntityNumber;

    private String mirrorType;

    private String mirContainerId;

    private boolean loadMirData;

    private String leftJoinField;

    private String rightJoinField;

    /**
     * Input to getFilters. Once getFilters has built the cached list, later changes to this
     * condition are ignored unless setFilters(null) clears the cache.
     */
    private FilterCondition filterCondition;

    private String mirPkFieldId;

    private String mirrorFields;

    private List<MirrorField> mirrorFieldList;

    private String mirPkFieldKey;

    //镜像字段key -> 源实体字段key
    private Map<String ,String> mirKey2SrcKey;

    //如果镜像实体为分录，此为父实体分录的key
    private String mirEntryKey;

    /**
     * Cached result of getFilters. Null means it has not been built yet. Setting it directly
     * through setFilters bypasses filterCondition.
     */
    private List<QFilter> filters;

    /**
     * Global writeback switch. isOpWritebackEnabled and isEventWritebackEnabled also need
     * writebackType to match.
     */
    private boolean writebackEnabled;

    private String writebackType;

    private List<String> operationKeys;

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public String getItemKey() {
        return itemKey;
    }

    public void setItemKey(String itemKey) {
        this.itemKey = itemKey;
    }

    public LocaleString getItemName() {
        return itemName;
    }

    public void setItemName(LocaleString itemName) {
        this.itemName = itemName;
    }

    public String getSrcFormId() {
        return srcFormId;
    }

    public void setSrcFormId(String srcFormId) {
        this.srcFormId = srcFormId;
    }

    public String getSrcFormNumber() {
        return srcFormNumber;
    }

    public void setSrcFormNumber(String srcFormNumber) {
        this.srcFormNumber = srcFormNumber;
    }

    public String getSrcEntityNumber() {
        return srcEntityNumber;
    }

    public void setSrcEntityNumber(String srcEntityNumber) {
        this.srcEntityNumber = srcEntityNumber;
    }

    public String getMirrorType() {
        return mirrorType;
    }

    public void setMirrorType(String mirrorType) {
        this.mirrorType = mirrorType;
    }

    public String getMirContainerId() {
        return mirContainerId;
    }

    public void setMirContainerId(String mirContainerId) {
        this.mirContainerId = mirContainerId;
    }

    public boolean isLoadMirData() {
        return loadMirData;
    }

    public void setLoadMirData(boolean loadMirData) {
        this.loadMirData = loadMirData;
    }

    public String getLeftJoinField() {
        return leftJoinField;
    }

    public void setLeftJoinField(String leftJoinField) {
        this.leftJoinField = leftJoinField;
    }

    public String getRightJoinField() {
        return rightJoinField;
    }

    public void setRightJoinField(String rightJoinField) {
        this.rightJoinField = rightJoinField;
    }

    public FilterCondition getFilterCondition() {
        return filterCondition;
    }

    public void setFilterCondition(FilterCondition filterCondition) {
        this.filterCondition = filterCondition;
    }

    public String getMirrorFields() {
        return mirrorFields;
    }

    public void setMirrorFields(String mirrorFields) {
        this.mirrorFields = mirrorFields;
    }

    public String getMirPkFieldId() {
        return mirPkFieldId;
    }

    public void setMirPkFieldId(String mirPkFieldId) {
        this.mirPkFieldId = mirPkFieldId;
    }

    public String getMirPkFieldKey() {
        return mirPkFieldKey;
    }

    public void setMirPkFieldKey(String mirPkFieldKey) {
        this.mirPkFieldKey = mirPkFieldKey;
    }

    public List<MirrorField> getMirrorFieldList() {
        return mirrorFieldList;
    }

    public void setMirrorFieldList(List<MirrorField> mirrorFieldList) {
        this.mirrorFieldList = mirrorFieldList;
    }


    /**
     * Builds the list on the first call and reuses it afterwards, so any setters it depends on
     * must run before that first call.
     */
    public List<QFilter> getFilters() {
        if (filters == null) {
            // With no condition, the cache becomes an empty list, so later calls return an empty
            // list rather than null.
            if (this.getFilterCondition() == null) {
                this.filters = new ArrayList<>(0);
            } else {
                // Reads the metadata of srcEntityNumber. That field must therefore be set before
                // the first call whenever a condition exists.
                MainEntityType refType = EntityMetadataCache.getDataEntityType(this.getSrcEntityNumber());
                FilterBuilder filterBuilder = new FilterBuilder(refType, this.getFilterCondition());
                // buildFilter has to run before getQFilter, because getQFilter reads the filter
                // that buildFilter produces.
                filterBuilder.buildFilter();
                this.filters = new ArrayList<>(1);
                this.filters.add(filterBuilder.getQFilter());
            }
        }

        // Returns a new list each time, so callers can add or remove entries without changing the
        // cache. The QFilter objects in it are still the cached instances.
        return new ArrayList<>(this.filters);
    }

    /**
     * Passing null clears the cache, and the next getFilters call rebuilds it from
     * filterCondition.
     */
    public void setFilters(List<QFilter> filters) {
        this.filters = filters;
    }

    public Map<String, String> getMirKey2SrcKey() {
        return mirKey2SrcKey;
    }

    public void setMirKey2SrcKey(Map<String, String> mirKey2SrcKey) {
        this.mirKey2SrcKey = mirKey2SrcKey;
    }

    public String getMirEntryKey() {
        return mirEntryKey;
    }

    public void setMirEntryKey(String mirEntryKey) {
        this.mirEntryKey = mirEntryKey;
    }

    /**
     * The comparison is case-sensitive, and a null mirrorType gives false.
     */
    public boolean isMirrorEntry() {
        return "entry".equals(mirrorType);
    }

    public boolean isMirrorMainEntity() {
        return "mainentity".equals(mirrorType);
    }

    /**
     * Both conditions are required. For example, enabled = true with type "event" makes this
     * method false and isEventWritebackEnabled true, while enabled = false makes both false
     * whatever the type.
     */
    public boolean isOpWritebackEnabled() {
        return this.writebackEnabled && "op".equals(this.writebackType);
    }

    public boolean isEventWritebackEnabled() {
        return this.writebackEnabled && "event".equals(this.writebackType);
    }

    /**
     * Returns only the raw flag. It can be true even when writebackType matches neither "op" nor
     * "event".
     */
    public boolean isWritebackEnabled() {
        return writebackEnabled;
    }

    public void setWritebackEnabled(boolean writebackEnabled) {
        this.writebackEnabled = writebackEnabled;
    }

    public String getWritebackType() {
        return writebackType;
    }

    public void setWritebackType(String writebackType) {
        this.writebackType = writebackType;
    }

    public List<String> getOperationKeys() {
        return operationKeys;
    }

    public void setOperationKeys(List<String> operationKeys) {
        this.operationKeys = operationKeys;
    }
}
