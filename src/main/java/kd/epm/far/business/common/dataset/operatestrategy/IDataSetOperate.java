package kd.epm.far.business.common.dataset.operatestrategy;

import java.util.List;

import kd.bos.bill.OperationStatus;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.epm.far.business.common.dataset.dto.DatasetDto;
import kd.epm.far.common.common.Tuple;

/**
 * 数据集编辑界面的操作策略：读取已保存的数据集、取界面值、填充下拉项
 */
public interface IDataSetOperate {

    /**
     * 按数据集 id 把已保存的设置读入 dto；复制时清空 id
     */
    DatasetDto buildDataSetDto(DatasetDto dto, OperationStatus status, Long datasetId, Boolean isCopy);

    String getStringValue(String key, IDataModel model);

    /**
     * 字段值为 id（数字、数字串或基础资料）时的 long 值，空值为 0
     */
    long getLongValue(String key, IDataModel model);

    /**
     * 以 (编码, 名称, 值) 三元组填充下拉框：显示 "编码 名称"
     */
    void buildComboEditForTuple(IFormView view, List<Tuple<String, String, String>> data, String comboKey);
}
