/*
 * Serializable value object that carries a map of dimension parameters, a dataset description and
 * an edit flag, with no behaviour beyond its constructors, getters and setters.
 */
package kd.epm.far.formplugin.faranalysis.pivot.dto;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.epm.far.business.common.dataset.dto.DatasetDto;

public class DataFormula implements Serializable {


    private static final long serialVersionUID = -5216548850185692421L;

    /**
     * 维度编码,维度成员
     */
    private Map<String, List<Map<String, String>>> dimParams;
    /**
     * Dataset description paired with dimParams; it may be null, as both the no-argument
     * constructor and the setters allow.
     */
    private DatasetDto datasetDto;

    /**
     * 是否允许编辑。
     */
    private boolean allowEdit = false;

    /**
     * Both references start as null and allowEdit stays false until a setter fills them.
     */
    public DataFormula() {
        this.dimParams = null;
        this.datasetDto = null;
    }

    /**
     * allowEdit keeps its field default of false; use the three-argument constructor to set it.
     */
    public DataFormula(Map<String, List<Map<String, String>>> dimParams, DatasetDto datasetDto){
        this.dimParams = dimParams;
        this.datasetDto = datasetDto;
    }

    public DataFormula(Map<String, List<Map<String, String>>> dimParams, DatasetDto datasetDto, boolean allowEdit){
        this.dimParams = dimParams;
        this.datasetDto = datasetDto;
        this.allowEdit = allowEdit;
    }

    public Map<String, List<Map<String, String>>> getDimParams() {
        return dimParams;
    }

    public void setDimParams(Map<String, List<Map<String, String>>> dimParams) {
        this.dimParams = dimParams;
    }

    public DatasetDto getDatasetDto() {
        return datasetDto;
    }

    public void setDatasetDto(DatasetDto datasetDto) {
        this.datasetDto = datasetDto;
    }

    public boolean isAllowEdit() {
        return allowEdit;
    }

    public void setAllowEdit(boolean allowEdit) {
        this.allowEdit = allowEdit;
    }
}
