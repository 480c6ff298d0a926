/*
 * Builds ES request pieces for storage classes: a field mapping written into an XContentBuilder,
 * and query builders made from EsFilterField trees. A filter list becomes one query in two steps.
 * First, each filter's own condition is folded together with its nested child filters through bool
 * must or should clauses. Then the results are ANDed. Each leaf condition is picked by the
 * filter's operator string and wrapped in a nested query when the filter names a path. A helper
 * also formats bulk-failure messages, and the shown methods keep no state between calls.
 */
package kd.hr.hbp.business.service.query.es.storage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.exception.KDException;
import kd.hr.hbp.business.service.query.es.EsContext;
import kd.hr.hbp.business.service.query.es.EsDataType;
import kd.hr.hbp.business.service.query.es.EsMappingProperty;
import kd.hr.hbp.business.service.query.es.EsTokenizerType;
import kd.hr.hbp.common.model.query.BosEsErrorCode;

import org.apache.commons.lang3.StringUtils;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.join.ScoreMode;
import org.elasticsearch.action.bulk.BulkItemResponse;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;

public class BaseEsStorage {

    protected static final String ANDSTR = "and";
    protected static final String ORSTR = "or";
    protected static final String MUST_STR = "must";
    protected static final String SHOULD_STR = "should";
    protected Map<String, List<String>> likeHighLightMap = null;

    /**
     * Scans until the first character above 0x7F. An empty string therefore returns true, and a
     * null input throws NullPointerException.
     */
    private static boolean isAllASCII(String input) {
        boolean isASCII = true;
        for (int i = 0; i < input.length(); i++) {
            int c = input.charAt(i);
            if (c > 0x7F) {
                isASCII = false;
                break;
            }
        }
        return isASCII;
    }

    /**
     * Writes a properties object with one child object per property, into a builder whose
     * enclosing object the caller has already opened, and returns the same builder. Example: a
     * TEXT property named name, with size 256 and STANDARD tokenizers, gives name: {type, fields:
     * {keyword: {type keyword, ignore_above 256}}}, so exact matches can use name.keyword.
     */
    protected XContentBuilder getFieldsMapping(XContentBuilder jsonBuilder, String coreName, EsMappingProperty... esMappingIndexs) throws IOException {

        jsonBuilder.startObject("properties");
        for (EsMappingProperty mappingProperty : esMappingIndexs) {
            jsonBuilder.startObject(mappingProperty.getPropertyName())//为某个field开启一个扩号
                    .field("type", mappingProperty.getDataType());
            if (EsDataType.STRING == mappingProperty.getDataType() || EsDataType.TEXT == mappingProperty.getDataType()) {
                // Analyzers are written only when they differ from STANDARD, leaving ES to apply
                // its default otherwise.
                if (EsTokenizerType.STANDARD != mappingProperty.getTokenizerType()) {
                    jsonBuilder.field("analyzer", mappingProperty.getTokenizerType());
                }
                if (EsTokenizerType.STANDARD != mappingProperty.getSearchTokenizerType()) {
                    jsonBuilder.field("search_analyzer", mappingProperty.getSearchTokenizerType());
                }
                //对于字符串类型，则需创建两个字段，默认以.keyword扩展，用于精确查询用
                jsonBuilder.startObject("fields")
                        .startObject("keyword")
                        .field("type", "keyword")
                        .field("ignore_above", mappingProperty.getPropertySize())
                        .endObject()
                        .endObject();
            } else if (EsDataType.DATE == mappingProperty.getDataType()) {
                //日期类型无需额外配置
            } else if (EsDataType.NESTED == mappingProperty.getDataType() || EsDataType.OBJECT == mappingProperty.getDataType()) {

                // Recurses with the child properties, writing a nested properties object inside
                // this field; nests must be non-null.
                getFieldsMapping(jsonBuilder, null, mappingProperty.nests.toArray(new EsMappingProperty[]{}));

            } else if (EsDataType.COMPLETION == mappingProperty.getDataType()) {
                List<EsContext> esContextList = mappingProperty.getEsContextList();
                // Completion fields get an analyzer and a contexts list only when at least one
                // context is configured.
                if (esContextList != null && esContextList.size() > 0) {
                    jsonBuilder.field("analyzer", mappingProperty.getTokenizerType())
                            .startArray("contexts");
                    for (EsContext esContext : esContextList) {
                        jsonBuilder.startObject()
                                .field("name", esContext.getName())
                                .field("type", esContext.getType())
                                .field("path", esContext.getPath())
                                .endObject();
                    }
                    jsonBuilder.endArray();
                }
            }

            // Closes the per-field object opened at the top of the loop; every startObject here
            // must stay paired with an endObject.
            jsonBuilder.endObject();//结束某个field
        }
        jsonBuilder.endObject();//结束某子项mapping
        return jsonBuilder;
    }

