/*
 * Maps each licensed right code to its license group id, and in every constant the code string
 * equals the constant's name. getByRight scans the constants in order and returns null for an
 * unknown or null code, which lets callers skip that entry.
 */
package kd.hr.hbp.business.cert;

public enum RightEnum {

    //人才画像离线版-标准版
    CANDIDATE_PROFILE_PK_STD("CANDIDATE_PROFILE_PK_STD", 2391498278199930880L),

    //AI面试官（离线版）-标准版
    AI_INTERVIEW_PK_STD("AI_INTERVIEW_PK_STD", 2391498696875356160L),

    //AI简历（离线版）-经典版
    AI_RESUME_PK_EDU("AI_RESUME_PK_EDU", 2391499062752884736L),

    //AI面试官（离线版）-经典版
    AI_INTERVIEW_PK_ED("AI_INTERVIEW_PK_ED", 2391499465297014784L);

    RightEnum(String right, long groupId) {
        this.right = right;
        this.groupId = groupId;
    }

    private final String right;
    private final long groupId;

    public String getRight() {
        return right;
    }

    public long getGroupId() {
        return groupId;
    }

    public static RightEnum getByRight(String right){
        for (RightEnum value : RightEnum.values()) {
            if (value.getRight().equals(right)){
                return value;
            }
        }
        return null;
    }
}
