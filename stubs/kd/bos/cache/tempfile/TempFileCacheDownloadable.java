// Stand-in of the host platform: a temporary file cache whose files can be read back by config key and id.
package kd.bos.cache.tempfile;

import java.io.InputStream;

public interface TempFileCacheDownloadable {

    Content get(String configKey, String id);

    interface Content {

        String getFilename();

        InputStream getInputStream();
    }
}
