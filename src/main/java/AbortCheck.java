/**
 * Reports through IsAborted whether the caller's ongoing work has been aborted.
 */
interface AbortCheck {


  boolean IsAborted();
}
