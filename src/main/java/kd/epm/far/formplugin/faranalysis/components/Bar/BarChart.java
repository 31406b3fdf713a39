/*
 * Converts the stored properties of a stacked bar chart from the fidm format into the analysis
 * platform's format. A fixed JSON template describes the target chart. changeToAnalysisProporties
 * parses the source JSON and reads the dataset id and the axis and legend settings from it. It
 * then parses a fresh copy of the template, passes the model ids and dataset id to the inherited
 * setDataSet, and writes the axis and legend values into the copy's dataset request. It returns
 * the edited copy as a string, or null when the source has no dataset object.
 */
package kd.epm.far.formplugin.faranalysis.components.Bar;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.far.business.fidm.base.DisclosureJsonHelper;

/**
 * 堆积条形图
 */
public class BarChart extends AbstractBarComponents {


    /**
     * Hands the module record and component type straight to AbstractBarComponents; this class
     * adds no state beyond the template string.
     */
    public BarChart(DynamicObject moduleDy, String compomenttype) {
        super(moduleDy, compomenttype);
    }

    /**
     * Target template: the yAxis is a category axis and the xAxis a value axis, so bars run
     * horizontally, and every series shares stack "1". Only the five request keys set in
     * changeToAnalysisProporties are overwritten here. Everything else, including series data,
     * sizes, position and ids, passes unchanged into each converted chart. The field itself is
     * never modified, because each call parses its own copy.
     */
    private String barproperties = "{\"c\":{\"showBack\":true,\"borderColor\":\"rgba(255,255,255, 1)\",\"chartModel\":{\"add\":true,\"relationName\":[],\"edit\":false,\"drillMem\":\"\",\"relationId\":[],\"drill\":false},\"bkColor\":\"rgba(255,255,255, 1)\",\"gridLineShow\":true,\"minWidth\":200,\"title\":{\"backColor\":\"#ffffff\",\"underline\":\"none\",\"show\":true,\"fontSize\":18,\"fontStyle\":\"normal\",\"align\":\"center\",\"foreColor\":\"#2a2a2a\",\"fontWeight\":\"normal\"},\"showBorder\":true,\"visibles\":[true,true,true],\"mainVerticalAxis\":\"true\",\"spindleSecondaryVertical\":\"false\",\"minHeight\":260,\"borderOpacity\":1,\"mainLevelMainShaft\":\"false\",\"form\":{\"dynamicItem\":[]},\"borderWidth\":0,\"spindleSecondaryLevel\":\"false\",\"chartParameters\":false,\"opacity\":1,\"borderStyle\":\"dotted\",\"config\":{\"rotate\":0,\"charts\":{\"yAxis\":[{\"axisLabel\":{\"rotate\":0,\"textStyle\":{\"color\":\"#6f6f6f\",\"fontSize\":\"12\",\"fontStyle\":\"normal\",\"fontWeight\":\"normal\"}},\"data\":[\"1月\",\"2月\",\"3月\",\"4月\",\"5月\",\"6月\",\"7月\"],\"splitLine\":{\"show\":false},\"type\":\"category\",\"minorSplitLine\":{\"show\":false}}],\"xAxis\":[{\"axisLabel\":{\"rotate\":0,\"textStyle\":{\"color\":\"#6f6f6f\",\"fontSize\":\"12\",\"fontStyle\":\"normal\",\"fontWeight\":\"normal\"}},\"splitLine\":{\"show\":true},\"type\":\"value\",\"minorSplitLine\":{\"show\":false}}],\"legend\":{\"orient\":\"horizontal\",\"show\":true,\"textStyle\":{\"color\":\"#000000\"},\"align\":\"auto\"},\"grid\":{\"x\":20,\"y\":60,\"y2\":20,\"x2\":20,\"containLabel\":true},\"series\":[{\"stack\":\"1\",\"data\":[100,200,300,400,500,600,700],\"name\":\"A部门\",\"emphasis\":{\"focus\":\"series\"},\"label\":{\"position\":\"inside\"},\"type\":\"bar\"},{\"stack\":\"1\",\"data\":[200,300,400,500,600,700,800],\"name\":\"B部门\",\"emphasis\":{\"focus\":\"series\"},\"label\":{\"position\":\"inside\"},\"type\":\"bar\"},{\"stack\":\"1\",\"data\":[300,400,500,600,700,800,900],\"name\":\"C部门\",\"emphasis\":{\"focus\":\"series\"},\"label\":{\"position\":\"inside\"},\"type\":\"bar\"},{\"stack\":\"1\",\"data\":[400,500,600,700,800,900,1000],\"name\":\"D部门\",\"emphasis\":{\"focus\":\"series\"},\"label\":{\"position\":\"inside\"},\"type\":\"bar\"}],\"tooltip\":{\"appendToBody\":true,\"axisPointer\":{\"type\":\"shadow\"},\"trigger\":\"axis\"},\"textStyle\":{\"color\":\"#6f6f6f\",\"fontSize\":\"12\",\"fontStyle\":\"normal\",\"fontWeight\":\"normal\"},\"label\":{\"rotate\":0,\"color\":\"#000000\",\"show\":true,\"fontSize\":14,\"align\":\"center\",\"fontStyle\":\"normal\",\"fontWeight\":\"normal\"}},\"openStyle\":\"\",\"yLineRotate\":0,\"digitalFormat\":{\"unit\":1,\"data\":\"10000000.1234\",\"unitarea\":1,\"prefix\":\"\",\"enableThousands\":false,\"dataLabelType\":\"default\",\"suffix\":\"\",\"currencySymbols\":\"¥\",\"digitalType\":\"digital\",\"decimalPlace\":2},\"show\":true,\"nextLevelData\":\"\",\"top\":\"center\",\"xrotate\":0,\"xAxisValue\":{\"min\":0,\"max\":0,\"enabled\":false},\"xRotate\":0,\"map\":{\"dataDisplayMode\":0,\"mapColorConfigMode\":5,\"type\":\"china\",\"displayMode\":0},\"dashboard\":{\"datasetFormula\":[{},{},{},{}],\"data\":\"50\",\"max\":100,\"prefix\":\"\",\"datasetTypes\":[\"\",\"\",\"\",\"\"],\"suffix\":\"\",\"currencySymbols\":\"¥\",\"decimalPlace\":2,\"targetValueCount\":2,\"unit\":1,\"min\":0,\"enableThousands\":false,\"aimValues\":[30,70],\"digitalType\":\"digital\"},\"tagRotate\":0,\"waterfull\":{\"colors\":{\"summary\":\"#0c8fff\",\"up\":\"#1aab40\",\"down\":\"#d64554\"}},\"orient\":\"vertical\",\"yRotate\":0,\"xDigitalFormat\":{\"unit\":1,\"data\":\"10000000.1234\",\"unitarea\":1,\"prefix\":\"\",\"enableThousands\":true,\"dataLabelType\":\"default\",\"suffix\":\"\",\"currencySymbols\":\"¥\",\"digitalType\":\"digital\",\"decimalPlace\":2},\"yLDigitalFormat\":{\"unit\":1,\"data\":\"10000000.1234\",\"unitarea\":1,\"prefix\":\"\",\"enableThousands\":true,\"dataLabelType\":\"default\",\"suffix\":\"\",\"currencySymbols\":\"¥\",\"digitalType\":\"digital\",\"decimalPlace\":2},\"legendPos\":2,\"yDigitalFormat\":{\"unit\":1,\"data\":\"10000000.1234\",\"unitarea\":1,\"prefix\":\"\",\"enableThousands\":true,\"dataLabelType\":\"default\",\"suffix\":\"\",\"currencySymbols\":\"¥\",\"digitalType\":\"digital\",\"decimalPlace\":2},\"label\":\"\",\"sort\":\"\",\"yTextStyle\":{\"color\":\"#6f6f6f\",\"fontSize\":12,\"fontStyle\":\"normal\",\"fontWeight\":\"normal\"},\"tagTextStyle\":{\"color\":\"#6f6f6f\",\"fontSize\":12,\"fontStyle\":\"normal\",\"fontWeight\":\"normal\"},\"yAxisValue\":{\"min\":0,\"max\":0,\"enabled\":false},\"p\":4,\"unit\":1,\"xTextStyle\":{\"color\":\"#6f6f6f\",\"fontSize\":12,\"fontStyle\":\"normal\",\"fontWeight\":\"normal\"},\"left\":\"right\",\"yLAxisValue\":{\"min\":0,\"max\":0,\"enabled\":false},\"yLineSubRotate\":0}},\"level\":4,\"h\":320,\"active\":true,\"index\":6,\"pid\":\"0\",\"type\":\"analysis_bar_chart_stack_bar_chart\",\"title\":\"标题\",\"s\":\"\",\"w\":500,\"name\":\"堆积条形图1\",\"x\":530,\"y\":685,\"id\":\"1660786027087846400\",\"dataset\":{\"number\":\"DH026\",\"request\":{\"xAxisReName\":\"度量值- 1月\",\"yAxisReName\":\"组织\",\"yTitleShow\":false,\"sortSelectX\":\"\",\"sortSelectY\":\"\",\"xTitleShow\":false,\"legendNumber\":\"Account\",\"xAxisNumber\":\"Period='M_M01'\",\"ynameRotate\":0,\"xnameRotate\":0,\"yAxisNumber\":\"Entity\",\"yAxisLineNumbers\":[],\"yLineSubRotate\":0},\"dimParams\":[{\"valuetype\":4,\"number\":\"Period\",\"shortNumber\":\"P\",\"entityName\":\"bcm_periodmembertree\",\"name\":\"期间\",\"member\":{},\"id\":\"1635421751582186511\"}],\"name\":\"多行-带有变量$Cur-1\",\"datesetFilterItems\":[],\"id\":\"1635685797153740800\",\"detail\":[{\"number\":\"Account\",\"name\":\"科目\",\"member\":[\"R2009\",\"R2010\",\"R2011\"],\"id\":\"Account\",\"type\":\"LCD\",\"col_type\":\"1\"},{\"number\":\"Year\",\"name\":\"财年\",\"member\":[\"FY2020\"],\"id\":\"Year\",\"type\":\"LCD\",\"col_type\":\"1\"},{\"number\":\"Entity\",\"name\":\"组织\",\"member\":[\"C\",\"C1\",\"C2\"],\"id\":\"Entity\",\"type\":\"LCD\",\"col_type\":\"1\"},{\"number\":\"Process\",\"name\":\"过程\",\"member\":[\"EIRpt\"],\"id\":\"Process\",\"type\":\"LCD\",\"col_type\":\"1\"},{\"number\":\"Period='M_M01'\",\"name\":\"度量值- 1月\",\"id\":\"Period='M_M01'\",\"type\":\"DM\",\"col_type\":\"2\"},{\"number\":\"Period='M_M02'\",\"name\":\"度量值- 2月\",\"id\":\"Period='M_M02'\",\"type\":\"DM\",\"col_type\":\"2\"},{\"number\":\"Period='M_M03'\",\"name\":\"度量值- 3月\",\"id\":\"Period='M_M03'\",\"type\":\"DM\",\"col_type\":\"2\"},{\"number\":\"Period='M_M04'\",\"name\":\"度量值- 4月\",\"id\":\"Period='M_M04'\",\"type\":\"DM\",\"col_type\":\"2\"}],\"type\":\"2\",\"varParams\":[]},\"switchXY\":false}";


