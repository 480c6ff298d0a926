/*
 * Wraps an Elasticsearch high-level REST client to change index mappings and settings, write
 * documents in size-capped bulk batches, update or delete by query, and run searches with sorting,
 * search-after paging, highlighting and counting. The constructor reads the cluster's main version
 * once, and request builders compare it with 6 so that mapping types and type filters are only
 * sent to clusters at version 6 or lower. query and queryWithHighLight share the sort helper and
 * build the same base query, and getHighLightResult reads the response that queryWithHighLight
 * returns. I/O failures are rethrown as KDException; batchSave alone retries once, and it replaces
 * the stored client for all later calls.
 */
package kd.hr.hbp.business.service.query.es.storage.highlevel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.service.query.es.ESUtil;
import kd.hr.hbp.business.service.query.es.client.HRMPRestHighLevelClient;
import kd.hr.hbp.business.service.query.es.factory.RestHighLevelClientFactory;
import kd.hr.hbp.business.service.query.es.storage.EsResultVo;
import kd.hr.hbp.business.service.query.es.storage.SortField;
import kd.hr.hbp.common.model.query.BosEsErrorCode;

import org.apache.commons.lang3.StringUtils;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.admin.indices.delete.DeleteIndexRequest;
import org.elasticsearch.action.admin.indices.mapping.put.PutMappingRequest;
import org.elasticsearch.action.admin.indices.refresh.RefreshRequest;
import org.elasticsearch.action.admin.indices.refresh.RefreshResponse;
import org.elasticsearch.action.admin.indices.settings.put.UpdateSettingsRequest;
import org.elasticsearch.action.bulk.BulkItemResponse;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.action.support.WriteRequest;
import org.elasticsearch.action.support.master.AcknowledgedResponse;
import org.elasticsearch.action.update.UpdateRequest;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.reindex.BulkByScrollResponse;
import org.elasticsearch.index.reindex.DeleteByQueryRequest;
import org.elasticsearch.index.reindex.UpdateByQueryRequest;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.script.Script;
import org.elasticsearch.script.ScriptType;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.fetch.subphase.highlight.HighlightBuilder;
import org.elasticsearch.search.fetch.subphase.highlight.HighlightField;
import org.elasticsearch.search.sort.FieldSortBuilder;
import org.elasticsearch.search.sort.NestedSortBuilder;
import org.elasticsearch.search.sort.SortBuilder;
import org.elasticsearch.search.sort.SortBuilders;
import org.elasticsearch.search.sort.SortOrder;

public class EsAccess {

	/**
	 * Main Elasticsearch version, set once in the constructor; every "<= 6" check reads it to
	 * decide whether a type is added to the request.
	 */
	private Integer version;
	private HRMPRestHighLevelClient client;

	/**
	 * The version is taken from the given client and is not read again, even when batchSave later
	 * swaps the client.
	 */
	public EsAccess(HRMPRestHighLevelClient client) {
		this.client=client;
		version = ESUtil.getESMainVersion(client);
	}

	/**
	 * Static helper that passes straight to ESUtil; it does not touch this instance's client or
	 * version.
	 */
	public static RestHighLevelClient createRestHighLevelClient(String ip,int port,String username,String password) {
		return ESUtil.createRestHighLevelClient(ip,port,username,password);
	}

	private static final Log logger = LogFactory.getLog(EsAccess.class);

	/**
	 * System property read by batchSave for each update's retry-on-conflict count; it defaults to
	 * 5, and a non-numeric value makes Integer.parseInt throw.
	 */
	private static final String RETRY_ON_CONFLICT_KEY = "fulltext.retryonconflict";

	/**
	 * Used only by deleteIndex when wrapping its failures.
	 */
	private static final ErrorCode ioError = new ErrorCode("bos.dts IoError", "%s io error");
	//最大批量为10M
	private static final long MAX_BULK_SIZE = 10000000L;
	//单条数据最大为100M
	private static final long ALL_MAX_BULK=100000000L;


