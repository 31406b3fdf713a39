/*
 * Copies theme analysis records, with their board rows, into new records, and checks whether a
 * copied number already exists. copyThemeAnalysisToNew deep-clones each given record and gives the
 * clone a fresh global id, number, name, creator and creation time. It then reads the source
 * record's boards in sequence order and builds new boards that point at the clone's id. Every
 * object is built first and saved afterwards inside a required transaction.
 * isExistNumberThemeAnalysis looks within one model for the "_copy" form of a number.
 */
package kd.epm.far.formplugin.faranalysis.themeanalysis;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.far.common.common.util.GlobalIdUtil;

public class ThemeAnalysisServiceHelper {

    /**
     * 根据原有的复制数据
     */
    public static void copyThemeAnalysisToNew(List<DynamicObject> dyList, String number, String name) {
        // Both lists are filled completely before any save, so a failure while building the copies
        // writes nothing.
        List<DynamicObject> saveList = new ArrayList<>(2);
        List<DynamicObject> saveBoardList = new ArrayList<>(2);
        for (DynamicObject dynamicObject : dyList) {
            CloneUtils cloneUtils = new CloneUtils(true, true);
            DynamicObject clone = (DynamicObject) cloneUtils.clone(dynamicObject);
            // The new id is kept because every copied board refers to it as its themeanalysis.
            long analysisId = GlobalIdUtil.genGlobalLongId();
            clone.set("id", analysisId);
            // A null number or name falls back to the source value plus "_copy", e.g. "T01"
            // becomes "T01_copy".
            clone.set("number", Objects.nonNull(number) ? number : clone.getString("number") + "_copy");
            clone.set("name", Objects.nonNull(name) ? name : clone.getString("name") + "_copy");
            clone.set("creator", RequestContext.get().getCurrUserId());
            clone.set("createtime", new Date());
            saveList.add(clone);

            // Boards are found through the source record's model and id, because the clone's new
            // id has no boards yet.
            QFilter boardfilter = new QFilter("model", "=", dynamicObject.get("model.id"));
            boardfilter.and("themeanalysis", "=", dynamicObject.getLong("id"));
            DynamicObjectCollection boardAnlysisList = QueryServiceHelper.query("far_themeanalysisboard",
                    "name,viewdata,defaultparam,sequence", new QFilter[] {boardfilter}, "sequence");
            for (DynamicObject board : boardAnlysisList) {
                // Each board is built fresh rather than cloned: id, number and masterid come from
                // separate generator calls, status is "C", enable is "1", and the current user and
                // time fill the audit fields; the copied sequence keeps the original order.
                DynamicObject newBoard = BusinessDataServiceHelper.newDynamicObject("far_themeanalysisboard");
                newBoard.set("id", GlobalIdUtil.genGlobalLongId());
                newBoard.set("number", GlobalIdUtil.genGlobalLongId());
                newBoard.set("name", board.getString("name"));
                newBoard.set("themeanalysis", analysisId);
                newBoard.set("viewdata", board.getString("viewdata"));
                newBoard.set("defaultparam", board.getString("defaultparam"));
                newBoard.set("model", clone.getLong("model.id"));
                newBoard.set("status", "C");
                newBoard.set("enable", "1");
                newBoard.set("masterid", GlobalIdUtil.genGlobalLongId());
                newBoard.set("createtime", TimeServiceHelper.now());
                newBoard.set("creator", RequestContext.get().getCurrUserId());
                newBoard.set("modifier", RequestContext.get().getCurrUserId());
                newBoard.set("modifytime", TimeServiceHelper.now());
                newBoard.set("sequence", board.getInt("sequence"));
                saveBoardList.add(newBoard);
            }
        }

        // On any save error the transaction is marked for rollback and the error is rethrown as a
        // KDBizException carrying its message.
        try (TXHandle tx = TX.required()) {
            try {
                SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));
                // Boards are saved only when there are some, and only after their parent records.
                if (saveBoardList.size() > 0) {
                    SaveServiceHelper.save(saveBoardList.toArray(new DynamicObject[0]));
                }
            } catch (Exception e) {
                tx.markRollback();
                throw new KDBizException(e, new ErrorCode("", e.getMessage()));
            }
        }
    }

    /**
     * 主题分析列表是否存在编码为number的主题分析
     *
     * @param number 编码
     */
    public static boolean isExistNumberThemeAnalysis(Long modelId, String number) {
        // The "_copy" suffix is added here, so passing "T01" tests whether "T01_copy" already
        // exists in the model.
        return QueryServiceHelper.exists("far_themeanalysis",
                new QFilter("number", "=", number + "_copy").and(new QFilter("model", "=", modelId)).toArray());
    }

}
