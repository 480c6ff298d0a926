/*
 * Maps a join type name to its SQL join keyword through of(), which normalizes the text before
 * matching it against each constant's type key.
 */
package kd.hr.hbp.common.enums.query;

/**
 * KSQL 表连接方式：关联关系的连接类型到 SQL 关键字
 */
public enum KsqlJoinHint {
    NONE("", ""), INNERJOIN("inner", "INNER JOIN"), LEFTJOIN("left", "LEFT JOIN"), RIGHTJOIN("right", "RIGHT JOIN"),
    FULLJOIN("full", "FULL JOIN");

    private final String type;
    private final String join;

    KsqlJoinHint(String type, String join) {
        this.type = type;
        this.join = join;
    }

    public String getJoin() {
        return join;
    }

    /**
     * 按连接类型取连接方式，大小写不敏感，可带 " join" 后缀；空类型（主表）无连接关键字
     */
    public static KsqlJoinHint of(String joinType) {
        // Null becomes empty, and "LEFT OUTER JOIN" becomes left. Because every "join" is removed,
        // "join" alone maps to NONE.
        String key = joinType == null ? "" : joinType.trim().toLowerCase().replace("join", "").replace("outer", "").trim();
        for (KsqlJoinHint hint : values()) {
            if (hint.type.equals(key)) {
                return hint;
            }
        }
        // Any other text, such as cross, throws here instead of falling back to NONE.
        throw new IllegalArgumentException("unknown join type: " + joinType);
    }
}
