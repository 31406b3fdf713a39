/*
 * Serializable bean for a dataset's retrieval settings: columns, hidden columns, metadata,
 * voucher, template, source entity and a raw JSON parameter string. getSerializedParam parses that
 * string on each call.
 */
package kd.epm.far.business.common.dataset.dto;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;

/**
 * 数据集的取数设置（fidm_dataset_single.data 中的 JSON）：列、隐藏列、元数据、凭证、模板、来源组织及参数
 */
public class DatasetDataVo implements Serializable {
    private static final long serialVersionUID = 1L;

    private List<DatasetPropertyVo> columns;
    /**
     * A set, so each hidden column is listed at most once.
     */
    private Set<String> hideColumns;
    private DatasetMetadataVo metadata;
    private DatasetVoucherVo datasetVoucherVo;
    private DatasetTemplateVo template;
    private SourceEntityVo sourceEntityVo;
    /**
     * Kept as raw JSON text. Only getSerializedParam interprets it.
     */
    private String param;

    public List<DatasetPropertyVo> getColumns() {
        return columns;
    }

    public void setColumns(List<DatasetPropertyVo> columns) {
        this.columns = columns;
    }

    public Set<String> getHideColumns() {
        return hideColumns;
    }

    public void setHideColumns(Set<String> hideColumns) {
        this.hideColumns = hideColumns;
    }

    public DatasetMetadataVo getMetadata() {
        return metadata;
    }

    public void setMetadata(DatasetMetadataVo metadata) {
        this.metadata = metadata;
    }

    public DatasetVoucherVo getDatasetVoucherVo() {
        return datasetVoucherVo;
    }

    public void setDatasetVoucherVo(DatasetVoucherVo datasetVoucherVo) {
        this.datasetVoucherVo = datasetVoucherVo;
    }

    public DatasetTemplateVo getTemplate() {
        return template;
    }

    public void setTemplate(DatasetTemplateVo template) {
        this.template = template;
    }

    public SourceEntityVo getSourceEntityVo() {
        return sourceEntityVo;
    }

    public void setSourceEntityVo(SourceEntityVo sourceEntityVo) {
        this.sourceEntityVo = sourceEntityVo;
    }

    public String getParam() {
        return param;
    }

    public void setParam(String param) {
        this.param = param;
    }

    /**
     * 参数（JSON）解析后的值；参数为空时为 null，无法解析时抛出异常
     */
    @JSONField(serialize = false)
    public Object getSerializedParam() {
        // A null or blank parameter gives null instead of a parse attempt. The fastjson annotation
        // keeps this derived value out of fastjson output, so only the raw text is written.
        if (param == null || param.trim().isEmpty()) {
            return null;
        }
        // fastjson returns a JSONObject, a JSONArray or a scalar depending on the text, and
        // malformed text throws fastjson's parse exception.
        return JSON.parse(param);
    }
}
