package stateflowinternal

object Symbols {
    /** Stands for a state that has no value yet. */
    @JvmField
    val NO_VALUE = Any()
}
