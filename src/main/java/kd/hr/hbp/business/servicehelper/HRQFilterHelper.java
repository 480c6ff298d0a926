/*
 * Helpers for QFilter: resolveNests adds parentheses to a builder while a callback renders each
 * nested condition, and the remaining methods pick and install custom HR comparison operators.
 */
package kd.hr.hbp.business.servicehelper;

import java.lang.reflect.Field;
import java.util.List;
import java.util.function.Function;

import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.enums.query.HRQFilterCustomCp;

public class HRQFilterHelper {

  /**
   * 解析filterNest条件逻辑
   */
  public static void resolveNests(
      List<QFilter.QFilterNest> nests, StringBuilder s,
      Function<QFilter.QFilterNest, Void> nestFun) {
    // withOr becomes true if any nest is OR; allOr stays true only when no nest is AND, which
    // includes an empty list, and then s is left untouched.
    boolean withOr = false;
    boolean allOr = true;

    for (QFilter.QFilterNest nest : nests) {
      if (nest.isAnd()) {
        allOr = false;
      } else {
        withOr = true;
      }
    }

    if (withOr) {
      s.insert(0, '(');
    }
    if (allOr) {
      for (QFilter.QFilterNest nest : nests) {
        nestFun.apply(nest);
      }
    } else {
      boolean preIsAnd = true;
      for (QFilter.QFilterNest nest : nests) {
        boolean and = nest.isAnd();
        // An AND that follows an OR wraps everything already in s. If the callback appends each
        // nest, then nests AND a, OR b, AND c on a builder holding x give ((x a b) c).
        if (!preIsAnd && and) {
          s.insert(0, '(');
          s.append(')');
        }
        nestFun.apply(nest);
        preIsAnd = and;
      }
    }
    if (withOr) {
      s.append(')');
    }
  }


  /**
   * 将主数据QFilter中的自定义compare转换成HR的compare 并替换到QFilter中
   *
   * @param filter 主数据QFilter
   * @param customCp 主数据QFilter的自定义compare
   */
  public static void resetCustomFilterCp(QFilter filter, HRQFilterCustomCp customCp)
      throws NoSuchFieldException, IllegalAccessException {
    // getDeclaredField searches only the runtime class, so a QFilter subclass throws
    // NoSuchFieldException. The filter itself is modified in place.
    Field field = filter.getClass().getDeclaredField("cp");
    field.setAccessible(true);
    field.set(filter, customCp.getCp());
  }

  /**
   * 获取字符型的自定义运算符
   *
   * @param cp eq/ne
   */
  public static HRQFilterCustomCp getTextCustomCp(String cp) {
    // Only "=" maps to the is-null operator; any other value, null included, gives not-null.
    return "=".equals(cp)? HRQFilterCustomCp.TEXT_ISNULL : HRQFilterCustomCp.TEXT_NOTNULL;
  }

  /**
   * 获取精度型的自定义运算符
   *
   * @param cp eq/ne
   */
  public static HRQFilterCustomCp getDecimalCustomCp(String cp){
    return "=".equals(cp)? HRQFilterCustomCp.DEC_ISNULL : HRQFilterCustomCp.DEC_NOTNULL;
  }

}
