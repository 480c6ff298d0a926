/*
 * A data grading item: an Item whose category is fixed to DG, plus its parameter list stored as
 * given.
 */
package kd.hr.hbp.business.service.formula.entity.item;

import java.util.List;

/**
 * 数据分级项：唯一编码与按位置匹配的参数
 */
public class DataGradeItem extends Item {

    private static final long serialVersionUID = 2046018474530905528L;

    /*数据分级参数*/
    private final List<ParamItem> dataGradeParams;

    public DataGradeItem(String id, String name, String uniqueCode, List<ParamItem> dataGradeParams) {
        super("DG", id, name, uniqueCode);
        this.dataGradeParams = dataGradeParams;
    }

    public List<ParamItem> getDataGradeParams() {
        return dataGradeParams;
    }
}
