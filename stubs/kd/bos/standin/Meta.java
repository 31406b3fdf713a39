// Stand-in of the host platform: reader of the form / entity metadata files meta/<id>.json.
package kd.bos.standin;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

public class Meta {

    private static final Map<String, Meta> CACHE = new ConcurrentHashMap<>();
    private static final Meta NONE = new Meta();

    public String id;
    public String kind;
    public String entity;
    public String name;
    public String app;
    public List<String> plugins = new ArrayList<>();
    public LinkedHashMap<String, String> fields = new LinkedHashMap<>();
    public LinkedHashMap<String, Meta> entries = new LinkedHashMap<>();
    public LinkedHashMap<String, String> controls = new LinkedHashMap<>();
    /** Operation plug-ins by operation key ("opplugins": {"save": ["class", ...]}). */
    public LinkedHashMap<String, List<String>> opplugins = new LinkedHashMap<>();
    /** Entries: rows a new data entity starts with ("defaultrows", as the platform's entry setting). */
    public int defaultRows;

    /** The metadata of a form or entity id, or null when there is no file for it. */
    public static Meta of(String id) {
        if (id == null) {
            return null;
        }
        Meta meta = CACHE.computeIfAbsent(id, Meta::read);
        return meta == NONE ? null : meta;
    }

    /** "ref:x" / "mulref:x" -> x, else null. */
    public String refEntity(String field) {
        String type = fields.get(field);
        if (type == null || !type.contains(":")) {
            return null;
        }
        return type.substring(type.indexOf(':') + 1);
    }

    private static Meta read(String id) {
        try (InputStream in = Meta.class.getClassLoader().getResourceAsStream("meta/" + id + ".json")) {
            if (in == null) {
                return NONE;
            }
            JsonNode json = new ObjectMapper().readTree(in);
            Meta meta = parse(id, json);
            meta.kind = json.path("kind").asText("form");
            meta.entity = json.path("entity").asText(id);
            meta.name = json.path("name").asText(id);
            meta.app = json.path("app").asText(null);
            json.path("plugins").forEach(p -> meta.plugins.add(p.asText()));
            json.path("controls").fields().forEachRemaining(e -> meta.controls.put(e.getKey(), e.getValue().asText()));
            json.path("opplugins").fields().forEachRemaining(e -> {
                List<String> classes = new ArrayList<>();
                e.getValue().forEach(c -> classes.add(c.asText()));
                meta.opplugins.put(e.getKey(), classes);
            });
            return meta;
        } catch (IOException e) {
            throw new IllegalStateException("cannot read meta/" + id + ".json", e);
        }
    }

    private static Meta parse(String id, JsonNode json) {
        Meta meta = new Meta();
        meta.id = id;
        meta.entity = id;
        meta.name = id;
        meta.kind = "entry";
        meta.defaultRows = json.path("defaultrows").asInt(0);
        json.path("fields").fields().forEachRemaining(e -> meta.fields.put(e.getKey(), e.getValue().asText()));
        json.path("entries").fields().forEachRemaining(e -> meta.entries.put(e.getKey(), parse(e.getKey(), e.getValue())));
        return meta;
    }
}
