/*
 * Holds one function shown in the formula editor tree: its key, return type, description texts,
 * definition, example, parameters, imported packages, expression and a variable-parameter flag.
 * Three static factories fill it through setters. getFunctionItem reads from a form data model or
 * from a DynamicObject, and buildFunctionItem reads a DynamicObject with the fuller set of fields.
 * buildFunctionItem also renders a description through a Freemarker template and builds the full
 * call name with appendParams. The factories differ in the parent id they write, in category, and
 * in how absent values come out, so items from different factories are not interchangeable.
 */
package kd.hr.hbp.business.service.formula.entity.item;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.hr.hbp.business.service.formula.entity.freemarker.FormulaDescFreemarkerVO;
import kd.hr.hbp.business.service.formula.helper.FormulaDataServiceHelper;
import kd.hr.hbp.business.util.FreemarkerUtil;
import kd.hr.hbp.common.util.HRStringUtils;

import org.apache.commons.lang3.StringUtils;

public class FunctionItem extends TreeNodeItem {

    private static final long serialVersionUID = 1921489792113949615L;
    /**
     * Template that buildFunctionItem renders from the /formula/template path to produce
     * funcDescription.
     */
    private static final String TEMPLATE_NAME = "FormulaEditDesc";// 模板名称

    /** 函数描述 */
    private String funcDescription;

    /** 函数全唯一键 */
    private String funkey;

    /**
     * 返回值类型
     */
    private String funcDataType;

    /**
     * 函数描述
     */
    private String description;

    /**
     * 定义
     */
    private String define;

    /**
     * 使用示例
     */
    private String example;

    /**
     * 是否自定义
     */
    private boolean isCustomFunction;

    /**
     * 参数
     */
    private List<ParamItem> params;

    /** 引用的包集合 */
    private Set<String> importPackages;

    /**
     * Function expression; buildFunctionItem stores an empty string when the source has no funcexp
     * property.
     */
    private String funcexp;

    /**
     * Child functions, held apart from the parentId link inherited from TreeNodeItem and set only
     * through setChildren.
     */
    protected List<FunctionItem> children;

    public String getFuncDescription() {
        return funcDescription;
    }

    public void setFuncDescription(String funcDescription) {
        this.funcDescription = funcDescription;
    }

    public String getFunkey() {
        return funkey;
    }

    public void setFunkey(String funkey) {
        this.funkey = funkey;
    }

    public String getFuncexp() {
        return funcexp;
    }

    public void setFuncexp(String funcexp) {
        this.funcexp = funcexp;
    }

    public Set<String> getImportPackages() {
        return importPackages;
    }

    public void setImportPackages(Set<String> importPackages) {
        this.importPackages = importPackages;
    }

    public List<FunctionItem> getChildren() {
        return children;
    }

    public void setChildren(List<FunctionItem> children) {
        this.children = children;
    }

    public FunctionItem(){}

    /** 函数全名 */
    private String funcFullName;

    public String getFuncFullName() {
        return funcFullName;
    }

    public void setFuncFullName(String funcFullName) {
        this.funcFullName = funcFullName;
    }

    /**
     * Same as the full constructor with isCustomFunction false.
     */
    public FunctionItem(String itemCategory,String id, String parentId, String name,String uniqueCode, String funcDataType,
                        String description, String define,String example, List<ParamItem> params) {
        this(itemCategory,id, parentId, name,uniqueCode, funcDataType, description, define,example,false, params);
    }

    public FunctionItem(String itemCategory,String id, String parentId, String name,String uniqueCode, String funcDataType,
                        String description, String define,String example,boolean isCustomFunction, List<ParamItem> params) {
        super(itemCategory,id, parentId, name, uniqueCode);
        this.funcDataType = funcDataType;
        this.description = description;
        this.define = define;
        this.example = example;
        this.isCustomFunction = isCustomFunction;
        this.params = params;
    }

    public String getFuncDataType() {
        return funcDataType;
    }

