/*
 * Derives splash flags from a style name. Any style except "none", null included, counts as
 * styled; "image" and "image-logo" use an image; "logo", "logo-name" and "image-logo" show the
 * logo; only "logo-name" shows the name. The color must match uppercase #RRGGBB or "#F2F2F7" is
 * used.
 */
package app.main;

import java.util.Locale;

public final class SplashAppearance {
  public final boolean usesImage;
  public final boolean showsLogo;
  public final boolean showsName;
  public final boolean hasStyle;
  public final String backgroundColor;

  public SplashAppearance(String style) {
    String color = "#FFFFFF".toUpperCase(Locale.ROOT);
    backgroundColor = color.matches("^#[0-9A-F]{6}$") ? color : "#F2F2F7";
    hasStyle = !"none".equals(style);
    usesImage = "image".equals(style) || "image-logo".equals(style);
    showsLogo = "logo".equals(style) || "logo-name".equals(style) || "image-logo".equals(style);
    showsName = "logo-name".equals(style);
  }

  // Converts an 8-bit sRGB channel value to linear light.
  public static double linearizeChannel(int value) {
    // For example, 10 gives 0.0392, which is below 0.04045, so the result is 0.0392/12.92 ≈
    // 0.00304; 255 gives 1.0 and returns 1.0.
    double normalized = value / 255.0d;
    return normalized <= 0.04045d
        ? normalized / 12.92d
        : Math.pow((normalized + 0.055d) / 1.055d, 2.4d);
  }
}
