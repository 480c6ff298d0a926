/*
 * Evaluates formula expressions through HRFunctionHelper, caching each parsed syntax tree in one
 * static map shared by every instance and subclass. Before parsing, variable names written between
 * a pair of '$' lose their '$' delimiters and have 'δ' turned into '_'. Each execution gives the
 * variable map's keys the same 'δ' rewrite, so they match the rewritten names. The execute
 * overloads turn arithmetic failures into business exceptions and reduce every other failure to a
 * logged null, while preExecute lets every exception reach the caller.
 */
package kd.hr.hbp.business.function.service;

import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.formula.excel.Expr;
import kd.bos.formula.excel.ExprParser;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.function.helper.HRFunctionHelper;

public abstract class AbstractFunctionExecuteService {

    private static final Log LOGGER = LogFactory.getLog(AbstractFunctionExecuteService.class);

    /**
     * 表达式语法树缓存的map,key为表达式
     */
    private static final Map<String,Expr> exprMap = Collections.synchronizedMap(Maps.newHashMapWithExpectedSize(16));

    /**
     * The cache is not trimmed entry by entry: once it holds 100 trees, the next miss clears all
     * of them before storing the new one.
     */
    private static final int CACHE_MAX_VAL = 100;

    /**
     * 解析表达式
     * @param expression
     * @return
     */
    public Expr parseExpr(String expression){
        return getExprFromCacheMap(expression);
    }

    /**
     * 执行表达式计算方法
     * @param expression 函数表达式配置
     * @param variableMap 表达式变量map
     * @return
     */
    public Object execute(String expression,Map<String, Object> variableMap){
        // Only ArithmeticException reaches the caller, as a KDBizException; any other failure is
        // logged and falls through to the null below, so a null result can mean either an error or
        // a formula that evaluated to null.
        try {
            return executeExpr(expression,variableMap);
        } catch (ArithmeticException arithmeticException){
            LOGGER.error("AbstractFunctionExecuteService_execute_arithmetic_error_expression:{},variableMap:{}", expression, variableMap);
            LOGGER.error("AbstractFunctionExecuteService_execute_arithmetic_error", arithmeticException);
            throw buildArithmeticBizException(arithmeticException);
        } catch (Exception exception) {
            LOGGER.error("AbstractFunctionExecuteService_execute_error_expression:{},variableMap:{}", expression, variableMap);
            LOGGER.error("AbstractFunctionExecuteService_execute_error", exception);
        }
        return null;
    }

    /**
     * 执行表达式计算方法
     * @param expression 函数表达式配置
     * @param expr 函数表达式预先解析的表达式语法树
     * @param variableMap 表达式变量map
     * @return
     */
    public Object execute(String expression,Expr expr,Map<String, Object> variableMap){
        // Uses the caller's pre-parsed tree as given, without the cache lookup and without
        // rewriting '$' or 'δ' in the expression.
        try {
            return executeExpr(expression,expr,variableMap);
        } catch (ArithmeticException arithmeticException){
            LOGGER.error("AbstractFunctionExecuteService_execute_arithmetic_error_expression:{},variableMap:{}", expression, variableMap);
            LOGGER.error("AbstractFunctionExecuteService_execute_arithmetic_error", arithmeticException);
            throw buildArithmeticBizException(arithmeticException);
        } catch (Exception exception) {
            LOGGER.error("AbstractFunctionExecuteService_execute_error_expression:{},variableMap:{}", expression, variableMap);
            LOGGER.error("AbstractFunctionExecuteService_execute_error", exception);
        }
        return null;
    }

    /**
     * 构建公式计算运行时异常
     * @param arithmeticException 公式运行时异常
     * @return 转换后的业务异常
     */
    private KDBizException buildArithmeticBizException(ArithmeticException arithmeticException){
        // A message ending in " by zero", such as Java's "/ by zero" from integer division, gets
        // the divide-by-zero prompt; any other arithmetic failure gets the generic formula-error
        // prompt.
        if(arithmeticException.getMessage().endsWith(" by zero")){
            return new KDBizException(ResManager.loadKDString("公式计算存在除数为零的情况，请检查公式配置，确保除数不为零。", "AbstractFunctionExecuteService_1", "hrmp-hbp-business"));
        }
        return new KDBizException(ResManager.loadKDString("公式计算错误，请检查公式配置。", "AbstractFunctionExecuteService_0", "hrmp-hbp-business"));
    }

