/*
 * Stand-in for the face capture library: the camera and the liveness server behind it are a device
 * and a server that this build does not have. A session is launched with its token and reports to
 * its listener, on the caller's thread: connecting, connected, processing, then success. A blank
 * token is refused with an error, as the server refuses it.
 */
package facecapture

object FaceCapture {
    const val ERROR_INVALID_TOKEN = 401

    class CaptureException(message: String, val code: Int) : Exception(message)

    interface Listener {
        fun onConnecting()
        fun onConnected()
        fun onProcessing(progress: Double, message: String)
        fun onSuccess(token: String)
        fun onFailure(reason: String?, feedback: String?)
        fun onCancelled()
        fun onError(exception: CaptureException)
    }

    fun launch(token: String, listener: Listener) {
        if (token.isBlank()) {
            listener.onError(CaptureException("The session token is invalid", ERROR_INVALID_TOKEN))
            return
        }
        listener.onConnecting()
        listener.onConnected()
        listener.onProcessing(0.5, "Processing")
        listener.onProcessing(1.0, "Processing")
        listener.onSuccess(token)
    }
}
