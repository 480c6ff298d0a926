/*
 * Describes one Elasticsearch filter condition that can carry child conditions. The constructor
 * sets the field, comparator and values. The nests list starts empty and callers fill it through
 * getNests(), where each child carries its own and/or word.
 */
package kd.hr.hbp.business.service.query.es.storage;

import java.util.ArrayList;
import java.util.List;

/**
 * ES 过滤条件：字段、比较符与值；path 非空时为 nested 字段条件；nests 中的子条件按各自的 and/or 与本条件组合
 */
public class EsFilterField {

    private String name;

    private String cp;

    /**
     * Holds the varargs values as the passed array, so a call with no values stores an empty
     * array.
     */
    private Object[] keywords;

    /**
     * Defaults to false and nothing in this class changes it after construction.
     */
    private boolean keywordsOr;

    /**
     * Starts at 1.0F, the neutral Elasticsearch weight.
     */
    private float boost = 1.0F;

    /**
     * Null by default, so a newly built filter is a non-nested condition.
     */
    private String path;

    /**
     * getNests() returns this live list as is, so callers append children to it directly.
     */
    private List<FilterFieldNest> nests = new ArrayList<>();

    public EsFilterField(String name, String cp, Object... keywords) {
        this.name = name;
        this.cp = cp;
        this.keywords = keywords;
    }

    public String getName() {
        return name;
    }

    public String getCp() {
        return cp;
    }

    public Object[] getKeywords() {
        return keywords;
    }

    public boolean isKeywordsOr() {
        return keywordsOr;
    }

    public float getBoost() {
        return boost;
    }

    public String getPath() {
        return path;
    }

    public List<FilterFieldNest> getNests() {
        return nests;
    }

    /**
     * 子条件及其与前面条件的关系（and/or）
     */
    public static class FilterFieldNest {

        private String nestRw;

        private EsFilterField filter;

        public FilterFieldNest(String nestRw, EsFilterField filter) {
            this.nestRw = nestRw;
            this.filter = filter;
        }

        public String getNestRw() {
            return nestRw;
        }

        public EsFilterField getFilter() {
            return filter;
        }
    }
}
