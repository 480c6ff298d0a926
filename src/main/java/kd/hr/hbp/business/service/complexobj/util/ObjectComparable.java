/*
 * Picks whichever of two values sorts first in a given direction.
 */
package kd.hr.hbp.business.service.complexobj.util;

/**
 * 按排序方向比较两个值
 */
public class ObjectComparable {

    private ObjectComparable() {
    }

    /**
     * 按排序方向取排在前面的值：升序取小的，desc 取大的；不可比较时为 null
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static Object getHeadMostObject(Object newValue, Object oldValue, String order) {
        // oldValue must be an instance of newValue's class. On a tie newValue wins, so 5 against 5
        // returns the new value. Any order other than desc counts as ascending.
        if (!(newValue instanceof Comparable) || !newValue.getClass().isInstance(oldValue)) {
            return null;
        }
        int compare = ((Comparable) newValue).compareTo(oldValue);
        boolean desc = order != null && order.trim().equalsIgnoreCase("desc");
        return (desc ? compare >= 0 : compare <= 0) ? newValue : oldValue;
    }
}
