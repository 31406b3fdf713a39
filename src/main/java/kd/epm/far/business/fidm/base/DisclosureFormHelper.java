package kd.epm.far.business.fidm.base;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;

/**
 * 表单之间传递的入参：打开方把入参对象以 JSON 放在自定义参数中，被打开的表单按类型取回
 */
public class DisclosureFormHelper {

    private static final String FORM_INPUT = "formInputParam";

    public static FormShowParameter createFormParam(Object input) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setCustomParam(FORM_INPUT, JSON.toJSONString(input));
        return parameter;
    }

    /**
     * @param required 为 true 时缺少入参抛出异常，否则返回 null
     */
    public static <T> T getFormInputParam(IFormView view, Class<T> clazz, boolean required) {
        Object input = view.getFormShowParameter().getCustomParam(FORM_INPUT);
        if (input == null) {
            if (required) {
                throw new KDBizException(ResManager.loadKDString("缺少表单入参。", "DisclosureFormHelper_0", "epm-far-business"));
            }
            return null;
        }
        return JSON.parseObject(input.toString(), clazz);
    }
}
