// Stand-in for the camera library's quirk marking devices whose JPEG metadata is broken; the
// camera library is not served here. The marker alone is what the handlers look for.
package androidx.camera.core.internal.compat.quirk

class IncorrectJpegMetadataQuirk
