/*
 * Parsers build their state in init; both default methods return the text before the first dot, so
 * "a.b" gives "a".
 */
package kd.hr.hbp.business.service.complexobj.algox.parser;

import java.io.Serializable;

/**
 * 算法X解析器的接口抽象类
 */
public interface IAlgoXParser extends Serializable {

    long serialVersionUID = 4823802986850236795L;

    void init();

    default String parseAliasReturnEntityAlias(String alias) {
        return alias.split("\\.")[0];
    }

    default String parseAliasReturnRelEntityAlias(String alias) {
        return alias.split("\\.")[0];
    }

}
