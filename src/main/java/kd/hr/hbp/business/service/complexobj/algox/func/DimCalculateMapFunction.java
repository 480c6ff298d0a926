/*
 * Reuses the calculated-column logic of CalculateMapFunction, restricted to the parser's dimension
 * calculated fields.
 */
package kd.hr.hbp.business.service.complexobj.algox.func;

import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.hr.hbp.business.service.complexobj.algox.model.AlgoXFieldInfo;
import kd.hr.hbp.business.service.complexobj.algox.parser.AlgoXParser;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;

@ExcludeFromJacocoGeneratedReport
public class DimCalculateMapFunction extends CalculateMapFunction {
    private static final long serialVersionUID = -3149802223036010412L;

    public DimCalculateMapFunction(RowMeta rowMeta, AlgoXParser algoxParser, HRComplexObjContext complexObjCont) {
        super(rowMeta, algoxParser, complexObjCont);
    }

    /**
     * Because the parent constructor calls this hook, the reference map and enum map are also
     * built from the dimension calculated fields, not the regular ones.
     */
    @Override
    protected Map<String, AlgoXFieldInfo> getCalculateFieldInfoMap() {
        return algoxParser.getDimCalculateFieldInfoMap();
    }
}
