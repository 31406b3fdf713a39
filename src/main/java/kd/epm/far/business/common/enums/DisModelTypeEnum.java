/*
 * Names the model types with their stored code and the entity their source model comes from, and
 * works out which type a dataset's source implies. getModelType decides first from the dataset
 * source code through DataSrcTypeEnum, and reads the fidm_model record only when the source alone
 * does not settle it.
 */
package kd.epm.far.business.common.enums;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 体系类型（fidm_model.modeltype）：1 合并体系，2 预算体系，3 报表体系；数据集取数时另有元数据类型。
 */
public enum DisModelTypeEnum {
    CM("1", "bcm_model"),
    EB("2", "epm_model"),
    RPT("3", "bcm_model"),
    /**
     * METADATA has no source entity, so getSourceEntity gives an empty string for it.
     */
    METADATA("4", "");

    private final String type;
    private final String sourceEntity;

    DisModelTypeEnum(String type, String sourceEntity) {
        this.type = type;
        this.sourceEntity = sourceEntity;
    }

    public String getType() {
        return type;
    }

    /**
     * 来源模型实体：合并、报表体系来自 bcm_model，预算体系来自 epm_model
     */
    public String getSourceEntity() {
        return sourceEntity;
    }

    public static DisModelTypeEnum getEnumByType(String type) {
        for (DisModelTypeEnum value : values()) {
            if (value.type.equals(type)) {
                return value;
            }
        }
        return null;
    }

    /**
     * False for null or any code other than "1".
     */
    public static boolean isCM(String type) {
        return CM.type.equals(type);
    }

    /**
     * 按数据集来源类型取体系类型；来源本身不定类型时（合并体系、模板等）按体系自身的类型。
     */
    public static DisModelTypeEnum getModelType(String dataSrcType, Long modelId) {
        // Source "3" gives EB, "2" gives RPT, and "4", "5" or "10" give METADATA; every other
        // code, including "1", "7", null or an unknown one, reaches the model lookup.
        DataSrcTypeEnum srcType = DataSrcTypeEnum.getByType(dataSrcType);
        if (srcType == DataSrcTypeEnum.EB_MODEL) {
            return EB;
        }
        if (srcType == DataSrcTypeEnum.RPT_MODEL) {
            return RPT;
        }
        if (srcType == DataSrcTypeEnum.ISC_METADATA || srcType == DataSrcTypeEnum.EPM_VOUCHER
                || srcType == DataSrcTypeEnum.INTEGRATED_DATA_SOURCE) {
            return METADATA;
        }
        // With a model id, one fidm_model row is read and a modeltype of "3" gives RPT; a missing
        // row, another type or a null id all give CM.
        if (modelId != null) {
            DynamicObject model = QueryServiceHelper.queryOne("fidm_model", "id,modeltype",
                    new QFilter[]{new QFilter("id", "=", modelId)});
            if (model != null && Objects.equals(model.getString("modeltype"), RPT.type)) {
                return RPT;
            }
        }
        return CM;
    }
}
