// Stand-in of the host platform: a list of the rows of a bill / base data entity, read from the store with its filters.
package kd.bos.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.events.ISuportClick;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.list.events.AfterBindDataListener;
import kd.bos.list.events.BeforePackageDataListener;
import kd.bos.list.events.CreateListColumnsListener;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.list.events.PackageDataListener;
import kd.bos.list.events.PagerClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BillList extends AbstractGrid implements ISuportClick {
    private final List<SetFilterListener> setFilterListeners = new ArrayList<>();
    private final List<BeforePackageDataListener> beforePackageDataListeners = new ArrayList<>();
    private final List<PackageDataListener> packageDataListeners = new ArrayList<>();
    private final List<HyperLinkClickListener> hyperClickListeners = new ArrayList<>();
    private final List<ListRowClickListener> rowClickListeners = new ArrayList<>();
    private final List<CreateListColumnsListener> createColumnsListeners = new ArrayList<>();
    private final List<PagerClickListener> pagerClickListeners = new ArrayList<>();
    private final List<AfterBindDataListener> afterBindDataListeners = new ArrayList<>();
    private final List<ListColumn> columns = new ArrayList<>();
    private ListSelectedRowCollection selection = new ListSelectedRowCollection();
    private DynamicObjectCollection rows = new DynamicObjectCollection();
    private String billFormId;
    private FilterParameter filterParameter;
    private ListFilterParameter listFilterParameter;
    private String orderBy;
    private String defaultView;
    private Object focusRowPkId;
    private boolean clearSelection;

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public MainEntityType getEntityType() {
        return EntityMetadataCache.getDataEntityType(billFormId);
    }

    public void addSetFilterListener(SetFilterListener listener) {
        if (!setFilterListeners.contains(listener)) {
            setFilterListeners.add(listener);
        }
    }

    public void addBeforePackageDataListener(BeforePackageDataListener listener) {
        beforePackageDataListeners.add(listener);
    }

    public void addPackageDataListener(PackageDataListener listener) {
        packageDataListeners.add(listener);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperClickListeners.add(listener);
    }

    public void addListRowClickListener(ListRowClickListener listener) {
        rowClickListeners.add(listener);
    }

    public void addCreateListColumnsListener(CreateListColumnsListener listener) {
        createColumnsListeners.add(listener);
    }

    public void addPagerClickListener(PagerClickListener listener) {
        pagerClickListeners.add(listener);
    }

    public void addAfterBindDataListener(AfterBindDataListener listener) {
        afterBindDataListeners.add(listener);
    }

    public void setFilterParameter(FilterParameter filterParameter) {
        this.filterParameter = filterParameter;
    }

    public void setListFilterParameter(ListFilterParameter listFilterParameter) {
        this.listFilterParameter = listFilterParameter;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    public void setDefaultView(String defaultView) {
        this.defaultView = defaultView;
    }

    public String getDefaultView() {
        return defaultView;
    }

    public void setClearSelection(boolean clearSelection) {
        this.clearSelection = clearSelection;
    }

    public List<ListColumn> getColumns() {
        return columns;
    }

    /** Builds the columns: one per field of the listed entity, then the create-columns listeners. */
    public void createColumns() {
        BeforeCreateListColumnsArgs args = new BeforeCreateListColumnsArgs(this);
        getEntityType().getAllFields().keySet().forEach(field -> {
            ListColumn column = new ListColumn();
            column.setKey(field);
            column.setListFieldKey(field);
            column.setFieldName(field);
            args.addListColumn(column);
        });
        new ArrayList<>(createColumnsListeners).forEach(l -> l.beforeCreateListColumns(args));
        columns.clear();
        args.getListColumns().forEach(c -> {
            if (c instanceof ListColumn) {
                columns.add((ListColumn) c);
            }
        });
    }

    /** Reloads the rows: filters from the listeners, rows from the store, page listeners, then shows them. */
    public void refresh() {
        SetFilterEvent filterEvent = new SetFilterEvent(this);
        if (listFilterParameter != null) {
            filterEvent.getQFilters().addAll(listFilterParameter.allFilters());
            filterEvent.setOrderBy(listFilterParameter.getOrderBy());
        }
        if (filterParameter != null) {
            filterEvent.getQFilters().addAll(filterParameter.getQFilters());
            if (filterParameter.getFilter() != null) {
                filterEvent.getQFilters().add(filterParameter.getFilter());
            }
            if (filterParameter.getOrderBy() != null) {
                filterEvent.setOrderBy(filterParameter.getOrderBy());
            }
        }
        if (orderBy != null) {
            filterEvent.setOrderBy(orderBy);
        }
        new ArrayList<>(setFilterListeners).forEach(l -> l.setFilter(filterEvent));
        List<QFilter> filters = new ArrayList<>(filterEvent.getQFilters());
        filters.addAll(filterEvent.getCustomQFilters());
        DynamicObject[] loaded = BusinessDataServiceHelper.load(billFormId, selectFields(),
                filters.toArray(new QFilter[0]), filterEvent.getOrderBy());
        DynamicObjectCollection page = new DynamicObjectCollection();
        for (DynamicObject row : loaded) {
            page.add(row);
        }
        BeforePackageDataEvent packEvent = new BeforePackageDataEvent(this, page);
        new ArrayList<>(beforePackageDataListeners).forEach(l -> l.beforePackageData(packEvent));
        rows = packEvent.getPageData();
        if (clearSelection) {
            clearSelection();
        }
        print("list " + key + ": " + rows.size() + " rows");
        for (DynamicObject row : rows) {
            print("  " + showRow(row));
        }
        EventObject bound = new EventObject(this);
        new ArrayList<>(afterBindDataListeners).forEach(l -> l.afterBindData(bound));
    }

    private String selectFields() {
        List<String> fields = new ArrayList<>();
        fields.add("id");
        fields.addAll(getEntityType().getAllFields().keySet());
        return String.join(",", fields);
    }

    public void refreshData() {
        refresh();
    }

    private String showRow(DynamicObject row) {
        StringBuilder text = new StringBuilder();
        List<String> keys = new ArrayList<>();
        keys.add("id");
        columns.forEach(c -> {
            if (c.getVisible() != 0 && !keys.contains(c.getListFieldKey())) {
                keys.add(c.getListFieldKey());
            }
        });
        row.values().keySet().forEach(k -> {
            if (!keys.contains(k)) {
                keys.add(k);
            }
        });
        for (String k : keys) {
            Object value = row.get(k);
            if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getPkValue();
            } else if (value instanceof DynamicObjectCollection) {
                value = ((DynamicObjectCollection) value).size() + " rows";
            }
            PackageDataEvent cell = new PackageDataEvent(new ColumnDesc(k), row, value);
            new ArrayList<>(packageDataListeners).forEach(l -> l.packageData(cell));
            if (cell.getFormatValue() != null) {
                text.append(text.length() == 0 ? "" : ", ").append(k).append('=').append(cell.getFormatValue());
            }
        }
        return text.toString();
    }

    public DynamicObjectCollection getRows() {
        return rows;
    }

    public int getRealCount() {
        return rows.size();
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selection;
    }

    /** The user selects rows by primary key. */
    public void selectRows(Object... pkIds) {
        selection = new ListSelectedRowCollection();
        List<Integer> indexes = new ArrayList<>();
        for (Object pk : pkIds) {
            int index = indexOf(pk);
            if (index >= 0) {
                selection.add(toSelectedRow(index));
                indexes.add(index);
                focusRowPkId = rows.get(index).getPkValue();
            }
        }
        selectedRows = indexes.stream().mapToInt(Integer::intValue).toArray();
    }

    private int indexOf(Object pk) {
        for (int i = 0; i < rows.size(); i++) {
            if (String.valueOf(rows.get(i).getPkValue()).equals(String.valueOf(pk))) {
                return i;
            }
        }
        return -1;
    }

    private ListSelectedRow toSelectedRow(int index) {
        DynamicObject row = rows.get(index);
        ListSelectedRow selected = new ListSelectedRow(row.getPkValue());
        selected.setRowKey(index);
        if (row.containsProperty("number")) {
            selected.setNumber(row.getString("number"));
        }
        if (row.containsProperty("name")) {
            selected.setName(row.getString("name"));
        }
        Map<String, Object> data = new HashMap<>();
        row.values().forEach((k, v) -> {
            if (!(v instanceof DynamicObjectCollection)) {
                data.put(k, v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
            }
        });
        selected.setDataMap(data);
        return selected;
    }

    public void clearSelection() {
        selection = new ListSelectedRowCollection();
        selectedRows = new int[0];
        focusRowPkId = null;
    }

    public Object getFocusRowPkId() {
        return focusRowPkId;
    }

    /** The user clicks (or double clicks) a row by primary key: it is selected, then row listeners run. */
    public void rowClick(Object pkId, boolean doubleClick) {
        selectRows(pkId);
        int index = indexOf(pkId);
        ListRowClickEvent evt = new ListRowClickEvent(this, index, index < 0 ? null : toSelectedRow(index));
        for (ListRowClickListener l : new ArrayList<>(rowClickListeners)) {
            if (doubleClick) {
                l.listRowDoubleClick(evt);
            } else {
                l.listRowClick(evt);
            }
        }
    }

    /** The user clicks a hyperlink cell of a row: it is selected, then hyperlink listeners run. */
    public BillListHyperLinkClickEvent hyperLinkClick(Object pkId, String fieldName) {
        selectRows(pkId);
        int index = indexOf(pkId);
        BillListHyperLinkClickEvent evt = new BillListHyperLinkClickEvent(this, fieldName, index,
                index < 0 ? null : toSelectedRow(index));
        new ArrayList<>(hyperClickListeners).forEach(l -> l.hyperLinkClick(evt));
        return evt;
    }

    /** The user moves to another page. */
    public void pagerClick() {
        EventObject evt = new EventObject(this);
        new ArrayList<>(pagerClickListeners).forEach(l -> l.pagerClick(evt));
    }
}
