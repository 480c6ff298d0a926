/* Stand-in for the host's full-text match: a property naming a match slot starts with "#". */
package kd.bos.orm.query.fulltext;

public class QMatches {
    public static boolean _isMatchSolt(String property) {
        return property != null && property.startsWith("#");
    }
}
