/*
 * Looks up client installer records in fidm_epmclientversion and treats the row with the latest
 * release date as the current one. getVersion and the isLatest branch of
 * getEpmClientPackageInfoByVersion share the private latest() query, and getFileBytes fetches a
 * stored file url through DisclosureFileHelper.
 */
package kd.epm.far.business.epmclient;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.far.business.epmclient.dto.EpmClientVersion;
import kd.epm.far.business.fidm.base.DisclosureFileHelper;

/**
 * 客户端安装包（fidm_epmclientversion）：按发布日期最新的为当前版本
 */
public class VersionHelper {

    private static final String ENTITY = "fidm_epmclientversion";

    public static String getVersion() {
        DynamicObject latest = latest();
        // Gives "" rather than null when no installer row exists.
        return latest == null ? "" : latest.getString("version");
    }

    /**
     * @param isLatest true 取最新的安装包，否则取该版本的
     */
    public static EpmClientVersion getEpmClientPackageInfoByVersion(String version, boolean isLatest) {
        // The by-version branch uses queryOne, so a version with no row ends in the null return
        // below.
        DynamicObject row = isLatest ? latest()
                : QueryServiceHelper.queryOne(ENTITY, "version,fileurl,description", new QFilter("version", "=", version).toArray());
        if (row == null) {
            return null;
        }
        EpmClientVersion info = new EpmClientVersion();
        info.setVersion(row.getString("version"));
        info.setFileUrl(row.getString("fileurl"));
        info.setDescription(row.getString("description"));
        return info;
    }

    public static byte[] getFileBytes(String fileUrl) {
        return DisclosureFileHelper.getFileBytes(fileUrl, false);
    }

    private static DynamicObject latest() {
        // Sorted by releasedate descending and limited to one row; null when the entity has no
        // rows.
        return QueryServiceHelper.query(ENTITY, "version,fileurl,description,releasedate", new QFilter[0], "releasedate desc", 1)
                .stream().findFirst().orElse(null);
    }
}