    /**
     * 构建与FilterBuilder的And或Or组成的过滤条件，来命中search
     *
     * @param filters
     * @return
     */
    public QueryBuilder buidQueryBuilder(List<EsFilterField> filters) {
        List<QueryBuilder> queryBuilders = new ArrayList<QueryBuilder>();
        // A null or empty list yields null rather than a match-all query. A single built filter is
        // returned unwrapped, and two or more become must clauses of one bool query.
        if (null == filters || filters.size() == 0) {
            return null;
        }

        for (EsFilterField filter : filters) {
            QueryBuilder queryBuilder = buidNestQueryBuilder(filter);
            // Filters that build to null, such as one with a blank name and no nests, are dropped.
            if (null != queryBuilder) {
                queryBuilders.add(queryBuilder);
            }
        }
        if (queryBuilders.size() == 0) {
            return null;
        } else if (queryBuilders.size() == 1) {
            return queryBuilders.get(0);
        }
        return mergeQueryBuilders(queryBuilders, BaseEsStorage.ANDSTR);
    }

    /**
     * The filter's own condition, if it has a name, is combined left to right with each nested
     * child's query, using that child's relation. Example: condition A with nests (or, B) then
     * (and, C) gives bool(must: [bool(should: [A, B]), C]). A blank name with no nests returns
     * null, and getNests must not return null.
     */
    public QueryBuilder buidNestQueryBuilder(EsFilterField filter) {

        QueryBuilder queryBuilder = null;
        if (filter == null) {
            return queryBuilder;
        }
        if (!StringUtils.isBlank(filter.getName())) {
            queryBuilder = buidQueryBuilderBase(filter);
        }
        List<EsFilterField.FilterFieldNest> nests = filter.getNests();
        if (!nests.isEmpty()) {
            for (EsFilterField.FilterFieldNest nest : nests) {
                EsFilterField filterNest = nest.getFilter();
                // Each merge wraps the running result in a fresh bool query, so the order of the
                // nests decides the grouping.
                queryBuilder = mergeQueryBuilder(queryBuilder, buidNestQueryBuilder(filterNest), nest.getNestRw());
            }
        }

        return queryBuilder;
    }

    /**
     * Same combination as buidQueryBuilder, but filters must be non-null because the list is
     * iterated before any check; an empty list returns null.
     */
    public QueryBuilder buidQueryBuilder2(List<EsFilterField> filters) {
        List<QueryBuilder> queryBuilders = new ArrayList<QueryBuilder>();
        for (EsFilterField filter : filters) {
            QueryBuilder queryBuilder = buidNestQueryBuilder2(filter);
            if (null != queryBuilder) {
                queryBuilders.add(queryBuilder);
            }
        }
        if (queryBuilders.isEmpty()) {
            return null;
        }
        if (queryBuilders.size() <= 1) {
            return queryBuilders.get(0);
        }
        return mergeQueryBuilders(queryBuilders, BaseEsStorage.ANDSTR);
    }

    /**
     * Mirrors buidNestQueryBuilder for the filter itself; its nests are built through
     * buidNestQueryBuilder, not through this method.
     */
    public QueryBuilder buidNestQueryBuilder2(EsFilterField filter) {
        QueryBuilder queryBuilder = null;
        if (filter == null) {
            return queryBuilder;
        }
        if (!StringUtils.isBlank(filter.getName())) {
            queryBuilder = buidQueryBuilderBase(filter);
        }
        List<EsFilterField.FilterFieldNest> nests = filter.getNests();
        if (!nests.isEmpty()) {
            for (EsFilterField.FilterFieldNest nest : nests) {
                EsFilterField filterNest = nest.getFilter();
                queryBuilder = mergeQueryBuilder(queryBuilder, buidNestQueryBuilder(filterNest), nest.getNestRw());
            }
        }

        return queryBuilder;
    }

