// Stand-in of the host platform: opens forms by id the way the platform does, keeps open pages by page id,
// sends the user's actions to them, and keeps the lines the views print.
package kd.bos.standin;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.cache.ThreadCache;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.container.TabPage;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.Search;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListCardView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class FormRuntime {
    /** Form and page id of the root page, the host's main page that the start's forms open in. */
    public static final String MAIN_PAGE = "mainpage";
    private static final Map<String, FormView> PAGES = new LinkedHashMap<>();
    private static final List<String> LINES = new ArrayList<>();
    private static int pageSeq;
    private static boolean echo;
    private static FormShowParameter refused;

    private FormRuntime() {
    }

    /** Lines printed by the views so far. */
    public static List<String> lines() {
        return new ArrayList<>(LINES);
    }

    /** Closes nothing, forgets every page and line and the thread cache. */
    public static void reset() {
        ThreadCache.clear();
        PAGES.clear();
        LINES.clear();
        pageSeq = 0;
        refused = null;
    }

    /** Also writes each line to standard output as it is printed. */
    public static void setEcho(boolean on) {
        echo = on;
    }

    public static void print(IFormView view, String text) {
        String line = (view == null ? "" : "[" + view.getFormShowParameter().getFormId() + "] ") + text;
        LINES.add(line);
        if (echo) {
            System.out.println(line);
        }
    }

    public static FormView page(String pageId) {
        return pageId == null ? null : PAGES.get(pageId);
    }

    /** The page opened last that is still open. */
    public static FormView current() {
        FormView last = null;
        for (FormView view : PAGES.values()) {
            last = view;
        }
        return last;
    }

    /**
     * Opens a form by id with custom parameters inside the root page that stands for the host's main page;
     * null when preOpenForm cancels (the message is printed).
     */
    public static IFormView open(String formId, Map<String, Object> customParams) {
        print(null, "open " + formId + " " + (customParams == null ? "{}" : customParams));
        FormShowParameter parameter = parameter(formId, customParams);
        if (!PAGES.containsKey(MAIN_PAGE)) {
            FormShowParameter main = parameter(MAIN_PAGE, null);
            main.setPageId(MAIN_PAGE);
            create(main);
        }
        parameter.setParentPageId(MAIN_PAGE);
        return show(parameter);
    }

    /** The show parameter the platform builds for a form id: a list, a bill on pkId, or a plain form. */
    public static FormShowParameter parameter(String formId, Map<String, Object> customParams) {
        Meta meta = Meta.of(formId);
        FormShowParameter parameter;
        if (meta != null && "list".equals(meta.kind)) {
            ListShowParameter lp = new ListShowParameter();
            lp.setBillFormId(meta.entity);
            parameter = lp;
        } else if (customParams != null && customParams.get("pkId") != null) {
            BillShowParameter bp = new BillShowParameter();
            bp.setPkId(customParams.get("pkId"));
            bp.setStatus(OperationStatus.EDIT);
            parameter = bp;
        } else {
            parameter = new FormShowParameter();
        }
        parameter.setFormId(formId);
        if (customParams != null) {
            parameter.setCustomParams(customParams);
        }
        return parameter;
    }

    /** Opens a form as the platform does: preOpenForm, the model, initialize, registerListener, data, binding. */
    public static IFormView show(FormShowParameter parameter) {
        if (parameter.getPageId() != null && PAGES.containsKey(parameter.getPageId())) {
            PAGES.get(parameter.getPageId()).activate();
            return PAGES.get(parameter.getPageId());
        }
        ThreadCache.clear();
        FormView view = create(parameter);
        try {
            PreOpenFormEventArgs pre = new PreOpenFormEventArgs(parameter);
            for (IFormPlugin plugin : view.plugIns()) {
                plugin.preOpenForm(pre);
                if (pre.isCancel()) {
                    PAGES.remove(parameter.getPageId());
                    refused = parameter;
                    print(view, "cancel: " + pre.getCancelMessage());
                    return null;
                }
            }
        } catch (KDBizException ex) {
            print(view, "exception: " + ex.getMessage());
            return null;
        }
        return start(view);
    }

    /** The show parameter of the last open that preOpenForm cancelled. */
    public static FormShowParameter refused() {
        return refused;
    }

    /** Builds the page of a show parameter with its plug-ins and keeps it by page id; sends no event. */
    public static FormView create(FormShowParameter parameter) {
        if (parameter.getFormId() == null && parameter instanceof ListShowParameter) {
            parameter.setFormId("bos_list");
        }
        Meta meta = Meta.of(parameter.getFormId());
        if (parameter instanceof ListShowParameter && "bos_list".equals(parameter.getFormId())
                && ((ListShowParameter) parameter).getBillFormId() != null) {
            // a list of a bill form id shows that bill form's list (the form itself, else <id>_list) with its plug-ins
            String bill = ((ListShowParameter) parameter).getBillFormId();
            meta = Meta.of(bill) != null && "list".equals(Meta.of(bill).kind) ? Meta.of(bill) : Meta.of(bill + "_list");
        }
        boolean list = meta != null && "list".equals(meta.kind) || parameter instanceof ListShowParameter;
        if (parameter.getAppId() == null) {
            parameter.setAppId(meta != null && meta.app != null ? meta.app : Settings.appId());
        }
        if (parameter.getPageId() == null) {
            parameter.setPageId(parameter.getFormId() + "#" + (++pageSeq));
        }
        FormView view = list ? new ListView(parameter, meta) : new FormView(parameter, meta);
        try {
            if (meta != null) {
                for (String className : meta.plugins) {
                    IFormPlugin plugin = (IFormPlugin) Class.forName(className).getDeclaredConstructor().newInstance();
                    plugin.setView(view);
                    view.getPlugins().registerPlugIn(plugin);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create plug-in of " + parameter.getFormId(), e);
        }
        PAGES.put(parameter.getPageId(), view);
        return view;
    }

    /** Sends a created page the events that follow preOpenForm: from initialize to afterBindData. */
    public static IFormView start(FormView view) {
        FormShowParameter parameter = view.getFormShowParameter();
        Meta meta = view.getMeta();
        boolean list = view instanceof ListView;
        try {
            String entity = list ? billFormId(parameter, meta) : parameter.getFormId();
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(entity);
            if (list && meta != null && !meta.fields.isEmpty() && !meta.id.equals(entity) && Meta.of(entity) != null) {
                // a list form's own fields (its filter panel) join the listed entity's fields in the list's model
                Meta merged = new Meta();
                merged.id = entity;
                merged.entity = entity;
                merged.app = Meta.of(entity).app;
                merged.fields.putAll(Meta.of(entity).fields);
                merged.fields.putAll(meta.fields);
                merged.entries.putAll(Meta.of(entity).entries);
                entityType = new MainEntityType(merged);
            }
            GetEntityTypeEventArgs typeArgs = new GetEntityTypeEventArgs(view, entityType);
            view.getPlugins().fire(p -> p.getEntityType(typeArgs));
            MainEntityType type = typeArgs.getNewEntityType() != null ? typeArgs.getNewEntityType() : typeArgs.getOriginalEntityType();
            FormDataModel model = new FormDataModel(type);
            view.getPlugins().fire(model::addDataModelChangeListener);
            view.setModel(model);
            buildControls(view, meta, list ? billFormId(parameter, meta) : null);
            if (list && parameter instanceof ListShowParameter && ((ListView) view).getBillList() != null) {
                ((ListView) view).getBillList().setListFilterParameter(((ListShowParameter) parameter).getListFilterParameter());
            }
            view.getPlugins().fire(IFormPlugin::initialize);
            if (view instanceof ListView) {
                bindList((ListView) view);
            }
            EventObject e = new EventObject(view);
            // a bill opened on a pkId has its data in the model already when the listeners register
            Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
            DynamicObject loaded = pk == null || list ? null : BusinessDataServiceHelper.loadSingle(pk, type);
            if (loaded != null) {
                model.setDataEntity(loaded);
            }
            view.getPlugins().fire(p -> p.registerListener(e));
            if (loaded != null) {
                view.getPlugins().fire(p -> p.afterLoadData(e));
            } else {
                model.createNewData();
                if (meta != null) {
                    meta.entries.forEach((key, entry) -> model.batchCreateNewEntryRow(key, entry.defaultRows));
                }
                // on a bill or base data form the values the plug-ins set on the new data are its
                // initial values: they raise no propertyChanged
                boolean data = meta != null && ("bill".equals(meta.kind) || "base".equals(meta.kind));
                if (data) {
                    model.beginInit();
                }
                try {
                    view.getPlugins().fire(p -> p.afterCreateNewData(e));
                } finally {
                    if (data) {
                        model.endInit();
                    }
                }
            }
            model.setDataChanged(false);
            view.getPlugins().fire(p -> p.beforeBindData(e));
            view.getPlugins().fire(p -> p.afterBindData(e));
            if (view instanceof ListView && ((ListView) view).getBillList() != null) {
                ((ListView) view).getBillList().refresh();
            }
        } catch (KDBizException ex) {
            print(view, "exception: " + ex.getMessage());
        }
        return view.isClosed() ? null : view;
    }

    private static String billFormId(FormShowParameter parameter, Meta meta) {
        if (parameter instanceof ListShowParameter && ((ListShowParameter) parameter).getBillFormId() != null) {
            return ((ListShowParameter) parameter).getBillFormId();
        }
        return meta == null ? parameter.getFormId() : meta.entity;
    }

    private static void buildControls(FormView view, Meta meta, String listEntity) {
        Tab lastTab = null;
        if (meta != null) {
            for (Map.Entry<String, String> c : meta.controls.entrySet()) {
                Control control = newControl(c.getValue(), meta.refEntity(c.getKey()));
                control.setKey(c.getKey());
                view.addControl(control);
                if (control instanceof Tab) {
                    lastTab = (Tab) control;
                } else if (control instanceof TabPage && lastTab != null) {
                    lastTab.getItems().add(control);
                }
                if (control instanceof BillList) {
                    String kind = c.getValue();
                    ((BillList) control).setBillFormId(kind.contains(":") ? kind.substring(kind.indexOf(':') + 1) : listEntity);
                }
            }
            addFieldControls(view, meta);
        }
        if (listEntity != null && view instanceof ListView && ((ListView) view).getBillList() == null) {
            BillList billList = new BillList();
            billList.setKey("billlistap");
            billList.setBillFormId(listEntity);
            view.addControl(billList);
        }
    }

    private static void addFieldControls(FormView view, Meta meta) {
        meta.fields.forEach((key, type) -> {
            if (!view.getControls().containsKey(key)) {
                String kind = type.startsWith("ref:") ? "basedata" : type.startsWith("mulref:") ? "mulbasedata"
                        : "combo".equals(type) ? "combo" : "text";
                Control control = newControl(kind, meta.refEntity(key));
                control.setKey(key);
                view.addControl(control);
            }
        });
        meta.entries.forEach((key, entry) -> {
            if (!view.getControls().containsKey(key)) {
                EntryGrid grid = new EntryGrid();
                grid.setKey(key);
                view.addControl(grid);
            }
            addFieldControls(view, entry);
            if (view.getControls().get(key) instanceof EntryGrid) {
                List<FieldEdit> edits = ((EntryGrid) view.getControls().get(key)).getFieldEdits();
                entry.fields.keySet().stream().map(f -> view.getControls().get(f))
                        .filter(c -> c instanceof FieldEdit && !edits.contains(c)).forEach(c -> edits.add((FieldEdit) c));
            }
        });
    }

    private static Control newControl(String kind, String refEntity) {
        String k = kind.contains(":") ? kind.substring(0, kind.indexOf(':')) : kind;
        switch (k) {
            case "button":
                return new Button();
            case "toolbar":
                return new Toolbar();
            case "tree":
                return new TreeView();
            case "entrygrid":
                return new EntryGrid();
            case "treeentrygrid":
                return new TreeEntryGrid();
            case "billlist":
                return new BillList();
            case "custom":
                return new CustomControl();
            case "tab":
                return new Tab();
            case "tabpage":
                return new TabPage();
            case "search":
                return new Search();
            case "label":
                return new Label();
            case "image":
                return new Image();
            case "container":
                return new Container();
            case "split":
                return new SplitContainer();
            case "cardview":
                return new ListCardView();
            case "attachment":
                return new AttachmentPanel();
            case "progressbar":
                return new ProgressBar();
            case "combo":
                return new ComboEdit();
            case "mulcombo":
                return new MulComboEdit();
            case "basedata":
            case "mulbasedata":
                BasedataEdit edit = "basedata".equals(k) ? new BasedataEdit() : new MulBasedataEdit();
                edit.setRefEntity(refEntity);
                return edit;
            case "text":
                return new TextEdit();
            default:
                return new Control();
        }
    }

    /** A list view sends its toolbars' item clicks and its list's events to the list plug-ins. */
    private static void bindList(ListView view) {
        BillList billList = view.getBillList();
        for (IFormPlugin plugin : view.plugIns()) {
            if (!(plugin instanceof AbstractListPlugin)) {
                continue;
            }
            AbstractListPlugin listPlugin = (AbstractListPlugin) plugin;
            view.getControls().values().stream().filter(c -> c instanceof Toolbar)
                    .forEach(c -> c.addItemClickListener(listPlugin));
            if (billList != null) {
                billList.addSetFilterListener(listPlugin);
                billList.addBeforePackageDataListener(listPlugin);
                billList.addPackageDataListener(listPlugin);
                billList.addListRowClickListener(listPlugin);
                billList.addCreateListColumnsListener(listPlugin);
            }
        }
        if (billList != null) {
            billList.createColumns();
        }
    }

    /**
     * The host builds a request's plug-ins afresh and calls registerListener before each user action; here the
     * plug-ins stay, so the listeners that this registers again are dropped.
     */
    private static void registerListener(FormView view) {
        Map<List<?>, Integer> sizes = new IdentityHashMap<>();
        try {
            for (Control control : view.getControls().values()) {
                for (Class<?> k = control.getClass(); k != Object.class; k = k.getSuperclass()) {
                    for (Field f : k.getDeclaredFields()) {
                        if (List.class.isAssignableFrom(f.getType()) && f.getName().toLowerCase().contains("listener")) {
                            f.setAccessible(true);
                            List<?> listeners = (List<?>) f.get(control);
                            sizes.put(listeners, listeners.size());
                        }
                    }
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        EventObject e = new EventObject(view);
        view.getPlugins().fire(p -> p.registerListener(e));
        sizes.forEach((listeners, size) -> listeners.subList(size, listeners.size()).clear());
    }

    /** A page closed: it leaves the session, and its parent gets closedCallBack with the returned data. */
    public static void closed(FormView view) {
        PAGES.remove(view.getPageId());
        view.getPlugins().fire(p -> p.pageRelease(new EventObject(view)));
        view.getPlugins().fire(IFormPlugin::destory);
        FormShowParameter parameter = view.getFormShowParameter();
        FormView parent = page(parameter.getParentPageId());
        if (parent == null || parameter.getCloseCallBack() == null) {
            return;
        }
        String className = parameter.getCloseCallBack().getClassName();
        ClosedCallBackEvent evt = new ClosedCallBackEvent(parent, parameter.getCloseCallBack().getActionId(), view.getReturnData());
        act(parent, () -> parent.getPlugins().fire(p -> {
            if (className == null || className.equals(p.getClass().getName())) {
                p.closedCallBack(evt);
            }
        }));
    }

    /** Runs a user action; a business exception is shown on the view, as the platform does. */
    public static void act(IFormView view, Runnable action) {
        ThreadCache.clear();
        try {
            if (view instanceof FormView && ((FormView) view).getModel() != null) {
                registerListener((FormView) view);
            }
            action.run();
        } catch (KDBizException e) {
            print(view, "exception: " + e.getMessage());
        }
    }

    private static <T> T control(IFormView view, String key) {
        T control = view.getControl(key);
        if (control == null) {
            throw new IllegalArgumentException("no control " + key + " on " + view.getFormShowParameter().getFormId());
        }
        return control;
    }

    /** Click on a control; on a reference field it opens the F7 picker. */
    public static void click(IFormView view, String key) {
        Control control = control(view, key);
        act(view, () -> {
            if (control instanceof BasedataEdit) {
                ((BasedataEdit) control).click();
            } else {
                control.fireClick();
            }
        });
    }

    public static void itemClick(IFormView view, String toolbarKey, String itemKey) {
        Control toolbar = control(view, toolbarKey);
        act(view, () -> toolbar.fireItemClick(itemKey));
    }

    /** The user changes a field value (propertyChanged follows); row -1 means the current row. */
    public static void setValue(IFormView view, String field, Object value, int row) {
        act(view, () -> {
            if (row < 0) {
                view.getModel().setValue(field, value);
            } else {
                view.getModel().setValue(field, value, row);
            }
        });
    }

    /** The user picks a value in an F7 list for a reference field. */
    public static void f7Select(IFormView view, String field, Object value) {
        BasedataEdit edit = control(view, field);
        act(view, () -> edit.select(value));
    }

    public static void treeNodeClick(IFormView view, String treeKey, String nodeId) {
        TreeView tree = control(view, treeKey);
        TreeNode node = tree.findNode(nodeId);
        String parentId = node == null ? null : node.getParentid();
        act(view, () -> tree.treeNodeClick(parentId, nodeId));
    }

    public static void treeNodeCheck(IFormView view, String treeKey, String nodeId, boolean checked) {
        TreeView tree = control(view, treeKey);
        act(view, () -> tree.treeNodeCheck(nodeId, checked));
    }

    public static void treeNodeExpand(IFormView view, String treeKey, String nodeId) {
        TreeView tree = control(view, treeKey);
        act(view, () -> tree.queryTreeNodeChildren(nodeId));
    }

    public static void entryRowClick(IFormView view, String entryKey, int row) {
        EntryGrid grid = control(view, entryKey);
        act(view, () -> grid.entryRowClick(row));
    }

    public static void listRowClick(IFormView view, String listKey, Object pkId, boolean doubleClick) {
        BillList list = control(view, listKey);
        act(view, () -> list.rowClick(pkId, doubleClick));
    }

    /** The user selects rows of a list by primary key. */
    public static void selectRows(IFormView view, String listKey, Object... pkIds) {
        BillList list = control(view, listKey);
        list.selectRows(pkIds);
    }

    /**
     * Hyperlink click on a list row. On the main list of a list page the list plug-ins get
     * billListHyperLinkClick, and unless one cancels, the row's bill opens.
     */
    public static void hyperLinkClick(IFormView view, String listKey, Object pkId, String field) {
        BillList list = control(view, listKey);
        act(view, () -> {
            HyperLinkClickEvent evt = list.hyperLinkClick(pkId, field);
            if (!(view instanceof ListView) || ((ListView) view).getBillList() != list) {
                return;
            }
            HyperLinkClickArgs args = new HyperLinkClickArgs(evt);
            for (IFormPlugin p : ((FormView) view).plugIns()) {
                if (p instanceof AbstractListPlugin) {
                    ((AbstractListPlugin) p).billListHyperLinkClick(args);
                }
            }
            if (!args.isCancel()) {
                BillShowParameter bill = new BillShowParameter();
                bill.setFormId(list.getBillFormId());
                bill.setPkId(pkId);
                bill.setStatus(OperationStatus.EDIT);
                view.showForm(bill);
            }
        });
    }

    /** The user answers the confirm open on this view (or on the last page that has one). */
    public static void confirm(IFormView view, MessageBoxResult result) {
        FormView target = (FormView) view;
        if (target == null || target.getPendingConfirm() == null) {
            for (FormView v : PAGES.values()) {
                if (v.getPendingConfirm() != null) {
                    target = v;
                }
            }
        }
        if (target == null) {
            throw new IllegalStateException("no confirm is open");
        }
        FormView answered = target;
        act(answered, () -> answered.answerConfirm(result));
    }

    /** A child page returns data to its parent and closes (the parent gets closedCallBack). */
    public static void closeWithData(IFormView child, Object data) {
        act(child, () -> {
            if (data != null) {
                child.returnDataToParent(data);
            }
            child.close();
        });
    }

    public static void customEvent(IFormView view, String key, String eventName, String eventArgs) {
        CustomEventArgs args = new CustomEventArgs(control(view, key), key, eventName, eventArgs);
        act(view, () -> ((FormView) view).getPlugins().fire(p -> p.customEvent(args)));
    }

    public static void search(IFormView view, String key, String text) {
        Search search = control(view, key);
        act(view, () -> search.fireSearch(text));
    }

    public static void selectTab(IFormView view, String tabKey, String pageKey) {
        Tab tab = control(view, tabKey);
        act(view, () -> tab.selectTab(pageKey));
    }

    public static void invokeOperation(IFormView view, String operateKey) {
        act(view, () -> view.invokeOperation(operateKey));
    }

    /**
     * The user uploads a file to an attachment panel or an upload control: the file becomes a temporary file;
     * a panel keeps its url, name, size and type in its attachment data and sends them, a control sends the url.
     */
    public static void upload(IFormView view, String key, String name, byte[] content) {
        Control control = control(view, key);
        String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(name, new ByteArrayInputStream(content), 7200);
        Map<String, Object> file = new LinkedHashMap<>();
        file.put("name", name);
        file.put("url", url);
        file.put("size", (long) content.length);
        file.put("type", name.contains(".") ? name.substring(name.lastIndexOf('.') + 1).toLowerCase() : "");
        boolean panel = control instanceof AttachmentPanel;
        List<UploadListener> listeners = panel ? ((AttachmentPanel) control).getUploadListeners() : ((Image) control).getUploadListeners();
        UploadEvent evt = new UploadEvent(control, new Object[]{panel ? file : url}, null);
        act(view, () -> {
            if (panel) {
                ((AttachmentPanel) control).getAttachmentData().add(file);
            }
            new ArrayList<>(listeners).forEach(l -> l.upload(evt));
            new ArrayList<>(listeners).forEach(l -> l.afterUpload(evt));
        });
    }

    /** The user chooses rows in a list picker and confirms: the picker returns them and closes. */
    public static void pick(IFormView picker, Object... pkIds) {
        BillList list = ((ListView) picker).getBillList();
        list.selectRows(pkIds);
        closeWithData(picker, list.getSelectedRows());
    }

    /** The user adds rows to an entry grid with its add button. */
    public static void addEntryRows(IFormView view, String entryKey, int count) {
        act(view, () -> view.getModel().batchCreateNewEntryRow(entryKey, count));
    }

    /** The user deletes a row of an entry grid with its delete button. */
    public static void deleteEntryRow(IFormView view, String entryKey, int row) {
        act(view, () -> view.getModel().deleteEntryRow(entryKey, row));
    }

    /** The client timer: each started progress bar of an open page ticks until it ends or stops moving. */
    public static void runTimers() {
        for (FormView view : new ArrayList<>(PAGES.values())) {
            for (Control control : new ArrayList<>(view.getControls().values())) {
                if (control instanceof ProgressBar) {
                    ProgressBar bar = (ProgressBar) control;
                    int last = -1;
                    while (bar.isStarted() && bar.getPercent() < 100 && bar.getPercent() != last) {
                        last = bar.getPercent();
                        act(view, bar::tick);
                    }
                }
            }
        }
    }
}
