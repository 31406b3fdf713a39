/*
 * Builds the lookup of which permission entity and item guard each page operation, reading
 * bcm_permitem afresh on every call through one shared instance, so table changes show up on the
 * next call.
 */
package kd.epm.far.business.common.perm;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 页面操作的权限管控项：表单 -> (操作标识 -> "权限实体@权限项id")。
 * 来自 bcm_permitem（formid, opkey, entity, permitem）；没有配置的操作不做权限校验。
 */
public class BcmPermSingleModel {

    private static final BcmPermSingleModel INSTANCE = new BcmPermSingleModel();

    private BcmPermSingleModel() {
    }

    public static BcmPermSingleModel getInstance() {
        return INSTANCE;
    }

    public Map<String, Map<String, String>> getPermitem() {
        Map<String, Map<String, String>> permitem = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("bcm_permitem", "formid,opkey,entity,permitem", new QFilter[0])) {
            // Rows that share a formid share one inner map, and a repeated formid and opkey pair
            // keeps the last row read; for example, entity fidm_x with item 123 is stored as
            // fidm_x@123.
            permitem.computeIfAbsent(row.getString("formid"), k -> new HashMap<>())
                    .put(row.getString("opkey"), row.getString("entity") + "@" + row.getString("permitem"));
        }
        return permitem;
    }
}
