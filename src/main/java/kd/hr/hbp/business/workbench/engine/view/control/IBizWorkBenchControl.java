/*
 * Contract for a workbench card control. It inherits every control instruction and adds the
 * component name, the card id, and conversion of a CardBO to a card DynamicObject or into an
 * existing configuration object.
 */
package kd.hr.hbp.business.workbench.engine.view.control;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.workbench.engine.view.instruct.IBizWbControlInstruct;
import kd.hr.hbp.common.workbench.engine.bo.CardBO;

public interface IBizWorkBenchControl extends IBizWbControlInstruct {
    
    String getComponentName();
    
    String getCardId();
    
    /**
     * 获取卡片的动态对象数据
     */
    DynamicObject genWBCard(CardBO cardBO);
    
    /**
     * 将卡片数据更新到配置
     */
    DynamicObject updateWBCard(DynamicObject configDyn, CardBO cardBO);
}
