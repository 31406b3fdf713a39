// Stand-in of the host platform: hands out the file service (folder far.fileDir, by default a temporary one).
package kd.bos.fileservice;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class FileServiceFactory {

    private static FileService attachment;

    public static synchronized FileService getAttachmentFileService() {
        if (attachment == null) {
            try {
                String dir = System.getProperty("far.fileDir");
                Path root = dir == null ? Files.createTempDirectory("far-files") : Files.createDirectories(Paths.get(dir));
                attachment = new FileService(root);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return attachment;
    }
}
