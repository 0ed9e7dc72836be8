package codec

/** Keeps the last error reported for the encoder's owner. */
class CodecErrorReporter {
    @JvmField
    var code = -1

    @JvmField
    var message: String? = null

    @JvmField
    var cause: Throwable? = null

    fun report(code: Int, message: String?, cause: Throwable?) {
        this.code = code
        this.message = message
        this.cause = cause
    }
}
