package kd.hr.hbp.business.virtulentity;

/**
 * IVirtualEntityService
 */
public interface IVirtualEntityService {
}
