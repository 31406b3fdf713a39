// Stand-in of the host platform: queries on the store giving flat rows named after the selected
// fields ("id,number,model.name", "model.name as modelname"); selecting entry fields gives a row per entry row.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return query(entityName, selectFields, filters, orderBys, -1);
    }

    public static DynamicObjectCollection query(String algoKey, String entityName, String selectFields, QFilter[] filters,
                                                String orderBys) {
        return query(entityName, selectFields, filters, orderBys, -1);
    }

    public static DynamicObjectCollection query(String algoKey, String entityName, String selectFields, QFilter[] filters,
                                                String orderBys, int top) {
        return query(entityName, selectFields, filters, orderBys, top);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys,
                                                int top) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        Map<String, String> fields = parseSelect(type, selectFields);
        // Only count( and max( are aggregated in this stub, and only when a whole selected field
        // starts with one of them.
        if (fields.values().stream().anyMatch(f -> f.toLowerCase().startsWith("count(") || f.toLowerCase().startsWith("max("))) {
            return count(type, entityName, fields, filters);
        }
        String entry = entryOf(type, new ArrayList<>(fields.values()), orderBys);
        DynamicObjectType rowType = new DynamicObjectType(entityName);
        fields.forEach((alias, path) -> rowType.addProperty(alias, flatType(type, path)));
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject obj : Store.rows(type.getName())) {
            for (Map<String, DynamicObject> bound : bindings(obj, entry)) {
                if (QFilter.testAll(obj, bound, filters)) {
                    DynamicObject row = new DynamicObject(rowType);
                    fields.forEach((alias, path) -> row.set(alias, flat(Store.values(obj, path, bound))));
                    rows.add(row);
                    row.setParent(obj);
                }
            }
        }
        sort(rows, fields, orderBys);
        DynamicObjectCollection result = new DynamicObjectCollection(rowType, null);
        for (DynamicObject row : rows) {
            if (top >= 0 && result.size() >= top) {
                break;
            }
            row.setParent(null);
            result.add(row);
        }
        return result;
    }

    /** "count(field) alias": one row with the number of matching rows; "max(field) alias": their largest value. */
    private static DynamicObjectCollection count(MainEntityType type, String entityName, Map<String, String> fields,
                                                 QFilter[] filters) {
        int count = 0;
        Map<String, Long> max = new HashMap<>();
        for (DynamicObject obj : Store.rows(type.getName())) {
            if (QFilter.testAll(obj, null, filters)) {
                count++;
                fields.forEach((alias, path) -> {
                    if (path.toLowerCase().startsWith("max(")) {
                        Object v = flat(Store.values(obj, path.substring(4, path.length() - 1).trim(), null));
                        if (v instanceof Number) {
                            max.merge(alias, ((Number) v).longValue(), Math::max);
                        }
                    }
                });
            }
        }
        DynamicObjectType rowType = new DynamicObjectType(entityName);
        fields.keySet().forEach(alias -> rowType.addProperty(alias, "integer"));
        DynamicObject row = new DynamicObject(rowType);
        for (String alias : fields.keySet()) {
            // Every alias that is not max( gets the number of matching objects, including a plain
            // field and count(field) over rows where field is null, unlike SQL COUNT(field), which
            // skips nulls; max keeps only numeric values, as long, so over text or dates it gives
            // null, whereas SQL MAX also compares those.
            row.set(alias, fields.get(alias).toLowerCase().startsWith("max(") ? max.get(alias) : (Object) count);
        }
        DynamicObjectCollection result = new DynamicObjectCollection(rowType, null);
        result.add(row);
        return result;
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !query(entityName, "id", filters, null, 1).isEmpty();
    }

    public static boolean exists(String entityName, Object pk) {
        return Store.find(EntityMetadataCache.getDataEntityType(entityName).getName(), pk) != null;
    }

    public static List<Object> queryPrimaryKeys(String algoKey, String entityName, QFilter[] filters, String orderBys,
                                                int top) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : query(entityName, "id", filters, orderBys, top)) {
            if (!ids.contains(row.get("id"))) {
                ids.add(row.get("id"));
            }
        }
        return ids;
    }

    /** alias -> property path of each selected field; "*" or empty selects all fields of the entity. */
    static Map<String, String> parseSelect(MainEntityType type, String selectFields) {
        Map<String, String> fields = new LinkedHashMap<>();
        String select = selectFields == null ? "" : selectFields.trim();
        if (select.isEmpty() || "*".equals(select)) {
            type.getProperties().forEach(p -> {
                if (!((DynamicProperty) p).isEntry() && !((DynamicProperty) p).isMulRef()) {
                    fields.put(p.getName(), p.getName());
                }
            });
            return fields;
        }
        for (String field : select.split(",")) {
            String[] parts = field.trim().split("\\s+");
            if (parts[0].isEmpty()) {
                continue;
            }
            String alias = parts.length == 3 && "as".equalsIgnoreCase(parts[1]) ? parts[2]
                    : parts.length == 2 ? parts[1] : parts[0];
            fields.put(alias, parts[0]);
        }
        return fields;
    }

    /** The entry entity whose rows the selected fields or the order reach, else null. */
    static String entryOf(MainEntityType type, List<String> paths, String orderBys) {
        List<String> all = new ArrayList<>(paths);
        if (orderBys != null) {
            for (String order : orderBys.split(",")) {
                all.add(order.trim().split("\\s+")[0]);
            }
        }
        for (String path : all) {
            DynamicProperty p = type.getProperty(path.split("\\.")[0]);
            if (p != null && p.isEntry() && path.contains(".")) {
                return p.getName();
            }
        }
        return null;
    }

    private static List<Map<String, DynamicObject>> bindings(DynamicObject obj, String entry) {
        List<Map<String, DynamicObject>> list = new ArrayList<>();
        DynamicObjectCollection rows = entry == null ? null : obj.getDynamicObjectCollection(entry);
        if (rows == null || rows.isEmpty()) {
            list.add(entry == null ? null : new HashMap<>(Map.of(entry, new DynamicObject(
                    ((DynamicProperty) obj.getDataEntityType().getProperty(entry)).getItemType()))));
            return list;
        }
        for (DynamicObject row : rows) {
            Map<String, DynamicObject> bound = new HashMap<>();
            bound.put(entry, row);
            list.add(bound);
        }
        return list;
    }

    private static String flatType(MainEntityType type, String path) {
        DynamicObjectType cur = type;
        DynamicProperty p = null;
        for (String seg : path.split("\\.")) {
            if (cur == null) {
                return "any";
            }
            p = cur.getProperty(seg);
            if (p == null) {
                return "any";
            }
            cur = p.isEntry() ? p.getItemType() : p.isRef() && !p.getRefEntity().startsWith("@") ? EntityMetadataCache.getDataEntityType(p.getRefEntity()) : null;
        }
        if (p.isRef() || p.isMulRef() || p.isEntry()) {
            return "long";
        }
        return "multilang".equals(p.getType()) ? "text" : p.getType();
    }

    private static Object flat(List<Object> values) {
        Object v = values.isEmpty() ? null : values.get(0);
        return v instanceof LocaleString ? v.toString() : v;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void sort(List<DynamicObject> rows, Map<String, String> fields, String orderBys) {
        if (orderBys == null || orderBys.trim().isEmpty()) {
            return;
        }
        Comparator<DynamicObject> order = null;
        for (String item : orderBys.split(",")) {
            String[] parts = item.trim().split("\\s+");
            String key = parts[0];
            boolean desc = parts.length > 1 && "desc".equalsIgnoreCase(parts[1]);
            Comparator<DynamicObject> c = Comparator.comparing(row -> {
                Object v = fields.containsKey(key) ? row.get(key) : flat(Store.values((DynamicObject) row.getParent(), key, null));
                return v instanceof Comparable ? (Comparable) v : v == null ? null : (Comparable) v.toString();
            }, Comparator.nullsFirst(Comparator.naturalOrder()));
            c = desc ? c.reversed() : c;
            order = order == null ? c : order.thenComparing(c);
        }
        rows.sort(order);
    }
}
