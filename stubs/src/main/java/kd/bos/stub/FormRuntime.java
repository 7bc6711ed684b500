package kd.bos.stub;

import kd.bos.bill.BillShowParameter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;

/**
 * Stand-in for the Cosmic platform's form runtime: opens a form from its metadata the way the
 * platform does, in its order: create the plugins, initialize, registerListener, then for a new
 * record afterCreateNewData (or load the record by pk and afterLoadData), beforeBindData, afterBindData.
 */
public final class FormRuntime {
    private FormRuntime() {
    }

    public static FormView open(FormShowParameter parameter, FormView parent) {
        if (parameter instanceof ListShowParameter) {
            return openList((ListShowParameter) parameter, parent);
        }
        Metadata md = Metadata.of(parameter.getFormId());
        FormView view = new FormView(parameter, md, parent);
        view.model = new DataModel(view, md.type());
        addPlugins(view, md.plugins("plugins"));
        view.each(AbstractFormPlugin::initialize);
        view.each(p -> p.registerListener(view.event()));
        Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
        if (pk != null) {
            view.model.load(pk);
            view.each(p -> p.afterLoadData(view.event()));
        } else {
            view.model.createNewData();
            view.each(p -> p.afterCreateNewData(view.event()));
        }
        view.each(p -> p.beforeBindData(view.event()));
        view.each(p -> p.afterBindData(view.event()));
        return view;
    }

    /** Opens the list of an entity (billFormId, else formId) with its list plugins, and fills it. */
    public static ListView openList(ListShowParameter parameter, FormView parent) {
        if (parameter.getBillFormId() != null) {
            parameter.setFormId(parameter.getBillFormId());
        }
        Metadata md = Metadata.of(parameter.getFormId());
        ListView view = new ListView(parameter, md, parent);
        view.model = new DataModel(view, md.type());
        addPlugins(view, md.plugins("listPlugins"));
        view.each(AbstractFormPlugin::initialize);
        view.each(p -> p.registerListener(view.event()));
        view.refresh();
        return view;
    }

    static void addPlugins(FormView view, java.util.List<String> classNames) {
        for (String cls : classNames) {
            try {
                AbstractFormPlugin p = (AbstractFormPlugin) Class.forName(cls).getDeclaredConstructor().newInstance();
                p.setView(view);
                view.plugins.add(p);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("plugin " + cls + ": " + e, e);
            }
        }
    }
}
