/*
 * Backs the form for editing a scheduled task definition: it picks the owning application, the
 * plugin kind (plugin type "0" for a Java class, "4" for a script), the class or script, and a
 * table of parameters. The application dropdown is rebuilt on each bind from cached business-app
 * records plus any gray-upgrade apps, with the system app "bos" added last. Modal child forms
 * collect parameter values and register or select scripts, and closedCallBack routes their results
 * back into the model by callback id. Changes to app, class name or plugin type update control
 * states, and handleReschedule asks the chosen app's SchTaskFormService whether the class supports
 * rescheduling. On save, beforeDoOperation defaults the app, checks that the number is unique and
 * validates the parameter rows, unless the save was re-issued from the reschedule confirmation.
 */
package kd.bos.schedule.formplugin;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppInfo;
import kd.bos.entity.BOSRuntime;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.plugin.Plugin;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.instance.AppGroup;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.devportal.EnvTypeHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.api.TaskType;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.MetadataService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;

/**
 * Implements HyperLinkClickListener so that hyperLinkClick receives clicks on the classname field
 * while setClassNameHyperLink has it shown as a link.
 */
public class TaskDefinePlugin extends AbstractFormPlugin implements HyperLinkClickListener {

    private static final Log log = LogFactory.getLog(TaskDefinePlugin.class);

    /**
     * Used as the system app's value in the app dropdown, as the value for new records, and as the
     * value forced on save when the app is blank. When it is selected, the script plugin option is
     * hidden.
     */
    private static final String DEFAULT_APPID = "bos";

    private static final String APPID = "appid";


    // 脚本类型：Java 和金蝶脚本
    private static final String PLUGIN_TYPE = "plugintype";

    /**
     * Toolbar holding the register-script and select-script items. setKingScriptControlStatus
     * shows it only for plugin type "4".
     */
    private static final String TSBTNFLEX = "tsbtnflex";

    private static final String REGISTERTS = "registerts";

    private static final String SELECTTS = "selectts";
    /**
     * Serves both as the message-box callback id checked in confirmCallBack and as the
     * "sourceName" operation variable that makes beforeDoOperation skip its save checks.
     */
    private static final String RESCHEDULEDCONFIRMATION = "rescheduledconfirmation";

    private static final String PARAMVALUE = "paramvalue";
    private static final String PARAMENTRY = "paramentry";
    private static final String PARAMTYPE = "paramtype";
    private static final String PARAM_NAME = "paramname";
    private static final String VALUE = "value";
    private static final String VISIBLE = "visible";
    private static final String BASEDATAINFO = "basedatainfo";

    private static final String BASEDATAVALUE = "basedatavalue";

    private static final String BOS_SCHEDULE_FORMPLUGIN = "bos-schedule-formplugin";

    /**
     * Callback ids set on the child forms; closedCallBack branches on them to decide how to read
     * each returned value.
     */
    private static final String PARAMDEFCALLBACK = "paramdefcallback";

    private static final String SELECTSCRIPTCALLBACK = "selectscriptcallback";

    private static final String REGISTERSCRIPTCALLBACK = "registerselectscriptcallback";

    private static final String CLASSNAME = "classname";

    private static final String KSSCRIPTID = "ksscriptid";

    private static final String NUMBER = "number";

    private static final String SCH_TASK_DEFINE = "sch_taskdefine";

    /**
     * The hyperlink listener is attached only when the classname control exists on the view, so a
     * layout without that field does not fail here.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(PARAMVALUE);
        this.addItemClickListeners(TSBTNFLEX);

        TextEdit textEdit = this.getView().getControl(CLASSNAME);
        if (textEdit != null) {
            textEdit.addHyperClickListener(this);
        }

    }

    /**
     * Returns early when no app is set, so in that case the plugin type default and the script
     * option hiding both wait for propertyChanged on appid.
     */
    @Override
    public void beforeBindData(EventObject e) {
        String appNumber = (String) this.getModel().getValue(APPID);
        if (StringUtils.isBlank(appNumber)) {
            return;
        }

        String scriptType = (String) this.getModel().getValue(PLUGIN_TYPE);
        if (StringUtils.isBlank(scriptType)) {
            // Written through setModelValue, inside beginInit/endInit followed by a view refresh,
            // rather than as an ordinary user edit.
            setModelValue(PLUGIN_TYPE, String.valueOf(0));
        }

        if (DEFAULT_APPID.equals(appNumber)) {
            setKingScriptTypeVisible(false);
        }
    }

