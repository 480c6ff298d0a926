/*
 * Holds the state of one formula calculation run and gives the formula code typed reads and writes
 * over it. A read is sectioned only when sectioning is on and the calculating item has two or more
 * section keys; it then goes to sectionParamMap for that section, and otherwise to the inherited
 * unsectioned lookup. Writes follow the same split. Sectioned writes and proportion-run writes
 * land per section in itemSectionResultMap, where a prior result wins, and sumItemResultValue
 * later folds them into resultMap and params. Plain writes go straight to resultMap and params and
 * update live sum items, which setAddSumMap must configure before any values are written. Data
 * grade lookups, custom item values and date and collection helpers share the same state.
 */
package kd.hr.hbp.business.service.formula.cal.template;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.base.util.DynamicObjectUtil;
import kd.hr.hbp.business.service.formula.cal.enums.AddSumTypeEnum;
import kd.hr.hbp.business.service.formula.cal.vo.AddSumVO;
import kd.hr.hbp.business.service.formula.cal.vo.CalItemVO;
import kd.hr.hbp.business.service.formula.cal.vo.DataGradeVO;

/**
 * 公式解析类
 **/
public class FormulaParse extends ParentFormulaParse {

    /**
     * Logger used by the custom calculation item getters.
     */
    private final static Log log = LogFactory.getLog(FormulaParse.class);

    /**
     * Fallback section key list that getItemSectionList returns when an item has no section list
     * of its own; the value is passed through as is.
     */
    private static final List<String> DEFAULT_SECTIONLIST = Collections.singletonList("1@30");

    /**
     * 计算类的uniqueCode
     */
    private String classNameKey;

    /**
     * 按段的参数值
     * <td>段key</td>
     * <td>该段的参数值</td>*/
    private Map<String, Map<String, Object>> sectionParamMap;

    /**
     * 比例项分段的比例
     * <td>比例项的uniqueCode</td>
     * <td>段与比例</td>*/
    private Map<String, Map<String, BigDecimal>> proportionMap = new HashMap<>(16);

    /**
     * 比例项与比例段的关系，比例项和普通项都存在在此处
     * <td>计算项或比例项的uniqueCode</td>
     * <td>比例段</td>*/
    private Map<String, List<String>> itemSectionMap;

    /**
     * 是否有分段计算项标志
     */
    private boolean isSection;

    /**
     * 是否需要计算比例段
     */
    private boolean isCalProportion;

    /**
     * 已有的分段结果，存在时优先使用
     * <td>计算项uniqueCode</td>
     * <td>段与结果</td>*/
    private Map<String, Map<String, Object>> sectionPriorResultMap = Maps.newHashMap();

    /**
     * 计算项实体
     */
    private Map<String, CalItemVO> uniqueCodeCalItemMap;


    /**
     * 记录中间用户自定义计算项的计算结果，某些项取值类型特殊，特此使用Object。
     * 例如：该计算结果类型为long a = 123456L，计算下一个项为long b = a >>> 3，若用BigDecimal则在计算中间结果为BigDecimal中转，导致精度丢失
     */
    private Map<String, Object> customCalItemMap;

    /**
     * 记录用户自定义计算项的最终结果，某些项取值类型特殊，特此使用Object。
     * 例如：该计算结果类型为long a = 123456L
     */
    private Map<String, Object> outputCustomCalItemValueMap;

    /**
     * <td>计算项uniqueCode</td>
     * <td>计算结果</td>*/
    private Map<String, LinkedHashMap<String, Object>> itemSectionResultMap;

    /**
     * 合计项
     * <td>合计项uniqueCode</td>
     * <td>合计项 VO</td>*/
    private Map<String, AddSumVO> addSumMap;
    /**
     * 计算项对应的合计项
     * <td>计算项uniqueCode</td>
     * <td>包含该计算项的合计项 VO</td>*/
    private Map<String, List<AddSumVO>> itemToAddSumMap;
    /**
     * 合计项计算结果
     */
    private Map<String, Object> addSumValueMap;
    /**
     * 数据等级
     */
    private Map<String, DataGradeVO> dataGradeMap;
    /**
     * 此次计算的段uniqueCode
     */
    private String currentSectionKey;

    /**
     * Creates the inherited params and resultMap and every per-run map that writes use without a
     * null check. The sum maps, uniqueCodeCalItemMap and dataGradeMap stay null until their
     * setters run.
     */
    public FormulaParse() {
        super();
        this.params = new HashMap<>();
        this.resultMap = new HashMap<>();
        this.proportionMap = new HashMap<>();
        this.itemSectionMap = new HashMap<>();
        this.itemSectionResultMap = new HashMap<>();
        this.sectionParamMap = new HashMap<>();
        this.customCalItemMap = new HashMap<>();
        this.outputCustomCalItemValueMap = new HashMap<>();
    }

    public String getClassNameKey() {
        return classNameKey;
    }

    public void setClassNameKey(String classNameKey) {
        this.classNameKey = classNameKey;
    }

    public boolean isSection() {
        return isSection;
    }

    /**
     * Gates every sectioned read and write. When false, only proportion runs store results per
     * section, and every read goes to the unsectioned lookups.
     */
    public void setSection(boolean section) {
        isSection = section;
    }

    public boolean isCalProportion() {
        return this.isCalProportion;
    }

    /**
     * In a proportion run every addResultValue stores per section. BigDecimal writes also skip
     * proportion conversion and scale rounding, and sumItemResultValue does nothing.
     */
    public void setCalProportion(boolean isCalProration) {
        this.isCalProportion = isCalProration;
    }

    public Map<String, Map<String, Object>> getSectionParamMap() {
        return sectionParamMap;
    }

    /**
     * A null map is replaced by an empty one, so a section lookup yields null and the getters fall
     * back, instead of throwing.
     */
    public void setSectionParamMap(Map<String, Map<String, Object>> sectionParamMap) {
        if (null == sectionParamMap) {
            sectionParamMap = new HashMap<>();
        }
        this.sectionParamMap = sectionParamMap;
    }

    public Map<String, Map<String, Object>> getSectionPriorResultMap() {
        return sectionPriorResultMap;
    }

