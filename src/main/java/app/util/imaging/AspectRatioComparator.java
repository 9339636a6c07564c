/*
 * Ranks candidate aspect ratios by how well each covers a requested ratio inside a reference box
 * (the full ratio, or 4:3 when none is given). toRect gives a ratio's largest rectangle that fits
 * the box, anchored at the origin. Ratios whose rectangle covers the requested one sort first,
 * smallest area first. The rest follow, largest overlap with the requested rectangle first.
 */
package app.util.imaging;

import android.graphics.RectF;
import android.util.Rational;

import java.util.Comparator;

public final class AspectRatioComparator implements Comparator {
   public final RectF targetRect;
   public final Rational targetRatio;

   public AspectRatioComparator(Rational ratio, Rational fullRatio) {
      Rational target = fullRatio;
      // A null full ratio falls back to 4:3, which sets the reference box to 4 by 3.
      if (fullRatio == null) {
         target = new Rational(4, 3);
      }

      this.targetRatio = target;
      this.targetRect = this.toRect(ratio);
   }

   /**
    * Both rectangles start at the origin, so the overlap is simply the smaller width times the
    * smaller height.
    */
   public static float intersectionArea(RectF first, RectF second) {
      float width;
      if (first.width() < second.width()) {
         width = first.width();
      } else {
         width = second.width();
      }

      float height;
      if (first.height() < second.height()) {
         height = first.height();
      } else {
         height = second.height();
      }

      return width * height;
   }

   /**
    * With the 4:3 box, 16:9 is wider and yields 4 by 4·9/16 = 2.25, while 1:1 is narrower and
    * yields 1·3/1 = 3 by 3.
    */
   public final RectF toRect(Rational ratio) {
      float value = ratio.floatValue();
      Rational target = this.targetRatio;
      if (value == target.floatValue()) {
         return new RectF(0.0F, 0.0F, (float)target.getNumerator(), (float)target.getDenominator());
      } else {
         RectF rect;
         if (ratio.floatValue() > target.floatValue()) {
            rect = new RectF(0.0F, 0.0F, (float)target.getNumerator(), (float)target.getNumerator() * (float)ratio.getDenominator() / (float)ratio.getNumerator());
         } else {
            rect = new RectF(0.0F, 0.0F, (float)ratio.getNumerator() * (float)target.getDenominator() / (float)ratio.getDenominator(), (float)target.getDenominator());
         }

         return rect;
      }
   }

   @Override
   public final int compare(Object first, Object second) {
      Rational firstRatio = (Rational)first;
      Rational secondRatio = (Rational)second;
      if (firstRatio.equals(secondRatio)) {
         return 0;
      } else {
         RectF firstRect = this.toRect(firstRatio);
         RectF secondRect = this.toRect(secondRatio);
         boolean firstCovers;
         if (firstRect.width() >= this.targetRect.width() && firstRect.height() >= this.targetRect.height()) {
            firstCovers = true;
         } else {
            firstCovers = false;
         }

         boolean secondCovers;
         if (secondRect.width() >= this.targetRect.width() && secondRect.height() >= this.targetRect.height()) {
            secondCovers = true;
         } else {
            secondCovers = false;
         }

         // With a 4:3 box and a 16:9 request (4×2.25), 16:9 (area 9) sorts before 4:3 (4×3, area
         // 12), and 1:1 (3×3, not covering) comes after both.
         return firstCovers && secondCovers ? (int)Math.signum(firstRect.width() * firstRect.height() - secondRect.width() * secondRect.height()) : (firstCovers ? -1 : (secondCovers ? 1 : -((int)Math.signum(intersectionArea(firstRect, this.targetRect) - intersectionArea(secondRect, this.targetRect)))));
      }
   }
}
