/*
 * Chooses a ListDataProvider by data source type, matched case-insensitively: the KSQL type gets a
 * KsqlListDataProvider and the ES type gets an EsListDataProvider built from the page id.
 */
package kd.hr.hbp.business.service.query.util;

import kd.bos.form.IFormView;
import kd.bos.mvc.list.ListDataProvider;
import kd.hr.hbp.business.service.query.es.EsListDataProvider;
import kd.hr.hbp.business.service.query.ksql.KsqlConfig;
import kd.hr.hbp.business.service.query.ksql.KsqlListDataProvider;
import kd.hr.hbp.common.enums.query.EnumQueryEntityDatasourceType;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 列表数据取值器工厂
 *
 */
public class QueryListDataFactory {

    public static ListDataProvider getListDataProvider(IFormView formView, String dataSourceType, KsqlConfig ksqlConfig, String ksqlQueryType, boolean ksqlUseUnion) {
        ListDataProvider provider = null;
        if (HRStringUtils.equalsIgnoreCase(EnumQueryEntityDatasourceType.KSQL.getType(), dataSourceType)) {
            if(ksqlConfig == null) {
                // A null config is replaced with a default KsqlConfig rather than passed on.
                ksqlConfig = new KsqlConfig();
            }
            // Only the exact, case-sensitive value IDQUERY selects PKSQL; any other query type,
            // including null, gives FULLSQL.
            String queryType = "FULLSQL";
            if(HRStringUtils.equals(ksqlQueryType, "IDQUERY")) {
                queryType = "PKSQL";
            }
            provider = new KsqlListDataProvider(formView, ksqlConfig, queryType, ksqlUseUnion, true);
        } else if (HRStringUtils.equalsIgnoreCase(EnumQueryEntityDatasourceType.ES.getType(), dataSourceType)) {
            provider = new EsListDataProvider(formView.getPageId());
        }
        // Null when the type matches neither KSQL nor ES.
        return provider;
    }
}
