/*
 * Allows only one editor per chapter through a mutex keyed by chapter id, form id and the edit
 * operation. The page-cache variants record the chapter this page locked under curlockedchapter.
 * Because of that, a repeat lock by the same user from the same page still returns 1, and release
 * acts only on the chapter the page itself holds. The client variants have no cache; they compare
 * the lock's userid with the current user, gated by isPageLock. Each release must use the same
 * form id as its lock.
 */
package kd.epm.far.business.fidm.chapter;

import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IPageCache;
import kd.bos.util.StringUtils;
import kd.epm.far.business.common.mutex.MutexServiceHelper;

/**
 * 章节编辑锁：同一章节同时只能一人编辑；页面缓存 curlockedchapter 记本页锁住的章节
 */
public class LockChapterHelper {

    /**
     * The operation name is shared by every request, lookup and release, so all methods address
     * the same lock.
     */
    private static final String OPERATION = "edit";

    /**
     * 加锁：1 成功，2 被他人锁定（提示放入 tips）
     */
    public static int lockChapter(String formId, IPageCache pageCache, String chapterId, List<String> tips) {
        if (MutexServiceHelper.request(chapterId, formId, OPERATION)) {
            pageCache.put("curlockedchapter", chapterId);
            return 1;
        }
        Map<String, String> lock = MutexServiceHelper.getLockInfo(chapterId, formId, OPERATION);
        // A failed request still counts as success when the lock belongs to the current user and
        // this page's cache already names the chapter.
        if (lock != null && String.valueOf(RequestContext.get().getCurrUserId()).equals(lock.get("userid"))
                && chapterId.equals(pageCache.get("curlockedchapter"))) {
            return 1;
        }
        tips.add(ResManager.loadKDString("章节正在被其他用户编辑，当前只能查看。", "LockChapterHelper_0", "epm-far-business"));
        return 2;
    }

    public static void releaseChapter(String formId, IPageCache pageCache, String chapterId) {
        // Empty ids, and chapters this page did not lock, are ignored, so a page never releases a
        // lock it does not hold.
        if (StringUtils.isEmpty(chapterId) || !chapterId.equals(pageCache.get("curlockedchapter"))) {
            return;
        }
        MutexServiceHelper.release(chapterId, formId, OPERATION);
        pageCache.remove("curlockedchapter");
    }

    /**
     * 客户端加锁（没有页面缓存）：1 成功，2 被他人锁定（提示放入 tips）；isPageLock 为客户端已持有锁时，
     * 当前用户自己的锁也算成功
     */
    public static int lockChapter(String formId, String chapterId, boolean isPageLock, List<String> tips) {
        if (MutexServiceHelper.request(chapterId, formId, OPERATION)) {
            return 1;
        }
        if (isPageLock && isOwnLock(formId, chapterId)) {
            return 1;
        }
        tips.add(ResManager.loadKDString("章节正在被其他用户编辑，当前只能查看。", "LockChapterHelper_0", "epm-far-business"));
        return 2;
    }

    /**
     * 客户端解锁：只解当前用户持有的锁
     */
    public static void releaseChapter(String formId, String chapterId, boolean isPageLock) {
        if (StringUtils.isEmpty(chapterId) || !isPageLock || !isOwnLock(formId, chapterId)) {
            return;
        }
        MutexServiceHelper.release(chapterId, formId, OPERATION);
    }

    /**
     * Returns true only when lock info exists and its userid equals the current user's id as a
     * string.
     */
    private static boolean isOwnLock(String formId, String chapterId) {
        Map<String, String> lock = MutexServiceHelper.getLockInfo(chapterId, formId, OPERATION);
        return lock != null && String.valueOf(RequestContext.get().getCurrUserId()).equals(lock.get("userid"));
    }
}
