/*
 * The report formulas' function execute service: the shared instance of
 * AbstractFunctionExecuteService that reports evaluate their formulas through.
 */
package kd.hr.hbp.business.function.service;

/**
 * 报表函数执行服务
 */
public class ReportFunctionExecuteService extends AbstractFunctionExecuteService {

    private static final ReportFunctionExecuteService INSTANCE = new ReportFunctionExecuteService();

    public static ReportFunctionExecuteService getInstance() {
        return INSTANCE;
    }
}
