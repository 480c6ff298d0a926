/*
 * Identifies the scene, app and cloud that a coordination service belongs to, and resolves the
 * matching HrDataCoordService. matchCoordService passes sceneNumber, coordAppId and
 * coordServiceInterface to AbstractHrDataCoordService.matchService. When no service matches, it
 * throws a KDBizException with code COORD-0001 instead of returning null.
 */
package kd.hr.hbp.business.coordination.api;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.hr.hbp.business.coordination.impl.AbstractHrDataCoordService;

/**
 * 场景/应用隔离
 */
public interface SceneAppDivService {
    /**
     * 返回协同场景编码
     */
    String sceneNumber();

    /**
     * 返回协同应用编码
     */
    String coordAppId();

    /**
     * 返回协同工作云
     */
    String coordCloudId();

    /**
     * 匹配服务接口
     */
    Class<? extends HrDataCoordService> coordServiceInterface();

    /**
     * 匹配服务，对外唯一
     */
    default HrDataCoordService matchCoordService() {
        HrDataCoordService coordService =
                AbstractHrDataCoordService.matchService(sceneNumber(), coordAppId(), coordServiceInterface());
        if (coordService == null) {
            throw new KDBizException(new ErrorCode("COORD-0001", "HrDataCoordService not supoort"), new Object[0]);
        }
        return coordService;
    }
}
