/* Stand-in for the host's context of one validation run: the languages a multi-language field must be filled in. */
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

public class ValidateContext {
    private final List<String> mustInputLang = new ArrayList<>();

    public List<String> getMustInputLang() {
        return mustInputLang;
    }

    /** The language codes as the prompt shows them, e.g. "zh_CN、en_US". */
    public static String switchLang(List<String> langs) {
        return String.join("、", langs);
    }
}
