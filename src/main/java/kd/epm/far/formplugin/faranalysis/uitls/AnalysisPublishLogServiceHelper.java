/*
 * Creates and batch-saves publish log records for analysis templates. newAnalysisPublishLog only
 * builds an unsaved far_analysispublish_log object, stamped with the current user and time. The
 * caller collects these objects and passes them to batchInsertAnalysisPublishLog to be written.
 */
package kd.epm.far.formplugin.faranalysis.uitls;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class AnalysisPublishLogServiceHelper {

    /**
     * 分析方案发布日志
     */
    public static DynamicObject newAnalysisPublishLog(Long analysisTemplateId,String publishName,String publishPath,String publishType) {
        // The object is not persisted here. It is written only when it passes through
        // batchInsertAnalysisPublishLog.
        DynamicObject publishLog = BusinessDataServiceHelper.newDynamicObject("far_analysispublish_log");
        publishLog.set("publishpath",publishPath);
        publishLog.set("publishname",publishName);
        publishLog.set("analysistemplateid",analysisTemplateId);
        publishLog.set("publishtype",publishType);
        publishLog.set("publisher", RequestContext.get().getCurrUserId());
        publishLog.set("publishdate",new Date());
        return publishLog;
    }

    /**
     * 批量保存发布日志
     */
    public static void batchInsertAnalysisPublishLog(List<DynamicObject> logs) {
        if (logs.size() > 0) {
            // The type of the first log is used for every save, so all logs in the list must share
            // that type. An empty list saves nothing.
            DynamicObjectType objectType = logs.get(0).getDynamicObjectType();
            int batchSize = 999 ;
            // With 2500 logs, the loop saves 999, then 999 more, and the tail saves the last 502.
            // Exactly 999 logs take this loop path and produce one save, which leaves the tail
            // empty.
            if (logs.size() < batchSize) {
                BusinessDataWriter.save(objectType,logs.toArray(new DynamicObject[0]));
            } else {
                List<DynamicObject> batch = new ArrayList<>(batchSize);
                Iterator<DynamicObject> logIter = logs.iterator();
                while (logIter.hasNext()) {
                    DynamicObject log = logIter.next();
                    batch.add(log);
                    if (batch.size() >= batchSize)  {
                        BusinessDataWriter.save(objectType,batch.toArray(new DynamicObject[0]));
                        batch.clear();
                    }
                }
                if (!batch.isEmpty()) {
                    BusinessDataWriter.save(objectType,batch.toArray(new DynamicObject[0]));
                    batch.clear();
                }
            }
        }
    }

}
