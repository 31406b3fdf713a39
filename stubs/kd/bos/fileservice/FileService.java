// Stand-in of the host platform: the file service, files kept under a temporary folder by their path.
package kd.bos.fileservice;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

public class FileService {

    private final Path root;

    FileService(Path root) {
        this.root = root;
    }

    /** Stores the file and returns its path; an existing file is replaced unless a new one is asked for. */
    public String upload(FileItem item) {
        String path = item.getPath().startsWith("/") ? item.getPath() : "/" + item.getPath();
        Path file = root.resolve(path.substring(1));
        if (Files.exists(file) && item.isCreateNewFileWhenExists()) {
            path = path + "." + System.nanoTime();
            file = root.resolve(path.substring(1));
        }
        try {
            Files.createDirectories(file.getParent());
            Files.copy(item.getInputStream(), file, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return path;
    }

    /** The content of the file stored at the path. */
    public InputStream getInputStream(String path) {
        try {
            return Files.newInputStream(root.resolve(path.startsWith("/") ? path.substring(1) : path));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
