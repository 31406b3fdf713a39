/*
 * Reads disclosure variables of type fidm_disc_variable for a model and shapes them into flat tree
 * nodes of string maps. getGlobalVariableList and getChapterVariableList differ only in the scope
 * code and an optional chapter filter, and both go through getVariableList into setVarStructure.
 * setVarStructure adds dimension and default-member keys for dimension variables and a joined
 * member string for enum variables. Its keys (dimid, dimnumber, dimShortNumber, membernum,
 * disc_dim, defaultvalue, valuetype and others) are the ones that AnalysisDesignVarsHelper reads.
 */
package kd.epm.far.formplugin.faranalysis.uitls;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.far.business.far.enums.VariableTypeEnum;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.formplugin.faranalysis.AnalysisSingleF7ServiceHelper;

public class AnalysisVariableHelper {

    public static final String DIMMEMBERTYPE = "dimmembertype";
    public static final String DISC_DIM = "disc_dim";
    /**
     * Every column that setVarStructure reads from a row must be listed here, because the query
     * returns only these fields.
     */
    public static final String VARIABLEFIELD = "id,name,number,scope,defaultvalue,valuetype,dimmembertype,disc_dim";

    /**
     * 获取变量list
     */
    public static DynamicObjectCollection getVariableDynamicObjectCollection(Collection varIds) {
        // Returns plain query rows rather than full entities, holding only the VARIABLEFIELD
        // columns of the given ids.
        QFilter filter = new QFilter("id", "in", varIds);
        DynamicObjectCollection variableDynamicObjectCollection = QueryServiceHelper.query("fidm_disc_variable",
                VARIABLEFIELD,
                new QFilter[]{filter});
        return variableDynamicObjectCollection;
    }

    /**
     * 获取章节变量列表
     */
    public static List<Map<String, String>> getChapterVariableList(Long modelId,Long chapterId){
        // Chapter scope is "2", narrowed further to the given chapter.
        return  getVariableList(modelId, VariableType.CHAPTER.getType(),chapterId);
    }

    /**
     * 获取全局变量列表
     */
    public static List<Map<String, String>> getGlobalVariableList(Long modelId){
        // Global scope is "1". The null chapterId means no chapter filter is added.
        return getVariableList(modelId,VariableType.GLOBAL.getType(),null);
    }

    /**
     * 获取变量列表
     */
    private static List<Map<String, String>> getVariableList(Long modelId, String scope,Long chapterId) {
        // A null modelId filters on model 0, but setVarStructure still receives the null value.
        QFilter filter = new QFilter("model", "=", Objects.nonNull(modelId) ? modelId : 0);
        filter.and("scope", "=", scope);
        if (chapterId != null){
            filter.and("chapterid", "=", chapterId);
        }
        DynamicObjectCollection gv_list = QueryServiceHelper.query("fidm_disc_variable",
                VARIABLEFIELD,
                new QFilter[]{filter});
        List<Map<String, String>> treeList = setVarStructure(gv_list, modelId, scope);
        return treeList;
    }

