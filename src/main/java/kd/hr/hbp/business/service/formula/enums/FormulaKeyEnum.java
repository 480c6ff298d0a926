/*
 * Lists the formula language keywords, each with a code and a localized alias. Keywords can be
 * looked up by code, through a map built once when the class loads. They can also be looked up by
 * any localized alias text, through a static cache rebuilt at most every 600000 ms. ConditionEnum
 * takes its names from these codes.
 */
package kd.hr.hbp.business.service.formula.enums;

import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.hr.hbp.business.service.formula.entity.HBPI18NParam;

public enum FormulaKeyEnum {

    IF("IF", new HBPI18NParam("IF", "FormulaKeyEnum_0", "hrmp-hbp-business")),
    WHILE("WHILE", new HBPI18NParam("WHILE", "FormulaKeyEnum_1", "hrmp-hbp-business")),
    ELSEIF("ELSEIF", new HBPI18NParam("ELSEIF", "FormulaKeyEnum_2", "hrmp-hbp-business")),
    ELSE("ELSE", new HBPI18NParam("ELSE", "FormulaKeyEnum_3", "hrmp-hbp-business")),
    THEN("THEN", new HBPI18NParam("THEN", "FormulaKeyEnum_4", "hrmp-hbp-business")),
    AND("AND", new HBPI18NParam("AND", "FormulaKeyEnum_5", "hrmp-hbp-business")),
    OR("OR", new HBPI18NParam("OR", "FormulaKeyEnum_6", "hrmp-hbp-business")),
    LIKE("LIKE", new HBPI18NParam("LIKE", "FormulaKeyEnum_7", "hrmp-hbp-business")),
    RESULT("RESULT", new HBPI18NParam("RESULT", "FormulaKeyEnum_8", "hrmp-hbp-business")),
    ENDIF("ENDIF", new HBPI18NParam("ENDIF", "FormulaKeyEnum_9", "hrmp-hbp-business")),
    ENDWHILE("ENDWHILE", new HBPI18NParam("ENDWHILE", "FormulaKeyEnum_10", "hrmp-hbp-business")),
    ASSIGN("ASSIGN", new HBPI18NParam("ASSIGN", "FormulaKeyEnum_11", "hrmp-hbp-business")),
    NULL("NULL", new HBPI18NParam("NULL", "FormulaKeyEnum_13", "hrmp-hbp-business")),
    EXIT("EXIT", new HBPI18NParam("EXIT", "FormulaKeyEnum_14", "hrmp-hbp-business")),
    EXPORT("EXPORT", new HBPI18NParam("EXPORT", "FormulaKeyEnum_12", "hrmp-hbp-business")),
    FOR("FOR", new HBPI18NParam("FOR", "FormulaKeyEnum_15", "hrmp-hbp-business")),
    ENDFOR("ENDFOR", new HBPI18NParam("ENDFOR", "FormulaKeyEnum_16", "hrmp-hbp-business")),
    ;
    private final String code;
    private final HBPI18NParam alias;

    public String getCode() {
        return code;
    }

    public String getAlias() {
        return alias.loadKDString();
    }

    /**
     * Hands out the alias parameter itself rather than loaded text, so callers can load or inspect
     * it themselves.
     */
    public HBPI18NParam getLocateParam() { return alias; }

    FormulaKeyEnum(String code, HBPI18NParam alias) {
        this.code = code;
        this.alias = alias;
    }

    // 根据code获取枚举
    private static final Map<String, FormulaKeyEnum> CODE_CACHE_MAP = Arrays.stream(FormulaKeyEnum.values())
            .collect(Collectors.toMap(FormulaKeyEnum::getCode, key -> key));

    // 根据中文名称获取枚举
    private static final Map<String, FormulaKeyEnum> ALIAS_CACHE_MAP =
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
     * Returns null for unknown text. A code such as IF is found here only if it also appears among
     * the alias texts.
     */
    public static FormulaKeyEnum getByAlias(String alias) {
        return getAliasCacheMap().get(alias);
    }

    /**
     * The map comes from Collectors.toMap over values(), which throws IllegalStateException on a
     * duplicate key. A new constant that reuses an existing code therefore makes class
     * initialization fail.
     */
    public static Map<String, FormulaKeyEnum> getCodeCacheMap() {
        return CODE_CACHE_MAP;
    }

    public static synchronized Map<String, FormulaKeyEnum> getAliasCacheMap() {
        // Rebuilds once 600000 ms have passed since the last stamp. Each alias text is put with
        // its keyword, a later constant overwrites an earlier one on equal text, and nothing is
        // ever removed.
        if (System.currentTimeMillis() - LAST_UPDATE_TIME >= UPDATE_INTERVAL) {
            LAST_UPDATE_TIME = System.currentTimeMillis();
            for (FormulaKeyEnum formulaKeyEnum : FormulaKeyEnum.values()) {
                HBPI18NParam alias = formulaKeyEnum.alias;
                LocaleString localeString = alias.getLocaleString();
                // 创建一个字典, 中文名为key, 枚举值为value
                localeString.values().forEach(lang -> {
                    FormulaKeyEnum fke = ALIAS_CACHE_MAP.put(lang, formulaKeyEnum);
                });
            }
        }
        return ALIAS_CACHE_MAP;
    }

}
