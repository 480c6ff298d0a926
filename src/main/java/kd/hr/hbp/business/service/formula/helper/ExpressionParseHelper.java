/*
 * Translates a parsed formula expression tree into Java source text. Each piece becomes a
 * ResultExpression holding the generated code, the displayed text and a DataTypeEnum that the type
 * checks read. compile(Expression) dispatches on the concrete expression class. A CalExpression is
 * first reordered into postfix order by getCalStack, then evaluated on a second stack, where each
 * operator pops two operands and passes them to a builder that checks types and emits code.
 * Function and data grading calls compile their arguments through the same dispatcher. Nodes,
 * output items and changed items are recorded on the shared FormulaInfo, and malformed input
 * raises KDBizException with one-based row and column numbers.
 */
package kd.hr.hbp.business.service.formula.helper;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Stack;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.hr.hbp.business.service.formula.FormulaParseService;
import kd.hr.hbp.business.service.formula.entity.FormulaInfo;
import kd.hr.hbp.business.service.formula.entity.expression.ArrayIndexExpression;
import kd.hr.hbp.business.service.formula.entity.expression.AssExpression;
import kd.hr.hbp.business.service.formula.entity.expression.BooleanExpression;
import kd.hr.hbp.business.service.formula.entity.expression.CalExpression;
import kd.hr.hbp.business.service.formula.entity.expression.DataGradeExpression;
import kd.hr.hbp.business.service.formula.entity.expression.DataGradeResultExpression;
import kd.hr.hbp.business.service.formula.entity.expression.DateExpression;
import kd.hr.hbp.business.service.formula.entity.expression.DateTimeExpression;
import kd.hr.hbp.business.service.formula.entity.expression.ExitExpression;
import kd.hr.hbp.business.service.formula.entity.expression.ExportExpression;
import kd.hr.hbp.business.service.formula.entity.expression.Expression;
import kd.hr.hbp.business.service.formula.entity.expression.FunExpression;
import kd.hr.hbp.business.service.formula.entity.expression.IntExpression;
import kd.hr.hbp.business.service.formula.entity.expression.InvokeMethodExpression;
import kd.hr.hbp.business.service.formula.entity.expression.ItemExpression;
import kd.hr.hbp.business.service.formula.entity.expression.NullExpression;
import kd.hr.hbp.business.service.formula.entity.expression.NumExpression;
import kd.hr.hbp.business.service.formula.entity.expression.OperatorExpression;
import kd.hr.hbp.business.service.formula.entity.expression.ResultExpression;
import kd.hr.hbp.business.service.formula.entity.expression.SelectItemExpression;
import kd.hr.hbp.business.service.formula.entity.expression.SpecialExpression;
import kd.hr.hbp.business.service.formula.entity.expression.StrExpression;
import kd.hr.hbp.business.service.formula.entity.floatcontrol.SelectItem;
import kd.hr.hbp.business.service.formula.entity.item.CalItem;
import kd.hr.hbp.business.service.formula.entity.item.DataGradeItem;
import kd.hr.hbp.business.service.formula.entity.item.FunctionItem;
import kd.hr.hbp.business.service.formula.entity.item.ParamItem;
import kd.hr.hbp.business.service.formula.entity.item.ResultItem;
import kd.hr.hbp.business.service.formula.entity.item.ReturnItem;
import kd.hr.hbp.business.service.formula.entity.node.OriginalNode;
import kd.hr.hbp.business.service.formula.enums.CalItemTypeEnum;
import kd.hr.hbp.business.service.formula.enums.DataTypeEnum;
import kd.hr.hbp.business.service.formula.enums.ExpressionNodeTypeEnum;
import kd.hr.hbp.business.service.formula.enums.OperatorEnum;
import kd.hr.hbp.business.service.formula.utils.FormulaUtils;
import kd.hr.hbp.common.util.HRStringUtils;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * 表达式编译辅助类
 */
public class ExpressionParseHelper {

    /**
     * 公式信息类
     */
    private final FormulaInfo formula;
    /**
     * 表达式类
     */
    private final Expression expression;

    /**
     * 条件关键字节点，用于表达式错误时的提示
     */
    private final OriginalNode conditionNode;

    /**
     * Holds the three inputs for one compilation. formula is mutated by every compile path
     * (original keys, enum and base-data codes, output and changed items), so the helper must be
     * built against the FormulaInfo that should own those records. conditionNode may be null; a
     * malformed calculation then reports a generic message instead of one pointing at the keyword.
     */
    public ExpressionParseHelper(FormulaInfo formula, Expression expression, OriginalNode conditionNode) {
        this.formula = formula;
        this.expression = expression;
        this.conditionNode = conditionNode;
    }

    /**
     * 编译
     *
     * @return 结果表达式
     */
    public ResultExpression compile() throws KDBizException {
        // Compiles the expression given at construction. Nothing records that compilation already
        // happened, so each call repeats all the registrations on formula.
        return compile(this.expression);
    }

    /**
     * 编译公式表达式
     *
     * @param expression 表达式
     * @return 结果表达式
     */
    public ResultExpression compile(Expression expression) throws KDBizException {
        // Dispatch is by instanceof in a fixed order, so the first matching branch wins. An
        // already compiled ResultExpression is returned as is, which lets the calculation
        // evaluator pass a mix of raw and compiled operands through here. Any unlisted type, such
        // as an OperatorExpression, yields null; the parenthesis step in compile(CalExpression)
        // checks for that.
        if (expression instanceof CalExpression) {
            return compile((CalExpression) expression);
        } else if (expression instanceof FunExpression) {
            return compile((FunExpression) expression);
        } else if (expression instanceof ItemExpression) {
            return compile((ItemExpression) expression);
        } else if (expression instanceof StrExpression) {
            return compile((StrExpression) expression);
        } else if (expression instanceof IntExpression) {
            return compile((IntExpression) expression);
        } else if (expression instanceof NumExpression) {
            return compile((NumExpression) expression);
        } else if (expression instanceof BooleanExpression) {
            return compile((BooleanExpression) expression);
        } else if (expression instanceof AssExpression) {
            return compile((AssExpression) expression);
        } else if (expression instanceof DataGradeExpression) {
            return compile((DataGradeExpression) expression);
        } else if (expression instanceof DataGradeResultExpression) {
            return compile((DataGradeResultExpression) expression);
        } else if (expression instanceof DateTimeExpression) {
            return compile((DateTimeExpression) expression);
        } else if (expression instanceof SelectItemExpression) {
            return compile((SelectItemExpression) expression);
        } else if (expression instanceof NullExpression) {
            return compile((NullExpression) expression);
        } else if (expression instanceof ExitExpression) {
            return compile((ExitExpression) expression);
        } else if (expression instanceof ExportExpression) {
            return compile((ExportExpression) expression);
        } else if (expression instanceof ResultExpression) {
            return (ResultExpression) expression;
        } else {
            return null;
        }
    }

    /**
     * 时间类型编译成DataTime
     *
     * @param dateTimeExpression 表达式
     * @return Code格式：HRDateTimeUtils.parseDate("20100902")
     */
    private ResultExpression compile(DateTimeExpression dateTimeExpression) {
        // The node text is placed inside parseDate without added quotes, so it must already be a
        // quoted literal: a node text of "20100902" gives HRDateTimeUtils.parseDate("20100902").
        // The data type is taken from the node, so this one class can carry either DATE or
        // DATETIME.
        String value = dateTimeExpression.getNode().getNodeText();
        String code = String.format("HRDateTimeUtils.parseDate(%s)", value);
        return new ResultExpression(ExpressionNodeTypeEnum.RESULT, value, code, dateTimeExpression.getNode().getDataType(), dateTimeExpression, dateTimeExpression.getNode());
    }

    /**
     * 编译字符串常量
     *
     * @param strExpression 表达式
     * @return 返回Code格式：'AB'
     */
    private ResultExpression compile(StrExpression strExpression) {
        // The literal text serves as both display value and code with no quotes added, so the node
        // text must carry its own quote characters. The type is always TEXT, which is what the
        // enum conversion in checkAndConvertEnumSelectExpression looks for.
        String value = strExpression.getNode().getNodeText();
        return new ResultExpression(ExpressionNodeTypeEnum.RESULT, value, value, DataTypeEnum.TEXT, strExpression, strExpression.getNode());
    }

    /**
     * 编译数字常量
     *
     * @param numExpression 表达式
     * @return 返回Code格式：new BigDecimal("1")
     */
    private ResultExpression compile(NumExpression numExpression) {
        String value = numExpression.getNode().getNodeText();
        String code;
        // When FormulaUtils.isNumber accepts the text, it is quoted into the BigDecimal string
        // constructor: text 3.5 becomes new BigDecimal("3.5"). Otherwise the text is inserted
        // unquoted as the constructor argument expression.
        if (FormulaUtils.isNumber(value)) {
            code = String.format("new BigDecimal(\"%s\")", value);
        } else {
            code = String.format("new BigDecimal(%s)", value);
        }
        // NUM is the type every mixed arithmetic result also carries, so a decimal literal and a
        // computed decimal are interchangeable in later type checks.
        return new ResultExpression(ExpressionNodeTypeEnum.RESULT, value, code, DataTypeEnum.NUM, numExpression, numExpression.getNode());
    }

    /**
     * 编译布尔常量
     *
     * @param booleanExpression 表达式
     * @return 返回Code格式：Boolean.valueOf("true")
     */
    private ResultExpression compile(BooleanExpression booleanExpression) {
        String value = booleanExpression.getNode().getNodeText();
        // The result is a boxed Boolean. Type checks in the builders compare the BOOLEAN enum
        // value, not the Java type of the emitted code.
        String code = String.format("Boolean.valueOf(\"%s\")", value);
        return new ResultExpression(ExpressionNodeTypeEnum.RESULT, value, code, DataTypeEnum.BOOLEAN, booleanExpression, booleanExpression.getNode());
    }

    /**
     * 编译整型常量
     *
     * @param intExpression 表达式
     * @return 返回Code格式：Integer.valueOf("1")
     */
    private ResultExpression compile(IntExpression intExpression) {
        String value = intExpression.getNode().getNodeText();
        // Integer literals stay boxed Integer. Code built later, in getParamCode, the arithmetic
        // builder and changeResultExpressionCodeToBigDecimal, may wrap this text again in new
        // BigDecimal(String.valueOf(...)) when it meets a decimal. The original code kept here is
        // the bare digits, which getParamCode compares against "0".
        String code = String.format("Integer.valueOf(\"%s\")", value);
        return new ResultExpression(ExpressionNodeTypeEnum.RESULT, value, code, DataTypeEnum.INT, intExpression, intExpression.getNode());
    }

    /**
     * 编译赋值表达式
     *
     * @param assExpression 表达式
     * @return 赋值表达式
     */
    private ResultExpression compile(AssExpression assExpression) {
        // An assignment target resolves in one of two ways. If it has a CalItem, the item's unique
        // code becomes the Java variable and its type drives assignment coercion. Otherwise it
        // reuses the unique key already stored on the node and the type on the expression. Only
        // the CalItem branch stamps the node and registers it on formula.
        CalItem calItem = assExpression.getCalItem();
        OriginalNode itemNode = assExpression.getNode();
        String code;
        DataTypeEnum dataType;
        if (Objects.nonNull(calItem)) {
            code = calItem.getUniqueCode();
            dataType = calItem.getDataType();
            itemNode.setKeyType(assExpression.getType());
            itemNode.setUniqueKey(code);
            formula.addOriginalKey(itemNode);
        } else {
            dataType = assExpression.getDataType();
            code = itemNode.getUniqueKey();
        }
        // The display value is null and the node type is the expression's own type rather than
        // RESULT. getAssResultExpression later reads getOriginalExp() from this result to reach
        // the CalItem for its base-data check.
        return new ResultExpression(assExpression.getType(), null, code, dataType, assExpression, assExpression.getNode());
    }

    /**
     * 编译计算项目表达式
     *
     * @param itemExpression 表达式
     * @return 编译后结果表达式
     */
    public ResultExpression compile(ItemExpression itemExpression) {
        // The accessor code is built first from the item's nesting. The node is then registered
        // under the item's plain unique code, not the accessor text, so formula records which item
        // is referenced whatever its level.
        ResultExpression itemResultExpression = getCalItemResultExpression(itemExpression);
        CalItem calItem = itemExpression.getCalItem();
        String uniqueCode = calItem.getUniqueCode();
        OriginalNode itemNode = itemExpression.getNode();
        // Because ItemExpression is a public entry, the arithmetic evaluator calls this method
        // directly for item operands before they reach any operator.
        itemNode.setKeyType(ExpressionNodeTypeEnum.ITEM);
        itemNode.setUniqueKey(uniqueCode);
        formula.addOriginalKey(itemNode);
        return itemResultExpression;
    }

