/*
 * Reads a dataset that a calculation expression refers to and describes its result columns and
 * measure columns, and lists a model's enabled datasets. getDatasetDtoById first checks that the
 * dataset belongs to the model. It then builds a DatasetCalcInfo either from the stored column
 * definitions of metadata-type sources or from the dimensions named in the dataset expression plus
 * its value fields. getModelStrategyEx and isMetadata use the same source classification to decide
 * whether dimension members apply.
 */
package kd.epm.far.business.common.expression.calculate.ds;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.far.business.common.dataset.dto.ColumnTypeEnum;
import kd.epm.far.business.common.dataset.dto.DatasetDataVo;
import kd.epm.far.business.common.dataset.dto.DatasetPropertyVo;
import kd.epm.far.business.common.dataset.util.DatasetDataReader;
import kd.epm.far.business.common.dataset.util.DatasetExpressionHelper;
import kd.epm.far.business.common.enums.DataSrcTypeEnum;
import kd.epm.far.business.common.expression.dto.DataSetBaseVo;
import kd.epm.far.business.common.expression.dto.calc.DataSetCaclColumn;
import kd.epm.far.business.common.expression.dto.calc.DatasetCalcInfo;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.model.dto.DimensionInfo;
import kd.epm.far.business.common.util.ResultInfoEx;

/**
 * 表达式计算中引用的数据集
 */
public class ExpressionDSHelper {

    /**
     * 体系中数据集的计算信息：元数据类来源取取数设置中的列，其他来源取维度组合中的维度（列 id 为维度编码）
     * 及取值字段（度量列）
     */
    public static ResultInfoEx<DatasetCalcInfo> getDatasetDtoById(Long modelId, Long datasetId) {
        // Filtering on discmodel as well as id means a dataset from another model counts as
        // missing.
        DynamicObject dataset = QueryServiceHelper.queryOne("fidm_dataset", "id,number,name,type,chapterid",
                new QFilter[]{new QFilter("id", "=", datasetId), new QFilter("discmodel", "=", modelId)});
        // The second read happens only when the first found a row; a miss on either read leads to
        // the same failure result.
        DynamicObject single = dataset == null ? null : DatasetDataReader.getSingleDS(datasetId);
        if (single == null) {
            return ResultInfoEx.fail(ResManager.loadKDString("数据集不存在或已删除。", "ExpressionDSHelper_0", "epm-far-business"));
        }
        DatasetCalcInfo info = new DatasetCalcInfo();
        info.setId(datasetId);
        info.setNumber(dataset.getString("number"));
        info.setName(dataset.getString("name"));
        info.setType(dataset.getString("type"));
        info.setDiscModelId(modelId);
        info.setDataSrcType(single.getString("datasrctype"));
        info.setDataSrcId(single.getLong("datasrcid"));
        String data = single.getString("data");
        // Null or blank data leaves vo null.
        DatasetDataVo vo = data == null || data.trim().isEmpty() ? null : JSON.parseObject(data, DatasetDataVo.class);
        // A metadata source with no parsed columns does not return here and goes through the
        // dimension path below instead.
        if (isMetadata(info) && vo != null && vo.getColumns() != null) {
            for (DatasetPropertyVo column : vo.getColumns()) {
                info.getColumns().add(new DataSetCaclColumn(column.getNumber(), column.getName()));
                if (Objects.equals(ColumnTypeEnum.MEASURE.getCode(), column.getType())) {
                    // Measure columns go into moneySet as well as into columns, keyed by the
                    // column number.
                    info.getMoneySet().add(column.getNumber());
                }
            }
            return ResultInfoEx.success(info);
        }
        // Created once and reused for every short number in the loop below.
        ModelStrategyEx strategy = new ModelStrategyEx(modelId);
        for (String shortNumber : DatasetExpressionHelper.getExpressionDimList(single.getString("expression"), modelId,
                dataset.getLong("chapterid"))) {
            // A short number that matches no dimension adds nothing; each match adds the full
            // dimension number as the column id.
            for (DimensionInfo dim : strategy.getDim().getDimList()) {
                if (shortNumber.equals(dim.getShortNumber())) {
                    info.getColumns().add(new DataSetCaclColumn(dim.getNumber(), dim.getName()));
                }
            }
        }
        // value is a comma list of measure fields: "amt, qty,," yields columns "amt" and "qty"
        // after trimming, with empty pieces skipped, and these come after the dimension columns.
        String value = single.getString("value");
        if (value != null) {
            for (String measure : value.split(",")) {
                if (!measure.trim().isEmpty()) {
                    info.getColumns().add(new DataSetCaclColumn(measure.trim(), measure.trim()));
                    info.getMoneySet().add(measure.trim());
                }
            }
        }
        return ResultInfoEx.success(info);
    }

    /**
     * 来源为体系维度时取数体系的模型策略；元数据类来源没有维度成员，为 null
     */
    public static ModelStrategyEx getModelStrategyEx(DatasetCalcInfo info) {
        // Uses the disclosure model id stored on the info, not the data source id.
        if (info == null || isMetadata(info)) {
            return null;
        }
        return new ModelStrategyEx(info.getDiscModelId());
    }

    private static boolean isMetadata(DatasetCalcInfo info) {
        DataSrcTypeEnum type = DataSrcTypeEnum.getByType(info.getDataSrcType());
        // BCM_ISC_METADATA counts here as metadata, alongside the three source kinds that
        // DisModelTypeEnum.getModelType maps to METADATA.
        return type == DataSrcTypeEnum.ISC_METADATA || type == DataSrcTypeEnum.BCM_ISC_METADATA
                || type == DataSrcTypeEnum.EPM_VOUCHER || type == DataSrcTypeEnum.INTEGRATED_DATA_SOURCE;
    }

    /**
     * 体系中启用的数据集
     */
    public static List<DataSetBaseVo> getDatasets(Long modelId) {
        List<DataSetBaseVo> list = new ArrayList<>();
        // Only rows with status "1" are returned, ordered by number; a model with none gives an
        // empty list.
        for (DynamicObject row : QueryServiceHelper.query("fidm_dataset", "id,number,name,type",
                new QFilter[]{new QFilter("discmodel", "=", modelId), new QFilter("status", "=", "1")}, "number")) {
            DataSetBaseVo vo = new DataSetBaseVo();
            // The id is kept as a string.
            vo.setId(row.getString("id"));
            vo.setNumber(row.getString("number"));
            vo.setName(row.getString("name"));
            vo.setType(row.getString("type"));
            list.add(vo);
        }
        return list;
    }
}
