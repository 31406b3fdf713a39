package kd.epm.far.business.common.dataset.util;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.epm.far.business.common.dataset.dto.DatasetDto;
import kd.epm.far.business.common.enums.DataSrcTypeEnum;

/**
 * 数据集的通用方法
 */
public class DatasetUtil {

    /**
     * 来源是否为元数据类（集成元数据、合并集成元数据、凭证、集成数据源），这类来源没有维度表达式
     */
    public static Boolean isMetadtaSrcType(DatasetDto dataSetDto) {
        DataSrcTypeEnum type = DataSrcTypeEnum.getByType(dataSetDto.getDataSrcType());
        return type == DataSrcTypeEnum.ISC_METADATA || type == DataSrcTypeEnum.BCM_ISC_METADATA
                || type == DataSrcTypeEnum.EPM_VOUCHER || type == DataSrcTypeEnum.INTEGRATED_DATA_SOURCE;
    }

    /**
     * 实体的元数据（实体不存在时由平台抛出异常）
     */
    public static MainEntityType getEntityType(String entityNumber) {
        return EntityMetadataCache.getDataEntityType(entityNumber);
    }
}
