/*
 * A checked exception that yuvToJpeg wraps every conversion failure in, keeping the cause.
 */
package app.camera.codec

class ImageConversionException(message: String?, cause: Throwable?) : Exception(message, cause)
