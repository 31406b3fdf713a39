// Stand-in of the host platform: temporary files kept under a temporary folder, reached by a download url.
package kd.bos.cache;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.standin.Store;

public class TempFileCache implements TempFileCacheDownloadable {

    static final String CONFIG_KEY = "standin";
    private static Path folder;

    /** Saves the content (in place of an earlier file of the same id) and returns its download url ("...?configKey=standin&id=N"). */
    public String saveAsUrl(String fileName, InputStream in, int timeoutSeconds) {
        // timeoutSeconds is ignored in this stub, so a file stays until remove is called. The
        // platform cache expires a file after that many seconds.
        String id = String.valueOf(Store.nextId());
        try {
            Path dir = Files.createDirectories(folder().resolve(id));
            try (var old = Files.list(dir)) {
                for (Path file : old.collect(java.util.stream.Collectors.toList())) {
                    Files.delete(file);
                }
            }
            Files.copy(in, dir.resolve(fileName), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return "http://localhost/tempfile/download.do?configKey=" + CONFIG_KEY + "&id=" + id;
    }

    public InputStream getInputStream(String url) {
        return get(CONFIG_KEY, url.substring(url.lastIndexOf("id=") + 3).split("&")[0]).getInputStream();
    }

    /** Removes the file behind a download url. */
    public void remove(String url) {
        String id = url.substring(url.lastIndexOf("id=") + 3).split("&")[0];
        try (var files = Files.walk(folder().resolve(id))) {
            files.sorted(java.util.Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public Content get(String configKey, String id) {
        try (var files = Files.list(folder().resolve(id))) {
            Path file = files.findFirst().orElseThrow(() -> new IllegalArgumentException("no temp file " + id));
            return new Content() {
                @Override
                public String getFilename() {
                    return file.getFileName().toString();
                }

                @Override
                public InputStream getInputStream() {
                    try {
                        return Files.newInputStream(file);
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
                }
            };
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static synchronized Path folder() throws IOException {
        if (folder == null) {
            folder = Files.createTempDirectory("far-tempfile");
        }
        return folder;
    }
}
