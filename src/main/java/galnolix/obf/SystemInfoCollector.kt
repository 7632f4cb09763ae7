/*
 * Gathers a device's system information into the directory from debugRamdiskPath() and returns the
 * problems it could tolerate. Shell steps run one at a time through runCommand, and each result
 * type decides between going on, recording an Issue, or throwing. A background script then copies
 * every file under /sys/devices/system/cpu and writes a summary file, which is read back here.
 * libc.so is copied with File I/O from the first candidate path that gives an exact-length copy,
 * and linker64 is copied last on a best-effort basis. Failing a required step, failing to start
 * any step, or finding no copyable libc throws, and the Issues gathered so far are lost.
 */
package galnolix.obf

import android.util.Log
import java.io.File

/**
 * 采集系统级信息：挂载、CPU、内存、磁盘、系统属性、配置、特性、库与服务列表，
 * 以及 libc.so 与 linker64。
 *
 * 大部分数据通过 shell 命令写入输出目录；libc.so 通过 File I/O 复制，
 * 随后以 shell `cp` 补取 linker64。
 * 必需步骤失败时抛出异常，其余问题以列表形式返回。
 */
internal suspend fun DeviceInfoManager.collectSystemInfo(): List<Issue> {
    Log.d("DeviceInfoManager", "执行系统命令收集信息...")

    // Steps run in list order, so a required step that throws stops every step after it; if
    // meminfo fails, for example, df and the pm, am and service listings never run. Steps that
    // give no timeoutSeconds or timeoutSuggestion use SystemCommandSpec's defaults.
    val systemCommands = listOf(
        SystemCommandSpec(
            step = "复制进程挂载信息",
            command = "cp /proc/self/mountinfo ${debugRamdiskPath()}/",
            timeoutSuggestion = "该设备限制读取进程挂载信息；已跳过此项，可继续上报。",
        ),
        SystemCommandSpec(
            step = "复制 CPU 基础信息",
            command = "cp /proc/cpuinfo ${debugRamdiskPath()}/",
            timeoutSeconds = 10,
            required = true,
            timeoutSuggestion = "请重启应用后重试；该文件是模板上报的必要数据。",
        ),
        SystemCommandSpec("复制内存信息", "cp /proc/meminfo ${debugRamdiskPath()}/", timeoutSeconds = 10, required = true),
        SystemCommandSpec("采集磁盘信息", "df > ${debugRamdiskPath()}/df.output"),
        SystemCommandSpec("采集系统属性", "getprop > ${debugRamdiskPath()}/adb_debug.prop", timeoutSeconds = 20, required = true),
        SystemCommandSpec("采集系统配置", "am get-config > ${debugRamdiskPath()}/am-getconfig.txt"),
        SystemCommandSpec("采集系统特性", "pm list features > ${debugRamdiskPath()}/features.txt"),
        SystemCommandSpec("采集系统库列表", "pm list libraries > ${debugRamdiskPath()}/libraries.txt"),
        SystemCommandSpec("采集系统服务列表", "service list > ${debugRamdiskPath()}/services.txt"),
    )

    // Only non-required steps and the CPU node capture add entries here.
    val issues = mutableListOf<Issue>()
    for (step in systemCommands) {
        // LaunchFailed throws for every step, required or not; timeouts and failures throw only
        // when step.required is true.
        when (val result = runCommand(step.timeoutSeconds, step.command)) {
            is Succeeded -> Unit
            is TimedOut -> {
                val reason = "\u201C${step.step}\u201D超过 ${result.timeoutSeconds} 秒未完成，已自动终止。"
                // error() throws IllegalStateException, with the hint appended in full-width
                // parentheses after the reason.
                if (step.required) error("$reason（${step.timeoutSuggestion}）")
                issues += Issue(step.step, reason, step.timeoutSuggestion)
                Log.w("DeviceInfoManager", "$reason 输出: ${result.output}")
            }
            is Failed -> {
                val output = result.output.summarizeError()
                val reason = "\u201C${step.step}\u201D执行失败（退出码 ${result.exitCode}）：$output"
                if (step.required) error("$reason（${step.timeoutSuggestion}）")
                issues += Issue(step.step, reason, step.timeoutSuggestion)
                Log.w("DeviceInfoManager", reason)
            }
            is LaunchFailed -> error("无法启动\u201C${step.step}\u201D：${result.reason}，请重新打开应用后重试")
        }
    }
    // Both paths are put into the script inside single quotes. Each ' is replaced by '"'"', so a
    // path a'b ends the quote, adds a double-quoted ', and reopens it.
    val temporaryDirectory = debugRamdiskPath()
    val sourceRoot = "/sys/devices/system/cpu"
    // 逐文件复制 CPU 虚拟节点，每个节点的读取都带超时，失败项写入 cpu_read_errors.txt。
    val cpuCaptureScript = """
        cpu_source='${sourceRoot.replace("'", "'\"'\"'")}'
        capture_root='${temporaryDirectory.replace("'", "'\"'\"'")}'
        cpu_target="${'$'}capture_root/cpu"
        error_file="${'$'}capture_root/cpu_read_errors.txt"
        summary_file="${'$'}capture_root/cpu_capture_summary.txt"
        list_file="${'$'}capture_root/.cpu_file_list"
        find_error_file="${'$'}capture_root/.cpu_find_error"
        timeout_seconds=0.5
        parallelism=8

        mkdir -p "${'$'}cpu_target" || exit 10
        : > "${'$'}error_file"
        : > "${'$'}find_error_file"

        find "${'$'}cpu_source" -type f -print > "${'$'}list_file" 2> "${'$'}find_error_file"
        find_rc=${'$'}?
        if [ -s "${'$'}find_error_file" ]; then
            find_error=${'$'}(tr '\r\n\t' '   ' < "${'$'}find_error_file" | cut -c 1-240)
            printf '%s\t%s\t%s\n' '.' "${'$'}find_rc" "${'$'}find_error" >> "${'$'}error_file"
        fi

        if ! command -v timeout >/dev/null 2>&1; then
            printf '%s\t%s\t%s\n' '.' '127' '系统缺少 timeout 命令，无法安全读取 CPU 虚拟节点' >> "${'$'}error_file"
            skipped=${'$'}(wc -l < "${'$'}error_file" | tr -d ' ')
            printf 'copied=0\nskipped=%s\n' "${'$'}skipped" > "${'$'}summary_file"
            rm -f "${'$'}list_file" "${'$'}find_error_file"
            exit 11
        fi

        capture_cpu_node() {
            source_file="${'$'}1"
            relative=${'$'}{source_file#"${'$'}cpu_source"/}
            target_file="${'$'}cpu_target/${'$'}relative"
            target_parent=${'$'}{target_file%/*}
            temp_file="${'$'}target_file.part"
            node_error_file="${'$'}target_file.error.part"

            if ! mkdir -p "${'$'}target_parent"; then
                printf '%s\t%s\t%s\n' "${'$'}relative" '12' '无法创建目标目录' >> "${'$'}error_file"
                return 0
            fi

            : > "${'$'}node_error_file"
            if timeout "${'$'}timeout_seconds" cat "${'$'}source_file" > "${'$'}temp_file" 2> "${'$'}node_error_file"; then
                if mv -f "${'$'}temp_file" "${'$'}target_file"; then
                    rm -f "${'$'}node_error_file"
                else
                    rm -f "${'$'}temp_file" "${'$'}node_error_file"
                    printf '%s\t%s\t%s\n' "${'$'}relative" '13' '无法保存目标文件' >> "${'$'}error_file"
                fi
            else
                read_rc=${'$'}?
                rm -f "${'$'}temp_file"
                read_error=${'$'}(tr '\r\n\t' '   ' < "${'$'}node_error_file" | cut -c 1-240)
                if [ -z "${'$'}read_error" ]; then
                    read_error="读取失败或超过 ${'$'}timeout_seconds 秒"
                fi
                printf '%s\t%s\t%s\n' "${'$'}relative" "${'$'}read_rc" "${'$'}read_error" >> "${'$'}error_file"
                rm -f "${'$'}node_error_file"
            fi
            return 0
        }

        active=0
        while IFS= read -r source_file; do
            capture_cpu_node "${'$'}source_file" &
            active=$((active + 1))
            if [ "${'$'}active" -ge "${'$'}parallelism" ]; then
                wait
                active=0
            fi
        done < "${'$'}list_file"
        wait

        copied=${'$'}(find "${'$'}cpu_target" -type f ! -name '*.part' | wc -l | tr -d ' ')
        skipped=${'$'}(wc -l < "${'$'}error_file" | tr -d ' ')
        printf 'copied=%s\nskipped=%s\n' "${'$'}copied" "${'$'}skipped" > "${'$'}summary_file"
        rm -f "${'$'}list_file" "${'$'}find_error_file"
        if [ "${'$'}skipped" -eq 0 ]; then
            rm -f "${'$'}error_file"
        fi
        printf 'CPU_CAPTURE copied=%s skipped=%s\n' "${'$'}copied" "${'$'}skipped"
        [ "${'$'}copied" -gt 0 ]
    """.trimIndent()

    // The script reads each node with a 0.5 s timeout, 8 at a time, and waits for each batch to
    // finish; 20 files run as batches of 8, 8 and 4. It exits with status 10 when the cpu
    // directory can't be made, 11 when timeout is missing, and non-zero when no file was copied.
    // No branch here throws, so this capture never blocks the rest of collection.
    val cpuCaptureIssue = when (val result = runCommand(30, cpuCaptureScript)) {
        is Succeeded -> {
            // The counts come from the summary file, not from the script's stdout.
            val summaryFile = File(temporaryDirectory, "cpu_capture_summary.txt")
            // A missing file or any exception while reading or parsing becomes null and falls into
            // the first branch.
            val summary = runCatching {
                CopyStatsParser.parseStats(summaryFile.readText())
            }.getOrNull()
            if (summary == null) {
                Issue(
                    title = "采集 CPU 系统目录",
                    reason = "CPU 可读节点已采集，但未生成有效的采集摘要。",
                    hint = "基础 /proc/cpuinfo 已保留，可继续上报；请将采集包反馈给研发。",
                )
            } else {
                Log.i("DeviceInfoManager", "CPU 系统目录逐文件采集完成: copied=${summary.copied}, skipped=${summary.skipped}")
                // skipped is the line count of cpu_read_errors.txt, which also includes a line for
                // find errors. For example, copied=120 and skipped=3 gives an Issue, while
                // skipped=0 gives none.
                if (summary.skipped == 0) null else Issue(
                    title = "采集 CPU 系统目录",
                    reason = "已保存 ${summary.copied} 个可读节点，跳过 ${summary.skipped} 个受系统限制、读取失败或超时的节点。",
                    hint = "基础 /proc/cpuinfo 已保留，跳过详情已写入 cpu_read_errors.txt，可继续上报。",
                )
            }
        }
        is Failed -> {
            // The script's output is included because its final CPU_CAPTURE line, or its stderr,
            // gives the copied and skipped counts.
            val reason = "CPU 系统目录逐文件采集失败（退出码 ${result.exitCode}）：${result.output.summarizeError()}"
            Log.w("DeviceInfoManager", reason)
            Issue(
                title = "采集 CPU 系统目录",
                reason = reason,
                hint = "基础 /proc/cpuinfo 已保留，可继续上报；请将 cpu_read_errors.txt 反馈给研发。",
            )
        }
        is TimedOut -> {
            val reason = "CPU 系统目录采集超过 ${result.timeoutSeconds} 秒，已自动终止。"
            Log.w("DeviceInfoManager", reason)
            Issue(
                title = "采集 CPU 系统目录",
                reason = reason,
                hint = "基础 /proc/cpuinfo 已保留，可继续上报；请将 cpu_read_errors.txt 反馈给研发。",
            )
        }
        is LaunchFailed -> {
            val reason = "无法启动 CPU 系统目录采集：${result.reason}"
            Log.w("DeviceInfoManager", reason)
            Issue(
                title = "采集 CPU 系统目录",
                reason = reason,
                hint = "基础 /proc/cpuinfo 已保留，可继续上报；请将 cpu_read_errors.txt 反馈给研发。",
            )
        }
    }
    if (cpuCaptureIssue != null) {
        issues += cpuCaptureIssue
        Log.w("DeviceInfoManager", "${cpuCaptureIssue.title}: ${cpuCaptureIssue.reason} (${cpuCaptureIssue.hint})")
    }

    // libc.so 采集逻辑：
    // 1. 优先使用从当前进程 /proc/self/maps 读出的路径；
    // 2. 再依次尝试常见系统库路径。
    // 复制结果与源文件长度一致才算成功。
    val libcCopyTarget = File(debugRamdiskPath(), "libc.so")
    // LinkedHashSet keeps insertion order and drops duplicates. Paths from /proc/self/maps are
    // tried first, and a default path already seen there is tried only once.
    val mapsLibcPaths = LinkedHashSet<String>().apply {
        addAll(LibcMapsReader.readLibcPaths(File("/proc/self/maps")))
        addAll(LibcMapsReader.libcPaths)
    }
    // The mkdirs result is ignored; a missing directory shows up later as a failed copy.
    libcCopyTarget.parentFile?.mkdirs()
    // Removing an old libc.so means a copy from an earlier run can't pass the length check below.
    libcCopyTarget.delete()

    var copiedSource: String? = null
    for (candidatePath in mapsLibcPaths) {
        val sourceFile = File(candidatePath)
        // Non-files, unreadable files and empty files are skipped without trying a copy.
        if (!sourceFile.isFile || !sourceFile.canRead() || sourceFile.length() <= 0L) continue

        // Copying into a .tmp name first means a partial copy never appears under the final name.
        val copyTempFile = File(libcCopyTarget.parentFile, "${libcCopyTarget.name}.tmp")
        try {
            copyTempFile.delete()
            sourceFile.inputStream().use { input ->
                copyTempFile.outputStream().use { output ->
                    input.copyTo(output)
                }
            }
            // This continue still runs the finally block, so the empty temp file is removed before
            // the next candidate.
            if (copyTempFile.length() <= 0L) {
                continue
            }
            // If the rename fails, the temp file is copied over the target instead, and finally
            // removes it afterwards.
            if (!copyTempFile.renameTo(libcCopyTarget)) {
                copyTempFile.copyTo(libcCopyTarget, overwrite = true)
            }
            // Only an exact length match counts as success. A 1,000,000-byte source that gives a
            // 999,424-byte copy is deleted, and the next candidate is tried.
            if (libcCopyTarget.isFile && libcCopyTarget.length() == sourceFile.length()) {
                copiedSource = sourceFile.absolutePath
                break
            }
            libcCopyTarget.delete()
        } catch (e: Exception) {
            // Any I/O or security exception drops this candidate's output, and the loop moves on
            // to the next path.
            libcCopyTarget.delete()
        } finally {
            // 无论成功与否都清理临时文件
            copyTempFile.delete()
        }
    }

    // 所有候选路径都无法读出 libc 时终止采集。
    if (copiedSource == null) {
        // Reached only when every candidate was skipped or failed; collection stops here.
        error("无法读取手机 libc.so，请检查系统库访问权限后重新采集")
    }
    Log.i("DeviceInfoManager", "libc.so 采集成功: $copiedSource -> ${libcCopyTarget.absolutePath}")

    // linker64 is optional. Any result other than Succeeded is only logged and never added to
    // issues.
    when (val result = runCommand(10, "cp /system/bin/linker64 ${debugRamdiskPath()}/")) {
        is Succeeded -> Unit
        is TimedOut, is Failed, is LaunchFailed ->
            Log.w("DeviceInfoManager", "复制 linker64 未完成（设备路径或权限可能不同）: $result")
    }

    // The returned list can be empty; it never includes anything about libc or linker64.
    return issues
}