    /**
     * Replaced when null because checkAndReturn calls get on this map without a check.
     */
    public void setSectionPriorResultMap(Map<String, Map<String, Object>> sectionPriorResultMap) {
        if (null == sectionPriorResultMap) {
            sectionPriorResultMap = new HashMap<>();
        }
        this.sectionPriorResultMap = sectionPriorResultMap;
    }

    public Map<String, CalItemVO> getUniqueCodeCalItemMap() {
        return uniqueCodeCalItemMap;
    }

    /**
     * May stay null; dealItemDataScal then leaves BigDecimal results unrounded.
     */
    public void setUniqueCodeCalItemMap(Map<String, CalItemVO> uniqueCodeCalItemMap) {
        this.uniqueCodeCalItemMap = uniqueCodeCalItemMap;
    }

    /**
     * Returns the item's own section keys, or the fallback list when the map is null, the item is
     * absent or its list is empty. For example, an item mapped to an empty list gets the one-entry
     * fallback, not an empty list.
     */
    public List<String> getItemSectionList(String uniqueCode) {
        if (null == itemSectionMap) {
            return DEFAULT_SECTIONLIST;
        }

        List<String> sectionList = itemSectionMap.get(uniqueCode);
        if (null == sectionList || (sectionList.size() == 0)) {
            return DEFAULT_SECTIONLIST;
        }

        return sectionList;
    }


    public Map<String, Map<String, BigDecimal>> getProportionMap() {
        return proportionMap;
    }

    /**
     * convertItemValue reads this map without a null check, so it must not be set to null.
     */
    public void setProportionMap(Map<String, Map<String, BigDecimal>> proportionMap) {
        this.proportionMap = proportionMap;
    }


    public Map<String, List<String>> getItemSectionMap() {
        return itemSectionMap;
    }

    /**
     * Replaced when null so that checkItemIsSection and getItemSectionList can look items up
     * safely.
     */
    public void setItemSectionMap(Map<String, List<String>> itemSectionMap) {
        if (null == itemSectionMap) {
            itemSectionMap = new HashMap<>();
        }
        this.itemSectionMap = itemSectionMap;
    }


    public Map<String, LinkedHashMap<String, Object>> getItemSectionResultMap() {
        return itemSectionResultMap;
    }

    /**
     * The sectioned addResultValue overloads call computeIfAbsent on this map directly, so it must
     * stay non-null.
     */
    public void setItemSectionResultMap(Map<String, LinkedHashMap<String, Object>> itemSectionResultMap) {
        this.itemSectionResultMap = itemSectionResultMap;
    }

    public Map<String, Object> getCustomCalItemMap() {
        return customCalItemMap;
    }

    /**
     * Kept non-null because addCustomCalItemValue calls containsKey on it without a check.
     */
    public void setCustomCalItemMap(Map<String, Object> customCalItemMap) {
        if (null == customCalItemMap) {
            customCalItemMap = new HashMap<>();
        }
        this.customCalItemMap = customCalItemMap;
    }

    public Map<String, Object> getOutputCustomCalItemValueMap() {
        return outputCustomCalItemValueMap;
    }

    /**
     * Kept non-null because addOutputCustomCalItemValue writes to it without a check.
     */
    public void setOutputCustomCalItemValueMap(Map<String, Object> outputCustomCalItemValueMap) {
        if (null == outputCustomCalItemValueMap) {
            outputCustomCalItemValueMap = new HashMap<>();
        }
        this.outputCustomCalItemValueMap = outputCustomCalItemValueMap;
    }

    /**
     * The section test uses calItemUniqueCode, the item being calculated, not uniqueCode, the
     * value being read. A missing section map falls back to the unsectioned value.
     */
    public String getFieldValueAsString(String uniqueCode, String sectionKey, String calItemUniqueCode) {
        if (isSection && checkItemIsSection(calItemUniqueCode)) {
            Map<String, Object> sectionParamMap = this.sectionParamMap.get(sectionKey);

            if (sectionParamMap == null) {
                return getFieldValueAsString(uniqueCode);
            }

            // When the section map exists but lacks the key, the result is null and there is no
            // fallback to the unsectioned value.
            Object obj = sectionParamMap.get(uniqueCode);
            return obj == null ? null : obj.toString();
        } else {
            return getFieldValueAsString(uniqueCode);
        }
    }

    /**
     * Same routing as the String getter, but the stored object is returned as it is, without
     * conversion.
     */
    public Object getFieldValueAsObject(String uniqueCode, String sectionKey, String calItemUniqueCode) {
        if (isSection && checkItemIsSection(calItemUniqueCode)) {
            Map<String, Object> sectionParamMap = this.sectionParamMap.get(sectionKey);

            if (sectionParamMap == null) {
                return getFieldValueAsObject(uniqueCode);
            }

            return sectionParamMap.get(uniqueCode);
        } else {
            return getFieldValueAsObject(uniqueCode);
        }
    }


    /**
     * Adds a third route for sum items, checked only when the sectioned route is not taken. A sum
     * item's value is its original value from originalParams plus the total calculated in this
     * run.
     */
    public BigDecimal getFieldValueAsBigDecimal(String uniqueCode, String sectionKey, String calItemUniqueCode) {


        if (isSection && checkItemIsSection(calItemUniqueCode)) {
            Map<String, Object> sectionParamMap = this.sectionParamMap.get(sectionKey);
            if (sectionParamMap == null) {
                return getFieldValueAsBigDecimal(uniqueCode);
            }

            Object obj = sectionParamMap.get(uniqueCode);
            // Conversion goes through toString, so a BigDecimal, an Integer or a numeric String
            // all parse; a non-numeric String throws NumberFormatException.
            return obj == null ? null : new BigDecimal(obj.toString());
        } else if (checkIsAddSum(uniqueCode)) {
            AddSumVO addSumVO = addSumMap.get(uniqueCode);
            // A USE_SUM_UPDATE sum is rebuilt from params on every read. Other sum types return
            // the running or after-calculation total already stored.
            if (AddSumTypeEnum.USE_SUM_UPDATE == addSumVO.getAddSumType()) {
                calAddSumValue(uniqueCode);
            }
            return getAddSumValueAsBigDecimal(uniqueCode);
        } else {
            return getFieldValueAsBigDecimal(uniqueCode);
        }
    }

