/*
 * Runs the disclosure template save operation: it registers DiscTemplateSaveValidator, rewrites
 * the first data entity before the transaction from values staged in ThreadCache, and saves its
 * perm class under "fidmmodel" afterwards. Before the transaction it drops dimension-named
 * properties and rebuilds the "defmembentry" and "parammembentry" rows from the cached lists.
 * Entries under CacheKey.PrefixString plus "dimNumbers", "defmembentry" and "parammembentry" must
 * already be placed in ThreadCache on the same thread before save runs.
 */
package kd.epm.far.formplugin.disclosure.template;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.epm.far.business.common.perm.permclass.PermClassEntityHelper;
import kd.epm.far.common.common.cache.CacheKey;

public class DiscTemplateSaveOp extends AbstractOperationServicePlugIn {

	@Override
	public void onAddValidators(final AddValidatorsEventArgs e) {
		e.addValidator(new DiscTemplateSaveValidator());
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
	}

	@Override
	public void beforeExecuteOperationTransaction(final BeforeOperationArgs e) {
		// A cancelled operation returns before the entity is changed.
		if (e.isCancel()) {
			return;
		}
		super.beforeExecuteOperationTransaction(e);
		
		// Only the first data entity is prepared, and only its type's properties are filtered.
		DynamicObject template = e.getDataEntities()[0];
		DataEntityPropertyCollection properties = template.getDataEntityType().getProperties();
		Set<String> dimNumbers = (Set<String>) ThreadCache.get(CacheKey.PrefixString + "dimNumbers");
		// With "entity" in dimNumbers, both "entity" and "entity_id" are removed. For
		// "entity_id_x" the prefix checked is "entity_id", because the split is at the last
		// underscore.
		properties.removeIf(p -> dimNumbers.contains(p.getName())
				|| (p.getName().contains("_") && dimNumbers.contains(p.getName().substring(0, p.getName().lastIndexOf("_")))));
		
		// 判定需要保存的
		DynamicObjectCollection defmembentry = template.getDynamicObjectCollection("defmembentry");
		// The rows are cleared before the rebuild, so the saved entry holds only the cached rows
		// and none of the form's earlier ones.
		defmembentry.clear();
		List<Map<String,Object>> defmembentryList = (List<Map<String, Object>>) ThreadCache.get(CacheKey.PrefixString + "defmembentry");
		for (Map<String,Object> defDy : defmembentryList) {
			// Each cached map becomes a new row of the collection's own type, with seq copied so
			// the cached order is kept.
			DynamicObject def = new DynamicObject(defmembentry.getDynamicObjectType());
			def.set("defdimtype", defDy.get("defdimtype"));
			def.set("defdimension", defDy.get("defdimension"));
			def.set("defmemberid", defDy.get("defmemberid"));
			def.set("seq", defDy.get("seq"));
			defmembentry.add(def);
		}
		
		// 参数
		DynamicObjectCollection parammembentry = template.getDynamicObjectCollection("parammembentry");
		// The parameter rows are rebuilt the same way, but they carry no member id.
		parammembentry.clear();
		List<Map<String,Object>> parammembentryList = (List<Map<String, Object>>) ThreadCache.get(CacheKey.PrefixString + "parammembentry");
		for (Map<String,Object> paramDy : parammembentryList) {
			DynamicObject param = new DynamicObject(parammembentry.getDynamicObjectType());
			param.set("paramdimtype", paramDy.get("paramdimtype"));
			param.set("paramdimension", paramDy.get("paramdimension"));
			param.set("seq", paramDy.get("seq"));
			parammembentry.add(param);
		}
	}

	@Override
	public void afterExecuteOperationTransaction(final AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);
		DynamicObject template = e.getDataEntities()[0];
		// This runs after the transaction, on the same first entity that was prepared before it.
		savePermClass(template);
	}

	private void savePermClass(DynamicObject template) {
		PermClassEntityHelper.savePermClass(template, "fidmmodel");
	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		super.endOperationTransaction(e);
	}

	@Override
	public void beginOperationTransaction(final BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
	}

}
