package kd.hr.hbp.business.service.history;

import kd.hr.hbp.business.service.history.task.IHisVersionEffectPlugin;
import kd.hr.hbp.common.model.history.task.HisEffectBeforeDoEffectArgs;

/**
 * A calling app's effect plugin: notes each version it lets take effect, the effect itself is the
 * interface's default.
 */
public class EffectNotePlugin implements IHisVersionEffectPlugin {

    @Override
    public void beforeDoEffect(HisEffectBeforeDoEffectArgs args) {
        args.getTaskParam().getToBeEffectVersions().forEach(version -> version.set("changedescription", "effected by plugin"));
    }
}