	/**
	 * The type is set only for version 6 or lower; an unacknowledged response throws with the
	 * index name and the response text.
	 */
	public void createIndexMapping(String index, String type, XContentBuilder fieldsMapping) {
		PutMappingRequest req = new PutMappingRequest(index);
		if(this.version<=6){
			req.type(type);
		}
		req.source(fieldsMapping);
		AcknowledgedResponse res = null;
		try {
			res = this.client.indices().putMapping(req, RequestOptions.DEFAULT);
		} catch (IOException e) {
			throw new KDException(e, BosEsErrorCode.esException);
		}
		if (!res.isAcknowledged()) {
			throw new KDException(BosEsErrorCode.esException,
					"Failed to create index:" + index + res.toString());
		}
	}

	/**
	 * Removes number_of_shards from the caller's map itself, so the caller sees that key gone
	 * after the call.
	 */
	public void updateIndexSettings(String[] indexs, Map<String, Object> indexSettings) {
		// 分片数量创建完不允许修改
		String shardsNum = "number_of_shards";
		if (indexSettings.containsKey(shardsNum)) {
			indexSettings.remove(shardsNum);
		}
		UpdateSettingsRequest req = new UpdateSettingsRequest(indexs);
		req.settings(indexSettings);
		AcknowledgedResponse res = null;
		try {
			res = this.client.indices().putSettings(req, RequestOptions.DEFAULT);
		} catch (IOException e) {
			throw new KDException(e, BosEsErrorCode.esException);
		}
		if (!res.isAcknowledged()) {
			throw new KDException(BosEsErrorCode.esException,
					"failed to update indexs settings:" + res.toString());
		}
	}

