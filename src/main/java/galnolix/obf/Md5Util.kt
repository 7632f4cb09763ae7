/*
 * Computes MD5 digests as 32-character lowercase hex strings. A string's bytes go through one
 * MessageDigest created when the object loads, and a file's contents go through a new digest on
 * each call. Both paths use the same nibble-by-nibble hex conversion.
 */
package galnolix.obf

import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

/**
 * MD5 摘要工具
 */
object Md5Util {
    /**
     * md5String reuses this digest, and digest() resets it after each call.
     */
    private val md5Digest: MessageDigest? = try {
        MessageDigest.getInstance("MD5")
    } catch (e: NoSuchAlgorithmException) {
        e.printStackTrace()
        null
    }

    /**
     * 生成 字符串的MD5加密串（不可逆）
     */
    fun md5String(string: String): String {
        md5Digest!!.update(string.toByteArray())
        val bytes: ByteArray = md5Digest.digest()
        val sb = StringBuilder()
        // Each byte gives two hex digits, high nibble first. For byte 0xAB (-85 signed), the shift
        // gives -6 and masking with 0x0f gives 10 ("a"), then the low nibble gives 11 ("b").
        for (b in bytes) {
            //字节高4位
            var temp = (b.toInt() shr 4) and 0x0f
            //逐字节将8位二进制数转换为十六进制
            sb.append(Integer.toHexString(temp))
            //字节低4位
            temp = b.toInt() and 0x0f
            sb.append(Integer.toHexString(temp))
        }
        return sb.toString()
    }

    /**
     * 生成 文件的MD5
     */
    fun md5File(file: File): String {
        try {
            // A missing path, a directory or any read failure returns an empty string instead of
            // throwing.
            if (!file.exists()) {
                return ""
            }
            if (file.isFile) {
                val digest = MessageDigest.getInstance("MD5")
                val input = FileInputStream(file)
                val buffer = ByteArray(8192)
                var len: Int
                // Only the len bytes actually read are hashed, so a short final chunk leaves no
                // stale buffer data in the digest.
                input.use {
                    while (input.read(buffer).also { len = it } != -1) {
                        digest.update(buffer, 0, len)
                    }
                }
                val bytes = digest.digest()
                val sb = StringBuilder()
                for (b in bytes) {
                    //字节高4位
                    var temp = (b.toInt() shr 4) and 0x0f
                    //逐字节将8位二进制数转换为十六进制
                    sb.append(Integer.toHexString(temp))
                    //字节低4位
                    temp = b.toInt() and 0x0f
                    sb.append(Integer.toHexString(temp))
                }
                return sb.toString()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            return ""
        }
        return ""
    }
}
