package camerastate

open class CameraState(@JvmField val priority: Int)

class RankedState(priority: Int) : CameraState(priority)

class FinalState : CameraState(0)

class ClearedState : CameraState(0)

class InitialState private constructor() : CameraState(0) {
    companion object {
        @JvmField
        val INSTANCE = InitialState()
    }
}
