/*
 * Loads dataset records through BusinessDataServiceHelper: header, fetch row, model, variables,
 * multi-value rows and bound variables. The overloads taking fromCache choose between
 * loadSingleFromCache and a direct load. The collection methods wrap the loaded array with
 * Arrays.asList, giving a fixed-size list that callers cannot add to or remove from.
 */
package kd.epm.far.business.common.dataset.util;

import java.util.Arrays;
import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 读取数据集的表头（fidm_dataset）、取数行（fidm_dataset_single）与体系（fidm_model）
 */
public class DatasetDataReader {

    /**
     * Loads by primary key without the cache; the two-argument overload delegates here when
     * fromCache is false.
     */
    public static DynamicObject getDataSet(Long datasetId) {
        return BusinessDataServiceHelper.loadSingle(datasetId, "fidm_dataset");
    }

    /**
     * 数据集的取数行（含管理的联接、计算列分录）；没有时为 null
     */
    public static DynamicObject getSingleDS(Long datasetId) {
        // Finds the fetch row by its dataset field, not by its own id.
        return BusinessDataServiceHelper.loadSingle("fidm_dataset_single",
                new QFilter[]{new QFilter("dataset", "=", datasetId)});
    }

    /**
     * fromCache true reads through loadSingleFromCache; false reuses the one-argument loader, so
     * both paths load the same entity.
     */
    public static DynamicObject getDataSet(Long datasetId, boolean fromCache) {
        return fromCache ? BusinessDataServiceHelper.loadSingleFromCache(datasetId, "fidm_dataset") : getDataSet(datasetId);
    }

    public static DynamicObject getSingleDS(Long datasetId, boolean fromCache) {
        return fromCache ? BusinessDataServiceHelper.loadSingleFromCache("fidm_dataset_single",
                new QFilter[]{new QFilter("dataset", "=", datasetId)}) : getSingleDS(datasetId);
    }

    /**
     * 体系的变量（fidm_disc_variable）
     */
    public static Collection<DynamicObject> getVariables(QFilter[] filters) {
        // Loads every field ("*") of rows matching all filters at once.
        return Arrays.asList(BusinessDataServiceHelper.load("fidm_disc_variable", "*", filters));
    }

    public static DynamicObject getModel(Long modelId) {
        return BusinessDataServiceHelper.loadSingle(modelId, "fidm_model");
    }

    /**
     * 多值数据集的值行（fidm_dataset_multivalue）
     */
    public static Collection<DynamicObject> getMultiDataSetValues(QFilter[] filters) {
        return Arrays.asList(BusinessDataServiceHelper.load("fidm_dataset_multivalue", "*", filters));
    }

    /**
     * 多值数据集的一个值行；没有时为 null
     */
    public static DynamicObject getMultiDataSetValue(long id, boolean fromCache) {
        // Looks up a value row by its own id, unlike the dataset lookups above that filter on the
        // dataset field.
        return fromCache ? BusinessDataServiceHelper.loadSingleFromCache(id, "fidm_dataset_multivalue")
                : BusinessDataServiceHelper.loadSingle(id, "fidm_dataset_multivalue");
    }

    /**
     * 数据集绑定的变量行（fidm_dataset_variable）
     */
    public static Collection<DynamicObject> getDataSetVars(QFilter[] filters) {
        return Arrays.asList(BusinessDataServiceHelper.load("fidm_dataset_variable", "*", filters));
    }
}