    /**
     * 编译NULL
     *
     * @param nullExpression 表达式
     * @return 返回Code格式：null
     */
    private ResultExpression compile(NullExpression nullExpression) {
        // Every NULL literal compiles to the Java keyword null with type NULL. isNotSameType, the
        // assignment builder and the equality builder each accept NULL against any other type.
        String value = nullExpression.getNode().getNodeText();
        return new ResultExpression(ExpressionNodeTypeEnum.RESULT, value, "null", DataTypeEnum.NULL, nullExpression, nullExpression.getNode());
    }

    /**
     * 编译退出
     *
     * @param exitExpression 表达式
     * @return 返回Code格式：isExit = true; addResultValue("uniqueCode", resultItemName, sectionKey); break
     */
    private ResultExpression compile(ExitExpression exitExpression) {
        String value = exitExpression.getNode().getNodeText();
        // The formula must have a result item. Its unique code supplies both the key passed to
        // addResultValue and the Java variable name.
        ResultItem item = formula.getResultItem();
        String itemUniqueCode = item.getUniqueCode();
        // The variable name replaces every dot and hyphen with an underscore, so a unique code
        // a.b-c yields the name a_b_c.
        String resultItemName = itemUniqueCode.replace('.', '_').replace('-', '_');
        // For a prorate-item formula, the key passed to addResultValue becomes the formula id. The
        // value variable is still the one derived from the result item above.
        if (formula.isProrateItemFormula()) {
            itemUniqueCode = formula.getId();
        }
        // The emitted statements end with break, so in Java they compile only inside a loop or
        // switch of the generated code. isExit is set before the value is recorded. The type is
        // NULL because the exit yields no value.
        String code = String.format("isExit = true;\n    addResultValue(\"%s\",%s,sectionKey);\n    break", itemUniqueCode, resultItemName);
        return new ResultExpression(ExpressionNodeTypeEnum.EXIT, value, code, DataTypeEnum.NULL, exitExpression, exitExpression.getNode());
    }

    /**
     * 获取计算项目的值
     *
     * @param itemExpression 表达式
     * @return 对应Code格式：resultItemName
     */
    private ResultExpression getCalItemResultExpression(ItemExpression itemExpression) {
        CalItem calItem = itemExpression.getCalItem();
        OriginalNode node = itemExpression.getNode();
        // Node level is the nesting depth. Only levels above zero under a collection-typed parent
        // need an indexed accessor; top-level items, and items whose parent has any other type,
        // are referenced by their unique code directly.
        int levelIndex = node.getLevel();
        DataTypeEnum dataType = calItem.getDataType();
        DataTypeEnum parentDataType = calItem.getParentDataType();
        String parentUniqueCode = calItem.getParentUniqueCode();
        String uniqueCode;
        if (DataTypeEnum.ARRAY_DYNAMIC == parentDataType && levelIndex > 0) {
            // Example: an INT field tempItemNum at level 1 under parent itemNum1 yields
            // Integer.valueOf(String.valueOf(itemNum1[index_1].get("tempItemNum"))).
            uniqueCode = getObType(parentUniqueCode, dataType, calItem.getFieldNum(), levelIndex);
        } else if (DataTypeEnum.DYNAMIC_OBJECT == parentDataType && levelIndex > 0) {
            // Example: a NUM field amount at level 2 under parent p yields
            // p[index_2].getBigDecimal("amount").
            uniqueCode = getDyType(parentUniqueCode, calItem.getUniqueCode(), dataType, calItem.getFieldNum(), levelIndex);
        } else {
            uniqueCode = calItem.getUniqueCode();
        }
        // The display value is null; only the code identifies the item, and the node is passed on
        // for error positions.
        return new ResultExpression(ExpressionNodeTypeEnum.RESULT, null, uniqueCode, dataType, itemExpression, itemExpression.getNode());
    }


    /**
     * 针对动态对象数组生成的Code
     *
     * @param parentUniqueCode 父类唯一标识
     * @param dataTypeEnum     数据类型
     * @param propertyField    属性编号
     * @param lineIndex        数据所在层级
     * @return Code格式： String.valueOf(itemNum1[index_1].get("tempItemNum"))
     */
    private String getObType(String parentUniqueCode, DataTypeEnum dataTypeEnum, String propertyField, int lineIndex) {
        // The parent is indexed as an array of maps using a variable named index_ followed by the
        // level, which the surrounding generated code has to declare. Values are read untyped with
        // get. INT and NUM or MONEY values are converted by going through their String.valueOf
        // text.
        if (dataTypeEnum == DataTypeEnum.INT) {
            return "Integer.valueOf(String.valueOf(" + parentUniqueCode + "[index_" + lineIndex + "].get(\"" + propertyField + "\")))";
        } else if (dataTypeEnum == DataTypeEnum.NUM || dataTypeEnum == DataTypeEnum.MONEY) {
            return "new BigDecimal(String.valueOf(" + parentUniqueCode + "[index_" + lineIndex + "].get(\"" + propertyField + "\")))";
        } else if (dataTypeEnum == DataTypeEnum.DATE || dataTypeEnum == DataTypeEnum.DATETIME) {
            // Date, datetime and boolean values go through conversion helpers of the generated
            // code rather than through string parsing.
            return "getObjectAsDate(" + parentUniqueCode + "[index_" + lineIndex + "].get(\"" + propertyField + "\"))";
        } else if (dataTypeEnum == DataTypeEnum.BOOLEAN) {
            return "getObjectAsBoolean(" + parentUniqueCode + "[index_" + lineIndex + "].get(\"" + propertyField + "\"))";
        } else if (dataTypeEnum == DataTypeEnum.TEXT) {
            // TEXT uses String.valueOf of the raw map value, so any stored object is rendered as
            // its string form.
            return "String.valueOf(" + parentUniqueCode + "[index_" + lineIndex + "].get(\"" + propertyField + "\"))";
        } else if (dataTypeEnum == DataTypeEnum.BASE) {
            // Base data is cast to DynamicObject. Any other type, such as OBJECT, is returned as
            // the uncast get call below.
            return "(DynamicObject)(" + parentUniqueCode + "[index_" + lineIndex + "].get(\"" + propertyField + "\"))";
        } else {
            return parentUniqueCode + "[index_" + lineIndex + "].get(\"" + propertyField + "\")";
        }
    }

    /**
     * 针对动态对象生成的Code
     *
     * @param parentUniqueCode 父类唯一标识
     * @param uniqueCode       唯一标识
     * @param dataTypeEnum     数据类型
     * @param propertyField    属性编号
     * @param lineIndex        数据所在层级
     * @return Code格式： itemNum1[index_1].getInt("tempItemNum")
     */
    private String getDyType(String parentUniqueCode, String uniqueCode, DataTypeEnum dataTypeEnum, String propertyField, int lineIndex) {
        // Unlike getObType, the parent here is indexed as rows read through typed getters. The
        // result is parent, getter prefix, field and closing text joined together: a BOOLEAN field
        // flag at level 1 on parent rows gives rows[index_1].getBoolean("flag").
        String dyType;
        if (dataTypeEnum == DataTypeEnum.INT) {
            dyType = "[index_" + lineIndex + "].getInt(\"";
        } else if (dataTypeEnum == DataTypeEnum.NUM || dataTypeEnum == DataTypeEnum.MONEY) {
            dyType = "[index_" + lineIndex + "].getBigDecimal(\"";
        } else if (dataTypeEnum == DataTypeEnum.DATE || dataTypeEnum == DataTypeEnum.DATETIME) {
            dyType = "[index_" + lineIndex + "].getDate(\"";
        } else if (dataTypeEnum == DataTypeEnum.BOOLEAN) {
            dyType = "[index_" + lineIndex + "].getBoolean(\"";
        } else if (dataTypeEnum == DataTypeEnum.TEXT) {
            dyType = "[index_" + lineIndex + "].getString(\"";
        } else if (dataTypeEnum == DataTypeEnum.BASE) {
            dyType = "[index_" + lineIndex + "].getDynamicObject(\"";
        } else if (dataTypeEnum == DataTypeEnum.ARRAY_DYNAMIC && lineIndex == 1) {
            // A nested collection at the first level is referenced by its own unique code, so a
            // variable of that name has to exist in the generated code.
            return uniqueCode;
        } else if (dataTypeEnum == DataTypeEnum.ARRAY_DYNAMIC && lineIndex > 1) {
            // A deeper collection is read from the enclosing row one level up, hence lineIndex -
            // 1. At level 3 with parent p and field lines, the code is
            // getDynamicObjectCollectionAsMapArray(p[index_2].getDynamicObjectCollection("lines")).
            return "getDynamicObjectCollectionAsMapArray(" + parentUniqueCode + "[index_" + (lineIndex - 1) + "].getDynamicObjectCollection(\"" + propertyField + "\"))";
        } else {
            // Other types use the untyped get accessor. The two collection branches above return
            // early and skip the shared concatenation below.
            dyType = "[index_" + lineIndex + "].get(\"";
        }
        return parentUniqueCode + dyType + propertyField + "\")";
    }