    /**
     * All non-null builders go under must for and, or under should for or. Null entries are
     * skipped, and any other relation throws KDException from getMustOrShould.
     */
    protected QueryBuilder mergeQueryBuilders(List<QueryBuilder> qbs, String rw) {
        BoolQueryBuilder queryBuilder = QueryBuilders.boolQuery();
        String mustOrshould = getMustOrShould(rw);
        for (QueryBuilder qb : qbs) {
            if (MUST_STR.equals(mustOrshould)) {
                if (null != qb) {
                    queryBuilder.must(qb);
                }
            } else if (SHOULD_STR.equals(mustOrshould)) {
                if (null != qb) {
                    queryBuilder.should(qb);
                }
            }
        }
        return queryBuilder;
    }

    /**
     * When both inputs are null the result is an empty bool query, not null.
     */
    protected QueryBuilder mergeQueryBuilder(QueryBuilder qb1, QueryBuilder qb2, String rw) {
        BoolQueryBuilder queryBuilder = QueryBuilders.boolQuery();

        String mustOrshould = getMustOrShould(rw);
        if (MUST_STR.equals(mustOrshould)) {
            if (null != qb1) {
                queryBuilder.must(qb1);
            }
            if (null != qb2) {
                queryBuilder.must(qb2);
            }
        } else if (SHOULD_STR.equals(mustOrshould)) {
            if (null != qb1) {
                queryBuilder.should(qb1);
            }
            if (null != qb2) {
                queryBuilder.should(qb2);
            }
        }
        return queryBuilder;
    }

    /**
     * The operator is lower-cased first, so LIKE and like both work, and getCp must be non-null.
     * The keywordsOr flag picks the relation passed to the builders. A builder that returns null
     * is treated like an unknown operator: for example, = with keywords {1, 2} makes
     * buildEqQueryBuilder return null, and this method then throws KDException.
     */
    protected QueryBuilder buidQueryBuilderBase(EsFilterField filter) {
        QueryBuilder queryBuilder = null;
        if (StringUtils.isBlank(filter.getName())) {
            return queryBuilder;
        }
        StringBuilder filedNameSb = new StringBuilder();
        filedNameSb.append(filter.getName());
        String cp = filter.getCp().toLowerCase();
        Object[] values = filter.getKeywords();
        String rw = filter.isKeywordsOr() ? ORSTR : ANDSTR;
        String mustOrShould = getMustOrShould(rw);
        switch (cp) {
            //基于分词解析
            case "match":
                queryBuilder = buildMatchBuilder(filter, filedNameSb, values, mustOrShould);
                break;
            case "like":
                queryBuilder = buildLikeQueryBuilder(filter, filedNameSb, values, mustOrShould);
                break;
            case "not like":
                queryBuilder = buildNotLikeQueryBuilder(filter, filedNameSb, values, mustOrShould);
                break;
            // ftlike is handled exactly like like.
            case "ftlike":
                queryBuilder = buildLikeQueryBuilder(filter, filedNameSb, values, mustOrShould);
                break;
            //基于term解析
            case "=":
                queryBuilder = buildEqQueryBuilder(filter, filedNameSb, values, mustOrShould);
                break;
            case "!=":
                queryBuilder = buildNotEqQueryBuilder(filter, filedNameSb, values, mustOrShould);
                break;
            case "<>":
                queryBuilder = buildNotEqQueryBuilder(filter, filedNameSb, values, mustOrShould);
                break;
            case "in":
                queryBuilder = buildInQueryBuilder(filter, filedNameSb, values);
                break;
            case "not in":
                queryBuilder = buildNotInQueryBuilder(filter, filedNameSb, values);
                break;
            case ">":
            case "<":
            case ">=":
            case "<=":
                queryBuilder = buildRangeQueryBuilder(cp, filter, filedNameSb, values);
                break;
            case "is not null":
                queryBuilder = existsQuery(filter, filedNameSb, values);
                break;
            case "is null":
                queryBuilder = notExistsQuery(filter, filedNameSb, values);
                break;
            default:
                break;
        }
        if (null == queryBuilder) {
            throw new KDException(BosEsErrorCode.esException, "the operator (" + cp + ") does not support.");
        }

        return queryBuilder;
    }

