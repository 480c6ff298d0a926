/*
 * Supplies overloaded arithmetic, equality and ordering helpers over Integer, int, BigDecimal,
 * Date, Calendar, Boolean, String and DynamicObject values, plus converters that turn arrays into
 * Boolean[], Integer[] or Date[]. Integer arithmetic is done exactly in BigDecimal and then
 * range-checked, or returned as BigDecimal, so bad input raises an Exception whose message comes
 * from ResManager instead of wrapping silently or dividing by zero. Comparisons keep one null rule
 * per type: null numbers count as zero, while null dates sort before every date. Dates are
 * compared to the second, or to the day on request, and two-argument date forms delegate to
 * three-argument ones. Instances hold no fields, so clone gives an independent copy.
 */
package kd.hr.hbp.business.function;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;

/**
 * 自定义函数基类
 */
public class HRDefineFunction implements Cloneable{

    /**
     * Shared by all instances; written to only when parseDate fails.
     */
    private static final Log log = LogFactory.getLog(HRDefineFunction.class);

    /**
     * 两个参数相加
     */
    public BigDecimal plus(BigDecimal value1, BigDecimal value2) {
        // Exact sum with no rounding; the result takes the larger operand scale, e.g. 1.5 + 2.25 =
        // 3.75.
        return value1.add(value2);
    }

    /**
     * The mixed int/Integer overloads are needed because, with only (int,int) and
     * (Integer,Integer), a call such as plus(1, someInteger) would be ambiguous under Java's
     * boxing rules. The Integer is read through String.valueOf, so a null becomes "null", which
     * BigDecimal rejects with NumberFormatException.
     */
    public Integer plus(int value1, Integer value2) throws Exception {
        BigDecimal result = plus(new BigDecimal(value1), new BigDecimal(String.valueOf(value2)));
        // The sum is exact in BigDecimal, so it cannot wrap: 2147483647 + 1 gives 2147483648,
        // which exceeds Integer.MAX_VALUE and throws instead of returning -2147483648.
        if (result.compareTo(new BigDecimal(String.valueOf(Integer.MAX_VALUE))) > 0) {
            throw new Exception(ResManager.loadKDString("两个整数相加的结果数据过大，超出了整数的最大值(2147483647)。", "ParentFormulaParse_0",
                    "hrmp-hbp-business"));
        }
        if (result.compareTo(new BigDecimal(String.valueOf(Integer.MIN_VALUE))) < 0) {
            throw new Exception(ResManager.loadKDString("两个整数相加的结果数据过小，小于整数的最小值(-2147483648)。", "HRDefineFunction_0",
                    "hrmp-hbp-business"));
        }
        return result.intValue();
    }

    public Integer plus(Integer value1, int value2) throws Exception {
        BigDecimal result = plus(new BigDecimal(String.valueOf(value1)), new BigDecimal(value2));
        if (result.compareTo(new BigDecimal(String.valueOf(Integer.MAX_VALUE))) > 0) {
            throw new Exception(ResManager.loadKDString("两个整数相加的结果数据过大，超出了整数的最大值(2147483647)。", "ParentFormulaParse_0",
                    "hrmp-hbp-business"));
        }
        if (result.compareTo(new BigDecimal(String.valueOf(Integer.MIN_VALUE))) < 0) {
            throw new Exception(ResManager.loadKDString("两个整数相加的结果数据过小，小于整数的最小值(-2147483648)。", "HRDefineFunction_0",
                    "hrmp-hbp-business"));
        }
        return result.intValue();
    }

    public Integer plus(int value1, int value2) throws Exception {
        // Same overflow rule as the other integer sums; both operands are primitive, so no null
        // can reach here.
        BigDecimal result = plus(new BigDecimal(value1), new BigDecimal(value2));
        if (result.compareTo(new BigDecimal(String.valueOf(Integer.MAX_VALUE))) > 0) {
            throw new Exception(ResManager.loadKDString("两个整数相加的结果数据过大，超出了整数的最大值(2147483647)。", "ParentFormulaParse_0",
                    "hrmp-hbp-business"));
        }
        if (result.compareTo(new BigDecimal(String.valueOf(Integer.MIN_VALUE))) < 0) {
            throw new Exception(ResManager.loadKDString("两个整数相加的结果数据过小，小于整数的最小值(-2147483648)。", "HRDefineFunction_0",
                    "hrmp-hbp-business"));
        }
        return result.intValue();
    }

