// Stand-in of the host platform: the session: page caches of open pages by page id.
package kd.bos.mvc;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.standin.FormRuntime;

public class SessionManager {
    private static final SessionManager CURRENT = new SessionManager();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    public IPageCache getPageCache(String pageId) {
        IFormView view = FormRuntime.page(pageId);
        return view == null ? null : view.getPageCache();
    }

    public IFormView getView(String pageId) {
        return FormRuntime.page(pageId);
    }
}
