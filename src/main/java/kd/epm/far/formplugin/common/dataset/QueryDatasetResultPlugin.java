/*
 * Runs a dataset query built on the form and shows the result in a separate form. The query button
 * runs checkExist and beforeSave, shows the dataset panel and asks the Vue custom control for
 * cascader data. The control's answer comes back to customEvent. Integration-type datasets and the
 * ISC metadata and EPM voucher sources go to queryMetadataResult; every other source goes to
 * queryCustomResult. Both paths build a DatasetDto from the event JSON, evaluate it with
 * DatasetUtil, and send the serialized DTO, the result rows and the dataset type as custom params
 * to the form built by setFormShowParameter. An empty result instead clears the custom param and
 * shows a no-data tip.
 */
package kd.epm.far.formplugin.common.dataset;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.epm.far.business.common.dataset.dto.DatasetDto;
import kd.epm.far.business.common.dataset.dto.DatasetPropertyVo;
import kd.epm.far.business.common.dataset.util.DatasetServiceHelper;
import kd.epm.far.business.common.dataset.util.DatasetUtil;
import kd.epm.far.business.common.enums.DataSrcTypeEnum;
import kd.epm.far.business.common.enums.DisModelTypeEnum;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.model.dto.DimensionInfo;
import kd.epm.far.business.far.enums.DataSetTypeEnum;
import kd.epm.far.common.common.enums.DatasetModelTypeEnum;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.formplugin.common.util.DataSetDisplayUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * 查询数据集结果
 */
public class QueryDatasetResultPlugin extends AbstractDatasetDisplayPlugin {

    @Override
    public void itemClick(ItemClickEvent evt) {
        String opKey = evt.getItemKey();
        // Only querybutton is handled. Other item keys do not even reach super.itemClick.
        if ("querybutton".equals(opKey)) {
            super.itemClick(evt);
            checkExist();
            // Objects.equals(false, ...) stops only on an explicit false, so a null from
            // beforeSave lets the query go on.
            if (Objects.equals(false, beforeSave())) {
                return;
            }
            this.getView().setVisible(Boolean.TRUE, "datasettableflexpanelap");
            CustomControl custom = (CustomControl) this.getView().getControl("customcontrolap");
            // The control's answer is handled in customEvent under the EVENT_CASCADER_DATA_QUERY
            // name.
            DataSetDisplayUtil.sendToVue(PropsDataType.CASCADER_DATA_QUERY.toString(), custom);
        }
    }

    /**
     * Empty override, so this form has no click handling of its own.
     */
    @Override
    public void click(EventObject evt) {
    }

    /**
     * Empty override, so no extra work is done after data binding.
     */
    @Override
    public void afterBindData(EventObject e) {
    }

    @Override
    public void customEvent(CustomEventArgs evt) {
        String eventName = evt.getEventName();
        // An event without a name is logged and ignored.
        if (StringUtils.isEmpty(eventName)) {
            log.info("customEvent eventName is empty");
            return;
        }
        String eventArgs = evt.getEventArgs();
        if (CallBackType.EVENT_CASCADER_DATA_QUERY.toString().equals(eventName)) {
            // Integration-type datasets go straight to the metadata query. They skip both the
            // sourcefrom branch and queryMetaResultCheck.
            if (Objects.nonNull(this.getModel().getValue("typeselect"))) {
                String typeSelect = (String) this.getModel().getValue("typeselect");
                if (DatasetModelTypeEnum.INTEGRATION.getIndex().equals(typeSelect)) {
                    queryMetadataResult(eventArgs);
                    return;
                }
            }
            String sourceFrom = (String) this.getModel().getValue("sourcefrom");
            // Metadata and voucher sources must pass queryMetaResultCheck first. All other sources
            // take the custom path, which runs its own commonCheck.
            if (DataSrcTypeEnum.ISC_METADATA.getType().equals(sourceFrom) || DataSrcTypeEnum.EPM_VOUCHER.getType().equals(sourceFrom)) {
                if (queryMetaResultCheck()) {
                    queryMetadataResult(eventArgs);
                }
            } else {
                queryCustomResult(eventArgs);
            }
        }
    }

