package kd.hr.hbp.business.service.complexobj;

/**
 * RptLRUCache
 */
public class RptLRUCache {
}
