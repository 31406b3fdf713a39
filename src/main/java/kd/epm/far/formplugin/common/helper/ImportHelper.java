/*
 * Static helpers for import plugins. They read the import type option, test whether a member's
 * storage type is shared, and read values from import rows and DynamicObjects. Missing or null
 * entries give "" or 0 instead of an error.
 */
package kd.epm.far.formplugin.common.helper;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.epm.far.common.common.enums.StorageTypeEnum;
import kd.epm.far.formplugin.common.imp.ImportOperateType;
import kd.epm.far.formplugin.common.util.SilentJSONUtils;

public class ImportHelper {
    /**
     * The set holds only the UNSHARE storage index.
     */
    public static final Set<String> NOT_PERMIT_SHARED_TYPES;

    static {
        NOT_PERMIT_SHARED_TYPES = new HashSet<>(2);
        NOT_PERMIT_SHARED_TYPES.add(StorageTypeEnum.UNSHARE.index);
    }

    private ImportHelper() {
    }

    public static ImportOperateType getImportType(ImportContext ctx) {
        // The "importtype" option string is mapped through ImportOperateType.codeOf.
        return ImportOperateType.codeOf((String) ctx.getOption().get("importtype"));
    }

    /**
     * 设定类型（主数据共享非共享）
     */

    public static boolean isShareType(DynamicObject member) {
        return isShareType(member.getString("storagetype"));
    }

    public static boolean isShareType(String storageType) {
        // The result is true only when the value equals the SHARE index; any other value,
        // including null, gives false.
        return StorageTypeEnum.SHARE.index.equals(storageType);
    }

    @Deprecated
    public static String getParentNumber(Map<String, Object> rowData) {
        // An absent, null or empty parent gives "". Otherwise the parent value is parsed as JSON
        // into a map, and its number entry is returned.
        if (Objects.isNull(rowData.get("parent")) || StringUtils.isEmpty(rowData.get("parent").toString())) {
            return "";
        } else {
            LinkedHashMap parentMap = SilentJSONUtils.cast(rowData.get("parent").toString(), LinkedHashMap.class);
            return (String)parentMap.get("number");
        }
    }

    public static String getNumber(DynamicObject dynamicObject) {
        return dynamicObject.getString("number");
    }

    public static long getBaseDataIdCompatible(DynamicObject dyn, String prop) {
        // The property may hold the id directly as a Long or hold a referenced DynamicObject whose
        // id is read. A null property gives 0.
        return Objects.isNull(dyn.get(prop)) ? 0L : dyn.get(prop) instanceof Long ? dyn.getLong(prop) : dyn.getDynamicObject(prop).getLong("id");
    }

    public static Object getImportBillProp(ImportBillData billData, String prop) {
        // A path such as "parent.number" splits into at most two levels. Deeper paths throw.
        String[] propPathKeys = prop.split("\\.");
        if (propPathKeys.length > 2) {
            throw new IllegalArgumentException("current just support the depth 2. ");
        } else if ( Objects.isNull(billData.getData().get(propPathKeys[0]))) {
            return "";
        } else {
            Object parentObj = billData.getData().get(propPathKeys[0]);
            if (propPathKeys.length < 2) {
                return parentObj;
            } else if (parentObj instanceof Map) {
                Map<String, Object> parentMap = (Map) parentObj;
                if (!parentMap.containsKey(propPathKeys[1])) {
                   return "";
                } else {
                    Object secondObj = parentMap.get(propPathKeys[1]);
                    return Objects.isNull(secondObj) ? "" : secondObj;
                }
            } else {
                throw new IllegalArgumentException("invalid prop path, parentObj is " + (parentObj == null ? "null" : parentObj.getClass()));
            }
        }
    }
}
