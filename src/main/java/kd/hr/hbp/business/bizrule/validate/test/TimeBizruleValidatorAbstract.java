/*
 * Sample validator on the business-rule base class. It flags data entities whose datefield lies
 * before the current moment, and the message goes out at whatever level the base class's
 * precedence picks. The field list is inherited unchanged.
 */
package kd.hr.hbp.business.bizrule.validate.test;

import java.util.Date;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.business.bizrule.validate.validator.AbstractHRBizRuleBaseValidator;

public class TimeBizruleValidatorAbstract extends AbstractHRBizRuleBaseValidator {

    @Override
    public Set<String> preparePropertys() {
        return super.preparePropertys();
    }

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            DynamicObjectType dynamicObjectType = dataEntity.getDynamicObjectType();
            if(!dynamicObjectType.getProperties().containsKey("datefield")){
                break;
            }
            Date datefield = dataEntity.getDate("datefield");
            if(datefield == null) {
                continue;
            }
            // The comparison uses the current time including time of day, so today's date with an
            // earlier time also fails. The two-argument addMessage goes through getBizLevel(null),
            // so either the rule's level or the validator's default level applies.
            if(datefield.before(new Date())) {
                addMessage(extendedDataEntity, ResManager.loadKDString("日期早于当前日期, 请修正。", "TimeBizruleValidatorAbstract_0", "bos-ext-hr", new Object[0]));
            }
            
        }
    }
}