	/**
	 * Turns each map into an upsert keyed by its "_id" value, so an existing document has these
	 * fields merged in and a missing one is created; returns only the items the server reported as
	 * failed, while transport errors throw.
	 */
	public List<BulkItemResponse> batchSave(String index, String type, List<Map<String, Object>> listMap) {
		BulkRequest req = new BulkRequest();
		req.setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE);
		List<BulkRequest> listBulkRequest = new ArrayList<BulkRequest>();
		int count = 0;
		for (Map<String, Object> map : listMap) {
			// The map is changed in place: "_id" is taken out before it becomes the source, and a
			// missing "_id" becomes the literal id "null" through String.valueOf.
			Object id = map.get("_id");
			map.remove("_id", id);
			IndexRequest indexRequest = new IndexRequest(index, type, String.valueOf(id)).source(map);
			UpdateRequest updateRequest = new UpdateRequest(index, type, String.valueOf(id)).upsert(indexRequest);
			updateRequest.doc(indexRequest);
			// The property is read again for every document, so a change to it takes effect within
			// the same call.
			updateRequest.retryOnConflict(Integer.parseInt(System.getProperty(RETRY_ON_CONFLICT_KEY, "5")));
			req.add(updateRequest);
			long size = req.estimatedSizeInBytes();
			if(size>ALL_MAX_BULK) {
				logger.error("data sync fail, id:{}, Data greater than 100M, data size ",id,size);
			}
			// count holds the number of requests in the open batch and is reset when the batch
			// closes. With three 4M documents the size goes 4M, 8M, 12M; the third passes 10M, the
			// batch closes with all three, and count returns to 0.
			count++;
           //如果分批的请求大小达到10M
			if(size>=MAX_BULK_SIZE) {
				listBulkRequest.add(req);
				count=0;
				// Each new batch gets the IMMEDIATE refresh policy again, since it is set per
				// request.
				req = new BulkRequest();
				req.setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE);
			}
		}
		// The last batch is added only if it holds requests, so an empty listMap sends nothing and
		// returns an empty list.
		if(count>0) {
			listBulkRequest.add(req);
		}
		List<BulkItemResponse> failureRes = new ArrayList<>();
		BulkResponse res = null;
		logger.info("batchSave bulk batchsize:{}",listBulkRequest.size());
		long startTime=System.currentTimeMillis();
		// Batches are sent one after another; if a later batch throws, the earlier ones stay
		// written.
		for(BulkRequest bulkRequest :listBulkRequest) {
			try {
				res = this.client.bulk(bulkRequest, RequestOptions.DEFAULT);
			}  catch (IOException ioExp1) {
				logger.warn("batchSave Reconnection warn, time:{}",System.currentTimeMillis()-startTime);
				logger.warn("batchSave Reconnection warn: {} ",ioExp1.getMessage());
				try {
					// On an I/O error the field is replaced with the factory's client and the same
					// batch is sent once more. The new client stays in use for later calls on this
					// instance, and a second failure ends the whole call.
					this.client=RestHighLevelClientFactory.getClient();
					res = this.client.bulk(bulkRequest, RequestOptions.DEFAULT);
				} catch (IOException ioExp2) {
					logger.error("batchSave error:", ioExp2);
					throw new KDException(ioExp2,BosEsErrorCode.esException);
				}
			}
			// hasFailures covers item-level errors only; each failed item is collected and the
			// loop goes on to the next batch.
			if (res.hasFailures()) {
				for (BulkItemResponse resp : res.getItems()) {
					if (resp.isFailed()) {
						failureRes.add(resp);
					}
				}
			}
		}
		return failureRes;
	}

	/**
	 * Sets every key of updateData on matching documents with an inline painless script that reads
	 * the values from params. Returns the number of updated documents, with refresh on.
	 */
	public long updateByQuery(String index, String type, QueryBuilder filterQb, Map<String, Object> updateData) {
		UpdateByQueryRequest req = new UpdateByQueryRequest(index);
		BoolQueryBuilder queryBuilder = QueryBuilders.boolQuery();
		if(this.version<=6) {
			queryBuilder.must(QueryBuilders.typeQuery(type));
		}
		queryBuilder.must(filterQb);
		req.setQuery(queryBuilder);
		// Semicolons go only between statements. For keys a and b the script is "ctx._source.a =
		// params.a;ctx._source.b = params.b", and the values come from updateData passed as
		// params.
		int upFlag = 0;
		int upSize = updateData.size();
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, Object> entry : updateData.entrySet()) {
			upFlag++;
			String key = entry.getKey();
			sb.append("ctx._source.").append(key).append(" = ").append("params.").append(key);
			if (upFlag < upSize) {
				sb.append(";");
			}
		}
		req.setScript(new Script(ScriptType.INLINE,"painless",sb.toString(), updateData)).setRefresh(true)
				.indices(index);
		BulkByScrollResponse res;
		try {
			res = this.client.updateByQuery(req, RequestOptions.DEFAULT);
		} catch (IOException e) {
			logger.error("updateByQuery error:", e);
			throw new KDException(e, BosEsErrorCode.esException);
		}
		return res.getUpdated();
	}

	/**
	 * Deletes documents matching the filter, plus a type filter on version 6 or lower, refreshes
	 * afterwards and returns the deleted count.
	 */
	public long deleteByQuery(String index,String type,QueryBuilder filterQb) {
		DeleteByQueryRequest req = new DeleteByQueryRequest(index);
		BoolQueryBuilder queryBuilder = QueryBuilders.boolQuery();
		if(this.version<=6) {
			queryBuilder.must(QueryBuilders.typeQuery(type));
		}
		queryBuilder.must(filterQb);
		req.setQuery(queryBuilder).setRefresh(true).indices(index);
		BulkByScrollResponse res = null;
		try {
			res = this.client.deleteByQuery(req, RequestOptions.DEFAULT);
		} catch (IOException e) {
			logger.error("deleteByQuery error:", e);
			throw new KDException(e, BosEsErrorCode.esException);
		}
		return res.getDeleted();
	}


	/**
	 * Any failed shard makes this throw, even if other shards refreshed. That exception is not an
	 * IOException, so the catch below does not wrap it.
	 */
	public void refreshIndex(String index){
		RefreshRequest req=new RefreshRequest(index);
		try {
			RefreshResponse refreshResponse=  client.indices().refresh(req, RequestOptions.DEFAULT);
			if(refreshResponse.getFailedShards()>0){
				throw new KDException(BosEsErrorCode.esException,
						"refresh failed:" + refreshResponse.toString());
			}
		} catch (IOException e) {
			throw new KDException(BosEsErrorCode.esException,e);
		}

	}

	/**
	 * Returns the sources from one match_all search with no size set, so only the server's default
	 * page of hits comes back. The type is set whenever it is given, without the version check the
	 * other searches use.
	 */
	public List<Map<String, Object>> queryAll(String indexName, String typeName)
	{
		SearchRequest req=new SearchRequest(indexName);
		SearchSourceBuilder builder=new SearchSourceBuilder();
		if(StringUtils.isNotEmpty(typeName))
		{
			req.types(typeName);
		}
		builder.query(QueryBuilders.matchAllQuery());
		SearchResponse res=null;
		req.source(builder);
		try {
			res = this.client.search(req,RequestOptions.DEFAULT);
		} catch (IOException e) {
			throw new KDException(BosEsErrorCode.esException, e);
		}
		SearchHit[] hits = res.getHits().getHits();
		List<Map<String, Object>> result = new ArrayList<>(16);
		for (SearchHit hit : hits) {
			result.add(hit.getSourceAsMap());
		}
		return result;
	}

	/**
	 * Returns the hit sources together with the sort values of the last hit. Passing those back as
	 * objSortValues, with the same sortFields, continues with the next page through search_after.
	 */
	public EsResultVo query(String index
			, String type
			, String[] selectFields
			, QueryBuilder filterQb
			, SortField[] sortFields
			, boolean score
			, int start
			, int size
			, Object[] objSortValues) {

		SearchHit[] hits = querySearchHits(index, type, selectFields, filterQb, sortFields, score, start, size, objSortValues);
		
		List<Map<String, Object>> result = new ArrayList<>(16);
		for (SearchHit hit : hits) {
			result.add(hit.getSourceAsMap());
		}
		
		Object[] objSortValuesResult = null;
		// The cursor stays null when nothing is returned, which tells the caller there are no more
		// pages.
		if ( hits!=null && hits.length >0 ) {
			objSortValuesResult = hits[hits.length-1].getSortValues();
		}
		
		EsResultVo esResultVo = new EsResultVo();
		esResultVo.setResultData(result);
		esResultVo.setObjSortValues(objSortValuesResult);
		
		return esResultVo;
	}

	/**
	 * With no filter it matches all documents. When score is true the filter is wrapped in
	 * constant_score, so every match gets the same score. A null selectFields fetches the whole
	 * source.
	 */
	private SearchHit[] querySearchHits(String index
			, String type
			, String[] selectFields
			, QueryBuilder filterQb
			, SortField[] sortFields
			, boolean score
			, int start
			, int size
			, Object[] objSortValues){
		QueryBuilder queryBuilder=null;
		if (null == filterQb) {
			queryBuilder = QueryBuilders.matchAllQuery();
		} else if (score){
			queryBuilder = QueryBuilders.constantScoreQuery(filterQb);
		} else {
			queryBuilder = filterQb;
		}
		
		SearchRequest req = new SearchRequest(index);
		if(this.version<=6 && StringUtils.isNotEmpty(type)) {
			req.types(type);
		}
		SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
		sourceBuilder.query(queryBuilder).from(start).size(size).fetchSource(selectFields, null);
		
		// search_after is added only when the caller passes a cursor from an earlier page.
		if(objSortValues != null) {
			sourceBuilder.searchAfter(objSortValues);
		}

		sort(sortFields, sourceBuilder);
		req.source(sourceBuilder);
		logger.info("Es search index name : {} ", index);
		logger.info("Es DSL statement: " + sourceBuilder.toString());
		SearchResponse searchResponse = null;
		try {
			 searchResponse = this.client.search(req, RequestOptions.DEFAULT);
		} catch (IOException e) {
			throw new KDException(BosEsErrorCode.esException, e);
		}
		SearchHit[] hits = searchResponse.getHits().getHits();
		return hits;
	}

	/**
	 * Adds one field sort per non-null entry, in array order, so earlier entries take priority.
	 * Ascending puts documents missing the field first and descending puts them last, and a
	 * non-blank path makes it a nested sort on that path.
	 */
	private static void sort(SortField[] sortFields, SearchSourceBuilder builder) {
		if (sortFields == null || sortFields.length == 0) {
			return;
		}
		for (SortField info : sortFields) {
			if (null == info) {
				continue;
			}
			if (info.isAsc()) {
				if (StringUtils.isNotBlank(info.getPath())) {
					NestedSortBuilder nestedSort = new NestedSortBuilder(info.getPath());
					SortBuilder<?> sortBuilderOrder = SortBuilders.fieldSort(info.getName()).order(SortOrder.ASC)
							.setNestedSort(nestedSort)
							.missing("_first");
					builder.sort(sortBuilderOrder);
				} else {
					SortBuilder<?> sortBuilderOrder = SortBuilders.fieldSort(info.getName()).order(SortOrder.ASC)
							.missing("_first");
					builder.sort(sortBuilderOrder);
				}
			} else {
				if (StringUtils.isNotBlank(info.getPath())) {
					NestedSortBuilder nestedSort = new NestedSortBuilder(info.getPath());
					SortBuilder<?> sortBuilderOrder = SortBuilders.fieldSort(info.getName()).order(SortOrder.DESC)
							.setNestedSort(nestedSort)
							.missing("_last");
					builder.sort(sortBuilderOrder);
				} else {
					SortBuilder<?> sortBuilderOrder = SortBuilders.fieldSort(info.getName()).order(SortOrder.DESC)
							.missing("_last");
					builder.sort(sortBuilderOrder);
				}
			}
		}
	}

	/**
	 * Builds the same query as query(), adds highlighting on every field with the given tags, and
	 * returns the raw response for getHighLightResult. Only the query is logged, not the full
	 * request.
	 */
	public SearchResponse queryWithHighLight(String index,String type, String[] selectFields, QueryBuilder filterQB,
			SortField[] sortFields, boolean score, String preTag, String postTag, int start, int size) {
		QueryBuilder queryBuilder=null;
		if (null == filterQB) {
			queryBuilder = QueryBuilders.matchAllQuery();
		} else if (score){
			queryBuilder = QueryBuilders.constantScoreQuery(filterQB);
		} else {
			queryBuilder = filterQB;
		}
		SearchRequest req = new SearchRequest(index);
		if(this.version<=6 && StringUtils.isNotEmpty(type)) {
			req.types(type);
		}
		SearchSourceBuilder ssb = new SearchSourceBuilder();
		ssb.query(queryBuilder).from(start).size(size).fetchSource(selectFields, null);		
		sort(sortFields, ssb);
		highlighBuilder(ssb, preTag, postTag);
		req.source(ssb);
		logger.info("Es search withhighlight index name : {} ", index);
		logger.info("Es DSL statement: {}", queryBuilder.toString());
		try {
			return this.client.search(req, RequestOptions.DEFAULT);
		} catch (IOException e) {
			throw new KDException(BosEsErrorCode.esException, e);
		}
	}

	/**
	 * Keeps only hits that have some highlight, so the list can be shorter than the hits. For each
	 * selected field it looks for a highlight on the field, then on field.keyword, then on field_l
	 * plus the current language name (e.g. "name_l.zh_CN"). What it finds is stored in the source
	 * map under "_highlightFields".
	 */
	public List<Map<String, Object>> getHighLightResult(String[] selectFields, SearchResponse searchResponse) {
		SearchHit[] hits = searchResponse.getHits().getHits();
		List<Map<String, Object>> result = new ArrayList<>(16);
		String langStr = RequestContext.get().getLang().name();
		for (SearchHit hit : hits) {
			Map<String, Object> source = hit.getSourceAsMap();
			Map<String, HighlightField> highlightFields = hit.getHighlightFields();
			Map<String, HighlightField> realhighlightFields = new HashMap<>();
			if (!highlightFields.isEmpty()) {
				for( String field : selectFields) {
					HighlightField nameField = highlightFields.get(field);
					if(nameField == null) {
						// 原字段无高亮时依次尝试keyword子字段和当前语言的多语言字段
						nameField = highlightFields.get(field+".keyword");
					}
					if(nameField==null){
						nameField=highlightFields.get(field+"_l."+langStr);
					}
					if(nameField != null) {
						realhighlightFields.put(field, nameField);
					}					
				}
				source.put("_highlightFields", realhighlightFields);
				result.add(source);
			}
		}
		return result;
	}

	/**
	 * The "*" field asks for highlights on every field. getHighLightResult then picks out the
	 * selected ones and their variants.
	 */
	private static void highlighBuilder(SearchSourceBuilder ssb, String preTag, String postTag) {
		HighlightBuilder highlightBuilder = new HighlightBuilder();
		highlightBuilder.preTags(preTag).postTags(postTag);
		highlightBuilder.field("*");// 处理高亮字段
		ssb.highlighter(highlightBuilder);
	}

	/**
	 * Highlights only the selected fields, skipping entityname and pkid in any letter case, and
	 * returns the field names it kept.
	 */
	private static List<String> highLighMatch(String[] selectFields, String preTag, String postTag, SearchSourceBuilder ssb) {
		List<String> highLightFields = new ArrayList<>();
		for (String field : selectFields) {
			if (field.equalsIgnoreCase("entityname") || field.equalsIgnoreCase("pkid")){
				continue;
			}
			highLightFields.add(field);
		}
		HighlightBuilder highlightBuilder = new HighlightBuilder();
		highlightBuilder.preTags(preTag).postTags(postTag);
		for(String field : highLightFields) {
			highlightBuilder.field(field);
		}
		ssb.highlighter(highlightBuilder);
		return highLightFields;
	}

	@SuppressWarnings("deprecation")
	public long getCount(String index,String type,QueryBuilder filterQb) {
		QueryBuilder queryBuilder=null;
		if (null == filterQb) {
			queryBuilder = QueryBuilders.matchAllQuery();
		} else {
			queryBuilder = QueryBuilders.constantScoreQuery(filterQb);
		}
		SearchRequest req = new SearchRequest(index);
		if(this.version<=6 && StringUtils.isNotEmpty(type)) {
			req.types(type);
		}
		SearchSourceBuilder builder = new SearchSourceBuilder();
		builder.query(queryBuilder).size(0);
		req.source(builder);
		SearchResponse searchResponse = null;
		try {
			searchResponse = this.client.search(req, RequestOptions.DEFAULT);
			return searchResponse.getHits().getTotalHits();
		} catch (IOException e) {
			throw new KDException(e, BosEsErrorCode.esException);
		}
	}

	/**
	 * Returns whether the cluster acknowledged the delete. A missing index gives a warning and
	 * false, and any other failure throws with ioError.
	 */
	public boolean deleteIndex(String indexName){
        DeleteIndexRequest request = new DeleteIndexRequest(indexName);
        request.timeout(TimeValue.timeValueMinutes(5)); // 设置超时时间
        request.masterNodeTimeout(TimeValue.timeValueMinutes(1)); // 连接master节点的超时时间
        // With these lenient options a missing index may not raise an error at all, and then the
        // result comes from the acknowledged flag.
        request.indicesOptions(IndicesOptions.lenientExpandOpen()); // 忽略不可用的索引，通配符只扩展到open状态的索引
        try {
            AcknowledgedResponse deleteIndexResponse = this.client.indices().delete(request, RequestOptions.DEFAULT);
            boolean acknowledged = deleteIndexResponse.isAcknowledged();//api操作是否得到了集群的认可
            return acknowledged;
        } catch (ElasticsearchException exception) {
            if (exception.status() == RestStatus.NOT_FOUND) {
                logger.warn("HighLevelAccess not found deleteIndex: " + indexName);
                return false;
            }
            throw new KDException(exception, ioError, "deleteIndex error");
        } catch (IOException exception) {
            throw new KDException(exception, ioError, "deleteIndex error");
        }
    }

}
