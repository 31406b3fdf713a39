/*
 * Builds a set of per-dimension member pickers on a dynamic form and keeps their selections as one
 * JSON list in the form's page cache. createDimensionPage lays out one text field (multi-select)
 * or one basedata field (single-select) per dimension and caches the dimension list. Every later
 * method rereads that list from the cache, changes its copy and writes it back when it needs the
 * change kept. showMultiF7 must run before setMemberNum, because it caches the dimension number
 * that setMemberNum uses to place the picker's result into the right field and cache entry.
 */
package kd.epm.far.formplugin.common.f7;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.epm.far.business.common.control.Area;
import kd.epm.far.business.common.control.BaseEditElement;
import kd.epm.far.business.common.control.Element;
import kd.epm.far.business.common.control.Page;
import kd.epm.far.business.common.control.TextEditElement;
import kd.epm.far.business.common.f7.base.IF7Operator;
import kd.epm.far.business.common.f7.base.MutilF7DimsionUtils;
import kd.epm.far.business.common.f7.dto.MutilF7DimsionInfo;
import kd.epm.far.business.common.f7.dto.MutilF7MemberInfo;
import kd.epm.far.business.common.f7.dto.MutilF7MemberResult;
import kd.epm.far.business.common.helper.ElementHelper;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.model.dto.DimMemberInfo;
import kd.epm.far.business.common.model.dto.DimMemberRange;
import kd.epm.far.business.common.model.dto.ModelInfo;
import kd.epm.far.business.fidm.util.TypeUtils;
import kd.epm.far.formplugin.common.dynamic.DynamicPage;

/**
 * 多选F7 帮助类 主要是兼容报表和操作列表的一些处理
 */
public class MutipleMemberF7Helper {
    /**
     * Page-cache key for the JSON list of dimension infos; every read and write of that list in
     * this class goes through this key.
     */
    public static final String KEY_MUTILF7DIMSIONINFO_DATA="key_mutilf7dimsioninfo_data";
    /**
     * Page-cache key for the number of the dimension whose multi-select picker is open; written by
     * showMultiF7 and read back by setMemberNum.
     */
    public static final String KEY_MUTILF7SEELCT_DIMNUMBER="key_mutilf7seelct_dimnumber";
    /**
     * Action id of the close callback registered by showMultiF7, which the plugin's close handling
     * can match before passing the returned data on.
     */
    public static final String SELECT_MEMBER_CLOSE="select_member_close";
    /**
     * Joins member names into a multi-select text field and splits the text back apart, so a name
     * that itself contains a comma is read back as two separate names.
     */
    public static final String MUTIL_SPLIT_CHAR = ",";

    /**
     * Layout mode for createDimensionPage: General styles each element by its position, ReportList
     * applies list styles instead.
     */
    public static enum PageEnum {
        General(0), ReportList(1);

        public int type = 0;
        private PageEnum(int type) {
            this.type = type;
        }

        public int getType() {
            return this.type;
        }
    }

    /**
     * 创建元素
     * @param iPage 动态元素
     * @param contorlId 区域标识
     * @param dimsionInfos 维度信息
     * @param pageEnum 类型
     */
    public static void createDimensionPage(AbstractFormPlugin plugin, DynamicPage iPage, String contorlId, List<MutilF7DimsionInfo> dimsionInfos,
                                           PageEnum pageEnum) {
        Area area = new Area(contorlId);
        Page page = new Page();
        // Starts at 1 and advances once per dimension, so the n-th dimension in the list gets
        // position n in the General layout.
        int index = 1;
        for(MutilF7DimsionInfo dimsionInfo: dimsionInfos) {
            String dimName = dimsionInfo.getDimensionInfo().getName();
            String entityName = dimsionInfo.getDimensionInfo().getEntityName();
            // A multi-select dimension gets a plain text element that will hold the joined range
            // names; a single-select one gets a basedata element bound to the dimension's entity.
            if(dimsionInfo.isMutil()) {
                TextEditElement baseEdit = new TextEditElement(dimName, dimsionInfo.getF7Sgin(), entityName);
                if(pageEnum== PageEnum.General){
                    ElementHelper.buildF7StyleForGenrate(baseEdit, index);
                }else {
                    ElementHelper.buildF7StyleListForMutil(baseEdit);
                }
                area.addElement(baseEdit);
            }else {
                BaseEditElement baseEdit =  new BaseEditElement(dimName, dimsionInfo.getF7Sgin(), entityName);
                if(pageEnum== PageEnum.General){
                    ElementHelper.buildF7StyleForGenrate(baseEdit, index);
                }else {
                    ElementHelper.buildF7StyleList(baseEdit);
                }
                area.addElement(baseEdit);
            }
            index++;
        }
        page.addArea(area);
        // The page is attached to the view before it is rendered, and the dimension list is cached
        // last so later lookups by F7 sign can find these elements.
        iPage.setPage(plugin.getView(), page);
        page.updatePage(plugin.getView());
        plugin.getPageCache().put(KEY_MUTILF7DIMSIONINFO_DATA, JSON.toJSONString(dimsionInfos));
    }


