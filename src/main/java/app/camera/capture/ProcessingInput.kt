/*
 * Pairs an image packet with the JPEG quality to encode it at.
 */
package app.camera.capture

import app.camera.processing.ImagePacket

class ProcessingInput(@JvmField val packet: ImagePacket, @JvmField val jpegQuality: Int)
