/*
 * Opens the member multi-select dialog of a consolidation model by passing the call to the
 * dimension F7 of a ModelStrategyEx built for the CM model type.
 */
package kd.epm.far.business.bcm.f7;

import java.util.List;
import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.far.business.common.enums.DisModelTypeEnum;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.model.dto.DimensionInfo;

/**
 * 合并模型成员的选择界面
 */
public class BCMF7Helper {

    /**
     * 打开合并模型（bcm_model id）某维度的成员多选界面，已选成员（number、range）带入
     */
    public static void openMutilF7(AbstractFormPlugin plugin, Long modelId, DimensionInfo dim, List<Map<String, String>> members,
                                   CloseCallBack closeCallBack, boolean isShowRange, boolean onlyLeaf) {
        // A new ModelStrategyEx is built on every call, and closeCallBack and isShowRange are
        // passed on as given.
        new ModelStrategyEx(modelId, DisModelTypeEnum.CM.getType()).getDimensionF7()
                .openMutilF7Ex(plugin, dim, members, closeCallBack, isShowRange);
    }
}
