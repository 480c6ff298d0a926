/*
 * Checks which list data provider QueryListDataProviderUtil.listDataProvider picks. setUp saves
 * release info that gives three query entities a data source type. A view's listmodel custom param
 * can override that type. KSQL, missing info and ES map to their own providers, search mode maps
 * to the exact-match provider, and any other type yields null.
 */
package kd.hr.hbp.business.service.query.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.hr.hbp.business.HostSupport;
import kd.hr.hbp.business.service.query.HRQueryExactMatchListDataProvider;
import kd.hr.hbp.business.service.query.es.EsListDataProvider;
import kd.hr.hbp.business.service.query.ksql.KsqlListDataProvider;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/** The list data provider follows the query entity's release info and the list model. */
class QueryListDataProviderUtilTest {

    @BeforeEach
    void setUp() {
        HostSupport.start();
        release("test_q_ksql", "ksql");
        release("test_q_es", "ES");
        release("test_q_other", "ORACLE");
    }

    /**
     * Saves a release-info row tying a query entity to its data source type, with ksqlquerytype
     * IDQUERY.
     */
    private static void release(String queryEntity, String dataSourceType) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_entityreleaseinfo");
        DynamicObject info = helper.generateEmptyDynamicObject();
        info.set("queryentity", queryEntity);
        info.set("datasourcetype", dataSourceType);
        info.set("ksqlquerytype", "IDQUERY");
        helper.saveOne(info);
    }

    /**
     * Builds a view whose show parameter carries listmodel; with null, the release info alone
     * decides the provider.
     */
    private static FormView view(String listModel) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setCustomParam("listmodel", listModel);
        return new FormView("page-1", parameter, null);
    }

    @Test
    void providerFollowsReleaseInfoAndListModel() {
        // the type matches ignoring case; an entity without release info defaults to KSQL
        assertTrue(QueryListDataProviderUtil.listDataProvider(view(null), null, "test_q_ksql") instanceof KsqlListDataProvider);
        assertTrue(QueryListDataProviderUtil.listDataProvider(view(null), null, "test_q_none") instanceof KsqlListDataProvider);
        EsListDataProvider es = (EsListDataProvider) QueryListDataProviderUtil.listDataProvider(view(null), null, "test_q_es");
        // The ES provider keeps the page id of the view it was built from.
        assertEquals("page-1", es.getPageId());
        // search mode wins over the release info
        assertTrue(QueryListDataProviderUtil.listDataProvider(view("search"), null, "test_q_es")
                instanceof HRQueryExactMatchListDataProvider);
        // a data source type that is neither KSQL nor ES gets no provider
        assertNull(QueryListDataProviderUtil.listDataProvider(view(null), null, "test_q_other"));
    }
}
