/*
 * Precision of one calculation item's result: the number of decimal places and a RoundingMode, for
 * example scale 2 with HALF_UP. The unique code is stored but has no getter here.
 */
package kd.hr.hbp.business.service.formula.cal.vo;

import java.io.Serializable;
import java.math.RoundingMode;

/**
 * 计算项的结果精度：小数位数与舍入方式
 */
public class CalItemVO implements Serializable {

    private static final long serialVersionUID = 2931360468436040851L;

    private String uniqueCode;

    private int scale;

    private RoundingMode roundingMode;

    public CalItemVO(String uniqueCode, int scale, RoundingMode roundingMode) {
        this.uniqueCode = uniqueCode;
        this.scale = scale;
        this.roundingMode = roundingMode;
    }

    public int getScale() {
        return scale;
    }

    public RoundingMode getRoundingMode() {
        return roundingMode;
    }
}
