/*
 * Runs an import dialog: when the form is created it saves a new import-log record, caches its id
 * and the serialized show parameters, and submits the Excel-parsing and data-import work to a
 * dedicated thread pool. The log id must exist before the tasks are built, because it goes into
 * their context. Each progress event then reads a JSON snapshot from the page cache to update the
 * row and count labels. On completion the event shows the success or failure panel and clears the
 * suspend and start markers. Custom show parameters decide which buttons are visible, and this is
 * re-applied at bind, at creation and on every progress tick.
 */
package kd.epm.far.formplugin.common.perm;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.data.ImportLogHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.plugin.IImportDataPlugin;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.plugin.ImportingPlugin;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportConfig;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.form.plugin.impt.ImportDataTask;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

public class FidmBatchImportingPlugin extends ImportingPlugin {

	/**
	 * The logger is bound to the parent ImportingPlugin class, so entries from this plugin appear
	 * under that class name.
	 */
	private static final Log log = LogFactory.getLog(ImportingPlugin.class);
	// 继续引入相关常量
	public static final String OPTION_KEY_IMPORTING_VIEW = "dimension_manager_view";
	public static final String OPTION_KEY_IMPORT_MODEL_ID = "BcmModelId";
	public static final String OPTION_KEY_IMPORT_DIMENSION_ID = "BcmDimensionId";
	public static final String KEY_IS_DRYRUN_PATTERN = "IsDryRunPattern";
	public static final String CACHE_KEY_DRYRUN_FORMPARAMS = "dryRun_import_parms";

	// 导入进度缓存key
	private static final String IMPORT_PROGRESS_ID = "IMPORT_PROGRESS_ID";
	// 开始标记缓存key
	private static final String CHECK_START_KEY = "CHECK_START_KEY";
	// 完成标记缓存key
	private static final String CHECK_FINISHED_KEY = "CHECK_FINISHED_KEY";
	/**
	 * This value is stored under CHECK_FINISHED_KEY when a progress event sees 100 percent.
	 */
	private static final String FINISHED_MARK = "START_MARK";
	// 给导入单独设置线程池
	private static final ThreadPool myThreadPool;
	// 批量导入时，控制处理线程并发数
	public static final int MY_THREAD_COUNT;

	static {
		// Falls back to 12 when the property is absent or not an integer; for example "abc" throws
		// NumberFormatException, which is logged, and 12 is kept. Any parsed value is used as is.
		int threadmax = 12;
		try {
			threadmax = Integer.parseInt(System.getProperty("bos.importing.thread.max", "12"));
		} catch (NumberFormatException e) {
			log.error("--警告：MC参数bos.importing.thread.max配置错误，请联系运维检查！");
		}
		MY_THREAD_COUNT = threadmax;
		// Static, so every dialog instance of this plugin submits its import work to this one
		// pool.
		myThreadPool = ThreadPools.newCachedThreadPool("BcmImportThreadPool", 2, MY_THREAD_COUNT);
	}

