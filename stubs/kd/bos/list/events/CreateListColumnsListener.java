// Stand-in of the host platform: listener asked for changes to a list's columns.
package kd.bos.list.events;

import kd.bos.form.events.BeforeCreateListColumnsArgs;

public interface CreateListColumnsListener {
    default void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
    }
}
