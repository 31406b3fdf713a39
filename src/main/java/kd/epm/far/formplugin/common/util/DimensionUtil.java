/*
 * Holds small lookups used by dimension forms. search returns the first value found for a
 * single-field query as a string. The two isExpand2SecondLevel methods report whether a member
 * tree entity opens two levels deep, and the multi-select F7 variant also accepts
 * bcm_icmembertree.
 */
package kd.epm.far.formplugin.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class DimensionUtil {
    
    public static String search(String selectField,String filter,Object filvalue,String form) {
        String selectFields = selectField;
        QFilter fmodelid = new QFilter(filter, "=", filvalue);
        QFilter[] filters = new QFilter[] {fmodelid};
        DynamicObjectCollection dcs = QueryServiceHelper.query("DimMetaUtil", form, 
                selectFields, filters, null);
        
        // An empty result returns "" rather than null, while a row whose first column is null
        // yields the text "null" through String.valueOf.
        String result="";
        if(dcs!=null && dcs.size()>0) {
            // Only the first column of the first row is read, and the query passes no ordering, so
            // with several matches the row picked is not fixed.
            result = String.valueOf((Object) ((DynamicObject) dcs.get(0)).get(0));
        }
        return result;
        
    }
    
    /**
     * 二级展开的类型
     * @param membermodel
     * @return
     */
    public static boolean isExpand2SecondLevel(String membermodel) {
        boolean is = false;
        
        // membermodel must not be null, since equals is called on it; any other entity name gives
        // false.
        if(membermodel.equals("bcm_entitymembertree")
           ||
           membermodel.equals("bcm_accountmembertree")
           ||
           membermodel.equals("bcm_changetypemembertree")
           ||
           membermodel.equals("bcm_userdefinedmembertree")) {
            is = true;
        }
        return is;
    }
    /**
     * 二级展开的类型 , 单选F7与多选F7加载不太一样 ， 默认展开二级的中包括ic维度.
     *
     * @param membermodel
     * @return
     */
    public static boolean isExpand2SecondLevel4MultiMemberF7(String membermodel) {
        boolean is = false;

        if(membermodel.equals("bcm_entitymembertree")
                ||
                membermodel.equals("bcm_accountmembertree")
                ||
                membermodel.equals("bcm_changetypemembertree")
                ||
                membermodel.equals("bcm_icmembertree")
				||
				membermodel.equals("bcm_userdefinedmembertree")) {
            is = true;
        }
        return is;
    }
}
