/*
 * Converts formula expressions between a display form, where fields are written as bracketed names
 * such as [Department], and a stored form, where they are $-wrapped field numbers, and checks them
 * as it goes. transferExpr scans the text character by character in either direction, substitutes
 * fields, collects the referenced field numbers and unknown names, then calls
 * handleBaseDataAndEnum. That step parses the text with the formula parser and rewrites equality
 * comparisons on base-data and combo fields. In the forward direction, viewExpr keeps the name
 * field but compares it against the base-data id, and runExpr points at the id field;
 * replaceFieldName runs the reverse pass to turn ids and combo values back into readable text. The
 * fileSourceEnumMap field is written by parseFunctionExpr and read during the enum step, so its
 * value carries over to later calls on the same instance.
 */
package kd.hr.hbp.business.service.function;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.exception.KDBizException;
import kd.bos.formula.excel.BinaryExpr;
import kd.bos.formula.excel.CompoundId;
import kd.bos.formula.excel.Expr;
import kd.bos.formula.excel.ExprList;
import kd.bos.formula.excel.FunCall;
import kd.bos.formula.excel.Operator;
import kd.bos.formula.excel.Paren;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.function.service.AbstractFunctionExecuteService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.history.EntityInheritTypeEnum;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.guava.ImmutableSetUtil;
import kd.sdk.hr.hbp.business.helper.history.HisModelServiceHelper;

/**
 * 函数表达式转换服务
 */
public class FunctionSubPageService
{

    private static final Log LOGGER             = LogFactory.getLog(FunctionSubPageService.class);

    /**
     * Characters that end the current identifier run during the scan. '[' and ']' delimit display
     * names; '$' is not listed, so a $-wrapped field number stays one run until its closing '$'.
     */
    private final Set<Character> specialChar = ImmutableSetUtil.of('[', ']', '+', '-', '*', '/', '(', ')', '"', ',', ' ', '=', '>', '<', '!', '\"');
    /**
     * Bare words that may stand alone without being reported as undefined fields; lookup is exact,
     * so each case variant is listed separately.
     */
    private final Set<String>    specialStr  = ImmutableSetUtil.of("true", "TRUE", "false", "FALSE", "and", "or", "null", "NULL");


    // 匹配带可选正负号的整数或小数
    private static final Pattern numberPattern   = Pattern.compile("^([-+])?\\d+(\\.\\d+)?$");

    /**
     * Keys read from each entry of the fields list passed to replaceFieldName.
     */
    private static final String FIELD_NAME      = "fieldName";
    private static final String FIELD_NUMBER    = "fieldNumber";

    // 需要特殊处理的下拉列表, 不为空时不解析实体上的枚举
    private Map<String, List<String>> fileSourceEnumMap = null;
    /**
     * Functions whose direct field arguments are rewritten in runExpr from the name, number or
     * empnumber field to the matching id field.
     */
    private static final Set<String> REPLACE_TO_BASE_DATA_ID_FUNCTIONS = ImmutableSetUtil.of("getContractInTheProcess",
            "getSelfUserId", "getLeaderUserId", "getDeptLeaderUserId");

    /**
     * 将中文表达式解析为英文表达式, 并收集表达式中使用的字段
     *
     * @param errorMsg
     * @param expr      原表达式
     * @param fieldStr  字段
     * @param baseDataMap    基础资料字段与基础资料编号的映射, 该参数会被修改
     * @param enumEntityNumMap  枚举字段与实体编号的映射, 该参数会被修改
     * @return expr  解析之后表达式
     */
    public Map<String, Object> parseFunctionExpr(StringBuilder errorMsg, String expr, String fieldStr, Map<String, String> baseDataMap, Map<String, String> enumEntityNumMap)
    {
        // Passes a null fileSourceEnumMap, which also clears any value left on the instance by an
        // earlier call, so combo fields on entities are resolved.
        return parseFunctionExpr(errorMsg, expr, fieldStr, baseDataMap, enumEntityNumMap, null);
    }

    /**
     * 将中文表达式解析为英文表达式, 并收集表达式中使用的字段
     *
     * @param errorMsg
     * @param expr      原表达式
     * @param fieldStr  字段
     * @param baseDataMap    基础资料字段与基础资料编号的映射, 该参数会被修改
     * @param enumEntityNumMap  枚举字段与实体编号的映射, 该参数会被修改
     * @param fileSourceEnumMap 需要特殊处理的下拉列表
     * @return expr  解析之后表达式
     */
    public Map<String, Object> parseFunctionExpr(StringBuilder errorMsg, String expr, String fieldStr,
            Map<String, String> baseDataMap, Map<String, String> enumEntityNumMap,
            Map<String, List<String>> fileSourceEnumMap)
    {
        // Stored on the instance rather than passed down, because parseEnum reads it;
        // replaceFieldName does not reset it.
        this.fileSourceEnumMap = fileSourceEnumMap;
        // With no fieldStr every bracketed name fails lookup and is reported as undefined.
        Map<String, String> fieldMap = Collections.emptyMap();
        if (HRStringUtils.isNotEmpty(fieldStr))
        {
            // The JSON object must map bracketed display names to field numbers, since
            // transferExpr looks names up through getFullFieldNum. This deserialization is outside
            // the try, so its failures reach the caller.
            fieldMap = SerializationUtils.fromJsonString(fieldStr, Map.class);
        }
        Map<String, Object> resultMap = null;
        try
        {
            // Forward direction: display names become $-wrapped numbers and the syntax checks in
            // validSplit are active.
            resultMap = transferExpr(expr, fieldMap, baseDataMap, enumEntityNumMap, false, errorMsg);
        }
        catch (Exception ex)
        {
            // Every failure, including the KDBizException thrown by validSplit and parser errors,
            // collapses into one generic message while resultMap stays null, so callers must check
            // the null result or errorMsg.
            LOGGER.error("ReportFunctionSubPagePlugin parseFunctionExpr error:", ex);
            errorMsg.append((ResManager.loadKDString("表达式解析失败，请检查表达式语法。", "ReportFunctionSubPagePlugin_1", "hrmp-hbp-formplugin", new Object[0])));
        }
        return resultMap;
    }

