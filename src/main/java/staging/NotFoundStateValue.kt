/*
 * Thrown by UserState when a key is missing or its value won't parse.
 */
package staging

class NotFoundStateValue(key: String) : Exception("State value with key = $key not found")
