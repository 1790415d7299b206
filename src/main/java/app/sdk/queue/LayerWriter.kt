package app.sdk.queue

/**
 * Holds the stack of definition parameters in use while definitions resolve: the newest at the
 * front. The queue actions push, pop and clear it.
 */
class LayerWriter {
    val queue = DefinitionQueue()
}
