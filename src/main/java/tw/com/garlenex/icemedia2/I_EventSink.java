/*
 * Event callback whose native counterpart calls back into Java. The constructor creates the native
 * object and connects it to this instance. Native events then reach networkJNI's
 * SwigDirector_I_EventSink_OnEvent, which invokes OnEvent on this object or on an override.
 */
package tw.com.garlenex.icemedia2;

public class I_EventSink {
  private long swigCPtr;
  protected boolean swigCMemOwn;

  protected I_EventSink(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(I_EventSink obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  @SuppressWarnings({"deprecation", "removal"})
  @Override protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        networkJNI.delete_I_EventSink(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  protected void swigDirectorDisconnect() {
    // Ownership is dropped first, so delete only zeroes the pointer and frees nothing natively.
    swigCMemOwn = false;
    delete();
  }

  public void swigReleaseOwnership() {
    swigCMemOwn = false;
    networkJNI.I_EventSink_change_ownership(this, swigCPtr, false);
  }

  public void swigTakeOwnership() {
    swigCMemOwn = true;
    networkJNI.I_EventSink_change_ownership(this, swigCPtr, true);
  }

  public void OnEvent(int source_id, int id, int param, int param2) {
    networkJNI.I_EventSink_OnEvent(swigCPtr, this, source_id, id, param, param2);
  }

  public I_EventSink() {
    this(networkJNI.new_I_EventSink(), true);
    // This must follow the native allocation, because it needs swigCPtr.
    networkJNI.I_EventSink_director_connect(this, swigCPtr, swigCMemOwn, true);
  }

}
