// Stand-in of the host platform: an open form page: its plug-ins, model, controls and cache; prints what it shows, a line each.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.Delete;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.formop.DeleteEntry;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.standin.FormRuntime;
import kd.bos.standin.Meta;

/**
 * Keeps an open page in memory and reports each effect as a printed line instead of drawing it.
 * Visibility and enabled state set by code go into maps. A confirm or message listener waits in
 * pendingConfirm until answerConfirm. getControl asks the plug-ins' onGetControl for keys it lacks
 * or that were registered as custom. invokeOperation runs the operation between beforeDoOperation
 * and afterDoOperation, and closes the page after a "close" operation.
 */
public class FormView implements IFormView {
    protected final FormShowParameter parameter;
    protected final Meta meta;
    protected final String entityId;
    protected final FormViewPluginProxy plugins = new FormViewPluginProxy();
    protected final Map<String, Control> controls = new LinkedHashMap<>();
    private final Map<String, String> cache = new HashMap<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, Boolean> enable = new HashMap<>();
    private final List<String> customControls = new ArrayList<>();
    private AbstractFormDataModel model;
    private ConfirmCallBackListener pendingConfirm;
    private Object returnData;
    private final List<Object> actions = new ArrayList<>();
    private boolean closed;

    private final IPageCache pageCache = new IPageCache() {
        @Override
        public String get(String key) {
            return cache.get(key);
        }

        @Override
        public void put(String key, String value) {
            cache.put(key, value);
        }

        @Override
        public void put(Map<String, String> values) {
            cache.putAll(values);
        }

        @Override
        public void remove(String key) {
            cache.remove(key);
        }

        @Override
        public Map<String, String> getAll() {
            return cache;
        }
    };

    private final IClientViewProxy clientProxy = new IClientViewProxy() {
        @Override
        public void addAction(String actionName, Object param) {
            print("action " + actionName + ": " + param);
        }

        @Override
        public void invokeControlMethod(String key, String methodName, Object... args) {
            print("invoke " + key + "." + methodName + Arrays.toString(args));
        }

        @Override
        public Object getControlMetaState(String key) {
            if (!(controls.get(key) instanceof kd.bos.form.field.ComboEdit)) {
                return null;
            }
            java.util.List<Object> items = new java.util.ArrayList<>();
            for (kd.bos.form.field.ComboItem item : ((kd.bos.form.field.ComboEdit) controls.get(key)).getComboItems()) {
                items.add(new java.util.ArrayList<>(java.util.Arrays.asList(String.valueOf(item.getCaption()), item.getValue())));
            }
            Map<String, Object> state = new HashMap<>();
            state.put("st", items);
            return state;
        }
    };

    public FormView(FormShowParameter parameter, Meta meta) {
        this.parameter = parameter;
        this.meta = meta;
        this.entityId = meta == null ? parameter.getFormId() : meta.entity;
    }

    public Meta getMeta() {
        return meta;
    }

    public FormViewPluginProxy getPlugins() {
        return plugins;
    }

    public void setModel(AbstractFormDataModel model) {
        this.model = model;
    }

    public void addControl(Control control) {
        control.setView(this);
        controls.put(control.getKey(), control);
    }

    public Map<String, Control> getControls() {
        return controls;
    }

    public boolean isClosed() {
        return closed;
    }

    /** Visibility set by code (true unless hidden). */
    public boolean isVisible(String key) {
        return visible.getOrDefault(key, true);
    }

    /** Enabled state set by code (true unless disabled). */
    public boolean isEnable(String key) {
        return enable.getOrDefault(key, true);
    }

    public ConfirmCallBackListener getPendingConfirm() {
        return pendingConfirm;
    }

    protected void print(String text) {
        FormRuntime.print(this, text);
    }

    public String getFormId() {
        return parameter.getFormId();
    }

    @Override
    public String getPageId() {
        return parameter.getPageId();
    }

