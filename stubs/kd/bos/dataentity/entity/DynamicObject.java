// Stand-in of the host platform: a data entity holding its values by property name over a
// DynamicObjectType; references are resolved from the store when first read.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.standin.Store;

public class DynamicObject implements IDataEntityBase {

    private DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private Object parent;

    public DynamicObject() {
        this(new DynamicObjectType());
    }

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicProperty) {
                values.put(p.getName(), defaultValue((DynamicProperty) p));
            }
        }
    }

    @Override
    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    @Override
    public Object getPkValue() {
        return get("id");
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    /** The raw values by property name (references may still be ids). */
    public Map<String, Object> values() {
        return values;
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null || values.containsKey(name);
    }

    public Object get(String name) {
        DynamicProperty p = type.getProperty(name);
        if (p != null || values.containsKey(name)) {
            String key = p != null ? p.getName() : name;
            Object v = values.get(key);
            if (p != null && p.isRef() && v != null && !(v instanceof DynamicObject)) {
                // "ref:@field": an item class, the entity is named by the value of that field
                String entity = p.getRefEntity().startsWith("@") ? getString(p.getRefEntity().substring(1)) : p.getRefEntity();
                if (entity == null) {
                    return v;
                }
                if (entity.isEmpty()) {
                    // an item class whose type is blank refers to nothing
                    return null;
                }
                v = Store.ref(entity, v);
                values.put(key, v);
            }
            return v;
        }
        if (name.endsWith("_id")) {
            DynamicProperty ref = type.getProperty(name.substring(0, name.length() - 3));
            if (ref != null && ref.isRef()) {
                Object v = values.get(ref.getName());
                return v == null ? 0L : v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
            }
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
        }
        // A name that is neither a property nor a stored value gives null in this stub, unlike the
        // platform, which throws for an unknown property.
        return null;
    }

    /** The value of the property at this position of the type. */
    public Object get(int index) {
        return get(type.getProperties().get(index).getName());
    }

    public Object get(IDataEntityProperty property) {
        return get(property.getName());
    }

    public void set(String name, Object value) {
        DynamicProperty p = type.getProperty(name);
        if (p == null && name.endsWith("_id")) {
            DynamicProperty ref = type.getProperty(name.substring(0, name.length() - 3));
            if (ref != null && ref.isRef()) {
                p = ref;
            }
        }
        if (p == null) {
            // A name not in the type is stored anyway in this stub, whereas the platform rejects
            // setting a property its type does not define.
            values.put(name, value);
            return;
        }
        Object v = convert(p, value);
        if (v instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) v;
            rows.forEach(r -> r.setParent(this));
        }
        values.put(p.getName(), v);
    }

    public void set(IDataEntityProperty property, Object value) {
        set(property.getName(), value);
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v.toString();
    }

    public String getString(int index) {
        Object v = get(index);
        return v == null ? null : v.toString();
    }

    public long getLong(String name) {
        return toLong(get(name));
    }

    public long getLong(int index) {
        return toLong(get(index));
    }

    public int getInt(String name) {
        return (int) toLong(get(name));
    }

    public int getInt(int index) {
        return (int) toLong(get(index));
    }

    public boolean getBoolean(String name) {
        return toBoolean(get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        return toDecimal(get(name));
    }

    public Date getDate(String name) {
        return toDate(get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public LocaleString getLocaleString(String name) {
        Object v = get(name);
        if (v instanceof LocaleString) {
            return (LocaleString) v;
        }
        return v == null ? new LocaleString() : new LocaleString(v.toString());
    }

    /** A deep copy: entry rows are copied, referenced objects are shared. */
    public DynamicObject copy() {
        DynamicObject copy = new DynamicObject(type);
        copy.parent = parent;
        values.forEach((k, v) -> {
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection src = (DynamicObjectCollection) v;
                DynamicObjectCollection rows = src instanceof MulBasedataDynamicObjectCollection
                        ? new MulBasedataDynamicObjectCollection(src.getDynamicObjectType(), copy)
                        : new DynamicObjectCollection(src.getDynamicObjectType(), copy);
                src.forEach(r -> rows.add(r.copy()));
                v = rows;
            } else if (v instanceof LocaleString) {
                OrmLocaleValue ls = new OrmLocaleValue();
                ls.putAll((LocaleString) v);
                v = ls;
            } else if (v instanceof Date) {
                v = ((Date) v).clone();
            }
            copy.values.put(k, v);
        });
        return copy;
    }

    /** Saved objects (non-zero id) are equal when type and id match; others only to themselves. */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DynamicObject) || key() == null) {
            return false;
        }
        DynamicObject other = (DynamicObject) o;
        return Objects.equals(type.getName(), other.type.getName()) && key().equals(other.key());
    }

    @Override
    public int hashCode() {
        return key() != null ? key().hashCode() : System.identityHashCode(this);
    }

    private String key() {
        Object pk = values.get("id");
        String k = pk == null ? "" : pk.toString();
        return k.isEmpty() || "0".equals(k) ? null : k;
    }

    @Override
    public String toString() {
        Map<String, Object> shown = new LinkedHashMap<>();
        values.forEach((k, v) -> shown.put(k, v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v));
        return type.getName() + shown;
    }

    private Object defaultValue(DynamicProperty p) {
        String t = p.getType();
        if (p.isEntry()) {
            return new DynamicObjectCollection(p.getItemType(), this);
        }
        if (p.isMulRef()) {
            return new MulBasedataDynamicObjectCollection(p.getItemType(), this);
        }
        switch (t) {
            case "long":
                return 0L;
            case "integer":
                return 0;
            case "decimal":
                return BigDecimal.ZERO;
            case "boolean":
                return Boolean.FALSE;
            case "multilang":
                return new OrmLocaleValue();
            case "date":
            case "combo":
                return null;
            default:
                return t.startsWith("ref:") || "any".equals(t) ? null : "";
        }
    }

    @SuppressWarnings("unchecked")
    private Object convert(DynamicProperty p, Object value) {
        if (p.isRef()) {
            if (value instanceof DynamicObject || value == null) {
                return value;
            }
            return toLong(value) == 0 ? null : toLong(value);
        }
        if (p.isEntry() || p.isMulRef()) {
            if (value instanceof DynamicObjectCollection && (p.isEntry() || isMulRows((DynamicObjectCollection) value))) {
                return value;
            }
            DynamicObjectCollection rows = p.isEntry() ? new DynamicObjectCollection(p.getItemType(), this)
                    : new MulBasedataDynamicObjectCollection(p.getItemType(), this);
            if (value instanceof Object[]) {
                // a multi reference set by an array of primary keys
                value = java.util.Arrays.asList((Object[]) value);
            }
            if (value instanceof Collection) {
                for (Object item : (Collection<Object>) value) {
                    if (item instanceof Map) {
                        DynamicObject row = rows.addNew();
                        ((Map<String, Object>) item).forEach(row::set);
                    } else if (p.isEntry()) {
                        rows.add((DynamicObject) item);
                    } else {
                        rows.addNew().set("fbasedataid", item);
                    }
                }
            }
            return rows;
        }
        if (value == null) {
            return defaultValue(p);
        }
        switch (p.getType()) {
            case "long":
                return toLong(value);
            case "integer":
                return (int) toLong(value);
            case "decimal":
                return toDecimal(value);
            case "boolean":
                return toBoolean(value);
            case "date":
                return toDate(value);
            case "multilang":
                if (value instanceof OrmLocaleValue) {
                    return value;
                }
                OrmLocaleValue ls = new OrmLocaleValue();
                if (value instanceof Map) {
                    ((Map<Object, Object>) value).forEach((k, v) -> ls.put(String.valueOf(k), v == null ? null : v.toString()));
                } else {
                    ls.setLocaleValue(value.toString());
                }
                return ls;
            case "any":
                return value;
            default:
                return value instanceof Number || value instanceof Boolean ? value.toString() : value;
        }
    }

    private static boolean isMulRows(DynamicObjectCollection rows) {
        return rows instanceof MulBasedataDynamicObjectCollection
                || rows.getDynamicObjectType().getProperty("fbasedataid") != null;
    }

    static long toLong(Object v) {
        if (v == null) {
            return 0L;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof DynamicObject) {
            return toLong(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? 0L : new BigDecimal(s).longValue();
    }

    static boolean toBoolean(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        return v != null && ("1".equals(v.toString().trim()) || "true".equalsIgnoreCase(v.toString().trim()));
    }

    static BigDecimal toDecimal(Object v) {
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? null : new BigDecimal(s);
    }

    static Date toDate(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + s, e);
        }
    }
}
