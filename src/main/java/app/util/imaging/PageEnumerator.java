/*
 * Yields one map per page, and hasMoreElements reports true while the index is below 4 in both
 * modes. In mode 0 each map holds that page's PageTable entries keyed by entry name. Any other
 * mode advances the index but always returns an empty map.
 */
package app.util.imaging;

import java.util.Enumeration;
import java.util.HashMap;

public final class PageEnumerator implements Enumeration {
   public int index;
   public final int mode;

   public PageEnumerator(int mode) {
      this.mode = mode;
   }

   @Override
   public final boolean hasMoreElements() {
      int mode = this.mode;
      boolean hasMore = false;
      switch(mode) {
      case 0: {
         int current = this.index;
         PageEntry[] entries = PageTable.entries;
         return current < 4 ? true : hasMore;
      }
      default: {
         int current = this.index;
         PageEntry[] entries = PageTable.entries;
         return current < 4 ? true : hasMore;
      }
      }
   }

   @Override
   public final Object nextElement() {
      switch(this.mode) {
      case 0:
         HashMap page = new HashMap<>();
         // Entries that share a name collapse to the last one, since put replaces the earlier
         // value.
         for(PageEntry entry : PageTable.pages[this.index]) {
            page.put(entry.name, entry);
         }

         // Advancing only after the map is built keeps index pointing at the next unread page.
         this.index++;
         return page;
      default:
         this.index++;
         return new HashMap<>();
      }
   }
}
