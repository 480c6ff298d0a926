/*
 * Stores, queries and administers Elasticsearch indices for one client region. The constructor
 * takes the region's client from the factory, wraps it in EsAccess and reads the cluster's major
 * version. The first call to getRealExecStore uses that version to choose an EsStorageV6Impl or an
 * EsStorageV8Impl, and caches it for this instance. Index creation, mapping changes, existence
 * checks and batch saves go to that delegate. Queries, counts, deletes and updates turn filter
 * lists into a QueryBuilder and go through esAccess, while settings, alias, index-listing and
 * mapping calls use client.indices() directly and rethrow IOException as KDException.
 */
package kd.hr.hbp.business.service.query.es.storage.highlevel;

import com.google.common.collect.Sets;

import java.io.Closeable;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.service.query.es.ESUtil;
import kd.hr.hbp.business.service.query.es.EsBatchValue;
import kd.hr.hbp.business.service.query.es.EsDataType;
import kd.hr.hbp.business.service.query.es.EsMappingProperty;
import kd.hr.hbp.business.service.query.es.EsPropertyValue;
import kd.hr.hbp.business.service.query.es.client.HRMPRestHighLevelClient;
import kd.hr.hbp.business.service.query.es.factory.RestHighLevelClientFactory;
import kd.hr.hbp.business.service.query.es.storage.BaseEsStorage;
import kd.hr.hbp.business.service.query.es.storage.EsFilterField;
import kd.hr.hbp.business.service.query.es.storage.EsResultVo;
import kd.hr.hbp.business.service.query.es.storage.EsStorage;
import kd.hr.hbp.business.service.query.es.storage.SortField;
import kd.hr.hbp.common.model.query.BosEsErrorCode;

import org.elasticsearch.action.admin.indices.alias.IndicesAliasesRequest;
import org.elasticsearch.action.admin.indices.alias.get.GetAliasesRequest;
import org.elasticsearch.action.admin.indices.delete.DeleteIndexRequest;
import org.elasticsearch.action.admin.indices.settings.get.GetSettingsRequest;
import org.elasticsearch.action.admin.indices.settings.get.GetSettingsResponse;
import org.elasticsearch.action.support.master.AcknowledgedResponse;
import org.elasticsearch.client.GetAliasesResponse;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.indices.GetMappingsRequest;
import org.elasticsearch.cluster.metadata.AliasMetaData;
import org.elasticsearch.cluster.metadata.MappingMetaData;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;

public class EsStorageImpl extends BaseEsStorage implements EsStorage, Closeable {

    private static final Log LOGGER = LogFactory.getLog(EsStorageImpl.class);

    private static String strDateFormat = "yyyy-MM-dd'T'HH:mm:ss.SSS";

    /**
     * SimpleDateFormat keeps mutable state; this formatter belongs to the instance and is used
     * only by formatDate, producing local time with milliseconds and no zone offset.
     */
    private SimpleDateFormat simpleDateFormat = new SimpleDateFormat(strDateFormat);

    // es批的最大值
    protected static final long MAX_BULK_SIZE = 10000000L;

    protected static final long ALL_MAX_BULK = 100000000L;

    /**
     * Read once in the constructor: values up to 6 select the V6 code paths, anything higher the
     * V8 ones. It is compared after unboxing, so it must be non-null.
     */
    private Integer version;

    /**
     * Shared with subclasses, which issue their requests through this client and esAccess.
     */
    protected HRMPRestHighLevelClient client = null;
    protected EsAccess esAccess = null;
    /**
     * Region used to fetch the client and, in close, to tell the factory which client to close.
     */
    private String region;

    // 保存实际执行存储读取的类实例，避免重复执行EsStorageV8Impl的构造方法
    private EsStorageImpl cachedRealExecStore;

    /**
     * Default region is "hr".
     */
    public EsStorageImpl() {
        region = "hr";
        client = RestHighLevelClientFactory.getClient();
        esAccess = new EsAccess(client);
        // 暂不考虑版本号不存在的情况
        version = ESUtil.getESMainVersion(client);
    }

