/*
 * Builds a one-string error report from a title, the exception message, the request trace id and
 * only those stack frames whose class is under kd.epm.far.
 */
package kd.epm.far.formplugin.faranalysis.uitls;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;

public class AnalysisExceptionHelper {
    /**
     * Each kept frame is formatted as "file:line frame" followed by two newlines, and the frames
     * are joined with commas.
     */
    public static String buildExceptionMsg(String title,Throwable e, int stackLimit) {
        List<String> stackMsgs = Arrays.stream(e.getStackTrace())
                .filter(ele -> Objects.nonNull(ele.getClassName()) && ele.getClassName().startsWith("kd.epm.far"))
                .map(ele -> String.format("%s:%s %s \n\n", ele.getFileName(), ele.getLineNumber(),ele.toString()))
                .collect(Collectors.toList());
        // A stackLimit of zero or below keeps every matching frame. For example, a limit of 3 with
        // 5 matches keeps the first 3.
        if (stackLimit > 0) {
            stackMsgs = stackMsgs.subList(0, Math.min(stackMsgs.size(), stackLimit));
        }
        return String.format("%s\r\n %s[%s] %s", title, e.getMessage(), RequestContext.get().getTraceId(), String.join(",", stackMsgs));
    }

}
