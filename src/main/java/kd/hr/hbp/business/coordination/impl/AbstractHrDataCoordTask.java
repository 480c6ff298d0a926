/*
 * Base for scheduled coordination tasks: each run makes sure a scene configuration exists for this
 * scene number and coordination app, creating one when absent, then calls pullAndGenerate on the
 * matched coordination service.
 */
package kd.hr.hbp.business.coordination.impl;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.hr.hbp.business.coordination.api.HrDataCoordService;
import kd.hr.hbp.business.coordination.api.SceneAppDivService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * HR数据协调任务抽象基类
 *
 */
public abstract class AbstractHrDataCoordTask
    extends AbstractTask
    implements SceneAppDivService
{

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map)
        throws KDException
    {
        // 场景配置不存在时, 先生成场景配置再拉取
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_coordsceneconf");
        DynamicObject load = serviceHelper.loadOne("id,latestpulldate",
            new QFilter[] { new QFilter("scene.number","=", sceneNumber()),
                new QFilter("coordapp.number", "=", coordAppId()) });
        HrDataCoordService service = matchCoordService();
        // The configuration is generated before the pull, with a null argument; an existing
        // configuration is left as it is.
        if(load == null){
            service.generateCoordSceneConf(null);
        }
        service.pullAndGenerate();
    }
}