    public Integer plus(Integer value1, Integer value2) throws Exception {
        BigDecimal result = plus(new BigDecimal(String.valueOf(value1)), new BigDecimal(String.valueOf(value2)));
        if (result.compareTo(new BigDecimal(String.valueOf(Integer.MAX_VALUE))) > 0) {
            throw new Exception(ResManager.loadKDString("两个整数相加的结果数据过大，超出了整数的最大值(2147483647)。", "ParentFormulaParse_0",
                    "hrmp-hbp-business"));
        }
        if (result.compareTo(new BigDecimal(String.valueOf(Integer.MIN_VALUE))) < 0) {
            throw new Exception(ResManager.loadKDString("两个整数相加的结果数据过小，小于整数的最小值(-2147483648)。", "HRDefineFunction_0",
                    "hrmp-hbp-business"));
        }
        return result.intValue();
    }

    /**
     * 两个参数相减
     */
    public BigDecimal subtract(BigDecimal value1, BigDecimal value2) {
        return value1.subtract(value2);
    }

    public Integer subtract(int value1, Integer value2) throws Exception {
        BigDecimal result = subtract(new BigDecimal(value1), new BigDecimal(String.valueOf(value2)));
        // The difference is exact, so -2147483648 - 1 = -2147483649 falls below Integer.MIN_VALUE
        // and throws instead of wrapping to 2147483647.
        if (result.compareTo(new BigDecimal(String.valueOf(Integer.MIN_VALUE))) < 0) {
            throw new Exception(ResManager.loadKDString("两个整数相减的结果数据过小，小于整数的最小值(-2147483648)。", "ParentFormulaParse_1",
                    "hrmp-hbp-business"));
        }
        if (result.compareTo(new BigDecimal(String.valueOf(Integer.MAX_VALUE))) > 0) {
            throw new Exception(ResManager.loadKDString("两个整数相减的结果数据过大，超出了整数的最大值(2147483647)。", "HRDefineFunction_1",
                    "hrmp-hbp-business"));
        }
        return result.intValue();
    }

    public Integer subtract(Integer value1, int value2) throws Exception {
        BigDecimal result = subtract(new BigDecimal(String.valueOf(value1)), new BigDecimal(value2));
        if (result.compareTo(new BigDecimal(String.valueOf(Integer.MIN_VALUE))) < 0) {
            throw new Exception(ResManager.loadKDString("两个整数相减的结果数据过小，小于整数的最小值(-2147483648)。", "ParentFormulaParse_1",
                    "hrmp-hbp-business"));
        }
        if (result.compareTo(new BigDecimal(String.valueOf(Integer.MAX_VALUE))) > 0) {
            throw new Exception(ResManager.loadKDString("两个整数相减的结果数据过大，超出了整数的最大值(2147483647)。", "HRDefineFunction_1",
                    "hrmp-hbp-business"));
        }
        return result.intValue();
    }

    public Integer subtract(int value1, int value2) throws Exception {
        BigDecimal result = subtract(new BigDecimal(value1), new BigDecimal(value2));
        if (result.compareTo(new BigDecimal(String.valueOf(Integer.MIN_VALUE))) < 0) {
            throw new Exception(ResManager.loadKDString("两个整数相减的结果数据过小，小于整数的最小值(-2147483648)。", "ParentFormulaParse_1",
                    "hrmp-hbp-business"));
        }
        if (result.compareTo(new BigDecimal(String.valueOf(Integer.MAX_VALUE))) > 0) {
            throw new Exception(ResManager.loadKDString("两个整数相减的结果数据过大，超出了整数的最大值(2147483647)。", "HRDefineFunction_1",
                    "hrmp-hbp-business"));
        }
        return result.intValue();
    }