    /**
     * 编译函数运算符表达式
     *
     * @param funExpression 表达式
     * @return 结果表达式
     */
    public ResultExpression compile(FunExpression funExpression) throws KDBizException {
        // Each argument is compiled through the dispatcher and checked against the declared
        // parameter type. It may then be recompiled as a string or an enum value before being
        // appended to the call text, which starts with the function's define text.
        OriginalNode funNode = funExpression.getNode();
        FunctionItem functionItem = funExpression.getFunctionItem();
        List<ParamItem> paramList = functionItem.getParams();
        int index = 0;
        StringBuilder funcCode = new StringBuilder();
        funcCode.append(functionItem.getDefine());
        funcCode.append('(');
        // For a variable-argument function, every argument is checked against the first declared
        // parameter, and all arguments are packed into one typed array literal. Otherwise argument
        // i is matched to declared parameter i, so a call must not supply more arguments than the
        // function declares.
        boolean variableParam = functionItem.isVariableParam();
        //增加函数参数格式类型提示
        for (Expression paramExp : funExpression.getParameter()) {
            ParamItem paramItem;
            if (variableParam) {
                paramItem = paramList.get(0);
            } else {
                paramItem = paramList.get(index);
            }
            DataTypeEnum paramDataType = paramItem.getParamDataType();
            // The argument is compiled before the type check, so a nested call or calculation
            // raises its own error first and exposes its result type for the check.
            ResultExpression paramResult = compile(paramExp);
            if (isNotSameType(paramDataType, paramResult.getDataType())) {
                // An OBJECT parameter never throws for a mismatch here; only date arguments are
                // rewritten in its branch below.
                if (DataTypeEnum.OBJECT != paramDataType) {
                    //文本类型参数传入日期字面量时，按字符串编译
                    if (DataTypeEnum.TEXT != paramDataType
                            || (DataTypeEnum.DATE != paramResult.getDataType() && DataTypeEnum.DATETIME != paramResult.getDataType())) {
                        // Only a date or datetime argument passed to a TEXT parameter survives a
                        // mismatch; every other mismatch throws. The message gives the function
                        // node's row and end column plus one, the one-based argument position, and
                        // the function's node text in both name slots.
                        String msg = ResManager.loadKDString("第{0}行，第{1}列，函数“{2}”的第{3}个参数不正确，函数“{4}”的第{5}个参数的数据类型必须是{6}，而维护的参数数据类型为{7}。",
                                "ExpressionParseHelper_1", "hrmp-hbp-business");
                        throw new KDBizException(MessageFormat.format(msg, funNode.getLineIndex() + 1, funNode.getEndColumnIndex() + 1, funNode.getNodeText(),
                                index + 1, funNode.getNodeText(), index + 1, paramDataType.getTipLocaleString(), paramResult.getDataType().getTipLocaleString()));
                    }
                    // A date-typed argument whose raw text FormulaUtils.isString accepts is
                    // recompiled as a StrExpression, so the function receives the quoted text
                    // instead of a parseDate call. When isString rejects it, the date code is
                    // kept.
                    OriginalNode node = paramExp.getNode();
                    if (FormulaUtils.isString(node.getNodeText())) {
                        paramResult = compile(new StrExpression(node));
                    }
                } else {
                    //对象类型参数只处理 date 和 datetime
                    if (DataTypeEnum.DATE == paramResult.getDataType() || DataTypeEnum.DATETIME == paramResult.getDataType()) {
                        // OBJECT parameters get the same rewrite for string-like date literals.
                        // Arguments of any other type pass through with their own code.
                        OriginalNode node = paramExp.getNode();
                        if (FormulaUtils.isString(node.getNodeText())) {
                            paramResult = compile(new StrExpression(node));
                        }
                    }
                }
            } else if (DataTypeEnum.TEXT == paramDataType &&
                    DataTypeEnum.TEXT == paramResult.getDataType()) {
                //处理枚举/基础资料赋值不生效的问题
                paramResult = checkAndConvertEnumSelectExpression(paramResult);
            }
            // getParamCode adapts an INT argument to a BOOLEAN or numeric parameter. The literal 0
            // passed to a BOOLEAN parameter becomes Boolean.valueOf(false).
            String paramCode = getParamCode(paramResult, paramDataType);
            //可变参数拼接
            if (variableParam) {
                // The first variable argument opens an array literal whose element type comes from
                // the declared parameter type, with Object[] for types not listed. Later arguments
                // are appended after a comma. Two decimal arguments a and b passed to a variable
                // ARRAY_NUM function give define(new BigDecimal[]{a,b}).
                if (index == 0) {
                    if (DataTypeEnum.ARRAY_STRING == paramDataType) {
                        //拼接可变参数第一个是类型
                        funcCode.append("new String[]{").append(paramCode);
                    } else if (DataTypeEnum.ARRAY_INT == paramDataType) {
                        //拼接可变参数第一个是类型
                        funcCode.append("new Integer[]{").append(paramCode);
                    } else if (DataTypeEnum.ARRAY_NUM == paramDataType) {
                        //拼接可变参数第一个是类型
                        funcCode.append("new BigDecimal[]{").append(paramCode);
                    } else if (DataTypeEnum.ARRAY_BOOLEAN == paramDataType) {
                        //拼接可变参数第一个是类型
                        funcCode.append("new Boolean[]{").append(paramCode);
                    } else if (DataTypeEnum.ARRAY_DATE == paramDataType) {
                        //拼接可变参数第一个是类型
                        funcCode.append("new Date[]{").append(paramCode);
                    } else {
                        funcCode.append("new Object[]{").append(paramCode);
                    }
                } else {
                    // Later variable arguments join the array opened by the first one; the array
                    // is closed after the loop.
                    funcCode.append(',').append(paramCode);
                }
            } else {
                if (index == 0) {
                    // Fixed arguments are written as a plain comma-separated list; index decides
                    // whether a separating comma is needed.
                    funcCode.append(paramCode);
                } else {
                    funcCode.append(',').append(paramCode);
                }
            }
            index++;
        }
        // The closing brace is appended only for variable-argument functions, matching the opening
        // emitted with the first argument.
        if (variableParam) {
            funcCode.append('}');
        }
        funcCode.append(')');
        // Functions declared with return type name Boolean are unboxed with booleanValue, so the
        // call can stand directly in a Java condition.
        if ("Boolean".equals(functionItem.getFuncDataType())) {
            funcCode.append(".booleanValue()");
        }
        // The function node is registered under the function's unique code. The result uses the
        // call text as both value and code, and its type comes from parsing getFuncDataType.
        funNode.setKeyType(ExpressionNodeTypeEnum.FUN);
        funNode.setUniqueKey(functionItem.getUniqueCode());
        formula.addOriginalKey(funNode);
        return new ResultExpression(ExpressionNodeTypeEnum.RESULT, funcCode.toString(),
                funcCode.toString(), DataTypeEnum.getDataType(functionItem.getFuncDataType()), funExpression, funNode);
    }

    /**
     * 编译自定义数据分级表达式
     *
     * @param dataGradeExpression 自定义数据分级表达式
     * @return 结果表达式，Code格式：getDataGradeResultToXxx("uniqueCode", result,new Object[] {params})
     */
    public ResultExpression compile(DataGradeExpression dataGradeExpression) throws KDBizException {
        OriginalNode dataGradeNode = dataGradeExpression.getNode();
        DataGradeItem dataGradeItem = dataGradeExpression.getDataGradeItem();
        List<ParamItem> paramList = dataGradeItem.getDataGradeParams();
        int index = 0;
        StringBuilder funcCode = new StringBuilder();

        // The result expression is compiled first because its data type selects the accessor
        // method, and the whole data grading takes that type.
        ResultExpression resultExpression = compile(dataGradeExpression.getResultExpression());
        DataTypeEnum resultDataType = resultExpression.getDataType();
        String dataGradeMethodName = getDataGradeMethodName(resultDataType);
        funcCode.append(dataGradeMethodName);
        funcCode.append('(');
        // The call starts with the quoted data grading unique code, followed by the result's code.
        // With unique code g1, result code "level", INT type and parameter codes p1 and p2, the
        // finished text is getDataGradeResultToInteger("g1", "level",new Object[] {p1,p2}).
        funcCode.append('"').append(dataGradeItem.getUniqueCode()).append('"').append(", ");
        funcCode.append(resultExpression.getCode());

        //获取参数代码
        List<String> paramCode = new ArrayList<>(dataGradeExpression.getParameter().size());
        for (Expression paramExp : dataGradeExpression.getParameter()) {
            // Parameters are compiled before their declared type is read, so a nested compile
            // error surfaces ahead of a type mismatch.
            ResultExpression paramResult = compile(paramExp);
            // Parameters are matched by position with no variable-argument form, so a grading must
            // not receive more arguments than it declares. All arguments end up in one Object
            // array.
            ParamItem paramItem = paramList.get(index);
            DataTypeEnum paramDataType = paramItem.getParamDataType();
            if (isNotSameType(paramDataType, paramResult.getDataType())) {
                //类型不一致时尝试转换成实际类型
                boolean isError = true;
                // A BASE parameter with a declared entity number can take a text or date literal.
                // The formula's entity-number map gives a base-data CalItem for that entity.
                // FormulaParseService turns the literal into a base-data selection when the item
                // has both an entity number and a property field, and that selection compiles to a
                // getDynamicObjectByEntityNumberAndId lookup. Any link that does not resolve
                // leaves isError set.
                if (DataTypeEnum.BASE == paramDataType && (DataTypeEnum.TEXT == paramResult.getDataType() ||
                        DataTypeEnum.DATETIME == paramResult.getDataType() || DataTypeEnum.DATE == paramResult.getDataType()) &&
                        HRStringUtils.isNotEmpty(paramItem.getEntityNumber())) {
                    Expression originalExp = paramResult.getOriginalExp();
                    // Only string and date literals are converted. An item or calculation that
                    // yields text still fails the type check.
                    if (originalExp instanceof StrExpression || originalExp instanceof DateExpression) {
                        Map<String, CalItem> entityNumberCalItemMap = formula.getEntityNumberBaseDataCalItemMap();
                        if (entityNumberCalItemMap != null) {
                            CalItem calItem = entityNumberCalItemMap.get(paramItem.getEntityNumber());
                            if (calItem != null) {
                                OriginalNode originalNode = originalExp.getNode();
                                Expression selectOrStrExpression = null;
                                if (CalItemTypeEnum.BASE_DATA == calItem.getItemType() && HRStringUtils.isNotEmpty(calItem.getEntityNumber()) &&
                                        HRStringUtils.isNotEmpty(calItem.getPropertyField())) {
                                    selectOrStrExpression = FormulaParseService.getBaseDataOrStrExpression(originalNode, calItem);
                                }
                                if (selectOrStrExpression instanceof SelectItemExpression) {
                                    // compile(SelectItemExpression) also records the base-data
                                    // unique code on formula, so the converted literal is tracked
                                    // like a selection written directly.
                                    paramResult = compile(selectOrStrExpression);
                                    isError = false;
                                }
                            }
                        }
                    }

                } else if (DataTypeEnum.TEXT == paramDataType &&
                        (DataTypeEnum.DATETIME == paramResult.getDataType() || DataTypeEnum.DATE == paramResult.getDataType())) {
                    // A date-typed literal passed to a TEXT parameter is recompiled as a string
                    // when its raw text passes FormulaUtils.isString.
                    OriginalNode node = paramExp.getNode();
                    if (FormulaUtils.isString(node.getNodeText())) {
                        paramResult = compile(new StrExpression(node));
                        isError = false;
                    }
                }
                // isError starts true, so every mismatch not converted by a branch above throws.
                // The message reports the grading node's row and end column plus one and the
                // one-based parameter position.
                if (isError) {
                    String msg = ResManager.loadKDString("第{0}行，第{1}列，数据分级“{2}”的第{3}个参数不正确，数据分级“{4}”的第{5}个参数的数据类型必须是{6}，而维护的参数数据类型为{7}。",
                            "ExpressionParseHelper_3", "hrmp-hbp-business");
                    throw new KDBizException(MessageFormat.format(msg, dataGradeNode.getLineIndex() + 1, dataGradeNode.getEndColumnIndex() + 1,
                            dataGradeNode.getNodeText(), index + 1, dataGradeNode.getNodeText(), index + 1, paramDataType.getTipLocaleString(),
                            paramResult.getDataType().getTipLocaleString()));
                }
            } else if (DataTypeEnum.TEXT == paramDataType &&
                    DataTypeEnum.TEXT == paramResult.getDataType()) {
                //处理枚举/基础资料赋值不生效的问题
                paramResult = checkAndConvertEnumSelectExpression(paramResult);
            }
            // getParamCode applies the same INT-to-BOOLEAN and INT-to-BigDecimal adaptation used
            // for function arguments.
            paramCode.add(getParamCode(paramResult, paramDataType));
            index++;
        }
        //将数据分级参数代码拼接为数组
        funcCode.append(',').append(String.format("new Object[] {%s}", StringUtils.join(paramCode, ",")));
        funcCode.append(')');
        // The node is registered as DATA_GRADE under the grading's unique code. The result type is
        // the result expression's type, not anything declared on the grading.
        dataGradeNode.setKeyType(ExpressionNodeTypeEnum.DATA_GRADE);
        dataGradeNode.setUniqueKey(dataGradeItem.getUniqueCode());
        formula.addOriginalKey(dataGradeNode);
        return new ResultExpression(ExpressionNodeTypeEnum.RESULT, funcCode.toString(),
                funcCode.toString(), resultDataType, dataGradeExpression, dataGradeNode);
    }

    /**
     * A plain text literal that matches an enum value is replaced by the enum selection, so the
     * generated code uses the enum's execute value. Lookup is by the literal's exact node text,
     * and only the first CalItem listed for that text is used. If the map, the entry or the
     * conversion yields nothing, the original result is returned unchanged.
     */
    private ResultExpression checkAndConvertEnumSelectExpression(ResultExpression paramResult) {
        Expression originalExp = paramResult.getOriginalExp();
        if (originalExp instanceof StrExpression) {
            Map<String, List<CalItem>> enumValueToCalItemMap = formula.getEnumValueToCalItemMap();
            if (enumValueToCalItemMap != null) {
                OriginalNode originalNode = ((StrExpression) originalExp).getNode();
                List<CalItem> calItems = enumValueToCalItemMap.get(originalNode.getNodeText());
                if (calItems != null && !calItems.isEmpty()) {
                    Expression selectOrStrExpression = FormulaParseService.getEnumOrStrExpression(originalNode, calItems.get(0));
                    if (selectOrStrExpression instanceof SelectItemExpression) {
                        paramResult = compile(selectOrStrExpression);
                    }
                }
            }
        }
        return paramResult;
    }

    /**
     * 编译枚举/基础资料选值
     *
     * @param selectItemExpression 选项目表达式
     * @return 结果表达式
     */
    public ResultExpression compile(SelectItemExpression selectItemExpression) {
        SelectItem selectItem = selectItemExpression.getSelectItem();
        DataTypeEnum dataType = selectItem.getDataType();
        OriginalNode node = selectItemExpression.getNode();
        String code;
        // Base-data selections compile to a lookup by entity number and execute value, and always
        // record the selection's unique key as used base data. Other selections compile to the
        // quoted execute value and record an enum code only when the key is non-empty; execute
        // value 1 gives "1".
        if (DataTypeEnum.BASE == dataType) {
            code = String.format("getDynamicObjectByEntityNumberAndId(\"%s\",\"%s\")",
                    selectItem.getEntityNumber(), selectItem.getExecuteValue());
            formula.addBaseDataUniqueCodeSet(selectItem.getUniqueKey());
        } else {
            code = "\"" + selectItem.getExecuteValue() + "\"";
            if (HRStringUtils.isNotEmpty(selectItem.getUniqueKey())) {
                formula.addEnumUniqueCodeSet(selectItem.getUniqueKey());
            }
        }
        // The node is stamped even when the unique key is empty, but it is added to formula's
        // original keys only when the key is non-empty.
        node.setKeyType(ExpressionNodeTypeEnum.SELECT_ITEM);
        node.setUniqueKey(selectItem.getUniqueKey());
        if (HRStringUtils.isNotEmpty(node.getUniqueKey())) {
            formula.addOriginalKey(node);
        }
        // The display text is the node text while the code is the lookup or quoted value, so error
        // messages and generated code can differ.
        return new ResultExpression(ExpressionNodeTypeEnum.RESULT, node.getNodeText(), code, dataType, selectItemExpression, node);
    }

