/*
 * Looks for hook-framework traces in four ways: fixed file paths, class names resolvable from this
 * class's loader, named Android system properties, and installed packages. isXposedPresent gives a
 * quick yes or no from the first three and stops at the first hit. buildXposedReport runs all four
 * in full and returns a text report with per-item status, counts and lists of hits. Both read the
 * same static tables, so editing a table changes both results.
 */
package galnolix.obf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public abstract class XposedDetector {

    /**
     * These paths are tested only with File.exists, so a directory counts as present just as a
     * file does.
     */
    public static final String[] xposedFiles = {
            "/system/framework/XposedBridge.jar", // Xposed框架Jar文件
            "/system/lib/libxposed_art.so", // 32位ART库
            "/system/lib64/libxposed_art.so", // 64位ART库
            "/system/xposed.prop", // Xposed属性文件
            "/data/data/de.robv.android.xposed.installer", // Xposed安装器数据目录
            "/data/data/org.lsposed.manager", // LSPosed管理器目录
            "/data/misc/xposed", // Xposed杂项目录
            "/data/misc/edxposed", // EdXposed目录
            "/data/misc/lspatch" // LSPatch目录
    };

    /**
     * The names are resolved with Class.forName, which uses this class's loader and initializes a
     * class when it is found.
     */
    public static final String[] xposedClasses = {
            "de.robv.android.xposed.XposedBridge", // 主Xposed类
            "de.robv.android.xposed.XposedHelpers", // Xposed帮助类
            "de.robv.android.xposed.callbacks.XC_LoadPackage", // 包加载回调
            "org.lsposed.lspatch.LSPatch", // LSPatch类
            "io.github.lsposed.manager.LSPatchManager" // LSPatch管理器
    };

    public static final String[] xposedProps = {
            "ro.xposed.version",
            "ro.xposed.minversion",
            "ro.xposed.api",
            "ro.xposed.arch",
            "ro.xposed.uuid"
    };

    /**
     * Checks files, then classes, then properties, and returns true at the first hit. Unlike the
     * report, it does not query installed packages.
     */
    public static boolean isXposedPresent() {
        // 检测Xposed文件
        for (String file : xposedFiles) {
            if (new File(file).exists()) return true;
        }

        // 检测Xposed类
        for (String className : xposedClasses) {
            try {
                // Only ClassNotFoundException is caught, so a linkage or initializer error from a
                // class that is found reaches the caller.
                Class.forName(className);
                return true;
            } catch (ClassNotFoundException ignored) {
            }
        }

        // 检测Xposed属性
        for (String prop : xposedProps) {
            // getSystemProperty reads the device's system properties; an unset key gives an empty
            // value, which counts as absent.
            String value = DeviceInfoHelper.getSystemProperty(prop);
            if (value != null && !value.isEmpty()) return true;
        }

        return false;
    }

    /**
     * 生成Xposed检测报告
     */
    public static String buildXposedReport(Context context) {
        // Needs a non-null Context for the package check. Sections 1 to 5 are always written,
        // while 6 to 9 appear only when their list is non-empty.
        StringBuilder report = new StringBuilder();
        report.append("Xposed检测详情：\n\n");

        report.append("1. Xposed文件检测：\n");
        List<String> foundFiles = new ArrayList<>();
        List<String> foundClasses = new ArrayList<>();
        List<String> foundProps = new ArrayList<>();
        List<String> foundApps = new ArrayList<>();
// 检测Xposed文件
        for (String xposedPath : xposedFiles) {
            File file = new File(xposedPath);
            boolean existsXposedFiles = file.exists();

            report.append("• ").append(xposedPath).append(" : ")
                    .append(existsXposedFiles ? "存在" : "不存在").append("\n");

            if (existsXposedFiles) {
                foundFiles.add(xposedPath);
                //读取内容
                String content;
                // Repeats the logic of RootDetector.readFileContent inline. A directory path
                // exists and is readable, but opening it throws IOException, which is logged and
                // produces no content line.
                try {
                    if (file.exists() && file.canRead()) {
                        StringBuilder sb = new StringBuilder();
                        BufferedReader br = new BufferedReader(new FileReader(file));
                        String line;
                        while ((line = br.readLine()) != null) {
                            sb.append(line).append("\n");
                        }
                        br.close();
                        content = sb.toString().trim();
                    } else {
                        content = null;
                    }
                } catch (IOException e) {
                    Log.e("XposedDetector", "读取文件失败: " + xposedPath, e);
                    content = null;
                }
                if (content != null && !content.isEmpty()) {
                    StringUtils.appendParts(report, "  内容：", content, "\n");
                }
            }
        }

// 检测Xposed类
        report.append("\n2. Xposed类检测：\n");
        for (String className : xposedClasses) {
            // The line is started before the lookup, and the outcome word then completes it.
            StringUtils.appendParts(report, "• ", className, " : ");
            try {
                Class.forName(className);
                report.append("存在\n");
                foundClasses.add(className);
            } catch (ClassNotFoundException e) {
                report.append("不存在\n");
            }
        }

// 检测Xposed属性
        report.append("\n3. Xposed系统属性检测：\n");
        for (String prop : xposedProps) {
            String value = DeviceInfoHelper.getSystemProperty(prop);
            // A missing property is printed with an empty value.
            report.append("• ").append(prop).append(" = ").append(value).append("\n");
            if (value != null && !value.isEmpty()) {
                foundProps.add(prop + "=" + value);
            }
        }

// 检测Xposed应用
        report.append("\n4. Xposed应用检测：\n");
        PackageManager pm = context.getPackageManager();
        // This list is local, so isXposedPresent never checks these packages.
        String[] xposedApps = {
                "de.robv.android.xposed.installer", // Xposed安装器
                "org.lsposed.manager", // LSPosed管理器
                "io.github.lsposed.manager",
                "com.android.vending.billing.InAppBillingService.COIN",
                "com.chelpus.lackypatch", // Lucky Patcher
                "com.ramdroid.appquarantine", // App Quarantine
                "com.topjohnwu.magisk" // Magisk
        };

        for (String app : xposedApps) {
            try {
                // NameNotFoundException is read as not installed, which also covers a package that
                // exists but is not visible to this app.
                pm.getApplicationInfo(app, 0);
                report.append("• ").append(app).append(" : 已安装\n");
                foundApps.add(app);
            } catch (NameNotFoundException e) {
                StringUtils.appendParts(report, "• ", app, " : 未安装\n");
            }
        }

// 检测结果统计
        report.append("\n5. 检测结果统计：\n");
        // Totals come from the table lengths and hits come from the lists, so each hit count is at
        // most its total.
        report.append("• 检测文件总数：").append(xposedFiles.length).append("\n");
        report.append("• 发现Xposed文件数：").append(foundFiles.size()).append("\n");
        report.append("• 检测类总数：").append(xposedClasses.length).append("\n");
        report.append("• 发现Xposed类数：").append(foundClasses.size()).append("\n");
        report.append("• 检测系统属性总数：").append(xposedProps.length).append("\n");
        report.append("• 发现Xposed属性数：").append(foundProps.size()).append("\n");
        report.append("• 检测应用总数：").append(xposedApps.length).append("\n");
        report.append("• 发现Xposed应用数：").append(foundApps.size()).append("\n");

// 列出发现的项目
        if (!foundFiles.isEmpty()) {
            report.append("\n6. 发现的Xposed文件：\n");
            for (String file : foundFiles) {
                StringUtils.appendParts(report, "• ", file, "\n");
            }
        }

        if (!foundClasses.isEmpty()) {
            report.append("\n7. 发现的Xposed类：\n");
            for (String cls : foundClasses) {
                StringUtils.appendParts(report, "• ", cls, "\n");
            }
        }

        if (!foundProps.isEmpty()) {
            report.append("\n8. 发现的Xposed系统属性：\n");
            for (String prop : foundProps) {
                StringUtils.appendParts(report, "• ", prop, "\n");
            }
        }

        if (!foundApps.isEmpty()) {
            report.append("\n9. 发现的Xposed应用：\n");
            for (String app : foundApps) {
                StringUtils.appendParts(report, "• ", app, "\n");
            }
        }

        return report.toString();
    }
}
