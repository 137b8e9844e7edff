/*
 * Exception whose message names a config key that has no value.
 */
package configuration

class ConfigValueNotFound(key: String) : Exception("Config value with key = $key not found")
