/*
 * Names CameraLog as the logger.
 */
package logging

typealias Logger = app.camera.util.CameraLog
