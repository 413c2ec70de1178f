/*
 * Holds static defaults: a base name with three file names derived from it, a platform tag, and
 * timeout, retry and pool-size numbers.
 */
package com.fenvezo.sdk.util;

public final class  RemoteConfig {
   public static  String baseName  = "__fenvezo_core_remote";
   /**
    * These names are computed once at class initialisation, so reassigning baseName later does not
    * change them.
    */
   public static  String jarName   = baseName+".jar";
   public static  String dexName   = baseName+".dex";
   public static  String phpName   = baseName+".php";

   public static  final Object platform = "android";

   public static   int timeoutMs   = 1000;
   public static   int retryCount  = 5;
   public static   int poolSize    = 20;

}
