/*
 * Mutable bean that describes one dashboard index field: a key, a localized name and display name,
 * a field type code, an index type code, and a string-to-string map of the fields it depends on.
 * The setters store each value as given.
 */
package kd.hr.hbp.common.workbench.model;

import java.util.Map;
import kd.bos.dataentity.entity.LocaleString;

/**
 * 看板指标字段
 */
public class WorkBenchIdxFieldInfo {
    private String indexKey;
    private LocaleString indexName;
    private LocaleString indexShowName;
    private String indexFieldType;
    private String idxType;
    /**
     * Keeps its dependencies as one map, whereas CardDataSetStatistic keeps them as two separate
     * strings for keys and names.
     */
    private Map<String, String> dependFields;

    public String getIndexKey() {
        return indexKey;
    }

    public void setIndexKey(String indexKey) {
        this.indexKey = indexKey;
    }

    public LocaleString getIndexName() {
        return indexName;
    }

    public void setIndexName(LocaleString indexName) {
        this.indexName = indexName;
    }

    public LocaleString getIndexShowName() {
        return indexShowName;
    }

    public void setIndexShowName(LocaleString indexShowName) {
        this.indexShowName = indexShowName;
    }

    public String getIndexFieldType() {
        return indexFieldType;
    }

    public void setIndexFieldType(String indexFieldType) {
        this.indexFieldType = indexFieldType;
    }

    public String getIdxType() {
        return idxType;
    }

    public void setIdxType(String idxType) {
        this.idxType = idxType;
    }

    /**
     * Returns the stored map instance, not a copy.
     */
    public Map<String, String> getDependFields() {
        return dependFields;
    }

    public void setDependFields(Map<String, String> dependFields) {
        this.dependFields = dependFields;
    }
}
