/*
 * Parameter object for checking a dataset expression. Each setter returns this, so calls chain,
 * for example new DatasetCheckExpParam().setExpression(e).setModelId(id). The boxed ids stay null
 * when unset, and showTips defaults to false.
 */
package kd.epm.far.business.common.dataset.dto;

/**
 * 数据集表达式校验的参数
 */
public class DatasetCheckExpParam {

    private String expression;
    private Long modelId;
    private String dataSrcType;
    private Long dataSrcId;
    private boolean showTips;
    private String modelNumber;
    private Long chapterId;

    public String getExpression() {
        return expression;
    }

    public DatasetCheckExpParam setExpression(String expression) {
        this.expression = expression;
        return this;
    }

    public Long getModelId() {
        return modelId;
    }

    public DatasetCheckExpParam setModelId(Long modelId) {
        this.modelId = modelId;
        return this;
    }

    public String getDataSrcType() {
        return dataSrcType;
    }

    public DatasetCheckExpParam setDataSrcType(String dataSrcType) {
        this.dataSrcType = dataSrcType;
        return this;
    }

    public Long getDataSrcId() {
        return dataSrcId;
    }

    public DatasetCheckExpParam setDataSrcId(Long dataSrcId) {
        this.dataSrcId = dataSrcId;
        return this;
    }

    public boolean isShowTips() {
        return showTips;
    }

    public DatasetCheckExpParam setShowTips(boolean showTips) {
        this.showTips = showTips;
        return this;
    }

    public String getModelNumber() {
        return modelNumber;
    }

    public DatasetCheckExpParam setModelNumber(String modelNumber) {
        this.modelNumber = modelNumber;
        return this;
    }

    public Long getChapterId() {
        return chapterId;
    }

    public DatasetCheckExpParam setChapterId(Long chapterId) {
        this.chapterId = chapterId;
        return this;
    }
}