    /**
     * Integer form of the BigDecimal getter, using the same three routes.
     */
    public Integer getFieldValueAsInteger(String uniqueCode, String sectionKey, String calItemUniqueCode) {
        if (isSection && checkItemIsSection(calItemUniqueCode)) {
            Map<String, Object> sectionParamMap = this.sectionParamMap.get(sectionKey);

            if (sectionParamMap == null) {
                return getFieldValueAsInteger(uniqueCode);
            }

            Object obj = sectionParamMap.get(uniqueCode);
            // A BigDecimal is truncated by intValue, so 12.7 becomes 12. Any other type is parsed
            // from its text, so the String "12.5" would throw NumberFormatException.
            if (obj instanceof BigDecimal) {
                BigDecimal objvalue = (BigDecimal) obj;
                return objvalue.intValue();
            }
            return obj == null ? null : Integer.parseInt(obj.toString());
        } else if (checkIsAddSum(uniqueCode)) {
            AddSumVO addSumVO = addSumMap.get(uniqueCode);
            if (AddSumTypeEnum.USE_SUM_UPDATE == addSumVO.getAddSumType()) {
                calAddSumValue(uniqueCode);
            }
            // The sum total is truncated toward zero, so 1250.9 reads as 1250.
            return getAddSumValueAsBigDecimal(uniqueCode).intValue();
        } else {
            return getFieldValueAsInteger(uniqueCode);
        }
    }

    /**
     * Converts a sectioned value to Boolean. The String "1" is true, and other strings follow
     * parseBoolean, which accepts only "true" in any case. Non-strings go through
     * getObjectAsBoolean, so an Integer 1 reads as true.
     */
    public Boolean getFieldValueAsBoolean(String uniqueCode, String sectionKey, String calItemUniqueCode) {
        if (isSection && checkItemIsSection(calItemUniqueCode)) {
            Map<String, Object> sectionParamMap = this.sectionParamMap.get(sectionKey);

            if (sectionParamMap == null) {
                return getFieldValueAsBoolean(uniqueCode);
            }


            Object obj = sectionParamMap.get(uniqueCode);

            if (obj == null) {
                return null;
            }

            if (obj instanceof String) {
                if ("1".equals(obj.toString())) {
                    return Boolean.TRUE;
                }

                return Boolean.parseBoolean(String.valueOf(obj));
            }

            return getObjectAsBoolean(obj);

        } else {
            return getFieldValueAsBoolean(uniqueCode);
        }
    }

    /**
     * A Date is returned as is and a String goes through the inherited parseDate. Any other type,
     * such as a Long, yields null.
     */
    public Date getFieldValueAsDate(String uniqueCode, String sectionKey, String calItemUniqueCode) {
        if (isSection && checkItemIsSection(calItemUniqueCode)) {
            Map<String, Object> sectionParamMap = this.sectionParamMap.get(sectionKey);

            if (sectionParamMap == null) {
                return getFieldValueAsDate(uniqueCode);
            }

            Object obj = sectionParamMap.get(uniqueCode);
            if (obj == null) {
                return null;
            }

            if (obj instanceof Date) {
                return (Date) obj;
            }

            if (obj instanceof String) {
                return parseDate(String.valueOf(obj));
            }

            return null;
        } else {
            return getFieldValueAsDate(uniqueCode);
        }
    }

    /**
     * Only an actual DynamicObject in the section map is returned; any other stored type yields
     * null.
     */
    public DynamicObject getFieldValueAsDynamicObject(String uniqueCode, String sectionKey, String calItemUniqueCode) {
        if (isSection && checkItemIsSection(calItemUniqueCode)) {
            Map<String, Object> sectionParamMap = this.sectionParamMap.get(sectionKey);

            if (sectionParamMap == null) {
                return getFieldValueAsDynamicObject(uniqueCode);
            }

            Object obj = sectionParamMap.get(uniqueCode);
            if (obj == null) {
                return null;
            }

            if (obj instanceof DynamicObject) {
                return (DynamicObject) obj;
            }

            return null;
        } else {
            return getFieldValueAsDynamicObject(uniqueCode);
        }
    }