    /**
     * 编译导出
     *
     * @param exportExpression 导出表达式
     * @return 结果表达式
     */
    public ResultExpression compile(ExportExpression exportExpression) {
        // The export node is always registered. Each AssExpression item with a resolved CalItem is
        // added to the custom or standard output list according to isCustomItem, and its node is
        // registered as well. Items of other types, or without a CalItem, are ignored.
        List<Expression> exportItems = exportExpression.getExportItems();
        OriginalNode expressionNode = exportExpression.getNode();
        formula.addOriginalKey(expressionNode);
        for (Expression exportItem : exportItems) {
            if (exportItem instanceof AssExpression) {
                CalItem calItem = ((AssExpression) exportItem).getCalItem();
                if (calItem != null) {
                    if (calItem.isCustomItem()) {
                        formula.addOutputCustomCalItem(calItem);
                    } else {
                        formula.addOutputCalItem(calItem);
                    }
                    formula.addOriginalKey(exportItem.getNode());
                }
            }
        }
        // An export produces no code. Value and code are empty and the data type is null, so a
        // builder that reads its type sees null.
        return new ResultExpression(ExpressionNodeTypeEnum.EXPORT, StringUtils.EMPTY, StringUtils.EMPTY, null, expressionNode);
    }


    /**
     * 根据返回类型获取数据分级方法名称
     *
     * @param resultDataType 返回类型
     * @return 方法名称
     */
    @NotNull
    private String getDataGradeMethodName(DataTypeEnum resultDataType) {
        // NUM and MONEY share the BigDecimal accessor. DATETIME, TEXT, BOOLEAN and every other
        // type fall to the String accessor.
        switch (resultDataType) {
            case INT:
                return "getDataGradeResultToInteger";
            case NUM:
            case MONEY:
                return "getDataGradeResultToBigDecimal";
            case BASE:
                return "getDataGradeResultToDynamicObject";
            case DATE:
                return "getDataGradeResultToDate";
            default:
                return "getDataGradeResultToString";
        }
    }

    private String getParamCode(ResultExpression paramResult, DataTypeEnum paramDataType) {
        String paramCode;
        // An INT argument for a BOOLEAN parameter maps original code "0" to false and any other
        // text to true, so 2 becomes Boolean.valueOf(true). An INT for a NUM or MONEY parameter is
        // wrapped as new BigDecimal(String.valueOf(code)). All other pairs pass the code through
        // unchanged.
        if (paramDataType == DataTypeEnum.BOOLEAN && paramResult.getDataType() == DataTypeEnum.INT) {
            if (HRStringUtils.equals("0", paramResult.getOriginalCode())) {
                paramCode = "Boolean.valueOf(false)";
            } else {
                paramCode = "Boolean.valueOf(true)";
            }
        } else if ((paramDataType == DataTypeEnum.NUM || paramDataType == DataTypeEnum.MONEY) && paramResult.getDataType() == DataTypeEnum.INT) {
            paramCode = String.format("new BigDecimal(String.valueOf(%s))", paramResult.getCode());
        } else {
            paramCode = paramResult.getCode();
        }
        return paramCode;
    }

    /**
     * 生成编译代码
     *
     * @param dataGradeResultExpression 数据分级结果表达式
     * @return 结果表达式
     */
    private ResultExpression compile(DataGradeResultExpression dataGradeResultExpression) {
        // The data type comes from the return item's type name, and names that
        // DataTypeEnum.getDataType cannot match fall back to TEXT. The code is the return value
        // key in quotes, so key level yields "level", which becomes the second argument of the
        // grading accessor call.
        ReturnItem returnItem = dataGradeResultExpression.getReturnItem();
        String resultDataTypeStr = returnItem.getReturnDataType();
        String valueKey = returnItem.getReturnValueKey();
        DataTypeEnum dataType = DataTypeEnum.getDataType(resultDataTypeStr);
        // 如果没匹配到,默认文本类型
        if (Objects.isNull(dataType)) {
            dataType = DataTypeEnum.TEXT;
        }
        String code = String.format("\"%s\"", valueKey);
        return new ResultExpression(ExpressionNodeTypeEnum.RESULT, dataGradeResultExpression.getNode().getNodeText(),
                code, dataType, dataGradeResultExpression, dataGradeResultExpression.getNode());
    }

    /**
     * The first argument is the declared type and the second the actual one, and the rules run one
     * way only. A NUM parameter accepts an INT, but an INT parameter given a NUM is a mismatch.
     * NULL is accepted everywhere. Array parameter types accept their scalar element type because
     * variable arguments are checked one element at a time.
     */
    private boolean isNotSameType(DataTypeEnum dataType1, DataTypeEnum dataType2) {
        // 小数和整数都是数值
        if ((DataTypeEnum.NUM == dataType1 || DataTypeEnum.MONEY == dataType1)
                && (DataTypeEnum.INT == dataType2 || DataTypeEnum.MONEY == dataType2 || DataTypeEnum.NUM == dataType2)) {
            return false;
        }
        // 布尔类型参数允许传入整数
        if (dataType1 == DataTypeEnum.BOOLEAN && dataType2 == DataTypeEnum.INT) {
            return false;
        }

        // null支持
        if (dataType2 == DataTypeEnum.NULL) {
            return false;
        }

        // 支持日期和日期时间之间的转换
        if ((DataTypeEnum.DATE == dataType1 || DataTypeEnum.DATETIME == dataType1)
                && (DataTypeEnum.DATE == dataType2 || DataTypeEnum.DATETIME == dataType2)) {
            return false;
        }

        //[] = []
        if ((DataTypeEnum.ARRAY_OBJECT == dataType1 && DataTypeEnum.ARRAY_DYNAMIC == dataType2)
                || (DataTypeEnum.ARRAY_DYNAMIC == dataType1 && DataTypeEnum.ARRAY_OBJECT == dataType2)) {
            // ARRAY_OBJECT and ARRAY_DYNAMIC are the only pair accepted in both directions.
            return false;
        }
        if (DataTypeEnum.ARRAY_STRING == dataType1 && DataTypeEnum.TEXT == dataType2) {
            return false;
        }
        if (DataTypeEnum.ARRAY_NUM == dataType1 && DataTypeEnum.NUM == dataType2) {
            return false;
        }
        if (DataTypeEnum.ARRAY_INT == dataType1 && DataTypeEnum.INT == dataType2) {
            return false;
        }
        if (DataTypeEnum.ARRAY_BOOLEAN == dataType1 && DataTypeEnum.BOOLEAN == dataType2) {
            return false;
        }
        if (DataTypeEnum.ARRAY_DATE == dataType1 && (DataTypeEnum.DATE == dataType2 || DataTypeEnum.DATETIME == dataType2)) {
            return false;
        }
        // 参数类型为对象数组，实参类型为对象
        if (DataTypeEnum.ARRAY_OBJECT == dataType1 && DataTypeEnum.OBJECT == dataType2) {
            return false;
        }
        // Any pair not listed falls back to strict equality, so an OBJECT parameter matches only
        // OBJECT here. compile(FunExpression) handles OBJECT's leniency itself.
        return dataType1 != dataType2;
    }

    /**
     * 编译计算表达式
     *
     * @param calExpression 计算表达式
     * @return 结果表达式
     */
    public ResultExpression compile(CalExpression calExpression) throws KDBizException {
        // Evaluates the postfix sequence from getCalStack from bottom to top, since iterating a
        // Stack visits elements in push order. Operands are pushed onto operandStack raw and compiled only
        // when an operator or a closing parenthesis consumes them. Example: 1+2 arrives as 1, 2,
        // +, and the + pops both, compiles them and pushes the code from getCalResultExpression.
        Stack<Expression> calStack = getCalStack(calExpression.getParameter());
        Stack<Expression> operandStack = new Stack<>();
        for (Expression exp : calStack) {
            if (exp instanceof StrExpression || exp instanceof IntExpression || exp instanceof NumExpression
                    || exp instanceof ResultExpression || exp instanceof BooleanExpression
                    || exp instanceof DateTimeExpression || exp instanceof SelectItemExpression
                    || exp instanceof NullExpression) {
                operandStack.push(exp);
            } else if (exp instanceof ItemExpression) {
                // Items are compiled on arrival rather than lazily, so array index and method
                // suffixes that follow them find a ResultExpression on top of operandStack.
                ResultExpression resultExp = compile((ItemExpression) exp);
                operandStack.push(resultExp);
            } else if (exp instanceof OperatorExpression) {
                // An operator replaces the two operands on top of operandStack with one compiled result.
                pushResultExpressionToStack(operandStack, exp);
            } else if (exp instanceof AssExpression) {
                ResultExpression resultExp = compile((AssExpression) exp);
                operandStack.push(resultExp);
            } else if (exp instanceof SpecialExpression) {
                // A SpecialExpression marks a closed parenthesis. The top operand is compiled and
                // its code wrapped in parentheses, so code a becomes (a), keeping the source
                // grouping in the emitted Java.
                ResultExpression result = compile(operandStack.pop());
                if (result != null) {
                    result.setCode(String.format("(%s)", result.getCode()));
                    operandStack.push(result);
                }
            } else if (exp instanceof ArrayIndexExpression) {
                // An array index suffix changes the preceding result in place instead of being
                // pushed. Its code is appended to both code and original text, and the type
                // becomes the element type through changeArrayToSingleType. A raw operand on top,
                // not yet compiled, is left untouched.
                ArrayIndexExpression arrayExp = (ArrayIndexExpression) exp;
                Expression previousExp = operandStack.peek();
                if (previousExp instanceof ResultExpression) {
                    ResultExpression resExp = (ResultExpression) previousExp;
                    resExp.setCode(resExp.getCode() + arrayExp.getCode());
                    resExp.setOriginalCode(resExp.getOriginalCode() + arrayExp.getCode());
                    resExp.setDataType(DataTypeEnum.changeArrayToSingleType(resExp.getDataType()));
                }
            } else if (exp instanceof InvokeMethodExpression) {
                // A method call suffix also rewrites the preceding result. invokeExp.boxCode wraps
                // the joined call text, the display text gains the suffix's node text, and the
                // type becomes the method's declared return type.
                InvokeMethodExpression invokeExp = (InvokeMethodExpression) exp;
                Expression previousExp = operandStack.peek();
                if (previousExp instanceof ResultExpression) {
                    ResultExpression resExp = (ResultExpression) previousExp;
                    resExp.setCode(invokeExp.boxCode(resExp.getCode() + invokeExp.getCode()));
                    resExp.setOriginalCode(resExp.getOriginalCode() + invokeExp.getNode().getNodeText());
                    resExp.setDataType(invokeExp.getReturnDataType());
                }
            }
        }
        // Exactly one compiled element should remain. A bare literal that no operator or
        // parenthesis consumed is still a raw expression, so it is reported as malformed.
        Expression express = operandStack.pop();
        if (express instanceof ResultExpression) {
            return (ResultExpression) express;
        } else {
            // When conditionNode is supplied, the message names the keyword and its start
            // position, both one-based; otherwise a generic message is thrown.
            if (conditionNode != null) {
                String errorMsg = ResManager.loadKDString("第{0}行，第{1}列，关键字[{2}]后面的表达式维护不正确。", "ExpressionParseHelper_4", "hrmp-hbp-business");
                throw new KDBizException(MessageFormat.format(errorMsg, conditionNode.getLineIndex() + 1, conditionNode.getStartColumnIndex() + 1, conditionNode.getNodeText()));
            } else {
                String errorMsg = ResManager.loadKDString("结果表达式维护不正确。", "ExpressionParseHelper_5", "hrmp-hbp-business");
                throw new KDBizException(errorMsg);
            }
        }
    }