    private void queryMetadataResult(String eventArgs) {
        JSONObject jsonObject = JSON.parseObject(eventArgs);
        // The custom array holds one DatasetPropertyVo per selected column. An empty array skips
        // evaluation and ends in the no-data tip.
        List<DatasetPropertyVo> datas = JSON.parseObject(jsonObject.getString("custom"), new TypeReference<List<DatasetPropertyVo>>() {
        });
        if (datas.size() > 0) {
            DatasetDto datasetDto = this.createDataSetDao(eventArgs);
            // The condition check runs before getResult, so a failing condition stops the query
            // before evaluation.
            DatasetUtil.checkCondition(datasetDto);
            Object result = DatasetUtil.getResult(datasetDto);
            if (result != null) {
                List<Map<String, Object>> queryResult = new ArrayList<>(10);
                String datasetType = (String) this.getFormCustomParam("dataset_type");
                // A single-valued result becomes one row: a one-entry map keyed by the
                // singlevalselect value. With no selection the list stays empty and the no-data
                // tip is shown. Any other dataset type casts the result directly to a list of
                // rows.
                if (DataSetTypeEnum.SINGLE_VALUED.getType().equals(datasetType)) {
                    Map<String, Object> map = new HashMap<>(1);
                    String key = (String) getModel().getValue("singlevalselect");
                    if (Objects.nonNull(key)) {
                        map.put(key, result);
                        queryResult.add(map);
                    }
                } else {
                    queryResult = (List<Map<String, Object>>) result;
                }
                if (queryResult.size() > 0) {
                    FormShowParameter formShowParameter = this.setFormShowParameter();
                    try {
                        // Both payloads are byte-serialized. If that fails, the error is logged
                        // and an error notification shows instead of the result form.
                        formShowParameter.setCustomParam("datasetDto", toByteSerialized(datasetDto));
                        formShowParameter.setCustomParam("result", toByteSerialized(queryResult));
                        formShowParameter.setCustomParam("type", datasetType);
                        this.getView().showForm(formShowParameter);
                    } catch (Exception exception) {
                        log.error(exception);
                        this.getView().showErrorNotification(String.format(ResManager.loadKDString("查询出错，请联系管理员。", "DataSetPreviewPlugin_12", "epm-far-formplugin", new Object[0])));
                    }
                } else {
                    // Clearing the form's custom param keeps results from an earlier query from
                    // showing alongside the no-data tip.
                    this.setFormShowCustomParam("");
                    this.getView().showTipNotification(ResManager.loadKDString("无匹配查询数据。", "DataSetDisplayPlugin_14", "epm-far-formplugin", new Object[0]));
                }
            } else {
                this.setFormShowCustomParam("");
                this.getView().showTipNotification(ResManager.loadKDString("无匹配查询数据。", "DataSetDisplayPlugin_14", "epm-far-formplugin", new Object[0]));
            }
        } else {
            this.setFormShowCustomParam("");
            this.getView().showTipNotification(ResManager.loadKDString("无匹配查询数据。", "DataSetDisplayPlugin_14", "epm-far-formplugin", new Object[0]));
        }

    }