    public Integer subtract(Integer value1, Integer value2) throws Exception {
        BigDecimal result = subtract(new BigDecimal(String.valueOf(value1)), new BigDecimal(String.valueOf(value2)));
        if (result.compareTo(new BigDecimal(String.valueOf(Integer.MIN_VALUE))) < 0) {
            throw new Exception(ResManager.loadKDString("两个整数相减的结果数据过小，小于整数的最小值(-2147483648)。", "ParentFormulaParse_1",
                    "hrmp-hbp-business"));
        }
        if (result.compareTo(new BigDecimal(String.valueOf(Integer.MAX_VALUE))) > 0) {
            throw new Exception(ResManager.loadKDString("两个整数相减的结果数据过大，超出了整数的最大值(2147483647)。", "HRDefineFunction_1",
                    "hrmp-hbp-business"));
        }
        return result.intValue();
    }

    /**
     * 两个参数相乘
     */
    public BigDecimal multiply(BigDecimal value1, BigDecimal value2) {
        // Exact product; the result scale is the sum of both scales, e.g. 1.5 * 0.25 = 0.375.
        return value1.multiply(value2);
    }

    /**
     * Integer products are returned as BigDecimal, so no range check is needed: 65536 * 65536 =
     * 4294967296 comes back exactly.
     */
    public BigDecimal multiply(Integer value1, Integer value2) {
        return new BigDecimal(String.valueOf(value1)).multiply(new BigDecimal(String.valueOf(value2)));
    }

    public BigDecimal multiply(int value1, Integer value2) {
        return new BigDecimal(value1).multiply(new BigDecimal(String.valueOf(value2)));
    }

    public BigDecimal multiply(Integer value1, int value2) {
        return new BigDecimal(String.valueOf(value1)).multiply(new BigDecimal(value2));
    }

    public BigDecimal multiply(int value1, int value2) {
        return new BigDecimal(value1).multiply(new BigDecimal(value2));
    }

    /**
     * 两个参数相除
     */
    public BigDecimal divide(BigDecimal value1, BigDecimal value2)
            throws Exception {
        // Uses compareTo rather than equals, so a zero with any scale, such as 0.00, is rejected
        // too.
        if (value2.compareTo(new BigDecimal("0")) == 0) {
            throw new Exception(ResManager.loadKDString("除数不能为零。", "ParentFormulaParse_3",
                    "hrmp-hbp-business"));
        }
        // The quotient is kept to 10 decimal places with HALF_UP, e.g. 1 / 3 = 0.3333333333 and 2
        // / 3 = 0.6666666667; without a scale, BigDecimal.divide would throw on such
        // non-terminating results.
        return value1.divide(value2, 10, BigDecimal.ROUND_HALF_UP);
    }

    public BigDecimal divide(Integer value1, Integer value2) throws Exception {
        // The integer overloads share the 10-place HALF_UP rule, so divide(7, 2) gives
        // 3.5000000000 rather than the 3 of integer division.
        if (value2 == 0) {
            throw new Exception(ResManager.loadKDString("除数不能为零。", "ParentFormulaParse_3",
                    "hrmp-hbp-business"));
        }

        return new BigDecimal(String.valueOf(value1)).divide(
                new BigDecimal(String.valueOf(value2)), 10,
                BigDecimal.ROUND_HALF_UP);
    }

    public BigDecimal divide(int value1, int value2) throws Exception {
        if (value2 == 0) {
            throw new Exception(ResManager.loadKDString("除数不能为零。", "ParentFormulaParse_3",
                    "hrmp-hbp-business"));
        }
        return new BigDecimal(value1).divide(new BigDecimal(value2), 10,
                BigDecimal.ROUND_HALF_UP);
    }

    public BigDecimal divide(Integer value1, int value2) throws Exception {
        if (value2 == 0) {
            throw new Exception(ResManager.loadKDString("除数不能为零。", "ParentFormulaParse_3",
                    "hrmp-hbp-business"));
        }
        return new BigDecimal(String.valueOf(value1)).divide(
                new BigDecimal(value2), 10, BigDecimal.ROUND_HALF_UP);
    }

