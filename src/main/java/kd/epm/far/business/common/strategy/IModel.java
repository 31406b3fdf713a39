package kd.epm.far.business.common.strategy;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 来源系统的模型（合并、报表：bcm_model；预算：epm_model）
 */
public interface IModel {

    /**
     * 来源模型实体
     */
    String getModelEntity();

    /**
     * 按 id 取来源模型，不存在时为 null
     */
    DynamicObject getModel(Long modelId);

    /**
     * 维度（按维度编码）在来源系统中的默认成员编码
     */
    String getDimDefaultValue(String shortNumber);

    /**
     * 来源模型（按 id）中该维度的默认成员编码
     */
    String getDimDefaultValue(Long modelId, String shortNumber);

    /**
     * 当前用户可用的来源模型（id、number、name、shownumber）
     */
    List<DynamicObject> getUseModels();

    /**
     * 当前用户是否可用该来源模型
     */
    boolean isAdmin(Long modelId);

    /**
     * 来源模型中按编码找到的维度 id，没有时为 0
     */
    Long getDimId(long modelId, String dimNumber);

    /**
     * 来源模型的维度：简称 -> “编码;名称”；extendsKey 为拓展模型 id 时只含拓展模型的维度
     */
    java.util.Map<String, String> getDimensionNumber2nameMap(Long modelId, String extendsKey);
}