    /**
     * Only values[0] is used, so values must have at least one element. For example, cp >= on
     * field age with {18} gives a range query age >= 18 that carries the filter's boost.
     */
    protected QueryBuilder buildRangeQueryBuilder(String cp, EsFilterField filter, StringBuilder filedNameSb, Object[] values) {
        Object o = null;
        switch (cp) {
            case ">":
                Object gtValue = values[0];

                o = QueryBuilders.rangeQuery(filedNameSb.toString())
                        .gt(gtValue)
                        .boost(filter.getBoost());
                break;
            case "<":
                Object ltValue = values[0];

                o = QueryBuilders.rangeQuery(filedNameSb.toString())
                        .lt(ltValue)
                        .boost(filter.getBoost());
                break;
            case ">=":
                Object gteValue = values[0];

                o = QueryBuilders.rangeQuery(filedNameSb.toString())
                        .gte(gteValue)
                        .boost(filter.getBoost());
                break;
            case "<=":
                Object lteValue = values[0];

                o = QueryBuilders.rangeQuery(filedNameSb.toString())
                        .lte(lteValue)
                        .boost(filter.getBoost());
                break;
            default:
                break;
        }

        //要嵌套的path
        if (StringUtils.isNotBlank(filter.getPath())) {
            // With a path set, the condition is matched against nested documents under that path,
            // and the parent scores with its highest-scoring matching child (ScoreMode.Max).
            o = QueryBuilders.nestedQuery(filter.getPath(), (QueryBuilder) o, org.apache.lucene.search.join.ScoreMode.Max);
        }
        return (QueryBuilder) o;
    }

    /**
     * Every element of values becomes an accepted term, so the field may equal any one of them.
     */
    protected QueryBuilder buildInQueryBuilder(EsFilterField filter, StringBuilder filedNameSb, Object[] values) {
        Object o = QueryBuilders.termsQuery(filedNameSb.toString(), values)
                .boost(filter.getBoost());

        //要嵌套的path
        if (StringUtils.isNotBlank(filter.getPath()) && null != o) {
            o = QueryBuilders.nestedQuery(filter.getPath(), (QueryBuilder) o, ScoreMode.Max);
        }
        return (QueryBuilder) o;
    }

    /**
     * Matches documents where the field has an indexed value; the query is wrapped in a nested
     * query when a path is set.
     */
    protected QueryBuilder existsQuery(EsFilterField filter, StringBuilder filedNameSb, Object[] values) {
        Object o = QueryBuilders.existsQuery(filedNameSb.toString())
                .boost(filter.getBoost());

        //要嵌套的path
        if (StringUtils.isNotBlank(filter.getPath()) && null != o) {
            o = QueryBuilders.nestedQuery(filter.getPath(), (QueryBuilder) o, ScoreMode.Max);
        }
        return (QueryBuilder) o;
    }

    /**
     * Negates the whole exists query, nested wrapper included, so with a path it keeps parents
     * that have no nested child holding the field.
     */
    protected QueryBuilder notExistsQuery(EsFilterField filter, StringBuilder filedNameSb, Object[] values) {
        return QueryBuilders.boolQuery()
                .mustNot(existsQuery(filter, filedNameSb, values));
    }

    /**
     * The negation sits outside the nested wrapper, so with a path a parent is excluded when any
     * of its nested children matches one of the values.
     */
    protected QueryBuilder buildNotInQueryBuilder(EsFilterField filter, StringBuilder filedNameSb, Object[] values) {
        return QueryBuilders.boolQuery()
                .mustNot(buildInQueryBuilder(filter, filedNameSb, values));

    }

    protected QueryBuilder buildNotEqQueryBuilder(EsFilterField filter, StringBuilder filedNameSb, Object[] values, String mustOrShould) {
        return QueryBuilders.boolQuery()
                .mustNot(buildEqQueryBuilder(filter, filedNameSb, values, mustOrShould));
    }

    /**
     * Builds a term query only for exactly one value. Any other count returns null, which
     * buidQueryBuilderBase reports as an unsupported operator.
     */
    protected QueryBuilder buildEqQueryBuilder(EsFilterField filter, StringBuilder filedNameSb, Object[] values, String mustOrShould) {
        Object o = null;
        if (values.length == 1) {
            o = QueryBuilders.termQuery(filedNameSb.toString(), values[0])
                    .boost(filter.getBoost());
        }

        //要嵌套的path
        if (StringUtils.isNotBlank(filter.getPath()) && null != o) {
            o = QueryBuilders.nestedQuery(filter.getPath(), (QueryBuilder) o, ScoreMode.Max);
        }
        return (QueryBuilder) o;
    }

