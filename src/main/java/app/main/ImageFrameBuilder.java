/*
 * Builds a JSON log record for an ML Kit InputImage that holds the stored timestamp, a format name
 * and an estimated byte size. toLogEvent reads only the timestamp and the image; the other fields
 * are stored but unused here. The byte size comes from the bitmap allocation for bitmap input and
 * from the first plane for YUV_420_888, while NV16 and unlisted formats count as 0.
 */
package app.main;

import android.graphics.Bitmap;
import android.media.Image;

import java.io.File;
import java.util.Objects;

import com.google.mlkit.vision.common.InputImage;

import org.json.JSONException;
import org.json.JSONObject;

// Builds the logging event that describes an input image: its format and
// approximate byte size, together with the call details.
public final class ImageFrameBuilder {

  public final Object config;
  public final long timestamp;
  public final Object encoderOptions;
  public final Object frameSource;
  public final Object frameSink;
  public final Object imageData;

  public ImageFrameBuilder(
      Object config,
      long timestamp,
      Object encoderOptions,
      Object frameSource,
      Object frameSink,
      InputImage imageData) {
    this.config = config;
    this.timestamp = timestamp;
    this.encoderOptions = encoderOptions;
    this.frameSource = frameSource;
    this.frameSink = frameSink;
    this.imageData = imageData;
  }

  public JSONObject toLogEvent() throws JSONException {
    long timestamp = this.timestamp;
    InputImage imageData = (InputImage) this.imageData;
    JSONObject event = new JSONObject();
    // Masking with 0x7fffffffffffffffL clears the sign bit, so a negative timestamp is logged as a
    // non-negative number rather than rejected.
    event.put("timestamp", timestamp & 0x7fffffffffffffffL);
    int format = imageData.getFormat();
    int byteCount;
    // The format codes -1, 35, 16, 17 and 842094169 are the ones the name chain below maps to
    // BITMAP, YUV_420_888, NV16, NV21 and YV12.
    if (format == -1) {
      Bitmap bitmap = imageData.getBitmapInternal();
      Objects.requireNonNull(bitmap);
      byteCount = bitmap.getAllocationByteCount();
    } else if (format == 17 || format == 842094169) {
      // The null check fails for NV21 and YV12 input.
      Objects.requireNonNull(null);
      throw null;
    } else if (format == 35) {
      Image.Plane[] planes = imageData.getPlanes();
      Objects.requireNonNull(planes);
      // The size is estimated as the first plane's buffer limit times 3/2, multiplied before
      // dividing: a limit of 307200 gives 460800.
      byteCount = planes[0].getBuffer().limit() * 3 / 2;
    } else {
      byteCount = 0;
    }
    String imageFormat;
    if (format == -1) {
      imageFormat = "BITMAP";
    } else if (format == 35) {
      imageFormat = "YUV_420_888";
    } else if (format == 842094169) {
      imageFormat = "YV12";
    } else if (format == 16) {
      imageFormat = "NV16";
    } else if (format == 17) {
      imageFormat = "NV21";
    } else {
      imageFormat = "UNKNOWN_FORMAT";
    }
    event.put("imageFormat", imageFormat);
    // The int mask clears the sign bit, so a negative count is logged as non-negative.
    event.put("imageByteSize", 0x7fffffff & byteCount);
    return event;
  }

  /**
   * toLogEvent() casts every field back to the first constructor's types, so it works only on instances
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
