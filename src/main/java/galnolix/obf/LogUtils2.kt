/*
 * Sends messages to android.util.Log only when isDebugEnabled reports true, and it reads that flag
 * from DeviceInfoEngine again on every call, so a changed setting applies to the next log line.
 * The debug, info, warn and template logError methods pass their text through formatMessage first.
 * The throwable overload, logMethodParams and logExecutionTime build their own text.
 */
package galnolix.obf

import android.util.Log
import com.galnolix.reportinfo.DeviceInfoEngine
import java.util.Locale

object LogUtils2 {
    
    /**
     * 打印调试日志
     */
    fun debug(tag: String, msg: String, vararg params: Any?) {
        if (isDebugEnabled()) {
            val formattedMsg = formatMessage(msg, *params)
            Log.d(tag, formattedMsg)
        }
    }
    
    /**
     * 打印信息日志
     */
    fun info(tag: String, msg: String, vararg params: Any?) {
        if (isDebugEnabled()) {
            val formattedMsg = formatMessage(msg, *params)
            Log.i(tag, formattedMsg)
        }
    }
    
    /**
     * 打印警告日志
     */
    fun warn(tag: String, msg: String, vararg params: Any?) {
        if (isDebugEnabled()) {
            val formattedMsg = formatMessage(msg, *params)
            Log.w(tag, formattedMsg)
        }
    }
    
    /**
     * 打印错误日志（使用模板方式）
     */
    fun logError(tag: String, msg: String, vararg params: Any?) {
        if (isDebugEnabled()) {
            val formattedMsg = formatMessage(msg, *params)
            Log.e(tag, formattedMsg)
        }
    }
    
    /**
     * 打印错误日志（包含异常）
     */
    fun logError(tag: String, msg: String, throwable: Throwable) {
        if (isDebugEnabled()) {
            // This overload logs msg as it is, with no template formatting.
            Log.e(tag, msg, throwable)
        }
    }
    
    /**
     * 打印方法参数调试日志
     */
    fun logMethodParams(tag: String, methodName: String, vararg params: Any) {
        if (isDebugEnabled()) {
            // Each argument is turned into text with toString and joined by comma and space, so
            // (3, "a") gives "3, a"; an empty argument list prints "no params".
            val paramsStr = if (params.isNotEmpty()) {
                params.joinToString(", ") { it.toString() }
            } else {
                "no params"
            }
            Log.d(tag, "[$methodName] called with params: $paramsStr")
        }
    }
    
    /**
     * 检查是否启用调试日志
     */
    fun isDebugEnabled(): Boolean {
        // Any Exception thrown while reading the setting turns logging off instead of reaching the
        // caller.
        return try {
            DeviceInfoEngine.isDebugLogEnabled()
        } catch (e: Exception) {
            // 如果获取配置失败，默认不启用调试日志
            false
        }
    }
    
    /**
     * 格式化消息
     */
    fun formatMessage(msg: String, vararg params: Any?): String {
        return if (params.isNotEmpty()) {
            try {
                // Locale.US keeps number output the same on every device, so %.2f with 1.5 gives
                // "1.50". A template that does not match its arguments is caught, and the raw
                // template is returned with the error message appended.
                String.format(Locale.US, msg, *params)
            } catch (e: Exception) {
                "$msg [Format Error: ${e.message}]"
            }
        } else {
            // With no arguments the template is never parsed, so a literal "%" in msg is returned
            // unchanged.
            msg
        }
    }
    
    /**
     * 打印执行时间日志
     */
    fun logExecutionTime(startTime: Long, methodName: String) {
        if (isDebugEnabled()) {
            val executionTime = System.currentTimeMillis() - startTime
            // The tag is always "DeviceInfoUtil" whoever calls this; startTime must come from
            // System.currentTimeMillis for the difference to be meaningful.
            Log.d("DeviceInfoUtil", "[$methodName] execution time: ${executionTime}ms")
        }
    }
}