    public EsStorageImpl(String region) {
        this.region = region;
        client = RestHighLevelClientFactory.getClient(region);
        esAccess = new EsAccess(client);
        // 暂不考虑版本号不存在的情况
        version = ESUtil.getESMainVersion(client);
    }

    /**
     * 关闭当前region的ES客户端
     */
    @Override
    public void close() throws IOException {
        // Closing is handed to the factory by region, so it acts on the factory's client for that
        // region rather than on the client field.
        RestHighLevelClientFactory.closeClient(region);
    }

    /**
     * Passes dynamic "true", so fields that the given properties omit are still mapped by
     * Elasticsearch when first indexed.
     */
    @Override
    public void createIndex(String region, String indexName, List<EsMappingProperty> propertys) {
        // 只设置成false的话,新创建字段映射需要再手动添加
        this.createIndex(region, indexName, "true", propertys);
    }

    /**
     * 如果不存在该表,则新建表
     *
     * @param region
     * @param indexName
     * @param propertys 创建索引时，同时将propertys添加到索引中
     */
    @Override
    public void createIndex(String region, String indexName, String dynamic, List<EsMappingProperty> propertys) {
        // 根据version.major不同，实现类也不同
        getRealExecStore().createIndex(region, indexName, dynamic, propertys);
    }

    /**
     * Same default as createIndex: dynamic "true".
     */
    @Override
    public void addMappingIndex(String indexName, String typeName, EsMappingProperty... esMappingIndexs) {
        // 只设置成false的话,新创建字段映射需要再手动添加
        this.addMappingIndex(indexName, typeName, "true", esMappingIndexs);
    }

    @Override
    public void addMappingIndex(String indexName, String typeName, String dynamic, EsMappingProperty... esMappingIndexs) {
        // 根据version.major不同，实现类也不同
        getRealExecStore().addMappingIndex(indexName, typeName, dynamic, esMappingIndexs);
    }

    @Override
    public void delMappingIndex(String indexName, String typeName, EsMappingProperty... esMappingIndexs) {
        // 删除字段,在es中并没有真正的删除这个字段,而是把他的值设置为null
        // 如果想真正的删除只能建一个新表 把所有的数据重新导入一遍
        Map<String, Object> upMap = new HashMap<>(8);
        // Each removed field becomes a name-to-null entry; the query argument passed below is
        // null, so no filter is built here and what it matches is left to esAccess.
        for (EsMappingProperty index : esMappingIndexs) {
            upMap.put(index.getPropertyName(), null);
        }
        esAccess.updateByQuery(indexName, typeName, null, upMap);
    }

    /**
     * 数据库刷新
     */
    @Override
    public void refreshDataBase(String indexName) {
        esAccess.refreshIndex(indexName);
    }

    /**
     * 判断索引是否存在
     *
     * @param indexName
     * @return
     */
    @Override
    public Boolean isIndexExist(String indexName) {
        // 根据version.major不同，实现类也不同
        return getRealExecStore().isIndexExist(indexName);
    }

    /**
     * 保存单数据
     *
     * @param indexName
     */
    @Override
    public void saveStorage(String indexName, Object id, EsPropertyValue[] values) {
        // Wraps the single record as a one-element batch under type "t_data". Any failure,
        // including a KDException from the batch, is rethrown as a new KDException whose message
        // starts with "es insert error:".
        try {
            this.batchSave(indexName, "t_data", new EsBatchValue(id, values));
        } catch (Exception e) {
            throw new KDException(e, BosEsErrorCode.esException, "es insert error:" + e.getMessage());
        }
    }

    /**
     * 批量保存数据
     *
     * @param indexName
     * @param values
     */
    @Override
    public void batchSave(String indexName, String typeName, EsBatchValue... values) {
        // 根据version.major不同，实现类也不同
        EsStorageImpl realEsStorageImpl = getRealExecStore();
        // Delegates to the version-specific store chosen by getRealExecStore.
        realEsStorageImpl.batchSave(indexName, typeName, values);
    }

