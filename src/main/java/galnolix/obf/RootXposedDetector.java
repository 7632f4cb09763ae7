/*
 * Gathers evidence of root access and Xposed-style hook frameworks on an Android device. Fixed
 * path, class and property lists are built once in the static initializer. checkWhichSu and
 * hasRootPathFile give a quick yes/no from rootPaths plus a which lookup, while getRootReport and
 * getXposedReport walk rootFiles, the xposed arrays and which lookups to build Chinese text
 * reports. Both reports embed the text of any found file through readFileContent. Apart from the
 * shared arrays nothing is stored, so the methods can be called in any order.
 */
package galnolix.obf;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * @描述: Root与Xposed检测工具类
 */
public abstract class RootXposedDetector {

    /**
     * The only list hasRootPathFile and checkWhichSu consult; it is public and mutable, so entries
     * added by other code take part in those checks.
     */
    public static final ArrayList<String> rootPaths;
    /**
     * Drives getRootReport only; entries are checked in array order and each one adds a line to
     * the report.
     */
    public static final String[] rootFiles;
    /**
     * Mixes file and directory paths; only existence is tested, and a found directory contributes
     * no content because readFileContent cannot read it.
     */
    public static final String[] xposedFiles;
    /**
     * Probed with Class.forName in getXposedReport, so a hit means the class is reachable from
     * this class's loader.
     */
    public static final String[] xposedClasses;
    /**
     * Keys looked up with DeviceInfoHelper.getSystemProperty in getXposedReport.
     */
    public static final String[] xposedProps;
    static {
        // Order only affects how many paths hasRootPathFile checks, since it stops at the first
        // one that exists.
        rootPaths = new ArrayList<>(10);
        rootPaths.add("/data/local/su");
        rootPaths.add("/data/local/bin/su");
        rootPaths.add("/data/local/xbin/su");
        rootPaths.add("/sbin/su");
        rootPaths.add("/system/bin/su");
        rootPaths.add("/system/bin/.ext/su");
        rootPaths.add("/system/bin/failsafe/su");
        rootPaths.add("/system/sd/xbin/su");
        rootPaths.add("/su/xbin/su");
        rootPaths.add("/su/bin/su");
        rootPaths.add("/magisk/.core/bin/su");
        rootPaths.add("/system/usr/we-need-root/su");
        rootPaths.add("/system/xbin/su");
        rootPaths.add("/system/sbin/su");
        rootPaths.add("/vendor/bin/su");
        rootPaths.add("/su");
        rootPaths.add("/system/lib64/libzygisk.so");
        rootFiles = new String[]{
                "/system/app/Superuser.apk",
                "/system/xbin/su",
                "/system/bin/su",
                "/sbin/su",
                "/system/su",
                "/system/bin/.ext/su",
                "/system/xbin/mu",
                "/system/bin/failsafe/su",
                "/data/local/su",
                "/data/local/bin/su",
                "/data/local/xbin/su",
                "/system/sd/xbin/su",
                "/system/bin/failsafe/su",
                "/data/local/tmp/su",
                "/data/local/tmp/busybox",
                "/system/bin/busybox",
                "/system/xbin/busybox",
                "/data/local/tmp/supersu.apk",
                "/system/app/Superuser.apk",
                "/system/etc/init.d/99SuperSUDaemon",
                "/dev/com.koushikdutta.superuser.daemon",
                "/system/lib64/libzygisk.so"
        };

        // Xposed文件路径
        xposedFiles = new String[]{
                "/system/framework/XposedBridge.jar",
                "/system/lib/libxposed_art.so",
                "/system/lib64/libxposed_art.so",
                "/system/xposed.prop",
                "/data/data/de.robv.android.xposed.installer",
                "/data/data/org.lsposed.manager",
                "/data/misc/xposed",
                "/data/misc/edxposed",
                "/data/misc/lspatch"
        };

        // Xposed相关类名
        xposedClasses = new String[]{
                "de.robv.android.xposed.XposedBridge",
                "de.robv.android.xposed.XposedHelpers",
                "de.robv.android.xposed.callbacks.XC_LoadPackage",
                "org.lsposed.lspatch.LSPatch",
                "io.github.lsposed.manager.LSPatchManager"
        };

        // 系统属性
        xposedProps = new String[]{
                "ro.xposed.version",
                "ro.xposed.minversion",
                "ro.xposed.api",
                "ro.xposed.arch",
                "ro.xposed.uuid"
        };

    }

