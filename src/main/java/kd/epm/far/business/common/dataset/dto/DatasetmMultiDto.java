/*
 * Marks a multi-value dataset; it adds no members and inherits everything from DatasetDto.
 */
package kd.epm.far.business.common.dataset.dto;

/**
 * 多值数据集（取数行在 fidm_dataset_multivalue）
 */
public class DatasetmMultiDto extends DatasetDto {
    private static final long serialVersionUID = 1L;
}
