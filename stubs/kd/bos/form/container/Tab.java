// Stand-in of the host platform: a tab control: its pages (the metadata's tabpage controls in order) and the current page.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Container {
    private final List<Control> items = new ArrayList<>();
    private final List<TabSelectListener> listeners = new ArrayList<>();
    private String currentTab;

    public List<Control> getItems() {
        return items;
    }

    public void addTabSelectListener(TabSelectListener listener) {
        listeners.add(listener);
    }

    public String getCurrentTab() {
        if (currentTab == null && !items.isEmpty()) {
            currentTab = items.get(0).getKey();
        }
        return currentTab;
    }

    /** Shows a page by code, as the platform does: no select event. */
    public void activeTab(String tabKey) {
        currentTab = tabKey;
        print("tab " + key + ": " + tabKey);
    }

    /** The user selects a page. */
    public void selectTab(String tabKey) {
        currentTab = tabKey;
        TabSelectEvent evt = new TabSelectEvent(this, tabKey);
        new ArrayList<>(listeners).forEach(l -> l.tabSelected(evt));
    }
}
