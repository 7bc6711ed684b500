/*
 * Records everything a plugin asks the view to show in public lists and maps instead of rendering
 * it, so a caller reads it back directly or as text lines through snapshot(). Confirmations wait
 * in pendingConfirm until answer() passes the result to the listener's plugin. showForm opens the
 * child form through FormRuntime. close() runs beforeClosed and then the parent's close callback
 * with returnData.
 */
package kd.bos.stub;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Stand-in for the Cosmic platform's form view: keeps what the plugins show (notifications,
 * messages, confirmations, forms opened, downloads, visibility, enabled state, control metadata
 * and contents) and raises the plugins' events in the platform's order.
 */
public class FormView implements IFormView {
    private static int pageSeq;
    protected final FormShowParameter parameter;
    protected final Metadata metadata;
    protected final FormView parent;
    protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
    protected DataModel model;
    private final PageCache pageCache = new PageCache();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    public final Map<String, Boolean> visible = new LinkedHashMap<>();
    public final Map<String, Boolean> enabled = new LinkedHashMap<>();
    public final Map<String, Map<String, Object>> controlMetadata = new LinkedHashMap<>();
    public final List<String> shown = new ArrayList<>();
    public final List<String> downloads = new ArrayList<>();
    public ConfirmCallBackListener pendingConfirm;
    public FormView child;
    public Object returnData;
    public boolean closed;

    public FormView(FormShowParameter parameter, Metadata metadata, FormView parent) {
        this.parameter = parameter;
        this.metadata = metadata;
        this.parent = parent;
        if (parameter.getPageId() == null) {
            parameter.setPageId(metadata.number + "-" + (++pageSeq));
        }
        if (parent != null) {
            parameter.setParentPageId(parent.getPageId());
        }
    }

    public Metadata metadata() {
        return metadata;
    }

    public List<AbstractFormPlugin> plugins() {
        return plugins;
    }

    public void each(Consumer<AbstractFormPlugin> event) {
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            event.accept(p);
        }
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getControl(String key) {
        String k = key.toLowerCase();
        Control c = controls.get(k);
        if (c == null) {
            c = newControl(metadata.controls().getOrDefault(k, "Control"));
            c.setKey(key);
            c.setView(this);
            controls.put(k, c);
        }
        return (T) c;
    }

    public Map<String, Control> controls() {
        return controls;
    }

    private static final String[] CONTROL_PACKAGES = { "kd.bos.form.control.", "kd.bos.form.container.", "kd.bos.form.chart.",
            "kd.bos.form.field.", "kd.bos.list.", "kd.bos.ext.form.control.", "kd.bos.form.cardentry." };

    static Control newControl(String cls) {
        for (String pkg : cls.contains(".") ? new String[] { "" } : CONTROL_PACKAGES) {
            try {
                return (Control) Class.forName(pkg + cls).getDeclaredConstructor().newInstance();
            } catch (ClassNotFoundException e) {
                // try the next package
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException("no control class " + cls);
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public String getPageId() {
        return parameter.getPageId();
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public void setVisible(Boolean value, String... keys) {
        for (String k : keys) {
            visible.put(k.toLowerCase(), value);
        }
    }

    @Override
    public void setEnable(Boolean value, String... keys) {
        for (String k : keys) {
            enabled.put(k.toLowerCase(), value);
        }
    }

    @Override
    public void showTipNotification(String msg) {
        shown.add("[tip] " + msg);
    }

    @Override
    public void showErrorNotification(String msg) {
        shown.add("[error] " + msg);
    }

    @Override
    public void showSuccessNotification(String msg) {
        shown.add("[success] " + msg);
    }

    @Override
    public void showMessage(String msg) {
        shown.add("[message] " + msg);
    }

    /**
     * No dialog appears: the listener is kept until answer() is called, and a second showConfirm
     * replaces one that is still pending.
     */
    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener) {
        pendingConfirm = listener;
        shown.add("[confirm] " + msg + " (" + options + ")");
    }

    /** The user's answer to the pending confirmation, told to the plugin that asked. */
    public void answer(MessageBoxResult result) {
        ConfirmCallBackListener l = pendingConfirm;
        if (l == null) {
            throw new IllegalStateException("no confirmation is pending");
        }
        pendingConfirm = null;
        MessageBoxClosedEvent e = new MessageBoxClosedEvent(this, l.getCallBackId(), result);
        if (l.getPlugin() instanceof AbstractFormPlugin) {
            ((AbstractFormPlugin) l.getPlugin()).confirmCallBack(e);
        } else {
            each(p -> p.confirmCallBack(e));
        }
    }

    /**
     * Unlike the platform, which sends the form to the client, this opens the child inside the
     * call, so the child plugins' events from initialize through afterBindData run before showForm
     * returns.
     */
    @Override
    public void showForm(FormShowParameter p) {
        shown.add("[form] " + p.getFormId() + " (" + p.getOpenStyle().getShowType() + ") " + p.getCustomParams());
        child = FormRuntime.open(p, this);
    }

    /**
     * These bodies are empty here, while the platform pushes the model's values to the client on
     * updateView; this view keeps no client copy to refresh.
     */
    @Override
    public void updateView() {
    }

    @Override
    public void updateView(String key) {
    }

    @Override
    public void updateView(String key, int row) {
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> meta) {
        controlMetadata.computeIfAbsent(key.toLowerCase(), k -> new LinkedHashMap<>()).putAll(meta);
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        BeforeClosedEvent e = new BeforeClosedEvent(this);
        each(p -> p.beforeClosed(e));
        if (e.isCancel()) {
            return;
        }
        closed = true;
        if (parent != null && parameter.getCloseCallBack() != null) {
            ClosedCallBackEvent ce = new ClosedCallBackEvent(parent, parameter.getCloseCallBack().getActionId(), returnData);
            Object target = parameter.getCloseCallBack().getPlugin();
            if (target instanceof AbstractFormPlugin) {
                ((AbstractFormPlugin) target).closedCallBack(ce);
            } else {
                parent.each(p -> p.closedCallBack(ce));
            }
        }
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, null);
    }

    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        return runOperation(operateKey, option, new ListSelectedRowCollection());
    }

    /** Runs an operation: beforeDoOperation, the operation's own work unless cancelled, afterDoOperation. */
    public OperationResult runOperation(String operateKey, OperateOption option, ListSelectedRowCollection selected) {
        FormOperate op = new FormOperate(operateKey, option);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op, selected);
        each(p -> p.beforeDoOperation(before));
        OperationResult result = new OperationResult();
        if (before.isCancel()) {
            result.setSuccess(false);
            return result;
        }
        if ("save".equals(operateKey)) {
            EntityStore.save(model.getDataEntity());
            result.getSuccessPkIds().add(model.getDataEntity().getPkValue());
            shown.add("[operation] save: " + model.getDataEntity().getPkValue());
        } else if ("close".equals(operateKey)) {
            close();
        }
        each(p -> p.afterDoOperation(new AfterDoOperationEventArgs(op, operateKey, result)));
        return result;
    }

