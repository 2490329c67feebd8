package com.talvotro.drive;

// No resources of its own.
public final class R {
  private R() {}
}
