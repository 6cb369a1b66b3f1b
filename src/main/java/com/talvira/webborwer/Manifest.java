/*
 * Exposes a custom permission name as a compile-time string constant.
 */
package com.talvira.webborwer;

public final class Manifest {
  public static final class permission {
    public static final String bridge="com.talvira.webbrowser.andpermission.bridge";
  }
}
