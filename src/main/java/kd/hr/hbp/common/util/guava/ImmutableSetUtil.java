package kd.hr.hbp.common.util.guava;

/**
 * ImmutableSetUtil
 */
public class ImmutableSetUtil {
}
