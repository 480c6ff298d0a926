/*
 * Defines the contract for AlgoX query services. It covers building unexecuted DataSetX pipelines
 * and executing them into DataSets or lists of row maps, with or without paging. It also exposes
 * the parser, output helper, job session, job key and order fields, and counts rows within given
 * bounds. The default checkPagingParam is the shared page-size guard that implementations call
 * before querying.
 */
package kd.hr.hbp.business.service.complexobj.algox;

import java.text.MessageFormat;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.hr.hbp.business.service.complexobj.algox.output.AlgoxOutputHelper;
import kd.hr.hbp.business.service.complexobj.algox.parser.AlgoXParser;
import kd.hr.hbp.business.service.complexobj.model.OrderField;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;

public interface IAlgoXQueryService {
    /**
     * Prefix for AlgoX input keys; implementations append the entity number to it.
     */
    String ALGO_KEY = "HR_REPORT";

    /**
     * Largest page size accepted by checkPagingParam.
     */
    int MAX_LIMIT = 500000;

    /**
     * 创建主sql的结果集
     *
     * @return 主sql的结果集
     */
    DataSetX query4DataSetX();

    /**
     * 创建分区的结果集对象
     *
     * @param start 开始行
     * @param limit 限制行数
     * @return 当前分区的结果集
     */
    DataSetX query4DataSetX(int start, int limit);

    /**
     * 创建主sql的结果集,此处真正执行算子的出结果
     *
     * @return 主sql的结果集
     */
    DataSet query4DataSet();

    /**
     * 不分区，返回结果集数据
     *
     * @param mappingField 是否要映射字段名称从临时变量名称 映射 到 最终的字段值
     */
    DataSet query4DataSet(boolean mappingField);

    /**
     * 创建分区的结果集对象,此处真正执行算子的出结果
     *
     * @param start 开始行
     * @param limit 限制行数
     * @return 当前分区的结果集
     */
    DataSet query4DataSet(int start, int limit);

    /**
     * 创建分区的结果集对象,此处真正执行算子的出结果
     *
     * @param start 开始行
     * @param limit 限制行数
     * @param mappingField 维度字段是否需要映射
     * @return 当前分区的结果集
     */
    DataSet query4DataSet(int start, int limit, boolean mappingField);

    /**
     * 获取全部的数据
     */
    List<Map<String, Object>> query4ListMap();

    /**
     * 分页查询数据
     */
    List<Map<String, Object>> query4ListMap(int start, int limit);

    /**
     * 获取当前的parser解析对象
     *
     * @return parser 解析对象
     */
    AlgoXParser getAlgoXParser();

    /**
     * 获取当前转换输出帮助对象
     */
    AlgoxOutputHelper getAlgoXOutputHelper();

    /**
     * 获取job session 对象
     */
    JobSession getSession();

    /**
     * 获取AlgoX任务的Key值
     */
    String getAlgoXJobKey();

    /**
     * Order fields of the query; the dimension distinct step passes them to its reduce function.
     */
    List<OrderField> getOrderFields();

    /**
     * 带分区数据，统计数据行的数量
     *
     * @param start 分区的开始分区
     * @param limit 分区的限制条数
     * @return 分区的数据行
     */
    long queryDataCount(int start, int limit);

    /**
     * 校验分页参数
     */
    @ExcludeFromJacocoGeneratedReport
    default void checkPagingParam(int start, int limit) {
        // Only limit is checked, so any start and any negative limit pass. A limit of 500000 is
        // accepted, while 500001 throws KDBizException with the localized message, and MAX_LIMIT
        // is substituted for {0}.
        if (limit > MAX_LIMIT) {
            throw new KDBizException(MessageFormat.format(ResManager.loadKDString("分页查询每页不能超过“{0}”。", "IAlgoXQueryService_0", "hrmp-hbp-business", new Object[0]), MAX_LIMIT));
        }
    }

}
