/*
 * Lists the dataset source kinds with their stored code, a localised display name and the form id
 * of the record the source points at, and translates between these codes and model types.
 * getByType and getEnumByDisType turn stored codes into constants, and getBcmModelType gives the
 * codes whose source is a bcm_model record.
 */
package kd.epm.far.business.common.enums;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;

/**
 * 数据集来源类型（fidm_dataset.datasrctype）
 */
public enum DataSrcTypeEnum {
    MERGE_MODEL("1", "合并体系", "DataSrcTypeEnum_0", "bcm_model"),
    RPT_MODEL("2", "报表体系", "DataSrcTypeEnum_1", "bcm_model"),
    EB_MODEL("3", "预算体系", "DataSrcTypeEnum_2", "epm_model"),
    ISC_METADATA("4", "集成元数据", "DataSrcTypeEnum_3", ""),
    EPM_VOUCHER("5", "凭证", "DataSrcTypeEnum_4", "epdm_dm"),
    CM_TEMPLATE("6", "合并报表模板", "DataSrcTypeEnum_5", "bcm_templateentity"),
    BCM_ISC_METADATA("7", "合并集成元数据", "DataSrcTypeEnum_6", ""),
    COMPONENT("8", "组件", "DataSrcTypeEnum_7", "fidm_modulerepository"),
    CURRENT_MODEL("9", "当前体系", "DataSrcTypeEnum_8", "fidm_model"),
    INTEGRATED_DATA_SOURCE("10", "集成数据源", "DataSrcTypeEnum_9", "");

    private final String type;
    private final String name;
    private final String nameKey;
    /**
     * Empty for sources with no backing form: the two integration metadata kinds and the
     * integrated data source.
     */
    private final String formId;

    DataSrcTypeEnum(String type, String name, String nameKey, String formId) {
        this.type = type;
        this.name = name;
        this.nameKey = nameKey;
        this.formId = formId;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        // Loads the localised text under nameKey from the epm-far-business resource, with name as
        // the default text.
        return ResManager.loadKDString(name, nameKey, "epm-far-business");
    }

    public String getFormId() {
        return formId;
    }

    /**
     * Linear scan; a null or unknown code gives null, because a constant's code never equals it.
     */
    public static DataSrcTypeEnum getByType(String type) {
        for (DataSrcTypeEnum value : values()) {
            if (value.type.equals(type)) {
                return value;
            }
        }
        return null;
    }

    /**
     * 体系类型对应的数据集来源类型
     */
    public static DataSrcTypeEnum getEnumByDisType(String disModelType) {
        // "2" gives EB_MODEL and "3" gives RPT_MODEL; anything else, including "1", null or an
        // unknown code, falls through to MERGE_MODEL.
        if (DisModelTypeEnum.EB.getType().equals(disModelType)) {
            return EB_MODEL;
        }
        if (DisModelTypeEnum.RPT.getType().equals(disModelType)) {
            return RPT_MODEL;
        }
        return MERGE_MODEL;
    }

    /**
     * 来源为合并系统模型（bcm_model 编码）的类型：合并体系、报表体系、组件
     */
    public static List<String> getBcmModelType() {
        // Arrays.asList gives a fixed-size list holding "1", "2" and "8", so callers must copy it
        // before adding codes.
        return Arrays.asList(MERGE_MODEL.type, RPT_MODEL.type, COMPONENT.type);
    }
}