    /**
     * 将中文表达式解析为英文表达式, 并收集表达式中使用的字段
     * @param errorMsg
     * @param expr  原表达式
     * @param fieldStr  字段
     * @return  解析结果
     */
    public Map<String, Object> parseFunctionExpr(StringBuilder errorMsg, String expr, String fieldStr)
    {
        // The empty maps mean no base-data or enum rewriting happens, so handleBaseDataAndEnum
        // returns the scanned text as both viewExpr and runExpr.
        return parseFunctionExpr(errorMsg, expr, fieldStr, Maps.newHashMapWithExpectedSize(16), Maps.newHashMapWithExpectedSize(16));
    }

    /**
     * 表达式预执行，进行表达式有效性校验
     *
     * @param expr  英文表达式
     * @param paramMap  需要的参数
     * @param errorMsg
     * @param functionExecuteServiceClassName 函数执行服务的类名
     * @return  预执行结果
     */
    public Object preExecuteExpr(String expr, Map<String, Object> paramMap, StringBuilder errorMsg, String functionExecuteServiceClassName)
    {
        Object result = null;
        AbstractFunctionExecuteService service;
        try
        {
            // The named class must be an AbstractFunctionExecuteService subclass with an
            // accessible no-argument constructor; a missing class, failed cast at use, or failed
            // construction all end in the catch below.
            Class<AbstractFunctionExecuteService> serviceClass = (Class<AbstractFunctionExecuteService>) Class.forName(functionExecuteServiceClassName);
            service = serviceClass.newInstance();
            result = service.preExecute(expr, paramMap);
        }
        catch (Exception ex)
        {
            LOGGER.error(ex);
            errorMsg.append((ResManager.loadKDString("表达式解析失败，请检查表达式语法。", "ReportFunctionSubPagePlugin_1", "hrmp-hbp-formplugin", new Object[0])));
        }
        // A null return is also possible when preExecute itself yields null, so errorMsg is the
        // reliable failure signal.
        return result;
    }

    /**
     * 解析之后的表达式, 将key替换为字段名称
     *
     * @param parsedExpr    英文表达式
     * @param fields        字段数据, fieldName：字段名称，fieldNumber：字段编码
     * @return
     */
    public String replaceFieldName(String parsedExpr, List<Map<String, Object>> fields)
    {
        // Only emptiness is checked; fields must be non-null.
        if (HRStringUtils.isEmpty(parsedExpr) || fields.isEmpty())
        {
            return parsedExpr;
        }
        LOGGER.info("FunctionSubPageService replaceFieldName fields: {}", fields);
        Map<String, String> fieldsMap = Maps.newHashMapWithExpectedSize(fields.size());
        Map<String, String> baseDataMap = Maps.newHashMapWithExpectedSize(fields.size());
        Map<String, String> enumEntityNumMap = Maps.newHashMapWithExpectedSize(fields.size());
        for (Map<String, Object> field : fields)
        {
            String name;
            // The name arrives either as a plain String or as a multilingual object, which is
            // serialized to JSON and read back as a LocaleString to take its value for the current
            // locale.
            Object nameObj = field.get(FIELD_NAME);
            if (nameObj instanceof String)
            {
                name = (String) nameObj;
            }
            else
            {
                LocaleString nameLocaleStr = SerializationUtils.fromJsonString(JSONObject.toJSONString(nameObj), LocaleString.class);
                name = nameLocaleStr.getLocaleValue();
            }
            String number = (String) field.get(FIELD_NUMBER);
            // This is the inverse of the mapping parseFunctionExpr expects: field number to
            // bracketed name, so the reverse scan can turn $number$ into [name].
            fieldsMap.put(number, getFullFieldNum(name));
            String baseDataNum = (String) field.get("baseDataNum");
            // Only fields ending in .name, .number or .empnumber with a base-data number are registered, keyed
            // by the $-wrapped token as it appears in the stored expression; transferExpr later
            // re-keys the entry under the display name.
            if ((number.endsWith(".name")||number.endsWith(".number")||number.endsWith(".empnumber")) && HRStringUtils.isNotEmpty(baseDataNum))
            {
                baseDataMap.put("$" + number + "$", baseDataNum);
            }
            String enumEntityNum = (String) field.get("enumEntityNum");
            if (HRStringUtils.isNotEmpty(enumEntityNum))
            {
                enumEntityNumMap.put("$" + number + "$", enumEntityNum);
            }
        }
        // Reverse direction with a throwaway error builder, so any error message is discarded.
        Map<String, Object> resultMap = transferExpr(parsedExpr, fieldsMap, baseDataMap, enumEntityNumMap, true, new StringBuilder());
        if (resultMap == null)
        {
            // When the reverse pass reports an error, the stored text is returned unchanged
            // instead of failing.
            return parsedExpr;
        }
        return (String) resultMap.get("viewExpr");
    }