    public BigDecimal divide(int value1, Integer value2) throws Exception {
        if (value2 == 0) {
            throw new Exception(ResManager.loadKDString("除数不能为零。", "ParentFormulaParse_3",
                    "hrmp-hbp-business"));
        }
        return new BigDecimal(value1).divide(
                new BigDecimal(String.valueOf(value2)), 10,
                BigDecimal.ROUND_HALF_UP);
    }

    /**
     * 四舍五入
     */
    public BigDecimal rounding(BigDecimal value, Integer scale) {
        // HALF_UP rounds ties away from zero: 2.345 at scale 2 gives 2.35 and -2.345 gives -2.35.
        // A negative scale rounds left of the point, e.g. 1250 at scale -2 gives 1.3E+3.
        return value.setScale(scale, BigDecimal.ROUND_HALF_UP);
    }

    /**
     * 相等判断
     */
    public boolean isEqual(String string1, String string2) {
        // Two nulls are equal and a null never equals a non-null string; otherwise this is
        // ordinary case-sensitive equals.
        if (string1 != null) {
            return string1.equals(string2);
        } else {
            return string2 == null;
        }
    }

    public boolean isEqual(BigDecimal value1, BigDecimal value2) {
        if (value1 == null || value2 == null) {
            return (value1 == null && value2 == null);
        } else {
            // compareTo ignores scale, so 1.0 and 1.00 count as equal, whereas BigDecimal.equals
            // would treat them as different.
            return value1.compareTo(value2) == 0;
        }
    }

    public boolean isEqual(Integer value1, Integer value2) {
        if (value1 != null) {
            return value1.equals(value2);
        } else {
            return (value2 == null);
        }
    }

    public boolean isEqual(Integer value1, int value2) {
        // A null Integer never equals a primitive, since no int value stands for null; otherwise
        // the Integer unboxes for a numeric comparison.
        if (value1 != null) {
            return value1 == value2;
        } else {
            return false;
        }
    }

    public boolean isEqual(int value1, Integer value2) {
        if (value2 != null) {
            return value1 == value2;
        } else {
            return false;
        }
    }

    public boolean isEqual(int value1, int value2) {
        return value1 == value2;
    }

    public boolean isEqual(Boolean value1, Boolean value2) {
        if (value1 != null) {
            return value1.equals(value2);
        } else {
            return (value2 == null);
        }
    }

    public boolean isEqual(Date date1, Date date2) {
        // Defaults to comparing down to the second.
        return isEqual(date1, date2, true);
    }

    public boolean isEqual(Date date1, Date date2, boolean checkHourMinSec) {
        if (date1 == null || date2 == null) {
            return (date1 == null && date2 == null);
        } else {
            DateTime dateTime1 = new DateTime(date1);
            DateTime dateTime2 = new DateTime(date2);
            // Milliseconds are dropped, so 10:00:00.400 and 10:00:00.900 compare equal. With
            // checkHourMinSec false, both are also moved to midnight in the default time zone, so
            // any two times on the same calendar day are equal.
            dateTime1 = dateTime1.withMillisOfSecond(0);
            dateTime2 = dateTime2.withMillisOfSecond(0);
            if (!checkHourMinSec) {
                dateTime1 = dateTime1.withTimeAtStartOfDay();
                dateTime2 = dateTime2.withTimeAtStartOfDay();
            }
            return dateTime1.equals(dateTime2);
        }
    }

    public boolean isEqual(DynamicObject value1, DynamicObject value2) {
    	if (value1 == null && value2 == null) {
            return true;
        } else if (value1 == null || value2 == null) {
            return false;
        } else {
        	Object pkValue1 = value1.getPkValue();
        	Object pkValue2 = value2.getPkValue();
			// Identity is the string form of the primary key, so a Long 5 and a String "5" match,
			// and two objects whose key values are both null compare "null" to "null" and count as
			// equal.
			return String.valueOf(pkValue1).equals(String.valueOf(pkValue2));
        }
    }