    /**
     * 保存多选F7信息
     * @param dimsionInfos 维度信息
     */
    public static void saveMutilF7DimsionInfos(AbstractFormPlugin plugin,List<MutilF7DimsionInfo> dimsionInfos) {
        // A null list is stored as an empty JSON array, so getMutilF7DimsionInfos then parses an
        // empty list.
        if(dimsionInfos==null) {
            dimsionInfos = new ArrayList<>(100);
        }
        plugin.getPageCache().put(KEY_MUTILF7DIMSIONINFO_DATA, JSON.toJSONString(dimsionInfos));
    }

    /**
     * 获取多选F7的维度
     */
    public static List<MutilF7DimsionInfo> getMutilF7DimsionInfos(AbstractFormPlugin plugin) {
        // Returns a fresh empty list when nothing is cached, otherwise a newly parsed list;
        // changes to the result are kept only if passed to saveMutilF7DimsionInfos.
        List<MutilF7DimsionInfo> dimsionInfos = new ArrayList<>(100);
        String dataStr = plugin.getPageCache().get(KEY_MUTILF7DIMSIONINFO_DATA);
        if(StringUtils.isEmpty(dataStr)) {
            return dimsionInfos;
        }
        dimsionInfos = JSON.parseArray(dataStr, MutilF7DimsionInfo.class);
        return dimsionInfos;
    }

    /**
     * 监听绘制控制器
     * @param view 视图
     * @param beforeF7SelectListener F7选择前监听
     * @param plugin 插件
     * @param dataModel 数据模型
     * @param page 多选F7
     * @param e 绘制事件
     * @param dmModelId 模型ID
     */
    public static void onGetControl(AbstractFormPlugin plugin,IFormView view,BeforeF7SelectListener beforeF7SelectListener, IDataModel dataModel, DynamicPage page, OnGetControlArgs e, Long dmModelId) {
        // No control is supplied until a page is set on the view, and only keys that match both an
        // element of that page and a cached dimension are handled.
        if(page.getPage(view)==null) {
            return;
        }
        Element c = page.getPage(view).findElementBySign(e.getKey());
        if (c != null) {
            String f7sign = e.getKey();
            MutilF7DimsionInfo find = findMultiDimInfoByF7Sign(plugin,f7sign);
            if(find==null) {
                return;
            }
            // A multi-select field becomes a text edit whose clicks go to the plugin; a
            // single-select field gets a single-member basedata F7 built for the model with the
            // given select listener.
            if(find.isMutil()) {
                TextEdit edit = new TextEdit();
                edit.setKey(e.getKey());
                edit.setModel(dataModel);
                edit.setView(view);
                edit.addClickListener(plugin);
                e.setControl(edit);
            }else {
                BasedataEdit f7 = new ModelStrategyEx(dmModelId).getDimensionF7().createSingleMemberF7(view, beforeF7SelectListener, find.getDimensionInfo(), f7sign, null, false,"");
                e.setControl(f7);
            }

        }
    }

