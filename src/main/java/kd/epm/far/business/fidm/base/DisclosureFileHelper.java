/*
 * Stores disclosure content as bytes in one of two places: the attachment file service, addressed
 * by a full URL, or the shared temp-file cache for a limited time. Content is read back from
 * either store by URL. The upload, copy and temp-copy methods are built on saveFile, saveTempFile
 * and getFileBytes; the remaining methods are string helpers for file names and URLs.
 */
package kd.epm.far.business.fidm.base;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Base64;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.id.ID;
import kd.bos.url.UrlService;
import kd.bos.util.StringUtils;

/**
 * 信息披露的文件（章节内容、图片、上传的 Word）：存入平台的文件服务，按地址读取
 */
public class DisclosureFileHelper {

    private static final int TIMEOUT = 7200;

    private static TempFileCache cache() {
        return CacheFactory.getCommonCacheFactory().getTempFileCache();
    }

    /**
     * 保存内容，返回地址
     */
    public static String saveFile(String fileName, byte[] content) {
        // The stored path is fidm/<new long id>/<fileName>, so two saves with the same name land
        // in different folders.
        FileItem item = new FileItem(fileName, "fidm/" + ID.genLongId() + "/" + fileName, new ByteArrayInputStream(content));
        return UrlService.getAttachmentFullUrl(FileServiceFactory.getAttachmentFileService().upload(item));
    }

    /**
     * 保存为临时文件（两小时后失效），返回地址
     */
    public static String saveTempFile(String fileName, byte[] content) {
        return cache().saveAsUrl(fileName, new ByteArrayInputStream(content), TIMEOUT);
    }

    /**
     * 上传文件（isBase64 为真时内容是 base64 文本，可带 data:...;base64, 前缀），返回地址
     */
    public static String uploadGenealFile(String formId, long pkId, String fileName, String content, boolean isBase64) {
        byte[] bytes;
        if (isBase64) {
            // Removes everything up to and including the first comma, so for a "data:...;base64,"
            // prefix only the text after the comma is decoded. Text without a comma is decoded
            // whole, and invalid base64 makes the decoder throw IllegalArgumentException.
            String data = content.contains(",") ? content.substring(content.indexOf(',') + 1) : content;
            bytes = Base64.getDecoder().decode(data);
        } else {
            bytes = content.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        }
        // The stored name is formId_pkId_fileName; for example, form bill, pk 5 and a.png give
        // bill_5_a.png.
        return saveFile(formId + "_" + pkId + "_" + fileName, bytes);
    }

    /**
     * 读取地址上的文件内容（isTempFile 时为临时文件，否则为文件服务中的文件）；地址为空时为 null
     */
    public static byte[] getFileBytes(String url, boolean isTempFile) {
        if (StringUtils.isEmpty(url)) {
            return null;
        }
        // For the file service, the path value is taken from the URL: the text after "path=" up to
        // the next "&". The stream is closed by try-with-resources, and an IOException is rethrown
        // as UncheckedIOException.
        try (InputStream in = isTempFile ? cache().getInputStream(url)
                : FileServiceFactory.getAttachmentFileService().getInputStream(url.substring(url.indexOf("path=") + 5).split("&")[0])) {
            return in.readAllBytes();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * 复制文件，返回新地址
     */
    public static String copyFile(String url, String fileName) {
        // Reads the source from the file service, not from the temp cache, and saves the bytes
        // under a new path.
        return saveFile(fileName, getFileBytes(url, false));
    }

    /**
     * 再存一份临时文件（地址带访问令牌），返回其地址
     */
    public static String uploadTempFile(String url, String urlPrefix, String fileName, boolean addToken) {
        String tempUrl = saveTempFile(fileName, getFileBytes(url, false));
        return addToken ? addToken(tempUrl) : tempUrl;
    }

    public static String addToken(String url) {
        // Appends one query parameter whose value is a fresh long id. It uses "&" when the URL
        // already has a query and "?" otherwise.
        return url + (url.contains("?") ? "&" : "?") + "kdedcba=" + ID.genLongId();
    }

    public static String getUrlPrefix() {
        return UrlService.getDomainContextUrl();
    }

    /**
     * 文件扩展名（小写，不含点）
     */
    public static String getFileType(String fileName) {
        if (StringUtils.isEmpty(fileName) || !fileName.contains(".")) {
            return "";
        }
        // Takes the text after the last dot; for example, "Report.V2.DOCX" gives "docx".
        return fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase(java.util.Locale.ENGLISH);
    }

    public static String getFileNameNotFileType(String fileName) {
        if (StringUtils.isEmpty(fileName)) {
            return "";
        }
        // Strips any folder part split by / or \ and then the last extension; for example,
        // a/b\c.tar.gz gives "c.tar".
        String name = fileName.substring(Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\')) + 1);
        return name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
    }

    /**
     * 随机文件名：标题_随机号.扩展名（扩展名为空时为 docx）
     */
    public static String getRandFileName(String title, String fileType, boolean withRand) {
        String type = StringUtils.isEmpty(fileType) ? "docx" : fileType;
        // For example, title "Q1", an empty type and withRand true give "Q1_<long id>.docx". An
        // empty title becomes "file".
        return (StringUtils.isEmpty(title) ? "file" : title) + (withRand ? "_" + ID.genLongId() : "") + "." + type;
    }
}