    /**
     * 拼装es属性值
     *
     * @param upFields
     * @return
     */
    protected Map<String, Object> buidPropertyValue(Object[] upFields) {
        // Builds one document map keyed by property name. Every element must be an EsPropertyValue
        // or the cast fails, and a later duplicate name overwrites the earlier entry.
        Map<String, Object> map = new HashMap<>();
        for (Object object : upFields) {
            final EsPropertyValue pv = (EsPropertyValue) object;
            String name = pv.getPropertyName();
            Object value = pv.getValue();
            // 日期按固定格式转为字符串
            if (value instanceof Date) {
                // Dates become strings in strDateFormat; no other type is converted at this level.
                String strDate = formatDate(value);
                map.put(name, strDate);
            } else {
                if (EsDataType.NESTED == pv.getDataType()) {
                    // For NESTED, nests must be non-null. List elements are converted recursively
                    // into one map each, while bare EsPropertyValue elements are copied as name
                    // and raw value, with no recursion or date formatting.
                    List<Object> objectList = pv.nests;
                    List<Object> nestList = new ArrayList<>();
                    Map<String, Object> nestMap = new HashMap<>();
                    for (Object nestObject : objectList) {
                        if (nestObject instanceof List) {
                            List<?> nestObjectList = (List<?>) nestObject;
                            nestList.add(buidPropertyValue(nestObjectList.toArray()));
                        } else if (nestObject instanceof EsPropertyValue) {
                            EsPropertyValue nestPropertyValue = (EsPropertyValue) nestObject;
                            nestMap.put(nestPropertyValue.getPropertyName(), nestPropertyValue.getValue());
                        }

                    }
                    // Lists win over bare values, which are then dropped: nests [[a=1,b=2],[a=3]]
                    // gives [{a:1,b:2},{a:3}], and nests [a=1,b=2] gives {a:1,b:2}. If neither
                    // collected anything, the original getValue() is kept.
                    if (nestList.size() > 0) {
                        value = nestList;
                    } else if (nestMap.size() > 0) {
                        value = nestMap;
                    }
                } else if (EsDataType.OBJECT == pv.getDataType()) {
                    // For OBJECT only the first element of nests is read; it must be a List and
                    // becomes one nested map. With null nests the plain value is kept.
                    Object obj = pv.nests;
                    if (obj != null) {
                        List<?> nestObjectList = (List<?>) ((List<?>) obj).get(0);
                        value = buidPropertyValue(nestObjectList.toArray());
                    }

                }
                map.put(name, value);
            }
        }
        return map;
    }

    /**
     * Returns null for non-Date input; its only caller passes a Date.
     */
    private String formatDate(Object object) {
        if (object instanceof Date) {
            return simpleDateFormat.format((Date) object);
        }
        return null;
    }

    /**
     * 查询方法
     *
     * @param indexName
     * @param selectFileds
     * @param filters
     * @return
     */
    @Override
    public EsResultVo query(String indexName, String typeName, String[] selectFileds, List<EsFilterField> filters, SortField[] sortFields,
                            boolean score, int start, int size) {
        // start and size go through as page offset and size; the final null means no search-after
        // sort values.
        QueryBuilder queryBuilder = buidQueryBuilder(filters);
        return esAccess.query(indexName, typeName, selectFileds, queryBuilder, sortFields, score, start, size, null);
    }

    /**
     * 使用search_after方式进行分页查询
     *
     * @param indexName
     * @param typeName
     * @param selectFileds
     * @param filters
     * @param sortFields
     * @param score
     * @param start
     * @param size
     * @param objSortValues
     * @return
     */
    @Override
    public EsResultVo searchAfter(String indexName, String typeName, String[] selectFileds, List<EsFilterField> filters, SortField[] sortFields, boolean score, int start, int size, Object[] objSortValues) {
        QueryBuilder queryBuilder = buidQueryBuilder(filters);
        // start is ignored and offset 0 is sent, because Elasticsearch search_after pages by the
        // sort values in objSortValues instead of by offset.
        return esAccess.query(indexName, typeName, selectFileds,queryBuilder, sortFields, score, 0, size, objSortValues);
    }

