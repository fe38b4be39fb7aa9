/*
 * Wraps a native audio session object behind a Java handle. The public constructor allocates the
 * native object and owns it. Connect, Write, Read and Disconnect forward the stored pointer to
 * networkJNI, and delete frees the native object at most once. The callback's pointer is handed to
 * the native side when the session is built.
 */
package tw.com.garlenex.icemedia2;

public class AudioIceSessionJni {
  private long swigCPtr;
  protected boolean swigCMemOwn;

  protected AudioIceSessionJni(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(AudioIceSessionJni obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  @SuppressWarnings({"deprecation", "removal"})
  @Override protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    // A zero pointer means the object was already deleted, so a repeated call or the later
    // finalize call does nothing.
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        // Ownership is cleared before the native free, so a second pass through this branch cannot
        // free the same object again.
        swigCMemOwn = false;
        networkJNI.delete_AudioIceSessionJni(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public AudioIceSessionJni(int id, I_EventSink callback, long queue_size) {
    // getCPtr turns a null callback into pointer 0.
    this(networkJNI.new_AudioIceSessionJni(id, I_EventSink.getCPtr(callback), callback, queue_size), true);
  }

  public void Connect(String server, int port, String session_id, int r) {
    networkJNI.AudioIceSessionJni_Connect(swigCPtr, this, server, port, session_id, r);
  }

  public void Disconnect() {
    networkJNI.AudioIceSessionJni_Disconnect(swigCPtr, this);
  }

  public void Write(byte[] buf) {
    networkJNI.AudioIceSessionJni_Write(swigCPtr, this, buf);
  }

  public long Read(byte[] buf) {
    return networkJNI.AudioIceSessionJni_Read(swigCPtr, this, buf);
  }

  public final static class Role {
    public final static int R_Offer = 0;
    public final static int R_Answer = 1;
  }

  public final static class EventID {
    public final static int ID_Done = 0;
    public final static int ID_Fail = 1;
    public final static int ID_Cancel = 2;
  }

}