    /**
     * 组件执行表达式计算方法
     * @param expression
     * @param variableMap
     * @return
     */
    public Object preExecute(String expression,Map<String, Object> variableMap) throws Exception {
        // Unlike execute, nothing is caught here, so parse and evaluation errors propagate
        // unchanged.
        return executeExpr(expression,variableMap);
    }

    /**
     * 执行表达式计算方法
     * @param expression
     * @param variableMap
     * @return
     */
    private Object executeExpr(String expression, Map<String, Object> variableMap) throws Exception {
        Expr expr = getExprFromCacheMap(expression);
        if(variableMap !=null){
            variableMap = trimVariableMap(variableMap);
        }
        return HRFunctionHelper.executeFunction(expression, expr, variableMap);
    }

    /**
     * 执行表达式计算方法
     * @param expression
     * @param variableMap
     * @return
     */
    private Object executeExpr(String expression, Expr expr, Map<String, Object> variableMap) throws Exception {
        if(variableMap !=null){
            variableMap = trimVariableMap(variableMap);
        }
        return HRFunctionHelper.executeFunction(expression, expr, variableMap);
    }

    /**
     * 从缓存map中获取语法树
     * @param expression
     * @return
     */
    public Expr getExprFromCacheMap(String expression){
        // The key is the raw expression text, before '$' and 'δ' are stripped, so two spellings
        // that trim to the same formula are cached and parsed separately.
        Expr expr = exprMap.get(expression);
        if(expr == null){
            String executeExpr = trimExpression(expression);
            expr = ExprParser.parse(executeExpr);
            if(exprMap.size() >= CACHE_MAX_VAL){
                exprMap.clear();
            }
            exprMap.put(expression, expr);
        }
        return expr;
    }

    /**
     * 清除缓存表达式
     */
    public void clearCache() {
        exprMap.clear();
    }

    /**
     * 获取表达式语法树
     * @param expression
     * @return
     */
    public static Expr getExpr(String expression) {
        // Parses on every call and never reads or fills the shared cache.
        String executeExpr = trimExpression(expression);
        return ExprParser.parse(executeExpr);
    }

    /**
     * 去除"$""δ"等内置字符
     * @param expression
     * @return
     */
    private static String trimExpression(String expression){
        // Each '$' toggles the flag, and the characters between a pair are collected as one
        // variable name. Example: "$aδb$+$c$" yields the names aδb and c, and the replacement loop
        // turns the text into "a_b+c". A trailing "$x" without a closing '$' is never recorded and
        // stays as written, and "$$" records nothing because the buffer is empty.
        Set<String> variables = new HashSet<>();
        StringBuilder varSb = new StringBuilder();
        boolean flag = false;
        for(int i = 0;i<expression.length();i++){
            char ex = expression.charAt(i);
            if(ex!='$' && flag){
                varSb.append(ex);
            }
            if(ex == '$'){
                flag = !flag;
            }
            if(!flag && varSb.length()>0){
                variables.add(varSb.toString());
                varSb = new StringBuilder();
            }
        }
        String newVar;
        for(String var:variables){
            newVar = var;
            if(var.contains("δ")){
                newVar = var.replace('δ','_');
            }
            expression = expression.replace("$"+var+"$",newVar);
        }
        return expression;
    }

    /**
     * 去除字符
     * @param variableMap
     * @return
     */
    private Map<String, Object> trimVariableMap(Map<String, Object> variableMap){
        // Builds a new map, so the caller's map keeps its original keys. If two keys become equal
        // after the rewrite, such as "aδb" and "a_b", whichever the iteration visits last supplies
        // the value.
        Map<String, Object> newVariableMap = Maps.newHashMapWithExpectedSize(variableMap.size());
        String fieldAlias ;
        for(Map.Entry<String, Object> varEntry : variableMap.entrySet()){
            fieldAlias = varEntry.getKey();
            if(fieldAlias.contains("δ")){
                fieldAlias = fieldAlias.replace('δ','_');
            }
            newVariableMap.put(fieldAlias, varEntry.getValue());
        }
        return newVariableMap;
    }

}
