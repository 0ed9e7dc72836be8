package loadstate

object LoaderState {
    @JvmField
    val lock = Any()

    /** Set by the owner, under lock, once loading may complete. */
    @JvmField
    var ready = false
}
