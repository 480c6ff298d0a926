/*
 * Describes how one field is mapped in an index: its name, data type, size, index and search
 * analyzers, and optional completion contexts. For nested or object types it also holds child
 * field mappings.
 */
package kd.hr.hbp.business.service.query.es;

import java.util.ArrayList;
import java.util.List;

/**
 * 索引字段映射：字段名、类型、长度与分词器；nested/object 类型的子字段放在 nests 中
 */
public class EsMappingProperty {

    private String propertyName;

    private EsDataType dataType;

    private int propertySize;

    /**
     * Both analyzers default to STANDARD and have no setters, so every mapping built by this class
     * uses the standard analyzer.
     */
    private EsTokenizerType tokenizerType = EsTokenizerType.STANDARD;

    private EsTokenizerType searchTokenizerType = EsTokenizerType.STANDARD;

    /**
     * Not set by the constructor, so getEsContextList returns null for mappings built here.
     */
    private List<EsContext> esContextList;

    /**
     * nests is public and starts empty, so callers add child mappings to it directly.
     */
    public List<EsMappingProperty> nests = new ArrayList<>();

    public EsMappingProperty(String propertyName, EsDataType dataType, int propertySize) {
        this.propertyName = propertyName;
        this.dataType = dataType;
        this.propertySize = propertySize;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public EsDataType getDataType() {
        return dataType;
    }

    public int getPropertySize() {
        return propertySize;
    }

    public EsTokenizerType getTokenizerType() {
        return tokenizerType;
    }

    public EsTokenizerType getSearchTokenizerType() {
        return searchTokenizerType;
    }

    public List<EsContext> getEsContextList() {
        return esContextList;
    }
}