    /**
     * 按照es查询对象查询,返回总条数
     *
     * @param indexName
     * @param filters
     * @return
     */
    @Override
    public int getCount(String indexName, String typeName, List<EsFilterField> filters) {
        long count = esAccess.getCount(indexName, typeName, buidQueryBuilder(filters));
        // The long count is narrowed to int, so only counts up to 2,147,483,647 come back
        // unchanged.
        return (int) count;
    }

    /**
     * 判断该查询条件是否有记录
     *
     * @param indexName
     * @param filters
     * @return
     */
    @Override
    public boolean exist(String indexName, String typeName, List<EsFilterField> filters) {
        long count = esAccess.getCount(indexName, typeName, buidQueryBuilder(filters));
        // Sends the same count request as getCount and only tests the result for being positive.
        return count > 0;
    }

    /**
     * 根据_id删除数据
     *
     * @param indexName
     * @param _id
     */
    @Override
    public void delete(String indexName, String typeName, String _id) {
        // Deletes by a term query on _id through delete-by-query, not by a single-document delete.
        esAccess.deleteByQuery(indexName, typeName, QueryBuilders.termQuery("_id", _id));
    }

    @Override
    public void deleteByQuery(String indexName, String typeName, List<EsFilterField> filters) {
        esAccess.deleteByQuery(indexName, typeName, buidQueryBuilder(filters));
    }

    @Override
    public void updateByQuery(String indexName, String typeName, List<EsFilterField> filters, EsPropertyValue[] upFields) {
        Map<String, Object> upMap = new HashMap<>(8);
        // NESTED fields read only the first element of nests, which must be a List, and store it
        // as one map, never as a list of maps as buidPropertyValue can. Every other type, OBJECT
        // included, is stored with getValue() unchanged.
        for (EsPropertyValue fv : upFields) {
            if (fv.getDataType() == EsDataType.NESTED) {
                List<Object> nests = fv.nests;
                List<?> nestObjectList = (List<?>) nests.get(0);
                Map<String, Object> subMap = buidPropertyValue(nestObjectList.toArray());
                upMap.put(fv.getPropertyName(), subMap);
            } else {
                upMap.put(fv.getPropertyName(), fv.getValue());
            }
        }
        esAccess.updateByQuery(indexName, typeName, buidQueryBuilder(filters), upMap);
    }

    @Override
    public Integer getMaxWindow(String indexName) {
        GetSettingsRequest request = new GetSettingsRequest().indices(indexName);
        // Asks only for index.max_result_window.
        request.names("index.max_result_window");
        try {
            GetSettingsResponse getSettingsResponse = client.indices().getSettings(request, RequestOptions.DEFAULT);
            // The response is keyed by concrete index name. If indexName is not one of those keys,
            // indexSettings is null, and the resulting NullPointerException is wrapped below like
            // any other failure.
            Settings indexSettings = getSettingsResponse.getIndexToSettings().get(indexName);
            // Null is the fallback, so the result is null when the setting is absent from the
            // response.
            return indexSettings.getAsInt("index.max_result_window", null);
        } catch (Exception e) {
            throw new KDException(e, BosEsErrorCode.esException);
        }
    }

    /**
     * 删除索引
     *
     * @param indexName
     */
    @Override
    public boolean deleteIndex(String indexName) {
        // Versions up to 6 delete through esAccess; later ones through a newly built
        // EsStorageV8Impl, not the cached delegate.
        if (version <= 6) {
            return esAccess.deleteIndex(indexName);
        } else {
            return new EsStorageV8Impl(region).deleteIndex(indexName);
        }
    }

    /**
     * 添加别名
     *
     * @param indexName
     * @param aliasName
     * @param routing
     */
    @Override
    public boolean addAliases(String indexName, String aliasName, String routing) {
        // One ADD action, with routing attached to the alias; the result is the cluster's
        // acknowledgement of the request.
        IndicesAliasesRequest request = new IndicesAliasesRequest();
        IndicesAliasesRequest.AliasActions aliasAction =
                new IndicesAliasesRequest.AliasActions(IndicesAliasesRequest.AliasActions.Type.ADD)
                        .index(indexName)
                        .alias(aliasName)
                        .routing(routing);
        request.addAliasAction(aliasAction);
        try {
            AcknowledgedResponse indicesAliasesResponse = client.indices().updateAliases(request, RequestOptions.DEFAULT);
            return indicesAliasesResponse.isAcknowledged();
        } catch (IOException e) {
            throw new KDException(e, BosEsErrorCode.esException);
        }
    }