    /**
     *创建成员选择前事件
     * @param beforeF7SelectEvent 前事件
     * @param newFilters 私有过滤
     * @param dmModelId 模型ID
     */
    public static void createBeforeF7Select(AbstractFormPlugin plugin,BeforeF7SelectEvent beforeF7SelectEvent, Long dmModelId, List<QFilter> newFilters) {
        // Restricts the picker to members of this model and of the dimension cached under the
        // source control's key; when no dimension matches, dimId stays 0 and that value goes into
        // the filter.
        ModelInfo modelInfo = new ModelStrategyEx(dmModelId).getModel().getModelInfo();
        // The event source must be a BasedataEdit; it is cast here and again below to set the
        // custom filter.
        String f7Sign = ((BasedataEdit) beforeF7SelectEvent.getSource()).getKey();
        MutilF7DimsionInfo find = findMultiDimInfoByF7Sign(plugin, f7Sign);
        Long dimId = 0L;
        if (find!= null) {
            dimId = find.getDimensionInfo().getId();
        }
        QFilter qFilter = new QFilter("model", "=", modelInfo.getModelId());
        qFilter.and("dimension", "=", dimId);
        ((IF7Operator)beforeF7SelectEvent.getSource()).setCustomFilter(qFilter);
        // The model and dimension filter comes first, and any extra filters are appended after it;
        // a null or empty newFilters adds nothing.
        List<QFilter> filterList = new ArrayList<>(1);
        filterList.add(qFilter);
        if(newFilters!=null&&newFilters.size()>0) {
            filterList.addAll(newFilters);
        }
        beforeF7SelectEvent.setCustomQFilters(filterList);
    }

    /**
     * 调用多选F7界面
     */
    public static void showMultiF7(AbstractFormPlugin plugin,Long dmModelId,String dimNumber,boolean isShowRange) {
        // Returns without opening anything when dimNumber matches no cached dimension.
        List<MutilF7DimsionInfo> mutilF7DimsionInfos= getMutilF7DimsionInfos(plugin);
        MutilF7DimsionInfo find = MutilF7DimsionUtils.findMultiDimInfoByDimNumber(mutilF7DimsionInfos, dimNumber);
        if(find==null) {
            return;
        }
        // Cached before the picker opens so that setMemberNum can tell which dimension the
        // returned data belongs to.
        plugin.getPageCache().put(KEY_MUTILF7SEELCT_DIMNUMBER, dimNumber);
        CloseCallBack closeCallBack = new CloseCallBack(plugin, SELECT_MEMBER_CLOSE);
        // Each current selection is passed on as a map of its number and its range as text, in the
        // cached order.
        List<Map<String, String>> members = new ArrayList<>(find.getMemberInfos().size());
        for(DimMemberInfo memberInfo: find.getMemberInfos()) {
            Map<String,String> member = new LinkedHashMap<>(2);
            member.put("number", memberInfo.getNumber());
            member.put("range", String.valueOf(memberInfo.getRange()));
            members.add(member);
        }
        new ModelStrategyEx(dmModelId).getDimensionF7().openMutilF7Ex(plugin,find.getDimensionInfo(), members, closeCallBack,isShowRange);
    }


