/*
 * Wraps a native H264 session object. The public constructor allocates the native object and owns
 * it. The I/O methods forward the pointer and the wrapper to networkJNI, and delete frees the
 * native object once, with finalize as a fallback.
 */
package tw.com.garlenex.icemedia2;

public class H264IceSessionJni {
  private long swigCPtr;
  protected boolean swigCMemOwn;

  protected H264IceSessionJni(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(H264IceSessionJni obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  @SuppressWarnings({"deprecation", "removal"})
  @Override protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    // Zero marks a pointer that is freed or was never set, which makes delete idempotent. Because
    // delete is synchronized, two callers cannot both free the object.
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        networkJNI.delete_H264IceSessionJni(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public H264IceSessionJni(int id, I_EventSink callback, long queue_size) {
    // getCPtr yields 0 for a null callback. The callback object itself is also passed alongside
    // its pointer.
    this(networkJNI.new_H264IceSessionJni(id, I_EventSink.getCPtr(callback), callback, queue_size), true);
  }

  public void Connect(String server, int port, String session_id, int r) {
    networkJNI.H264IceSessionJni_Connect(swigCPtr, this, server, port, session_id, r);
  }

  public void Disconnect() {
    networkJNI.H264IceSessionJni_Disconnect(swigCPtr, this);
  }

  public void Write(byte[] buf) {
    networkJNI.H264IceSessionJni_Write(swigCPtr, this, buf);
  }

  public long Read(byte[] buf, long[] arg1, int[] arg2) {
    // The caller's arrays go straight to native code, which decides what is written into them.
    return networkJNI.H264IceSessionJni_Read(swigCPtr, this, buf, arg1, arg2);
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

  public final static class NAL_TYPE {
    public final static int NAL_Others = 0;
    public final static int NAL_SPS = 1;
    public final static int NAL_PPS = 2;
    public final static int NAL_IFrame = 3;
    public final static int NAL_Frame = 4;
  }

}
