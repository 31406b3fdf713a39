/*
 * Serializable carrier for a dataset's full settings: header fields, data source and model ids,
 * expression parts, retrieval data, voucher and template links, variables and flags. FarDataSet
 * and PreviewDataSet fill in the expression fields and pass the object to DatasetUtil.getResult.
 * Most members are plain accessors. Three helpers add logic: buildDetails renders the DS(...)
 * formula text from the expression slots, value falls back to FMONEY, and getDefValueByName
 * supplies the "3" default.
 */
package kd.epm.far.business.common.dataset.dto;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

/**
 * 数据集（fidm_dataset 及其取数行 fidm_dataset_single）的完整设置
 */
public class DatasetDto implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    /**
     * Typed Object, separate from nameStr. This class never converts between the two.
     */
    private Object name;
    private String nameStr;
    /**
     * buildDetails() reads this field to choose between the three-slot and five-slot formats.
     */
    private String type;
    private String style;
    private String scope;
    private Long categoryId;
    private Long chapterId;
    private Long componentId;
    /**
     * The query code passes this with chapterId to variable replacement.
     */
    private Long discmodelId;
    private Long permClassId;
    private String dataSrcType;
    /**
     * FarDataSet uses this id to load the model's dimensions and to find the model number for
     * descendant lookup.
     */
    private Long dataSrcId;
    private String dataSrcNumber;
    private Long extendsModelId;
    private String extendsModelNumber;
    private String ebDataset;
    /**
     * Both query classes overwrite this and tempExpression with the same resolved expression just
     * before running the query.
     */
    private String expression;
    private String tempExpression;
    /**
     * May be blank. getValue returns it raw, while value() applies the FMONEY fallback.
     */
    private String value;
    private String defValue;
    private String groupBy;
    private String orderBy;
    /**
     * Boxed, so an unset limit is null and is written as an empty slot in the details.
     */
    private Integer top;
    private String asc;
    private String dimNum;
    private String memberNum;
    private String details;
    private String data;
    private Long metadataId;
    private String metadataType;
    private Long templateId;
    private String area;
    private Long voucherId;
    private String voucherNumber;
    private String voucherType;
    private String eventParams;
    private Map<String, String> varMap;
    private Set<String> varNums;
    private DatasetEntityVo manageVo;
    private String excludeDynaData;
    private String excludeNullData;
    private boolean cm;
    /**
     * The only flag that defaults to true. The other booleans start false.
     */
    private boolean save = true;
    private boolean hasSourceOrg;

    /**
     * 取数公式明细：类型 "1"（单值）为 DS("表达式","取值","默认值")，其他类型为
     * DS("表达式","取值","分组","排序","前N行")；空值写为空串
     */
    public String buildDetails(String datasetType) {
        // Arrays.asList accepts nulls, so empty slots still take their place. For example, type
        // "1" with expression "ENT.E1", value null and defValue "3" gives DS("ENT.E1","","3"). Any
        // other type with top 10 gives DS("e","v","g","o","10").
        List<Object> slots = "1".equals(datasetType)
                ? Arrays.asList(expression, value, defValue)
                : Arrays.asList(expression, value, groupBy, orderBy, top);
        StringJoiner joiner = new StringJoiner(",", "DS(", ")");
        for (Object slot : slots) {
            // Each slot goes between double quotes, with null written as an empty string and other
            // values written with toString.
            joiner.add("\"" + (slot == null ? "" : slot) + "\"");
        }
        return joiner.toString();
    }

    public String buildDetails() {
        // Uses this object's own type, so a null type falls to the five-slot format.
        return buildDetails(type);
    }

    /**
     * 取值：没有选时取金额（FMONEY）
     */
    public String value() {
        // Whitespace-only counts as empty, so "  " also gives "FMONEY".
        return value == null || value.trim().isEmpty() ? "FMONEY" : value;
    }

    /**
     * 取数公式明细中的默认值项：空时为缺省的 "3"
     */
    public static String getDefValueByName(String name) {
        // Static, so it does not depend on any instance. A non-blank name is trimmed, so " 2 "
        // gives "2".
        return name == null || name.trim().isEmpty() ? "3" : name.trim();
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public Object getName() {
        return name;
    }

    public void setName(Object name) {
        this.name = name;
    }

    public String getNameStr() {
        return nameStr;
    }

    public void setNameStr(String nameStr) {
        this.nameStr = nameStr;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getStyle() {
        return style;
    }

    public void setStyle(String style) {
        this.style = style;
    }

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    public Long getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(Long categoryId) {
        this.categoryId = categoryId;
    }

    public Long getChapterId() {
        return chapterId;
    }

    public void setChapterId(Long chapterId) {
        this.chapterId = chapterId;
    }

    public Long getComponentId() {
        return componentId;
    }

    public void setComponentId(Long componentId) {
        this.componentId = componentId;
    }

    public Long getDiscmodelId() {
        return discmodelId;
    }

    public void setDiscmodelId(Long discmodelId) {
        this.discmodelId = discmodelId;
    }

    public Long getPermClassId() {
        return permClassId;
    }

    public void setPermClassId(Long permClassId) {
        this.permClassId = permClassId;
    }

    public String getDataSrcType() {
        return dataSrcType;
    }

    public void setDataSrcType(String dataSrcType) {
        this.dataSrcType = dataSrcType;
    }

    public Long getDataSrcId() {
        return dataSrcId;
    }

    public void setDataSrcId(Long dataSrcId) {
        this.dataSrcId = dataSrcId;
    }

    public String getDataSrcNumber() {
        return dataSrcNumber;
    }

    public void setDataSrcNumber(String dataSrcNumber) {
        this.dataSrcNumber = dataSrcNumber;
    }

    public Long getExtendsModelId() {
        return extendsModelId;
    }

    public void setExtendsModelId(Long extendsModelId) {
        this.extendsModelId = extendsModelId;
    }

    public String getExtendsModelNumber() {
        return extendsModelNumber;
    }

    public void setExtendsModelNumber(String extendsModelNumber) {
        this.extendsModelNumber = extendsModelNumber;
    }

    public String getEbDataset() {
        return ebDataset;
    }

    public void setEbDataset(String ebDataset) {
        this.ebDataset = ebDataset;
    }

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public String getTempExpression() {
        return tempExpression;
    }

    public void setTempExpression(String tempExpression) {
        this.tempExpression = tempExpression;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getDefValue() {
        return defValue;
    }

    public void setDefValue(String defValue) {
        this.defValue = defValue;
    }

    public String getGroupBy() {
        return groupBy;
    }

    public void setGroupBy(String groupBy) {
        this.groupBy = groupBy;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    public Integer getTop() {
        return top;
    }

    public void setTop(Integer top) {
        this.top = top;
    }

    public String getAsc() {
        return asc;
    }

    public void setAsc(String asc) {
        this.asc = asc;
    }

    public String getDimNum() {
        return dimNum;
    }

    public void setDimNum(String dimNum) {
        this.dimNum = dimNum;
    }

    public String getMemberNum() {
        return memberNum;
    }

    public void setMemberNum(String memberNum) {
        this.memberNum = memberNum;
    }

    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public Long getMetadataId() {
        return metadataId;
    }

    public void setMetadataId(Long metadataId) {
        this.metadataId = metadataId;
    }

    public String getMetadataType() {
        return metadataType;
    }

    public void setMetadataType(String metadataType) {
        this.metadataType = metadataType;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public String getArea() {
        return area;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public Long getVoucherId() {
        return voucherId;
    }

    public void setVoucherId(Long voucherId) {
        this.voucherId = voucherId;
    }

    public String getVoucherNumber() {
        return voucherNumber;
    }

    public void setVoucherNumber(String voucherNumber) {
        this.voucherNumber = voucherNumber;
    }

    public String getVoucherType() {
        return voucherType;
    }

    public void setVoucherType(String voucherType) {
        this.voucherType = voucherType;
    }

    public String getEventParams() {
        return eventParams;
    }

    public void setEventParams(String eventParams) {
        this.eventParams = eventParams;
    }

    public Map<String, String> getVarMap() {
        return varMap;
    }

    public void setVarMap(Map<String, String> varMap) {
        this.varMap = varMap;
    }

    public Set<String> getVarNums() {
        return varNums;
    }

    public void setVarNums(Set<String> varNums) {
        this.varNums = varNums;
    }

    public DatasetEntityVo getManageVo() {
        return manageVo;
    }

    public void setManageVo(DatasetEntityVo manageVo) {
        this.manageVo = manageVo;
    }

    public String getExcludeDynaData() {
        return excludeDynaData;
    }

    public void setExcludeDynaData(String excludeDynaData) {
        this.excludeDynaData = excludeDynaData;
    }

    public String getExcludeNullData() {
        return excludeNullData;
    }

    public void setExcludeNullData(String excludeNullData) {
        this.excludeNullData = excludeNullData;
    }

    public boolean isCm() {
        return cm;
    }

    public void setCm(boolean cm) {
        this.cm = cm;
    }

    public boolean isSave() {
        return save;
    }

    public void setSave(boolean save) {
        this.save = save;
    }

    public boolean isHasSourceOrg() {
        return hasSourceOrg;
    }

    public void setHasSourceOrg(boolean hasSourceOrg) {
        this.hasSourceOrg = hasSourceOrg;
    }
}
