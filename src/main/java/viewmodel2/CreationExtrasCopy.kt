package viewmodel2

/**
 * Starts as a copy of the given extras. Later writes to this map leave the source extras
 * unchanged.
 */
class CreationExtrasCopy(initialExtras: CreationExtras = CreationExtras.Empty) : CreationExtras() {
    init {
        this.map.putAll(initialExtras.map)
    }
}
