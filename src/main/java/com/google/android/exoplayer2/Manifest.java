/*
 * Declares the same permission constant under a second package, holding the identical string
 * value.
 */
package com.google.android.exoplayer2;

public final class Manifest
{
  public static final class permission
  {
    public static final String C2D_MESSAGE="com.Im30.Streetball.permission.C2D_MESSAGE";
  }
}
