// Stand-in of the host platform: where and how a form opens.
package kd.bos.form;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class OpenStyle implements Serializable {
    private static final long serialVersionUID = 1L;
    private ShowType showType = ShowType.MainNewTabPage;
    private String targetKey;
    private StyleCss inlineStyleCss;
    private final Map<String, String> custParam = new HashMap<>();

    public ShowType getShowType() {
        return showType;
    }

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }

    public String getTargetKey() {
        return targetKey;
    }

    public void setTargetKey(String targetKey) {
        this.targetKey = targetKey;
    }

    public StyleCss getInlineStyleCss() {
        return inlineStyleCss;
    }

    public void setInlineStyleCss(StyleCss inlineStyleCss) {
        this.inlineStyleCss = inlineStyleCss;
    }

    /** Parameters the opener gives the form's client side (home-page cards get their cardId here). */
    public Map<String, String> getCustParam() {
        return custParam;
    }
}