    /**
     * 设置值
     * @param plugin 插件
     * @param dataModel 模型
     * @param dmModelId 模型ID
     * @param returnData 返回值
     */
    public static void setMemberNum(AbstractFormPlugin plugin,IDataModel dataModel, Long dmModelId, Object returnData) {
        // Exits with no change when the data is null, no dimension number is cached, or that
        // number matches no cached dimension.
        if (returnData == null) {
            return;
        }
        String dimNumber = plugin.getPageCache().get(KEY_MUTILF7SEELCT_DIMNUMBER);
        if(StringUtils.isEmpty(dimNumber)) {
            return;
        }
        ModelStrategyEx modelStrategyEx = new ModelStrategyEx(dmModelId);
        MutilF7MemberResult mutilF7MemberResult = modelStrategyEx.getDimensionF7().getMutilF7MemberList(plugin, returnData);
        List<MutilF7DimsionInfo> mutilF7DimsionInfos = getMutilF7DimsionInfos(plugin);
        MutilF7DimsionInfo f7DimsionInfo = MutilF7DimsionUtils.findMultiDimInfoByDimNumber(mutilF7DimsionInfos,dimNumber);
        if(f7DimsionInfo==null) {
            return;
        }

        // Receives one range name per returned range, in order, and its joined form becomes the
        // field text; ranges named A and B give "A,B".
        List<String> memberNames = new ArrayList<>(mutilF7MemberResult.getMemberInfos().size());
        List<MutilF7MemberInfo> mutilF7MemberInfos = new ArrayList<>(100);

        // Each selected range is expanded into its members, and every expanded member records the
        // id and name of the range member it came from; the expanded members go into the not-range
        // list and the raw selections into the member list.
        List<DimMemberRange> memberRanges = modelStrategyEx.getDimMember().getMemberRanges(f7DimsionInfo.getDimensionInfo(), mutilF7MemberResult.getMemberInfos());
        for(DimMemberRange memberRange: memberRanges) {
            String memeberName = modelStrategyEx.getDimMember().getRangeName(memberRange.getSource());
            for(DimMemberInfo memberInfo: memberRange.getMemberInfos()) {
                MutilF7MemberInfo mutilF7MemberInfo =  new MutilF7MemberInfo();
                mutilF7MemberInfo.setMember(memberInfo);
                mutilF7MemberInfo.setSouceMemeberId(memberRange.getSource().getId());
                mutilF7MemberInfo.setSouceMemeberName(memeberName);
                mutilF7MemberInfos.add(mutilF7MemberInfo);
            }
            memberNames.add(memeberName);
        }

        f7DimsionInfo.setNotRangeMemberInfos(mutilF7MemberInfos);
        f7DimsionInfo.setMemberInfos(mutilF7MemberResult.getMemberInfos());
        // The cache is saved before the field value is set, so both hold the same selection once
        // this method returns.
        saveMutilF7DimsionInfos(plugin,mutilF7DimsionInfos);
        dataModel.setValue(f7DimsionInfo.getF7Sgin(), String.join(MUTIL_SPLIT_CHAR, memberNames));
    }

    /**
     * 找到对应的维度F7信息
     * @param f7sign 编码
     */
    public static MutilF7DimsionInfo findMultiDimInfoByF7Sign(AbstractFormPlugin plugin, String f7sign) {
        // Matches the F7 sign ignoring case and returns the first match or null; f7sign must not
        // be null, because equalsIgnoreCase is called on it.
        List<MutilF7DimsionInfo> mutilF7DimsionInfos = getMutilF7DimsionInfos(plugin);
        MutilF7DimsionInfo find = mutilF7DimsionInfos.stream().filter(m -> f7sign.equalsIgnoreCase(m.getF7Sgin())).findFirst().orElse(null);
        return find;
    }