    /**
     * 检测是否存在root：
     * 1. 检查root路径文件
     * 2. 使用which检测su命令
     *
     * @return {@code true}: root<br>{@code false}: 没root
     */
    public static boolean checkWhichSu() {
        // A file hit returns at once, so no process is started.
        if (hasRootPathFile()) return true;
        Process process = null;
        BufferedReader bufferedReader = null;
        try {
            // The argument array bypasses shell parsing; if this which binary is missing, exec
            // throws and the catch below returns false.
            process = Runtime.getRuntime().exec(new String[]{"/system/xbin/which", "su"});
            bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            // Any output line, even an empty one, counts as found, since only end of stream is
            // tested.
            if (bufferedReader.readLine() != null) {
                return true;
            }
            return false;
        } catch (Throwable e) {
            return false;
        } finally {
            // process is still null when exec failed; destroy runs on every exit path, including
            // the early return true.
            if (process != null) {
                process.destroy();
            }
        }
    }


    /**
     * 是否存在不正常路径
     *
     * @return {@code true}: 是<br>{@code false}: 否
     */
    public static boolean hasRootPathFile() {
        // Tests existence only, not readability or permissions; for example a present
        // /system/lib64/libzygisk.so also returns true.
        for (int i = 0; i < rootPaths.size(); i++) {
            if (new File(rootPaths.get(i)).exists()) {
                return true;
            }
        }
        return false;
    }

    /**
     * 获取详细的Root检测信息
     */
    public static String getRootReport() {
        StringBuilder report = new StringBuilder();
        report.append("Root检测详情：\n\n");

        ArrayList<String> foundFiles = new ArrayList<>();
        ArrayList<String> foundCommands = new ArrayList<>();
        // Grows by one per rootFiles element, so its size equals rootFiles.length.
        ArrayList<String> checkedFiles = new ArrayList<>();

        // 检查Root文件
        report.append("1. Root文件检测：\n");
        for (String file : rootFiles) {
            checkedFiles.add(file);
            boolean exists = new File(file).exists();
            report.append("• ").append(file).append(" : ").append(exists ? "存在" : "不存在").append("\n");

            if (exists) {
                foundFiles.add(file);
                // Content is embedded only when the file is readable and non-blank after trimming.
                String content = readFileContent(file);
                if (content != null && !content.isEmpty()) {
                    StringUtils.appendParts(report, "  内容：", content, "\n");
                }
            }
        }

        // 检查Root命令
        report.append("\n2. Root命令检测：\n");
        String[] commands = {"su", "busybox", "supersu"};
        for (String cmd : commands) {
            StringUtils.appendParts(report, "• 检查命令：", cmd, "\n");
            try {
                // The single-string exec splits on whitespace, so this runs which with the command
                // name as its only argument; no shell is involved.
                Process process = Runtime.getRuntime().exec("which " + cmd);
                BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                String line;
                boolean found = false;
                // Every non-empty output line counts separately, so which printing two paths adds
                // two entries to foundCommands.
                while ((line = reader.readLine()) != null) {
                    if (!line.isEmpty()) {
                        found = true;
                        foundCommands.add(cmd + " -> " + line);
                        report.append("  发现路径：").append(line).append("\n");
                    }
                }
                reader.close();
                process.destroy();
                if (!found) {
                    report.append("  未发现该命令\n");
                }
            } catch (Exception e) {
                report.append("  检查失败：").append(e.getMessage()).append("\n");
            }
        }

        // 统计信息
        report.append("\n3. 检测结果统计：\n");
        report.append("• 检测文件总数：").append(checkedFiles.size()).append("\n");
        report.append("• 发现Root文件数：").append(foundFiles.size()).append("\n");
        report.append("• 发现可疑命令数：").append(foundCommands.size()).append("\n");

        // Sections 4 and 5 appear only when they have entries, so a report with commands but no
        // files goes from section 3 straight to 5.
        if (!foundFiles.isEmpty()) {
            report.append("\n4. 发现的Root文件：\n");
            for (String file : foundFiles) {
                StringUtils.appendParts(report, "• ", file, "\n");
            }
        }

        if (!foundCommands.isEmpty()) {
            report.append("\n5. 发现的Root命令：\n");
            for (String cmd : foundCommands) {
                StringUtils.appendParts(report, "• ", cmd, "\n");
            }
        }

        return report.toString();
    }

