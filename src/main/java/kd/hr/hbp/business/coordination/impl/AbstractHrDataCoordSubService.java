/*
 * Base for coordination sub-services: verification-bill queries and resolution go to the service
 * returned by matchCoordService, and triggerPullAndGenerate dispatches the pull job named by
 * pullJobNumber once on demand, skipping when the job is missing, disabled or already has a
 * scheduled task.
 */
package kd.hr.hbp.business.coordination.impl;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BOSRuntime;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.JobClient;
import kd.bos.schedule.server.ScheduleService;
import kd.hr.hbp.business.coordination.api.HrDataCoordService;
import kd.hr.hbp.business.coordination.api.HrDataCoordSubService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * HR数据协调子服务接口抽象基类
 *
 */
public abstract class AbstractHrDataCoordSubService implements HrDataCoordSubService {

	/**
	 * Number of the sch_job record whose job triggerPullAndGenerate dispatches.
	 */
	protected abstract String pullJobNumber();

	@Override
	public Map<Long, List<DynamicObject>> queryVerifBillByObjTypeAndChgRecordId(String objectType, Long chgRecordId) {
		HrDataCoordService coordService = matchCoordService();
		return coordService.queryVerifBillByChgRecordId(objectType, chgRecordId);
	}

	@Override
	public Map<String, Map<String, Object>> resolveVerifBillToMap(DynamicObject verifBill) {
		HrDataCoordService coordService = matchCoordService();
		return coordService.resolveVerifBillToMap(verifBill);
	}

	@Override
	public void triggerPullAndGenerate(Long chgRecordId) {
		// 查询拉取作业
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("sch_job");
		// Only the id is loaded; its primary key is the key used to fetch the JobInfo from the
		// schedule service's job store.
		DynamicObject dynamicJob = serviceHelper.loadOne("id", new QFilter("number","=",pullJobNumber()));
		if (dynamicJob == null) {
			// 作业未被初始化
			return;
		}
		// 作业是否开启, 若开启则触发一次执行
		JobInfo jobInfo = ScheduleService.getInstance().getObjectFactory().getJobDao()
				.get(String.valueOf(dynamicJob.getPkValue()));

		if (!jobInfo.isEnable()) {
			// 作业未开启
			return;
		}

		serviceHelper = new HRBaseServiceHelper("sch_task");
		// Checking for a SCHEDULED task keeps repeated triggers from queuing duplicate runs of the
		// same job.
		DynamicObject task = serviceHelper.queryOriginalOne("id",new QFilter[]{
				new QFilter("job.id","=",dynamicJob.getPkValue()),
				new QFilter("status","=","SCHEDULED")});

		if (task != null) {
			// 已存在排队中的任务
			return;
		}

		// Jobs whose app is bos, in any case, or a BOS platform app run as REALTIME; all others
		// are dispatched as BIZ jobs.
		String appId = jobInfo.getAppId();
		if (StringUtils.equalsIgnoreCase("bos",appId) || BOSRuntime.isBOSApp(appId)) {
			jobInfo.setJobType(JobType.REALTIME);
		} else {
			jobInfo.setJobType(JobType.BIZ);
		}
		JobClient.dispatch(jobInfo);
	}
}