    @Override
    public void download(String url) {
        downloads.add(url);
        shown.add("[download] " + url + (url.startsWith("tempfile/") ? " (file " + kd.bos.cache.TempFileCache.path(url) + ")" : ""));
    }

    public void firePropertyChanged(PropertyChangedArgs e) {
        each(p -> p.propertyChanged(e));
    }

    /** What the view shows now, one line a field, entry row, state or control. */
    public Map<String, String> snapshot() {
        Map<String, String> lines = new LinkedHashMap<>();
        if (model != null) {
            DynamicObject d = model.getDataEntity();
            for (IDataEntityProperty p : d.getDynamicObjectType().getProperties()) {
                if (p instanceof EntryProp) {
                    DynamicObjectCollection rows = d.getDynamicObjectCollection(p.getName());
                    for (int i = 0; i < rows.size(); i++) {
                        lines.put(p.getName() + "[" + i + "]", text(rows.get(i)));
                    }
                } else if (p != d.getDynamicObjectType().getPrimaryKey() || !d.getDynamicObjectType().getAlias().isEmpty()) {
                    lines.put(p.getName(), text(d.get(p.getName())));
                }
            }
        }
        visible.forEach((k, v) -> lines.put("visible " + k, String.valueOf(v)));
        enabled.forEach((k, v) -> lines.put("enabled " + k, String.valueOf(v)));
        controlMetadata.forEach((k, v) -> lines.put("metadata " + k, String.valueOf(v)));
        controls.forEach((k, c) -> {
            String s = c.describe();
            if (s != null && s.contains("\n")) {
                String[] parts = s.split("\n");
                for (int i = 0; i < parts.length; i++) {
                    lines.put("control " + k + "[" + i + "]", parts[i]);
                }
            } else if (s != null && !s.isEmpty()) {
                lines.put("control " + k, s);
            }
        });
        return lines;
    }

    public static String text(Object v) {
        if (v == null) {
            return "";
        }
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
        }
        if (v instanceof ILocaleString) {
            String t = ((ILocaleString) v).getLocaleValue();
            return t == null ? "" : t;
        }
        if (v instanceof DynamicObject) {
            DynamicObject o = (DynamicObject) v;
            if (o.getDynamicObjectType() != null && o.getDynamicObjectType().getProperty("number") != null && o.getDynamicObjectType().getPrimaryKey() != null
                    && !"plain".equals(o.getDynamicObjectType().getName())) {
                return o.getString("number");
            }
            StringBuilder sb = new StringBuilder();
            o.values().forEach((k, x) -> {
                if (!(x instanceof DynamicObject && o.values().containsKey(k + "_id"))) {
                    sb.append(sb.length() == 0 ? "" : ", ").append(k).append('=').append(text(x));
                }
            });
            return sb.toString();
        }
        if (v instanceof DynamicObjectCollection) {
            List<String> items = new ArrayList<>();
            for (DynamicObject o : (DynamicObjectCollection) v) {
                items.add(text(o));
            }
            return items.toString();
        }
        return v.toString();
    }

    public EventObject event() {
        return new EventObject(this);
    }
}
