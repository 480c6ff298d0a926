/*
 * Builds an immutable Guava list from varargs elements in order; Guava rejects null elements.
 */
package kd.hr.hbp.common.util.guava;

import java.util.List;

import com.google.common.collect.ImmutableList;

/**
 * 不可变列表工具
 */
public class ImmutableListUtil {

    @SafeVarargs
    public static <E> List<E> of(E... elements) {
        return ImmutableList.copyOf(elements);
    }
}
