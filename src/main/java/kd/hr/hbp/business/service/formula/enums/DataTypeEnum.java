/*
 * Lists the data types a formula value can have, each with a code and two localized texts, and
 * offers lookups between them. getDataType turns loose type names, Java class names among them,
 * into a constant. changeArrayToSingleType and isArrayType work on the array variants, and
 * isArrayType does so through the ARRAY_TYPE map. getByAlias resolves a localized display text
 * back to a constant through a static cache, which is shared by all callers and rebuilt at most
 * every 600000 ms.
 */
package kd.hr.hbp.business.service.formula.enums;

import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.LocaleString;
import kd.hr.hbp.business.service.formula.entity.HBPI18NParam;

public enum DataTypeEnum {

    OBJECT("OBJECT", new HBPI18NParam("OBJECT", "DataTypeEnum_14", "hrmp-hbp-business"), new HBPI18NParam("对象","DataTypeEnum_16","hrmp-hbp-business")),
    NUM("NUM", new HBPI18NParam("NUM", "DataTypeEnum_0", "hrmp-hbp-business"), new HBPI18NParam("数值","DataTypeEnum_17","hrmp-hbp-business")),
    TEXT("TEXT", new HBPI18NParam("TEXT", "DataTypeEnum_1", "hrmp-hbp-business"), new HBPI18NParam("文本","DataTypeEnum_18","hrmp-hbp-business")),
    BOOLEAN("BOOLEAN", new HBPI18NParam("BOOLEAN", "DataTypeEnum_2", "hrmp-hbp-business"),new HBPI18NParam("布尔","DataTypeEnum_19","hrmp-hbp-business")),
    INT("INT", new HBPI18NParam("INT", "DataTypeEnum_3", "hrmp-hbp-business"),new HBPI18NParam("整型","DataTypeEnum_20","hrmp-hbp-business")),
    DATE("DATE", new HBPI18NParam("DATE", "DataTypeEnum_4", "hrmp-hbp-business"), new HBPI18NParam("日期","DataTypeEnum_21","hrmp-hbp-business")),
    MONEY("MONEY", new HBPI18NParam("MONEY", "DataTypeEnum_5", "hrmp-hbp-business"), new HBPI18NParam("金额","DataTypeEnum_22","hrmp-hbp-business")),
    ARRAY_NUM("ARR_NUM", new HBPI18NParam("ARR_NUM", "DataTypeEnum_6", "hrmp-hbp-business"), new HBPI18NParam("数值数组","DataTypeEnum_23","hrmp-hbp-business")),
    ARRAY_STRING("ARR_TEXT", new HBPI18NParam("ARR_TEXT", "DataTypeEnum_7", "hrmp-hbp-business"), new HBPI18NParam("文本数组","DataTypeEnum_24","hrmp-hbp-business")),
    ARRAY_BOOLEAN("ARR_BOOLEAN", new HBPI18NParam("ARR_BOOLEAN", "DataTypeEnum_8", "hrmp-hbp-business"), new HBPI18NParam("布尔数组","DataTypeEnum_25","hrmp-hbp-business")),
    ARRAY_INT("ARR_INT", new HBPI18NParam("ARR_INT", "DataTypeEnum_9", "hrmp-hbp-business"), new HBPI18NParam("整型数组","DataTypeEnum_27","hrmp-hbp-business")),
    ARRAY_DATE("ARR_DATE", new HBPI18NParam("ARR_DATE", "DataTypeEnum_10", "hrmp-hbp-business"), new HBPI18NParam("日期数组","DataTypeEnum_28","hrmp-hbp-business")),
    ARRAY_OBJECT("ARR_OBJ", new HBPI18NParam("ARR_OBJ", "DataTypeEnum_13", "hrmp-hbp-business"), new HBPI18NParam("对象数组","DataTypeEnum_26","hrmp-hbp-business")),
    BASE("BASE", new HBPI18NParam("BASE", "DataTypeEnum_11", "hrmp-hbp-business"), new HBPI18NParam("基础资料","DataTypeEnum_29","hrmp-hbp-business")),
    NULL("NULL", new HBPI18NParam("NULL", "DataTypeEnum_12", "hrmp-hbp-business"), new HBPI18NParam("NULL","DataTypeEnum_12","hrmp-hbp-business")),
    DATETIME("DATETIME", new HBPI18NParam("DATETIME", "DataTypeEnum_15", "hrmp-hbp-business"),new HBPI18NParam("长日期","DataTypeEnum_30","hrmp-hbp-business")),
    ARRAY_DYNAMIC("ARR_DYNAMIC", new HBPI18NParam("ARR_DYNAMIC", "DataTypeEnum_31", "hrmp-hbp-business"),new HBPI18NParam("动态数组","DataTypeEnum_32","hrmp-hbp-business")),
    ARRAY_BASE("ARR_BASE", new HBPI18NParam("ARR_BASE", "DataTypeEnum_35", "hrmp-hbp-business"), new HBPI18NParam("基础资料数组","DataTypeEnum_36","hrmp-hbp-business")),
    ARRAY_DATETIME("ARR_DATETIME", new HBPI18NParam("ARR_DATETIME", "DataTypeEnum_37", "hrmp-hbp-business"),new HBPI18NParam("长日期数组","DataTypeEnum_38","hrmp-hbp-business")),
    ARRAY_MONEY("ARR_MONEY", new HBPI18NParam("ARR_MONEY", "DataTypeEnum_39", "hrmp-hbp-business"), new HBPI18NParam("金额数组","DataTypeEnum_40","hrmp-hbp-business")),
    DYNAMIC_OBJECT("DYNAMIC_OBJECT", new HBPI18NParam("DYNAMIC_OBJECT", "DataTypeEnum_41", "hrmp-hbp-business"), new HBPI18NParam("动态对象","DataTypeEnum_42","hrmp-hbp-business"));
    ;


