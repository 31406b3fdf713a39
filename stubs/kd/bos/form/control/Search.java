// Stand-in of the host platform: a search box; enter raises search events.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;

public class Search extends Control {
    private final List<SearchEnterListener> enterListeners = new ArrayList<>();
    private String searchKey;

    public void addEnterListener(SearchEnterListener listener) {
        enterListeners.add(listener);
    }

    public void setSearchKey(String searchKey) {
        this.searchKey = searchKey;
        print("search " + key + ": " + searchKey);
    }

    public String getSearchKey() {
        return searchKey;
    }

    /** The user typed text and pressed enter. */
    public void fireSearch(String text) {
        SearchEnterEvent evt = new SearchEnterEvent(this, text);
        new ArrayList<>(enterListeners).forEach(l -> l.search(evt));
    }
}
