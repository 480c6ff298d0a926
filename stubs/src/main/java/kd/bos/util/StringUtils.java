/* Stand-in for the host's string helper: the commons-lang3 StringUtils. */
package kd.bos.util;

public class StringUtils extends org.apache.commons.lang3.StringUtils {
}
