package kd.epm.far.formplugin.disclosure.report;
import org.junit.jupiter.api.Test;
import com.alibaba.fastjson.JSON;
import kd.epm.far.business.fidm.report.dto.ReportEditFormInput;
class ZzMapTest {
    @Test
    void m() {
        ReportEditFormInput in = new ReportEditFormInput();
        in.getChapterPermMap().put(5L, "2");
        ReportEditFormInput out = JSON.parseObject(JSON.toJSONString(in), ReportEditFormInput.class);
        System.out.println("MAPGET " + out.getChapterPermMap().get(5L) + " " + out.getChapterPermMap().keySet().iterator().next().getClass());
    }
}