    private void pushResultExpressionToStack(Stack<Expression> operandStack, Expression exp) throws KDBizException {
        OperatorEnum operatorEnum = FormulaUtils.getOperatorEnum((OperatorExpression) exp);
        OriginalNode operatorNode = ((OperatorExpression) exp).getNode();
        // Operators are binary. The top of operandStack is the right operand and the element below it the
        // left, so for 10 - 4 the 4 is popped first into calExp2. Both operands go through the
        // dispatcher, then to the builder for the operator's family.
        if (operandStack.size() >= 2) {
            Expression calExp2 = operandStack.pop();
            Expression calExp1 = operandStack.pop();
            ResultExpression result1 = compile(calExp1);
            ResultExpression result2 = compile(calExp2);
            ResultExpression resultExp = null;
            // PLUS, SUBTRACT, MULTIPLY and DIVIDE share the arithmetic builder. For an operator in
            // none of the families, resultExp stays null and null is pushed.
            if (operatorEnum == OperatorEnum.PLUS || operatorEnum == OperatorEnum.SUBTRACT
                    || operatorEnum == OperatorEnum.MULTIPLY || operatorEnum == OperatorEnum.DIVIDE) {
                resultExp = getCalResultExpression(operatorEnum, operatorNode, result1, result2);
            } else if (operatorEnum == OperatorEnum.EQUAL || operatorEnum == OperatorEnum.UNEQUAL) {
                resultExp = getEqualOrUnEqualResultExpression(operatorEnum, operatorNode, result1, result2);
            } else if (operatorEnum == OperatorEnum.GT || operatorEnum == OperatorEnum.GTOREQUAL
                    || operatorEnum == OperatorEnum.LT || operatorEnum == OperatorEnum.LTOREQUAL) {
                resultExp = getCompareResultExpression(operatorEnum, operatorNode, result1, result2);
            } else if (operatorEnum == OperatorEnum.AND || operatorEnum == OperatorEnum.OR) {
                resultExp = getConditionResultExpression(operatorEnum, operatorNode, result1, result2);
            } else if (operatorEnum == OperatorEnum.ASSIGNMENT) {
                resultExp = getAssResultExpression(operatorEnum, operatorNode, result1, result2);
            } else if (operatorEnum == OperatorEnum.CONTAIN) {
                resultExp = getContainsResultExpression(operatorEnum, operatorNode, result1, result2);
            }
            // The builder's result takes the place of both operands, so the stack shrinks by one
            // per operator.
            operandStack.push(resultExp);
        } else {
            // With fewer than two operands, the message depends on the operator. A left
            // parenthesis reaches here only when getCalStack drained it unmatched from its
            // operator stack, so it is reported as lacking a right parenthesis. An assignment gets
            // its own message, and any other operator is reported as incomplete.
            if (operatorEnum == OperatorEnum.LPARENTHESES) {
                String errorMsg = ResManager.loadKDString("第{0}行，第{1}列，缺少与左括号“{2}”匹配的右括号“{3}”。", "ExpressionParseHelper_6", "hrmp-hbp-business");
                throw new KDBizException(MessageFormat.format(errorMsg, operatorNode.getLineIndex() + 1, operatorNode.getStartColumnIndex() + 1, OperatorEnum.LPARENTHESES.getAlias(), OperatorEnum.RPARENTHESES.getAlias()));
            } else if (operatorEnum == OperatorEnum.ASSIGNMENT) {
                String errorMsg = ResManager.loadKDString("第{0}行，第{1}列，运算符“{2}”所在的赋值表达式不完整或后面存在其他语法错误的计算符号。", "ExpressionParseHelper_22", "hrmp-hbp-business");
                throw new KDBizException(MessageFormat.format(errorMsg, operatorNode.getLineIndex() + 1, operatorNode.getStartColumnIndex() + 1, OperatorEnum.EQUAL.getAlias()));
            } else {
                String errorMsg = ResManager.loadKDString("第{0}行，第{1}列，运算符“{2}”所在的表达式不完整。", "ExpressionParseHelper_7", "hrmp-hbp-business");
                throw new KDBizException(MessageFormat.format(errorMsg, operatorNode.getLineIndex() + 1, operatorNode.getStartColumnIndex() + 1, operatorNode.getNodeText()));
            }
        }
    }

    /**
     * 包含计算
     *
     * @param operatorEnum 操作类型
     * @param operatorNode 旧节点信息
     * @param result1      左表达式
     * @param result2      右表达式
     * @return 返回Code格式：left.contains(right)
     */
    @NotNull
    private ResultExpression getContainsResultExpression(OperatorEnum operatorEnum, OriginalNode operatorNode,
                                                         ResultExpression result1, ResultExpression result2) {
        // contains works on text only. Each side is checked separately so the message names the
        // side that failed, with one-based row and start column.
        if (result1.getDataType() != DataTypeEnum.TEXT) {
            String errorMsg = ResManager.loadKDString("第{0}行，第{1}列，关键字“{3}”左边表达式的返回值数据类型为{2}，"
                    + "而“{3}”左右两边的表达式返回值的数据类型必须是“{4}”。", "ExpressionParseHelper_8", "hrmp-hbp-business");
            throw new KDBizException(MessageFormat.format(errorMsg,
                    operatorNode.getLineIndex() + 1, operatorNode.getStartColumnIndex() + 1,
                    result1.getDataType().getTipLocaleString(), OperatorEnum.CONTAIN.getAlias(),
                    DataTypeEnum.TEXT.getTipLocaleString()));
        }
        if (result2.getDataType() != DataTypeEnum.TEXT) {
            String errorMsg = ResManager.loadKDString("第{0}行，第{1}列，关键字“{3}”右边表达式的返回值数据类型为{2}，"
                    + "而“{3}”左右两边的表达式返回值的数据类型必须是“{4}”。", "ExpressionParseHelper_9", "hrmp-hbp-business");
            throw new KDBizException(MessageFormat.format(errorMsg,
                    operatorNode.getLineIndex() + 1, operatorNode.getStartColumnIndex() + 1,
                    result2.getDataType().getTipLocaleString(), OperatorEnum.CONTAIN.getAlias(),
                    DataTypeEnum.TEXT.getTipLocaleString()));
        }
        // The node receives the operator name as its unique key but, unlike in the and/or builder,
        // is neither given a key type nor added to formula's original keys. Operands a and b give
        // a.contains(b), typed BOOLEAN.
        operatorNode.setUniqueKey(operatorEnum.getName());
        String code = String.format("%s.contains(%s)", result1.getCode(), result2.getCode());
        return new ResultExpression(ExpressionNodeTypeEnum.RESULT, code, code, DataTypeEnum.BOOLEAN, operatorNode);
    }

    /**
     * 赋值计算
     *
     * @param operatorEnum 操作类型
     * @param operatorNode 旧节点信息
     * @param result1      左表达式
     * @param result2      右表达式
     * @return 返回Code格式：left=right
     */
    private ResultExpression getAssResultExpression(OperatorEnum operatorEnum,
                                                    OriginalNode operatorNode,
                                                    ResultExpression result1, ResultExpression result2)
            {
        // 指定返回类型
        DataTypeEnum dataType = null;
        // 赋值语句右边转换后的代码，类型不一致时统一把值强转成左边的类型
        String tempCode = null;
        // 赋值语句左边子表达式
        Expression originalExp = result1.getOriginalExp();
        // Types that already match skip coercion. Otherwise the right side is converted to the
        // left side's type where a rule exists, and tempCode holds the converted right-hand code.
        if (result1.getDataType() != result2.getDataType()) {
            // 整型 = 小数、货币、对象(动态类型数字)
            boolean isError = true;
            if (result1.getDataType() == DataTypeEnum.INT
                    && (result2.getDataType() == DataTypeEnum.NUM || result2.getDataType() == DataTypeEnum.MONEY
                    || result2.getDataType() == DataTypeEnum.OBJECT)) {
                // An integer target keeps only the integer part of a decimal. new
                // BigDecimal(...).intValue() discards the fraction, so 2.7 assigns 2 and -2.7
                // assigns -2.
                tempCode = String.format(Locale.ROOT, "new Integer(new BigDecimal(String.valueOf(%s)).intValue())", result2.getCode());
                dataType = result1.getDataType();
                isError = false;
            } else if ((result1.getDataType() == DataTypeEnum.NUM || result1.getDataType() == DataTypeEnum.MONEY)
                    && (result2.getDataType() == DataTypeEnum.INT || result2.getDataType() == DataTypeEnum.MONEY
                    || result2.getDataType() == DataTypeEnum.NUM || result2.getDataType() == DataTypeEnum.OBJECT)) {
                // Decimal and money targets accept any numeric or OBJECT value through the
                // BigDecimal string constructor, wrapping the value's String.valueOf text.
                tempCode = String.format(Locale.ROOT, "new BigDecimal(String.valueOf(%s))", result2.getCode());
                dataType = result1.getDataType();
                isError = false;
            } else if (result2.getDataType() == DataTypeEnum.NULL) {
                // 右边为null时直接赋值null
                tempCode = result2.getCode();
                dataType = result2.getDataType();
                isError = false;
            } else if ((result1.getDataType() == DataTypeEnum.DATETIME || result1.getDataType() == DataTypeEnum.DATE) &&
                    (result2.getDataType() == DataTypeEnum.DATE || result2.getDataType() == DataTypeEnum.DATETIME || result2.getDataType() == DataTypeEnum.OBJECT)) {
                /* =========将右边的DateTime类型转化为日期时间Date=========*/
                tempCode = String.format(Locale.ROOT, "new DateTime(%s).toDate()", result2.getCode());
                // Date and datetime targets wrap any date, datetime or OBJECT value in new
                // DateTime(x).toDate(), so the target always receives a Date value whatever the
                // source.
                dataType = result1.getDataType();
                isError = false;
            } else if (result1.getDataType() == DataTypeEnum.OBJECT) {
                // An OBJECT target takes the right-hand code unchanged, whatever its type.
                tempCode = result2.getCode();
                dataType = result1.getDataType();
                isError = false;
            } else if (result2.getDataType() == DataTypeEnum.OBJECT) {
                // An OBJECT source is converted by target type. TEXT uses String.valueOf. BOOLEAN
                // uses Boolean.parseBoolean of its text, so only text equal to true, ignoring
                // case, gives true. BASE uses a DynamicObject cast, and anything else is passed
                // unchanged.
                dataType = result1.getDataType();
                if (result1.getDataType() == DataTypeEnum.TEXT) {
                    tempCode = String.format(Locale.ROOT, "String.valueOf(%s)", result2.getCode());
                } else if (result1.getDataType() == DataTypeEnum.BOOLEAN) {
                    tempCode = String.format(Locale.ROOT, "Boolean.parseBoolean(String.valueOf(%s))", result2.getCode());
                } else if (result1.getDataType() == DataTypeEnum.BASE) {
                    tempCode = String.format(Locale.ROOT, "((DynamicObject) %s)", result2.getCode());
                } else {
                    tempCode = result2.getCode();
                }
                isError = false;
            } else if (result1.getDataType() == DataTypeEnum.BASE && result2.getDataType() == DataTypeEnum.TEXT
                    && originalExp instanceof AssExpression && result2.getOriginalExp() instanceof StrExpression) { //基础资料的校验
                // Assigning a quoted text literal to a base-data item is rejected with a message
                // naming the item and its entity's display name from EntityMetadataCache. If the
                // item has no entity number, control falls through to the generic mismatch message
                // below.
                CalItem calItem = ((AssExpression) originalExp).getCalItem();
                if (HRStringUtils.isNotEmpty(calItem.getEntityNumber())) {
                    MainEntityType entityType = EntityMetadataCache.getDataEntityType(calItem.getEntityNumber());
                    String errorMsg = ResManager.loadKDString("第{0}行，第{1}列，计算项目“{2}”的“=”赋值操作必须赋值“{3}”类型的基础资料数据。",
                            "ExpressionParseHelper_23", "hrmp-hbp-business");
                    throw new KDBizException(MessageFormat.format(errorMsg, operatorNode.getLineIndex() + 1, operatorNode.getStartColumnIndex() + 1, calItem.getName(), entityType.getDisplayName().getLocaleValue()));
                }
            }
            if (isError) {
                String errorMsg = ResManager.loadKDString("第{0}行，第{1}列，运算符“=”两边表达式返回值的数据类型必须一致。", "ExpressionParseHelper_10", "hrmp-hbp-business");
                throw new KDBizException(MessageFormat.format(errorMsg, operatorNode.getLineIndex() + 1, operatorNode.getStartColumnIndex() + 1));
            }
        } else {
            // With equal types, only TEXT is rewritten, by wrapping the right side in
            // String.valueOf; all other equal types assign the code directly.
            if (result1.getDataType() == result2.getDataType() && result1.getDataType() == DataTypeEnum.TEXT) {
                // 目前仅文本需要特殊转换
                tempCode = String.format("String.valueOf(%s)", result2.getCode());
                dataType = DataTypeEnum.TEXT;
            } else {
                tempCode = result2.getCode();
                dataType = result1.getDataType();
            }
        }
        // The code is target, =, converted value: item a with literal 5 gives
        // a=Integer.valueOf("5"). This builder is called only for ASSIGNMENT, so "=" is always
        // chosen.
        String code = String.format("%s%s%s", result1.getCode(),
                operatorEnum == OperatorEnum.ASSIGNMENT ? "=" : operatorEnum.getCode(), tempCode);

        // Only a left side compiled from an ItemExpression is recorded as a changed item; a target
        // compiled from an AssExpression is not.
        if (originalExp instanceof ItemExpression) {
            formula.addCalItemValueChange(((ItemExpression) originalExp).getCalItem());
        }

        // The result has type ASS and carries the left operand's original expression and node, not
        // the operator node.
        return new ResultExpression(ExpressionNodeTypeEnum.ASS, code, code, dataType, originalExp, originalExp.getNode());
    }