	@Override
	public void initialize() {
		super.initialize();
		this.addClickListeners(new String[] { "btngodiff" });
		// 主界面正常导入流程
		Object isDryRun = getView().getFormShowParameter().getCustomParam(KEY_IS_DRYRUN_PATTERN);
		// Objects.equals only matches a Boolean value; when the parameter is absent, neither
		// branch runs and both buttons keep their default visibility.
		if (Objects.equals(Boolean.FALSE, isDryRun)) {
			getView().setVisible(Boolean.FALSE, new String[] { "btngodiff" });
			getView().setVisible(Boolean.TRUE, new String[] { "btnresult" });
		}
		// 空跑流程，隐藏结果按钮
		if (Objects.equals(Boolean.TRUE, isDryRun)) {
			getView().setVisible(Boolean.FALSE, new String[] { "btnresult" });
		}
		// The suspend button stays hidden until a progress event reports a readable snapshot.
		getView().setVisible(Boolean.FALSE, new String[] { "btnsuspend" });
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// Re-applied after binding so the user-defined-property and default-value imports still
		// hide the continue and confirm buttons.
		setContinueImportUnVisible();
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		IFormView view = getView();
		view.setVisible(Boolean.FALSE,
				new String[] { "failpanel", "successpanel", "btnclose", "btnok", "suspendpanel", "btngodiff" });
		FormShowParameter params = getView().getFormShowParameter();
		// 引入云单据需要鉴权使用这里的appId，引入excel模板可以不传这个参数
		String appid = (String) params.getCustomParam("ServiceAppId");
		String checkRightAppId = (String) params.getCustomParam("CheckRightAppId");// 引入云单据需要鉴权使用这里的appIds多个用逗号分隔
		String billFormId = (String) params.getCustomParam("BillFormId");
		String listName = (String) params.getCustomParam("ListName");
		// 自定义插件, 返回IImportDataPlugin.
		String pluginName = (String) params.getCustomParam("ImportPlugin");
		String url = (String) params.getCustomParam("Url");
		String opSaveKey = (String) params.getCustomParam("OpSave");
		String importType = (String) params.getCustomParam("Type");
		String keyfields = (String) params.getCustomParam("KeyFields");
		boolean forUpdateMultiLangFields = Boolean
				.parseBoolean((String) params.getCustomParam("ForUpdateMultiLangFields"));
		Label title = (Label) this.getControl("title");
		title.setText(listName);

		// The log must be created first, because its id is the key the import context and both
		// caches use.
		Object logId = this.createImportlog(billFormId, listName);
		// 缓存下日志id
		getView().getParentView().getPageCache().put(IMPORT_PROGRESS_ID, logId.toString());
		getPageCache().put(IMPORT_PROGRESS_ID, logId.toString());
		ProgressBar progress = (ProgressBar) getControl("progressbarap");
		try {
			progress.start();
			final RequestContext rc = RequestContext.get();
			ImportContext ctx = new ImportContext(getView(), logId.toString(), appid, checkRightAppId, listName,
					billFormId, opSaveKey, url).addOption("importtype", importType).addOption("KeyFields", keyfields)
							.addOption("ForUpdateMultiLangFields", forUpdateMultiLangFields)
							// 传递模型id和维度id
							.addOption(OPTION_KEY_IMPORT_MODEL_ID, params.getCustomParam(OPTION_KEY_IMPORT_MODEL_ID))
							.addOption(OPTION_KEY_IMPORT_DIMENSION_ID,
									params.getCustomParam(OPTION_KEY_IMPORT_DIMENSION_ID));
			// 缓存引入界面传过来的参数,用于向导的继续引入
			String dryRunParams = SerializationUtils.serializeToBase64(params);
			// Stored in the parent view's cache, so the parameters outlive this dialog for a later
			// continued import.
			getView().getParentView().getPageCache().put(CACHE_KEY_DRYRUN_FORMPARAMS, dryRunParams);
			ctx.addOption(OPTION_KEY_IMPORTING_VIEW, getView().getParentView());
			// 未更新多语言字段且指定了插件时，走自定义引入插件
			Object o = (!forUpdateMultiLangFields && StringUtils.isNotBlank(pluginName))
					? (IImportDataPlugin) Class.forName(pluginName).newInstance()
					: new BatchImportPlugin();
			// True for the default branch, and also when the named custom plugin class extends
			// BatchImportPlugin; a class that does not implement IImportDataPlugin fails the cast
			// and lands in the catch.
			if (o instanceof BatchImportPlugin) {
				// The batch plugin receives the ordered step names, parse first and import second.
				BatchImportPlugin batchPlugin = ((BatchImportPlugin) o).setContext(rc, ctx,
						Arrays.asList("resolveExcel", "importData"));
				myThreadPool.submit(batchPlugin);
				myThreadPool.submit(batchPlugin);
			} else {
				ImportConfig conf = new ImportConfig(getView(), ctx);
				// The plain-plugin path wraps each step in its own ImportDataTask that shares one
				// ImportConfig.
				myThreadPool.submit(new ImportDataTask(rc, conf, "resolveExcel"));
				myThreadPool.submit(new ImportDataTask(rc, conf, "importData"));
			}
		} catch (Throwable ex) {
			// Class loading, instantiation and submission failures all end here: the bar is forced
			// to 100 percent, a KDBizException message is shown verbatim, any other error gets a
			// generic text, and the message is appended to the import log.
			log.error(ex);
			progress.setPercent(100,
					ResManager.loadKDString("异常中断", "ImportingPlugin_0", "epm-far-formplugin", new Object[0]));
			String errMsg = ex instanceof KDBizException ? ex.getMessage()
					: ResManager.loadKDString("引入过程中失败，请查日志分析", "ImportingPlugin_1", "epm-far-formplugin",
							new Object[0]);
			this.getView().showErrorNotification(errMsg);
			ImportLogHelper.append(logId, errMsg);
		}
		// 自定义属性或维度默认值导入时，继续引入和确定按钮不可见
		setContinueImportUnVisible();

	}

