/*
 * Immutable pair whose equality and hash come from both elements, compared null-safely through
 * Objects, so pairs can serve as map keys or set members.
 */
package kd.hr.hbp.business.service.complexobj.model;

import java.io.Serializable;
import java.util.Objects;

/**
 * 二元组，t1、t2 两个值；按两个值比较相等，可放入 Set
 */
public class Tuple2<T1, T2> implements Serializable {

    private static final long serialVersionUID = 2760391047219341806L;

    public final T1 t1;
    public final T2 t2;

    public Tuple2(T1 t1, T2 t2) {
        this.t1 = t1;
        this.t2 = t2;
    }

    @Override
    public boolean equals(Object obj) {
        // instanceof ignores type arguments, so pairs holding equal values are equal whatever
        // generic types they were declared with.
        if (!(obj instanceof Tuple2)) {
            return false;
        }
        Tuple2<?, ?> other = (Tuple2<?, ?>) obj;
        return Objects.equals(t1, other.t1) && Objects.equals(t2, other.t2);
    }

    @Override
    public int hashCode() {
        return Objects.hash(t1, t2);
    }

    @Override
    public String toString() {
        return "(" + t1 + "," + t2 + ")";
    }
}