    @Override
    public String getEntityId() {
        return entityId;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    /** Controls the plug-ins build in onGetControl each time they are asked for; the default stays otherwise. */
    @Override
    public void addCustomControls(String... keys) {
        customControls.addAll(Arrays.asList(keys));
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getControl(String key) {
        // control keys are case-insensitive
        Control control = controls.containsKey(key) || key == null ? controls.get(key) : controls.entrySet().stream()
                .filter(c -> key.equalsIgnoreCase(c.getKey())).map(Map.Entry::getValue).findFirst().orElse(null);
        if (control == null || customControls.contains(key)) {
            OnGetControlArgs args = new OnGetControlArgs(this, key);
            plugins.fire(p -> p.onGetControl(args));
            if (args.getControl() != null) {
                control = args.getControl();
                // the control a plug-in hands out stands for the field it was asked for
                control.setKey(key);
                addControl(control);
            }
        }
        return (T) control;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        if (type == FormViewPluginProxy.class) {
            return (T) plugins;
        }
        if (type == IPageCache.class) {
            return (T) pageCache;
        }
        if (type == IClientViewProxy.class) {
            return (T) clientProxy;
        }
        return null;
    }

    @Override
    public IFormView getParentView() {
        return FormRuntime.page(parameter.getParentPageId());
    }

    @Override
    public IFormView getMainView() {
        IFormView view = this;
        while (view.getParentView() != null) {
            view = view.getParentView();
        }
        return view;
    }

    @Override
    public IFormView getView(String pageId) {
        return FormRuntime.page(pageId);
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return FormRuntime.page(pageId);
    }

    @Override
    public void showForm(FormShowParameter child) {
        if (child.getParentPageId() == null) {
            child.setParentPageId(getPageId());
        }
        if (child.getAppId() == null) {
            child.setAppId(parameter.getAppId());
        }
        print("show " + child.getFormId() + " (" + child.getOpenStyle().getShowType() + ") " + child.getCustomParams());
        // custom parameters travel to the opened page as JSON: an application's own object arrives as its JSON object
        child.getCustomParams().replaceAll((k, v) -> v == null || v.getClass().isArray() || v.getClass().isEnum()
                || v.getClass().getName().matches("(java|kd\\.bos|com\\.alibaba)\\..*") ? v : com.alibaba.fastjson.JSON.toJSON(v));
        FormRuntime.show(child);
    }

    @Override
    public void showTipNotification(String message) {
        print("tip: " + message);
    }

    @Override
    public void showTipNotification(String message, int delay) {
        // The delay is ignored in this stub, unlike the platform, where it sets how long the tip
        // stays on screen.
        print("tip: " + message);
    }

    @Override
    public void showSuccessNotification(String message) {
        print("success: " + message);
    }

    @Override
    public void showErrorNotification(String message) {
        print("error: " + message);
    }

    @Override
    public void showMessage(String message) {
        print("message: " + message);
    }

    @Override
    public void showMessage(String message, MessageTypes type, ConfirmCallBackListener listener) {
        print("message: " + message);
        pendingConfirm = listener;
    }

    @Override
    public void showMessage(String title, String message, MessageTypes type) {
        print("message: " + title + ": " + message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        print("confirm: " + message + " [" + options + "]");
        pendingConfirm = listener;
    }

    /** The user answers the open confirm: confirmCallBack goes to the plug-in it names, or to all. */
    public void answerConfirm(MessageBoxResult result) {
        ConfirmCallBackListener listener = pendingConfirm;
        pendingConfirm = null;
        if (listener == null) {
            return;
        }
        MessageBoxClosedEvent evt = new MessageBoxClosedEvent(this, listener.getCallBackId(), result, null);
        plugins.fire(p -> {
            if (listener.getClassName() == null || listener.getClassName().equals(p.getClass().getName())) {
                p.confirmCallBack(evt);
            }
        });
    }

    @Override
    public void setVisible(Boolean value, String... keys) {
        for (String key : keys) {
            visible.put(key, value);
        }
        print("visible " + value + ": " + String.join(", ", keys));
    }

    @Override
    public void setEnable(Boolean value, String... keys) {
        for (String key : keys) {
            enable.put(key, value);
        }
        print("enable " + value + ": " + String.join(", ", keys));
    }

    @Override
    public void setEnable(Boolean value, int row, String... keys) {
        // Row-level enabling is only printed here and not stored, so isEnable never reflects it,
        // whereas the platform locks or unlocks those cells of that entry row.
        print("enable " + value + " row " + row + ": " + String.join(", ", keys));
    }

    @Override
    public void updateView() {
        // the stand-in shows model values when asked (print), so nothing is pending
    }

    @Override
    public void updateView(String key) {
        updateView();
    }

    @Override
    public void updateView(String key, int row) {
        updateView();
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        print("metadata " + key + ": " + metadata);
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
        String text = String.valueOf(data);
        print("return data: " + (text.length() > 200 ? text.substring(0, 200) + "..." : text));
    }

    @Override
    public void setReturnData(Object data) {
        returnData = data;
    }

    @Override
    public Object getReturnData() {
        return returnData;
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        BeforeClosedEvent before = new BeforeClosedEvent(this);
        plugins.fire(p -> p.beforeClosed(before));
        if (before.isCancel()) {
            return;
        }
        closed = true;
        print("close");
        FormRuntime.closed(this);
    }

    @Override
    public void activate() {
        print("activate");
    }

    @Override
    public void hideLoading() {
        // no loading mask is shown by the stand-in
    }

    @Override
    public void sendFormAction(IFormView view) {
        // the stand-in applies every change at once, so no action waits for sending
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        // Only save, delete and deleteentry get their own operation classes in this stub, and
        // deleteentry is fixed to the entry named entryentity. Every other key runs a plain
        // FormOperate, whereas the platform builds whatever operation its metadata defines for the
        // key.
        FormOperate operate;
        switch (operateKey) {
            case "save":
                operate = new Save(operateKey);
                break;
            case "delete":
                operate = new Delete(operateKey);
                break;
            case "deleteentry":
                operate = new DeleteEntry(operateKey, "entryentity");
                break;
            default:
                operate = new FormOperate(operateKey);
        }
        operate.setView(this);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        plugins.fire(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            OperationResult cancelled = new OperationResult();
            print("operation " + operateKey + ": cancelled");
            return cancelled;
        }
        OperationResult result = operate.execute();
        print("operation " + operateKey + ": " + (result.isSuccess() ? "done" : "failed"));
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, result);
        plugins.fire(p -> p.afterDoOperation(after));
        if ("close".equals(operateKey)) {
            close();
        }
        return result;
    }

    /** Queues a client action (e.g. data set on a custom control) for getActionResult. */
    public void queueAction(Object action) {
        actions.add(action);
    }

    @Override
    public List<Object> getActionResult() {
        List<Object> result = new ArrayList<>(actions);
        actions.clear();
        return result;
    }

    /** Plug-ins of this view, for the runtime to send events. */
    public List<IFormPlugin> plugIns() {
        return new ArrayList<>(plugins.getPlugIns());
    }
}
