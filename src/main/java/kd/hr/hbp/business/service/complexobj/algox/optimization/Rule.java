package kd.hr.hbp.business.service.complexobj.algox.optimization;

/**
 * 优化规则：命中时做优化
 *
 * @param <T> 规则参数类型
 */
public interface Rule<T> {

    /**
     * 不带参数的命中判断
     */
    boolean execute();

    /**
     * 按参数的命中判断
     */
    boolean executeWithParam(T param);
}
