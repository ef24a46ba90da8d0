package model.params;

import app.geometry.FloatPoint;

import com.google.zxing.common.BitMatrix;

/**
 * Fields are final, but items and source are kept as passed, not copied.
 */
public final class LoadParams {

  public final boolean strict;
  public final int timeout;
  public final int limit;
  public final FloatPoint[] items;
  public final BitMatrix source;

  public LoadParams(BitMatrix source, FloatPoint[] items, boolean strict, int timeout, int limit) {
    this.source = source;
    this.items = items;
    this.strict = strict;
    this.timeout = timeout;
    this.limit = limit;
  }
}
