// Stand-in of the host platform: the storage path of an attachment file.
package kd.bos.util;

public class FileNameUtils {

    public static String getAttachmentFileName(String tenantId, String accountId, String appId, String formId,
                                               Object pkId, String fileName) {
        return String.join("/", tenantId, accountId, appId, formId, String.valueOf(pkId), fileName);
    }
}
