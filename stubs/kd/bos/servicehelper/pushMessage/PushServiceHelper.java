// Stand-in of the host platform: pushes messages to pages; the stand-in prints and keeps them.
package kd.bos.servicehelper.pushMessage;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.message.PushMessage;

public class PushServiceHelper {

    private static final List<PushMessage> PUSHED = new ArrayList<>();

    public static void push(PushMessage message) {
        PUSHED.add(message);
        System.out.println("push " + message);
    }

    public static List<PushMessage> pushed() {
        return PUSHED;
    }
}