    /**
     * 修改别名指向
     *
     * @param indexName
     * @param aliasName
     */
    @Override
    public boolean removeAndAddAliases(String indexName, String aliasName) {
        Map<String, Set<AliasMetaData>> map = getAliasIndex(aliasName);
        IndicesAliasesRequest request = new IndicesAliasesRequest();
        // Every index the alias currently points to gets a REMOVE action; a null map skips this
        // step.
        if (map != null) {
            for (Map.Entry<String, Set<AliasMetaData>> entry : map.entrySet()) {
                String oldIndex = entry.getKey();
                IndicesAliasesRequest.AliasActions removeAliasAction =
                        new IndicesAliasesRequest.AliasActions(IndicesAliasesRequest.AliasActions.Type.REMOVE)
                                .index(oldIndex)
                                .alias(aliasName);
                request.addAliasAction(removeAliasAction);
            }
        }
        // The ADD comes after the removals in the same request and marks indexName as the alias's
        // write index. Elasticsearch applies the actions of one aliases request together, so the
        // alias moves in a single step.
        IndicesAliasesRequest.AliasActions addAliasAction =
                new IndicesAliasesRequest.AliasActions(IndicesAliasesRequest.AliasActions.Type.ADD)
                        .index(indexName)
                        .alias(aliasName).writeIndex(true);
        request.addAliasAction(addAliasAction);
        try {
            AcknowledgedResponse indicesAliasesResponse = client.indices().updateAliases(request, RequestOptions.DEFAULT);
            return indicesAliasesResponse.isAcknowledged();
        } catch (IOException e) {
            throw new KDException(e, BosEsErrorCode.esException);
        }
    }

    /**
     * 查询索引别名是否存在
     *
     * @param aliasName
     */
    @Override
    public Boolean isAliasExists(String aliasName) {
        GetAliasesRequest request = new GetAliasesRequest(aliasName);
        try {
            return client.indices().existsAlias(request, RequestOptions.DEFAULT);
        } catch (IOException e) {
            throw new KDException(e, BosEsErrorCode.esException);
        }
    }

    /**
     * 获取索引别名指向列表
     *
     * @param aliasName
     * @return
     */
    @Override
    public Map<String, Set<AliasMetaData>> getAliasIndex(String aliasName) {
        GetAliasesRequest request = new GetAliasesRequest(aliasName);
        Map<String, Set<AliasMetaData>> map = null;
        try {
            GetAliasesResponse getAliasesResponse = client.indices().getAlias(request, RequestOptions.DEFAULT);
            // Keys are index names, values the aliases found on each.
            map = getAliasesResponse.getAliases();
            return map;
        } catch (IOException e) {
            throw new KDException(e, BosEsErrorCode.esException);
        }
    }

    /**
     * ping，用于判断ES集群是否连接成功
     */
    @Override
    public boolean ping() throws IOException {
        return client.ping(RequestOptions.DEFAULT);
    }

    /**
     * 获取所有索引
     *
     * @return
     */
    @Override
    public Map<String, Set<AliasMetaData>> getAllIndex() {
        // No alias names are given, so the response covers every index; removeIndices uses only
        // its keys.
        GetAliasesRequest request = new GetAliasesRequest();
        Map<String, Set<AliasMetaData>> map = null;
        try {
            GetAliasesResponse getAliasesResponse = client.indices().getAlias(request, RequestOptions.DEFAULT);
            map = getAliasesResponse.getAliases();
            return map;
        } catch (IOException e) {
            throw new KDException(e, BosEsErrorCode.esException);
        }
    }

