package camerastate

open class CameraState(@JvmField val priority: Int)

class RankedState(priority: Int) : CameraState(priority)

/** The last state; it outranks every ranked state and is kept once reached. */
class FinalState : CameraState(Int.MAX_VALUE)

class ClearedState : CameraState(0)

class InitialState private constructor() : CameraState(0) {
    companion object {
        @JvmField
        val INSTANCE = InitialState()
    }
}
