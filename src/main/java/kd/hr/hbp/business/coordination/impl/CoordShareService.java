/*
 * Static helpers for the coordination list and detail pages. Each method is given a page id and
 * looks up the live form view from the current session, then does one of three things: checks the
 * list selection, builds a modal FormShowParameter for a follow-up form (parameter view, batch
 * edit, batch assign or row detail), or handles that form's close by showing a notification and
 * refreshing. Button lookup and operation calls are passed to the ActivityShareService singleton.
 * No state is kept here; values shared between calls, such as target form ids and captions, live
 * in the page cache. The list-page methods cast the view to ListView, so their pageId must name a
 * list page.
 */
package kd.hr.hbp.business.coordination.impl;

import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.activity.ActivityShareService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.coordination.EmpChangeCoordinationConstants;
import kd.hr.hbp.common.constants.coordination.EmpChangeGroupEnum;
import kd.hr.hbp.common.constants.coordination.EmpChgDealResultEnum;
import kd.hr.hbp.common.util.HRStringUtils;

public class CoordShareService implements EmpChangeCoordinationConstants {

	private static final Log LOGGER = LogFactory.getLog(CoordShareService.class);

	/**
	 * Passes the parameter map unchanged to the ActivityShareService singleton and returns its
	 * result.
	 */
	public static Map<String, Object> getButtonViewByActivityId(Map<String,Object> params) {
		return ActivityShareService.getInstance().getButtonViewByActivityId(params);
	}



	/**
	 * 单据详情页和单据列表页使用，执行操作
	 */
	public static Map<String, Object> invokeOperation(String pageId, String opKey, OperateOption operateOption) {
		// The page id, operation key and option go straight to ActivityShareService, which does
		// the lookup and execution.
		return ActivityShareService.getInstance().invokeOperation(pageId, opKey,operateOption);
	}

	/**
	 * 人员调配列表页，批量编辑前的校验
	 */
	public static boolean validateByBatchEdit(String pageId, String opKey, OperateOption operateOption) {
		// The view is cast to ListView, and each selected primary key is cast to Long, so a
		// non-list page or non-Long keys fail with ClassCastException.
		IFormView formView = SessionManager.getCurrent().getView(pageId);
		List<Long> selectIds = ((ListView) formView).getSelectedRows().stream()
				.map(row -> (Long) row.getPrimaryKeyValue()).collect(Collectors.toList());
		boolean isSuccess = true;
		// 人员调配，最多500条数据
		if (selectIds.size() > 500) {
			formView.showTipNotification(ResManager.loadKDString("一次仅支持修改不超过500条数据。",
					"EmpChangeCoordinationListPlugin_7", "hrmp-hbp-formplugin", new Object[0]));
			isSuccess = false;
		} else {
			String entityTypeId = ((ListView) formView).getEntityTypeId();
			// Reloads only the id, dealresult and group fields of the selected rows from the
			// list's own entity, so the check uses stored values rather than what the list shows.
			HRBaseServiceHelper helper = new HRBaseServiceHelper(entityTypeId);
			// 获取字段处理结果
			DynamicObjectCollection selectDataCol = helper.queryOriginalCollection("id, dealresult, group",
					new QFilter[] { new QFilter("id", "in", selectIds) });
			// Because && binds tighter than ||, a row is rejected if its status is outside the
			// three allowed ones, or if its group is one of the three excluded groups, whatever
			// its status. For example, a TOBE_PROCESS row in the MSG_CHANGE group is rejected. An
			// empty selection matches nothing and returns true.
			if (selectDataCol.stream().anyMatch(dy -> !HRStringUtils.equals(dy.getString("dealresult"),
					EmpChgDealResultEnum.TOBE_COORD.getStatus())
					&& !HRStringUtils.equals(dy.getString("dealresult"),
							EmpChgDealResultEnum.TOBE_PROCESS.getStatus())
					&& !HRStringUtils.equals(dy.getString("dealresult"),
							EmpChgDealResultEnum.FAIL_PROCESS.getStatus())
					|| HRStringUtils.equals(dy.getString("group"), EmpChangeGroupEnum.MSG_CHANGE.getGroup())
					|| HRStringUtils.equals(dy.getString("group"), EmpChangeGroupEnum.CHANGE_BACK.getGroup())
					|| HRStringUtils.equals(dy.getString("group"), EmpChangeGroupEnum.CHANGE_SUPPLE.getGroup()))) {
				// One notification covers every offending row; it does not say which rows failed.
				formView.showTipNotification(ResManager.loadKDString(
						"仅支持对处理状态为“待处理、待确认、处理异常”，且变动分类不为“信息变更、变动撤回、变动补录”的数据进行处理。",
						"EmpChangeCoordinationListPlugin_3", "hrmp-hbp-formplugin", new Object[0]));
				isSuccess = false;
			}
		}
		return isSuccess;
	}

