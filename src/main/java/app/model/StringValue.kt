/*
 * Wraps a string so two instances are equal and hash alike exactly when their strings match, and
 * print as the raw string.
 */
package app.model

class StringValue(override val value: String) : ValueHolder {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is StringValue) return false

        if (this.value != other.value) return false
        return true
    }

    override fun hashCode(): Int {
        return value.hashCode()
    }

    override fun toString(): String {
        return value
    }
}
