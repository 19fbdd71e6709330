package com.calriren.sdb.resources;

/** Wrapper for package com.calriren.sdb.resources */
public final class R {
  private R() {}

  /** Wrapper for com.calriren.sdb.resources.R.xml */
  public static final class xml {
    /** Wrapper for {@code com.calriren.sdb.resources.R.xml.network_security_config} */
    public static final int network_security_config = 2131689472;

    private xml() {}
  }
}