    private void queryCustomResult(String eventArgs) {
        // When commonCheck fails, the query simply returns here.
        if (!commonCheck()) {
            return;
        }
        JSONObject jsonObject = JSON.parseObject(eventArgs);
        List<Map<String, String>> sm = JSON.parseObject(jsonObject.getString("dim"), new TypeReference<List<Map<String, String>>>() {
        });
        // SourceEntity rows are dropped from sources, so that dimension is not checked for
        // emptiness, given a default or built into the expression. The filtered list shares the
        // same map objects as sm, so numbers set by buildDefaultMember also show up in sm when it
        // is written back under dim.
        List<Map<String, String>> sources = sm.stream().filter(v -> !"SourceEntity".equals(v.get("dimNumber"))).collect(Collectors.toList());
        // 多行数据集模糊查询时提示：未选择维度成员的维度默认填入$All，最多返回100行数据
        Boolean limitCount = jsonObject.getBoolean("limitCount");
        String datasetType = (String) this.getFormCustomParam("dataset_type");
        // The tip appears only for a fuzzy query (limitCount true) on a multi-row dataset with no
        // extended model selected. It is informational and does not stop the query.
        if (Objects.nonNull(limitCount) && limitCount && StringUtils.isBlank(this.getModel().getValue("extendmodelselect"))
                && DataSetTypeEnum.MULTIPLE_ROW.getType().equals(datasetType)) {
            this.getView().showTipNotification(ResManager.loadKDString("多行数据集进行模糊查询时，未选择维度成员的维度默认填入$All，且最多返回100行数据。", "DataSetDisplayPlugin_39", "epm-far-formplugin", new Object[0]));
        }

        boolean isTemplate = DataSetDisplayUtil.isCMTemplate(this.getModel());
        // Each source row's parentid is its dimension id. These ids are removed from the checked
        // tree nodes to find dimensions that were checked but left without members.
        this.checkDimEmpty(sources.stream().map(t -> t.get("parentid")).collect(Collectors.toSet()));

        this.buildDefaultMember(sources);

        // A blank expression means there is nothing to query, so the no-data tip is shown.
        String queryData = DataSetDisplayUtil.buidExpression(sources, isTemplate);
        jsonObject.put("dim", sm);
        if (StringUtils.isNotBlank(queryData)) {
            // Puts the built expression in textareafield before the result form is opened.
            this.getModel().setValue("textareafield", queryData);
            FormShowParameter formShowParameter = this.setFormShowParameter();
            this.showResult(formShowParameter, jsonObject.toJSONString());
        } else {
            this.setFormShowCustomParam("");
            this.getView().showTipNotification(ResManager.loadKDString("无匹配查询数据。", "DataSetDisplayPlugin_14", "epm-far-formplugin", new Object[0]));
        }
    }

    /**
     * Throws when no tree node is checked. It also throws when a checked node that is a dimension
     * of the selected model has no entry in dimKeys. Example: checked {A, B, C} minus dimKeys {A}
     * leaves B and C; if only B is a dimension, named X, the message asks the user to complete the
     * X filter.
     */
    private void checkDimEmpty(Set<String> dimKeys) {
        TreeView tree = this.getView().getControl("treeviewap");
        List<String> checkedNodeIds = tree.getTreeState().getCheckedNodeIds();
        if (CollectionUtils.isEmpty(checkedNodeIds)) {
            throw new KDBizException(ResManager.loadKDString("请构建正确表达式。", "DataSetDisplayPlugin_15", "epm-far-formplugin", new Object[0]));
        }
        String value = (String) this.getModel().getValue("sourcefrom");
        // modelselect holds the model id as a numeric string. It is parsed twice: once for the
        // model type and once for the strategy.
        DisModelTypeEnum modelType = DisModelTypeEnum.getModelType(value, Long.valueOf((String) this.getModel().getValue("modelselect")));

        ModelStrategyEx modelStrategyEx = new ModelStrategyEx(Long.valueOf((String) this.getModel().getValue("modelselect")), modelType.getType());
        Map<String, DimensionInfo> collect = modelStrategyEx.getDim().getDimList()
                .stream().collect(Collectors.toMap(t -> t.getId().toString(), Function.identity()));
        StringBuilder sb = new StringBuilder();
        checkedNodeIds.removeAll(dimKeys);
        if (CollectionUtils.isNotEmpty(checkedNodeIds)) {
            for (String checkedNodeId : checkedNodeIds) {
                // Checked nodes that are not dimensions of the model, such as member nodes, are
                // skipped.
                if (!collect.containsKey(checkedNodeId)) {
                    continue;
                }
                sb.append(collect.get(checkedNodeId).getName()).append(" ");
            }
        }
        if (StringUtils.isNotBlank(sb.toString())) {
            // Missing dimension names are joined with spaces and trimmed into one message.
            throw new KDBizException(String.format(ResManager.loadKDString("请完善%s过滤条件。", "DataSetDisplayPlugin_20", "epm-far-formplugin", new Object[0]), sb.toString().trim()));
        }

    }

