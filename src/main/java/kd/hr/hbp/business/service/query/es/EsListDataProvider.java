/*
 * A list data provider that only adds the page id it was created for, readable through getPageId.
 */
package kd.hr.hbp.business.service.query.es;

import kd.bos.mvc.list.ListDataProvider;

/**
 * ES 数据源的列表取数器，按页面标识创建
 */
public class EsListDataProvider extends ListDataProvider {

    private final String pageId;

    public EsListDataProvider(String pageId) {
        this.pageId = pageId;
    }

    public String getPageId() {
        return pageId;
    }
}
