/*
 * Static factories that build a ModelStrategyEx, either from a model id plus an application flag
 * or from a dataset's data source. Null input is rejected with KDBizException before any strategy
 * is constructed. The dataset variant asks DisModelTypeEnum which model type the source belongs to
 * and passes that type to the strategy constructor.
 */
package kd.epm.far.formplugin.faranalysis.pivot.dto;

import java.util.Objects;

import kd.bos.exception.KDBizException;
import kd.epm.far.business.common.dataset.dto.DatasetDto;
import kd.epm.far.business.common.enums.DisModelTypeEnum;
import kd.epm.far.business.common.model.ModelStrategyEx;

/**
 * 分析体系服务类
 */
public class PivotModelStrategyEx {


    /**
     * 根据model，创建不同的策略
     *
     * @param dmModelId
     * @return
     */
    public static ModelStrategyEx getPivotModelStrategyEx(Long dmModelId, boolean isFarApp) {
        checkAppStatus(isFarApp);
        // A true flag uses the single-argument constructor; false tags the strategy with the CM
        // model type.
        if (isFarApp){
            // 根据分析体系
            return new ModelStrategyEx(dmModelId);
        }else {
            // 根据管报集团
            return new ModelStrategyEx(dmModelId, DisModelTypeEnum.CM.getType());
        }
    }

    /**
     * 根据modeId_modelType，决定策略
     * @param dataSetDto
     * @return
     */
    public static ModelStrategyEx getPivotModelStrategyEx(DatasetDto dataSetDto) {
        if (Objects.isNull(dataSetDto)) {
            throw new KDBizException("dataSetDto is null");
        }

        // A data source id of 0 is rejected the same way as a missing one, so only non-zero ids
        // reach the type lookup.
        if (Objects.isNull(dataSetDto.getDataSrcId()) || dataSetDto.getDataSrcId() == 0){
            throw new KDBizException("dataSrcId is valida");
        }

        // 判断数据源属于哪个产品
        DisModelTypeEnum modelTypeEnum = DisModelTypeEnum.getModelType(dataSetDto.getDataSrcType(), dataSetDto.getDataSrcId());

        // The model type is resolved from both the source type and the source id, and the same id
        // is then passed to the strategy.
        return new ModelStrategyEx(dataSetDto.getDataSrcId(), modelTypeEnum.getType());
    }



    /**
     * Accepts any object and throws only when it is null; every non-null value passes.
     */
    public static void checkAppStatus(Object appType){
        if (Objects.isNull(appType)) {
            throw new KDBizException("AppType is null");
        }
    }

}