    protected QueryBuilder buildNotLikeQueryBuilder(EsFilterField filter, StringBuilder filedNameSb, Object[] values, String mustOrShould) {
        return QueryBuilders.boolQuery()
                .mustNot(buildLikeQueryBuilder(filter, filedNameSb, values, mustOrShould));
    }

    /**
     * Only a single value is handled, and it is split on %; Java drops trailing empty parts. So
     * abc% gives [abc] and becomes a prefix query for abc. a%c or %abc give two parts and become a
     * wildcard query with each % turned into *. A value without %, such as abc, becomes the
     * query_string query abc with field as its default field.
     */
    protected QueryBuilder buildLikeQueryBuilder(EsFilterField filter, StringBuilder filedNameSb, Object[] values, String mustOrShould) {
        Object o = null;
        if (values.length == 1) {

            String valueStr = String.valueOf(values[0]);
            String valueArr[] = valueStr.split("%");
            if (valueArr.length == 1 && valueStr.endsWith("%")) {
                o = QueryBuilders.prefixQuery(filedNameSb.toString(), valueArr[0])
                        .boost(filter.getBoost());
            } else if (valueArr.length > 1) {
                o = QueryBuilders.wildcardQuery(filedNameSb.toString(), valueStr.replace("%", "*"))
                        .boost(filter.getBoost());
            } else {
                StringBuilder queryStringSb = new StringBuilder();
                // The value is escaped, so characters that have query_string meaning are read
                // literally, and every term is bound to the field.
                queryStringSb.append(QueryParser.escape(valueStr).replace("%", "*"));
                o = QueryBuilders.queryStringQuery(queryStringSb.toString())
                        .defaultField(filedNameSb.toString())
                        .boost(filter.getBoost());
            }

        }

        //要嵌套的path
        if (StringUtils.isNotBlank(filter.getPath()) && null != o) {
            o = QueryBuilders.nestedQuery(filter.getPath(), (QueryBuilder) o, ScoreMode.Max);
        }
        return (QueryBuilder) o;
    }

    /**
     * Builds an analyzed match query for exactly one value; otherwise it returns null and the
     * caller throws.
     */
    protected QueryBuilder buildMatchBuilder(EsFilterField filter, StringBuilder filedNameSb, Object[] values, String mustOrShould) {
        Object o = null;
        if (values.length == 1) {
            o = QueryBuilders.matchQuery(filedNameSb.toString(), values[0])
                    .boost(filter.getBoost());
        }

        //要嵌套的path
        if (StringUtils.isNotBlank(filter.getPath()) && null != o) {
            o = QueryBuilders.nestedQuery(filter.getPath(), (QueryBuilder) o, ScoreMode.Max);
        }


        return (QueryBuilder) o;
    }

    /**
     * The comparison is case-sensitive: only and maps to must and only or maps to should. Anything
     * else, null included, throws KDException.
     */
    protected String getMustOrShould(String rw) {
        String filterRw = "";
        if (ANDSTR.equals(rw)) {
            filterRw = MUST_STR;
        } else if (ORSTR.equals(rw)) {
            filterRw = SHOULD_STR;
        } else {
            throw new KDException(BosEsErrorCode.esException, "the relation (" + rw + ") does not support.");
        }
        return filterRw;
    }

    /**
     * The success count is batchSize minus the number of failures. Example: batchSize 500 with 3
     * failures gives es bulk opt error,success:497,failure:3,details: followed by three lines of
     * id and message.
     */
    protected String buildBulkFailureMessage(int batchSize, List<BulkItemResponse> failureRespList) {
        StringBuilder failureMsg = new StringBuilder();
        int failureSize = failureRespList.size();
        failureMsg.append("es bulk opt error,")
                .append("success:").append(batchSize - failureSize)
                .append(",failure:").append(failureSize)
                .append(",details:");
        // The counter starts at 1000 and an entry is appended while it is non-negative, so at most
        // 1001 failure details are listed while the failure count still covers all of them.
        int flag = 1000;
        for (BulkItemResponse response : failureRespList) {
            if (flag >= 0) {
                failureMsg.append('\n').append("id [").append(response.getId()).append("], message [")
                        .append(response.getFailureMessage()).append(']');
            }
            flag--;
        }
        return failureMsg.toString();
    }

}
