// Stand-in of the host platform: the type of a main (form / entity) data entity, built from its metadata.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.standin.Meta;

public class MainEntityType extends DynamicObjectType {

    private String appId;
    private LocaleString displayName;

    public MainEntityType(String name) {
        super(name);
        addProperty("id", "long");
        displayName = new LocaleString(name);
    }

    /** The type of an entity or form from its metadata: fields, references, entries with their rows. */
    public MainEntityType(Meta meta) {
        super(meta.entity);
        // the data of a dynamic form (kind "form") has no primary key: "id" is then free for an entry field
        if (!"form".equals(meta.kind)) {
            addProperty("id", "long");
        }
        appId = meta.app;
        displayName = new LocaleString(meta.name);
        addFields(this, meta);
    }

    private static void addFields(DynamicObjectType type, Meta meta) {
        meta.fields.forEach((key, fieldType) -> {
            DynamicProperty p = type.addProperty(key, fieldType);
            if (p.isMulRef()) {
                DynamicObjectType row = new DynamicObjectType(key);
                row.addProperty("id", "long");
                row.addProperty("fbasedataid", "ref:" + p.getRefEntity());
                p.setItemType(row);
            }
        });
        meta.entries.forEach((key, entryMeta) -> {
            DynamicObjectType row = new DynamicObjectType(key);
            row.addProperty("id", "long");
            row.addProperty("seq", "integer");
            addFields(row, entryMeta);
            type.addProperty(key, "entry").setItemType(row);
        });
    }

    public String getAppId() {
        return appId;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    /** Fields of the entity and of its entries by key (entries themselves and "id" left out). */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> all = new LinkedHashMap<>();
        collect(this, all);
        return all;
    }

    private static void collect(DynamicObjectType type, Map<String, IDataEntityProperty> all) {
        for (IDataEntityProperty p : type.getProperties()) {
            DynamicProperty dp = (DynamicProperty) p;
            if (dp.isEntry()) {
                collect(dp.getItemType(), all);
            } else if (!"id".equals(p.getName())) {
                all.putIfAbsent(p.getName(), p);
            }
        }
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