    public void setFuncDataType(String funcDataType) {
        this.funcDataType = funcDataType;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDefine() {
        return define;
    }

    public void setDefine(String define) {
        this.define = define;
    }

    public String getExample() {
        return example;
    }

    public void setExample(String example) {
        this.example = example;
    }

    public List<ParamItem> getParams() {
        return params;
    }

    public void setParams(List<ParamItem> params) {
        this.params = params;
    }

    public boolean isCustomFunction() {
        return isCustomFunction;
    }

    public void setCustomFunction(boolean customFunction) {
        isCustomFunction = customFunction;
    }

    /**
     * 是否可变参数
     */
    private boolean isVariableParam = false;

    public boolean isVariableParam() {
        return isVariableParam;
    }

    public void setVariableParam(boolean variableParam) {
        isVariableParam = variableParam;
    }

    public static FunctionItem getFunctionItem(IDataModel model) {
        FunctionItem functionItem = new FunctionItem();
        functionItem.setItemCategory("FC");
        // String.valueOf turns a missing value into the text "null" rather than null; the same
        // holds for every field read this way below.
        functionItem.setId(String.valueOf(model.getValue("id")));

        // The parent id is the group number with no prefix, and it stays null when no group is
        // selected.
        DynamicObject group = (DynamicObject) model.getValue("group");
        if (Objects.nonNull(group)) {
            functionItem.setParentId(group.getString("number"));
        }
        functionItem.setName(String.valueOf(model.getValue("name")));
        functionItem.setUniqueCode(String.valueOf(model.getValue("uniqueCode")));
        functionItem.setFuncDataType(String.valueOf(model.getValue("funcdatatype")));
        functionItem.setDescription(String.valueOf(model.getValue("description")));
        functionItem.setDefine(String.valueOf(model.getValue("define")));
        functionItem.setExample(String.valueOf(model.getValue("example")));
        // Parameter rows come from the params entry entity, converted by FormulaDataServiceHelper.
        functionItem.setParams(FormulaDataServiceHelper.getParamItems(model.getEntryEntity("params")));

        // Shown only when enable is "1" and status is "C"; for example, enable "1" with status "A"
        // hides the item.
        functionItem.setShow("1".equals(String.valueOf(model.getValue("enable"))) && "C".equals(String.valueOf(model.getValue("status"))));
        // 是否可变长参数
        functionItem.setVariableParam(Boolean.TRUE.equals(model.getValue("isvariableparam")) || "1".equals(String.valueOf(model.getValue("isvariableparam"))));
        return functionItem;
    }

    public static FunctionItem getFunctionItem(DynamicObject dy) {
        FunctionItem functionItem = new FunctionItem();
        functionItem.setItemCategory("FC");
        functionItem.setId(String.valueOf(dy.getLong("id")));
        // Unlike the model factory, the parent id carries the FC_ prefix: group number G01 gives
        // FC_G01, and a missing number gives FC_null.
        functionItem.setParentId("FC_" + dy.getString("group.number"));
        // getString already returns a String, so String.valueOf only turns null into "null".
        functionItem.setName(String.valueOf(dy.getString("name")));
        functionItem.setUniqueCode(String.valueOf(dy.getString("uniqueCode")));
        functionItem.setFuncDataType(String.valueOf(dy.getString("funcdatatype")));
        functionItem.setDescription(String.valueOf(dy.getString("description")));
        functionItem.setDefine(String.valueOf(dy.getString("define")));
        functionItem.setExample(String.valueOf(dy.getString("example")));
        functionItem.setParams(FormulaDataServiceHelper.getParamItems(dy.getDynamicObjectCollection("params")));

        // Same show rule as the model factory, with enable and status compared as strings.
        functionItem.setShow("1".equals(dy.getString("enable")) && "C".equals(dy.getString("status")));
        // 是否可变长参数
        functionItem.setVariableParam(dy.containsProperty("isvariableparam") && dy.getBoolean("isvariableparam"));
        return functionItem;
    }

    /**
     *
     * @param dy
     * @return funkey-唯一键；importentry-相关包；funcexp：函数表达式；isvariableparam-是否可变参数
     */
    public static FunctionItem buildFunctionItem(DynamicObject dy) {
        // No item category is set here, unlike the other factories, and the parent id is the bare
        // group number, with the group name stored alongside.
        FunctionItem functionItem = new FunctionItem();
        functionItem.setParentId(dy.getString("group.number"));
        functionItem.setParentName(dy.getString("group.name"));
        functionItem.setId(String.valueOf(dy.getLong("id")));
        functionItem.setFunkey(dy.getString("funkey"));
        functionItem.setName(dy.getString("name"));
        functionItem.setUniqueCode(dy.getString("uniqueCode"));
        functionItem.setFuncDataType(dy.getString("funcdatatype"));
        // The empty-string fallback applies only when the property is absent; a present property
        // is used as getString returns it.
        functionItem.setDescription(dy.containsProperty("description") ? dy.getString("description") : "");
        functionItem.setDefine(dy.getString("define"));
        functionItem.setExample(dy.containsProperty("example") ? dy.getString("example") : "");
        functionItem.setParams(FormulaDataServiceHelper.getParamItems(dy.getDynamicObjectCollection("params")));

        // Import codes are trimmed and collected into a set, so codes that match after trimming
        // keep one copy, and entries that HRStringUtils.isNotEmpty rejects are skipped. With no
        // importentry property or no rows, importPackages stays null rather than empty.
        DynamicObjectCollection importEntry = dy.containsProperty("importentry") ? dy.getDynamicObjectCollection("importentry") : null;
        if (importEntry != null && importEntry.size() > 0) {
            Set<String> importPackages = new HashSet<>(importEntry.size());
            for (DynamicObject entry : importEntry) {
                String packageName = entry.getString("importcode");
                if (HRStringUtils.isNotEmpty(packageName)) {
                    importPackages.add(packageName.trim());
                }
            }
            functionItem.setImportPackages(importPackages);
        }
        functionItem.setFuncexp(dy.containsProperty("funcexp") ? dy.getString("funcexp") : "");
        // getBoolean is called only if the property exists, so an entity without it gives false.
        functionItem.setVariableParam(dy.containsProperty("isvariableparam") && dy.getBoolean("isvariableparam"));

        // Runs after every other field is set, because the view object is built from the finished
        // item. The template is rendered only when the example is non-empty, otherwise the
        // description is empty, and any rendering failure becomes a KDBizException carrying the
        // original message.
        try {
            functionItem.setFuncDescription(StringUtils.isNotEmpty(functionItem.getExample()) ? new FreemarkerUtil(FunctionItem.class, "/formula/template").process(new FormulaDescFreemarkerVO(functionItem), TEMPLATE_NAME) : "");
        } catch (Exception e) {
            throw new KDBizException("freemarker_analysis_error:" + e.getMessage());
        }

        // The full name is funkey followed by the parameter list. Funkey SUM with params a and b
        // gives SUM(a,b), and with no params it gives SUM(). A null funkey is appended as the text
        // null.
        StringBuilder value = new StringBuilder();
        value.append(functionItem.getFunkey());
        appendParams(value, functionItem.getParams());
        // appendParams opens the parenthesis but never closes it, so the caller must add it.
        value.append(')');

        functionItem.setFuncFullName(value.toString());

        return functionItem;
    }

    /**
     * Appends an opening parenthesis and the parameter names separated by commas, with no spaces
     * and no closing parenthesis. A null or empty list leaves just "(". Names are appended as
     * getParamName returns them, so a null name becomes the text null.
     */
    public static void appendParams(StringBuilder value, List<ParamItem> paramList) {
        value.append('(');
        if (paramList != null && paramList.size() > 0) {
            int size = paramList.size();
            for (int i = 0; i < size; i++) {
                // The comma goes before every name except the first, so no trailing comma is left.
                if (i != 0) {
                    value.append(',').append(paramList.get(i).getParamName());
                } else {
                    value.append(paramList.get(i).getParamName());
                }
            }
        }
    }
}
