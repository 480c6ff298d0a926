/*
 * Pairs each flow keyword code from FormulaKeyEnum with the Java-like fragment it is rewritten
 * into, so every name here equals a FormulaKeyEnum code.
 */
package kd.hr.hbp.business.service.formula.enums;

public enum ConditionEnum {

    IF(FormulaKeyEnum.IF.getCode(), "if("),
    WHILE(FormulaKeyEnum.WHILE.getCode(), "while("),
    THEN(FormulaKeyEnum.THEN.getCode(), "){"),
    ELSEIF(FormulaKeyEnum.ELSEIF.getCode(), "}else if("),
    ELSE(FormulaKeyEnum.ELSE.getCode(),"}else{"),
    ENDIF(FormulaKeyEnum.ENDIF.getCode(), "}"),
    END_WHILE(FormulaKeyEnum.ENDWHILE.getCode(), "}"),
    /**
     * Has four %s slots; filling all four with arr gives for(int arr_index = 0; arr_index <
     * arr.length;arr_index++).
     */
    FOR(FormulaKeyEnum.FOR.getCode(), "for(int %s_index = 0; %s_index < %s.length;%s_index++)"),
    END_FOR(FormulaKeyEnum.ENDFOR.getCode(), "}");


    private final String name;

    private final String expression;

    public String getName() {
        return name;
    }

    public String getExpression() {
        return expression;
    }

    ConditionEnum(String name, String expression) {
        this.name = name;
        this.expression = expression;
    }

}
