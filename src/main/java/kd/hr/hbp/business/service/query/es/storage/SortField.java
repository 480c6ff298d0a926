/*
 * Immutable sort key for an Elasticsearch query, made of field name, optional nested path and
 * direction, all set by the constructor.
 */
package kd.hr.hbp.business.service.query.es.storage;

/**
 * 排序字段；path 非空时按 nested 路径排序
 */
public class SortField {

    private String name;

    private String path;

    /**
     * True sorts ascending and false sorts descending.
     */
    private boolean asc;

    public SortField(String name, String path, boolean asc) {
        this.name = name;
        this.path = path;
        this.asc = asc;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public boolean isAsc() {
        return asc;
    }
}
