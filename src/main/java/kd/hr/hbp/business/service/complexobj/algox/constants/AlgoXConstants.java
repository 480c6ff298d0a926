package kd.hr.hbp.business.service.complexobj.algox.constants;

/**
 * 算法X查询的公共常量接口，由查询服务和解析器实现（现有常量都在各自类中）
 */
public interface AlgoXConstants {
}
