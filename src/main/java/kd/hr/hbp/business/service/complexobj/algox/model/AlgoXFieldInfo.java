/*
 * Wraps a complex-object field with the two names the AlgoX query layer needs: a real field name
 * to select, and an alias with no special characters. The static factories differ only in how they
 * derive the real name. replaceAlgoxAlias and algoXAliasReturnAlias map the alias forward and
 * back. mergeSelectFieldList turns many field sets into one select list with no repeated alias.
 * Equality and hashing use only the AlgoX alias, which matches the de-duplication done during the
 * merge.
 */
package kd.hr.hbp.business.service.complexobj.algox.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.hr.hbp.business.service.complexobj.util.AlgoDataTypeTransUtil;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.complexobj.HRComplexObjFieldInfo;

/**
 * @description 算法X字段封装信息
 */
public class AlgoXFieldInfo implements Serializable {
    private static final long serialVersionUID = -1850613955835342929L;
    // 替换[δ]的特殊符号
    public static final String ALGO_X_ALIAS_UNIQUE_CODE_SPLIT_SYMBOL = "_UNI_CODE_SPLIT_";
    /**
     * Each special character in an alias gets its own replacement token, so algoXAliasReturnAlias
     * can restore the original alias exactly.
     */
    public static final String ALGO_X_TRANSFER_ALIAS_SPLIT_SYMBOL = "_TRANSFER_ALIAS_SPLIT_";
    public static final String ALGO_X_DOT_REPLACE_SYMBOL = "_DOC_SPLIT_";
    public static final String AS = " as ";
    /**
     * 复杂对象字段信息
     */
    protected HRComplexObjFieldInfo fieldInfo;
    /**
     * 算法X的真实字段名称
     */
    protected String realFieldName;
    /**
     * 算法X的字段别名
     */
    protected String algoXAlias;
    /**
     * Copied from the field info at creation time; stays false when the field info is null or the
     * field is built from a plain path.
     */
    protected boolean isDepend;

    public static AlgoXFieldInfo createMainFieldInfo(HRComplexObjFieldInfo fieldInfo) {
        // The full path is used unchanged as the real field name, so a main-entity field is
        // selected by its complete path.
        return createMainFieldInfo(fieldInfo, replaceAlgoxAlias(fieldInfo.getAlias()), fieldInfo.getFullPath());
    }

    public static AlgoXFieldInfo createRelFieldInfo(HRComplexObjFieldInfo fieldInfo) {
        // For a related entity, the first path segment is dropped, e.g. full path "rel.org.name"
        // is selected as "org.name".
        return createMainFieldInfo(fieldInfo, replaceAlgoxAlias(fieldInfo.getAlias()), replaceRealFieldName(fieldInfo.getFullPath()));
    }

    public static AlgoXFieldInfo createCalculateFieldInfo(HRComplexObjFieldInfo fieldInfo) {
        return createMainFieldInfo(fieldInfo, replaceAlgoxAlias(fieldInfo.getAlias()), fieldInfo.getFullPath());
    }

    @ExcludeFromJacocoGeneratedReport
    public static AlgoXFieldInfo createPluginFieldInfo(HRComplexObjFieldInfo fieldInfo) {
        // The real field name is the raw alias rather than a path, so the value is read from a
        // column already named by that alias.
        return createMainFieldInfo(fieldInfo, replaceAlgoxAlias(fieldInfo.getAlias()), fieldInfo.getAlias());
    }

    /**
     * Every public factory except the string-based one funnels through here; they already call
     * fieldInfo.getAlias() first, so a null fieldInfo fails before reaching the null check.
     */
    private static AlgoXFieldInfo createMainFieldInfo(HRComplexObjFieldInfo fieldInfo, String algoXAlias, String realFieldName) {
        AlgoXFieldInfo algoxFieldInfo = new AlgoXFieldInfo();
        algoxFieldInfo.fieldInfo = fieldInfo;
        algoxFieldInfo.algoXAlias = algoXAlias;
        algoxFieldInfo.realFieldName = realFieldName;
        if (fieldInfo != null) {
            algoxFieldInfo.isDepend = fieldInfo.isDependField();
        }
        return algoxFieldInfo;
    }

    /**
     * Unlike the other factories, the AlgoX alias is stored exactly as given and is not run
     * through replaceAlgoxAlias, so the caller must pass an alias that is already encoded.
     */
    public static AlgoXFieldInfo createCalculateFieldInfo(String fullPath, String alias, String algoxAlias) {
        AlgoXFieldInfo algoxFieldInfo = new AlgoXFieldInfo();
        algoxFieldInfo.fieldInfo = new HRComplexObjFieldInfo(fullPath, alias);
        algoxFieldInfo.algoXAlias = algoxAlias;
        algoxFieldInfo.realFieldName = fullPath;
        algoxFieldInfo.isDepend = false;
        return algoxFieldInfo;
    }

