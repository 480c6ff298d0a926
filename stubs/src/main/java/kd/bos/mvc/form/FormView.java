/*
 * Stand-in for the host's server-side form view: opened on a show parameter and a data entity, it
 * is held in the session under its page id. showForm and notifications queue client actions; an
 * operation declared by a toolbar item of the form's metadata saves the data entity.
 */
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.BarItemAp;
import kd.bos.mvc.SessionManager;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class FormView implements IFormView {
    private final String pageId;
    private final FormShowParameter showParameter;
    private final DynamicObject dataEntity;
    private final Map<String, String> cache = new HashMap<>();
    private final List<Object> actions = new ArrayList<>();
    private final Map<String, Integer> currentRows = new HashMap<>();

    public FormView(String pageId, FormShowParameter showParameter, DynamicObject dataEntity) {
        this.pageId = pageId;
        this.showParameter = showParameter;
        this.dataEntity = dataEntity;
        SessionManager.getCurrent().put(pageId, this);
    }

    /** The model over the view's data entity; an entry's current row is the one last set (the first until then). */
    public IDataModel getModel() {
        return new IDataModel() {
            public DynamicObjectType getDataEntityType() {
                return dataEntity.getDynamicObjectType();
            }

            public DynamicObject getDataEntity() {
                return dataEntity;
            }

            public DynamicObject getDataEntity(boolean includeEntry) {
                return dataEntity;
            }

            public int getEntryCurrentRowIndex(String entryKey) {
                return currentRows.getOrDefault(entryKey, 0);
            }

            public void setEntryCurrentRowIndex(String entryKey, int rowIndex) {
                currentRows.put(entryKey, rowIndex);
            }
        };
    }

    public String getPageId() {
        return pageId;
    }

    public FormShowParameter getFormShowParameter() {
        return showParameter;
    }

    public IPageCache getPageCache() {
        return new IPageCache() {
            public String get(String key) {
                return cache.get(key);
            }

            public void remove(String key) {
                cache.remove(key);
            }
        };
    }

    public void showForm(FormShowParameter parameter) {
        action("showForm", parameter);
    }

    public void showErrorNotification(String message) {
        action("showErrorNotification", message);
    }

    public void showTipNotification(String message) {
        action("showTipNotification", message);
    }

    public void showSuccessNotification(String message) {
        action("showSuccessNotification", message);
    }

    public OperationResult invokeOperation(String operationKey) {
        return invokeOperation(operationKey, OperateOption.create());
    }

    /**
     * Any key found on a toolbar item of the form just saves the data entity and reports success,
     * whatever the operation is; the host instead runs the operation configured for that key, so a
     * delete or submit there deletes or submits rather than saves.
     */
    public OperationResult invokeOperation(String operationKey, OperateOption option) {
        OperationResult result = new OperationResult();
        FormMetadata meta = (FormMetadata) MetadataDao.readRuntimeMeta(
                MetadataDao.getIdByNumber(showParameter.getFormId(), MetaCategory.Form), MetaCategory.Form);
        boolean declared = meta != null && meta.getItems().stream().anyMatch(
                item -> item instanceof BarItemAp && operationKey.equals(((BarItemAp) item).getOperationKey()));
        if (!declared) {
            result.setMessage("operation " + operationKey + " is not defined on " + showParameter.getFormId());
            return result;
        }
        SaveServiceHelper.save(new DynamicObject[]{dataEntity});
        result.setSuccess(true);
        action("operationSucceeded", operationKey);
        return result;
    }

    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> serviceClass) {
        if (serviceClass == IClientViewProxy.class) {
            IClientViewProxy proxy = () -> actions;
            return (T) proxy;
        }
        return null;
    }

    private void action(String name, Object value) {
        Map<String, Object> act = new LinkedHashMap<>();
        act.put("a", name);
        act.put("p", value);
        actions.add(act);
    }
}