    /**
     * 读取文件内容
     */
    public static String readFileContent(String path) {
        try {
            File file = new File(path);
            // A missing or unreadable path returns null without logging; only failures while
            // opening or reading are logged.
            if (!file.exists() || !file.canRead()) {
                return null;
            }

            StringBuilder content = new StringBuilder();
            // FileReader throws FileNotFoundException, an IOException, for a directory, so
            // directory paths end in the catch with a log entry and null.
            BufferedReader reader = new BufferedReader(new FileReader(file));
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines are rejoined with newline whatever the original endings; trim then drops
                // the last newline and surrounding whitespace, so an all-whitespace file gives an
                // empty string.
                content.append(line).append("\n");
            }
            reader.close();
            return content.toString().trim();
        } catch (IOException e) {
            Log.e("CheckFileUtils", "读取文件失败: " + path, e);
            return null;
        }
    }

    /**
     * 获取Xposed检测详细报告
     */
    public static String getXposedReport() {
        StringBuilder report = new StringBuilder();
        report.append("Xposed检测详情：\n\n");

        ArrayList<String> foundFiles = new ArrayList<>();
        ArrayList<String> foundClasses = new ArrayList<>();
        ArrayList<String> foundProps = new ArrayList<>();

        // 检查Xposed文件
        report.append("1. Xposed文件检测：\n");
        for (String file : xposedFiles) {
            boolean exists = new File(file).exists();
            report.append("• ").append(file).append(" : ").append(exists ? "存在" : "不存在").append("\n");

            if (exists) {
                foundFiles.add(file);
                String content = readFileContent(file);
                if (content != null && !content.isEmpty()) {
                    StringUtils.appendParts(report, "  内容：", content, "\n");
                }
            }
        }

        // 检查Xposed类
        report.append("\n2. Xposed类检测：\n");
        for (String className : xposedClasses) {
            StringUtils.appendParts(report, "• ", className, " : ");
            try {
                // Class.forName also initializes the class when found; only ClassNotFoundException
                // is caught, so linkage errors propagate out of the report.
                Class.forName(className);
                report.append("存在\n");
                foundClasses.add(className);
            } catch (ClassNotFoundException e) {
                report.append("不存在\n");
            }
        }

        // 检查系统属性
        report.append("\n3. Xposed系统属性检测：\n");
        for (String prop : xposedProps) {
            // An unset key gives an empty value, which is written as it is and not counted.
            String value = DeviceInfoHelper.getSystemProperty(prop);
            report.append("• ").append(prop).append(" = ").append(value).append("\n");
            if (value != null && !value.isEmpty()) {
                foundProps.add(prop + "=" + value);
            }
        }

        // 统计信息
        report.append("\n4. 检测结果统计：\n");
        // Totals come straight from the array lengths, so they include entries whose check found
        // nothing.
        report.append("• 检测文件总数：").append(xposedFiles.length).append("\n");
        report.append("• 发现Xposed文件数：").append(foundFiles.size()).append("\n");
        report.append("• 检测类总数：").append(xposedClasses.length).append("\n");
        report.append("• 发现Xposed类数：").append(foundClasses.size()).append("\n");
        report.append("• 检测系统属性总数：").append(xposedProps.length).append("\n");
        report.append("• 发现Xposed属性数：").append(foundProps.size()).append("\n");

        if (!foundFiles.isEmpty()) {
            report.append("\n5. 发现的Xposed文件：\n");
            for (String file : foundFiles) {
                StringUtils.appendParts(report, "• ", file, "\n");
            }
        }

        if (!foundClasses.isEmpty()) {
            report.append("\n6. 发现的Xposed类：\n");
            for (String className : foundClasses) {
                StringUtils.appendParts(report, "• ", className, "\n");
            }
        }

        if (!foundProps.isEmpty()) {
            report.append("\n7. 发现的Xposed系统属性：\n");
            for (String prop : foundProps) {
                StringUtils.appendParts(report, "• ", prop, "\n");
            }
        }

        return report.toString();
    }
}
