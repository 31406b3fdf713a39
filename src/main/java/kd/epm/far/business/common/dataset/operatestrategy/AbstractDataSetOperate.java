/*
 * Rebuilds a DatasetDto from storage, giving each concrete dataset operation a common loading
 * step. It reads the dataset header from fidm_dataset, then the matching fetch row from
 * fidm_dataset_single, whose data field is JSON that is unpacked into metadata, template, voucher
 * and source-organisation fields. It also offers helpers that read form values as text or long,
 * and that fill a drop-down from triples.
 */
package kd.epm.far.business.common.dataset.operatestrategy;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.far.business.common.dataset.dto.DatasetDataVo;
import kd.epm.far.business.common.dataset.dto.DatasetDto;
import kd.epm.far.common.common.Tuple;

/**
 * 读取已保存的数据集：表头 fidm_dataset 与取数行 fidm_dataset_single（data 为 DatasetDataVo 的 JSON）
 */
public abstract class AbstractDataSetOperate implements IDataSetOperate {

    @Override
    public DatasetDto buildDataSetDto(DatasetDto dto, OperationStatus status, Long datasetId, Boolean isCopy) {
        // A null or zero id means the dataset has not been saved, so the DTO is returned unchanged
        // and the stored tables are not queried.
        if (datasetId == null || datasetId == 0L) {
            return dto;
        }
        DynamicObject dataset = BusinessDataServiceHelper.loadSingle(datasetId, "fidm_dataset");
        // An id with no stored header also returns the DTO as given.
        if (dataset == null) {
            return dto;
        }
        // When copying, the id is cleared so the DTO carries no link to the stored record, while
        // all other values are copied across.
        dto.setId(Boolean.TRUE.equals(isCopy) ? null : dataset.getLong("id"));
        dto.setNumber(dataset.getString("number"));
        dto.setName(dataset.get("name"));
        dto.setNameStr(dataset.getString("name"));
        dto.setType(dataset.getString("type"));
        dto.setScope(dataset.getString("scope"));
        dto.setStyle(dataset.getString("currentstyle"));
        // Reference fields are stored as objects, so only their ids are taken; an empty reference
        // gives null.
        dto.setDiscmodelId(refId(dataset, "discmodel"));
        dto.setCategoryId(refId(dataset, "category"));
        // Selects only the columns fillRow reads; reading another column later means adding it to
        // this list.
        DynamicObject row = BusinessDataServiceHelper.loadSingle("fidm_dataset_single",
                "dataset,datasrctype,datasrcid,extendsmodelid,extendsmodelnumber,expression,value,defvalue,groupby,"
                        + "orderby,asc,top,dimnum,component,membernum,ebdataset,data",
                new QFilter("dataset", "=", datasetId).toArray());
        // With no fetch row, the DTO keeps only the header values.
        if (row != null) {
            fillRow(dto, row);
        }
        return dto;
    }

    protected void fillRow(DatasetDto dto, DynamicObject row) {
        dto.setDataSrcType(row.getString("datasrctype"));
        dto.setDataSrcId(row.getLong("datasrcid"));
        dto.setExtendsModelId(row.getLong("extendsmodelid"));
        dto.setExtendsModelNumber(row.getString("extendsmodelnumber"));
        dto.setComponentId(refId(row, "component"));
        dto.setEbDataset(row.getString("ebdataset"));
        dto.setExpression(row.getString("expression"));
        dto.setValue(row.getString("value"));
        dto.setDefValue(row.getString("defvalue"));
        dto.setGroupBy(row.getString("groupby"));
        dto.setOrderBy(row.getString("orderby"));
        // get is checked first, so a missing top stays null instead of being turned into a number.
        dto.setTop(row.get("top") == null ? null : row.getInt("top"));
        dto.setAsc(row.getString("asc"));
        dto.setDimNum(row.getString("dimnum"));
        dto.setMemberNum(row.getString("membernum"));
        String data = row.getString("data");
        // The raw JSON is stored before parsing, so the DTO holds it even when it is blank and no
        // parsing happens.
        dto.setData(data);
        if (data == null || data.trim().isEmpty()) {
            return;
        }
        // Malformed JSON makes fastjson throw here, halting the load; every section that is
        // missing simply leaves its DTO fields as they were.
        DatasetDataVo vo = JSON.parseObject(data, DatasetDataVo.class);
        if (vo.getMetadata() != null) {
            dto.setMetadataId(vo.getMetadata().getMetadataId());
            dto.setMetadataType(vo.getMetadata().getMetadataType());
        }
        if (vo.getTemplate() != null) {
            dto.setTemplateId(vo.getTemplate().getTemplateId());
            dto.setArea(vo.getTemplate().getArea());
        }
        if (vo.getDatasetVoucherVo() != null) {
            dto.setVoucherId(vo.getDatasetVoucherVo().getId());
            dto.setVoucherNumber(vo.getDatasetVoucherVo().getVoucherNumber());
            dto.setVoucherType(vo.getDatasetVoucherVo().getVoucherType());
        }
        // True only when the JSON contains a source-organisation section.
        dto.setHasSourceOrg(vo.getSourceEntityVo() != null);
    }

    /**
     * Returns the id of the referenced object under key, or null when the reference is empty.
     */
    private static Long refId(DynamicObject obj, String key) {
        DynamicObject ref = obj.getDynamicObject(key);
        return ref == null ? null : ref.getLong("id");
    }

    @Override
    public String getStringValue(String key, IDataModel model) {
        // Gives null for an empty value, and otherwise the value's toString text.
        Object value = model.getValue(key);
        return value == null ? null : value.toString();
    }

    @Override
    public long getLongValue(String key, IDataModel model) {
        // For a reference field this returns the referenced object's id, and for a number its long
        // value. Text is trimmed and parsed, so " 42 " gives 42. Null or blank text gives 0, and
        // text that is not a number throws NumberFormatException.
        Object value = model.getValue(key);
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        String text = value == null ? "" : value.toString().trim();
        return text.isEmpty() ? 0L : Long.parseLong(text);
    }

    @Override
    public void buildComboEditForTuple(IFormView view, List<Tuple<String, String, String>> data, String comboKey) {
        // The control must exist under comboKey; every call replaces the existing items.
        ComboEdit comboEdit = view.getControl(comboKey);
        List<ComboItem> items = new ArrayList<>(16);
        if (data != null) {
            for (Tuple<String, String, String> item : data) {
                // Each label joins p1 and p2 with a space, and p3 becomes the stored value; for
                // example ("E01", "Head office", "100") shows "E01 Head office" and stores "100".
                items.add(new ComboItem(new LocaleString(item.p1 + " " + item.p2), item.p3));
            }
        }
        // Null data still sets an empty list, which clears the drop-down.
        comboEdit.setComboItems(items);
    }
}
