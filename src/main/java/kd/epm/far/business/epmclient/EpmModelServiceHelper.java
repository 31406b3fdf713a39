/*
 * Lists the models the current user may use in the disclosure application, limited to app types 1
 * and 3 and status 1 and ordered by number, and checks access to one model against the same
 * permission list.
 */
package kd.epm.far.business.epmclient;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.far.business.common.business.serviceHelper.MemberPermHelper;
import kd.epm.far.business.epmclient.dto.Model;
import kd.epm.far.common.common.enums.ApplicationTypeEnum;

/**
 * 客户端的体系：披露管理应用下已启用、当前用户可用的体系
 */
public class EpmModelServiceHelper {

    /**
     * @param type 体系类型（fidm_model.modeltype），空为全部
     */
    public static List<Model> getModels(String type) {
        QFilter filter = new QFilter("apptype", "in", new String[]{"1", "3"}).and("status", "=", "1")
                .and("id", "in", MemberPermHelper.getLimitedModelListByUser(ApplicationTypeEnum.FIDM));
        if (StringUtils.isNotEmpty(type)) {
            filter.and("modeltype", "=", type);
        }
        List<Model> models = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("fidm_model", "id,number,name,modeltype,model.id",
                filter.toArray(), "number")) {
            Model model = new Model();
            model.setId(row.getLong("id"));
            model.setNumber(row.getString("number"));
            model.setName(row.getString("name"));
            model.setModelType(row.getString("modeltype"));
            // model.id is the id of the referenced model, distinct from the row's own id set
            // above.
            model.setModelId(row.getLong("model.id"));
            models.add(model);
        }
        return models;
    }

    public static boolean hasPerm(long modelId) {
        // The long is boxed to Long for the contains check against the user's permitted model ids.
        return MemberPermHelper.getLimitedModelListByUser(ApplicationTypeEnum.FIDM).contains(modelId);
    }
}
