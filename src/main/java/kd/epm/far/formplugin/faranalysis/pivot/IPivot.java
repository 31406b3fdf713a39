/*
 * Lets a pivot form plugin fill its model-type field with the model entity name for its
 * application type. Implementers supply the plugin, the field key and the app type, and
 * initModelHandler writes getModelEntity's result into that field.
 */
package kd.epm.far.formplugin.faranalysis.pivot;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.far.common.common.enums.ApplicationTypeEnum;

public interface IPivot {

    AbstractFormPlugin getPivotPlugin();

    String getModelTypeSign();

    ApplicationTypeEnum getAppType();

    default void initModelHandler(){
        getPivotPlugin().getView().getModel().setValue(getModelTypeSign(), getModelEntity());
    }


    default String getModelEntity(){
        ApplicationTypeEnum appType = getAppType();
        // Only CM maps to bcm_model; every other type, including null, gets fidm_model.
        if(ApplicationTypeEnum.CM == appType){
            return "bcm_model";
        }else {
            return "fidm_model";
        }
    }

}