    public boolean isEqual(Object value1, Object value2) {
        // Overload resolution picks this only when no more specific overload fits the compile-time
        // argument types.
        return HRObjectUtils.equals(value1, value2);
    }

    /**
     * 不相等判断
     */
    public boolean unEqual(BigDecimal value1, BigDecimal value2) {
        // Each unEqual overload is the exact negation of the matching isEqual, so its null rules
        // carry over: unEqual(null, null) is false.
        return !isEqual(value1, value2);
    }

    public boolean unEqual(Integer value1, Integer value2) {
        return !isEqual(value1, value2);
    }

    public boolean unEqual(String string1, String string2) {
        return !isEqual(string1, string2);
    }

    public boolean unEqual(Boolean value1, Boolean value2) {
        return !isEqual(value1, value2);
    }

    public boolean unEqual(Date date1, Date date2) {
        return this.unEqual(date1, date2, true);
    }

    public boolean unEqual(Object value1, Object value2) {
        return !isEqual(value1, value2);
    }

    public boolean unEqual(Date date1, Date date2, boolean checkHourMinSec) {
        return !isEqual(date1, date2, checkHourMinSec);
    }

    public boolean unEqual(DynamicObject value1, DynamicObject value2) {
        return !isEqual(value1, value2);
    }

    /**
     * 大于判断
     */
    public boolean gt(Integer value1, Integer value2) {
    	// Null counts as zero, so gt(null, -1) is true and gt(null, 0) is false.
    	if (value1 == null) {
    		value1 = 0;
    	}
    	if (value2 == null) {
    		value2 = 0;
    	}
        return value1.compareTo(value2)>0;
    }

    public boolean gt(Calendar calendar1, Calendar calendar2) {
        // Has no null handling: Calendar.compareTo orders by instant in milliseconds and throws
        // NullPointerException when given null.
        return calendar1.compareTo(calendar2)>0;
    }

    public boolean gt(BigDecimal value1, BigDecimal value2){
    	if (value1 == null) {
    		value1 = new BigDecimal(0);
    	}
    	if (value2 == null) {
    		value2 = new BigDecimal(0);
    	}
        return value1.compareTo(value2)>0;
    }

    public boolean gt(Date date1, Date date2) {
        // A null first date is never greater, and any date is greater than a null second date, so
        // null sorts before every date.
        if(date1==null)return false;
        if(date2==null)return true;
    	return gt(date1, date2, true);
    }

    public boolean gt(Date date1, Date date2, boolean checkHourMinSec) {
    	if (date1 == null) {
            return false;
        }
        if (date2 == null) {
            return true;
        }
        DateTime dateTime1 = new DateTime(date1);
        DateTime dateTime2 = new DateTime(date2);
        dateTime1 = dateTime1.withMillisOfSecond(0);
        dateTime2 = dateTime2.withMillisOfSecond(0);
        if (!checkHourMinSec) {
            dateTime1 = dateTime1.withTimeAtStartOfDay();
            dateTime2 = dateTime2.withTimeAtStartOfDay();
        }
        // isAfter is strict, so dates that are equal after truncation give false.
        return dateTime1.isAfter(dateTime2);
    }

    /**
     * 小于判断
     */
    public boolean lt(Integer value1, Integer value2) {
    	if (value1 == null) {
    		value1 = 0;
    	}
    	if (value2 == null) {
    		value2 = 0;
    	}
        return value1.compareTo(value2)<0;
    }

    public boolean lt(BigDecimal value1, BigDecimal value2) {
    	if (value1 == null) {
    		value1 = new BigDecimal(0);
    	}
    	if (value2 == null) {
    		value2 = new BigDecimal(0);
    	}
        return value1.compareTo(value2)<0;
    }

    public boolean lt(Date date1, Date date2) {
        // Null sorts before every date, so lt(null, d) is true, while lt(d, null) and
        // lt(null, null) are false.
        if(date1==null)return date2!=null;
        if(date2==null)return false;
    	return lt(date1, date2, true);
    }