    /**
     * 获取计算表达式
     *
     * @param operatorEnum 操作类型
     * @param operatorNode 旧节点信息
     * @param result1      左表达式
     * @param result2      右表达式
     * @return 返回Code格式：xadd(1,2)
     */
    private ResultExpression getCalResultExpression(OperatorEnum operatorEnum, OriginalNode operatorNode, ResultExpression result1, ResultExpression result2) throws KDBizException {
        DataTypeEnum dataType;
        // Two integers stay INT for + and - and become NUM for * and /. For *, the operands keep
        // their Integer code even though the result is typed NUM.
        if (result1.getDataType() == DataTypeEnum.INT && result2.getDataType() == DataTypeEnum.INT) {
            if (operatorEnum == OperatorEnum.PLUS || operatorEnum == OperatorEnum.SUBTRACT) {
                dataType = DataTypeEnum.INT;
            } else {
                dataType = DataTypeEnum.NUM;
            }
            //如果是除法运算符
            if (OperatorEnum.DIVIDE == operatorEnum) {
                //修改类型支持小数点除法
                result1.setCode(String.format("new BigDecimal(String.valueOf(%s))", result1.getCode()));
                // Division wraps both integer sides in BigDecimal, so 7 / 2 passes two BigDecimal
                // values to the operator's function.
                result2.setCode(String.format("new BigDecimal(String.valueOf(%s))", result2.getCode()));
            }
        } else {
            //如果是-运算符，左表达式和右表达式的数据类型都是时间
            if (operatorEnum == OperatorEnum.SUBTRACT && (result1.getDataType() == DataTypeEnum.DATE || result1.getDataType() == DataTypeEnum.DATETIME)
                    && (result2.getDataType() == DataTypeEnum.DATE || result2.getDataType() == DataTypeEnum.DATETIME)) {
                // Date minus date, in any mix of DATE and DATETIME, returns early as
                // minusData(left,right) typed INT, skipping the numeric conversion below.
                DataTypeEnum dataType1 = DataTypeEnum.INT;
                String code = String.format("minusData(%1$s,%2$s)", result1.getCode(), result2.getCode());
                return new ResultExpression(ExpressionNodeTypeEnum.RESULT, code, code, dataType1, operatorNode);
            }
            // 将所有参数转换成Num类型
            if (result1.getDataType() == DataTypeEnum.NUM || result1.getDataType() == DataTypeEnum.MONEY) {
                // do nothing
            } else if (result1.getDataType() == DataTypeEnum.INT) {
                //修改类型支持小数点除法
                result1.setCode(String.format("new BigDecimal(String.valueOf(%s))", result1.getCode()));
            } else {
                // NUM and MONEY on the left pass unchanged and INT is wrapped in BigDecimal.
                // Anything else, such as a date on the left of an addition, throws with one-based
                // row and start column.
                String errorMsg = ResManager.loadKDString("第{0}行，第{1}列，运算符“{2}”左边表达式返回值的数据类型是{3}，而加、乘、除等运算符左右两边表达式返回值的数据类型必须是数值；减法运算符左右两边表达式返回值的数据类型必须是数值或者日期。",
                        "ExpressionParseHelper_11", "hrmp-hbp-business");
                throw new KDBizException(MessageFormat.format(errorMsg, operatorNode.getLineIndex() + 1, operatorNode.getStartColumnIndex() + 1, operatorNode.getNodeText(), result1.getDataType().getTipLocaleString()));
            }
            if (result2.getDataType() == DataTypeEnum.NUM || result2.getDataType() == DataTypeEnum.MONEY) {
                // do nothing
            } else if (result2.getDataType() == DataTypeEnum.INT) {
                //修改类型支持小数点除法
                result2.setCode(String.format("new BigDecimal(String.valueOf(%s))", result2.getCode()));
            } else {
                //如果左表达式包含minusData，右边表达式为日期类型
                if (result1.getCode().contains("minusData") && (result2.getDataType() == DataTypeEnum.DATE ||
                        result2.getDataType() == DataTypeEnum.DATETIME)) {
                    // A minusData result on the left with a date on the right comes from a chain
                    // such as d1 - d2 - d3. The first subtraction produced an INT, and subtracting
                    // a date from it is rejected with a dedicated message.
                    String errorMsg = ResManager.loadKDString("日期类型参数减法运算仅支持两个日期相减。", "ExpressionParseHelper_24", "hrmp-hbp-business");
                    throw new KDBizException(errorMsg);
                }
                String errorMsg = ResManager.loadKDString("第{0}行，第{1}列，运算符“{2}”右边表达式返回值的数据类型是{3}，而加、乘、除等运算符左右两边表达式返回值的数据类型必须是数值；减法运算符左右两边表达式返回值的数据类型必须是数值或者日期。",
                        "ExpressionParseHelper_12", "hrmp-hbp-business");
                throw new KDBizException(MessageFormat.format(errorMsg, operatorNode.getLineIndex() + 1, operatorNode.getStartColumnIndex() + 1, operatorNode.getNodeText(), result2.getDataType().getTipLocaleString()));
            }
            // Any mix of numeric operands gives NUM. Integer 1 plus a decimal becomes the
            // operator's code name applied to new BigDecimal(String.valueOf(Integer.valueOf("1")))
            // and the decimal's own BigDecimal code.
            dataType = DataTypeEnum.NUM;
        }
        String code = String.format("%1$s(%2$s,%3$s)", operatorEnum.getCode(), result1.getCode(), result2.getCode());
        return new ResultExpression(ExpressionNodeTypeEnum.RESULT, code, code, dataType, operatorNode);
    }

    /**
     * 获取等于或者不等于的表达式
     *
     * @param operatorEnum 运算符
     * @param operatorNode 旧节点信息
     * @param result1      左表达式
     * @param result2      右表达式
     * @return 返回Code格式：eq(left,right)
     */
    private ResultExpression getEqualOrUnEqualResultExpression(OperatorEnum operatorEnum, OriginalNode operatorNode, ResultExpression result1, ResultExpression result2) throws KDBizException {
        String code;
        // Same-type TEXT, INT, BOOLEAN and BASE pairs, any pair involving NULL, and any mix of
        // DATE and DATETIME compare directly without conversion; an INT pair keeps its Integer
        // codes.
        if (result1.getDataType() == DataTypeEnum.NULL || result2.getDataType() == DataTypeEnum.NULL
                || (result1.getDataType() == DataTypeEnum.TEXT && result2.getDataType() == DataTypeEnum.TEXT)
                || (result1.getDataType() == DataTypeEnum.INT && result2.getDataType() == DataTypeEnum.INT)
                || (result1.getDataType() == DataTypeEnum.BOOLEAN && result2.getDataType() == DataTypeEnum.BOOLEAN)
                || isDateCompare(result1.getDataType(), result2.getDataType())
                || (result1.getDataType() == DataTypeEnum.BASE && result2.getDataType() == DataTypeEnum.BASE)) {
            //日期比较不含时分秒时，第三个参数传入false
            if (isDateCompare(result1.getDataType(), result2.getDataType()) && checkDateCompareNotIncludeHourMinSec(result1, result2)) {
                // For dates, a trailing false argument is added when
                // checkDateCompareNotIncludeHourMinSec finds that neither side needs a time part.
                // Two date-only items give op(a,b,false), while a datetime literal on either side
                // drops the flag.
                code = String.format("%s(%s,%s,false)", operatorEnum.getCode(), result1.getCode(), result2.getCode());
            } else {
                code = String.format("%s(%s,%s)", operatorEnum.getCode(), result1.getCode(), result2.getCode());
            }
        } else if (DataTypeEnum.checkAndChangeIsNumType(result1.getDataType(), result2.getDataType())) {
            // Other numeric mixes accepted by DataTypeEnum.checkAndChangeIsNumType have every INT,
            // NUM or MONEY side wrapped in BigDecimal, so both arguments share one Java type.
            changeResultExpressionCodeToBigDecimal(result1, result2);
            code = String.format("%s(%s,%s)", operatorEnum.getCode(), result1.getCode(), result2.getCode());
        } else {
            // Any remaining pair, such as TEXT against INT, throws with both type names in the
            // message.
            String errorMsg = ResManager.loadKDString("第{0}行，第{1}列，运算符“{2}”左右两边的表达式返回值的数据类型不一致，左边表达式返回值的数据类型为{3}，右边表达式返回值的数据类型为{4}。",
                    "ExpressionParseHelper_13", "hrmp-hbp-business");
            throw new KDBizException(MessageFormat.format(errorMsg, operatorNode.getLineIndex() + 1, operatorNode.getStartColumnIndex() + 1, operatorNode.getNodeText(), result1.getDataType().getTipLocaleString(), result2.getDataType().getTipLocaleString()));
        }
        // Equality and inequality always produce BOOLEAN, which lets and/or accept them as
        // operands.
        return new ResultExpression(ExpressionNodeTypeEnum.RESULT, code, code, DataTypeEnum.BOOLEAN, operatorNode);
    }

    /**
     * 获取比较表达式
     *
     * @param operatorEnum 运算符
     * @param operatorNode 旧节点信息
     * @param result1      左表达式
     * @param result2      右表达式
     * @return 返回Code格式：xgt(left,right)
     */
    private ResultExpression getCompareResultExpression(OperatorEnum operatorEnum,
                                                        OriginalNode operatorNode,
                                                        ResultExpression result1,
                                                        ResultExpression result2)
            throws KDBizException {
        String code;
        // Ordering comparisons accept an INT pair, a date pair, or the numeric mixes below. TEXT,
        // BOOLEAN and BASE are rejected, and unlike equality, NULL gets no special case here.
        if ((result1.getDataType() == DataTypeEnum.INT && result2.getDataType() == DataTypeEnum.INT)
                || isDateCompare(result1.getDataType(), result2.getDataType())) {
            //对日期需要做特殊处理
            if (isDateCompare(result1.getDataType(), result2.getDataType()) && checkDateCompareNotIncludeHourMinSec(result1, result2)) {
                code = String.format("%s(%s,%s,false)", operatorEnum.getCode(), result1.getCode(), result2.getCode());
            } else {
                code = String.format("%s(%s,%s)", operatorEnum.getCode(), result1.getCode(), result2.getCode());
            }
        } else if (DataTypeEnum.checkAndChangeIsNumType(result1.getDataType(), result2.getDataType())) {
            // Every numeric side, including an INT, is wrapped in BigDecimal so the comparison
            // function receives matching types.
            changeResultExpressionCodeToBigDecimal(result1, result2);
            code = String.format("%s(%s,%s)", operatorEnum.getCode(), result1.getCode(), result2.getCode());
        } else if (result1.getDataType() != DataTypeEnum.INT && result1.getDataType() != DataTypeEnum.NUM
                && result1.getDataType() != DataTypeEnum.DATE && result1.getDataType() != DataTypeEnum.DATETIME
                && result1.getDataType() != DataTypeEnum.MONEY) {
            // When no accepted pair matches, a left side that is neither numeric nor a date is
            // blamed. Otherwise the left was acceptable and the else branch blames the right side.
            String errorMsg = ResManager.loadKDString("第{0}行，第{1}列，运算符号“{2}”左边表达式返回值的数据类型为{3}，不正确，大于、小于、大于等于和小于等于等运算符号左右两边的表达式返回值的数据类型必须都是数值或日期。",
                    "ExpressionParseHelper_14", "hrmp-hbp-business");
            throw new KDBizException(MessageFormat.format(errorMsg, operatorNode.getLineIndex() + 1, operatorNode.getStartColumnIndex() + 1
                    , operatorNode.getNodeText(), result1.getDataType().getTipLocaleString()));
        } else {
            String errorMsg = ResManager.loadKDString("第{0}行，第{1}列，运算符号“{2}”右边表达式返回值的数据类型为{3}，不正确，大于、小于、大于等于和小于等于等运算符号左右两边的表达式返回值的数据类型必须都是数值或日期。",
                    "ExpressionParseHelper_15", "hrmp-hbp-business");
            throw new KDBizException(MessageFormat.format(errorMsg, operatorNode.getLineIndex() + 1, operatorNode.getStartColumnIndex() + 1
                    , operatorNode.getNodeText(), result2.getDataType().getTipLocaleString()));
        }
        // The result is BOOLEAN, usable as an and/or operand or an if condition.
        return new ResultExpression(ExpressionNodeTypeEnum.RESULT, code, code, DataTypeEnum.BOOLEAN, operatorNode);
    }

