/*
 * After new data is created and this plugin is current, it shows the model and type selectors,
 * plus either the single return controls or the multi return controls with the group-by switch.
 */
package kd.epm.far.formplugin.common.dataset;

import com.google.common.collect.Sets;

import java.util.EventObject;
import java.util.Set;

/**
 * 引用数据集  封装实现--页面对象
 *
 */
public class DatasetPopEbPlugin extends AbsDatasetPopEditPlugin {

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		commonAfterCreate();
		if (!isCurPlugin()) return;
		Set<String> showSet = Sets.newHashSet("modelselect", "typeselect");
		if(isSingle(getDto())){
			showSet.add("singleflex");
			showSet.add("returnvalue");
		} else {
			showSet.add("mutiflex");
			showSet.add("returnvalues");
			showSet.add("groupbyfield");
		}
		setVisibleBySourceFrom(showSet);
	}

}
