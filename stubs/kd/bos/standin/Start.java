// Stand-in of the host platform: the start; opens a form id and runs a script of user actions on it,
// printing what the views show.
package kd.bos.standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;

/**
 * Script lines: seed FILE | open FORMID k=v... | click KEY | item TOOLBAR ITEM | set FIELD VALUE [ROW] |
 * f7 FIELD | f7select FIELD ID | confirm Yes|No|OK|Cancel | closechild [DATA] | custom KEY EVENT [ARGS] |
 * link LIST PK FIELD | select LIST PK... | row LIST PK | dblrow LIST PK | entryrow ENTRY ROW |
 * tree TREE NODE | check TREE NODE true|false | expand TREE NODE | search KEY TEXT | tab TAB PAGE |
 * op OPERATION | print. Lines starting with # are comments.
 */
public final class Start {
    private Start() {
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: Start FORMID SCRIPT|-");
            return;
        }
        List<String> script = "-".equals(args[1])
                ? new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)).lines().toList()
                : Files.readAllLines(Paths.get(args[1]), StandardCharsets.UTF_8);
        FormRuntime.setEcho(true);
        boolean opened = false;
        for (String raw : script) {
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] w = line.split("\\s+", 2);
            String cmd = w[0];
            if ("seed".equals(cmd)) {
                Store.seed(w[1]);
                continue;
            }
            if ("open".equals(cmd)) {
                String[] p = w[1].split("\\s+");
                opened = true;
                if (FormRuntime.open(p[0], params(Arrays.copyOfRange(p, 1, p.length))) == null) {
                    return;
                }
                continue;
            }
            if (!opened) {
                opened = true;
                if (FormRuntime.open(args[0], new LinkedHashMap<>()) == null) {
                    return;
                }
            }
            run(cmd, w.length > 1 ? w[1] : "");
        }
        if (!opened) {
            FormRuntime.open(args[0], new LinkedHashMap<>());
        }
    }

    private static Map<String, Object> params(String[] pairs) {
        Map<String, Object> params = new LinkedHashMap<>();
        for (String pair : pairs) {
            int eq = pair.indexOf('=');
            params.put(pair.substring(0, eq), pair.substring(eq + 1));
        }
        return params;
    }

    private static void run(String cmd, String rest) {
        IFormView view = FormRuntime.current();
        if (view == null && !"confirm".equals(cmd)) {
            throw new IllegalStateException("no page is open for: " + cmd + " " + rest);
        }
        String[] a = rest.isEmpty() ? new String[0] : rest.split("\\s+");
        switch (cmd) {
            case "click":
                FormRuntime.click(view, a[0]);
                break;
            case "item":
                FormRuntime.itemClick(view, a[0], a[1]);
                break;
            case "set":
                FormRuntime.setValue(view, a[0], value(view, a[0], a.length > 1 ? a[1] : null),
                        a.length > 2 ? Integer.parseInt(a[2]) : -1);
                break;
            case "f7":
                FormRuntime.click(view, a[0]);
                break;
            case "f7select":
                FormRuntime.f7Select(view, a[0], value(view, a[0], a[1]));
                break;
            case "confirm":
                FormRuntime.confirm(null, MessageBoxResult.valueOf(a[0]));
                break;
            case "closechild":
                FormRuntime.closeWithData(view, rest.isEmpty() ? null : rest);
                break;
            case "custom":
                String[] c = rest.split("\\s+", 3);
                FormRuntime.customEvent(view, c[0], c[1], c.length > 2 ? c[2] : "");
                break;
            case "link":
                FormRuntime.hyperLinkClick(view, a[0], Long.valueOf(a[1]), a[2]);
                break;
            case "select":
                FormRuntime.selectRows(view, a[0], Arrays.stream(a, 1, a.length).map(Long::valueOf).toArray());
                break;
            case "row":
            case "dblrow":
                FormRuntime.listRowClick(view, a[0], Long.valueOf(a[1]), "dblrow".equals(cmd));
                break;
            case "entryrow":
                FormRuntime.entryRowClick(view, a[0], Integer.parseInt(a[1]));
                break;
            case "tree":
                FormRuntime.treeNodeClick(view, a[0], a[1]);
                break;
            case "check":
                FormRuntime.treeNodeCheck(view, a[0], a[1], Boolean.parseBoolean(a[2]));
                break;
            case "expand":
                FormRuntime.treeNodeExpand(view, a[0], a[1]);
                break;
            case "search":
                FormRuntime.search(view, a[0], rest.substring(a[0].length()).trim());
                break;
            case "tab":
                FormRuntime.selectTab(view, a[0], a[1]);
                break;
            case "op":
                FormRuntime.invokeOperation(view, a[0]);
                break;
            case "print":
                printData(view);
                break;
            default:
                throw new IllegalArgumentException("unknown script step: " + cmd);
        }
    }

    /** A script value typed by the field: numbers, booleans, dates, reference ids. */
    private static Object value(IFormView view, String field, String text) {
        if (text == null || "null".equals(text)) {
            return null;
        }
        IDataEntityProperty p = view.getModel().getProperty(field);
        String type = p instanceof DynamicProperty ? ((DynamicProperty) p).getType() : "text";
        if (type.startsWith("ref:") || "long".equals(type)) {
            return Long.valueOf(text);
        }
        switch (type) {
            case "integer":
                return Integer.valueOf(text);
            case "decimal":
                return new BigDecimal(text);
            case "boolean":
                return Boolean.valueOf(text);
            case "date":
                return java.sql.Date.valueOf(text);
            default:
                return text;
        }
    }

    private static void printData(IFormView view) {
        DynamicObject data = view.getModel().getDataEntity(true);
        StringBuilder text = new StringBuilder();
        data.values().forEach((k, v) -> {
            if (v instanceof DynamicObjectCollection) {
                return;
            }
            text.append(text.length() == 0 ? "" : ", ").append(k).append('=')
                    .append(v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
        });
        FormRuntime.print(view, "data: " + text);
        data.values().forEach((k, v) -> {
            if (v instanceof DynamicObjectCollection) {
                FormRuntime.print(view, "entry " + k + ": " + ((DynamicObjectCollection) v).size() + " rows");
            }
        });
    }
}
