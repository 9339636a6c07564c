/*
 * File-name filter for cache directory listings, with its rule picked by kind: kind 1 accepts
 * ".pending" and ".mht" names, and any other kind accepts only ".pending".
 */
package app.main;

import java.io.File;
import java.io.FilenameFilter;

public final class CacheFileFilter implements FilenameFilter
{
    public final int kind;

    public CacheFileFilter(int kind)
    {
        this.kind = kind;
    }

    @Override
    public final boolean accept(File dir, String name)
    {
        switch (kind) {
            case 0:
                // Matches a 36-character name of lowercase hex digits and hyphens, as a UUID is
                // written, followed by ".mht.meta"; uppercase hex does not match.
                return name.matches("[0-9a-f-]{36}\\.mht\\.meta");
            case 1:
                return name.endsWith(".pending") || name.endsWith(".mht");
            default:
                return name.endsWith(".pending");
        }
    }
}
