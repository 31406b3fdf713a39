// Stand-in of the host platform: the data model over one DynamicObject of the form's entity type; changes go to its listeners.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

public abstract class AbstractFormDataModel implements IDataModel {
    private final MainEntityType entityType;
    private DynamicObject dataEntity;
    private final List<IDataModelChangeListener> listeners = new ArrayList<>();
    private final Map<String, Integer> currentRows = new HashMap<>();
    private int initLevel;
    private boolean dataChanged;

    protected AbstractFormDataModel(MainEntityType entityType) {
        this.entityType = entityType;
    }

    public void addDataModelChangeListener(IDataModelChangeListener listener) {
        listeners.add(listener);
    }

    @Override
    public MainEntityType getDataEntityType() {
        return entityType;
    }

    @Override
    public void createNewData() {
        setDataEntity(new DynamicObject(entityType));
    }

    /** Puts a loaded (or new) data entity into the model. */
    public void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
        currentRows.clear();
        dataChanged = false;
    }

    @Override
    public DynamicObject getDataEntity() {
        if (dataEntity == null) {
            createNewData();
        }
        return dataEntity;
    }

    /**
     * includeEntry is ignored in this stub, which always returns the whole entity it holds,
     * whereas the platform uses true to ask for the data entity together with its entry rows.
     */
    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return getDataEntity();
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        Object[] found = find(entityType, null, key);
        return found == null ? null : (IDataEntityProperty) found[0];
    }

    /** {property, entry key or null for the header} of a field key, searching entries and sub entries. */
    private static Object[] find(DynamicObjectType type, String entryKey, String key) {
        DynamicProperty p = type.getProperty(key);
        if (p != null) {
            return new Object[] {p, entryKey};
        }
        for (IDataEntityProperty prop : type.getProperties()) {
            DynamicProperty dp = (DynamicProperty) prop;
            if (dp.isEntry()) {
                Object[] inner = find(dp.getItemType(), dp.getName(), key);
                if (inner != null) {
                    return inner;
                }
            }
        }
        return null;
    }

    private String entryOf(String key) {
        Object[] found = find(entityType, null, key);
        return found == null ? null : (String) found[1];
    }

    /** Parent entry key of a sub entry, or null when the entry sits on the header. */
    private String parentEntryOf(String entryKey) {
        return entryOf(entryKey);
    }

    private DynamicObject target(String key, int row) {
        String entry = entryOf(key);
        return entry == null ? getDataEntity() : getEntryRowEntity(entry, row);
    }

    @Override
    public Object getValue(String key) {
        String entry = entryOf(key);
        return getValue(key, entry == null ? -1 : getEntryCurrentRowIndex(entry));
    }

    @Override
    public Object getValue(String key, int row) {
        DynamicObject target = target(key, row);
        return target == null ? null : target.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        String entry = entryOf(key);
        setValue(key, value, entry == null ? -1 : getEntryCurrentRowIndex(entry));
    }

    @Override
    public void setValue(String key, Object value, int row) {
        DynamicObject target = target(key, row);
        if (target == null) {
            return;
        }
        Object oldValue = target.get(key);
        target.set(key, value);
        Object newValue = target.get(key);
        if (Objects.equals(oldValue, newValue)) {
            return;
        }
        dataChanged = true;
        IDataEntityProperty property = getProperty(key);
        if (initLevel == 0 && property != null) {
            PropertyChangedArgs args = new PropertyChangedArgs(this, property,
                    new ChangeData[] {new ChangeData(row, target, oldValue, newValue)});
            for (IDataModelChangeListener l : new ArrayList<>(listeners)) {
                l.propertyChanged(args);
            }
        }
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        String parent = parentEntryOf(entryKey);
        DynamicObject owner = parent == null ? getDataEntity() : getEntryRowEntity(parent, getEntryCurrentRowIndex(parent));
        return owner == null ? new DynamicObjectCollection() : owner.getDynamicObjectCollection(entryKey);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        int count = getEntryRowCount(entryKey);
        int row = currentRows.getOrDefault(entryKey, 0);
        return row < count ? row : count - 1;
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        return insertEntryRow(entryKey, getEntryRowCount(entryKey));
    }

    @Override
    public int insertEntryRow(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        DynamicObject added = new DynamicObject(rows.getDynamicObjectType());
        int index = Math.max(0, Math.min(row, rows.size()));
        rows.add(index, added);
        renumber(rows);
        dataChanged = true;
        setEntryCurrentRowIndex(entryKey, index);
        return index;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        int[] rows = new int[count];
        for (int i = 0; i < count; i++) {
            rows[i] = createNewEntryRow(entryKey);
        }
        return rows;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter values) {
        int[] rows = batchCreateNewEntryRow(entryKey, values.getCount());
        for (int i = 0; i < rows.length; i++) {
            DynamicObject row = getEntryRowEntity(entryKey, rows[i]);
            values.getRow(i).forEach(row::set);
        }
        return rows;
    }

    /** Inserts count rows right after the given (parent) row. */
    @Override
    public int[] batchInsertEntryRow(String entryKey, int row, int count) {
        int[] rows = new int[count];
        for (int i = 0; i < count; i++) {
            rows[i] = insertEntryRow(entryKey, row + 1 + i);
        }
        return rows;
    }

    @Override
    public void deleteEntryRow(String entryKey, int row) {
        deleteEntryRows(entryKey, new int[] {row});
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rows) {
        BeforeDeleteRowEventArgs before = new BeforeDeleteRowEventArgs(this, entryKey, rows);
        new ArrayList<>(listeners).forEach(l -> l.beforeDeleteRow(before));
        if (before.isCancel()) {
            return;
        }
        DynamicObjectCollection entries = getEntryEntity(entryKey);
        int[] sorted = rows.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (sorted[i] >= 0 && sorted[i] < entries.size()) {
                entries.remove(sorted[i]);
            }
        }
        renumber(entries);
        dataChanged = true;
        AfterDeleteRowEventArgs after = new AfterDeleteRowEventArgs(this, entryKey, rows);
        new ArrayList<>(listeners).forEach(l -> l.afterDeleteRow(after));
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        currentRows.remove(entryKey);
        dataChanged = true;
    }

    @Override
    public void moveEntryRowUp(String entryKey, int row) {
        swap(entryKey, row, row - 1);
    }

    @Override
    public void moveEntryRowDown(String entryKey, int row) {
        swap(entryKey, row, row + 1);
    }

    private void swap(String entryKey, int a, int b) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        if (a < 0 || b < 0 || a >= rows.size() || b >= rows.size()) {
            return;
        }
        DynamicObject row = rows.get(a);
        rows.set(a, rows.get(b));
        rows.set(b, row);
        renumber(rows);
        setEntryCurrentRowIndex(entryKey, b);
        dataChanged = true;
    }

    private static void renumber(DynamicObjectCollection rows) {
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).getDataEntityType().getProperty("seq") != null) {
                rows.get(i).set("seq", i + 1);
            }
        }
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    @Override
    public void setDataChanged(boolean changed) {
        this.dataChanged = changed;
    }

    @Override
    public void beginInit() {
        initLevel++;
    }

    @Override
    public void endInit() {
        initLevel = Math.max(0, initLevel - 1);
    }

    @Override
    public boolean isInitialized() {
        return initLevel == 0;
    }

    /**
     * The body does nothing here, unlike the platform's model, which writes its state to the page
     * cache so that a later request on the same form sees the changes.
     */
    @Override
    public void updateCache() {
        // the stand-in keeps the model in memory, so it is always current
    }
}