    /**
     * 获取条件表达式
     *
     * @param operatorEnum 运算符
     * @param operatorNode 旧节点信息
     * @param result1      左表达式
     * @param result2      右表达式
     * @return 返回Code格式：left&&right
     */
    private ResultExpression getConditionResultExpression(OperatorEnum operatorEnum, OriginalNode operatorNode,
                                                          ResultExpression result1, ResultExpression result2) throws KDBizException {
        // Both operands must already be BOOLEAN. An integer is rejected here even though function
        // parameters accept INT for BOOLEAN.
        if (result1.getDataType() != DataTypeEnum.BOOLEAN) {
            String errorMsg = ResManager.loadKDString("第{0}行，第{1}列，条件语句“{2}”左边表达式返回值的数据类型不是逻辑类型。",
                    "ExpressionParseHelper_16", "hrmp-hbp-business");
            throw new KDBizException(MessageFormat.format(errorMsg, operatorNode.getLineIndex() + 1, operatorNode.getStartColumnIndex() + 1, operatorNode.getNodeText()));
        }
        if (result2.getDataType() != DataTypeEnum.BOOLEAN) {
            String errorMsg = ResManager.loadKDString("第{0}行，第{1}列，条件语句“{2}”右边表达式返回值的数据类型不是逻辑类型。",
                    "ExpressionParseHelper_17", "hrmp-hbp-business");
            throw new KDBizException(MessageFormat.format(errorMsg, operatorNode.getLineIndex() + 1, operatorNode.getStartColumnIndex() + 1, operatorNode.getNodeText()));
        }
        // The operands are joined with the operator's code text and no added parentheses; only
        // parentheses written in the source appear in the output, added by the SpecialExpression
        // step. The operator node is registered on formula as OPERATOR.
        String code = String.format("%s%s%s", result1.getCode(), operatorEnum.getCode(), result2.getCode());
        operatorNode.setKeyType(ExpressionNodeTypeEnum.OPERATOR);
        operatorNode.setUniqueKey(operatorEnum.getName());
        formula.addOriginalKey(operatorNode);
        return new ResultExpression(ExpressionNodeTypeEnum.RESULT, code, code, DataTypeEnum.BOOLEAN, operatorNode);
    }

    /**
     * 获取表达式栈，按照后缀表达式的顺序
     *
     * @param list 表达式集合
     * @return 结果栈
     */
    private Stack<Expression> getCalStack(List<Expression> list) throws KDBizException {
        // A shunting-yard pass. Operands and suffixes go straight to calStack, and operators pass
        // through operatorStack in the order set by setCalAndOperatorStack. Functions, data
        // gradings and exports are compiled at once and enter calStack as finished results.
        Expression expression;
        Stack<Expression> calStack = new Stack<>();
        Stack<Expression> operatorStack = new Stack<>();
        Expression previousExp = null; // 上一个表达式，用于校验中间没有运算符
        int size = list.size();
        for (int index = 0; index < size; index++) {
            expression = list.get(index);
            if (expression instanceof StrExpression
                    || expression instanceof IntExpression
                    || expression instanceof NumExpression
                    || expression instanceof BooleanExpression
                    || expression instanceof AssExpression
                    || expression instanceof ArrayIndexExpression
                    || expression instanceof InvokeMethodExpression
                    || expression instanceof DateTimeExpression
                    || expression instanceof SelectItemExpression
                    || expression instanceof NullExpression) {
                // Every element passes through checkTwoParenthesesHaveOperator, which throws when
                // parentheses touch an operand or each other with no operator in between.
                previousExp = checkTwoParenthesesHaveOperator(previousExp, expression);
                // Array index and method call suffixes are pushed like operands; the evaluator
                // later attaches them to the result just before them.
                calStack.push(expression);
            } else if (expression instanceof OperatorExpression) {
                previousExp = checkTwoParenthesesHaveOperator(previousExp, expression);
                setCalAndOperatorStack(list, calStack, operatorStack, index, expression);
            } else if (expression instanceof FunExpression) {
                previousExp = checkTwoParenthesesHaveOperator(previousExp, expression);
                FunExpression funExp = (FunExpression) expression;
                // Compiling a function here also compiles its arguments recursively, so an
                // argument error surfaces before anything after the call is examined.
                ResultExpression resultExp = compile(funExp);
                calStack.push(resultExp);
            } else if (expression instanceof DataGradeExpression) {
                previousExp = checkTwoParenthesesHaveOperator(previousExp, expression);
                DataGradeExpression dataGradeExp = (DataGradeExpression) expression;
                ResultExpression resultExp = compile(dataGradeExp);
                calStack.push(resultExp);
            } else if (expression instanceof ExportExpression) {
                previousExp = checkTwoParenthesesHaveOperator(previousExp, expression);
                ExportExpression exportExpression = (ExportExpression) expression;
                ResultExpression resultExp = compile(exportExpression);
                calStack.push(resultExp);
            }
        }
        // Remaining operators are moved in reverse push order, so the most recently stacked one is
        // evaluated first. An unmatched left parenthesis is moved too, and the evaluator reports
        // it.
        while (!operatorStack.isEmpty()) {
            Expression pop = operatorStack.pop();
            calStack.push(pop);
        }
        return calStack;
    }

    /**
     * 设置计算表达式和运算符表达式栈
     *
     * @param list          集合
     * @param calStack      计算栈
     * @param operatorStack 运算符集合
     * @param index         当前集合下标
     */
    private void setCalAndOperatorStack(List<Expression> list, Stack<Expression> calStack,
                                        Stack<Expression> operatorStack, int index, Expression expression) {
        OperatorExpression operExpression = (OperatorExpression) expression;
        OriginalNode nodeTemp = operExpression.getNode();
        // A left parenthesis is always stacked. It stays until a right parenthesis or the final
        // drain removes it.
        if (isLParentheses(expression)) {
            operatorStack.push(expression);
        } else if (isRParentheses(expression)) {
            // A right parenthesis moves operators onto calStack until it reaches a left
            // parenthesis or an assignment. Reaching neither, including on an empty operator
            // stack, means the right parenthesis has no partner.
            if (operatorStack.isEmpty()) {
                String errorMsg = ResManager.loadKDString("第{0}行，第{1}列，存在多余的右括号“{2}”。", "ExpressionParseHelper_18", "hrmp-hbp-business");
                throw new KDBizException(MessageFormat.format(errorMsg, nodeTemp.getLineIndex() + 1, nodeTemp.getStartColumnIndex() + 1, nodeTemp.getNodeText()));
            }
            // The first pop happens before the loop so that a left parenthesis directly on top
            // ends the search at once.
            Expression pop = operatorStack.pop();
            while (!operatorStack.isEmpty() && !isLParentheses(pop) && !isAssOperator(pop)) {
                calStack.push(pop);
                pop = operatorStack.pop();
            }
            if (!(isLParentheses(pop) || isAssOperator(pop))) {
                String errorMsg = ResManager.loadKDString("第{0}行，第{1}列，存在多余的右括号“{2}”。", "ExpressionParseHelper_18", "hrmp-hbp-business");
                throw new KDBizException(MessageFormat.format(errorMsg, nodeTemp.getLineIndex() + 1, nodeTemp.getStartColumnIndex() + 1, nodeTemp.getNodeText()));
            }
            // The SpecialExpression marker tells the evaluator to wrap the enclosed result in
            // parentheses. When the search stopped at a left parenthesis, that parenthesis is
            // dropped. When it stopped at an assignment, the assignment is pushed right after the
            // marker, and any left parenthesis below it stays on operatorStack.
            calStack.push(new SpecialExpression());
            if (isAssOperator(pop)) {
                calStack.push(pop);
            }
        } else {
            OperatorEnum operatorEnum = FormulaUtils.getOperatorEnum(operExpression);
            // 主要处理-号但是在表达式前面和-号前面或者+号前面操作符为左括号时，为了保证后续5-1的-处理逻辑，
            // 所以处理成0-1或者0+1的逻辑，从而保证单目运算和双目运算成功处理
            if (operExpression.getNode().getNodeText().equals(OperatorEnum.SUBTRACT.getAlias())
                    || operExpression.getNode().getNodeText().equals(OperatorEnum.PLUS.getAlias())) {
                // A + or - that starts the list, or follows a left parenthesis, a comparison or an
                // assignment, is treated as a sign. A synthetic integer 0 is pushed first so the
                // operator can stay binary: the list (, -, 3, ) becomes 0, 3, -, marker.
                if (index == 0 || ((list.get(index - 1) instanceof OperatorExpression) && (isLParentheses(list.get(index - 1)) || isSpecialOperator((OperatorExpression) list.get(index - 1))))) {
                    OriginalNode thisNode = operExpression.getNode();
                    // The zero node copies the sign's row and start column, so an error involving
                    // the synthetic operand points at the sign.
                    OriginalNode zeroNode = new OriginalNode();
                    zeroNode.setLineIndex(thisNode.getLineIndex());
                    zeroNode.setStartColumnIndex(thisNode.getStartColumnIndex());
                    zeroNode.setStartColumnIndex(thisNode.getStartColumnIndex());
                    zeroNode.setNodeText("0");
                    zeroNode.setKeyType(ExpressionNodeTypeEnum.INT);
                    calStack.push(new IntExpression(zeroNode));
                }
            }
            Expression top = getTop(operatorStack);
            // An empty operator stack, or a left parenthesis on top, means the incoming operator
            // is simply stacked whatever its kind.
            if (isLParentheses(top) || top == null) {
                operatorStack.push(expression);
                // 当表达式中存在大于、小于、等于等比较操作符，则比较操作符前面的运算符都要往运算栈中压，直至遇到左括号或and、or
                // 例如 if(A=2>1 and 2>4 or 5)
            } else if (isBooleanOperator(operatorEnum)) {
                // A comparison first moves every stacked operator down to the nearest left
                // parenthesis or and/or onto calStack, and the operator where it stopped is put
                // back. Arithmetic to its left therefore completes first: for a + b > c, the + is
                // emitted before > is stacked.
                if (!operatorStack.isEmpty()) {
                    Expression operator = operatorStack.pop();
                    while (!operatorStack.isEmpty() && !isLParentheses(operator) && !isAndOrOperator((OperatorExpression) operator)) {
                        calStack.push(operator);
                        operator = operatorStack.pop();
                    }
                    if (isLParentheses(operator) || isAndOrOperator((OperatorExpression) operator)) {
                        operatorStack.push(operator);
                    } else {
                        calStack.push(operator);
                    }
                }
                operatorStack.push(expression);
            } else if (isAndOrOperator(operExpression)) {
                // and/or moves everything down to the nearest left parenthesis, including earlier
                // comparisons and earlier and/or. and and or thus rank equally and group left to
                // right, so a and b or c is evaluated as (a and b) or c.
                if (!operatorStack.isEmpty()) {
                    Expression operator = operatorStack.pop();
                    while (!operatorStack.isEmpty() && !isLParentheses(operator)) {
                        calStack.push(operator);
                        operator = operatorStack.pop();
                    }
                    if (isLParentheses(operator)) {
                        operatorStack.push(operator);
                    } else {
                        calStack.push(operator);

                    }
                }

                operatorStack.push(expression);
            } else {
                // Other operators consult FormulaUtils.compareOperatorPriority of the stacked
                // operator against the incoming one. A non-negative result emits the stacked
                // operator, and emitting continues while the next stacked operator, short of a
                // left parenthesis, also compares non-negative. If two subtractions compare as
                // zero, 8 - 3 - 1 becomes 8 3 - 1 -.
                int num = FormulaUtils.compareOperatorPriority((OperatorExpression) top, (OperatorExpression) expression);
                if (num >= 0) {
                    calStack.push(operatorStack.pop());
                    while (true) {
                        if (!operatorStack.isEmpty()) {
                            Expression op = operatorStack.peek();
                            if (!isLParentheses(op)) {
                                int priority = FormulaUtils.compareOperatorPriority((OperatorExpression) op, (OperatorExpression) expression);
                                if (priority >= 0) {
                                    calStack.push(operatorStack.pop());
                                    continue;
                                }
                            }
                        }
                        break;
                    }
                    operatorStack.push(expression);
                } else {
                    // A lower-ranked stacked operator stays below the incoming one, so the
                    // incoming operator is emitted first.
                    operatorStack.push(expression);
                }
            }
        }
    }

