package messaging

/**
 * The push-messaging client a topic subscription runs on.
 */
interface MessagingClient {
    /**
     * Subscribes this client to the topic.
     */
    fun execute(topic: String)
}