    /**
     * 将中文表达式转换为英文表达式, replaceName为true时反向转换
     *
     * @param expr          表达式
     * @param fieldMap      字段映射关系
     * @param baseDataMap   基础资料字段与基础资料编号的映射, 该参数会被修改
     * @param enumEntityNumMap  枚举字段与实体编号的映射, 该参数会被修改
     * @param replaceName   是否将字段编号替换为字段名称
     * @param errorMsg      错误信息集合
     * @return expr  解析之后表达式
     */
    public Map<String, Object> transferExpr(String expr, Map<String, String> fieldMap,
            Map<String, String> baseDataMap,
            Map<String, String> enumEntityNumMap,
            boolean replaceName, StringBuilder errorMsg) {
        // Records, for each field token, whether it is a name, number or empnumber field;
        // parseBaseData uses this to choose the query column and the .id replacement.
        Map<String, String> baseDataNameOrNumMap = Maps.newHashMapWithExpectedSize(16);
        expr = expr.trim();
        // Runs of whitespace collapse to one space, and the next step removes the space before
        // '(', so "sum (" becomes "sum(" and the function name ends exactly at '('.
        expr = expr.replaceAll("\\s+", " ");
        // 去掉左括号前的空白
        expr = expr.replaceAll("\\s+(\\()", "$1");
        // Text of the identifier run currently being collected.
        StringBuilder fieldSb = new StringBuilder();
        // 字段名不存在的字段
        StringBuilder undefinedFieldNameSb = new StringBuilder();
        // 使用的字段
        Set<String> refFieldNums = Sets.newHashSetWithExpectedSize(16);
        // 是否使用系统函数
        boolean isUseFunction = false;
        // 当前单元在表达式中的开始位置
        int startIndex = 0;
        int currentIndex = 0;
        // 引号
        boolean isQuotation = false;
        // 字段标识
        boolean isField = false;
        // 上一个单元
        String firstUnit = null;
        // 单元之间的分隔符
        char split = ' ';
        // 变量名与字段的映射
        Map<String, String> varMap = Maps.newHashMapWithExpectedSize(16);
        // 变量从1开始记数
        int varCount = 1;
        // Iterates the original characters; the changing length of expr is absorbed by the index
        // arithmetic below.
        char[] exprArr = expr.toCharArray();
        for (char chr : exprArr)
        {
            if (specialChar.contains(chr))
            {
                if (firstUnit != null && chr != ' ' && chr != '\"' && chr != '[' && chr != ']')
                {
                    split = chr;
                }
                // Special characters inside brackets belong to the display name, so "[Start date +
                // 1]" keeps its spaces and plus sign; the opening '[' is not added because isField
                // is still false at this check.
                if (isField && chr != ']')
                {
                    fieldSb.append(chr);
                }
                if (chr == '[')
                {
                    isField = true;
                }
                if (chr == '\"')
                {
                    // At a closing quote in the forward direction the quoted text counts as a
                    // unit; fieldSb is normally empty because quoted characters are not collected.
                    if (!replaceName && isQuotation)
                    {
                        // 字符串结束时校验分隔符
                        firstUnit = validSplit(firstUnit, fieldSb.toString(), split);
                    }
                    isQuotation = !isQuotation;
                }
                if (fieldSb.length() > 0)
                {
                    if (!isField && chr == '(')
                    {
                        isUseFunction = true;
                    }
                    // 不是字段时, 在字符串中或字符串在specialStr或是数字, 认为从这开始不是字段
                    if (!isField && (chr == '(' || isQuotation || specialStr.contains(fieldSb.toString())
                            || numberPattern.matcher(fieldSb.toString()).matches()))
                    {
                        // Function names are not checked as units because their arguments follow
                        // directly.
                        if (!replaceName && chr != '(')
                        {
                            // 两个单元之间必须有分隔符
                            firstUnit = validSplit(firstUnit, fieldSb.toString(), split);
                        }
                        fieldSb = new StringBuilder();
                        currentIndex += 1;
                        startIndex = currentIndex;
                        continue;
                    }
                    // 字段名称结束, 替换为字段编号
                    else if (chr == ']')
                    {
                        // Example: expr "[Org]=1" with [Org] mapped to org.number. startIndex is 1
                        // and currentIndex is 4, so the splice yields "$org.number$=1".
                        // currentIndex becomes 4+12-3-2=11, the closing '$', and the increment
                        // below moves it to '='.
                        String fieldNum = fieldMap.get(getFullFieldNum(fieldSb.toString()));
                        // An unknown name is collected and scanning continues, so every bad name
                        // is reported together after the loop.
                        if (fieldNum == null)
                        {
                            // 字段名称不存在
                            undefinedFieldNameSb.append(fieldSb).append(',');
                        }
                        else
                        {
                            String newFieldNum ="$" + fieldNum + "$";
                            varMap.put("var" + varCount++, newFieldNum);
                            // The suffix decides which base-data column is queried and which token
                            // is swapped to the .id field.
                            if (fieldNum.endsWith(".name"))
                            {
                                baseDataNameOrNumMap.put(newFieldNum, "name");
                            }
                            else if (fieldNum.endsWith(".number"))
                            {
                                baseDataNameOrNumMap.put(newFieldNum, "number");
                            }
                            else if (fieldNum.endsWith(".empnumber"))
                            {
                                baseDataNameOrNumMap.put(newFieldNum, "empnumber");
                            }
                            expr = expr.substring(0, startIndex - 1) + newFieldNum + expr.substring(currentIndex + 1);
                            currentIndex = currentIndex + newFieldNum.length() - fieldSb.length() - 2;
                            refFieldNums.add(fieldNum);
                        }
                        if (!replaceName)
                        {
                            firstUnit = validSplit(firstUnit, fieldNum, split);
                        }
                        fieldSb = new StringBuilder();
                        isField = false;
                    }
                    else if (fieldSb.length() > 0 && chr == '[')
                    {
                        undefinedFieldNameSb.append(fieldSb).append(',');
                        fieldSb = new StringBuilder();
                    }
                    else {
                        currentIndex += 1;
                        continue;
                    }
                }
                currentIndex += 1;
                startIndex = currentIndex;
            }
            else
            {
                // 以$包围的字段编号替换为字段名称
                if(replaceName && chr == '$' && fieldSb.length() > 0){
                    fieldSb.append(chr);
                    // The entries are removed under the $-wrapped key and put back under the
                    // display name, because varMap values in this pass are display names and
                    // parseBaseDataAndEnum looks them up that way.
                    String baseDataNum = baseDataMap.remove(fieldSb.toString());
                    String enumEntityNum = enumEntityNumMap.remove(fieldSb.toString());
                    fieldSb =  new StringBuilder(fieldSb.substring(1, fieldSb.length() - 1));
                    // The value looked up is the bracketed display name built by replaceFieldName;
                    // it is used as the token from here on.
                    String fieldNum = fieldMap.get(fieldSb.toString());
                    if(baseDataNum != null)
                    {
                        baseDataMap.put(fieldNum, baseDataNum);
                    }
                    if ((enumEntityNum != null))
                    {
                        enumEntityNumMap.put(fieldNum, enumEntityNum);
                    }
                    varMap.put("var" + varCount++, fieldNum);
                    if (fieldSb.toString().endsWith(".name"))
                    {
                        baseDataNameOrNumMap.put(fieldNum, "name");
                    }
                    else if (fieldSb.toString().endsWith(".number"))
                    {
                        baseDataNameOrNumMap.put(fieldNum, "number");
                    }
                    else if (fieldSb.toString().endsWith(".empnumber"))
                    {
                        baseDataNameOrNumMap.put(fieldNum, "empnumber");
                    }
                    // Example: "$org.number$=1" with org.number mapped to "[Org]". startIndex is 0
                    // and currentIndex is 11, giving "[Org]=1". currentIndex becomes 11+5-10-2=4,
                    // the ']', and the increment below moves it to '='.
                    expr = expr.substring(0, startIndex) + fieldNum + expr.substring(currentIndex + 1);
                    currentIndex = currentIndex + fieldNum.length() - fieldSb.length();
                    refFieldNums.add(fieldNum);
                    currentIndex = currentIndex - 2;// 去掉两侧的'$'
                    fieldSb = new StringBuilder();
                }
                else
                {
                    // 字符串常量中的内容不作为字段
                    if (!isQuotation)
                    {
                        fieldSb.append(chr);
                    }
                }
                currentIndex += 1;
            }

        }

        // 对最后一个字段进行格式校验
        if (fieldSb.length() > 0)
        {
            if (isField || (!isQuotation && !specialStr.contains(fieldSb.toString())
                    && !numberPattern.matcher(fieldSb.toString()).matches()))
            {
                String fieldNum = fieldMap.get(getFullFieldNum(fieldSb.toString()));
                if (fieldNum == null)
                {
                    // 字段名称不存在
                    undefinedFieldNameSb.append(fieldSb).append(',');
                }
            }
        }

        // 将字段收集完毕才能进行字段名不存在的提示
        if (undefinedFieldNameSb.length() > 0)
        {
            errorMsg.append(ResManager.loadKDString(
                    "表达式中出现了未定义的字段名或符号：", "ReportFunctionSubPagePlugin_2", "hrmp-hbp-formplugin", new Object[0]))
                    .append(undefinedFieldNameSb.substring(0, undefinedFieldNameSb.length() - 1));
            return null;
        }
        // Two fields with nothing between them, as in "[A][B]", become "$a$$b$", which this check
        // rejects.
        if(expr.contains("$$"))
        {
            //表达式解析失败，请检查表达式语法。
            errorMsg.append((ResManager.loadKDString("表达式解析失败，请检查表达式语法。", "ReportFunctionSubPagePlugin_1", "hrmp-hbp-formplugin", new Object[0])));
            return null;
        }
        // Inverts fieldMap, keeping the first key when two keys share a value. Forward it maps
        // numbers to display names; reverse it maps display names to numbers, which
        // handleEntityEnum needs to find the entity field.
        Map<String, String> fieldReversMap = fieldMap.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getValue, Map.Entry::getKey, (k1, k2) -> k1));
        // 处理基础资料和枚举字段
        Map<String, Object> result = handleBaseDataAndEnum(expr, varMap, baseDataMap, replaceName, baseDataNameOrNumMap, enumEntityNumMap, refFieldNums,fieldReversMap, errorMsg);
        //合法性校验
        if(errorMsg.length() > 0){
            return null;
        }
        // expr is the text after field substitution only; the base-data and enum rewrites appear
        // only in viewExpr and runExpr.
        result.put("expr", expr);
        result.put("refFieldNums", refFieldNums);
        result.put("isUseFunc", isUseFunction);
        return result;
    }

    private String getFullFieldNum(String fieldNum)
    {
        // Bracketed form used as the key in forward-direction field maps.
        return '[' + fieldNum + ']';
    }



    /**
     * 两个单元之间的合法性判断, 已有上一个单元且没有分隔符时抛错
     */
    private String validSplit(String firstUnit, String fieldNum, char split)
    {
        // Returns the unit so the caller stores it as the previous unit; the exception propagates
        // out of transferExpr.
        if (firstUnit != null && split == ' ')
        {
            //表达式解析失败，请检查表达式语法。
            throw new KDBizException((ResManager.loadKDString("表达式解析失败，请检查表达式语法。", "FunctionSubPageService_4", "hrmp-hbp-business", new Object[0])));
        }
        return fieldNum;
    }

    /**
     * Swaps field tokens for placeholders, parses the text, rewrites comparisons on base-data and
     * combo fields in two copies of the rendering, then restores the tokens; the first copy
     * becomes viewExpr and the second runExpr.
     */
    public Map<String, Object> handleBaseDataAndEnum(String parsedExpr, Map<String, String> varMap, Map<String, String> baseDataMap, boolean replaceName,Map<String, String> baseDataNameOrNumMap, Map<String, String> enumEntityNumMap, Set<String> refFieldNums, Map<String, String> fieldReversMap, StringBuilder errorMsg)
    {
        Map<String, Object> result = Maps.newHashMapWithExpectedSize(16);
        // Without any field or any base-data or enum mapping there is nothing to rewrite, so both
        // outputs equal the input.
        if (varMap.isEmpty() || (baseDataMap.isEmpty()&&enumEntityNumMap.isEmpty()))
        {
            result.put("viewExpr", parsedExpr);
            result.put("runExpr", parsedExpr);
            return result;
        }
        for (Map.Entry<String, String> varEntry : varMap.entrySet())
        {
            String newVar = varEntry.getKey();
            String originVar = varEntry.getValue();
            // Tokens like $org.number$ or [Org] are not plain identifiers for the parser, so each
            // is replaced by its varN name. When a field occurs twice, all occurrences take
            // whichever var is processed first; lookups still resolve because both vars map to the
            // same token.
            parsedExpr = parsedExpr.replace(originVar, newVar);
        }
        Expr expr = AbstractFunctionExecuteService.getExpr(parsedExpr);
        // Both copies start from the parser's rendering rather than the input text, which is why
        // the origin strings later built as left, space, operator, space, value can match it.
        StringBuilder viewExpr = new StringBuilder(expr.toString());
        StringBuilder runExpr = new StringBuilder(expr.toString());
        parseBaseDataAndEnum(expr, viewExpr, runExpr, varMap, baseDataMap, replaceName,baseDataNameOrNumMap, enumEntityNumMap,refFieldNums, fieldReversMap, errorMsg,false);
        String finalViewExpr = viewExpr.toString();
        String finalRunExpr = runExpr.toString();
        // Reverses the placeholder swap in both outputs, including tokens that the rewrites wrote
        // back in place of placeholders.
        for (Map.Entry<String, String> varEntry : varMap.entrySet())
        {
            String originVar = varEntry.getKey();
            String newVar = varEntry.getValue();
            finalViewExpr = finalViewExpr.replace(originVar, newVar);
            finalRunExpr = finalRunExpr.replace(originVar, newVar);
        }
        // 去掉双引号两侧多余的单引号
        finalViewExpr = finalViewExpr.replace("'\"", "\"");
        finalViewExpr = finalViewExpr.replace("\"'", "\"");
        finalRunExpr = finalRunExpr.replace("'\"", "\"");
        finalRunExpr = finalRunExpr.replace("\"'", "\"");
        result.put("viewExpr", finalViewExpr);
        result.put("runExpr", finalRunExpr);
        return result;
    }


    /**
     * 递归解析基础资料和枚举类型
     */
    private void parseBaseDataAndEnum(Expr expr, StringBuilder viewExpr, StringBuilder runExpr,Map<String, String> varMap, Map<String, String> baseDataMap,
            boolean replaceName, Map<String, String> baseDataNameOrNumMap,Map<String, String> enumEntityNumMap,Set<String> refFieldNums, Map<String, String> fieldReversMap, StringBuilder errorMsg, boolean changeBaseDataField)
    {
        if (expr == null)
        {
            return;
        }
        if (expr instanceof BinaryExpr)
        {
            BinaryExpr binaryExpr = (BinaryExpr) expr;
            Operator operator = binaryExpr.getOperator();
            Expr left = binaryExpr.getLeft();
            Expr right = binaryExpr.getRight();
            // 只处理等于和不等于
            if (HRStringUtils.equals(operator.getName(), "=") || HRStringUtils.equals(operator.getName(), "!="))
            {
                // var is null when the left side is not a placeholder; the map lookups then return
                // null and no rewrite happens.
                String var = varMap.get(left.toString());
                String baseDataNum = baseDataMap.get(var);
                String enumEntityNum = enumEntityNumMap.get(var);
                String value = right.toString();
                // 值为字符串, 或者是替换名称时
                if(HRStringUtils.isNotEmpty(value) && ((value.startsWith("'") && value.endsWith("'")) || replaceName))
                {
                    if (HRStringUtils.isNotEmpty(baseDataNum))
                    {
                        parseBaseData(var, baseDataNum, value, left, viewExpr, runExpr, replaceName, baseDataNameOrNumMap, refFieldNums, operator.getName(), errorMsg);
                    }
                    if (HRStringUtils.isNotEmpty(enumEntityNum))
                    {
                        parseEnum(var, enumEntityNum, value, left, viewExpr, runExpr, replaceName, fieldReversMap,operator.getName(), errorMsg);
                    }
                }
            }
            // Both sides are always searched for nested comparisons, with the id-argument flag
            // cleared.
            parseBaseDataAndEnum(left, viewExpr, runExpr, varMap, baseDataMap,replaceName, baseDataNameOrNumMap, enumEntityNumMap,refFieldNums, fieldReversMap, errorMsg,false);
            parseBaseDataAndEnum(right, viewExpr, runExpr, varMap, baseDataMap,replaceName, baseDataNameOrNumMap, enumEntityNumMap,refFieldNums, fieldReversMap, errorMsg,false);
        }
        else if (expr instanceof ExprList)
        {
            ExprList exprList = (ExprList) expr;
            if (exprList.list != null)
            {
                for (Expr subExpr : exprList.list)
                {
                    parseBaseDataAndEnum(subExpr, viewExpr, runExpr, varMap, baseDataMap,replaceName, baseDataNameOrNumMap, enumEntityNumMap,refFieldNums, fieldReversMap, errorMsg,false);
                }
            }
        }
        else if (expr instanceof FunCall)
        {
            FunCall funCall = (FunCall) expr;
            if (funCall.getParams() != null)
            {
                String functionName = funCall.getName();
                boolean changeParamToBaseDataId = false;
                if (REPLACE_TO_BASE_DATA_ID_FUNCTIONS.contains(functionName))
                {
                    changeParamToBaseDataId = true;
                }
                for (Expr subExpr : funCall.getParams())
                {
                    // 这些函数的基础资料字段参数需要替换为id字段
                    parseBaseDataAndEnum(subExpr, viewExpr, runExpr, varMap, baseDataMap,replaceName, baseDataNameOrNumMap, enumEntityNumMap,refFieldNums, fieldReversMap, errorMsg,changeParamToBaseDataId);
                }
            }
        }
        else if (expr instanceof  Paren)
        {
            Expr subExpr = ((Paren) expr).getExpr();
            if (subExpr != null)
            {
                parseBaseDataAndEnum(subExpr, viewExpr, runExpr, varMap, baseDataMap,replaceName, baseDataNameOrNumMap, enumEntityNumMap,refFieldNums, fieldReversMap, errorMsg,false);
            }

        }
        else if (expr instanceof CompoundId && changeBaseDataField)
        {
            String var = varMap.get(expr.toString());
            parseBaseDataField(var, expr, viewExpr, runExpr, replaceName, baseDataNameOrNumMap, refFieldNums);
        }
    }



    /**
     * 解析基础资料
     */
    private void parseBaseData(String var, String baseDataNum, String value, Expr left, StringBuilder viewExpr, StringBuilder runExpr, boolean replaceName, Map<String, String> baseDataNameOrNumMap, Set<String> refFieldNums, String op, StringBuilder errorMsg)
    {
        Object baseDataId = null;
        String newVar = var;
        // Keyed by the token in var, which is the $-wrapped number forward and the display name in
        // reverse.
        String nameOrNum = baseDataNameOrNumMap.get(var);
        // A NULL comparison needs no lookup and is written through as NULL.
        boolean valueIsNull = HRStringUtils.equalsIgnoreCase(value, "NULL");

        // 根据number, name获取值
        if(!valueIsNull)
        {
            if (HRStringUtils.equals(nameOrNum, "number"))
            {
                baseDataId = queryBaseDataId(baseDataNum, "number", value, replaceName);
                // String.replace is literal, so ".number$" matches only at the token's end:
                // "$org.number$" becomes "$org.id$". In reverse, var is a display name without
                // that suffix, so newVar stays unchanged.
                newVar = var.replace(".number$", ".id$");
            }
            else if (HRStringUtils.equals(nameOrNum, "empnumber"))
            {
                baseDataId = queryBaseDataId(baseDataNum, "empnumber", value, replaceName);
                newVar = var.replace(".empnumber$", ".id$");
            }
            else if (HRStringUtils.equals(nameOrNum, "name"))
            {
                baseDataId = queryBaseDataId(baseDataNum, "name", value, replaceName);
                newVar = var.replace(".name$", ".id$");
            }
        }

        // 未查到基础资料
        if ((baseDataId == null && !valueIsNull))
        {
            // In reverse an id that no longer resolves is left as stored, with no error.
            if (replaceName)
            {
                return;
            }
            // 去参数值的两头的单引号
            value = value.replace("\'", "");
            String baseDataName = EntityMetadataCache.getDataEntityType(baseDataNum).getDisplayName().getLocaleValue();
            if (HRStringUtils.equals(nameOrNum, "name"))
            {
                //系统中不存在名称为%1$s的%2$s，请检查配置信息是否准确。
                errorMsg.append(String.format((ResManager.loadKDString(
                        "系统中不存在名称为%1$s的%2$s，请检查配置信息是否准确。"
                        , "FunctionSubPageService_2", "hrmp-hbp-business", new Object[0])), value, baseDataName));
            }
            else
            {
                //系统中不存在编码为%1$s的%2$s，请检查配置信息是否准确。
                errorMsg.append(String.format((ResManager.loadKDString(
                        "系统中不存在编码为%1$s的%2$s，请检查配置信息是否准确。"
                        , "FunctionSubPageService_3", "hrmp-hbp-business", new Object[0])), value, baseDataName));
            }
        }
        else
        {
            if(valueIsNull){
                baseDataId = "NULL";
            }
            // 以left作为匹配模式, 将值替换为基础资料id
            String origin = left.toString() + " " + op + " " + value;
            String viewExprStr = viewExpr.toString().replace(origin, var + " " + op + " " + baseDataId);
            viewExpr.replace(0, viewExpr.length(), viewExprStr);
            String runExprStr = runExpr.toString().replace(origin, newVar + " " + op + " " + baseDataId);
            runExpr.replace(0, runExpr.length(), runExprStr);
            // 替换名称时不需要收集引用字段
            if (!replaceName)
            {
                // Forward, the id field is recorded as referenced, e.g. "org.id", since runExpr
                // now reads it.
                refFieldNums.add(newVar.replace("$", ""));
            }
        }
    }

    /**
     * 解析枚举类型
     *
     */
    private void parseEnum(String var, String enumEntityNum, String value, Expr left, StringBuilder viewExpr, StringBuilder runExpr, boolean replaceName, Map<String, String> fieldReversMap, String op, StringBuilder errorMsg)
    {
        // Any non-null fileSourceEnumMap turns off combo resolution for entity fields entirely,
        // whatever its contents.
        if (fileSourceEnumMap != null) {
            return;
        }
        handleEntityEnum(var, enumEntityNum, value, left, viewExpr, runExpr, replaceName, fieldReversMap, op, errorMsg);
    }

    /**
     * 处理业务实体上的下拉列表
     */
    private void handleEntityEnum(String var, String enumEntityNum, String value,Expr left, StringBuilder viewExpr, StringBuilder runExpr, boolean replaceName, Map<String, String> fieldReversMap, String op, StringBuilder errorMsg)
     {

        MainEntityType entityType = EntityMetadataCache.getDataEntityType(enumEntityNum);
        String fieldNum;
        // Reverse, var is a display name, so the field number comes from the inverted field map;
        // forward, it is the token with its '$' signs removed.
        if (replaceName)
         {
             fieldNum = fieldReversMap.get(var);
         }
        else
         {
             fieldNum = var.replace("$", "");
         }
        // Only the last segment is looked up on the entity, so "dept.status" becomes "status".
        if (fieldNum.contains("."))
         {
            fieldNum = fieldNum.substring(fieldNum.lastIndexOf('.') + 1);
        }
         IDataEntityProperty property = entityType.getAllFields().get(fieldNum);
         if (property == null)
         {
             errorMsg.append(String.format((ResManager.loadKDString(
                     "解析失败，实体%1$s中不存在%2$s字段。"
                     , "FunctionSubPageService_1", "hrmp-hbp-business", new Object[0])), enumEntityNum, fieldNum));
             return;
         }
         // Properties that are not combo fields are passed over without any message.
         if (property instanceof ComboProp)
         {
             String finalVal = value.replace("\'", "");
             finalVal = finalVal.replace("\"", "");
            String finalValue = finalVal;
            List<ValueMapItem> comboItems = ((ComboProp) property).getComboItems();
            // Reverse: the stored combo value is shown as its localized name, quoted. Only
            // viewExpr is changed because replaceFieldName returns that copy.
            if (replaceName)
            {
                comboItems.stream().filter(item -> HRStringUtils.equals(item.getValue(), finalValue)).findAny()
                        .ifPresent(item ->
                        {
                            // 将枚举值替换为枚举名称, 加上引号作为字符串
                            String itemNum = "\""+item.getName().getLocaleValue()+"\"";
                    String leftVar = left.toString();
                            String origin = leftVar + " " + op + " " + value;
                    String viewExprStr = viewExpr.toString().replace(origin, leftVar + " " + op + " " + itemNum);
                    viewExpr.replace(0, viewExpr.length(), viewExprStr);
                        });
            }
            else
            {
                // Forward: the typed localized name is replaced by the combo value in both
                // outputs. A name that matches no item is left as typed, with no error.
                Optional<ValueMapItem> comboItemOp = comboItems.stream().filter(item -> HRStringUtils.equals(item.getName().getLocaleValue(), finalValue)).findAny();
                if (comboItemOp.isPresent())
                {
                    // 将枚举名称替换为枚举值
                    String itemNum = "\""+comboItemOp.get().getValue()+"\"";
                    String leftVar = left.toString();
                    String origin = leftVar + " " + op + " " + value;
                    String runExprStr = runExpr.toString().replace(origin, leftVar + " " + op + " " + itemNum);
                    runExpr.replace(0, runExpr.length(), runExprStr);
                    String viewExprStr = viewExpr.toString().replace(origin, leftVar + " " + op + " " + itemNum);
                    viewExpr.replace(0, viewExpr.length(), viewExprStr);
                }
            }
        }
    }


    /**
     * 根据字段值查询基础资料ID; 替换名称时根据ID查询字段值
     *
     */
    private Object queryBaseDataId(String baseDataNum, String field, String var, boolean replaceName)
    {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(baseDataNum);
        // The primary-key type decides how ids are parsed in reverse and whether they are quoted
        // when written into the expression.
        Class<?> propertyType = EntityMetadataCache.getDataEntityType(baseDataNum).getPrimaryKey().getPropertyType();
        boolean idTypeIsLong = propertyType == long.class || propertyType == Long.class;
        // Reverse: value holds an id and the stored value of field is fetched for it.
        if (replaceName){
            Object value = var;
            try {
                if(idTypeIsLong){
                    value = Long.valueOf(var);
                }else{
                    var = var.replace("\'", "");
                    value = var.replace("\"", "");
                }
                // queryOriginalOne is given field as the selected property, and the result is read
                // by that same property.
                DynamicObject baseDataDy = helper.queryOriginalOne(field, new QFilter[]{new QFilter("id", "=", value)});
                if (baseDataDy == null)
                {
                    return null;
                }
                return "\"" + baseDataDy.get(field) + "\"";
            } catch (Exception ignored) {
                return value;
            }
        }
        var = var.replace("\'", "");
        var = var.replace("\"", "");
        DynamicObject baseDataDy;
        // 岗位职级单独过滤
        if (HRStringUtils.equals("hbjm_jobgradehr", baseDataNum))
        {
            QFilter jobGradQFilter = new QFilter(field, "=", var).and(new QFilter("jobgradescm.iscurrentversion", "=", Boolean.TRUE));
            baseDataDy = helper.queryOriginalOne("id", new QFilter[]{jobGradQFilter});
        }
        // 历史版本过滤
        else{
            EntityInheritTypeEnum entityInheritType = HisModelServiceHelper.queryEntityModelType(baseDataNum);
            // For these two history models only the current version is matched, so a number or
            // name shared with older versions resolves to one record.
            if (entityInheritType == EntityInheritTypeEnum.NO_INTERRUPTION_NO_OVERLAP
                    || entityInheritType == EntityInheritTypeEnum.ONLY_ONE_EFFECT_VERSION)
            {
                QFilter hisFilter = new QFilter("iscurrentversion", "=", Boolean.TRUE);
                baseDataDy = helper.queryOriginalOne("id", new QFilter[]{hisFilter, new QFilter(field, "=", var)});
            } else {
                baseDataDy = helper.queryOriginalOne("id", new QFilter[]{new QFilter(field, "=", var)});
            }
        }
        if (baseDataDy == null)
        {
            return null;
        }
        // Long ids stay unquoted so they compare as numbers; other id types are quoted as strings.
        if(idTypeIsLong){
            return baseDataDy.get("id");
        }else{
            return  "\"" + baseDataDy.getString("id") + "\"";
        }
    }

    /**
     * Rewrites one placeholder argument: viewExpr gets the original field token back, runExpr gets
     * the id field, e.g. getSelfUserId(var1) with var1 mapped to "$person.name$" runs as
     * getSelfUserId($person.id$).
     */
    private void parseBaseDataField(String var, Expr expr, StringBuilder viewExpr, StringBuilder runExpr, boolean replaceName, Map<String, String> baseDataNameOrNumMap, Set<String> refFieldNums)
    {
        String newVar = var;
        String nameOrNum = baseDataNameOrNumMap.get(var);
        if (HRStringUtils.equals(nameOrNum, "number"))
        {
            newVar = var.replace(".number$", ".id$");
        }
        else if (HRStringUtils.equals(nameOrNum, "empnumber"))
        {
            newVar = var.replace(".empnumber$", ".id$");
        }
        else if (HRStringUtils.equals(nameOrNum, "name"))
        {
            newVar = var.replace(".name$", ".id$");
        }
        String origin = expr.toString();
        // The placeholder text is replaced everywhere it occurs, not only at this argument.
        String viewExprStr = viewExpr.toString().replace(origin, var);
        viewExpr.replace(0, viewExpr.length(), viewExprStr);
        String runExprStr = runExpr.toString().replace(origin, newVar);
        runExpr.replace(0, runExpr.length(), runExprStr);
        // 替换名称时不需要收集引用字段
        if (!replaceName)
        {
            // Forward, the id field is recorded as referenced so it is loaded when runExpr
            // executes.
            refFieldNums.add(newVar.replace("$", ""));
        }
    }

}
