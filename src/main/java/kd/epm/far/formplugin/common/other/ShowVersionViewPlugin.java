/*
 * Shows build information for a jar in the version field when the query toolbar item is clicked.
 * It first scans the local class path for a jar whose path contains the requested name and reads
 * that jar's manifest. If that yields nothing or a very short result, it asks the BOS
 * DebugMetadataService of the chosen app for the same information. It then puts a line break
 * before each known manifest key so the text shows one key per line. The app id and jar name come
 * from form fields, with "epm" and "epm-far-formplugin" as defaults.
 */
package kd.epm.far.formplugin.common.other;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.instance.Instance;
import kd.bos.util.StringUtils;
import kd.bos.web.DispatchServiceHelper;

import org.apache.commons.beanutils.MethodUtils;

public class ShowVersionViewPlugin extends AbstractFormPlugin {

    public ShowVersionViewPlugin() {
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if ("query".equals(evt.getItemKey())) {
            String appId = getOrDefault("appid", "epm");
            String jarname = getOrDefault("jarname", "epm-far-formplugin");
            String jarInfo = getJarInfo(jarname);
            // A short app name followed by ":null", which getJarInfo returns when no jar matched,
            // is under 20 characters and so triggers the remote lookup.
            if (StringUtils.isEmpty(jarInfo) || jarInfo.length() < 20) {
                jarInfo = (String) DispatchServiceHelper.invokeBOSServiceByAppId(appId, "DebugMetadataService", "getJarInfo", new Object[]{jarname});
            }
            if (!StringUtils.isEmpty(jarInfo)) {
                // Known manifest keys; each one that occurs in the text gets a newline inserted
                // before it.
                List<String> commitId = Arrays.asList("Manifest-Version:", "BuildNum:", "ProjectName:", "CloudName:", "UserName:", "BuildTool:", "CommitId:", "Branch:", "Release:", "BuildImage:", "AppName:", "jarId:", "Builddate:", "BuildJDK:");
                for (String s : commitId) {
                    jarInfo = this.formatVersion(jarInfo, s);
                }
            }
            getView().getModel().setValue("version", StringUtils.isEmpty(jarInfo) ? "no message" : jarInfo);
        }
    }

    private String getJarInfo(String jarname) {
        String ret = null;
        try {
            String findJarname = null;
            // The class path and path separator are read via reflection on System.getProperty, and
            // the class path is then split on the separator.
            Object jars = MethodUtils.invokeStaticMethod(Class.forName("java.lang." + "System"), "getProperty", new Object[]{"java.class.path"}, new Class[]{String.class});
            Object spit = MethodUtils.invokeStaticMethod(Class.forName("java.lang." + "System"), "getProperty", new Object[]{"path.separator"}, new Class[]{String.class});
            String[] jarArray = jars.toString().split(spit.toString());
            String[] candidates = jarArray;
            int count = jarArray.length;
            for (int i = 0; i < count; ++i) {
                String jarFileName = candidates[i];
                // The first entry whose path contains the name wins, so a short name can match an
                // unintended jar.
                if (jarFileName.contains(jarname)) {
                    findJarname = jarFileName;
                    break;
                }
            }
            // Without a match the result is the app name plus ":null".
            if (jarname == null || findJarname == null) {
                return Instance.getAppName() + ":" + ret;
            }
            Class jarFileClass = Class.forName("java.util.jar." + "JarFile");
            Constructor constructor = jarFileClass.getConstructor(String.class);

            try (JarFile jarFile = (JarFile)constructor.newInstance(findJarname)) {
                Enumeration jarEntrys = jarFile.entries();
                while (jarEntrys.hasMoreElements()) {
                    JarEntry jarEntry = (JarEntry)jarEntrys.nextElement();
                    // Only the manifest entry is read; lines are appended without separators, so
                    // keys run together until formatVersion splits them.
                    if (!jarEntry.isDirectory() && "META-INF/MANIFEST.MF".equals(jarEntry.getName())) {
                        InputStream in = jarFile.getInputStream(jarEntry);
                        BufferedReader br = new BufferedReader(new InputStreamReader(in));
                        String s = "";
                        StringBuilder sb = new StringBuilder();
                        while((s = br.readLine()) != null) {
                            sb.append(s);
                        }
                        // The jar path is appended after an HTML break, with each backslash
                        // replaced by "**".
                        sb.append("<br>").append("p:").append(findJarname.replaceAll("\\\\", "**")).append("<br>");
                        ret = sb.toString();
                        break;
                    }
                }
            }
        } catch (Exception ex) {
            // Any failure, including reflection or I/O errors, is rethrown as a KDBizException
            // carrying only the message.
            throw new KDBizException(ex.getMessage());
        }
        return Instance.getAppName() + ":" + ret;
    }

    private String formatVersion(String jarInfo, String field) {
        // String.replace changes every occurrence, so a key that appears twice gets two line
        // breaks.
        return jarInfo.replace(field, "\n" + field);
    }

    public String getOrDefault(String name, String defaultValue) {
        Object o = getView().getModel().getValue(name);
        // Returns the default only when the field value is null; an empty string is returned as it
        // is.
        return Objects.nonNull(o) ? o.toString() : defaultValue;
    }
}