    /**
     * Rebuilds the two-item plugin type combo each time. "Java" (value "0") is always visible, and
     * the script item (value "4") takes the passed flag.
     */
    private void setKingScriptTypeVisible(boolean visible) {
        ComboEdit comboEdit = this.getView().getControl(PLUGIN_TYPE);
        if (comboEdit != null) {
            ComboItem javaClassItem = new ComboItem("", new LocaleString("Java"),
                    String.valueOf(0), true);
            ComboItem javaKingScriptItem = new ComboItem("", ResManager.getLocaleString("脚本",
                    "TaskDefinePlugin_15", BOS_SCHEDULE_FORMPLUGIN), String.valueOf(4), visible);

            List<ComboItem> comboItems = new ArrayList<>(2);
            comboItems.add(javaClassItem);
            comboItems.add(javaKingScriptItem);
            comboEdit.setComboItems(comboItems);
        }
        // When the script item is hidden, the value is forced to "0" so a hidden script choice
        // cannot stay selected. Unlike setModelValue, this is a plain setValue, not done in init
        // mode.
        if (!visible) {
            this.getModel().setValue(PLUGIN_TYPE, String.valueOf(0));
        }
    }

    /**
     * Runs after data is bound. handleReschedule(false) here only enables or disables the
     * rescheduled checkbox and never overwrites its stored value; the script controls are then
     * matched to the current plugin type.
     */
    @Override
    public void afterBindData(EventObject e) {

        List<ComboItem> allAppInfo = getAllAppInfo();

        // 系统应用信息
        ComboItem systemApp = new ComboItem(new LocaleString(ResManager.loadKDString("系统应用",
                "TaskDefinePlugin_0", BOS_SCHEDULE_FORMPLUGIN)), DEFAULT_APPID);
        // Added after the app entries, so the system app always appears last in the dropdown.
        allAppInfo.add(systemApp);

        ComboEdit comboEdit = this.getView().getControl(APPID);
        comboEdit.setComboItems(allAppInfo);

        handleReschedule(false);

        // 根据插件类型设置脚本相关控件状态
        String scriptType = (String) this.getModel().getValue(PLUGIN_TYPE);
        setKingScriptControlStatus(scriptType);
    }

    /**
     * New records start with the app set to "bos", which through beforeBindData also hides the
     * script option.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // 设置默认的服务应用
        this.getModel().setValue(APPID, DEFAULT_APPID);
    }

    /**
     * Returns an empty list when the bizapp entity type or its cache map is missing. Entries are
     * collected in a map keyed by app number, so a later entry with the same number replaces an
     * earlier one; the order follows HashMap iteration and is not sorted.
     */
    private List<ComboItem> getAllAppInfo() {
        List<ComboItem> appInfos = new ArrayList<>();

        MainEntityType dt = EntityMetadataCache.getDataEntityType("bos_devportal_bizapp");
        if (dt == null) {
            return appInfos;
        }

        Map<Object, DynamicObject> appObjs = BusinessDataServiceHelper.loadFromCache(dt, null);
        if (appObjs == null) {
            return appInfos;
        }

        // key -- appId
        Map<String, ComboItem> appItems = new HashMap<>(10);

        for (Map.Entry<Object, DynamicObject> appObj : appObjs.entrySet()) {
            DynamicObject bizappObj = appObj.getValue();
            DynamicObject cloudObj = (DynamicObject) bizappObj.get("bizcloud");
            // Apps without a bizcloud reference are left out of the dropdown entirely.
            if (cloudObj == null) {
                continue;
            }
            LocaleString localeString = null;

            // Apps whose type is "2" are excluded; all other types are added with their number as
            // the value and their localized name as the label.
            String type = bizappObj.getString("type");
            // 获取产品化-应用信息画面 -- 类型：产品化（产品），产品化去掉，过滤掉
            if (!StringUtils.equals("2", type)) {
                String appId = bizappObj.getString("number");
                ILocaleString name = bizappObj.getLocaleString("name");
                localeString = LocaleString.fromMap(name);

                appItems.put(appId, new ComboItem(localeString, appId));
            }

        }

        MetadataService metadataService = ServiceFactory.getService(MetadataService.class);
        log.debug(String.format("加载灰度信息,userid: %s", RequestContext.get().getUserId()));

        // 加载灰度应用
        if (AppGroup.isGrayUpgrade()) {
            // Each gray app arrives as a JSON string and is deserialized into AppInfo before being
            // added.
            List<String> appInfoStrList = metadataService.loadGrayAppInfoList();
            log.info(String.format("灰度信息,userid: %s", appInfoStrList));

            List<AppInfo> appInfoList = new ArrayList<>(8);
            for (String infoStr : appInfoStrList) {
                AppInfo appInfo = SerializationUtils.fromJsonString(infoStr, AppInfo.class);
                appInfoList.add(appInfo);
            }

            for (AppInfo appInfo : appInfoList) {
                // The name is flattened with toString, so a gray app's label is a single-locale
                // LocaleString rather than the full multi-language name.
                String appName = appInfo.getName().toString();
                String appNum = appInfo.getNumber();

                appItems.put(appNum, new ComboItem(new LocaleString(appName), appNum));
            }
        }

        appInfos.addAll(appItems.values());
        return appInfos;

    }

