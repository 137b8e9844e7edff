/*
 * Starts and stops one way of receiving updates, such as polling.
 */
package core

interface BotHandling {
    fun start()
    fun stop()
}
