/*
 * Orders sizes by pixel area, smallest first or, when descending, largest first.
 */
package app.util.imaging;

import android.util.Size;

import java.util.Comparator;

public final class SizeAreaComparator implements Comparator {
   public final boolean descending;

   public SizeAreaComparator(boolean descending) {
      this.descending = descending;
   }

   @Override
   public final int compare(Object first, Object second) {
      Size firstSize = (Size)first;
      Size secondSize = (Size)second;
      // Areas are multiplied as long to avoid int overflow; 4000×3000 = 12,000,000 against
      // 1920×1080 = 2,073,600 gives +1, and equal areas give 0 whatever the shape.
      int signum = Long.signum((long)firstSize.getWidth() * (long)firstSize.getHeight() - (long)secondSize.getWidth() * (long)secondSize.getHeight());
      byte direction;
      if (this.descending) {
         direction = -1;
      } else {
         direction = 1;
      }

      return signum * direction;
   }
}
