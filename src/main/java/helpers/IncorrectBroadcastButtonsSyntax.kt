/*
 * Thrown by BroadcastButtonsParser when a button column has no '=' separator.
 */
package helpers

class IncorrectBroadcastButtonsSyntax : Exception()
