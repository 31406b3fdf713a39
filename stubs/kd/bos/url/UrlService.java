// Stand-in of the host platform: the server's address; far.domainUrl, by default a local one.
package kd.bos.url;

public class UrlService {

    public static String getDomainContextUrl() {
        return System.getProperty("far.domainUrl", "http://localhost:8080/ierp/");
    }

    /** The full address of a stored attachment: a path is put under the server's address. */
    public static String getAttachmentFullUrl(String url) {
        if (url == null || url.startsWith("http://") || url.startsWith("https://")) {
            return url;
        }
        return getDomainContextUrl() + "attachment/download.do?path=" + url;
    }
}
