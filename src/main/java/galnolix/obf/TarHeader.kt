package galnolix.obf

//======================== 数据模型 ========================

data class TarHeader(val name: String, val size: Long, val type: Char)