    /**
     * ARRAY_TYPE is keyed by this value, and for array types it differs from the constant name:
     * ARRAY_STRING has code ARR_TEXT.
     */
    private final String code;
    private final HBPI18NParam alias;
    private final HBPI18NParam tipLocaleString;

    DataTypeEnum(String code, HBPI18NParam alias, HBPI18NParam tipLocaleString) {
        this.code = code;
        this.alias = alias;
        this.tipLocaleString = tipLocaleString;
    }

    public String getCode() {
        return code;
    }

    /**
     * Loads the text anew on each call through loadKDString rather than keeping it.
     */
    public String getAlias() {
        return alias.loadKDString();
    }

    /**
     * This tip text is separate from the alias and is not indexed by getAliasCacheMap, so
     * getByAlias never matches it.
     */
    public String getTipLocaleString() {
        return tipLocaleString.loadKDString();
    }

    /**
     * Compares case-insensitively against fixed spellings and returns null when nothing matches,
     * null input included, since equalsIgnoreCase(null) is false. For example, "Integer[]" and
     * "INT[]" both give ARRAY_INT, and "Long" gives null. No spelling here yields ARRAY_DYNAMIC,
     * ARRAY_BASE, ARRAY_DATETIME, ARRAY_MONEY, DYNAMIC_OBJECT or NULL.
     */
    public static DataTypeEnum getDataType(String name) {
        DataTypeEnum dataType = null;
        if ("string".equalsIgnoreCase(name) || "text".equalsIgnoreCase(name)) {
            dataType = DataTypeEnum.TEXT;
        } else if ("decimal".equalsIgnoreCase(name) || "numberic".equalsIgnoreCase(name)
                || "bigdecimal".equalsIgnoreCase(name) || "num".equalsIgnoreCase(name)
                || "number".equalsIgnoreCase(name)) {
            dataType = DataTypeEnum.NUM;
        } else if ("boolean".equalsIgnoreCase(name) || "bool".equalsIgnoreCase(name)) {
            dataType = DataTypeEnum.BOOLEAN;
        } else if ("integer".equalsIgnoreCase(name) || "int".equalsIgnoreCase(name)) {
            dataType = DataTypeEnum.INT;
        } else if ("date".equalsIgnoreCase(name)) {
            dataType = DataTypeEnum.DATE;
        } else if ("datetime".equalsIgnoreCase(name)) {
            dataType = DataTypeEnum.DATETIME;
        } else if ("object".equalsIgnoreCase(name)) {
            dataType = DataTypeEnum.OBJECT;
        } else if ("array_num".equalsIgnoreCase(name) || "BigDecimal[]".equalsIgnoreCase(name)) {
            dataType = DataTypeEnum.ARRAY_NUM;
        } else if ("array_string".equalsIgnoreCase(name) || "array_text".equalsIgnoreCase(name)
                || "String[]".equalsIgnoreCase(name)) {
            dataType = DataTypeEnum.ARRAY_STRING;
        } else if ("array_boolean".equalsIgnoreCase(name) || "Boolean[]".equalsIgnoreCase(name)
                || "boolean[]".equalsIgnoreCase(name)) {
            dataType = DataTypeEnum.ARRAY_BOOLEAN;
        } else if ("array_int".equalsIgnoreCase(name) || "Integer[]".equalsIgnoreCase(name)
                || "int[]".equalsIgnoreCase(name)) {
            dataType = DataTypeEnum.ARRAY_INT;
        } else if ("array_date".equalsIgnoreCase(name) || "Date[]".equalsIgnoreCase(name)) {
            dataType = DataTypeEnum.ARRAY_DATE;
        } else if ("array_obj".equalsIgnoreCase(name) || "array_object".equalsIgnoreCase(name)
                || "Object[]".equalsIgnoreCase(name)) {
            dataType = DataTypeEnum.ARRAY_OBJECT;
        } else if ("amount".equalsIgnoreCase(name) || "money".equalsIgnoreCase(name)) {
            dataType = DataTypeEnum.MONEY;
        } else if ("base".equalsIgnoreCase(name)) {
            dataType = DataTypeEnum.BASE;
        }
        return dataType;
    }