	/**
	 * 列表页和单据详情页使用，查看表单参数
	 */
	public static FormShowParameter showViewParamForm(String pageId) {
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("hbp_empcoordparamview" );
		OpenStyle style = new OpenStyle();
		style.setShowType(ShowType.Modal);
		formShowParameter.setOpenStyle(style);
		IFormView formView = SessionManager.getCurrent().getView(pageId);
		// The coordbizobject field must be filled, otherwise getLong on a null object throws
		// before the form is returned.
		DynamicObject bizObj = (DynamicObject) formView.getModel().getValue("coordbizobject");
		formShowParameter.setCustomParam("scene", bizObj.getLong("scene.id"));

		IDataEntityType dataEntityType = formView.getModel().getDataEntity().getDataEntityType();
		// The entity that coordruleparam points to is read from the page's metadata rather than
		// fixed, so the parameter record is loaded from whatever base entity the field references.
		BasedataProp basedataProp =  (BasedataProp) dataEntityType.getProperties().get("coordruleparam");
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(basedataProp.getBaseEntityId());

		DynamicObject coordRuleParam = (DynamicObject)formView.getModel().getValue("coordruleparam");
		// Only parambase64 is loaded for the current coordruleparam id, and the string is passed
		// to the parameter view as "param" without decoding.
		DynamicObject dynamicObject = serviceHelper.loadOne("parambase64",new QFilter("id", "=",coordRuleParam.getLong("id")));
		String base64 = dynamicObject.getString("parambase64");
		formShowParameter.setCustomParam("param", base64);
		return formShowParameter;
	}

	/**
	 * 列表页使用，批量编辑，页面跳转和参数设置
	 */
	public static FormShowParameter showBatchEditForm(String pageId) {
		IFormView formView = SessionManager.getCurrent().getView(pageId);
		FormShowParameter formShowParameter = new FormShowParameter();
		// The form id and caption can be overridden through the page cache; if a key is absent or
		// empty, the built-in form id and localized caption are used instead.
		String batchEditPageNum = (String) formView.getPageCache().get("batchEditPageNum");
		if(HRStringUtils.isEmpty(batchEditPageNum)) {
			batchEditPageNum = "hbp_empcoordbatchedit";
		}
		formShowParameter.setFormId(batchEditPageNum);
		OpenStyle style = new OpenStyle();
		style.setShowType(ShowType.Modal);
		formShowParameter.setOpenStyle(style);
		String batchEditPageCaption = (String) formView.getPageCache().get("batchEditPageCaption");
		if(HRStringUtils.isEmpty(batchEditPageCaption)) {
			batchEditPageCaption = ResManager.loadKDString("档案批量维护", "EmpChangeCoordinationListPlugin_1",
					"hrmp-hbp-formplugin", new Object[0]);
		}
		formShowParameter.setCaption(batchEditPageCaption);
		formShowParameter.setCustomParam("entityNumber", ((ListView) formView).getEntityTypeId());
		// 列表选中的数据
		List<Long> selectIds = ((ListView) formView).getSelectedRows().stream()
				.map(row -> (Long) row.getPrimaryKeyValue()).collect(Collectors.toList());
		// Selected ids are sent as a JSON array string, because custom params carry simple values
		// that the batch edit form parses back.
		formShowParameter.setCustomParam("selectIds", SerializationUtils.toJsonString(selectIds));
		String appId = formView.getFormShowParameter().getAppId();
		formShowParameter.setCustomParam("permPublishAppId", appId);
		return formShowParameter;
	}


