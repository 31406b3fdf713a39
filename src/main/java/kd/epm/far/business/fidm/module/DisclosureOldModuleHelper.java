/*
 * Turns a module record's stored properties JSON into the new shape, where component-specific
 * settings sit under specialMap. Properties that already have specialMap are returned unchanged;
 * otherwise id, name, number and type are copied from the record and the old properties become
 * specialMap.
 */
package kd.epm.far.business.fidm.module;

import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.util.StringUtils;

/**
 * 旧版组件属性转为新版：新版的组件属性带 specialMap（组件自己的设置），旧版的属性整体作为 specialMap
 */
public class DisclosureOldModuleHelper {

    public static JSONObject converToNewVersion(Long dmModelId, Long chapterId, Map<String, Object> moduleMap) {
        Object text = moduleMap.get("properties");
        // Null or empty properties become an empty object, so an old record without any yields an
        // empty specialMap.
        JSONObject properties = text == null || StringUtils.isEmpty(text.toString()) ? new JSONObject() : JSON.parseObject(text.toString());
        if (properties.containsKey("specialMap")) {
            return properties;
        }
        JSONObject converted = new JSONObject();
        converted.put("id", moduleMap.get("id"));
        converted.put("name", moduleMap.get("name"));
        converted.put("number", moduleMap.get("number"));
        converted.put("type", moduleMap.get("type"));
        converted.put("specialMap", properties);
        return converted;
    }
}
