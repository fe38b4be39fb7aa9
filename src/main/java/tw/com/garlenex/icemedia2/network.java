/*
 * Module-wide setup and teardown; module_init passes the config's native pointer, or 0 for null.
 */
package tw.com.garlenex.icemedia2;

public class network {
  public static void module_init(module_config config) {
    networkJNI.module_init(module_config.getCPtr(config), config);
  }

  public static void module_uninit() {
    networkJNI.module_uninit();
  }

}
