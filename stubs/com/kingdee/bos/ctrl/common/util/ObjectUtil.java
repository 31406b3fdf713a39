// Stand-in of the host platform: null-safe object equality.
package com.kingdee.bos.ctrl.common.util;

import java.util.Objects;

public class ObjectUtil {

    public static boolean equals(Object a, Object b) {
        return Objects.equals(a, b);
    }
}
