/*
 * Carries a dataset's data-management settings as three separate lists: joins, calculated columns
 * and renames. Nothing here creates the lists, so any list that was never set reads as null.
 * Callers must create the lists and null-check them before iterating.
 */
package kd.epm.far.business.common.dataset.dto;

import java.io.Serializable;
import java.util.List;

/**
 * 数据集管理的设置：联接、计算列和重命名
 */
public class DatasetEntityVo implements Serializable {
    private static final long serialVersionUID = 1L;

    private List<DatasetJoinVo> joinVos;
    private List<DatasetCalculateVo> calculateVos;
    private List<DatasetRenameVo> renameVos;

    public List<DatasetJoinVo> getJoinVos() {
        return joinVos;
    }

    public void setJoinVos(List<DatasetJoinVo> joinVos) {
        this.joinVos = joinVos;
    }

    public List<DatasetCalculateVo> getCalculateVos() {
        return calculateVos;
    }

    public void setCalculateVos(List<DatasetCalculateVo> calculateVos) {
        this.calculateVos = calculateVos;
    }

    public List<DatasetRenameVo> getRenameVos() {
        return renameVos;
    }

    public void setRenameVos(List<DatasetRenameVo> renameVos) {
        this.renameVos = renameVos;
    }
}
