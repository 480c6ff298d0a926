/*
 * A result item: an Item whose category is fixed to RS, with the id, name and unique code passed
 * through.
 */
package kd.hr.hbp.business.service.formula.entity.item;

/**
 * 公式的结果项
 */
public class ResultItem extends Item {

    private static final long serialVersionUID = -1753052296187620214L;

    public ResultItem(String id, String name, String uniqueCode) {
        super("RS", id, name, uniqueCode);
    }
}
