package kd.hr.hbp.business.service.complexobj.algox.optimization;

/**
 * Rule
 */
public interface Rule<T> {
}
