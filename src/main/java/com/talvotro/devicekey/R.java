package com.talvotro.devicekey;

// No resources of its own.
public final class R {
  private R() {}
}