    /**
     * 获取实际(能匹配原本保存了几个值)
     * @param dataModel 数据模型
     * @param dmModelId 模型
     */
    public static List<MutilF7DimsionInfo> getRealMutilF7DimsionInfos(AbstractFormPlugin plugin, IDataModel dataModel, Long dmModelId) {
        // Reconciles the cached selections with what the fields now hold and returns the result
        // without writing it to the cache.
        ModelStrategyEx modelStrategyEx = new ModelStrategyEx(dmModelId);
        List<MutilF7DimsionInfo> mutilF7DimsionInfos = getMutilF7DimsionInfos(plugin);
        for(MutilF7DimsionInfo mutilF7DimsionInfo: mutilF7DimsionInfos) {
            if(mutilF7DimsionInfo.isMutil()) {
                Object memberObject = dataModel.getValue(mutilF7DimsionInfo.getF7Sgin());
                if(memberObject instanceof String) {
                    // Splits the field text on commas and keeps only those cached selections whose
                    // range name is found among the parts by TypeUtils.containsIgnore; cached
                    // ranges A, B, C with field text "A,C" keep A and C.
                    List<String> txtStrs = Arrays.stream(memberObject.toString().split(MUTIL_SPLIT_CHAR)).collect(Collectors.toList());
                    List<DimMemberInfo> sourceMembers = new ArrayList<>(mutilF7DimsionInfo.getMemberInfos().size());

                    for(DimMemberInfo source:   mutilF7DimsionInfo.getMemberInfos()) {
                        if(TypeUtils.containsIgnore(txtStrs, modelStrategyEx.getDimMember().getRangeName(source))) {
                            sourceMembers.add(source);
                        }
                    }
                    List<MutilF7MemberInfo> mutilF7MemberInfos = new ArrayList<>(mutilF7DimsionInfo.getNotRangeMemberInfos().size());
                    // Keeps an expanded member only when its source id equals the id of a kept
                    // range, so the list follows the order of the kept ranges.
                    for(DimMemberInfo source:   sourceMembers) {
                        for(MutilF7MemberInfo mem:  mutilF7DimsionInfo.getNotRangeMemberInfos()) {
                            if(mem.getSouceMemeberId().equals(source.getId())) {
                                mutilF7MemberInfos.add(mem);
                            }
                        }
                    }
                    mutilF7DimsionInfo.setNotRangeMemberInfos(mutilF7MemberInfos);
                    mutilF7DimsionInfo.setMemberInfos(sourceMembers);
                }
            }else {
                // For a single-select field holding a DynamicObject, both lists are replaced by
                // one entry built from its id, number and name, the member being its own source;
                // any other value leaves the cached entry as it was.
                Object memberObject = dataModel.getValue(mutilF7DimsionInfo.getF7Sgin());
                if(memberObject instanceof DynamicObject) {
                    DynamicObject memberDy = ((DynamicObject)memberObject);
                    if(memberDy==null) {
                        continue;
                    }
                    DimMemberInfo memberInfo = new DimMemberInfo();
                    memberInfo.setId(memberDy.getLong("id"));
                    memberInfo.setNumber(memberDy.getString("number"));
                    memberInfo.setName(memberDy.getString("name"));
                    MutilF7MemberInfo mutilF7MemberInfo = new MutilF7MemberInfo();
                    mutilF7MemberInfo.setMember(memberInfo);
                    mutilF7MemberInfo.setSouceMemeberId(memberInfo.getId());
                    mutilF7MemberInfo.setSouceMemeberName(memberInfo.getName());
                    mutilF7DimsionInfo.setNotRangeMemberInfos(Collections.singletonList(mutilF7MemberInfo));
                    mutilF7DimsionInfo.setMemberInfos(Collections.singletonList(memberInfo));
                }
            }
        }
        return mutilF7DimsionInfos;
    }

    /**
     * 重置为空
     */
    public static void resetEmpty(AbstractFormPlugin plugin,IDataModel dataModel) {
        // Clears each field that has a value, empties both selection lists of every dimension,
        // single-select ones included, and then saves the list.
        List<MutilF7DimsionInfo> mutilF7DimsionInfos = getMutilF7DimsionInfos(plugin);
        for(MutilF7DimsionInfo mutilF7DimsionInfo: mutilF7DimsionInfos) {
            if(dataModel.getValue(mutilF7DimsionInfo.getF7Sgin())!=null) {
                dataModel.setValue(mutilF7DimsionInfo.getF7Sgin(), null);
            }
            mutilF7DimsionInfo.setNotRangeMemberInfos(new ArrayList<>(10));
            mutilF7DimsionInfo.setMemberInfos(new ArrayList<>(10));
        }
        saveMutilF7DimsionInfos(plugin, mutilF7DimsionInfos);
    }

    /**
     * 清除
     * @param plugin 插件
     * @param f7sign 标识
     */
    public static void clearMultiDimInfoByF7Sign(AbstractFormPlugin plugin,String f7sign) {
        // Only a multi-select dimension's cached selections are emptied and saved; the field value
        // is left alone, and nothing is written when no dimension matches or it is single-select.
        List<MutilF7DimsionInfo> mutilF7DimsionInfos = getMutilF7DimsionInfos(plugin);
        MutilF7DimsionInfo find = mutilF7DimsionInfos.stream().filter(m -> f7sign.equalsIgnoreCase(m.getF7Sgin())).findFirst().orElse(null);
        if(find!=null) {
            if(!find.isMutil()) {
                return;
            }
            find.setMemberInfos(new ArrayList<DimMemberInfo>(2));
            find.setNotRangeMemberInfos(new ArrayList<MutilF7MemberInfo>(2));
            saveMutilF7DimsionInfos(plugin,mutilF7DimsionInfos);
        }
    }
}
