/*
 * Exits the JVM with status -1 at application start, after logging an error, whenever
 * HREnvUtil.isHrOldEnv returns true; otherwise start does nothing.
 */
package kd.hr.hbp.business.service;

import kd.bos.framework.lifecycle.appstart.AppStarter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.util.HREnvUtil;

public class CheckHrEnvAppStarter implements AppStarter {
    private static final Log LOG = LogFactory.getLog(CheckHrEnvAppStarter.class);
    @Override
    public void start() {
        if (HREnvUtil.isHrOldEnv()) {
            LOG.error("CheckHrEnvAppStarter check current env is HR, but patch is HRPRO. JVM exit.");
            System.exit(-1);
        }
    }
}