    @Override
    public String changeToAnalysisProporties(String fidmProporties, Long dmModelId, Long sourceModelId, Long chapterId) {
        // Text that is not valid JSON makes fastjson's parseObject throw, so that case ends in an
        // exception rather than a null result.
        JSONObject fidmObject = JSONObject.parseObject(fidmProporties);
        // A source without a dataset object skips the conversion and falls through to return null.
        if (fidmObject.getJSONObject("dataset") != null){
            //fidm条形图迁移至分析平台
            Long dataSetId = DisclosureJsonHelper.getValue(fidmObject,"dataset","id",0L);
            //fidm获取定义参数
            String xAxisNumber = DisclosureJsonHelper.getValue(fidmObject,"specialMap","y","");
            // Each axis is read as a number plus a display name from specialMap. A missing entry
            // yields the empty-string default passed in, and that empty string is then written
            // into the request as is.
            String xAxisName = DisclosureJsonHelper.getValue(fidmObject,"specialMap","y_name","");

            // The source's x entry feeds the target's y axis, and its y entry feeds the x axis. In
            // the template the y axis is the category axis and the x axis the value axis, so the
            // swap fits that layout.
            String yAxisNumber = DisclosureJsonHelper.getValue(fidmObject,"specialMap","x","");
            String yAxisName = DisclosureJsonHelper.getValue(fidmObject,"specialMap","x_name","");

            // Worked example: with specialMap
            // {"x":"Entity","y":"Period='M_M01'","legend":"Account"}, the request ends with
            // yAxisNumber "Entity", xAxisNumber "Period='M_M01'" and legendNumber "Account".
            String legendNumber = DisclosureJsonHelper.getValue(fidmObject,"specialMap","legend","");
            // A new parse per call keeps the shared template string untouched and gives each
            // conversion its own object to edit.
            JSONObject farObject = JSONObject.parseObject(barproperties);
            // The third id is passed as 0L and the source dataset id last. This call runs before
            // the request edits, so those edits go into whatever dataset.request object farObject
            // holds after setDataSet.
            setDataSet(farObject, dmModelId, sourceModelId ,0L, dataSetId);
            // Map.replace writes only keys already present. The template defines all five of these
            // keys, so each is overwritten; a key absent from request would stay absent rather
            // than be added.
            farObject.getJSONObject("dataset").getJSONObject("request").replace("xAxisNumber", xAxisNumber);
            farObject.getJSONObject("dataset").getJSONObject("request").replace("yAxisNumber", yAxisNumber);
            // The display names replace the template's default re-names, such as "度量值- 1月" for the
            // x axis, so they are not carried into the converted chart.
            farObject.getJSONObject("dataset").getJSONObject("request").replace("xAxisReName", xAxisName);
            farObject.getJSONObject("dataset").getJSONObject("request").replace("yAxisReName", yAxisName);
            farObject.getJSONObject("dataset").getJSONObject("request").replace("legendNumber", legendNumber);

            // The edited copy is serialised, so the caller receives a new string and never the
            // template itself.
            return JSONObject.toJSONString(farObject);
        }
        // Callers must handle null, which marks a source chart with no dataset object to migrate.
        return null;
    }

}