    /**
     * Handles only the paramvalue control. It opens the sch_job_param modal for the current
     * parameter row, passing the current value and a JSON list of which editor panels that form
     * should show.
     */
    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey().toLowerCase();

        if (StringUtils.equals(key, PARAMVALUE)) {
            FormShowParameter parameter = new FormShowParameter();

            // The current row of paramentry decides which parameter's type is read.
            int entryRowIndex = this.getModel().getEntryCurrentRowIndex(PARAMENTRY);
            String paramType = (String) this.getModel().getValue(PARAMTYPE, entryRowIndex);
            parameter.setCustomParam("paramtype", "paramvalue");

            if (StringUtils.equals(ParamTypeEnum.BOOLEAN.getParamType(), paramType)) {
                // Boolean values are passed as "1" or "0": a stored "true" becomes "1", while
                // "false", blank or null become "0".
                parameter.setCustomParam(VALUE, StringUtils.equals
                        ("true", (String) this.getModel().getValue(PARAMVALUE)) ? "1" : "0");
            } else {
                parameter.setCustomParam(VALUE, this.getModel().getValue(PARAMVALUE));
            }

            ParamTypeEnum paramTypeEnum = ParamTypeEnum.getParamType(paramType);
            // When the type matches no enum constant (null here), the user gets a notification and
            // no form opens.
            if (paramTypeEnum == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("请选择参数类型。", "JobPlugin_33",
                        BOS_SCHEDULE_FORMPLUGIN));
                return;
            }
            // Each type maps to one panel key, for example INTEGER gives ["integertype"]. BASEDATA
            // is the only case with two keys, and it also forwards the stored basedatainfo JSON.
            switch (paramTypeEnum) {
                case TEXT:
                    parameter.setCustomParam(VISIBLE, SerializationUtils.toJsonString(
                            Collections.singletonList("texttype")));
                    break;
                case INTEGER:
                    parameter.setCustomParam(VISIBLE, SerializationUtils.toJsonString(
                            Collections.singletonList("integertype")));
                    break;
                case LONG:
                    parameter.setCustomParam(VISIBLE, SerializationUtils.toJsonString(
                            Collections.singletonList("biginttype")));
                    break;
                case DECIMAL:
                    parameter.setCustomParam(VISIBLE, SerializationUtils.toJsonString(
                            Collections.singletonList("decimaltype")));
                    break;
                case DATE:
                    parameter.setCustomParam(VISIBLE, SerializationUtils.toJsonString(
                            Collections.singletonList("datetype")));
                    break;
                case DATETIME:
                    parameter.setCustomParam(VISIBLE, SerializationUtils.toJsonString(
                            Collections.singletonList("datetimetype")));
                    break;
                case TIME:// 时间型
                    parameter.setCustomParam(VISIBLE, SerializationUtils.toJsonString(
                            Collections.singletonList("timetype")));
                    break;
                case BOOLEAN:// 布尔型
                    parameter.setCustomParam(VISIBLE, SerializationUtils.toJsonString(
                            Collections.singletonList("booleantype")));
                    break;
                case BASEDATA:// 基础资料
                    parameter.setCustomParam(VISIBLE, SerializationUtils.toJsonString(
                            Arrays.asList("basedatatype", BASEDATAVALUE)));
                    String basedatainfo = (String) this.getModel().getValue(BASEDATAINFO);
                    parameter.setCustomParam(BASEDATAINFO, basedatainfo);
                    break;
                // Any enum constant not listed above is treated like a missing type.
                default:
                    this.getView().showErrorNotification(ResManager.loadKDString("请选择参数类型。", "JobPlugin_33",
                            BOS_SCHEDULE_FORMPLUGIN));
                    return;
            }