    /**
     * Maps six array types to their element type. Every other value comes back unchanged,
     * including ARRAY_MONEY, ARRAY_DATETIME, ARRAY_BASE, ARRAY_DYNAMIC, non-array types and null.
     */
    public static DataTypeEnum changeArrayToSingleType(DataTypeEnum arrayType) {
        if (DataTypeEnum.ARRAY_DATE == arrayType) {
            return DataTypeEnum.DATE;
        }
        if (DataTypeEnum.ARRAY_INT == arrayType) {
            return DataTypeEnum.INT;
        }
        if (DataTypeEnum.ARRAY_BOOLEAN == arrayType) {
            return DataTypeEnum.BOOLEAN;
        }
        if (DataTypeEnum.ARRAY_STRING == arrayType) {
            return DataTypeEnum.TEXT;
        }
        if (DataTypeEnum.ARRAY_NUM == arrayType) {
            return DataTypeEnum.NUM;
        }
        if (DataTypeEnum.ARRAY_OBJECT == arrayType) {
            return DataTypeEnum.OBJECT;
        }
        return arrayType;
    }

    /**
     * Filled once in the static block below, which runs after all constants exist, so getCode
     * already has its value there. The keys are codes, not constants.
     */
    private static final Map<String, DataTypeEnum> ARRAY_TYPE;

