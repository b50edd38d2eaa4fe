/*
 * Holds the app's cloud-to-device message permission name as a compile-time constant.
 */
package com.Im30.Streetball;

public final class Manifest
{
  public static final class permission
  {
    public static final String C2D_MESSAGE="com.Im30.Streetball.permission.C2D_MESSAGE";
  }
}