    /**
     * Truncates the same way as isEqual; isBefore is strict, so equal instants give false.
     */
    public boolean lt(Date date1, Date date2, boolean checkHourMinSec) {
        if(date1==null)return date2!=null;
        if(date2==null)return false;
        DateTime dateTime1 = new DateTime(date1);
        DateTime dateTime2 = new DateTime(date2);
        dateTime1 = dateTime1.withMillisOfSecond(0);
        dateTime2 = dateTime2.withMillisOfSecond(0);
        if (!checkHourMinSec) {
            dateTime1 = dateTime1.withTimeAtStartOfDay();
            dateTime2 = dateTime2.withTimeAtStartOfDay();
        }
        return dateTime1.isBefore(dateTime2);
    }

    public boolean lt(Calendar calendar1, Calendar calendar2) {
        return calendar1.compareTo(calendar2)<0;
    }

    /**
     * 大于等于判断
     */
    public boolean gtOrEqual(Integer value1, Integer value2) {
    	if (value1 == null) {
    		value1 = 0;
    	}
    	if (value2 == null) {
    		value2 = 0;
    	}
        return value1.compareTo(value2)>=0;
    }

    public boolean gtOrEqual(BigDecimal value1, BigDecimal value2) {
    	if (value1 == null) {
    		value1 = new BigDecimal(0);
    	}
    	if (value2 == null) {
    		value2 = new BigDecimal(0);
    	}
        return value1.compareTo(value2)>=0;
    }

    public boolean gtOrEqual(Date date1, Date date2){
    	// Two nulls count as equal and so give true; otherwise null sorts before every date, as in
    	// gt.
    	if(date1==null && date2==null)return true;
        if(date1==null)return false;
        if(date2==null)return true;
    	return gtOrEqual(date1, date2, true);
    }

	public boolean gtOrEqual(Date date1, Date date2, boolean checkHourMinSec) {
		if (date1 == null && date2 == null)
			return true;
		if (date1 == null)
			return false;
		if (date2 == null)
			return true;
		DateTime dateTime1 = new DateTime(date1);
		DateTime dateTime2 = new DateTime(date2);
		dateTime1 = dateTime1.withMillisOfSecond(0);
		dateTime2 = dateTime2.withMillisOfSecond(0);
		if (!checkHourMinSec) {
			dateTime1 = dateTime1.withTimeAtStartOfDay();
			dateTime2 = dateTime2.withTimeAtStartOfDay();
		}
		// For example, 09:59:59 against 10:00:00 on the same day gives false when time is checked,
		// and true when checkHourMinSec is false because both become midnight.
		return dateTime1.compareTo(dateTime2) >= 0;
	}

    /**
     * 小于等于判断
     */
    public boolean ltOrEqual(Integer value1, Integer value2) {
    	if (value1 == null) {
    		value1 = 0;
    	}
    	if (value2 == null) {
    		value2 = 0;
    	}
        return value1.compareTo(value2)<=0;
    }

    public boolean ltOrEqual(BigDecimal value1, BigDecimal value2){
    	if (value1 == null) {
    		value1 = new BigDecimal(0);
    	}
    	if (value2 == null) {
    		value2 = new BigDecimal(0);
    	}
        return value1.compareTo(value2)<=0;
    }

    public boolean ltOrEqual(Calendar calendar1, Calendar calendar2){
       return calendar1.compareTo(calendar2)<=0;
    }

    public boolean ltOrEqual(Date date1, Date date2){
    	if(date1==null && date2==null)return true;
        // Null sorts before every date, so a null first date is always less than or equal.
        if(date1==null)return true;
        if(date2==null)return false;
    	return ltOrEqual(date1, date2, true);
    }

