// Stand-in of the host platform: the in-memory store of DynamicObjects per entity, loaded from seed files;
// it starts, and starts again when cleared, with the rows the host presets (resource preset.json).
package kd.bos.standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;

public final class Store {

    private static final long FIRST_ID = 1_000_000L;
    private static final AtomicLong NEXT_ID = new AtomicLong(FIRST_ID);
    private static Map<String, LinkedHashMap<Long, DynamicObject>> data = new HashMap<>();

    static {
        seed("preset.json");
    }

    private Store() {
    }

    /** Loads a seed file (a path, else a classpath resource): entity id -> list of records. */
    public static void seed(String pathOrClasspath) {
        try {
            File file = new File(pathOrClasspath);
            if (file.isFile()) {
                seedJson(Files.readString(file.toPath()));
                return;
            }
            String res = pathOrClasspath.startsWith("/") ? pathOrClasspath.substring(1) : pathOrClasspath;
            try (InputStream in = Store.class.getClassLoader().getResourceAsStream(res)) {
                if (in == null) {
                    throw new IllegalArgumentException("no seed file " + pathOrClasspath);
                }
                seedJson(new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read seed " + pathOrClasspath, e);
        }
    }

    public static synchronized void seedJson(String json) {
        Map<String, List<Map<String, Object>>> seed;
        try {
            seed = new ObjectMapper().enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS)
                    .readValue(json, new TypeReference<LinkedHashMap<String, List<Map<String, Object>>>>() { });
        } catch (IOException e) {
            throw new IllegalArgumentException("bad seed json: " + e.getMessage(), e);
        }
        seed.forEach((entity, records) -> {
            data.computeIfAbsent(entity, k -> new LinkedHashMap<>());
            for (Map<String, Object> record : records) {
                DynamicObject obj = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
                record.forEach(obj::set);
                save(obj);
            }
        });
    }

    public static synchronized void clear() {
        data.clear();
        NEXT_ID.set(FIRST_ID);
        seed("preset.json");
    }

    public static long nextId() {
        return NEXT_ID.getAndIncrement();
    }

    /** Whether a seed or a save has put the entity into the store. */
    public static synchronized boolean has(String entity) {
        return data.containsKey(entity);
    }

    /** Copies of all rows of an entity, in the order saved. */
    public static synchronized List<DynamicObject> rows(String entity) {
        List<DynamicObject> rows = new ArrayList<>();
        data.getOrDefault(entity, new LinkedHashMap<>()).values().forEach(r -> rows.add(r.copy()));
        return rows;
    }

    /** A copy of the row with this id, or null. */
    public static synchronized DynamicObject find(String entity, Object id) {
        DynamicObject row = data.getOrDefault(entity, new LinkedHashMap<>()).get(toLong(id));
        return row == null ? null : row.copy();
    }

    /** The referenced row; an id that no row has gives an object holding only that id. */
    public static DynamicObject ref(String entity, Object id) {
        DynamicObject row = find(entity, id);
        if (row == null) {
            row = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
            row.set("id", toLong(id));
        }
        return row;
    }

    /** Saves (inserts or replaces) an object of its type's entity; new objects and rows get ids. */
    public static synchronized void save(DynamicObject obj) {
        assignIds(obj);
        String entity = obj.getDataEntityType().getName();
        DynamicObject stored = obj.copy();
        stored.setParent(null);
        refsToIds(stored);
        data.computeIfAbsent(entity, k -> new LinkedHashMap<>()).put(toLong(obj.getPkValue()), stored);
    }

    public static synchronized int delete(String entity, Collection<?> ids) {
        Map<Long, DynamicObject> rows = data.get(entity);
        int count = 0;
        for (Object id : ids) {
            if (rows != null && rows.remove(toLong(id)) != null) {
                count++;
            }
        }
        return count;
    }

    /** A copy of all data, for a transaction to roll back to. */
    public static synchronized Object snapshot() {
        Map<String, LinkedHashMap<Long, DynamicObject>> copy = new HashMap<>();
        data.forEach((entity, rows) -> {
            LinkedHashMap<Long, DynamicObject> c = new LinkedHashMap<>();
            rows.forEach((id, row) -> c.put(id, row.copy()));
            copy.put(entity, c);
        });
        return copy;
    }

    @SuppressWarnings("unchecked")
    public static synchronized void restore(Object snapshot) {
        data = (Map<String, LinkedHashMap<Long, DynamicObject>>) snapshot;
    }

    /**
     * The values at a property path such as "model.number" or "entryentity.seq": references are
     * followed, entries give a value per row (or the bound row of that entry), a reference at the
     * end gives its id (0 when empty).
     */
    public static List<Object> values(DynamicObject obj, String path, Map<String, DynamicObject> boundRows) {
        List<Object> out = new ArrayList<>();
        collect(obj, path.split("\\."), 0, boundRows, out);
        return out;
    }

    private static void collect(Object cur, String[] parts, int i, Map<String, DynamicObject> bound, List<Object> out) {
        if (cur instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) cur;
            if (rows.isEmpty()) {
                out.add(null);
            }
            for (DynamicObject row : rows) {
                if (rows instanceof MulBasedataDynamicObjectCollection && i == parts.length) {
                    out.add(row.get("fbasedataid_id"));
                } else {
                    collect(row, parts, i, bound, out);
                }
            }
            return;
        }
        if (i == parts.length) {
            out.add(cur instanceof DynamicObject ? ((DynamicObject) cur).getPkValue() : cur);
            return;
        }
        if (!(cur instanceof DynamicObject)) {
            out.add(null);
            return;
        }
        DynamicObject obj = (DynamicObject) cur;
        String seg = parts[i];
        if (i == 0 && bound != null && bound.containsKey(seg)) {
            collect(bound.get(seg), parts, i + 1, bound, out);
            return;
        }
        DynamicProperty p = obj.getDataEntityType().getProperty(seg);
        if (p == null && !obj.containsProperty(seg) && obj.getDataEntityType().getProperty("fbasedataid") != null) {
            collect(obj.get("fbasedataid"), parts, i, bound, out);
            return;
        }
        Object v = obj.get(seg);
        if (v == null && p != null && p.isRef() && i == parts.length - 1) {
            v = 0L;
        }
        collect(v, parts, i + 1, bound, out);
    }

    private static void assignIds(DynamicObject obj) {
        long id = toLong(obj.getPkValue());
        if (id == 0) {
            obj.set("id", nextId());
        } else if (id >= NEXT_ID.get()) {
            NEXT_ID.set(id + 1);
        }
        for (Object v : obj.values().values()) {
            if (v instanceof DynamicObjectCollection) {
                int seq = 1;
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    assignIds(row);
                    if (row.getDataEntityType().getProperty("seq") != null && row.getInt("seq") == 0) {
                        row.set("seq", seq);
                    }
                    seq++;
                }
            }
        }
    }

    private static void refsToIds(DynamicObject obj) {
        for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
            Object v = obj.values().get(p.getName());
            if (p instanceof DynamicProperty && ((DynamicProperty) p).isRef() && v instanceof DynamicObject
                    && toLong(((DynamicObject) v).getPkValue()) != 0) {
                obj.values().put(p.getName(), toLong(((DynamicObject) v).getPkValue()));
            } else if (v instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) v).forEach(Store::refsToIds);
            }
        }
    }

    private static long toLong(Object v) {
        if (v instanceof DynamicObject) {
            return toLong(((DynamicObject) v).getPkValue());
        }
        if (v == null || v.toString().trim().isEmpty()) {
            return 0L;
        }
        return v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString().trim());
    }
}