    /**
     * 将字段别名替换不带特殊符号
     */
    public static String replaceAlgoxAlias(String alias) {
        // Example: "aδb.c!d" becomes "a_UNI_CODE_SPLIT_b_DOC_SPLIT_c_TRANSFER_ALIAS_SPLIT_d"; a
        // null alias throws NullPointerException.
        return alias.replace("δ", ALGO_X_ALIAS_UNIQUE_CODE_SPLIT_SYMBOL)
                .replace(".", ALGO_X_DOT_REPLACE_SYMBOL)
                .replace("!", ALGO_X_TRANSFER_ALIAS_SPLIT_SYMBOL);
    }

    /**
     * 算法X字段别名转换成真实别名
     */
    @ExcludeFromJacocoGeneratedReport
    public static String algoXAliasReturnAlias(String algoXAlias) {
        // The exact inverse of replaceAlgoxAlias, so encoding and then decoding returns the
        // original alias.
        return algoXAlias.replace(ALGO_X_ALIAS_UNIQUE_CODE_SPLIT_SYMBOL, "δ")
                .replace(ALGO_X_DOT_REPLACE_SYMBOL, ".")
                .replace(ALGO_X_TRANSFER_ALIAS_SPLIT_SYMBOL, "!");
    }

    /**
     * 替换真实字段名称：去掉第一个[.]及之前的部分
     */
    public static String replaceRealFieldName(String fullPath) {
        // When there is no '.', indexOf returns -1 and the +1 makes the substring start at 0, so
        // the whole path is returned unchanged.
        return fullPath.substring(fullPath.indexOf('.') + 1);
    }

    /**
     * 将多个实体字段进行合并，构建select的字段列表
     */
    @SafeVarargs
    public static List<Field> mergeSelectFieldList(Collection<AlgoXFieldInfo>... entityFieldInfoSets) {
        // Result order follows the argument order and, within each collection, its iteration
        // order; a null or empty varargs array gives an empty list.
        List<Field> fieldList = new ArrayList<>();
        Set<String> algoXAliasSet = new HashSet<>();
        if (entityFieldInfoSets != null && entityFieldInfoSets.length > 0) {
            for (Collection<AlgoXFieldInfo> entityAlgoxFieldInfoSet : entityFieldInfoSets) {
                for (AlgoXFieldInfo algoxFieldInfo : entityAlgoxFieldInfoSet) {
                    // The first field carrying a given AlgoX alias wins, and later fields with the
                    // same alias are skipped even if their real names differ.
                    if (!algoXAliasSet.contains(algoxFieldInfo.getAlgoXAlias())) {
                        HRComplexObjFieldInfo fieldInfo = algoxFieldInfo.fieldInfo;
                        DataType dataType = AlgoDataTypeTransUtil.getDataType(fieldInfo.getDataType());
                        fieldList.add(new Field(algoxFieldInfo.getRealFieldName(),
                                algoxFieldInfo.getAlgoXAlias(),
                                dataType,
                                false));
                        algoXAliasSet.add(algoxFieldInfo.getAlgoXAlias());
                    }
                }
            }
        }
        return fieldList;
    }

    @ExcludeFromJacocoGeneratedReport
    public String selectAliasField() {
        // Produces a select fragment that restores the readable alias, e.g. "a_DOC_SPLIT_b as
        // a.b".
        return algoXAlias + AS + fieldInfo.getAlias();
    }

    /**
     * 根据字段构建算法X字段
     */
    public Field buildAlgoField() {
        // Builds a field keyed by the encoded alias alone, for use once the real name has already
        // been selected under that alias.
        DataType dataType = AlgoDataTypeTransUtil.getDataType(fieldInfo.getDataType());
        return new Field(algoXAlias, dataType);
    }

    public HRComplexObjFieldInfo getFieldInfo() {
        return this.fieldInfo;
    }

    public String getFullPath() {
        return this.fieldInfo.getFullPath();
    }

    public String getAlias() {
        return this.fieldInfo.getAlias();
    }

    public String getAlgoXAlias() {
        return algoXAlias;
    }

    public String getRealFieldName() {
        return realFieldName;
    }

    @ExcludeFromJacocoGeneratedReport
    public boolean isDepend() {
        return this.isDepend;
    }

    @Override
    @ExcludeFromJacocoGeneratedReport
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        AlgoXFieldInfo that = (AlgoXFieldInfo) o;
        // Only the AlgoX alias takes part, so two infos with different real names but the same
        // alias are equal; hashCode below keeps this consistent.
        return Objects.equals(algoXAlias, that.algoXAlias);
    }

    @Override
    @ExcludeFromJacocoGeneratedReport
    public int hashCode() {
        return Objects.hash(algoXAlias);
    }

    @Override
    @ExcludeFromJacocoGeneratedReport
    public String toString() {
        return "AlgoXFieldInfo{" +
                "fieldInfo=" + fieldInfo +
                ", realFieldName='" + realFieldName + '\'' +
                ", algoxAlias='" + algoXAlias + '\'' +
                '}';
    }
}
