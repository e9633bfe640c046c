/*
 * Delegates to Objects.equals, which calls a.equals(b) whenever a is not null.
 */
package com.dranelix.laguiwanfals;

import java.util.Objects;

/**
 * Null-safe equality: two nulls are equal, and a null equals nothing else.
 */
public final class EqualityUtils {
  private EqualityUtils() {
  }

  public static boolean areEqual(Object a, Object b) {
    return Objects.equals(a, b);
  }
}