    /**
     * Only rows whose needReset is "1" get a number. The number is looked up from the model id,
     * the dimdefaultvalue field, and the row's shortNumber, entity and parentid. The maps are
     * updated in place, so the caller's lists see the change.
     */
    private void buildDefaultMember(List<Map<String, String>> members) {
        String dimdefaultvalue = (String) getModel().getValue("dimdefaultvalue");
        for (Map<String, String> member : members) {
            String needReset = member.get("needReset");
            if (Objects.nonNull(needReset) && Objects.equals("1", needReset)) {
                String number = DatasetServiceHelper.getDefaultMemberNumber(LongUtil.toLong(getModel().getValue("modelselect")), dimdefaultvalue, member.get("shortNumber"), member.get("entity"), LongUtil.toLong(member.get("parentid")));
                member.put("number", number);
            }
        }
    }

    private void showResult(FormShowParameter formShowParameter, String eventArgs) {
        // 构建成功数据集,显示检查结果
        DatasetDto datasetDto = this.createDataSetDao(eventArgs);
        // A blank temporary expression fails before anything is built or queried.
        if (StringUtils.isEmpty(datasetDto.getTempExpression())) {
            throw new KDBizException(ResManager.loadKDString("请构建正确表达式。", "DataSetDisplayPlugin_15", "epm-far-formplugin", new Object[0]));
        }
        List<Map<String, Object>> selectNodeList = ((TreeView) this.getView().getControl("treeviewap")).getTreeState().getSelectedNodes();
        // buildSE gets the event args and the tree's selected nodes. It runs before buildDetails,
        // so the details are built from the DTO as buildSE leaves it.
        SaveDatasetDisplayPlugin.buildSE(eventArgs, datasetDto, selectNodeList);

        DatasetUtil.buildDetails(datasetDto);
        // The DTO's details are shown in detailfield.
        this.getModel().setValue("detailfield", datasetDto.getDetails());

        String dataSetType = (String) this.getView().getFormShowParameter().getCustomParam("dataset_type");

        // 1. getResult
        DatasetUtil.checkCondition(datasetDto);
        // After the condition check, the temporary expression is copied into expression, before
        // getResult is called.
        datasetDto.setExpression(datasetDto.getTempExpression());
        try {
            Object result = DatasetUtil.getResult(datasetDto);
            formShowParameter.setCustomParam("type", dataSetType);
            // A single-valued result is wrapped as one row {FMONEY: result}; a multi-row result is
            // passed on unchanged. Any other type sets only the type param.
            if (DataSetTypeEnum.SINGLE_VALUED.getType().equals(dataSetType)) {
                // 单值型
                Map<String, Object> element = Maps.newHashMapWithExpectedSize(1);
                element.put("FMONEY", result);
                List<Map<String, Object>> dataList = Lists.newArrayListWithExpectedSize(1);
                dataList.add(element);
                formShowParameter.setCustomParam("datasetDto", toByteSerialized(datasetDto));
                formShowParameter.setCustomParam("result", toByteSerialized(dataList));
            } else if (DataSetTypeEnum.MULTIPLE_ROW.getType().equals(dataSetType)) {
                //多行数据集
                formShowParameter.setCustomParam("datasetDto", toByteSerialized(datasetDto));
                formShowParameter.setCustomParam("result", toByteSerialized(result));
            }
        } catch (Exception exception) {
            // A failure in evaluation or serialization only shows a tip. The form below still
            // opens with whatever params were set before the failure.
            this.getView().showTipNotification(exception.getMessage());
            LOGGER.error(exception);
        }
        this.getView().showForm(formShowParameter);
    }
}