            parameter.getOpenStyle().setShowType(ShowType.Modal);

            parameter.setFormId("sch_job_param");
            // Routes the child form's result to the PARAMDEFCALLBACK branch of closedCallBack.
            parameter.setCloseCallBack(new CloseCallBack(this, PARAMDEFCALLBACK));

            this.getView().showForm(parameter);
        }
    }

    /**
     * Only the classname link is handled. It needs a non-blank script id and an enabled script
     * platform, and either failure gives a notification instead of opening the editor.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String fieldName = evt.getFieldName();
        if (CLASSNAME.equals(fieldName)) {
            String ksScriptId = (String) this.getModel().getValue(KSSCRIPTID);
            if (StringUtils.isBlank(ksScriptId)) {
                this.getView().showErrorNotification(ResManager.loadKDString("插件路径对应的脚本 id 为空，请检查脚" +
                                "本选择是否正确。", "TaskDefinePlugin_12",
                        BOS_SCHEDULE_FORMPLUGIN));
                return;
            }
            if (!Plugin.enableRunKingScript()) {
                this.getView().showTipNotification(ResManager.loadKDString("脚本开发平台未启用，暂不支持编辑。",
                        "TaskDefinePlugin_13", BOS_SCHEDULE_FORMPLUGIN));
                return;
            }
            showKingScriptEditor(ksScriptId);
        }
    }

    /**
     * Toolbar items inside tsbtnflex, which is visible only for the script plugin type.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if (REGISTERTS.equals(itemKey)) {
            openRegisterTsForm();
        } else if (SELECTTS.equals(itemKey)) {
            openSelectKingScriptForm();
        }
    }

    /**
     * Opens the script editor in a new window. In a production environment it is view-only;
     * otherwise it inherits this form's status.
     */
    private void showKingScriptEditor(String scriptId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.NewWindow);
        parameter.setCustomParam("isEdit", "isEdit");
        parameter.setCustomParam("formnumber", this.getView().getFormShowParameter().getFormId());
        parameter.setCustomParam("bizscriptid", scriptId);
        if (EnvTypeHelper.isProductEnv()) {
            parameter.setCustomParam("isOnlyViewEditor", "true");
            parameter.setStatus(OperationStatus.VIEW);
        } else {
            parameter.setStatus(this.getView().getFormShowParameter().getStatus());
        }

        parameter.setShowTitle(false);
        parameter.setShowClose(false);
        // This copy comes after the three custom params set above, so a key of the same name from
        // this form's parameters overwrites them.
        parameter.getCustomParams().putAll(this.getView().getFormShowParameter()
                .getCustomParams());

        parameter.setFormId("ide_register_ts_plugin");

        String appNumber = (String) this.getModel().getValue(APPID);
        // Set after the putAll, so the app number from the model always wins over any copied
        // ServiceAppId.
        parameter.setCustomParam("ServiceAppId", appNumber);

        this.getView().showForm(parameter);
    }

    /**
     * Opens script registration as a modal, filtered to ScheduleTask scripts, with the result
     * routed to REGISTERSCRIPTCALLBACK.
     */
    private void openRegisterTsForm() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setShowTitle(false);
        parameter.setShowClose(false);

        parameter.setFormId("ide_register_kingscript");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(new CloseCallBack(this, REGISTERSCRIPTCALLBACK));

        parameter.setCustomParam("bizpagenumber", this.getView().getFormShowParameter()
                .getFormId());
        parameter.setCustomParam("scripttypefilter", "ScheduleTask");
        parameter.setCustomParam("modelType", "schtaskplugin");

        String appNumber = (String) this.getModel().getValue(APPID);
        if (StringUtils.isNotBlank(appNumber)) {
            // The registration form takes the app's id, so the app number stored on this form is
            // translated first; with a blank number no bizappid is passed.
            String appId = BizAppServiceHelp.getAppIdByAppNumber(appNumber);
            parameter.setCustomParam("bizappid", appId);
        }

        this.getView().showForm(parameter);
    }

    /**
     * Opens a single-selection script picker (scriptmulti false, starting from an empty "[]"
     * value). closedCallBack reads the chosen script from the first element of the returned list.
     */
    private void openSelectKingScriptForm() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setCaption(ResManager.getLocaleString("选择脚本", "TaskDefinePlugin_14",
                BOS_SCHEDULE_FORMPLUGIN).getLocaleValue());
        parameter.setFormId("ide_register_ks_plugin");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(new CloseCallBack(this, SELECTSCRIPTCALLBACK));

        parameter.setCustomParam("bizpagenumber", this.getView().getFormShowParameter()
                .getFormId());
        parameter.setCustomParam("engineType", "1");
        parameter.setCustomParam("scripttypefilter", "ScheduleTask");
        parameter.setCustomParam("modelType", "schtaskplugin");
        parameter.setCustomParam("value", "[]");
        // 应用number id
        String appNumber = (String) this.getModel().getValue(APPID);
        if (StringUtils.isNotBlank(appNumber)) {
            String appId = BizAppServiceHelp.getAppIdByAppNumber(appNumber);
            parameter.setCustomParam("bizappid", appId);
        }

        parameter.setCustomParam("scriptmulti", false);
        this.getView().showForm(parameter);
    }

    /**
     * Acts only on "save". The app is defaulted first, so it stays set even when the save is later
     * cancelled.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        AbstractOperate op = (AbstractOperate) args.getSource();

        if ("save".equals(op.getOperateKey())) {
            String appId = (String) getModel().getValue(APPID);
            if (StringUtils.isBlank(appId)) {
                getModel().setValue(APPID, DEFAULT_APPID);
            }

            FormOperate operate = (FormOperate) args.getSource();
            //如果是重排checkbox提示，则跳过唯一性校验
            if (RESCHEDULEDCONFIRMATION.equals(operate.getParameter().get("sourceName"))) {
                // This return skips both the number uniqueness check and validParam, which only
                // makes sense for the re-issued save from confirmCallBack.
                return;
            }
            Object id = getModel().getValue("id");

            Object number = getModel().getValue(NUMBER);

            // A blank id means the record has not been saved yet, so any existing row with the
            // same number is a conflict.
            if (StringUtils.isBlank(id)) {
                QFilter numberEqFilter = new QFilter(NUMBER, "=", number);
                QFilter[] qFilters = {numberEqFilter};
                boolean existThisNumber = QueryServiceHelper.exists(SCH_TASK_DEFINE, qFilters);
                if (existThisNumber) {
                    this.getView().showErrorNotification(ResManager.loadKDString("“编码”已经存在。",
                            "TaskDefinePlugin_3", BOS_SCHEDULE_FORMPLUGIN));
                    args.cancel = true;
                    return;
                }
            } else {
                QFilter numberEqFilter = new QFilter(NUMBER, "=", number);
                // An existing record excludes itself. For example, record 100 with number T01
                // conflicts only with other records whose number is T01.
                QFilter idNotFilter = new QFilter("id", "!=", id);
                QFilter[] qFilters = {numberEqFilter, idNotFilter};
                boolean existThisNumber = QueryServiceHelper.exists(SCH_TASK_DEFINE, qFilters);
                if (existThisNumber) {
                    this.getView().showErrorNotification(ResManager.loadKDString("“编码”已经存在。",
                            "TaskDefinePlugin_3", BOS_SCHEDULE_FORMPLUGIN));
                    args.cancel = true;
                    return;
                }
            }

            // Runs only after the number check has passed, so at most one error notification is
            // shown per save attempt.
            boolean paramValid = validParam();
            if (!paramValid) {
                args.cancel = true;
                return;
            }
        }
    }

    /**
     * Checks the parameter rows in order and stops at the first failure with a single
     * notification. An empty table passes. Rows named "a", "b", "a" fail on the third row with a
     * duplicate-name message for "a", and names are compared case-sensitively.
     */
    private boolean validParam() {
        DynamicObjectCollection paramEntry = this.getModel().getEntryEntity("paramentry");
        if (!CollectionUtils.isEmpty(paramEntry)) {
            Set<String> paramNames = new HashSet<>(paramEntry.size());
            for (DynamicObject paramObj : paramEntry) {
                String paramName = paramObj.getString(PARAM_NAME);
                if (StringUtils.isBlank(paramName)) {
                    this.getView().showErrorNotification(ResManager.loadKDString(
                            "请按要求填写“参数名称”。", "JobPlugin_22", BOS_SCHEDULE_FORMPLUGIN
                    ));
                    return false;
                }
                if (StringUtils.isNotBlank(paramName) && paramNames.contains(paramName)) {
                    this.getView().showErrorNotification(
                            String.format(ResManager.loadKDString("“参数%s”名称重复",
                                    "TaskDefinePlugin_2", BOS_SCHEDULE_FORMPLUGIN), paramName));
                    return false;
                }
                paramNames.add(paramName);

                // Only rows marked must need a default value. Base-data rows are checked through
                // their basedatainfo JSON; all other rows are checked through paramvalue.
                boolean isMust = paramObj.getBoolean("must");
                if (isMust) {
                    if (ParamTypeEnum.BASEDATA.getParamType().equals(paramObj.get("paramtype"))) {
                        String baseDataInfoStr = paramObj.getString("basedatainfo");
                        if (StringUtils.isBlank(baseDataInfoStr)) {
                            this.getView().showErrorNotification(
                                    String.format(ResManager.loadKDString(
                                            "请按要求填写“参数%s”的默认值。",
                                            "JobPlugin_23", BOS_SCHEDULE_FORMPLUGIN
                                    ), paramObj.getString(PARAM_NAME))
                            );
                            return false;
                        }
                        // basedatainfo is parsed as a JSON map. When it has no basedatavalue
                        // entry, the required check passes without looking for an id.
                        Map basedataInfoMap = SerializationUtils.fromJsonString(paramObj.
                                getString("basedatainfo"), Map.class);
                        Map basedataDefMap = (Map) basedataInfoMap.get(BASEDATAVALUE);
                        if (basedataDefMap != null) {
                            if (basedataDefMap.get("id") == null) {
                                this.getView().showErrorNotification(
                                        String.format(ResManager.loadKDString(
                                                "请按要求填写“参数%s”的默认值。",
                                                "JobPlugin_23", BOS_SCHEDULE_FORMPLUGIN
                                        ), paramObj.getString(PARAM_NAME))
                                );
                                return false;
                            }
                        }

                    } else {
                        if (StringUtils.isBlank(paramObj.getString(PARAMVALUE))) {
                            this.getView().showErrorNotification(
                                    String.format(ResManager.loadKDString(
                                            "请按要求填写“参数%s”的默认值。",
                                            "JobPlugin_23", BOS_SCHEDULE_FORMPLUGIN
                                    ), paramObj.getString(PARAM_NAME))
                            );
                            return false;
                        }
                    }
                }
            }
        }

        return true;
    }

    /**
     * On "Yes" to the reschedule confirmation, re-issues save with sourceName set, so
     * beforeDoOperation returns before its uniqueness and parameter checks.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (callBackId.equals(RESCHEDULEDCONFIRMATION) && messageBoxClosedEvent.getResult()
                .equals(MessageBoxResult.Yes)) {
            OperateOption option = OperateOption.create();
            option.setVariableValue("sourceName", "rescheduledconfirmation");
            option.setVariableValue("sourceEvent", "Operation");
            getView().invokeOperation("save", option);
        }
    }

    /**
     * Dispatches child-form results by action id. A null return value, which a form closed without
     * returning data would give, changes nothing.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        Object returnData = closedCallBackEvent.getReturnData();
        String actionId = closedCallBackEvent.getActionId();
        if (StringUtils.equals(actionId, PARAMDEFCALLBACK) && returnData != null) {
            // The parameter form wraps its result in a map under the "returnData" key.
            Map<String, Object> dataMap = (Map<String, Object>) returnData;
            Object returnDataMap = dataMap.get("returnData");
            if (returnDataMap instanceof Map) {
                Map<String, Object> param = (Map<String, Object>) returnDataMap;
                String type = (String) param.get("type");
                String paramValue = (String) param.get(PARAMVALUE);
                // For base data, the remaining keys are stored as basedatainfo JSON after type and
                // paramvalue are removed, and paramvalue becomes the field value. For example,
                // {type, paramvalue, basedatavalue} stores {"basedatavalue":...}.
                if ("basedata".equals(type)) {
                    param.remove(PARAMVALUE);
                    param.remove("type");
                    this.getModel().setValue(BASEDATAINFO, JSONObject.toJSONString(param));
                    this.getModel().setValue(PARAMVALUE, paramValue);
                } else {
                    this.getModel().setValue(PARAMVALUE, paramValue);
                    if (StringUtils.isBlank(this.getModel().getValue(PARAMVALUE))) {
                        this.getModel().setValue(PARAMVALUE, paramValue);
                    }
                }
            }
        } else if (StringUtils.equals(actionId, SELECTSCRIPTCALLBACK) && returnData != null) {
            // The picker runs in single-select mode, so only the first selected script is used.
            List<Map<String, Object>> selectedPlugins = (List<Map<String, Object>>) returnData;
            if (selectedPlugins != null && !selectedPlugins.isEmpty()) {
                Map<String, Object> selectedPlugin = selectedPlugins.get(0);
                // The script's ClassName fills classname and its FPK fills ksscriptid; the
                // hyperlink editor later opens the script by that id.
                this.getModel().setValue(CLASSNAME, selectedPlugin.get("ClassName"));
                this.getModel().setValue(KSSCRIPTID, selectedPlugin.get("FPK"));
            }
        } else if (StringUtils.equals(actionId, REGISTERSCRIPTCALLBACK) && returnData != null) {
            Map<String, Object> plugin = (Map<String, Object>) returnData;
            Object fpk = plugin.get("FPK");
            Object className = plugin.get("ClassName");

            this.getModel().setValue(CLASSNAME, className);
            this.getModel().setValue(KSSCRIPTID, fpk);
        }
    }

    /**
     * Only the first ChangeData entry is read. A change to classname re-evaluates rescheduling, a
     * change to appid toggles the script option, and a change to plugintype switches the controls
     * and clears the chosen class and script.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String proName = e.getProperty().getName();
        if (StringUtils.isBlank(proName)) {
            return;
        }

        ChangeData[] changeSet = e.getChangeSet();
        ChangeData changeData = null;
        if (changeSet != null && changeSet.length > 0) {
            changeData = changeSet[0];
        }

        switch (proName) {
            case CLASSNAME:
                // 根據appid+PlugName，判断重排是否可设置，并且是否可编辑
                handleReschedule(true);
                break;
            case APPID:
                if (changeData != null) {
                    String appNumber = (String) changeData.getNewValue();
                    // Choosing "bos" hides the script option and forces the type to "0"; any other
                    // app shows it.
                    if (DEFAULT_APPID.equals(appNumber)) {
                        setKingScriptTypeVisible(false);
                    } else {
                        setKingScriptTypeVisible(true);
                    }
                }

                // Read after the visibility step, which may already have reset the type to "0".
                String pluginType = (String) this.getModel().getValue(PLUGIN_TYPE);
                if (StringUtils.equals(String.valueOf(4), pluginType)) {
                    // A script's class name is cleared when the app changes, while a Java class
                    // name is kept.
                    this.getModel().setValue(CLASSNAME, "");
                }

                // 根據appid+PlugName，判断重排是否可设置，并且可编辑
                handleReschedule(true);
                break;
            case PLUGIN_TYPE:
                if (changeData != null) {
                    String scriptType = (String) changeData.getNewValue();
                    setKingScriptControlStatus(scriptType);
                    // 清空 className，ksScriptId
                    this.getModel().setValue(CLASSNAME, "");
                    this.getModel().setValue(KSSCRIPTID, "");
                }
                break;
        }
    }

    /**
     * For type "4" the toolbar is shown, classname becomes read-only and is shown as a link; any
     * other value, including null, gives the opposite.
     */
    private void setKingScriptControlStatus(String scriptType) {
        boolean isKingScript = String.valueOf(4).equals(scriptType);

        this.getView().setVisible(isKingScript, TSBTNFLEX);
        this.getView().setEnable(!isKingScript, CLASSNAME);

        setClassNameHyperLink(isKingScript);
    }

    /**
     * Sends the flag under the key ln to updateControlMetadata for classname.
     * setKingScriptControlStatus passes true only for the script type.
     */
    private void setClassNameHyperLink(boolean isHyperLink) {
        Map<String, Object> meta = new HashMap<>();
        meta.put("ln", isHyperLink);
        this.getView().updateControlMetadata(CLASSNAME, meta);
    }

    /**
     * The value is set in init mode, and updateView then refreshes only that field.
     */
    private void setModelValue(String key, Object value) {
        this.getModel().beginInit();
        this.getModel().setValue(key, value);
        this.getModel().endInit();
        this.getView().updateView(key);
    }

    /**
     * Does nothing for script plugins, leaving the checkbox state as it was. Otherwise the
     * checkbox is enabled only when both app and class name are present and the task type supports
     * rescheduling. resetValue also copies that flag into the stored value.
     */
    private void handleReschedule(boolean resetValue) {
        String appId = this.getModel().getDataEntity().getString(APPID);
        String className = this.getModel().getDataEntity().getString(CLASSNAME);

        // 金蝶脚本类型不处理重排设置
        String pluginType = (String) this.getModel().getValue(PLUGIN_TYPE);
        if (StringUtils.equals(String.valueOf(4), pluginType)) {
            return;
        }

        boolean isEnabled = false;
        // With app "bos" and a class name present, the task type is fetched; if either is empty
        // the checkbox is disabled and its value is left unchanged.
        if (StringUtils.isNotEmpty(appId) && StringUtils.isNotEmpty(className)) {
            TaskType taskType = getTaskType(appId, className);
            boolean isReSch = taskType.isSupportReschedule();
            if (resetValue) {
                this.getModel().setValue("rescheduled", isReSch);
            }
            isEnabled = isReSch;
        }
        this.getView().setEnable(isEnabled, "rescheduled");
    }

    /**
     * A blank app only triggers a notification and the call still proceeds. Apps treated as BOS
     * are redirected to "bos" before SchTaskFormService.getTaskType is invoked with the class
     * name.
     */
    private TaskType getTaskType(String appId, String className) {
        if (StringUtils.isBlank(appId)) {
            getView().showErrorNotification(
                    ResManager.loadKDString("应用id为空", "JobPlugin_32",
                            BOS_SCHEDULE_FORMPLUGIN));
        }
        // For example, "BOS" matches case-insensitively and "cts" is in the fixed list, so both
        // resolve to "bos".
        if (StringUtils.equalsIgnoreCase(DEFAULT_APPID, appId) || isBOSApp(appId)) {
            appId = DEFAULT_APPID;
        }

        return (TaskType) DispatchServiceHelper.invokeBOSService(appId,
                "SchTaskFormService", "getTaskType", className);
    }

    /**
     * 判断是否是BOS应用
     */
    private boolean isBOSApp(String appId) {
        // Any exception from the lookup is logged as a warning and the app is treated as not BOS.
        try {
            //判断是否是BAMP移过去的应用
            return isBAMPMoveApp(appId) || BOSRuntime.isBOSApp(appId);
        } catch (Exception e) {
            log.warn("appId:" + appId + e.getMessage());
            return false;
        }
    }

    /**
     * A fixed set of app numbers, filled once by the static block below and only read afterwards.
     */
    private static Set bampMoveAppList = new HashSet<>(10);

    static {
        bampMoveAppList.add("cts");
        bampMoveAppList.add("secm");
        bampMoveAppList.add("customize");
        bampMoveAppList.add("open");
        bampMoveAppList.add("sbd");
        bampMoveAppList.add("mpdm");
        bampMoveAppList.add("gmc");
    }

    /**
     * Exact, case-sensitive lookup in the fixed set: "cts" matches but "CTS" does not.
     */
    private boolean isBAMPMoveApp(String bizappId) {
        if (bampMoveAppList.contains(bizappId)) {
            return true;
        }
        return false;
    }
}