    /**
     * 构造变量树节点列表
     */
    public static List<Map<String, String>> setVarStructure(DynamicObjectCollection gv_list, Long modelId, String scope) {
        List<Map<String, String>> treeList = new ArrayList<>(gv_list.size());
        for (DynamicObject chapter : gv_list) {
            String number = chapter.getString("number");
            String name = chapter.getString("name");
            String valueType = chapter.getString("valuetype");
            String defaultValue = chapter.getString("defaultvalue");
            Map<String, String> treeNode = new HashMap<>();
            if (VariableTypeEnum.DIM.getCode() == Integer.parseInt(valueType)) {
                // The dimension and member keys are added only when both the member entity type
                // and a default value are set. Otherwise the node carries only the common keys.
                if (Objects.nonNull(chapter.get(DIMMEMBERTYPE)) && Objects.nonNull(chapter.get("defaultvalue"))) {
                    // 获取具体成员实体
                    String entity = chapter.getString(DIMMEMBERTYPE);
                    // 获取具体的成员数据
                    DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(LongUtil.toLong(defaultValue),entity,"name,number");
                    if (Objects.nonNull(dynamicObject)){
                        String memberNumber = dynamicObject.getString("number");
                        String memberName = dynamicObject.getLocaleString("name").getLocaleValue();
                        // 获取维度id
                        String dimId = chapter.getString(DISC_DIM);
                        List<Map<String, Object>> dimInfo = AnalysisSingleF7ServiceHelper.getVarDimList(modelId, Lists.newArrayList(Long.parseLong(dimId)));
                        // 将自定义维度的name，number设置进去
                        if (Objects.nonNull(dimInfo)){
                            // Every element writes the same three keys, so when several maps are
                            // returned the last one wins. Each map must hold a non-null
                            // "shortNumber".
                            dimInfo.forEach(e -> {
                                String dimNumber = (String)e.get("number");
                                String dimName = (String)e.get("name");
                                String shortNumber = e.get("shortNumber").toString();
                                treeNode.put("dimnumber", dimNumber);
                                treeNode.put("dimname",dimName);
                                treeNode.put("dimShortNumber", shortNumber);
                            });
                        }
                        // dimid is the disc_dim text itself, so buildDimParams can look it up by a
                        // row's disc_dim.
                        treeNode.put("dimid",dimId);
                        String dimEntity = chapter.getString(DIMMEMBERTYPE);
                        treeNode.put("dimentity", dimEntity);
                        // For example, short number "AC" and member number "1001" give membernum
                        // "AC.1001".
                        treeNode.put("membernum",treeNode.get("dimShortNumber") + "." + memberNumber);
                        treeNode.put("membername", memberName);
                    }
                }
            }
            else if (VariableTypeEnum.ENUM.getCode() == Integer.parseInt(valueType)){ // 获取枚举成员
                Long variableId = chapter.getLong("id");
                // 查询枚举成员
                DynamicObjectCollection enumCollection = QueryServiceHelper.query("fidm_disc_variable",
                        "entryentity.enum_number enumnum,entryentity.enum_name enumname,entryentity.isdefault isenumdefault",
                        new QFilter[]{new QFilter("id", "=",variableId)});
                // Each entry becomes "number-name-isdefault", and the entries are joined with ";".
                // Two entries 01/Red and 02/Blue therefore give "01-Red-…;02-Blue-…".
                StringJoiner stringJoiner = new StringJoiner(";");
                for (DynamicObject enumInfo : enumCollection) {
                    StringJoiner joiner = new StringJoiner("-");
                    String enumNumber = enumInfo.getString("enumnum");
                    joiner.add(enumNumber);
                    String enumName = enumInfo.getString("enumname");
                    joiner.add(enumName);
                    String isDefaultEnum = enumInfo.getString("isenumdefault");
                    joiner.add(isDefaultEnum);
                    stringJoiner.add(joiner.toString());
                }
                treeNode.put("enummembers", stringJoiner.toString());
            }
            // These keys are written for every variable. parentid "0" places each node at the top
            // level, and text repeats the name for display.
            treeNode.put("id", chapter.get("id").toString());
            treeNode.put("number", number);
            treeNode.put("name", name);
            treeNode.put("parentid", "0");
            treeNode.put("text", treeNode.get("name"));
            treeNode.put("valuetype", valueType);
            treeNode.put("defaultvalue", defaultValue);
            treeNode.put("disc_dim", chapter.getString(DISC_DIM));
            treeNode.put("dimentity", chapter.getString(DIMMEMBERTYPE));
            // vartype is set only for the two known scope codes "1" and "2".
            if (VariableType.GLOBAL.getType().equals(scope) || VariableType.CHAPTER.getType().equals(scope)){
                treeNode.put("vartype", scope);
            }
            treeList.add(treeNode);
        }
        return treeList;
    }

    /**
     * The scope codes stored in a variable's "scope" field.
     */
    public enum VariableType {
        GLOBAL("1"), //全局
        CHAPTER("2"); //章节变量;
        private String type;

        VariableType(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }
    }

}
