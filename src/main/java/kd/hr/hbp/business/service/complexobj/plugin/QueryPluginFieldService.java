package kd.hr.hbp.business.service.complexobj.plugin;

/**
 * QueryPluginFieldService
 */
public class QueryPluginFieldService {
}
