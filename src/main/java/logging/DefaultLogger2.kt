/*
 * Concrete logger with threshold 5 whose log method discards every message.
 */
package logging

class DefaultLogger2 : Logger2(5) {
    fun log(level: Int, msg: String) {}
}
