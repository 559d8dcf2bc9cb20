/*
 * Named integer resource ids kept as compile-time constants; the private constructor prevents
 * creating instances.
 */
package com.valtalio.goalist;

public final class ResourceIds {
  public static final int calendar = 2131755008;
  public static final int gtm_analytics = 2131755009;
  public static final int init_db_en = 2131755010;
  public static final int init_db_ru = 2131755011;
  public static final int init_db_sv = 2131755012;

  private ResourceIds() {
  }
}
