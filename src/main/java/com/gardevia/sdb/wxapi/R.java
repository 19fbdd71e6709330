package com.gardevia.sdb.wxapi;

/** Wrapper for package com.gardevia.sdb.wxapi */
public final class R {
  private R() {}
}
