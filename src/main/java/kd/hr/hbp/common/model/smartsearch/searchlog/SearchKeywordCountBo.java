/*
 * Mutable bean pairing a search keyword with how many times it was searched. The count is a
 * primitive that starts at 0, and the keyword is null until set.
 */
package kd.hr.hbp.common.model.smartsearch.searchlog;

import java.io.Serializable;

/**
 * 搜索关键字及搜索次数。
 */
public class SearchKeywordCountBo implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * 关键字
     */
    private String keyword;

    /**
     * 搜索次数
     */
    private long count;

    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public long getCount() {
        return count;
    }

    public void setCount(long count) {
        this.count = count;
    }

    @Override
    public String toString() {
        // Prints the keyword and the count by name.
        return "SearchKeywordCountBo{" + "keyword=" + keyword + ", " + "count=" + count + "}";
    }
}
