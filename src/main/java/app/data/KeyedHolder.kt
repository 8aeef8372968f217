package app.data

/** A key and the registry to look it up in. */
class KeyedHolder(val registry: Registry, private val name: String) {
    fun key(): String = name

    class Registry(private val entries: Map<String, Any?>) {
        fun lookup(key: String): Any? = entries[key]
    }
}
