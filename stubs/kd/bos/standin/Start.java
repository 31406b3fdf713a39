// Stand-in of the host platform: the start; opens a form id and runs a script of user actions on it,
// printing what the views show.
package kd.bos.standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.bill.AbstractBillWebApiPlugin;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.gpt.IGPTAction;

/**
 * Script lines: seed FILE | open FORMID k=v... | click KEY | item TOOLBAR ITEM | set FIELD VALUE [ROW] (ids
 * comma-separated for a multi-select basedata field) |
 * f7 FIELD | f7select FIELD ID | confirm Yes|No|OK|Cancel | closechild [DATA] | custom KEY EVENT [ARGS] |
 * link LIST PK FIELD | select LIST PK... | row LIST PK | dblrow LIST PK | entryrow ENTRY ROW |
 * tree TREE NODE | check TREE NODE true|false | expand TREE NODE | search KEY TEXT | tab TAB PAGE |
 * op OPERATION | print | upload KEY FILE|DOWNLOADURL | pick PK... (in a list picker: the chosen rows return to
 * the opener) | addrow ENTRY [COUNT] | delrow ENTRY ROW | api CLASS JSON (the host's call of a web-API plug-in's
 * doCustomService) | ai CLASS ACTION JSON (the AI platform's call of an IGPTAction's invokeAction). Lines starting
 * with # are comments. open values that start with { or [ are JSON (maps and lists), digits with an L a long.
 * After each step the client's timer ticks the progress bars that forms started.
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
        boolean hostCalls = false;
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
            if ("api".equals(cmd) || "ai".equals(cmd)) {
                hostCalls = true;
                hostCall(cmd, w[1]);
                continue;
            }
            if (!opened) {
                opened = true;
                if (FormRuntime.open(args[0], new LinkedHashMap<>()) == null) {
                    return;
                }
            }
            run(cmd, w.length > 1 ? w[1] : "");
            FormRuntime.runTimers();
        }
        if (!opened && !hostCalls) {
            FormRuntime.open(args[0], new LinkedHashMap<>());
        }
    }

    private static Map<String, Object> params(String[] pairs) {
        Map<String, Object> params = new LinkedHashMap<>();
        for (String pair : pairs) {
            int eq = pair.indexOf('=');
            String value = pair.substring(eq + 1);
            params.put(pair.substring(0, eq), value.startsWith("{") || value.startsWith("[") ? JSON.parse(value)
                    : value.matches("-?\\d+L") ? Long.valueOf(value.substring(0, value.length() - 1)) : value);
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
            case "upload":
                upload(view, a[0], a[1]);
                break;
            case "pick":
                FormRuntime.pick(view, Arrays.stream(a).map(Long::valueOf).toArray());
                break;
            case "addrow":
                FormRuntime.addEntryRows(view, a[0], a.length > 1 ? Integer.parseInt(a[1]) : 1);
                break;
            case "delrow":
                FormRuntime.deleteEntryRow(view, a[0], Integer.parseInt(a[1]));
                break;
            default:
                throw new IllegalArgumentException("unknown script step: " + cmd);
        }
    }

    /** A file of the user's, or one a view gave for download (its address, as the browser saved it), uploaded. */
    private static void upload(IFormView view, String key, String file) {
        try {
            if (file.startsWith("http")) {
                TempFileCacheDownloadable.Content content = CacheFactory.getCommonCacheFactory().getTempFileCache()
                        .get(null, file.substring(file.lastIndexOf("id=") + 3));
                try (InputStream in = content.getInputStream()) {
                    FormRuntime.upload(view, key, content.getFilename(), in.readAllBytes());
                }
            } else {
                FormRuntime.upload(view, key, Paths.get(file).getFileName().toString(), Files.readAllBytes(Paths.get(file)));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The host's call of a web-API plug-in or of an AI action by class name; the answer is printed as JSON. */
    private static void hostCall(String cmd, String rest) {
        String[] c = rest.split("\\s+", "api".equals(cmd) ? 2 : 3);
        FormRuntime.act(null, () -> {
            try {
                Object target = Class.forName(c[0]).getDeclaredConstructor().newInstance();
                Object answer;
                if ("api".equals(cmd)) {
                    answer = ((AbstractBillWebApiPlugin) target).doCustomService(JSON.parseObject(c[1]));
                } else {
                    Map<String, String> params = new LinkedHashMap<>();
                    JSON.parseObject(c.length > 2 ? c[2] : "{}").forEach((k, v) -> params.put(k, String.valueOf(v)));
                    answer = ((IGPTAction) target).invokeAction(c[1], params);
                }
                FormRuntime.print(null, cmd + " answer: " + JSON.toJSONString(answer));
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("cannot create " + c[0], e);
            }
        });
    }

    /** A script value typed by the field: numbers, booleans, dates, reference ids (comma-separated for a multi-select field). */
    private static Object value(IFormView view, String field, String text) {
        if (text == null || "null".equals(text)) {
            return null;
        }
        IDataEntityProperty p = view.getModel().getProperty(field);
        String type = p instanceof DynamicProperty ? ((DynamicProperty) p).getType() : "text";
        if (type.startsWith("ref:") || "long".equals(type)) {
            return Long.valueOf(text);
        }
        if (type.startsWith("mulref:")) {
            return Arrays.stream(text.split(",")).map(id -> Long.valueOf(id.trim())).toArray();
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
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    StringBuilder cells = new StringBuilder();
                    row.values().forEach((f, c) -> cells.append(cells.length() == 0 ? "" : ", ").append(f).append('=')
                            .append(c instanceof DynamicObject ? ((DynamicObject) c).getPkValue()
                                    : c instanceof DynamicObjectCollection ? ((DynamicObjectCollection) c).size() + " rows" : c));
                    FormRuntime.print(view, "  " + cells);
                }
            }
        });
    }
}
