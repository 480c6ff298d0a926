/*
 * Checks a formula expression against an entity's metadata. validateExpr parses the formula, runs
 * a UDFunctionVisitor over it and extracts its variables. It then hands the variables to
 * buildSelectString to build a select list, which is run as a query whose filter matches no rows,
 * so only the field names are resolved. Every failure along the way comes back as a formatted
 * message string instead of an exception, and null means the expression passed.
 */
package kd.hr.hbp.business.bizrule.helper;

import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.function.UDFunctionVisitor;
import kd.bos.exception.KDBizException;
import kd.bos.formula.FormulaEngine;
import kd.bos.formula.excel.Expr;
import kd.bos.orm.query.NoSuchPropertyException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class FunctionExprHelper {
	
	/**
	 * Returns null for a null or empty array. Each variable is looked up by its part before the
	 * first dot, so "org.name" resolves through field "org". An entry field gets its entry name
	 * prefixed and an alias back to the bare variable: "qty" on entry "entryentity" becomes
	 * "entryentity.qty as qty". A sub-entry field gets both the entry and sub-entry names. Unknown
	 * fields and header fields pass through unchanged, and all items are joined with commas.
	 */
	public static String buildSelectString(String[] vars, MainEntityType mainEntityType) {
        if(vars == null || vars.length < 1) {
            return null;
        }
        Map<String,IDataEntityProperty> allFieldMap = mainEntityType.getAllFields();
        
        StringBuilder selectBuilder = new StringBuilder();
        for (String var : vars) {
            String varHead = var;
            if(var.contains(".")) {
                String[] varArr = var.split("\\.");
                if(varArr.length > 0) { 
                    varHead = varArr[0];
                }
            }
            IDataEntityProperty fieldProp = allFieldMap.get(varHead);
            String fullName = var;
            if (fieldProp != null) {
                if (fieldProp.getParent() instanceof SubEntryType) {
                    fullName = fieldProp.getParent().getParent().getName() + "." + fieldProp.getParent().getName() + "." + var + " as " + var; // 子分录字段别名
                } else if (fieldProp.getParent() instanceof EntryType) {
                    fullName = fieldProp.getParent().getName() + "." + var + " as " + var; // 分录字段别名
                }
            }
            if(selectBuilder.length() < 1) {
                selectBuilder.append(fullName);
            }else {
                selectBuilder.append(",").append(fullName);
            }
        }
        return selectBuilder.toString();
    }

    public static String validateExpr(String expression,String entityKey) {
        String errorMsg = null;
        try {
            // Parsing and the function visit come first, so a syntax error fails before any
            // metadata is loaded.
            Expr expr = FormulaEngine.parseFormula(expression);
            UDFunctionVisitor functionVisitor = new UDFunctionVisitor();
            expr.accept(functionVisitor);
            //校验字段是否存在
            String[] varsArr = FormulaEngine.extractVariables(expression);
            if(varsArr != null && varsArr.length > 0) {
            	MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityKey);
            	String selectStr = buildSelectString(varsArr, dataEntityType);
            	// An empty select list cannot be checked, so it is reported as a configuration
            	// error.
            	if (StringUtils.isEmpty(selectStr)) {
            		throw new KDBizException(ResManager.loadKDString("表达式参数配置有误", "FunctionExprHelper_0", "bos-ext-hr"));
            	}
            	try {
            		// The filter "1 != 1" selects nothing; the query runs only so every select
            		// name is resolved. A NoSuchPropertyException cause becomes the localized
            		// configuration message, and any other runtime error is rethrown.
            		QueryServiceHelper.queryDataSet("FunctionExprHelper-validateExpr", entityKey, selectStr, QFilter.of("1 != 1").toArray(), null).close();
            	} catch (RuntimeException e) {
            		if (e.getCause() instanceof NoSuchPropertyException) {
            			throw new KDBizException(ResManager.loadKDString("表达式参数配置有误", "FunctionExprHelper_0", "bos-ext-hr"));
            		} else {
            			throw e;
            		}
            	}
            }
        } catch (Throwable exp) {
            errorMsg = String.format(ResManager.loadKDString("表达式解析出错：“%s”。", "FunctionValidator_0", "bos-ext-hr"),
                    exp.getMessage());
        }
        return errorMsg;
    }
}
