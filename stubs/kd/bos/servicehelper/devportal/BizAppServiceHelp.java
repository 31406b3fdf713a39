// Stand-in of the host platform: the application a form belongs to (from the form's metadata).
package kd.bos.servicehelper.devportal;

import kd.bos.standin.Meta;

public class BizAppServiceHelp {

    /** The app of the form's metadata, or null when it names none. */
    public static String getAppIdByFormNum(String formNum) {
        Meta meta = Meta.of(formNum);
        return meta == null ? null : meta.app;
    }
}
