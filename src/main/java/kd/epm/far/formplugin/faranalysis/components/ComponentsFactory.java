/*
 * Picks the component class for a module record from its "type" code, passing the record and code
 * to the chosen constructor.
 */
package kd.epm.far.formplugin.faranalysis.components;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.far.business.common.module.ModuleServiceHelper;
import kd.epm.far.formplugin.faranalysis.components.Bar.AbstractBarComponents;
import kd.epm.far.formplugin.faranalysis.components.Bar.BarChart;
import kd.epm.far.formplugin.faranalysis.components.Bar.LineBarChart;
import kd.epm.far.formplugin.faranalysis.components.Pie.AbstractPieComponents;
import kd.epm.far.formplugin.faranalysis.components.Table.AbstarctTableComponenets;

public class ComponentsFactory {

    public static AbstractCompoments getInstance(DynamicObject moduleDy) {

        String moduleType = moduleDy.getString("type");
        AbstractCompoments compoments = null;

        //判断是否是fidm的类型,不是就返回null
        if (!ModuleServiceHelper.FIDMCOMBOITEM.contains(moduleType)) {
            return null;
        }

        // The switch has no default, so a code in FIDMCOMBOITEM but not listed here also yields
        // null. For example, "3" or "8" gives a pie component, "12" or "13" a LineBarChart, and
        // "14" a table component.
        switch (moduleType) {

            case "3":
            case "8":
                compoments = new AbstractPieComponents(moduleDy, moduleType);
                break;
            case "2":
            case "6":
            case "7":
                compoments = new AbstractBarComponents(moduleDy, moduleType);
                break;
            case "12":
            case "13":
                compoments = new LineBarChart(moduleDy, moduleType);
                break;
            case "5":
            case "4":
                compoments = new BarChart(moduleDy, moduleType);
                break;
            case "14":
                compoments = new AbstarctTableComponenets(moduleDy, moduleType);
                break;
        }
        return compoments;
    }


}
