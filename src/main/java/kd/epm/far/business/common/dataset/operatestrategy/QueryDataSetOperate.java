/*
 * Reads a saved dataset the way the base strategy does, then copies the stored expression into
 * tempExpression, which the query screen parses for its dimensions.
 */
package kd.epm.far.business.common.dataset.operatestrategy;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.far.business.common.dataset.dto.DatasetDto;

/**
 * 查询式数据集（取数界面）：界面按 tempExpression 解析维度，读入时与保存的表达式相同
 */
public class QueryDataSetOperate extends AbstractDataSetOperate {

    @Override
    protected void fillRow(DatasetDto dto, DynamicObject row) {
        super.fillRow(dto, row);
        dto.setTempExpression(dto.getExpression());
    }
}
