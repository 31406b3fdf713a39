/*
 * Maps each built-in business object a dataset can join to its entity number and a localized name.
 */
package kd.epm.far.common.common.enums;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

/**
 * Built-in business objects a multi-row dataset may join, by entity number.
 */
public enum DefinedImpSourceEnum {
    ORG("bos_org", "组织"),
    CURRENCY("bd_currency", "币别");

    private final String entityName;
    private final String name;

    DefinedImpSourceEnum(String entityName, String name) {
        this.entityName = entityName;
        this.name = name;
    }

    public String getEntityName() {
        return entityName;
    }

    public String getName() {
        // The resource key is built from the constant name, so renaming a constant loses its
        // translations.
        return ResManager.loadKDString(name, "DefinedImpSourceEnum_" + name(), "epm-far-formplugin");
    }

    /** Entity number -> source, in declaration order. */
    public static Map<String, DefinedImpSourceEnum> getAllSource() {
        // A new map on each call, so callers may change it freely; keys run bos_org then
        // bd_currency.
        Map<String, DefinedImpSourceEnum> all = new LinkedHashMap<>();
        for (DefinedImpSourceEnum value : values()) {
            all.put(value.entityName, value);
        }
        return all;
    }
}
