package kd.epm.far.business.common.dataset.operatestrategy;

/**
 * 向导式数据集（单值/多行数据集编辑界面）：直接按保存的设置读入
 */
public class GuideDataSetOperate extends AbstractDataSetOperate {
}
