/*
 * Holds a match flag and a message as a mutable, serializable value. For example, match true and
 * msg ab give RuleMatchResponseBO{match=true, msg='ab'} from toString.
 */
package kd.sdk.hr.hbp.business.extpoint.permission.dyna;

import java.io.Serializable;

import kd.sdk.annotation.SdkPublic;

@SdkPublic(scriptName = "规则匹配响应类")
public class RuleMatchResponseBO implements Serializable {

    private static final long serialVersionUID = -1927094872758176734L;
    private boolean match;
    private String msg;

    public boolean isMatch() {
        return match;
    }

    /**
     * There is no no-argument constructor, so both values must be given on creation.
     */
    public RuleMatchResponseBO(boolean match, String msg) {
        this.match = match;
        this.msg = msg;
    }

    public void setMatch(boolean match) {
        this.match = match;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    @Override
    public String toString() {
        return "RuleMatchResponseBO{" +
                "match=" + match +
                ", msg='" + msg + '\'' +
                '}';
    }
}
