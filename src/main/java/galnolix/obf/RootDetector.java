/*
 * Assembles a plain-text diagnostic report from three passes. The first shows the contents of a
 * few system information files, the second checks root-related files and commands, and the third
 * walks the EmulatorFileMap table. readFileContent is the shared reader for every pass, and each
 * pass appends in a fixed order, so the report layout follows the code order. deleteRecursively
 * and ensureDirectory are separate file helpers that the report does not call.
 */
package galnolix.obf;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class RootDetector {

    /**
     * This shared instance is iterated by buildDetectionReport, and since it is a HashMap, the
     * order of paths in each emulator list is not guaranteed to follow insertion order.
     */
    public static final EmulatorFileMap fileFlags = new EmulatorFileMap();

    /* 常见的Root相关文件 */
    public static final String[] rootPaths = {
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
            "/data/local/tmp/" + "supersu.apk",
            "/system/" + "app/Superuser.apk",
            "/system/etc/init.d/99SuperSUDaemon",
            "/dev/com.koushikdutta.superuser.daemon"
    };

    /**
     * 获取指定系统信息类型的路径
     */
    public static final String[] systemInfoPaths = {
            "/proc/self/cmdline",
            "/proc/sys/kernel/random/boot_id",
            "/sys/devices/soc0/serial_number",
            "/sys/bus/soc/devices/soc0/serial_number"
    };

    /**
     * 读取文件内容
     */
    public static String readFileContent(String path) {
        // Returns null for a missing or unreadable file and for an IO failure. Otherwise it
        // returns the lines joined with newlines and trimmed, so a file holding only whitespace
        // yields an empty string, and callers therefore check for both null and empty.
        try {
            File file = new File(path);
            if (!file.exists() || !file.canRead()) {
                return null;
            }
            StringBuilder sb = new StringBuilder();
            BufferedReader br = new BufferedReader(new FileReader(file));
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line).append("\n");
            }
            br.close();
            return sb.toString().trim();
        } catch (IOException e) {
            Log.e("FileUtils", "读取文件失败: " + path, e);
            return null;
        }
    }

    /**
     * Deletes depth-first: files inside go first, subdirectories recurse, and the directory itself
     * is deleted last because a non-empty directory cannot be removed. A path that is already gone
     * returns true, a single file is simply deleted, and the first failure returns false, leaving
     * whatever was already removed deleted.
     */
    public static boolean deleteRecursively(File path) {
        if (!path.exists()) return true;
        if (path.isDirectory()) {
            File[] files = path.listFiles();
            if (files != null && files.length > 0) {
                for (File f : files) {
                    if (f.isFile()) {
                        if (!f.delete()) {
                            return false;
                        }
                    } else if (f.isDirectory()) {
                        boolean ret = deleteRecursively(f);
                        if (!ret) {
                            return false;
                        }
                    }
                }
            }
            return path.delete();
        }

        return path.delete();
    }

    /**
     * When nothing exists at the path, creates the directory together with any missing parents; an
     * existing path is left as it is.
     */
    public static void ensureDirectory(File directory) {
        if (!directory.exists()) {
            directory.mkdirs();
        }
    }

    /**
     * Section order is system info, root files, root commands, counts and found lists, then
     * emulator-file counts and lists. Every probe is a fresh File.exists call, so the report
     * reflects the file system at the moment of the call.
     */
    public static String buildDetectionReport() {
        StringBuilder report = new StringBuilder();

        /*系统信息检测部分*/
        List<String> suspiciousFiles = new ArrayList<>();
        // These three lists, together with suspiciousFiles above, are filled only in the
        // emulator-file pass near the end.
        List<String> missingFiles = new ArrayList<>();
        List<String> normalFiles = new ArrayList<>();

        StringBuilder systemInfoReport = new StringBuilder();
        systemInfoReport.append("系统信息检测：\n");

        // Each path gets a status line, and its content is shown only when the file exists and
        // readFileContent returns non-empty text; otherwise a single unreadable-or-empty line is
        // written.
        for (String path : systemInfoPaths) {
            File file = new File(path);
            systemInfoReport.append("\n").append("检查路径：").append(path).append("\n");
            if (file.exists()) {
                systemInfoReport.append("状态：存在\n");
                String content = readFileContent(path);
                if (content != null && !content.isEmpty()) {
                    StringUtils.appendParts(systemInfoReport, "内容：", content, "\n");
                } else {
                    systemInfoReport.append("内容：无法读取或为空\n");
                }
            } else {
                systemInfoReport.append("状态：不存在\n");
            }
        }
        report.append(systemInfoReport.toString()).append("\n\n");

        // Root检测详情
        StringBuilder rootReport = new StringBuilder();
        rootReport.append("Root检测详情：\n\n");

        // 检测Root文件
        rootReport.append("1. Root文件检测：\n");
        List<String> rootFilesFound = new ArrayList<>();
        List<String> rootCommandsFound = new ArrayList<>();
        // Every path is added here, so the size of this list always equals rootPaths.length.
        // Entries repeated in the table, such as the failsafe su path, are counted twice and, when
        // they exist, listed twice.
        List<String> rootDetectionTotal = new ArrayList<>();

        for (String rootPath : rootPaths) {
            rootDetectionTotal.add(rootPath);
            File file = new File(rootPath);
            boolean existsRootPath = file.exists();

            rootReport.append("• ").append(rootPath).append(" : ")
                    .append(existsRootPath ? "存在" : "不存在").append("\n");

            if (existsRootPath) {
                rootFilesFound.add(rootPath);
                //尝试读取内容
                String content = readFileContent(rootPath);
                if (content != null && !content.isEmpty()) {
                    StringUtils.appendParts(rootReport, "  内容：", content, "\n");
                }
            }
        }

        // 检测Root命令
        rootReport.append("\n2. Root命令检测：\n");
        // Each name is looked up by running which in a child process. Every non-empty output line
        // counts as a hit, so one command can add several entries.
        String[] rootCommands = {"su", "busybox", "supersu"};
        for (String command : rootCommands) {
            StringUtils.appendParts(rootReport, "• 检查命令：", command, "\n");

            try {
                // The lookup reads the process's output stream until it ends, then destroys the
                // process, which closes its remaining streams.
                Process process = Runtime.getRuntime().exec("which " + command);
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(process.getInputStream()));
                String line;
                boolean found = false;
                while ((line = reader.readLine()) != null) {
                    if (!line.isEmpty()) {
                        found = true;
                        rootCommandsFound.add(command + " -> " + line);
                        rootReport.append("  发现路径：").append(line).append("\n");
                    }
                }
                reader.close();
                process.destroy();

                if (!found) {
                    rootReport.append("  未发现该命令\n");
                }
            } catch (Exception e) {
                // Any exception, for example exec failing when which is absent, is recorded with
                // its message (which may be printed as null), and the loop moves on to the next
                // command.
                rootReport.append("  检查失败：").append(e.getMessage()).append("\n");
            }
        }

        // 统计信息
        rootReport.append("\n3. 检测结果统计：\n");
        // All three counts come from the lists. Found files include duplicates, and found commands
        // count output lines rather than distinct commands.
        rootReport.append("• 检测文件总数：").append(rootDetectionTotal.size()).append("\n");
        rootReport.append("• 发现Root文件数：").append(rootFilesFound.size()).append("\n");
        rootReport.append("• 发现可疑命令数：").append(rootCommandsFound.size()).append("\n");

        // 列出发现的文件和命令
        if (!rootFilesFound.isEmpty()) {
            rootReport.append("\n4. 发现的Root文件：\n");
            for (String found : rootFilesFound) {
                StringUtils.appendParts(rootReport, "• ", found, "\n");
            }
        }

        if (!rootCommandsFound.isEmpty()) {
            rootReport.append("\n5. 发现的Root命令：\n");
            for (String command : rootCommandsFound) {
                StringUtils.appendParts(rootReport, "• ", command, "\n");
            }
        }

        report.append(rootReport.toString()).append("\n\n");

        //模拟器检测
        for (Map.Entry<String, Boolean> entry : fileFlags.entrySet()) {
            // A path that exists is classified by keyword alone, whatever its flag. If its
            // lower-cased form contains any of the substrings it is suspicious, otherwise normal.
            // For example, /dev/qemu_pipe and /data/adb/modules become suspicious, while
            // /sys/module/rknpu is normal.
            String path = entry.getKey();
            boolean shouldExist = entry.getValue();
            File file = new File(path);
            if (file.exists()) {
                String lowerPath = path.toLowerCase();
                if (lowerPath.contains("qemu") ||
                        lowerPath.contains("goldfish") ||
                        lowerPath.contains("vbox") ||
                        lowerPath.contains("emulator") ||
                        lowerPath.contains("virtual") ||
                        lowerPath.contains("docker") ||
                        lowerPath.contains("adb")) {
                    suspiciousFiles.add(path);
                } else {
                    normalFiles.add(path);
                }
            } else {
                // An absent path counts as missing only when its flag is true. Absent paths with a
                // false flag land in no list, so the three counts can add up to less than the
                // total.
                if (shouldExist) {
                    missingFiles.add(path);
                }
            }
        }
        report.append("文件检测统计：\n");
        // The total is the table size, not the sum of the lists.
        report.append("总检测文件数：").append(fileFlags.size()).append("\n");
        report.append("可疑文件数：").append(suspiciousFiles.size()).append("\n");
        report.append("缺失文件数：").append(missingFiles.size()).append("\n");
        report.append("正常文件数：").append(normalFiles.size()).append("\n\n");
        if (!suspiciousFiles.isEmpty()) {
            report.append("可疑文件列表：\n");
            for (String file : suspiciousFiles) {
                report.append("• ").append(file).append("\n");
                // Suspicious files are read again here, so their content reflects this later
                // moment. Missing and normal entries get no content line.
                String content = readFileContent(file);
                if (content != null && !content.isEmpty()) {
                    StringUtils.appendParts(report, "  内容：", content, "\n");
                }
            }
            report.append("\n");
        }
        if (!missingFiles.isEmpty()) {
            report.append("缺失文件列表：\n");
            for (String file : missingFiles) {
                StringUtils.appendParts(report, "• ", file, "\n");
            }
            report.append("\n");
        }
        // 直接遍历收集到的正常文件列表
        if (!normalFiles.isEmpty()) {
            report.append("正常文件列表：\n");
            for (String file : normalFiles) {
                StringUtils.appendParts(report, "• ", file, "\n");
            }
        }

        return report.toString();
    }
}