    /**
     * 判断是否大于、小于、等于等比较运算符
     *
     * @param operatorEnum 运算符
     * @return 是否比较运算符
     */
    private boolean isBooleanOperator(OperatorEnum operatorEnum) {
        // Covers EQUAL, UNEQUAL, GT, LT, GTOREQUAL and LTOREQUAL. Assignment and contains are not
        // included, so they go through the priority comparison instead.
        return operatorEnum == OperatorEnum.EQUAL || operatorEnum == OperatorEnum.UNEQUAL
                || operatorEnum == OperatorEnum.GT || operatorEnum == OperatorEnum.LT
                || operatorEnum == OperatorEnum.GTOREQUAL || operatorEnum == OperatorEnum.LTOREQUAL;
    }

    /**
     * 判断是否and/or运算符
     *
     * @return 是否and/or运算符
     */
    private boolean isAndOrOperator(OperatorExpression operatorExpression) {
        boolean flag = false;
        // The enum is resolved through FormulaUtils rather than by comparing node text, as the
        // parenthesis checks do.
        OperatorEnum operatorEnum = FormulaUtils.getOperatorEnum(operatorExpression);
        if (operatorEnum == OperatorEnum.AND ||
                operatorEnum == OperatorEnum.OR) {
            flag = true;
        }
        return flag;
    }

    /**
     * 检查两个括号之间是否存在运算符
     * 例如 （1）()；（1）（2）是错误的括号
     *
     * @param previousExp 上一个表达式
     * @param currentExp  当前表达式
     */
    private Expression checkTwoParenthesesHaveOperator(Expression previousExp, Expression currentExp) throws KDBizException {
        // Returns the current element so the caller can pass it back as previousExp next time; the
        // first element is accepted unconditionally. Rejected patterns are ) directly followed by
        // (, as in (1)(2); ) followed by a non-operator, as in (1)2; a non-operator followed by (,
        // as in 2(1); and an empty pair ().
        Expression checkExp;
        if (previousExp == null) {
            checkExp = currentExp;
        } else if (isRParentheses(previousExp) && isLParentheses(currentExp)) {
            OperatorExpression previous = (OperatorExpression) previousExp;
            OperatorExpression current = (OperatorExpression) currentExp;
            OriginalNode previousNode = previous.getNode();
            OriginalNode currentNode = current.getNode();
            String msg = ResManager.loadKDString("第{0}行，第{1}列，右括号“{2}”与第{3}行第{4}列的左括号“{5}”之间没有操作符，需要通过运算符连接。",
                    "ExpressionParseHelper_19", "hrmp-hbp-business");
            throw new KDBizException(MessageFormat.format(msg, previousNode.getLineIndex() + 1, previousNode.getStartColumnIndex() + 1,
                    previousNode.getNodeText(), currentNode.getLineIndex() + 1, currentNode.getStartColumnIndex() + 1, currentNode.getNodeText()));
        } else if (isRParentheses(previousExp) && !(currentExp instanceof OperatorExpression)) {
            String msg = ResManager.loadKDString("第{0}行，第{1}列，“{2}”与第{3}行第{4}列的“{5}”之间没有操作符，需要通过运算符连接。",
                    "ExpressionParseHelper_20", "hrmp-hbp-business");
            OriginalNode currentNode = getExpressionNode(currentExp);
            OperatorExpression opExp = (OperatorExpression) previousExp;
            OriginalNode previousNode = opExp.getNode();
            throw new KDBizException(MessageFormat.format(msg, previousNode.getLineIndex() + 1, previousNode.getStartColumnIndex() + 1,
                    previousNode.getNodeText(), currentNode.getLineIndex() + 1, currentNode.getStartColumnIndex() + 1, currentNode.getNodeText()));
        } else if (isLParentheses(currentExp) && !(previousExp instanceof OperatorExpression)) {
            String msg = ResManager.loadKDString("第{0}行，第{1}列，“{2}”与第{3}行第{4}列的“{5}”之间没有操作符，需要通过运算符连接。",
                    "ExpressionParseHelper_20", "hrmp-hbp-business");
            // getExpressionNode returns an empty OriginalNode for operand kinds it does not list,
            // such as a selection or a compiled result, so the message then shows that node's
            // default position and text.
            OriginalNode previousNode = getExpressionNode(previousExp);
            OperatorExpression opExp = (OperatorExpression) currentExp;
            OriginalNode currentNode = opExp.getNode();
            throw new KDBizException(MessageFormat.format(msg, previousNode.getLineIndex() + 1, previousNode.getStartColumnIndex() + 1,
                    previousNode.getNodeText(), currentNode.getLineIndex() + 1, currentNode.getStartColumnIndex() + 1, currentNode.getNodeText()));
        } else if (isLParentheses(previousExp) && isRParentheses(currentExp)) {
            OperatorExpression opExp = (OperatorExpression) previousExp;
            OriginalNode node = opExp.getNode();
            String msg = ResManager.loadKDString("第{0}行，第{1}列，括号内必须维护值。",
                    "ExpressionParseHelper_21", "hrmp-hbp-business");
            throw new KDBizException(MessageFormat.format(msg, node.getLineIndex() + 1, node.getStartColumnIndex() + 1));
        } else {
            checkExp = currentExp;
        }
        return checkExp;
    }

    /**
     * Maps the listed operand kinds to their nodes. Every other kind gets a fresh OriginalNode, so
     * error formatting never receives null.
     */
    private OriginalNode getExpressionNode(Expression exp) {
        OriginalNode originalNode;
        if (exp instanceof StrExpression) {
            StrExpression str = (StrExpression) exp;
            originalNode = str.getNode();
        } else if (exp instanceof IntExpression) {
            IntExpression intExp = (IntExpression) exp;
            originalNode = intExp.getNode();
        } else if (exp instanceof NumExpression) {
            NumExpression numExp = (NumExpression) exp;
            originalNode = numExp.getNode();
        } else if (exp instanceof ItemExpression) {
            ItemExpression itemExp = (ItemExpression) exp;
            originalNode = itemExp.getNode();
        } else if (exp instanceof FunExpression) {
            FunExpression funcExp = (FunExpression) exp;
            originalNode = funcExp.getNode();
        } else if (exp instanceof BooleanExpression) {
            BooleanExpression booleanExp = (BooleanExpression) exp;
            originalNode = booleanExp.getNode();
        } else {
            originalNode = new OriginalNode();
        }
        return originalNode;
    }

    /**
     * 判断是否是左括号
     *
     * @param expression 表达式
     * @return 是否是左括号
     */
    private boolean isLParentheses(Expression expression) {
        // Parentheses and assignment are recognised by comparing node text with the OperatorEnum
        // alias, so only OperatorExpression instances can match.
        if (expression instanceof OperatorExpression) {
            return ((OperatorExpression) expression).getNode().getNodeText().equals(OperatorEnum.LPARENTHESES.getAlias());
        } else {
            return false;
        }
    }

    /**
     * 判断是否是赋值操作符
     *
     * @param expression 表达式
     * @return 是否是赋值操作符
     */
    private boolean isAssOperator(Expression expression) {
        if (expression instanceof OperatorExpression) {
            return expression.getNode().getNodeText().equals(OperatorEnum.ASSIGNMENT.getAlias());
        } else {
            return false;
        }
    }

    /**
     * 判断是否是右括号
     *
     * @param expression 表达式
     * @return 是否是右括号
     */
    private boolean isRParentheses(Expression expression) {
        if (expression instanceof OperatorExpression) {
            return ((OperatorExpression) expression).getNode().getNodeText().equals(OperatorEnum.RPARENTHESES.getAlias());
        } else {
            return false;
        }
    }


    /**
     * 如果是这几个特殊的运算符
     *
     * @param expression 表达式
     * @return 是否是
     */
    private boolean isSpecialOperator(OperatorExpression expression) {
        // These are the operators after which + or - is treated as a sign. Arithmetic operators,
        // and/or and contains are not listed, so a - directly after them gets no synthetic zero.
        OriginalNode node = expression.getNode();
        return HRStringUtils.equals(node.getNodeText(), OperatorEnum.EQUAL.getAlias())
                || HRStringUtils.equals(node.getNodeText(), OperatorEnum.ASSIGNMENT.getAlias())
                || HRStringUtils.equals(node.getNodeText(), OperatorEnum.UNEQUAL.getAlias())
                || HRStringUtils.equals(node.getNodeText(), OperatorEnum.GT.getAlias())
                || HRStringUtils.equals(node.getNodeText(), OperatorEnum.LT.getAlias())
                || HRStringUtils.equals(node.getNodeText(), OperatorEnum.GTOREQUAL.getAlias())
                || HRStringUtils.equals(node.getNodeText(), OperatorEnum.LTOREQUAL.getAlias());
    }

    /**
     * 获取栈顶表达式
     *
     * @param stack 表达式集合
     * @return 栈顶表达式
     */
    private Expression getTop(Stack<Expression> stack) {
        // Peeks without throwing: an empty stack yields null, which setCalAndOperatorStack treats
        // like a left parenthesis on top.
        if (stack.isEmpty()) {
            return null;
        } else {
            int top = stack.size() - 1;
            return stack.get(top);
        }
    }

    /**
     * 将code转化成BigDecimal类型
     *
     * @param resultExpressions 结果表达式
     */
    private void changeResultExpressionCodeToBigDecimal(ResultExpression... resultExpressions) {
        // Changes the codes of the passed results in place, wrapping INT, MONEY and NUM codes as
        // new BigDecimal(String.valueOf(code)); codes that are already decimal are wrapped as
        // well. Other types are left alone. The null check only guards a null array, not null
        // elements.
        if (Objects.nonNull(resultExpressions)) {
            for (ResultExpression resultExpression : resultExpressions) {
                if (DataTypeEnum.INT == resultExpression.getDataType()
                        || DataTypeEnum.MONEY == resultExpression.getDataType()
                        || DataTypeEnum.NUM == resultExpression.getDataType()) {
                    resultExpression.setCode(String.format("new BigDecimal(String.valueOf(%s))", resultExpression.getCode()));
                }
            }
        }
    }

    /**
     * 判断日期是否不包含时分秒，如果包含为false，不包含为true
     *
     * @param results 结果表达式
     * @return 是否不包含时分秒
     */
    private boolean checkDateCompareNotIncludeHourMinSec(ResultExpression... results) {
        // Returns true only when no operand needs a time part; a single time-bearing side is
        // enough to compare with time.
        for (ResultExpression result : results) {
            if (checkDateHourMinSec(result)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 是否检查时分秒
     *
     * @param result 结果表达式
     * @return 是否检查时分秒
     */
    private boolean checkDateHourMinSec(ResultExpression result) {
        // A DateExpression never needs a time part and a DateTimeExpression always does. An item
        // needs one when its CalItem is flagged isCheckHourMinSec or typed DATETIME. Any other
        // source, such as a function result, counts as date-only.
        Expression originalExp = result.getOriginalExp();
        if (originalExp instanceof DateExpression) {
            return false;
        } else if (originalExp instanceof DateTimeExpression) {
            return true;
        } else if (originalExp instanceof ItemExpression) {
            CalItem calItem = ((ItemExpression) originalExp).getCalItem();
            return calItem.isCheckHourMinSec() || calItem.getDataType() == DataTypeEnum.DATETIME;
        }
        return false;
    }

    /**
     * 是否日期类型比较
     *
     * @param dataTypes 数据类型
     * @return 是否全部为日期类型
     */
    private boolean isDateCompare(DataTypeEnum... dataTypes) {
        // True when every given type is DATE or DATETIME, so a DATE and DATETIME mix counts as a
        // date comparison. With no arguments it returns true, though callers always pass two.
        for (DataTypeEnum dataType : dataTypes) {
            if (dataType != DataTypeEnum.DATETIME && dataType != DataTypeEnum.DATE) {
                return false;
            }
        }
        return true;
    }
}
