/*
 * Carries the user's search text, the keyword mappings and the QFilter built as the search
 * condition into IGptCustomExtPlugin.onGetGptSQLResult. The getters return the stored references
 * themselves, so the "not to be modified" notes are a convention that this class does not enforce.
 */
package kd.sdk.hr.hbp.business.extpoint.smartsearch;

import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.sdk.annotation.SdkPublic;

/**
 * HR智能搜索三方接口参数类
 *
 */
@SdkPublic(scriptName = "GPT SQL事件参数类")
public class GptSQLEventArgs {

    /** 用户输入 **/
    private String input;

    /** 关键词、对应属性、属性类型、属性控件、值 **/
    private List<Map<String, String>> wordPropRelation;

    /** 生成的QFilter **/
    private QFilter qFilter;

    /**
     * 用户输入，<br>
     * @return 不允许修改
     */
    public String getInput() {
        return input;
    }

    /**
     *
     * @param input 用户输入
     */
    public void setInput(String input) {
        this.input = input;
    }

    /**
     * 关键词、对应属性、属性类型、属性控件、值 <br>
     *
     * @return 不允许修改
     */
    public List<Map<String, String>> getWordPropRelation() {
        // Each map in the list describes one keyword with its property, property type, control and
        // value; the key strings used in the maps are not fixed by this class.
        return wordPropRelation;
    }

    /**
     *
     * @param wordPropRelation 关键词、对应属性、属性类型、属性控件、值
     */
    public void setWordPropRelation(List<Map<String, String>> wordPropRelation) {
        this.wordPropRelation = wordPropRelation;
    }

    /**
     * 生成的QFilter <br>
     *
     * @return 不允许修改
     */
    public QFilter getqFilter() {
        return qFilter;
    }

    /**
     *
     * @param qFilter QFilter对象，作为搜索条件
     */
    public void setqFilter(QFilter qFilter) {
        this.qFilter = qFilter;
    }
}