	public boolean ltOrEqual(Date date1, Date date2, boolean checkHourMinSec) {
		if (date1 == null && date2 == null)
			return true;
		if (date1 == null)
			return true;
		if (date2 == null)
			return false;
		DateTime dateTime1 = new DateTime(date1);
		DateTime dateTime2 = new DateTime(date2);
		dateTime1 = dateTime1.withMillisOfSecond(0);
		dateTime2 = dateTime2.withMillisOfSecond(0);
		if (!checkHourMinSec) {
			dateTime1 = dateTime1.withTimeAtStartOfDay();
			dateTime2 = dateTime2.withTimeAtStartOfDay();
		}
		return dateTime1.compareTo(dateTime2) <= 0;
	}

    public Boolean[] getBooleanArray(Object obj) {

        // A Boolean[] input comes back as the same array, not a copy, so later changes to either
        // one show in both.
        if (obj instanceof Boolean[]) {
            return (Boolean[]) obj;
        }else if (obj instanceof boolean[]) {
            List<Boolean> booleanList = Lists.newArrayListWithExpectedSize(((boolean[])obj).length);
            for (boolean bo : (boolean[]) obj) {
                booleanList.add(bo);
            }
            return booleanList.toArray(new Boolean[0]);
        }else if (obj instanceof String[]) {
            List<Boolean> booleanList = Lists.newArrayListWithExpectedSize(((String[])obj).length);
            for (String bo : (String[]) obj) {
                // Only "1" and "true" in any letter case map to true; every other string,
                // including null, "0" and "yes", maps to false.
                if("1".equals(bo) || "true".equalsIgnoreCase(bo)){
                    booleanList.add(true);
                }else {
                    booleanList.add(false);
                }
            }
            return booleanList.toArray(new Boolean[0]);
        }
        // Any other input type, including null, gives null rather than an empty array.
        return null;
    }

    public Integer[] getIntArray(Object obj) {

        if (obj instanceof Integer[]) {
            return (Integer[]) obj;
        }else if (obj instanceof BigDecimal[]) {
            List<Integer> integerList = Lists.newArrayListWithExpectedSize(((BigDecimal[])obj).length);
            for (BigDecimal bo : (BigDecimal[]) obj) {
                // intValue drops the fraction, e.g. 2.9 becomes 2 and -2.9 becomes -2.
                integerList.add(bo.intValue());
            }
            return integerList.toArray(new Integer[0]);
        }else if (obj instanceof String[]) {
            List<Integer> integerList = Lists.newArrayListWithExpectedSize(((String[])obj).length);
            for (String bo : (String[]) obj) {
                // StringUtils.isNumeric accepts only digits, so "-5", "1.5", "" and null all
                // become 0. A digit string too large for int, such as "9999999999", passes the
                // check, and parseInt then throws NumberFormatException.
                if(StringUtils.isNumeric(bo)){
                    integerList.add(Integer.parseInt(bo));
                }else {
                    integerList.add(0);
                }
            }
            return integerList.toArray(new Integer[0]);
        }
        return null;
    }

    public Date[] getDateArray(Object obj) {

        if (obj instanceof Date[]) {
            return (Date[]) obj;
        }else if (obj instanceof String[]) {
            List<Date> dateList = Lists.newArrayListWithExpectedSize(((String[])obj).length);
            for (String str : (String[]) obj) {
                // A string that fails to parse leaves a null at its position, so the result always
                // has the input's length.
                dateList.add(this.parseDate(str));
            }
            return dateList.toArray(new Date[0]);
        }
        return null;
    }

    public  Date parseDate(String dateStr){
        Date date = null;
        try {
            date = HRDateTimeUtils.parseDateLocal(dateStr);
        } catch (ParseException ex) {
            // The ParseException is logged and swallowed, so callers get null instead of an
            // exception.
            log.error("parse date error, dateStr = {}", dateStr, ex);
        }
        return date;
    }

	@Override
	public Object clone() {
		try {
			// Object.clone gives a shallow copy; because the class implements Cloneable, the catch
			// exists only to satisfy the checked exception.
			return super.clone();
		} catch (CloneNotSupportedException ex) {
			throw new InternalError("Can't clone CloneInstance", ex);
		}
	}

}
