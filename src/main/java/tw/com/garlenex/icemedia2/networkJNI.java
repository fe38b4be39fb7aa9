/*
 * Declares the native entry points that every wrapper class calls. Each instance call takes the
 * raw pointer plus the Java wrapper. A static block runs native module setup when the class loads.
 * Native code calls the one Java method here to deliver events to an I_EventSink.
 */
package tw.com.garlenex.icemedia2;

public class networkJNI {
  public final static native void delete_module_config(long jarg1);
  public final static native void module_config_config_file_path_set(long jarg1, module_config jarg1_, String jarg2);
  public final static native String module_config_config_file_path_get(long jarg1, module_config jarg1_);
  public final static native long new_module_config();
  public final static native void module_init(long jarg1, module_config jarg1_);
  public final static native void module_uninit();
  public final static native void delete_I_EventSink(long jarg1);
  public final static native void I_EventSink_change_ownership(I_EventSink jself, long jarg1, boolean jarg1_);
  /**
   * Called only from the I_EventSink constructor, with jweak_global set to true.
   */
  public final static native void I_EventSink_director_connect(I_EventSink jself, long objarg, boolean jswig_mem_own, boolean jweak_global);
  public final static native void I_EventSink_OnEvent(long jarg1, I_EventSink jarg1_, int jarg2, int jarg3, int jarg4, int jarg5);
  public final static native long new_I_EventSink();
  public final static native void delete_AudioIceSessionJni(long jarg1);
  /**
   * The callback arrives both as a raw pointer and as the Java object.
   */
  public final static native long new_AudioIceSessionJni(int jarg1, long jarg2, I_EventSink jarg2_, long jarg3);
  public final static native void AudioIceSessionJni_Connect(long jarg1, AudioIceSessionJni jarg1_, String jarg2, int jarg3, String jarg4, int jarg5);
  public final static native void AudioIceSessionJni_Disconnect(long jarg1, AudioIceSessionJni jarg1_);
  public final static native void AudioIceSessionJni_Write(long jarg1, AudioIceSessionJni jarg1_, byte[] jarg2);
  public final static native long AudioIceSessionJni_Read(long jarg1, AudioIceSessionJni jarg1_, byte[] jarg2);
  public final static native void delete_H264IceSessionJni(long jarg1);
  public final static native long new_H264IceSessionJni(int jarg1, long jarg2, I_EventSink jarg2_, long jarg3);
  public final static native void H264IceSessionJni_Connect(long jarg1, H264IceSessionJni jarg1_, String jarg2, int jarg3, String jarg4, int jarg5);
  public final static native void H264IceSessionJni_Disconnect(long jarg1, H264IceSessionJni jarg1_);
  public final static native void H264IceSessionJni_Write(long jarg1, H264IceSessionJni jarg1_, byte[] jarg2);
  /**
   * The two trailing arrays come from H264IceSessionJni.Read unchanged.
   */
  public final static native long H264IceSessionJni_Read(long jarg1, H264IceSessionJni jarg1_, byte[] jarg2, long[] jarg3, int[] jarg4);

  /**
   * Native code enters Java here. The call to OnEvent is virtual, so a Java subclass's override
   * handles the event rather than the base forwarding method.
   */
  public static void SwigDirector_I_EventSink_OnEvent(I_EventSink jself, int source_id, int id, int param, int param2) {
    jself.OnEvent(source_id, id, param, param2);
  }

  private final static native void swig_module_init();
  static {
    swig_module_init();
  }
}
