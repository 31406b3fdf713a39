/*
 * Shows a read-only grid of report slices: modules of type "10" that have a catalog in the source
 * model. Each row also shows the report template and selected area of the component that the
 * module's properties point to. initEntryRows rebuilds the grid when the form is created, when
 * btn_refresh is clicked, and on any property change. Each rebuild clears entryentity before
 * adding rows, so repeated loads do not pile up rows. A null source model, or one whose entity
 * type is fidm_model, returns early and leaves the grid as it was.
 */
package kd.epm.far.formplugin.disclosure.module;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.far.business.fidm.base.DisclosureJsonHelper;
import kd.epm.far.business.fidm.module.DisclosureOldModuleHelper;
import kd.epm.far.common.common.log.BcmLogFactory;
import kd.epm.far.common.common.log.WatchLogger;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseDMFormPlugin;

public class SectionListPlugin extends AbstractBaseDMFormPlugin  {

    private static WatchLogger logger = BcmLogFactory.getWatchLogInstance(SectionListPlugin.class) ;

    private static final String DMMODEL = "dmmodel";


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Routes the toolbar's item clicks to itemClick for refresh and close.
        addItemClickListeners("toolbarap");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // Rows are built from the source model before the dmmodel field is set.
        initEntryRows(getOriginSourceModel());

        //设置模型ID
        this.setValue(DMMODEL, getDMModelId());
    }

    private void initEntryRows(DynamicObject dmModel) {
        if (dmModel == null) {
            return;
        }

        //fidm_model 类型的模型不加载
        if (dmModel.getDynamicObjectType().getName().equalsIgnoreCase("fidm_model")) {
            return;
        }

        Long dmModelId = dmModel.getLong("id");
        TableValueSetter ts = null;
        //查询当前体系下类型为10且已挂目录的模块数据
        DynamicObjectCollection modules = QueryServiceHelper.query("fidm_modulerepository",
            "id,number,name,type,catalog.id,catalog.name,permclass,permclass.id,description,creator,creator.name,createtime,properties",
            new QFilter[] { new QFilter("model", "=", dmModelId), new QFilter("type", "=", "10"), new QFilter("catalog", "!=", 0L)});
        // With no modules the tip is shown and ts stays null, so the grid below is only emptied.
        if (modules.size() > 0) {
            // Each module's component id is saved in this map as the stream runs, so the row loop
            // can look it up without reading the properties again.
            Map<Long, Long> moduleComponentMap = new HashMap<Long, Long>(2);
            List<Long> templateIds = modules.stream().map(m -> {
                Long componentId = getComponentId(dmModelId, m);
                moduleComponentMap.put(m.getLong("id"), componentId);
                return componentId;
            }).collect(Collectors.toList());

            // Drops one 0L id, which getComponentId gives when the properties name no component,
            // before the component load.
            templateIds.remove(0L);
            DynamicObject[] components = BusinessDataServiceHelper.load(templateIds.toArray(), EntityMetadataCache.getDataEntityType("bcm_component_info"));
            ts = new TableValueSetter();
            // index is the row number in the TableValueSetter and advances once per module, so row
            // n matches the nth module.
            int index = 0;
            for (DynamicObject module : modules) {
                ts.set("modulenumber", module.getString("number"), index);
                ts.set("modulename", module.getString("name"), index);
                ts.set("modulecatename", module.getString("catalog.name"), index);
                ts.set("description", module.getString("description"), index);//说明
                ts.set("creator", module.getString("creator.name"), index);//创建人
                ts.set("createtime", module.getDate("createtime"), index);//创建时间

                // Modules whose component id is null or not above zero get no template columns and
                // keep their own description. A missing component, or a found one with an empty
                // template.id, replaces the description with the "template deleted" message.
                Long componentId = moduleComponentMap.get(module.getLong("id"));
                if (componentId != null && componentId > 0) {
                    // The boxed componentId is unboxed for the == test, so ids are compared by
                    // value.
                    DynamicObject find = Arrays.stream(components).filter(m -> m.getLong("id") == componentId).findAny().orElse(null);
                    if (find != null) {
                        ts.set("templatenumber", find.getString("template.number"), index);
                        ts.set("templatename", find.getString("template.name"), index);
                        ts.set("selectedarea", find.getString("selectedarea"), index);
                        if (StringUtils.isEmpty(find.getString("template.id"))) {
                            ts.set("description", ResManager.loadKDString("该组件关联的报表模板已被删除。", "SectionListPlugin_1", "epm-far-formplugin", new Object[0]), index);
                        }
                    } else {
                        ts.set("description", ResManager.loadKDString("该组件关联的报表模板已被删除。", "SectionListPlugin_1", "epm-far-formplugin", new Object[0]), index);
                    }
                }

                index++;
            }
        } else {
            getView().showTipNotification(ResManager.loadKDString("当前体系无报表切片数据。", "SectionListPlugin_0", "epm-far-formplugin", new Object[0]));
        }

        // Existing rows are deleted before the new batch is created, and the data-changed flag is
        // cleared so the rebuild is not counted as a user edit.
        final AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        model.deleteEntryData("entryentity");
        if (ts != null) {
            model.batchCreateNewEntryRow("entryentity", ts);
        }
        model.setDataChanged(false);

        EntryGrid entryGrid = this.getView().getControl("entryentity");
        // Goes back to the first page, clears row state and disables the grid so it stays
        // read-only.
        entryGrid.setPageIndex(1);
        entryGrid.clearEntryState();
        this.getView().setEnable(false, new String[]{"entryentity"});

    }

    /**
     * Builds a map of the module's id, name, number, type and properties, all as strings.
     * converToNewVersion turns it into the new JSON form, and componentId is read from its
     * "specialMap" with "" as the default. A null module gives 0L.
     */
    private Long getComponentId(Long dmModelId, DynamicObject moduleDy) {
        Long componentId = 0L;

        if (moduleDy == null) {
            return componentId;
        }

        Map<String, Object> moduleMap = new HashMap<String, Object>(2);
        moduleMap.put("id", moduleDy.getString("id"));
        moduleMap.put("name", moduleDy.getString("name"));
        moduleMap.put("number", moduleDy.getString("number"));
        moduleMap.put("type", moduleDy.getString("type"));
        moduleMap.put("properties", moduleDy.getString("properties"));
        JSONObject moduleProperties = DisclosureOldModuleHelper.converToNewVersion(dmModelId, 0L, moduleMap);

        componentId = LongUtil.toLong(DisclosureJsonHelper.getValue(moduleProperties, "specialMap", "componentId", ""));
        return componentId;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        String key = evt.getItemKey();
        // Keys other than btn_refresh and btn_close are ignored.
        switch(key) {
            case "btn_refresh": {
                //获取原始模型，重新加载
                DynamicObject dmModel = getOriginSourceModel();
                initEntryRows(dmModel);
                break;
            }
            case "btn_close": {
                this.getView().close();
                break;
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        //重新加载
        DynamicObject dmModel = getOriginSourceModel();
        initEntryRows(dmModel);
    }

    @Override
    public String getModelSign() {
        return DMMODEL;
    }
}
