/*
 * Contract for an ES-backed store: creating indexes and mappings; saving, updating and deleting
 * documents; querying by EsFilterField lists with sorting and paging; and managing indexes and
 * aliases. Filters use the same EsFilterField type that BaseEsStorage turns into query builders.
 */
package kd.hr.hbp.business.service.query.es.storage;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.hr.hbp.business.service.query.es.EsBatchValue;
import kd.hr.hbp.business.service.query.es.EsMappingProperty;
import kd.hr.hbp.business.service.query.es.EsPropertyValue;

import org.elasticsearch.cluster.metadata.AliasMetaData;

public interface EsStorage {

    /**
     * Declared both with and without a mappingDynamic string. The property list is of the
     * EsMappingProperty type that BaseEsStorage.getFieldsMapping writes into a mapping.
     */
    void createIndex(String indexName, String typeName, List<EsMappingProperty> esMappingIndexs) ;

    void createIndex(String indexName, String typeName, String mappingDynamic, List<EsMappingProperty> esMappingIndexs);

    void addMappingIndex(String indexName, String typeName, EsMappingProperty... esMappingProperties) ;

    /**
     * This overload has an empty default body, so calling it does nothing unless an implementation
     * overrides it.
     */
    default void addMappingIndex(String indexName, String typeName, String mappingDynamic, EsMappingProperty... esMappingIndexs) {
    }

    void delMappingIndex(String indexName, String typeName, EsMappingProperty... esMappingIndexs) ;

    /**
     * saveStorage takes no type name, unlike batchSave, delete and the other document methods.
     */
    void saveStorage(String indexName, Object id, EsPropertyValue[] propertyValues) ;

    void batchSave(String indexName, String typeName, EsBatchValue... esBatchValues) ;

    /**
     * Filter-based operations take a list of EsFilterField, the same input type that
     * BaseEsStorage.buidQueryBuilder combines with AND.
     */
    void updateByQuery(String indexName, String typeName, List<EsFilterField> filters, EsPropertyValue[] propertyValues) ;

    void delete(String indexName, String typeName, String id) ;

    void deleteByQuery(String indexName, String typeName, List<EsFilterField> filters) ;

    /**
     * Both search methods take the field names to return, the filters and the sort fields. They
     * differ in their paging inputs: pageIndex and pageSize for query, versus count, size and an
     * Object array for searchAfter.
     */
    EsResultVo query(String indexName, String typeName, String[] fields, List<EsFilterField> filters, SortField[] sorts, boolean needScroll, int pageIndex, int pageSize);

    EsResultVo searchAfter(String indexName, String typeName, String[] fields, List<EsFilterField> filters, SortField[] sorts,boolean needScroll,int count,int size, Object[] objects);

    boolean exist(String indexName, String typeName, List<EsFilterField> filters) ;

    int getCount(String indexName, String typeName, List<EsFilterField> filters) ;

    void refreshDataBase(String indexName) ;

    /**
     *  @Description : 获取max窗口大小
     */
    Integer getMaxWindow(String indexName);

    /**
     *  @Description : 删除索引
     */
    boolean deleteIndex(String indexName);

    /**
     * @description:将某个索引关联到某个索引别名
     * @param indexName
     * @param aliasName
     * @param alias
     */
    boolean addAliases(String indexName,String aliasName, String alias);

    /**
     * 移除并重新添加索引与别名的关联
     * @param indexName
     * @param alias
     * @return
     */
     boolean removeAndAddAliases(String indexName, String alias);

    /**
     * 判断别名是否存在
     * @param aliasName
     * @return
     */
    Boolean isAliasExists(String aliasName);

    /**
     * 判断索引是否存在
     * @param indexName
     * @return
     */
    Boolean isIndexExist(String indexName);
    /**
     * 获取别名的索引绑定
     * @param alias
     * @return
     */
    Map<String, Set<AliasMetaData>> getAliasIndex(String alias);

    /**
     * 测试是否可以连通
     * @return
     * @throws IOException
     */
    boolean ping() throws IOException;

    /**
     * 根据索引名称删除索引
     *
     * @param indexName
     * @return
     */
    boolean removeIndices(String indexName);

    Map<String, Set<AliasMetaData>> getAllIndex();

    Map<String, Object> getMapping(String indexName);
}
