/*
 * Holds one permission name string inside a nested permission class.
 */
package com.garlenex.homeportal;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = ".permission.C2D_MESSAGE";
  }
}