    /**
     * 删除以指定前缀开头或与之同名的索引
     *
     * @param indexPrefix
     * @return
     */
    @Override
    public boolean removeIndices(String indexPrefix) {
        Map<String, Set<AliasMetaData>> map = getAllIndex();
        IndicesAliasesRequest request = new IndicesAliasesRequest();
        DeleteIndexRequest deleteIndexRequest = new DeleteIndexRequest();
        Set<String> deleteIndexSet = Sets.newHashSetWithExpectedSize(16);
        if (map == null) {
            return true;
        }
        for (Map.Entry<String, Set<AliasMetaData>> entry : map.entrySet()) {
            String oldIndex = entry.getKey();
            // Only the index name is lower-cased, so startsWith matches only a lower-case prefix,
            // while equalsIgnoreCase still catches an exact name in any case. Prefix "hr_emp"
            // selects "hr_emp", "HR_EMP_2" and "hr_emp_old". Prefix "HR_EMP" selects only names
            // equal to it ignoring case.
            if (oldIndex.toLowerCase(Locale.ROOT).startsWith(indexPrefix) || oldIndex.equalsIgnoreCase(indexPrefix)) {
                deleteIndexSet.add(oldIndex);
                IndicesAliasesRequest.AliasActions removeAliasAction =
                        new IndicesAliasesRequest.AliasActions(IndicesAliasesRequest.AliasActions.Type.REMOVE)
                                .index(oldIndex)
                                .alias(oldIndex);
                request.addAliasAction(removeAliasAction);
            }
        }
        // Nothing matched, so no request is sent and the result is true, as for a null map.
        if (deleteIndexSet.size() == 0) {
            return true;
        }
        try {
            LOGGER.info("HR ES removeIndices:{}", deleteIndexSet);
            // All matches are deleted in one request, and the result is its acknowledgement.
            deleteIndexRequest.indices(deleteIndexSet.toArray(new String[deleteIndexSet.size()]));
            AcknowledgedResponse deleteIndexResponse = client.indices().delete(deleteIndexRequest, RequestOptions.DEFAULT);
            return deleteIndexResponse.isAcknowledged();
        } catch (IOException e) {
            throw new KDException(e, BosEsErrorCode.esException);
        }
    }

    /**
     * 获取索引mapping
     *
     * @param indexName 索引名称
     * @return
     */
    @Override
    public Map<String, Object> getMapping(String indexName) {
        GetMappingsRequest getMappingsRequest = new GetMappingsRequest();
        getMappingsRequest.indices(indexName);
        try {
            Map<String, MappingMetaData> mappings = client.indices().getMapping(getMappingsRequest, RequestOptions.DEFAULT).mappings();
            // Only one index is requested, so the first mapping is taken.
            MappingMetaData mappingMetaData = mappings.values().stream().findFirst().orElse(null);
            if (mappingMetaData == null) {
                LOGGER.info("getMapping mapping isnull,indexName:{}", indexName);
                return null;
            }
            Map<String, Object> sourceAsMap = mappingMetaData.getSourceAsMap();
            Map<String, Object> propMap = (Map<String, Object>) sourceAsMap.get("properties");
            // The whole mapping source is returned, but only when it has a properties section;
            // otherwise the result is null.
            if (propMap != null) {
                return sourceAsMap;
            }
            LOGGER.info("getMapping prop isnull,indexName:{}", indexName);
        } catch (Exception e) {
            // Unlike the other methods, failures here are logged and end in a null result instead
            // of a KDException.
            LOGGER.error("getMapping error:", e);
        }
        return null;
    }

    /**
     * Creates the delegate on first use and reuses it afterwards. It is built with the no-arg
     * constructor, so it uses the factory's default client and region "hr" and reads the version
     * again.
     */
    private EsStorageImpl getRealExecStore() {
        if (cachedRealExecStore != null) {
            return cachedRealExecStore;
        }

        if (version <= 6) {
            cachedRealExecStore = new EsStorageV6Impl(region);
        } else {
            cachedRealExecStore = new EsStorageV8Impl(region);
        }
        return cachedRealExecStore;
    }
}
