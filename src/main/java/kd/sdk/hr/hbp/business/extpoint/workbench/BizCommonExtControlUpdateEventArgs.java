/*
 * Passed to IBizCustomControlExtPlugin.afterUpdateWBCard with the workbench card record and its
 * CardBO; a plugin may place a DynamicObject in result for the caller to read back.
 */
package kd.sdk.hr.hbp.business.extpoint.workbench;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.workbench.engine.bo.CardBO;
import kd.sdk.annotation.SdkPublic;

/**
 * 自定义控件卡片更新事件参数
 */
@SdkPublic(scriptName = "自定义控件卡片更新事件参数")
public class BizCommonExtControlUpdateEventArgs implements Serializable {
    /** 自定义控件-工作台待办卡片 */
    private DynamicObject wbCard;
    private CardBO card;
    /**
     * No constructor sets this, so it remains null unless a plugin assigns it.
     */
    private DynamicObject result;

    public DynamicObject getWbCard() {
        return wbCard;
    }

    public void setWbCard(DynamicObject wbCard) {
        this.wbCard = wbCard;
    }

    public CardBO getCard() {
        return card;
    }

    public void setCard(CardBO card) {
        this.card = card;
    }

    public DynamicObject getResult() {
        return result;
    }

    public void setResult(DynamicObject result) {
        this.result = result;
    }

    /**
     * Stores both references as given, with no null checks or copies, while the no-argument
     * constructor leaves all three fields null.
     */
    public BizCommonExtControlUpdateEventArgs(DynamicObject wbCard, CardBO card) {
        this.wbCard = wbCard;
        this.card = card;
    }

    public BizCommonExtControlUpdateEventArgs() {
    }
}
