/*
 * Singleton data type named "LongArray" over Long[] values; the private constructor leaves
 * getInstance as the only source.
 */
package kd.hr.hbp.business.service.complexobj.datatype;

import kd.bos.algo.DataType;

/**
 * 长整型数组数据类型（多选基础资料的id集合）
 */
public class LongArrayType extends DataType {

    private static final LongArrayType INSTANCE = new LongArrayType();

    private LongArrayType() {
        super("LongArray", Long[].class);
    }

    public static LongArrayType getInstance() {
        return INSTANCE;
    }
}