	/**
	 * Builds a bos_importlog record with bill status C, import status 0, the current time and a
	 * number from the code rule service. It saves the record, caches the saved primary key under
	 * the ImportDataTask key for this bill form and page, and returns that key.
	 */
	private Object createImportlog(String billFormId, String name) {
		DynamicObjectType objType = EntityMetadataCache.getDataEntityType("bos_importlog");
		DynamicObject dyn = (DynamicObject) objType.createInstance();
		dyn.set("name", name);
		dyn.set("billstatus", "C");
		dyn.set("importstatus", "0");
		dyn.set("createtime", TimeServiceHelper.now());
		ICodeRuleService coderule = (ICodeRuleService) ServiceFactory.getService(ICodeRuleService.class);
		String billno = coderule.getNumber("bos_importlog", dyn, null);
		dyn.set("billno", billno);
		Object[] dynos = BusinessDataWriter.save(objType, new Object[] { dyn });
		// The first returned object is the saved instance, so its primary key is the stored one.
		dyn = (DynamicObject) dynos[0];
		this.getPageCache().put(ImportDataTask.getCacheKey(billFormId, this.getView().getPageId()),
				String.valueOf(dyn.getPkValue()));
		return dyn.getPkValue();
	}

	/**
	 * When the cache entry is missing, the JSON parse yields null, so only the event's progress is
	 * set, to 0.
	 */
	private void superOnProgress(ProgressEvent evt) {
		int importProgress = 0;
		String cacheLogStr = getPageCache().get("Cached_Import_Logger");
		log.info("Cached_Import_Logger<----" + cacheLogStr);
		IFormView view = getView();
		JSONObject info = JSON.parseObject(cacheLogStr);
		if (info != null) {
			importProgress = info.getIntValue("progress");
			// A negative progress without an "err" entry shows the generic unknown-error text.
			// This branch returns before setProgress, so the event's progress is left unset.
			if (importProgress < 0 || info.containsKey("err")) {
				String err = info.containsKey("err") ? (String) info.get("err")
						: ResManager.loadKDString("引入过程遇到未知错误。", "ImportingPlugin_2", "epm-far-formplugin",
								new Object[0]);
				view.showErrorNotification(err);
				ProgressBar progressbar = (ProgressBar) getControl("progressbarap");
				progressbar.stop();
				return;
			}
			Label currRow = (Label) getControl("currentrow");
			Label rowCount = (Label) getControl("rowcount");
			Label handlecount = (Label) getControl("handlecount");
			int row = info.getIntValue("curRowNum");
			// A negative total row count is clamped to 0. A negative current row leaves both row
			// labels unchanged.
			int lastrow = Math.max(0, info.getIntValue("totalRowNum"));
			view.setVisible(Boolean.TRUE, new String[] { "btnsuspend" });
			view.setVisible(Boolean.FALSE, new String[] { "buttonap" });

			int total = info.getIntValue("total");
			if (row >= 0) {
				currRow.setText("" + row);
				rowCount.setText("" + lastrow);
			}

			handlecount.setText("" + total);
			// Completion: with total 10 and failed 3, the success label reads 7 and the failed
			// label 3. With failed 0, only the all-success panel with 10 is shown.
			if (importProgress >= 100) {
				view.hideLoading();
				view.setVisible(Boolean.FALSE,
						new String[] { "importpanel", "btncancel", "btnsuspend", "suspendpanel" });
				view.setVisible(Boolean.TRUE, new String[] { "buttonap" });
				int failed = info.getIntValue("failed");
				if (failed > 0) {
					Label success = (Label) getControl("success");
					Label fail = (Label) getControl("failed");
					success.setText("" + (total - failed));
					fail.setText("" + failed);
					view.setVisible(Boolean.TRUE, new String[] { "failpanel" });
					// The confirm button appears only when the caller passed a non-blank
					// OperateKey.
					if (StringUtils
							.isNotBlank((CharSequence) view.getFormShowParameter().getCustomParam("OperateKey"))) {
						view.setVisible(Boolean.TRUE, new String[] { "btnok" });
					}

					Map<String, Object> notHidden = new HashMap<>();
					notHidden.put("gr", 1);
					view.updateControlMetadata("failpanel", notHidden);
				} else {
					Label success = (Label) getControl("successall");
					success.setText("" + total);
					view.setVisible(Boolean.TRUE, new String[] { "successpanel" });

					Map<String, Object> notHidden = new HashMap<>();
					notHidden.put("gr", 1);
					view.updateControlMetadata("successpanel", notHidden);
				}

				// Clears the entry "IMPT_SUSPEND_" plus the bill form id in the app cache of the
				// bill's own application.
				this.getAppCache(view).remove(this.getSuspendKey(view));
				// 恢复，便于下通开始
				getPageCache().remove(CHECK_START_KEY);
				getPageCache().put(CHECK_FINISHED_KEY, FINISHED_MARK);
			}

			// The progress bar's "itime" metadata is set to 3000 only once a positive total row
			// count has been reported.
			if (lastrow > 0) {
				Map<String, Object> meta = new HashMap<>();
				meta.put("itime", 3000);
				view.updateControlMetadata("progressbarap", meta);
			}
		}
		evt.setProgress(importProgress);
	}

