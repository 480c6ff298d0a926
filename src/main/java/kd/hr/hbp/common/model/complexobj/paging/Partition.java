package kd.hr.hbp.common.model.complexobj.paging;

/**
 * Partition
 */
public class Partition {
}
