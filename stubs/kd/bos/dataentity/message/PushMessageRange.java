// Stand-in of the host platform: where a push message goes.
package kd.bos.dataentity.message;

public enum PushMessageRange {
    RootPage, Page, User
}
