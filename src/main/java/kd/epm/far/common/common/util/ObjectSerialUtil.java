/*
 * Turns objects into text and back in two ways: Java serialization or gzip compression wrapped in
 * Base64, and a JSON form for platform data objects. toSerializedToDynaObj walks the object's
 * properties recursively, tagging dates and references, so that deSerializedToDynaObj can rebuild
 * them into a new object of a named entity, reloading each reference by its primary key. The two
 * JSON methods work as a pair, and the tagged shapes are their shared contract.
 */
package kd.epm.far.common.common.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Date;
import java.util.zip.GZIPOutputStream;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Objects as text: Java serialization in Base64, e.g. for page caches and custom parameters.
 */
public class ObjectSerialUtil {

    private ObjectSerialUtil() {
    }

    public static String toByteSerialized(Object value) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            // The value and everything it reaches must be Serializable, else writeObject throws
            // and the IOException is rethrown unchecked.
            out.writeObject(value);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // Read only after the try block: closing the stream flushes its buffer, so reading earlier
        // could miss the last bytes.
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    /** Reads back the text of toByteSerialized; null gives null. */
    public static Object deSerializedBytes(String text) {
        if (text == null) {
            return null;
        }
        // Text that is not valid Base64 throws IllegalArgumentException here, before any object
        // reading starts.
        byte[] bytes = Base64.getDecoder().decode(text);
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
            return in.readObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (ClassNotFoundException e) {
            // A class missing from this classpath is reported as IllegalStateException rather than
            // a checked exception.
            throw new IllegalStateException(e);
        }
    }

    /** The UTF-8 text gzip-compressed, in Base64. */
    public static String compress4GZip(String text) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(bytes)) {
            // Closing the gzip stream writes its trailer, which is why the bytes are taken after
            // the try block.
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    /**
     * A data object as JSON text: plain values as they are, multilingual texts in the current
     * language, dates as {"$date": millis}, references as {"$ref": entity, "id": pk} and entries as
     * arrays of such objects.
     */
    public static String toSerializedToDynaObj(DynamicObject dynamicObject) {
        return toJson(dynamicObject).toJSONString();
    }

    /** A new data object of the entity, filled from the text of toSerializedToDynaObj. */
    public static Object deSerializedToDynaObj(String entityName, String text) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(entityName);
        fill(dynamicObject, JSON.parseObject(text));
        return dynamicObject;
    }

    private static JSONObject toJson(DynamicObject dynamicObject) {
        JSONObject json = new JSONObject();
        for (IDataEntityProperty property : dynamicObject.getDynamicObjectType().getProperties()) {
            String name = property.getName();
            Object value = dynamicObject.get(name);
            if (value instanceof DynamicObjectCollection) {
                JSONArray rows = new JSONArray();
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add(toJson(row));
                }
                json.put(name, rows);
            } else if (value instanceof DynamicObject) {
                JSONObject ref = new JSONObject();
                ref.put("$ref", ((DynamicObject) value).getDynamicObjectType().getName());
                ref.put("id", ((DynamicObject) value).getPkValue());
                json.put(name, ref);
            } else if (value instanceof OrmLocaleValue) {
                json.put(name, ((OrmLocaleValue) value).getLocaleValue());
            } else if (value instanceof Date) {
                JSONObject date = new JSONObject();
                // Dates are kept as epoch milliseconds, e.g. a date 1000 ms after the epoch
                // becomes {"$date":1000} and reads back as new Date(1000).
                date.put("$date", ((Date) value).getTime());
                json.put(name, date);
            } else {
                json.put(name, value);
            }
        }
        return json;
    }

    private static void fill(DynamicObject dynamicObject, JSONObject json) {
        // Keys the entity does not declare are skipped, so text from another entity only fills the
        // properties both share.
        for (String name : json.keySet()) {
            Object value = json.get(name);
            if (!dynamicObject.getDynamicObjectType().getProperties().containsKey(name)) {
                continue;
            }
            if (value instanceof JSONArray) {
                DynamicObjectCollection rows = dynamicObject.getDynamicObjectCollection(name);
                for (Object row : (JSONArray) value) {
                    // Each array element must be a JSON object; it becomes a new row of the
                    // collection's row type, appended after any rows already there.
                    DynamicObject entry = new DynamicObject(rows.getDynamicObjectType());
                    fill(entry, (JSONObject) row);
                    rows.add(entry);
                }
            } else if (value instanceof JSONObject && ((JSONObject) value).containsKey("$ref")) {
                JSONObject ref = (JSONObject) value;
                // One database load per reference, using the stored id and entity name.
                dynamicObject.set(name, BusinessDataServiceHelper.loadSingle(ref.get("id"), ref.getString("$ref")));
            } else if (value instanceof JSONObject && ((JSONObject) value).containsKey("$date")) {
                dynamicObject.set(name, new Date(((JSONObject) value).getLongValue("$date")));
            } else {
                dynamicObject.set(name, value);
            }
        }
    }
}
