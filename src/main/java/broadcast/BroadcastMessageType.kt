/*
 * A closed set of the content kinds a broadcast post can have, with one singleton object per kind.
 */
package broadcast

sealed class BroadcastMessageType {

    data object Text : BroadcastMessageType()

    data object Image : BroadcastMessageType()

    data object Video : BroadcastMessageType()

    data object Animation : BroadcastMessageType()

    data object Voice : BroadcastMessageType()

    data object VideoNote : BroadcastMessageType()
}
