/*
 * Analyzer types; toString returns the analyzer name, so STANDARD gives "standard".
 */
package kd.hr.hbp.business.service.query.es;

/**
 * 分词器类型，toString 为 ES 中的 analyzer 名称
 */
public enum EsTokenizerType {
    STANDARD("standard");

    private String analyzer;

    EsTokenizerType(String analyzer) {
        this.analyzer = analyzer;
    }

    @Override
    public String toString() {
        return this.analyzer;
    }
}