    static {
        ARRAY_TYPE = new HashMap<>();
        ARRAY_TYPE.put(ARRAY_NUM.getCode(), DataTypeEnum.ARRAY_NUM);
        ARRAY_TYPE.put(ARRAY_STRING.getCode(), DataTypeEnum.ARRAY_STRING);
        ARRAY_TYPE.put(ARRAY_BOOLEAN.getCode(), DataTypeEnum.ARRAY_BOOLEAN);
        ARRAY_TYPE.put(ARRAY_INT.getCode(), DataTypeEnum.ARRAY_INT);
        ARRAY_TYPE.put(ARRAY_DATE.getCode(), DataTypeEnum.ARRAY_DATE);
        ARRAY_TYPE.put(ARRAY_OBJECT.getCode(), DataTypeEnum.ARRAY_OBJECT);
        ARRAY_TYPE.put(ARRAY_DYNAMIC.getCode(), DataTypeEnum.ARRAY_DYNAMIC);
        // DYNAMIC_OBJECT is included, so isArrayType reports it as an array type.
        ARRAY_TYPE.put(DYNAMIC_OBJECT.getCode(), DataTypeEnum.DYNAMIC_OBJECT);
        ARRAY_TYPE.put(ARRAY_DATETIME.getCode(), DataTypeEnum.ARRAY_DATETIME);
        ARRAY_TYPE.put(ARRAY_MONEY.getCode(), DataTypeEnum.ARRAY_MONEY);
        ARRAY_TYPE.put(ARRAY_BASE.getCode(), DataTypeEnum.ARRAY_BASE);
    }

    /**
     * Returns false for null before getCode would be called on it; otherwise the type is looked up
     * by its code.
     */
    public static boolean isArrayType(DataTypeEnum type) {
        if (Objects.isNull(type)) {
            return false;
        }
        return ARRAY_TYPE.containsKey(type.getCode());
    }


    /**
     * Returns the same map that isArrayType reads, so entries a caller puts into it change later
     * isArrayType answers.
     */
    public static Map<String, DataTypeEnum> getArrayType() {
        return ARRAY_TYPE;
    }

    /**
     * Only tests and changes nothing. It returns true when both types are among INT, NUM and
     * MONEY: (INT, MONEY) gives true, while (NUM, TEXT) and (NUM, null) give false.
     */
    public static boolean checkAndChangeIsNumType(DataTypeEnum dataType1, DataTypeEnum dataType2) {

        boolean type1IsNum = dataType1 == INT || dataType1 == NUM || dataType1 == MONEY;

        boolean type2IsNum = dataType2 == INT || dataType2 == NUM || dataType2 == MONEY;

        return (type1IsNum && type2IsNum);

    }

    // 根据中文名称获取枚举
    private static final Map<String, DataTypeEnum> ALIAS_CACHE_MAP =
            Collections.synchronizedMap(Maps.newHashMapWithExpectedSize(16));
    /**
     * Starts at 0, so the first getAliasCacheMap call always rebuilds the cache.
     */
    private static long LAST_UPDATE_TIME = 0;

    /**
     * 10 × 60 × 1000 = 600000 milliseconds, compared against differences of
     * System.currentTimeMillis.
     */
    private final static long UPDATE_INTERVAL = 10 * 60 * 1000; // 10分钟

    /**
     * Returns null for any text not in the cache; the call may first trigger a rebuild.
     */
    public static DataTypeEnum getByAlias(String alias) {
        return getAliasCacheMap().get(alias);
    }

    public static synchronized Map<String, DataTypeEnum> getAliasCacheMap() {
        // The time is stamped before rebuilding, so calls within the next 600000 ms use the map as
        // it is. Entries are only put, never removed: every localized text of every alias maps to
        // its constant. When two constants share a text, the one declared later wins because it is
        // put last.
        if (System.currentTimeMillis() - LAST_UPDATE_TIME >= UPDATE_INTERVAL) {
            LAST_UPDATE_TIME = System.currentTimeMillis();
            for (DataTypeEnum dataTypeEnum : DataTypeEnum.values()) {
                HBPI18NParam alias = dataTypeEnum.alias;
                LocaleString localeString = alias.getLocaleString();
                // 创建一个字典, 中文名为key, 枚举值为value
                localeString.values().forEach(lang -> {
                    DataTypeEnum dte = ALIAS_CACHE_MAP.put(lang, dataTypeEnum);
                });
            }
        }
        return ALIAS_CACHE_MAP;
    }
}
