/*
 * An IllegalStateException with no message, for states the code doesn't expect.
 */
package errors

class UnexpectedStateException : IllegalStateException()
