/*
 * Java handle to a native configuration object that holds a config file path. The path is read and
 * written through networkJNI, and the object is handed to network.module_init. The no-argument
 * constructor allocates the native object and owns it.
 */
package tw.com.garlenex.icemedia2;

public class module_config {
  private long swigCPtr;
  protected boolean swigCMemOwn;

  protected module_config(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(module_config obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  @SuppressWarnings({"deprecation", "removal"})
  @Override protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    // Only an owned object is freed natively; a borrowed pointer is just zeroed.
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        networkJNI.delete_module_config(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public void setConfig_file_path(String value) {
    networkJNI.module_config_config_file_path_set(swigCPtr, this, value);
  }

  public String getConfig_file_path() {
    return networkJNI.module_config_config_file_path_get(swigCPtr, this);
  }

  public module_config() {
    this(networkJNI.new_module_config(), true);
  }

}