    /**
     * Looks up the entity type for the given number in EntityMetadataCache and wraps the id in a
     * new DynamicObject of that type.
     */
    public DynamicObject getDynamicObjectByEntityNumberAndId(String entityNumber, Object id) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        return new DynamicObject(type, id);
    }

    /**
     * True only for items with two or more section keys. An item with a single section key takes
     * the unsectioned read and write paths.
     */
    private boolean checkItemIsSection(String uniqueCode) {
        if (null == itemSectionMap) {
            return false;
        }

        List<String> sectionKeyList = itemSectionMap.get(uniqueCode);

        if (sectionKeyList != null && sectionKeyList.size() >= 2) {
            return true;
        }

        return false;
    }

    /**
     * BigDecimal write order: proportion conversion, then routing, then scale rounding. On the
     * sectioned path a prior result may replace the value. Example: value 1000 with a 0.5
     * proportion for the section gives 500, which an item with scale 2 stores as 500.00.
     */
    public void addResultValue(String uniqueCode, BigDecimal value, String sectionKey) {

        // In a proportion run the raw value is stored without multiplying by any proportion.
        if (!isCalProportion) {
            value = convertItemValue(uniqueCode, value, sectionKey);
        }

        // Proportion runs always store per section, whatever the item's section count.
        if ((isSection && checkItemIsSection(uniqueCode)) || isCalProportion) {
            LinkedHashMap<String, Object> itemResultMap = itemSectionResultMap.computeIfAbsent(uniqueCode, k -> new LinkedHashMap<String, Object>());
            value = dealItemDataScal(uniqueCode, value);
            // Rounding happens before the prior-result check, so a prior result from
            // sectionPriorResultMap is stored unrounded.
            itemResultMap.put(sectionKey, checkAndReturn(uniqueCode, sectionKey, value));
        } else {
            value = dealItemDataScal(uniqueCode, value);
            addResultValue(uniqueCode, value);
        }
    }

    /**
     * Writes to both resultMap and params, so later items in the formula can read this result as
     * an input. It then adds the value to the live sums that include this item. Only this overload
     * and the Integer one feed sums.
     */
    public void addResultValue(String uniqueCode, BigDecimal value) {
        resultMap.put(uniqueCode, value);
        params.put(uniqueCode, value);
        addItemValueToSum(uniqueCode);
    }

    /**
     * 若为比例项，则将结果转换为比例计算后的值
     *
     * @param uniqueCode 项的编码
     * @param value      计算结果
     * @param sectionKey 项段编码
     * @return 比例转换后的值
     */
    private BigDecimal convertItemValue(String uniqueCode, BigDecimal value, String sectionKey) {
        // A null result passes through unchanged, so no proportion is applied to it.
        if (null == value) {
            return value;
        }

        // Factor is 1 when the item has no proportions or none for this section. Example: {s1:
        // 0.3} with section s2 and value 200 keeps 200.
        Map<String, BigDecimal> proportionMap = this.proportionMap.get(uniqueCode);
        BigDecimal proportion = null;
        if (null == proportionMap) {
            proportion = BigDecimal.ONE;
        } else {
            proportion = proportionMap.get(sectionKey);
            if (null == proportion) {
                proportion = BigDecimal.ONE;
            }
        }

        return proportion.multiply(value);
    }

    /**
     * 处理项目数据精度
     */
    private BigDecimal dealItemDataScal(String uniqueCode, BigDecimal value) {
        // Rounding is skipped for a null value, in proportion runs, and when no item configuration
        // is loaded.
        if (value == null || isCalProportion || uniqueCodeCalItemMap == null) {
            return value;
        }
        CalItemVO item = uniqueCodeCalItemMap.get(uniqueCode);
        if (item == null) {
            return value;
        }
        // Applies the item's own scale and rounding mode; for example 3.14159 at scale 2 with
        // HALF_UP becomes 3.14.
        return value.setScale(item.getScale(),item.getRoundingMode());
    }


    /**
     * Integer writes use the same routing but skip proportion conversion and scale rounding.
     */
    public void addResultValue(String uniqueCode, Integer value, String sectionKey) {
        if ((isSection && checkItemIsSection(uniqueCode)) || isCalProportion) {
            LinkedHashMap<String, Object> itemResultMap = itemSectionResultMap.computeIfAbsent(uniqueCode, k -> new LinkedHashMap<String, Object>());
            itemResultMap.put(sectionKey, checkAndReturn(uniqueCode, sectionKey, value));
        } else {
            addResultValue(uniqueCode, value);
        }
    }

    /**
     * Same double write as the BigDecimal overload, and it also updates the live sums.
     */
    public void addResultValue(String uniqueCode, Integer value) {
        resultMap.put(uniqueCode, value);
        params.put(uniqueCode, value);
        addItemValueToSum(uniqueCode);
    }

    /**
     * Boolean, Date, String, DynamicObject and Object writes share this routing. Their unsectioned
     * forms do not touch the sum totals.
     */
    public void addResultValue(String uniqueCode, Boolean value, String sectionKey) {
        if ((isSection && checkItemIsSection(uniqueCode)) || isCalProportion) {
            LinkedHashMap<String, Object> itemResultMap = itemSectionResultMap.computeIfAbsent(uniqueCode, k -> new LinkedHashMap<String, Object>());
            itemResultMap.put(sectionKey, checkAndReturn(uniqueCode, sectionKey, value));
        } else {
            addResultValue(uniqueCode, value);
        }
    }

    /**
     * Stored in resultMap and params only; no sum update follows.
     */
    public void addResultValue(String uniqueCode, Boolean value) {
        resultMap.put(uniqueCode, value);
        params.put(uniqueCode, value);
    }


    public void addResultValue(String uniqueCode, Date value, String sectionKey) {
        if ((isSection && checkItemIsSection(uniqueCode)) || isCalProportion) {
            LinkedHashMap<String, Object> itemResultMap = itemSectionResultMap.computeIfAbsent(uniqueCode, k -> new LinkedHashMap<String, Object>());
            itemResultMap.put(sectionKey, checkAndReturn(uniqueCode, sectionKey, value));
        } else {
            addResultValue(uniqueCode, value);
        }
    }

    /**
     * Stored in resultMap and params only; no sum update follows.
     */
    public void addResultValue(String uniqueCode, Date value) {
        resultMap.put(uniqueCode, value);
        params.put(uniqueCode, value);
    }

    public void addResultValue(String uniqueCode, String value, String sectionKey) {
        if ((isSection && checkItemIsSection(uniqueCode)) || isCalProportion) {
            LinkedHashMap<String, Object> itemResultMap = itemSectionResultMap.computeIfAbsent(uniqueCode, k -> new LinkedHashMap<String, Object>());
            itemResultMap.put(sectionKey, checkAndReturn(uniqueCode, sectionKey, value));
        } else {
            addResultValue(uniqueCode, value);
        }
    }

    /**
     * Stored in resultMap and params only; no sum update follows.
     */
    public void addResultValue(String uniqueCode, String value) {
        resultMap.put(uniqueCode, value);
        params.put(uniqueCode, value);
    }

    public void addResultValue(String uniqueCode, DynamicObject value, String sectionKey) {
        if ((isSection && checkItemIsSection(uniqueCode)) || isCalProportion) {
            LinkedHashMap<String, Object> itemResultMap = itemSectionResultMap.computeIfAbsent(uniqueCode, k -> new LinkedHashMap<String, Object>());
            itemResultMap.put(sectionKey, checkAndReturn(uniqueCode, sectionKey, value));
        } else {
            addResultValue(uniqueCode, value);
        }
    }

    /**
     * Stored in resultMap and params only; no sum update follows.
     */
    public void addResultValue(String uniqueCode, DynamicObject value) {
        resultMap.put(uniqueCode, value);
        params.put(uniqueCode, value);
    }

    /**
     * Catch-all overload for value types with no dedicated overload; it routes and prior-checks
     * like the others.
     */
    public void addResultValue(String uniqueCode, Object value, String sectionKey) {
        if ((isSection && checkItemIsSection(uniqueCode)) || isCalProportion) {
            LinkedHashMap<String, Object> itemResultMap = itemSectionResultMap.computeIfAbsent(uniqueCode, k -> new LinkedHashMap<String, Object>());
            itemResultMap.put(sectionKey, checkAndReturn(uniqueCode, sectionKey, value));
        } else {
            addResultValue(uniqueCode, value);
        }
    }

    /**
     * Stored in resultMap and params only; no sum update follows.
     */
    public void addResultValue(String uniqueCode, Object value) {
        resultMap.put(uniqueCode, value);
        params.put(uniqueCode, value);
    }


    /**
     * Folds an item's per-section results into one unsectioned result in resultMap and params. It
     * runs only when sectioning is on and this is not a proportion run. It does not update the sum
     * totals.
     */
    public void sumItemResultValue(String uniqueCode) {
        // 是分段项,且不需要计算比例
        if (!isSection || isCalProportion) {
            return;
        }

        // When the item has no section results, resultMap and params keep whatever they held.
        LinkedHashMap<String, Object> itemResultMap = itemSectionResultMap.get(uniqueCode);
        if (itemResultMap == null || (itemResultMap.size() == 0)) {
            return;
        }

        BigDecimal result = BigDecimal.ZERO;
        Object otherResult = null;

        // BigDecimal sections are summed. Any other entry, including an Integer or a null, becomes
        // otherResult, and the last one in section insertion order is kept.
        for (Map.Entry<String, Object> entry : itemResultMap.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof BigDecimal) {
                result = result.add((BigDecimal) value);
            } else {
                otherResult = value;
            }
        }

        // Any non-BigDecimal section result replaces the sum. Example: {s1: 100, s2: 50.5} stores
        // 150.5, while {s1: 100, s2: "x"} stores "x".
        if (otherResult != null) {
            resultMap.put(uniqueCode, otherResult);
            params.put(uniqueCode, otherResult);
        } else {
            resultMap.put(uniqueCode, result);
            params.put(uniqueCode, result);
        }
    }

    /**
     * Returns the prior result for this item and section when one exists, or the newly computed
     * value otherwise. A null prior entry does not override the value.
     */
    private Object checkAndReturn(String uniqueCode, String sectionKey, Object value) {
        Map<String,Object> priorSectionResultMap=sectionPriorResultMap.get(uniqueCode);
        if (priorSectionResultMap == null) {
            return value;
        }


        Object result = priorSectionResultMap.get(sectionKey);
        if (result == null) {
            return value;
        }

        return result;
    }

    /**
     * Sets the section that the emitted code reads and writes through sectionKey.
     */
    protected void setCurrentSectionKey(String sectionKey) {
        this.sectionKey = sectionKey;
    }


    /**
     * Returns the custom item's value as text, or "" when the map is null, the key is absent or
     * the value is null.
     */
    public String getCustomCalItemValue(String uniqueCode) {
        if (null != customCalItemMap) {
            log.error("customCalItemMap = " + customCalItemMap + ", uniqueCode=" + uniqueCode);
            Object obj = customCalItemMap.get(uniqueCode);
            return obj == null ? "" : obj.toString();
        }

        return "";
    }

    /**
     * Returns null unless the stored custom value is a DynamicObject.
     */
    public DynamicObject getCustomCalItemValueAsDynamicObj(String uniqueCode) {
        if (null != customCalItemMap) {
            log.error("customCalItemMap = " + customCalItemMap + ", uniqueCode=" + uniqueCode);
            Object obj = customCalItemMap.get(uniqueCode);
            if (obj instanceof DynamicObject) {
                return (DynamicObject) obj;
            }
        }
        return null;
    }

    /**
     * Only updates custom items already registered through setCustomCalItemMap. For example, with
     * {a: 1}, a call for "b" changes nothing, while a call for "a" replaces 1.
     */
    public void addCustomCalItemValue(String uniqueCode, Object value) {
        //优先判断自定义计算项列表是否包含对应的自定义计算项
        if (!customCalItemMap.containsKey(uniqueCode)) {
            return;
        }

        //修改自定义计算项值
        customCalItemMap.put(uniqueCode, value);
    }

    /**
     * 用于写入自定义计算项的最终结果
     */
    public void addOutputCustomCalItemValue(String uniqueCode, Object value) {
        // Unlike addCustomCalItemValue, there is no registration check, and the value goes to the
        // final-output map, not the intermediate one.
        outputCustomCalItemValueMap.put(uniqueCode, value);
    }

    //数组
    public Object[] getFieldValueAsObjectArray(String uniqueCode, String sectionKey, String calItemUniqueCode) {
        // Unlike the scalar getters, a missing section map yields null, except in proportion runs,
        // where the unsectioned value is used.
        if (isSection && checkItemIsSection(calItemUniqueCode)) {
            Map<String, Object> sectionParamMap = this.sectionParamMap.get(sectionKey);

            if (sectionParamMap == null) {
                if (isCalProportion) {
                    //如果是比例段的计算，则取无分段值
                    return getFieldValueAsObjectArray(uniqueCode);
                }
                return null;
            }

            Object obj = sectionParamMap.get(uniqueCode);
            // Any stored object array, such as String[] or BigDecimal[], is returned; any other
            // type yields null.
            return (obj instanceof Object[]) ? (Object[]) obj : null;
        } else {
            return getFieldValueAsObjectArray(uniqueCode);
        }
    }

    public String[] getFieldValueAsStringArray(String uniqueCode, String sectionKey, String calItemUniqueCode) {
        if (isSection && checkItemIsSection(calItemUniqueCode)) {
            Map<String, Object> sectionParamMap = this.sectionParamMap.get(sectionKey);

            if (sectionParamMap == null) {
                if (isCalProportion) {
                    //如果是比例段的计算，则取无分段值
                    return getFieldValueAsStringArray(uniqueCode);
                }
                return null;
            }

            Object obj = sectionParamMap.get(uniqueCode);
            // A stored value that is not a String[] yields null.
            return (obj instanceof String[]) ? (String[]) obj : null;
        } else {
            return getFieldValueAsStringArray(uniqueCode);
        }
    }

    public BigDecimal[] getFieldValueAsBigDecimalArray(String uniqueCode, String sectionKey, String calItemUniqueCode) {
        if (isSection && checkItemIsSection(calItemUniqueCode)) {
            Map<String, Object> sectionParamMap = this.sectionParamMap.get(sectionKey);

            if (sectionParamMap == null) {
                if (isCalProportion) {
                    //如果是比例段的计算，则取无分段值
                    return getFieldValueAsBigDecimalArray(uniqueCode);
                }
                return null;
            }

            Object obj = sectionParamMap.get(uniqueCode);
            // A stored value that is not a BigDecimal[] yields null.
            return (obj instanceof BigDecimal[]) ? (BigDecimal[]) obj : null;
        } else {
            return getFieldValueAsBigDecimalArray(uniqueCode);
        }
    }

    public Boolean[] getFieldValueAsBooleanArray(String uniqueCode, String sectionKey, String calItemUniqueCode) {
        if (isSection && checkItemIsSection(calItemUniqueCode)) {
            Map<String, Object> sectionParamMap = this.sectionParamMap.get(sectionKey);

            if (sectionParamMap == null) {
                if (isCalProportion) {
                    //如果是比例段的计算，则取无分段值
                    return getFieldValueAsBooleanArray(uniqueCode);
                }
                return null;
            }

            Object obj = sectionParamMap.get(uniqueCode);
            // Conversion of the stored value is left to the inherited getBooleanArray.
            return getBooleanArray(obj);
        } else {
            return getFieldValueAsBooleanArray(uniqueCode);
        }
    }

    public Integer[] getFieldValueAsIntegerArray(String uniqueCode, String sectionKey, String calItemUniqueCode) {
        if (isSection && checkItemIsSection(calItemUniqueCode)) {
            Map<String, Object> sectionParamMap = this.sectionParamMap.get(sectionKey);

            if (sectionParamMap == null) {
                if (isCalProportion) {
                    //如果是比例段的计算，则取无分段值
                    return getFieldValueAsIntegerArray(uniqueCode);
                }
                return null;
            }

            Object obj = sectionParamMap.get(uniqueCode);
            // Conversion of the stored value is left to the inherited getIntArray.
            return getIntArray(obj);
        } else {
            return getFieldValueAsIntegerArray(uniqueCode);
        }
    }

    public Date[] getFieldValueAsDateArray(String uniqueCode, String sectionKey, String calItemUniqueCode) {
        if (isSection && checkItemIsSection(calItemUniqueCode)) {
            Map<String, Object> sectionParamMap = this.sectionParamMap.get(sectionKey);

            if (sectionParamMap == null) {
                if (isCalProportion) {
                    //如果是比例段的计算，则取无分段值
                    return getFieldValueAsDateArray(uniqueCode);
                }
                return null;
            }

            Object obj = sectionParamMap.get(uniqueCode);
            // Conversion of the stored value is left to the inherited getDateArray.
            return getDateArray(obj);
        } else {
            return getFieldValueAsDateArray(uniqueCode);
        }
    }

    /**
     * Reads params directly and ignores both section arguments; only a stored Map[] is returned.
     */
    public Map<String, Object>[] getFieldValueAsDynamicArray(String uniqueCode, String sectionKey, String calItemUniqueCode) {
        if (params != null) {
            Object obj = params.get(uniqueCode);
            return (obj instanceof Map[]) ? (Map[]) obj : null;
        }
        return null;
    }

    /**
     * Reads params directly and ignores both section arguments; only a stored DynamicObject[] is
     * returned.
     */
    public DynamicObject[] getFieldValueAsDynamicObjectArray(String uniqueCode, String sectionKey, String calItemUniqueCode) {
        if (params != null) {
            Object obj = params.get(uniqueCode);
            return (obj instanceof DynamicObject[]) ? (DynamicObject[]) obj : null;
        }
        return null;
    }

    /**
     * Meant to run after every item is calculated. It rebuilds only the AFTER_CAL_SUM totals from
     * the final params, and other sum types keep their stored totals.
     */
    public void calAddSumValueAfterAllCal() {
        if (addSumMap == null) {
            return;
        }
        for (Map.Entry<String, AddSumVO> entry : addSumMap.entrySet()) {
            // 只对在所有计算结束后计算类型做计算
            if (AddSumTypeEnum.AFTER_CAL_SUM != entry.getValue().getAddSumType()) {
                continue;
            }
            calAddSumValue(entry.getKey());
        }
    }

    /**
     * 返回所有合计项信息，返回的信息中包含对应的计算项相关值
     *
     * @return 合计项信息
     */
    public Map<String, AddSumVO> getAddSumMap() {
        // With no sum configuration an empty new map is returned, and nothing is computed.
        if (addSumMap == null) {
            return new HashMap<>();
        }
        // Fills each sum VO in place and returns the same map. totalValue is the original value
        // plus this run's total. Example: original 1000 and calculated 234.567 with scale 2
        // HALF_UP give currentCalValue 234.57 and totalValue 1234.57. Without a calculated
        // BigDecimal, the total is the original value only and is not rounded.
        for (Map.Entry<String, AddSumVO> entry : addSumMap.entrySet()) {
            BigDecimal sumAfterCal = BigDecimal.ZERO;
            AddSumVO addSumVO = entry.getValue();
            // originalParams is read here without a null check, unlike in
            // getAddSumValueAsBigDecimal.
            Object originalValue = originalParams.get(entry.getKey());
            Object afterCalValue = addSumValueMap.get(entry.getKey());
            if (originalValue instanceof BigDecimal) {
                sumAfterCal = sumAfterCal.add((BigDecimal) originalValue);
            } else if (originalValue instanceof Integer) {
                sumAfterCal = sumAfterCal.add(new BigDecimal((Integer) originalValue));
            }


            // An Integer total is widened to BigDecimal so that it can be scaled and added.
            if (afterCalValue instanceof Integer) {
                afterCalValue = new BigDecimal((Integer) afterCalValue);
            }
            Integer scale = addSumVO.getScale();

            if(Objects.nonNull(scale) && afterCalValue instanceof BigDecimal){
                afterCalValue=((BigDecimal) afterCalValue).setScale(scale,addSumVO.getRoundingMode());
            }

            if (afterCalValue instanceof BigDecimal) {
                sumAfterCal = sumAfterCal.add((BigDecimal) afterCalValue);

                if(Objects.nonNull(scale)){
                    sumAfterCal=sumAfterCal.setScale(scale,addSumVO.getRoundingMode());
                }
            }

            addSumVO.setOriginalValue(originalValue);
            addSumVO.setCurrentCalValue(afterCalValue);

            addSumVO.setTotalValue(sumAfterCal);
        }
        return addSumMap;
    }

    /**
     * Resets all running totals and rebuilds the item-to-sum index. It must run before item values
     * are written, because addItemValueToSum returns early while the index is null. Null VO
     * entries are skipped, but each VO's item set must be non-null.
     */
    public void setAddSumMap(Map<String, AddSumVO> addSumMap) {
        if (addSumMap == null) {
            addSumMap = new HashMap<>();
        }
        this.addSumMap = addSumMap;
        this.addSumValueMap = new HashMap<>(addSumMap.size());
        this.itemToAddSumMap = new HashMap<>();
        for (Map.Entry<String, AddSumVO> entry : addSumMap.entrySet()) {
            AddSumVO addSumVO = entry.getValue();
            if (addSumVO == null) {
                continue;
            }
            Set<String> addSumItemUniqueCodeSet = addSumVO.getAddSumItemUniqueCodeSet();
            for (String itemUniqueCode : addSumItemUniqueCodeSet) {
                // Builds the reverse index. For example, S1 over {a, b} and S2 over {a} give
                // a→[S1, S2] and b→[S1].
                itemToAddSumMap.computeIfAbsent(itemUniqueCode, k -> new ArrayList<>());
                itemToAddSumMap.computeIfPresent(itemUniqueCode, (k, v) -> {
                    v.add(addSumVO);
                    return v;
                });
            }

        }
    }

    /**
     * 计算合计项的值，这里计算出来的合计项值仅包含本次计算计算项的值
     *
     * @param uniqueCode 合计项uniqueCode
     */
    private void calAddSumValue(String uniqueCode) {
        // Recomputes a sum from scratch out of the current params and overwrites any running
        // total. Example: a=100, added with proportion 1, and b="20", subtracted with proportion
        // 0.5, give 100 − 10 = 90.
        if (addSumMap == null) {
            return;
        }
        AddSumVO addSumVO = addSumMap.get(uniqueCode);
        if (Objects.nonNull(addSumVO)) {
            BigDecimal addSumValue = BigDecimal.ZERO;
            Set<String> addSumItemUniqueCodeSet = addSumVO.getAddSumItemUniqueCodeSet();
            for (String itemUniqueCode : addSumItemUniqueCodeSet) {
                Object itemValue = params.get(itemUniqueCode);
                BigDecimal proportion = BigDecimal.ONE;
                if (Objects.nonNull(addSumVO.getItemProportionMap().get(itemUniqueCode))) {
                    proportion = addSumVO.getItemProportionMap().get(itemUniqueCode);
                }
                // String item values are parsed, so a non-numeric string throws
                // NumberFormatException. A null or any other type contributes nothing.
                if (itemValue instanceof String) {
                    itemValue = new BigDecimal((String) itemValue);
                }
                // A missing isAdd flag counts as add; only an explicit false subtracts.
                Boolean isAdd = addSumVO.getItemIsAddMap().get(itemUniqueCode);
                if (itemValue instanceof BigDecimal) {
                    if (!Objects.isNull(isAdd) && !isAdd) {
                        addSumValue = addSumValue.subtract(((BigDecimal) itemValue).multiply(proportion));
                    } else {
                        addSumValue = addSumValue.add(((BigDecimal) itemValue).multiply(proportion));
                    }
                } else if (itemValue instanceof Integer) {

                    if (!Objects.isNull(isAdd) && !isAdd) {
                        addSumValue = addSumValue.subtract(new BigDecimal((Integer) itemValue).multiply(proportion));
                    } else {

                        addSumValue = addSumValue.add(new BigDecimal((Integer) itemValue).multiply(proportion));
                    }
                }
            }
            addSumValueMap.put(uniqueCode, addSumValue);
        }
    }

    /**
     * 在项计算后，计算包含此项的实时的合计项值
     *
     * @param itemUniqueCode 计算项uniqueCode
     */
    private void addItemValueToSum(String itemUniqueCode) {
        // Updates ITEM_UPDATE_SUM totals after each item write by adding the item's value times
        // its proportion. Each call adds again, so writing the same item twice counts it twice in
        // the running total.
        if (itemToAddSumMap == null) {
            return;
        }
        List<AddSumVO> addSums = itemToAddSumMap.get(itemUniqueCode);
        if (addSums == null || addSums.isEmpty()) {
            return;
        }
        for (AddSumVO addSum : addSums) {
            // 计算类型不是 计算时实时合计 的不作处理
            if (AddSumTypeEnum.ITEM_UPDATE_SUM != addSum.getAddSumType()) {
                continue;
            }
            Object addSumValue = addSumValueMap.get(addSum.getUniqueCode());
            // Reads the item's value through the inherited single-argument getter, after
            // addResultValue has put it into params.
            BigDecimal itemValue = getFieldValueAsBigDecimal(itemUniqueCode);
            BigDecimal proportion = BigDecimal.ONE;
            if (Objects.nonNull(addSum.getItemProportionMap().get(itemUniqueCode))) {
                proportion = addSum.getItemProportionMap().get(itemUniqueCode);
            }
            Boolean isAdd = addSum.getItemIsAddMap().get(itemUniqueCode);
            // The first contribution starts from zero. Example: a total of 50 and an item of 30
            // with proportion 0.5 and isAdd false give 50 − 15 = 35.
            if (addSumValue == null) {
                addSumValue = BigDecimal.ZERO;
            }

            if (addSumValue instanceof BigDecimal) {
                if (!Objects.isNull(isAdd) && !isAdd) {
                    addSumValue = ((BigDecimal) addSumValue).subtract(itemValue.multiply(proportion));
                } else {
                    addSumValue = ((BigDecimal) addSumValue).add(itemValue.multiply(proportion));
                }
            } else if (addSumValue instanceof Integer) {
                if (!Objects.isNull(isAdd) && !isAdd) {
                    addSumValue = new BigDecimal((Integer) addSumValue).subtract(itemValue.multiply(proportion));
                } else {
                    addSumValue = new BigDecimal((Integer) addSumValue).add(itemValue.multiply(proportion));
                }
            }

            addSumValueMap.put(addSum.getUniqueCode(), addSumValue);

        }
    }

    /**
     * A code counts as a sum item exactly when addSumMap holds a VO for it.
     */
    private boolean checkIsAddSum(String uniqueCode) {
        if (addSumMap == null) {
            return false;
        }
        AddSumVO addSumVO = addSumMap.get(uniqueCode);
        return addSumVO != null;
    }

    /**
     * Returns the original value plus this run's total, with null or non-numeric parts counted as
     * zero and no scale applied. Example: original 1000 and calculated 250 give 1250. A null
     * originalParams returns zero at once, and the calculated part is not added.
     */
    private BigDecimal getAddSumValueAsBigDecimal(String uniqueCode) {
        BigDecimal returnValue = BigDecimal.ZERO;
        if (originalParams == null) {
            return returnValue;
        }
        Object originalValue = originalParams.get(uniqueCode);
        if (originalValue == null) {
            originalValue = BigDecimal.ZERO;
        }
        if (originalValue instanceof BigDecimal) {
            returnValue = returnValue.add((BigDecimal) originalValue);
        } else if (originalValue instanceof Integer) {
            returnValue = returnValue.add(new BigDecimal((Integer) originalValue));
        }

        if (addSumValueMap == null) {
            return returnValue;
        }
        Object calculatingValue = addSumValueMap.get(uniqueCode);
        if (calculatingValue == null) {
            calculatingValue = BigDecimal.ZERO;
        }
        if (calculatingValue instanceof BigDecimal) {
            returnValue = returnValue.add((BigDecimal) calculatingValue);
        } else if (calculatingValue instanceof Integer) {
            returnValue = returnValue.add(new BigDecimal((Integer) calculatingValue));
        }

        return returnValue;
    }

    /**
     * dataGradeMap must be set first. A missing grade or a null result gives 0, and a non-integer
     * result text throws NumberFormatException.
     */
    public Integer getDataGradeResultToInteger(String dataGradeUniqueCode, String resultKey, Object... params) {
        DataGradeVO dataGradeVO = dataGradeMap.get(dataGradeUniqueCode);
        if (Objects.nonNull(dataGradeVO)) {
            Object result = dataGradeVO.getDataGradeResult(resultKey, params);
            return Objects.isNull(result) ? 0 : Integer.parseInt(result.toString());
        }
        return 0;
    }

    /**
     * A missing grade or a null result gives zero, and a non-numeric result text throws
     * NumberFormatException.
     */
    public BigDecimal getDataGradeResultToBigDecimal(String dataGradeUniqueCode, String resultKey, Object... params) {
        DataGradeVO dataGradeVO = dataGradeMap.get(dataGradeUniqueCode);
        if (Objects.nonNull(dataGradeVO)) {
            Object result = dataGradeVO.getDataGradeResult(resultKey, params);
            return Objects.isNull(result) ? BigDecimal.ZERO : new BigDecimal(result.toString());
        }
        return BigDecimal.ZERO;
    }

    /**
     * A missing grade or a null result gives "".
     */
    public String getDataGradeResultToString(String dataGradeUniqueCode, String resultKey, Object... params) {
        DataGradeVO dataGradeVO = dataGradeMap.get(dataGradeUniqueCode);
        if (Objects.nonNull(dataGradeVO)) {
            Object result = dataGradeVO.getDataGradeResult(resultKey, params);
            return Objects.isNull(result) ? "" : result.toString();
        }
        return "";
    }

    /**
     * Null unless the grade result is a DynamicObject.
     */
    public DynamicObject getDataGradeResultToDynamicObject(String dataGradeUniqueCode, String resultKey, Object... params) {
        DataGradeVO dataGradeVO = dataGradeMap.get(dataGradeUniqueCode);
        if (Objects.nonNull(dataGradeVO)) {
            Object result = dataGradeVO.getDataGradeResult(resultKey, params);
            return (result instanceof DynamicObject) ? (DynamicObject) result : null;
        }
        return null;
    }

    /**
     * A Date is returned as is and a String goes through parseDate; any other result, or a missing
     * grade, yields null.
     */
    public Date getDataGradeResultToDate(String dataGradeUniqueCode, String resultKey, Object... params) {
        DataGradeVO dataGradeVO = dataGradeMap.get(dataGradeUniqueCode);
        if (Objects.nonNull(dataGradeVO)) {
            Object result = dataGradeVO.getDataGradeResult(resultKey, params);
            if (result instanceof Date) {
                return (Date) result;
            } else if (result instanceof String) {
                return parseDate(String.valueOf(result));
            }
        }

        return null;
    }

    public void setDataGradeMap(Map<String, DataGradeVO> dataGradeMap) {
        this.dataGradeMap = dataGradeMap;
    }


    //修改计算项结果值
    public void updateCalItemValue(String uniqueCode, Object value) {
        // Writes params only, so later formula reads see the new value. resultMap and the sum
        // totals are left unchanged.
        this.params.put(uniqueCode, value);
    }

    //修改计算项分段结果值
    public void updateCalItemValue(String uniqueCode, Object value, String sectionKey, String calItemUniqueCode) {
        // On the sectioned path the value goes into that section's param map. When no map exists
        // for the section, the update is dropped and there is no fallback to params.
        if (isSection && checkItemIsSection(calItemUniqueCode)) {
            Map<String, Object> sectionParamMap = this.sectionParamMap.get(sectionKey);

            if (sectionParamMap == null) {
                return;
            }
            sectionParamMap.put(uniqueCode, value);
        } else {
            updateCalItemValue(uniqueCode, value);
        }
    }

    /**
     * Returns date1 minus date2 in whole seconds, so the result is positive when date1 is later.
     * Example: 10:01:30 minus 10:00:00 gives 90. Either date being null gives 0.
     */
    public long minusData(Date date1, Date date2) {
        if (date1 == null || date2 == null) {
            return 0;
        }
        //获取两个Date相差的秒数
        return ChronoUnit.SECONDS.between(date2.toInstant(), date1.toInstant());

    }

    /**
     * Serialises the collection's rows through DynamicObjectUtil into an array of maps; a null
     * collection gives null.
     */
    public Map[] getDynamicObjectCollectionAsMapArray(DynamicObjectCollection collection) {
        if (collection == null) {
            return null;
        }
        return DynamicObjectUtil.serializeToListMap(collection.toArray(new DynamicObject[0])).toArray(new Map[0]);
    }
}