	/**
	 * 列表页使用，批量赋值，页面跳转和参数设置
	 */
	public static FormShowParameter showBatchSaveForm(String pageId) {
		IFormView formView = SessionManager.getCurrent().getView(pageId);
		FormShowParameter formShowParameter = new FormShowParameter();
		// The target form id comes only from the page cache key batchSavePageNum, with no default.
		formShowParameter.setFormId((String) formView.getPageCache().get("batchSavePageNum"));
		OpenStyle style = new OpenStyle();
		style.setShowType(ShowType.Modal);
		formShowParameter.setOpenStyle(style);
		// The biz object number comes from this list's own show parameters and selects the
		// hrcs_coordbizobject record whose scene, app and number fields feed the params below.
		String bizObject = (String) formView.getFormShowParameter().getCustomParam("coordbizobject");
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_coordbizobject");
		DynamicObject dynamicObject = serviceHelper.loadOne("scene.id,scene.number,scene.bizappid.number,coordapp.number,number",new QFilter("number","=",bizObject));
		formShowParameter.setCustomParam("sceneId", dynamicObject.getLong("scene.id"));
		ListSelectedRowCollection selectedRows = ((ListView) formView).getSelectedRows();
		Map<Object, String> mapBillNo = Maps.newHashMapWithExpectedSize(selectedRows.size());
		for (ListSelectedRow row : selectedRows) {
			// Each selected primary key maps to its bill number, or to its number when the bill
			// number is blank, so the batch form can label rows without reloading them.
			String billNo = StringUtils.isBlank(row.getBillNo()) ? row.getNumber() : row.getBillNo();
			mapBillNo.put(row.getPrimaryKeyValue(), billNo);
		}
		formShowParameter.setCustomParam("selectIds", SerializationUtils.toJsonString(mapBillNo));
		formShowParameter.setCustomParam("paramKey", formView.getFormShowParameter().getCustomParam("paramKey"));
		formShowParameter.setCustomParam("APP", dynamicObject.getString("scene.bizappid.number"));
		String appId = formView.getFormShowParameter().getAppId();
		formShowParameter.setCustomParam("permPublishAppId", appId);
		formShowParameter.setCustomParam("ENTITY_NUM", ((ListView) formView).getEntityTypeId());
		formShowParameter.setCustomParam("scene", dynamicObject.getString("scene.number"));
		formShowParameter.setCustomParam("COORD_APP", dynamicObject.getString("coordapp.number"));
		formShowParameter.setCustomParam("COORD_BIZ_OBJECT", dynamicObject.getString("number"));
		formShowParameter.setCaption(ResManager.loadKDString("批量赋值", "EmpChgCoordBatchSavePlugin_1", "hrmp-hbp-formplugin", new Object[0]));
		return formShowParameter;
	}

