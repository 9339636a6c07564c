package app.main;

import android.graphics.Bitmap;
import android.media.Image;

import app.bridge.ec_2;
import app.bridge.fc_2;
import app.bridge.ob_2;
import app.bridge.pb_2;
import app.bridge.rc;
import app.bridge.tb_2;
import app.bridge.wg;

import java.io.File;

// Builds the logging event that describes an input image: its format and
// approximate byte size, together with the call details.
public final class ImageFrameBuilder implements wg {

  public final Object config;
  public final long timestamp;
  public final Object encoderOptions;
  public final Object frameSource;
  public final Object frameSink;
  public final Object imageData;

  public ImageFrameBuilder(
      gb.e_2 config,
      long timestamp,
      fc_2 encoderOptions,
      g8.h0_2 frameSource,
      g8.h0_2 frameSink,
      hb.a imageData) {
    this.config = config;
    this.timestamp = timestamp;
    this.encoderOptions = encoderOptions;
    this.frameSource = frameSource;
    this.frameSink = frameSink;
    this.imageData = imageData;
  }

  @Override
  public h5.f0_2 a() {
    gb.e_2 config = (gb.e_2) this.config;
    long timestamp = this.timestamp;
    fc_2 encoderOptions = (fc_2) this.encoderOptions;
    g8.h0_2 frameSource = (g8.h0_2) this.frameSource;
    g8.h0_2 frameSink = (g8.h0_2) this.frameSink;
    hb.a imageData = (hb.a) this.imageData;
    d5.h event = new d5.h();
    d5.h details = new d5.h();
    // Masking clears the sign bit so the value is never negative: -1 becomes Long.MAX_VALUE.
    details.O = timestamp & 0x7fffffffffffffffL;
    details.P = encoderOptions;
    details.Q = gb.e_2.j;
    details.R = Boolean.TRUE;
    details.S = Boolean.TRUE;
    event.O = new tb_2(details);
    event.P = gb.b_2.a(config.d);
    event.Q = frameSource.f();
    event.R = frameSink.f();
    int format = imageData.f;
    int byteCount;
    if (format == -1) {
      // Format -1 is mapped to BITMAP below; its size is the bitmap's allocation, not its pixel
      // count.
      Bitmap bitmap = imageData.a;
      m7.s_2.f(bitmap);
      byteCount = bitmap.getAllocationByteCount();
    } else if (format == 17 || format == 842094169) {
      // The null check fails for NV21 and YV12 input.
      m7.s_2.f(null);
      throw null;
    } else if (format == 35) {
      // Format 35 is mapped to YUV_420_888 below.
      Image.Plane[] planes = imageData.b();
      m7.s_2.f(planes);
      // Estimated as the first plane's limit times 1.5, e.g. 1000 bytes gives 1500. An empty plane
      // array throws here.
      byteCount = planes[0].getBuffer().limit() * 3 / 2;
    } else {
      // Every other format, including 16, reports 0 bytes.
      byteCount = 0;
    }
    ob_2 imageFormat;
    if (format == -1) {
      imageFormat = ob_2.BITMAP;
    } else if (format == 35) {
      imageFormat = ob_2.YUV_420_888;
    } else if (format == 842094169) {
      imageFormat = ob_2.YV12;
    } else if (format == 16) {
      imageFormat = ob_2.NV16;
    } else if (format == 17) {
      imageFormat = ob_2.NV21;
    } else {
      imageFormat = ob_2.UNKNOWN_FORMAT;
    }
    n6.u_2 imageInfo = new n6.u_2(10, false);
    imageInfo.P = imageFormat;
    // Keeps the count non-negative if limit * 3 overflowed int: -2 becomes 2147483646.
    imageInfo.Q = 0x7fffffff & byteCount;
    event.S = new pb_2(imageInfo);
    ha.p_2 wrapper = new ha.p_2();
    wrapper.c = config.i ? ec_2.TYPE_THICK : ec_2.TYPE_THIN;
    wrapper.d = new rc(event);
    return new h5.f0_2(wrapper, 0);
  }

  /**
   * a() casts every field back to the first constructor's types, so it works only on instances
   * built by that constructor.
   */
  public ImageFrameBuilder(
      String config,
      String encoderOptions,
      File imageData,
      long timestamp,
      String frameSource,
      String frameSink) {
    this.config = config;
    this.encoderOptions = encoderOptions;
    this.imageData = imageData;
    this.timestamp = timestamp;
    this.frameSource = frameSource;
    this.frameSink = frameSink;
  }
}
