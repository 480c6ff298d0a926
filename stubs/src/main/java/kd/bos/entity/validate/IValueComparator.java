/* Stand-in for the host's emptiness test of a field value: true when the value counts as not filled. */
package kd.bos.entity.validate;

public interface IValueComparator {
    boolean compareValue(Object value);
}
