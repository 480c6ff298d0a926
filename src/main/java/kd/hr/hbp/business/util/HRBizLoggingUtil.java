/*
 * Builds one-line log messages: an optional type prefix followed by key=value pairs from an
 * insertion-ordered map, with every token followed by a single space. The three overloads differ
 * only in where the prefix comes from (ILogType plus ISubLogType, HRLogTypeEnum, or a plain tag)
 * and share the same pair loop.
 */
package kd.hr.hbp.business.util;

import java.util.LinkedHashMap;

import kd.hr.hbp.common.enums.logging.HRLogTypeEnum;
import kd.hr.hbp.common.enums.logging.ILogType;
import kd.hr.hbp.common.enums.logging.ISubLogType;
import kd.hr.hbp.common.util.HRStringUtils;

public class HRBizLoggingUtil {

    private final static char SPACE = ' ';
    private final static char EQUAL_SIGN = '=';

    /**
     * The prefix is the log type's number and name, then the sub type's number and name, and
     * either part is skipped when it is null. For example, type number "1" with name "A", no sub
     * type, and map {k=v} give "1 A k=v ", which always ends in a space. A null map throws a
     * NullPointerException.
     */
    @SuppressWarnings("rawtypes")
    public static String genLogOutStr(ILogType logType, ISubLogType subLogType, LinkedHashMap<String, String> logParamLinkMap) {
        StringBuilder outStrBuilder = new StringBuilder();
        if (logType != null) {
            outStrBuilder.append(logType.getNumber()).append(SPACE);
            outStrBuilder.append(logType.getName()).append(SPACE);
        }
        if (subLogType != null) {
            outStrBuilder.append(subLogType.getNumber()).append(SPACE);
            outStrBuilder.append(subLogType.getName()).append(SPACE);
        }
        logParamLinkMap.forEach((key, value) -> outStrBuilder
                .append(key).append(EQUAL_SIGN)
                .append(value).append(SPACE));
        return outStrBuilder.toString();
    }

    public static String genLogOutStr(HRLogTypeEnum logTypeEnum, LinkedHashMap<String, String> logParamLinkMap) {
        StringBuilder outStrBuilder = new StringBuilder();
        // EMPTY is handled like null, so no prefix is written and the output starts with the first
        // key=value pair.
        if (logTypeEnum != null && logTypeEnum != HRLogTypeEnum.EMPTY) {
            outStrBuilder.append(logTypeEnum.getMainTypeKey()).append(SPACE);
            outStrBuilder.append(logTypeEnum.getSubTypeKey()).append(SPACE);
            outStrBuilder.append(logTypeEnum.getDesc()).append(SPACE);
        }
        logParamLinkMap.forEach((key, value) -> outStrBuilder
                .append(key).append(EQUAL_SIGN)
                .append(value).append(SPACE));
        return outStrBuilder.toString();
    }

    public static String genLogOutStr(String logTag, LinkedHashMap<String, String> logParamLinkMap) {
        StringBuilder outStrBuilder = new StringBuilder();
        // A null or empty tag adds nothing; with an empty map as well, the result is the empty
        // string.
        if (HRStringUtils.isNotEmpty(logTag)) {
            outStrBuilder.append(logTag).append(SPACE);
        }
        logParamLinkMap.forEach((key, value) -> outStrBuilder
                .append(key).append(EQUAL_SIGN)
                .append(value).append(SPACE));
        return outStrBuilder.toString();
    }
}
