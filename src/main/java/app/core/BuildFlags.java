/*
 * Global debug flag, parsed from a string literal that yields true.
 */
package app.core;

public final class BuildFlags {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  
}
