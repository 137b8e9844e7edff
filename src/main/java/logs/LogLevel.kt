/*
 * A closed set of three log levels; each level's toString supplies the name that Logging puts in
 * brackets before each line.
 */
package logs

sealed class LogLevel {
    data object Exception : LogLevel() {
        override fun toString(): String {
            return "Exception"
        }
    }
    data object Warning : LogLevel() {
        override fun toString(): String {
            return "Warning"
        }
    }
    data object Info : LogLevel() {
        override fun toString(): String {
            return "Info"
        }
    }
}