	private IAppCache getAppCache(IFormView view) {
		String billFormId = (String) view.getFormShowParameter().getCustomParam("BillFormId");
		// The cache is chosen by the application that owns the BillFormId entity, not by this
		// form's app.
		String appId = EntityMetadataCache.getDataEntityType(billFormId).getAppId();
		return AppCache.get(appId);
	}

	private String getSuspendKey(IFormView view) {
		String billFormId = (String) view.getFormShowParameter().getCustomParam("BillFormId");
		return "IMPT_SUSPEND_" + billFormId;
	}

	@Override
	public void onProgress(ProgressEvent evt) {
		// Buttons are re-hidden after the snapshot is processed, because processing can make the
		// confirm button visible.
		superOnProgress(evt);
		setContinueImportUnVisible();
	}

	private void setContinueImportUnVisible() {
		IFormView view = getView();
		FormShowParameter showParam = view.getFormShowParameter();
		String definedPro = (String) showParam.getCustomParam("fromUserDefinedPropertyImport");
		String defaultValue = (String) showParam.getCustomParam("fromDimDefaultValue");
		// Either parameter being non-empty hides both the continue and the confirm buttons.
		if (StringUtils.isNotEmpty(definedPro) || StringUtils.isNotEmpty(defaultValue)) {
			getView().setVisible(false, new String[] { "btngodiff" });
			getView().setVisible(false, new String[] { "btnok" });
		}

	}

}
