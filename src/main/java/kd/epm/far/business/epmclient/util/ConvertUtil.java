/*
 * Copies a ResultInfo's success flag, message and data into an EpmApiOutput, so client endpoints
 * answer in one shape.
 */
package kd.epm.far.business.epmclient.util;

import kd.epm.far.business.common.util.ResultInfo;
import kd.epm.far.business.epmclient.dto.EpmApiOutput;

public class ConvertUtil {

    public static EpmApiOutput toApiOutput(ResultInfo result) {
        EpmApiOutput output = new EpmApiOutput(result.isSuccess(), result.getMessage());
        output.setData(result.getData());
        return output;
    }
}
