/*
 * Picks the list data provider for a query entity page. A list opened with the custom param
 * listmodel set to search gets an exact-match provider regardless of entity settings. Otherwise
 * the entity's release info supplies the data source type, KSQL query type and union flag, which
 * are passed on to QueryListDataFactory.
 */
package kd.hr.hbp.business.service.query.util;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.hr.hbp.business.service.query.HRQueryExactMatchListDataProvider;
import kd.hr.hbp.business.service.query.ksql.KsqlConfig;
import kd.hr.hbp.business.servicehelper.EntityReleaseInfoService;
import kd.hr.hbp.common.enums.query.EnumQueryEntityDatasourceType;
import kd.sdk.annotation.SdkService;

@SdkService(name = "查询列表取数器工具类")
public class QueryListDataProviderUtil {
    private static final Log LOGGER = LogFactory.getLog(QueryListDataProviderUtil.class);
    /**
     * 获取取数器
     *
     * @param formView          表单视图
     * @param ksqlConfig        配置
     * @param queryEntityNumber 查询实体编码
     * @return
     */
    public static ListDataProvider listDataProvider(IFormView formView, KsqlConfig ksqlConfig, String queryEntityNumber) {
        String listModel = (String)formView.getFormShowParameter().getCustomParam("listmodel");
        // This check runs before the release info lookup, so ksqlConfig and queryEntityNumber are
        // ignored in search mode.
        if ("search".equals(listModel)) {
            return new HRQueryExactMatchListDataProvider();
        }
		DynamicObject entityReleaseInfo = EntityReleaseInfoService.getEntityReleaseInfoByName(queryEntityNumber);
		// 数据源类型默认为KSQL
		String dataSourceTypeStr = EnumQueryEntityDatasourceType.KSQL.getType();
		// These defaults apply only when no release info exists: KSQL, SQLQUERY (which the factory
		// maps to FULLSQL) and no union.
		String ksqlQueryType = "SQLQUERY";
		boolean ksqlUseUnion = false;
		if (!Objects.isNull(entityReleaseInfo)) {
			// When release info exists, its values replace all three defaults. A data source type
			// that matches neither KSQL nor ES makes the factory return null.
			dataSourceTypeStr = entityReleaseInfo.getString("datasourcetype");
			ksqlQueryType = entityReleaseInfo.getString("ksqlquerytype");
			ksqlUseUnion = entityReleaseInfo.getBoolean("ksqluseunion");
		}
		if (LOGGER.isInfoEnabled()) {
			LOGGER.info("QueryListDataProviderUtil dataSourceTypeStr:" + dataSourceTypeStr + ", ksqlQueryType:" + ksqlQueryType + ", ksqlUseUnion:" + ksqlUseUnion);
		}
        return QueryListDataFactory.getListDataProvider(formView, dataSourceTypeStr, ksqlConfig, ksqlQueryType, ksqlUseUnion);
    }
}
