/*
 * Validates the name-rule rows in "reportnamedefined" on the first data entity. Which fields a row
 * requires depends on the first three characters of its fieldname: "dim" and "dat" need valuetype
 * and breakcombo, "tnm", "tna" and "dsq" need breakcombo, and "val" needs value and breakcombo. An
 * empty fieldname is also an error, and any other prefix passes. At most one error is added,
 * naming the Seq of the first failing row.
 */
package kd.epm.far.formplugin.disclosure.template;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.util.StringUtils;

public class DiscTemplateSaveValidator extends AbstractValidator {

	@Override
	public void validate() {
		String ermsg = "";
		checkNameMustInput(ermsg);
	}
	
	private void checkNameMustInput(String ermsg) {	
		ExtendedDataEntity[] dataEntities = this.getDataEntities();
		// 根据ExtendedDataEntity获取DynamicObject
		DynamicObject template = dataEntities[0].getDataEntity();
		
		DynamicObjectCollection nameRules = template.getDynamicObjectCollection("reportnamedefined");
		
		// The %d placeholder receives the row's Seq, so a failure on Seq 3 reports row 3.
		String msg = ResManager.loadKDString("第%d行存在必录项未录入。","DiscTemplateSaveValidator_0",
				"epm-far-formplugin", new Object[0]);
		for (DynamicObject nameRule : nameRules) {
			String fieldName = nameRule.getString("fieldname");
			String valuetype = nameRule.getString("valuetype");
			String value = nameRule.getString("value");
			String breakcombo = nameRule.getString("breakcombo");
			int row = nameRule.getInt("Seq");
			if (StringUtils.isEmpty(fieldName)) {
				this.addErrorMessage(dataEntities[0], String.format(msg, row));
				break;
			}
			// This assumes a fieldname of at least three characters; a shorter non-empty name
			// makes substring throw.
			String fieldType = fieldName.substring(0, 3);
			
			switch (fieldType) {
			// 维度 和 日期 都要录入类型跟连接符
			case "dim":
			case "dat":
				if(StringUtils.isEmpty(valuetype) || StringUtils.isEmpty(breakcombo)) {
					this.addErrorMessage(dataEntities[0], String.format(msg, row));
					ermsg = String.format(msg, row);
				}
				break;
			case "tnm":
			case "tna":
			case "dsq":
				if(StringUtils.isEmpty(breakcombo)) {
					this.addErrorMessage(dataEntities[0], String.format(msg, row));
					ermsg = String.format(msg, row);
				}
				break;
			case "val":
				if(StringUtils.isEmpty(value) || StringUtils.isEmpty(breakcombo)) {
					this.addErrorMessage(dataEntities[0], String.format(msg, row));
					ermsg = String.format(msg, row);
				}
				break;
			default:
				break;
			};
			
			// ermsg is set only when a row fails, so the loop stops after the first failing row.
			if (!StringUtils.isEmpty(ermsg)) {
				break;
			}
		}
		
	}
	
}
