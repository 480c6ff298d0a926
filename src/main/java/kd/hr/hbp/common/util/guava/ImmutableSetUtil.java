/*
 * Builds an immutable Guava set from varargs elements; Guava keeps first-seen order and rejects
 * nulls.
 */
package kd.hr.hbp.common.util.guava;

import java.util.Set;

import com.google.common.collect.ImmutableSet;

/**
 * 不可变集合工具
 */
public class ImmutableSetUtil {

    /**
     * 由给定元素构建不可变集合，重复元素只保留一个
     */
    @SafeVarargs
    public static <E> Set<E> of(E... elements) {
        return ImmutableSet.copyOf(elements);
    }
}