	/**
	 * 人员调配列表页使用，查看明细，页面跳转和参数设置
	 */
	public static FormShowParameter showViewDetailForm(String pageId) {
		IFormView formView = SessionManager.getCurrent().getView(pageId);
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId( "hbp_empcoordviewdetail");
		OpenStyle style = new OpenStyle();
		style.setShowType(ShowType.Modal);
		formShowParameter.setOpenStyle(style);

		// Uses the focused row rather than the selection, so only one record is ever shown.
		Object focusRowPkId = ((IListView) formView).getFocusRowPkId();
		// 人员调配列表数据实体
		String entityTypeId = ((ListView) formView).getEntityTypeId();
		HRBaseServiceHelper helper = new HRBaseServiceHelper(entityTypeId);
		DynamicObject row = helper.loadOne("coordruleparam, coordruleparam.chgmode, coordruleparam.chgobjecttype",
				new QFilter[] { new QFilter("id", "=", focusRowPkId) });
		// 员工变动调配参数
		DynamicObject coordRuleParam = row.getDynamicObject("coordruleparam");
		// 员工调配参数数据实体
		String coordRuleParamEntityId = coordRuleParam.getDataEntityType().getName();
		// 配置的调配参数的修改类型
		DynamicObject chgObject = coordRuleParam.getDynamicObject("chgobjecttype");
		// A missing change object type is reported as a business error, because its entity number
		// is needed to build the caption.
		if (chgObject == null) {
			throw new KDBizException(ResManager.loadKDString("员工变动协作规则参数的“修改类型”为空，请检查。",
					"EmpChangeCoordinationListPlugin_4", "hrmp-hbp-formplugin", new Object[0]));
		}
		// 修改类型实体编码
		String chgObjecTypeEntityNumber = chgObject.getString("number");
		// 修改类型实体名称
		String chgObjecTypeDisplayName = EntityMetadataCache.getDataEntityType(chgObjecTypeEntityNumber).getDisplayName().getLocaleValue();
		// 修改方式
		String changeMode = coordRuleParam.getString("chgmode");
		ComboProp comboProp =
				(ComboProp) coordRuleParam.getDataEntityType().getProperties().get("chgmode");
		// The caption becomes "<type display name>-<mode item name>". For example, if chgmode
		// holds the value of the combo item named "Add" on entity "Staff", the caption is
		// "Staff-Add". If no item matches, the caption is left unset.
		comboProp.getComboItems().stream()
				.filter(item -> HRStringUtils.equals(item.getValue(), changeMode))
				.map(item -> item.getName().getLocaleValue()).findFirst()
				.ifPresent(name -> formShowParameter.setCaption(chgObjecTypeDisplayName + "-" + name));
		formShowParameter.setCustomParam("coordRuleParamEntityId", coordRuleParamEntityId);
		formShowParameter.setCustomParam("coordRuleParamPk", coordRuleParam.getString("id"));
		return formShowParameter;
	}

	/**
	 * 批量编辑、表单，关闭返回并操作结果展示
	 */
	public static void closeCallBackByBatchEdit(String pageId, Map<String, Object> returnData) {
		IFormView formView = SessionManager.getCurrent().getView(pageId);
		Boolean success = (Boolean) returnData.get("success");
		// A missing or false success flag skips all notifications, but the refresh below still
		// runs.
		if (success != null && success) {
			String operate = (String) returnData.get("operate");
			if (HRStringUtils.equals(operate, "save")) {
				formView.showSuccessNotification(ResManager.loadKDString("保存成功。",
						"EmpChangeCoordinationListPlugin_5", "hrmp-hbp-formplugin", new Object[0]));
			} else if (HRStringUtils.equals(operate, "confirmeffect")) {
				// When confirm-effect returns a warning, the warning replaces the success message;
				// any operate other than save or confirmeffect shows nothing.
				String warnMsg = (String) returnData.get("warnMsg");
				if (HRStringUtils.isNotEmpty(warnMsg)) {
					formView.showTipNotification(warnMsg);
				} else {
					formView.showSuccessNotification(ResManager.loadKDString("确认生效成功。",
							"EmpChangeCoordinationListPlugin_2", "hrmp-hbp-formplugin", new Object[0]));
				}
			}
		}
		// The list is always refreshed, so rows changed by the batch form show their new state
		// even after a failure.
		formView.invokeOperation("refresh");
	}


	/**
	 * 批量赋值、表单，关闭返回刷新页面
	 */
	public static void closeCallBackByBatchSave(String pageId, String returnData) {
		IFormView formView = SessionManager.getCurrent().getView(pageId);
		// Only the exact string "success" triggers a refresh; null or any other value leaves the
		// view untouched, and Objects.equals makes a null returnData safe.
		if (Objects.equals("success", returnData)) {
			formView.invokeOperation("refresh");
		}
	}


}
