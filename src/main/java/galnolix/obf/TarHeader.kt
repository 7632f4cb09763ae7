package galnolix.obf

data class TarHeader(val name: String, val size: Long, val type: Char)
