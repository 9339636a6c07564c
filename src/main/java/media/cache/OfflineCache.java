/*
 * One class with several roles chosen by constructor, in which parent and bits mean different
 * things. With a File it is an on-disk page cache made of data files and ".meta" property files.
 * With an ExtractorInput it shifts every position by a start byte. As a chain of no-argument nodes
 * it is a growable bit set of 64 bits per node, and with an AtomicLong it records a value on
 * failure. The cache methods canonicalize URLs and hash cookies, then prune the directory through
 * loadEntries and evictStaleEntries before matching or creating entries.
 */
package media.cache;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import app.main.CacheFileFilter;
import app.main.DownloadRecord;
import app.main.EntryMatcher;
import app.main.ArchiveRequest;
import app.main.EntryKeyFunction;
import app.main.EntryUrlMapper;

import androidx.media3.common.util.Assertions;
import androidx.media3.extractor.ExtractorInput;
import androidx.media3.extractor.ExtractorOutput;
import androidx.media3.extractor.SeekMap;
import androidx.media3.extractor.TrackOutput;

import com.google.android.datatransport.Encoding;
import com.google.android.datatransport.Priority;
import com.google.android.datatransport.runtime.TransportContext;
import com.google.android.datatransport.runtime.util.PriorityMapping;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

public final class OfflineCache implements ExtractorInput, ExtractorOutput, com.google.android.gms.tasks.OnFailureListener {
    /**
     * Set by each constructor; only toString reads it, and it prints the bit chain when the value
     * is 6.
     */
    public final int kind;
    /**
     * Holds the low 64 bits in a bit-set node, the start offset in an input wrapper and the stored
     * value in a failure listener. In the cache it is a counter raised by removeMatching and
     * passed to each new ArchiveRequest.
     */
    public long bits;
    /**
     * Holds the next bit-set node (bits 64 and up), the wrapped input and output, the cache
     * directory, the AtomicLong, or for apply a TransportContext.
     */
    public Object parent;

    public OfflineCache(final int kind, final long bits, final Object parent) {
        this.kind = kind;
        this.bits = bits;
        this.parent = parent;
    }

    // Returns the canonical https form of a cacheable page URL, or null when it must not be cached.
    public static String canonicalCacheUrl(String rawPageUrl) {
        try {
            // new URI throws on a null or malformed string, and the catch below turns that into
            // null.
            final URI uri = new URI(rawPageUrl);
            // A URL qualifies only if it is https with a host, has no user info and is at most
            // 2048 characters long.
            if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null || uri.getRawUserInfo() != null || rawPageUrl.length() > 2048) {
                return null;
            }
            if ("appassets.androidplatform.net".equalsIgnoreCase(uri.getHost())) {
                return null;
            }
            // Dot segments are rejected rather than resolved, so "/a/../b" is never cached as
            // "/b".
            final String safePath = uri.getPath() == null ? "/" : uri.getPath();
            final String path = safePath.toLowerCase(Locale.ROOT);
            final String[] segmentArray = safePath.split("/");
            for (final String segment : segmentArray) {
                if (".".equals(segment) || "..".equals(segment)) {
                    return null;
                }
            }
            // The lowercased, decoded path may not contain an account or login style segment such
            // as "/login.html" or "/shop/cart/", any percent sign left after decoding, or a double
            // backslash, and it must already be in normal form.
            if (path.matches(".*(?:^|/)(?:wp-admin|wp-login\\.php|wp-json|cart|checkout|my-account|account|login|logout|signin|signout|auth|oauth|sso|password|reset-password)(?:/|$|[-.]).*") || path.contains("%") || path.contains("\\\\") || !uri.normalize().getPath().equals(safePath)) {
                return null;
            }
            final String rawQuery = uri.getRawQuery();
            if (rawQuery != null) {
                // The -1 limit keeps empty parameters, so "p=2&" fails the pattern; only short
                // numeric page parameters and a lang code pass.
                for (final String parameter : rawQuery.split("&", -1)) {
                    if (!parameter.matches("(?:p|page_id|page|paged)=[0-9]{1,10}|lang=[a-zA-Z_-]{2,15}")) {
                        return null;
                    }
                }
            }
            String host = uri.getHost().toLowerCase(Locale.ROOT);
            // IPv6 literals get brackets if the host came back without them, so the rebuilt
            // authority stays parseable.
            if (host.contains(":") && !host.startsWith("[")) {
                host = "[" + host + "]";
            }
            final String authority = host + (uri.getPort() == -1 || uri.getPort() == 443 ? "" : ":" + uri.getPort());
            // The raw path keeps its original encoding, and an empty one becomes "/".
            String rawPath = uri.getRawPath();
            if (rawPath == null || rawPath.isEmpty()) {
                rawPath = "/";
            }
            return new URI("https://" + authority + rawPath + (rawQuery == null ? "" : "?" + rawQuery)).toASCIIString();
        } catch (Exception e) {
            return null;
        }
    }

    // SHA-256 hex of the sorted cookies, ignoring analytics cookies.
    public static String cookieSignature(String cookieHeader) {
        try {
            final List<String> cookies = new ArrayList<>();
            if (cookieHeader != null) {
                for (final String cookie : cookieHeader.split(";")) {
                    final String trimmedCookie = cookie.trim();
                    if (!trimmedCookie.isEmpty()) {
                        final int separator = trimmedCookie.indexOf('=');
                        // A cookie's name is the text before '=', or the whole cookie if it has
                        // none; names matching the analytics patterns are left out so those
                        // cookies do not change the signature.
                        if (!(separator < 0 ? trimmedCookie : trimmedCookie.substring(0, separator).trim()).matches("_ga(?:_[A-Z0-9]+)?|_gid|_gat(?:_gtag_[A-Za-z0-9_]+)?")) {
                            cookies.add(trimmedCookie);
                        }
                    }
                }
            }
            // Cookies are ordered by the EntryUrlMapper(2) key before joining, so for cookies
            // whose keys differ, header order does not affect the hash.
            cookies.sort(Comparator.comparing(new EntryUrlMapper(2)));
            final MessageDigest digest = MessageDigest.getInstance("SHA-256");
            final StringBuilder joinedCookies = new StringBuilder();
            // Cookies are joined with newlines, so a null header, an empty one and one holding
            // only analytics cookies all hash the same empty text.
            for (final String cookie : cookies) {
                if (joinedCookies.length() > 0) {
                    joinedCookies.append('\n');
                }
                joinedCookies.append(cookie);
            }
            final byte[] hash = digest.digest(joinedCookies.toString().getBytes(StandardCharsets.UTF_8));
            final StringBuilder hexDigest = new StringBuilder();
            // Two lowercase hex digits per byte give 64 characters, the form that loadEntries
            // demands of the stored session value.
            for (final byte b : hash) {
                hexDigest.append(String.format(Locale.ROOT, "%02x", b & 0xFF));
            }
            return hexDigest.toString();
        } catch (NoSuchAlgorithmException e) {
            // The Java platform is required to provide SHA-256, so its absence is raised
            // unchecked.
            throw new IllegalStateException(e);
        }
    }

    public static boolean deleteEntryFiles(final DownloadRecord entry) {
        // Both deletions are attempted even if the first fails; a file that is already missing
        // counts as deleted, and the result is true only when neither path remains.
        final boolean deletedFile = !entry.file.exists() || entry.file.delete();
        final boolean deletedTemp = !entry.tempFile.exists() || entry.tempFile.delete();
        return deletedFile && deletedTemp;
    }

    public synchronized File findEntry(final String rawPageUrl, final String cookieHeader) {
        // Uncacheable URLs return null before the directory is touched.
        final String uri = canonicalCacheUrl(rawPageUrl);
        if (uri == null) {return null;}
        // Eviction runs first, so entries failing the age and size checks are gone before
        // matching.
        this.evictStaleEntries();
        final String signature = cookieSignature(cookieHeader);
        // Among entries that EntryMatcher accepts for the canonical URL and cookie signature, the
        // one with the largest EntryKeyFunction(0) key is mapped to a File; if nothing matches,
        // the result is null.
        return (File) loadEntries().stream()
                .filter(new EntryMatcher(0, uri, signature))
                .max(Comparator.comparingLong(new EntryKeyFunction(0)))
                .map(new EntryUrlMapper(3))
                .orElse(null);
    }

    public boolean isBitSet(final int idx) {
        // Indices of 64 and above recurse into the next node and create it if absent, so reading a
        // high bit can grow the chain; 130 is read as bit 2 of the third node.
        if (idx >= 64) {
            this.ensureChild();
            return ((OfflineCache) this.parent).isBitSet(idx - 64);
        }
        return (bits & (1L << idx)) != 0;
    }

    // Shifts the bits at and above position up by one and stores the new bit there.
    public void insertBit(final int position, final boolean added) {
        if (position >= 64) {
            ensureChild();
            ((OfflineCache) parent).insertBit(position - 64, added);
            return;
        }

        // Bit 63 is pushed out by the shift, so it has to be carried into the next node.
        final boolean overflow = (bits & Long.MIN_VALUE) != 0;
        final long mask = (1L << position) - 1;
        // With bits 0b1011 and position 3, the low mask 0b111 keeps 0b011 and the rest shifts to
        // 0b10000; the result 0b10011 then gets bit 3 set or cleared.
        bits = (bits & mask) | ((bits & ~mask) << 1);
        if (added) {
            setBit(position);
        } else {
            clearBit(position);
        }
        // When a next node exists its bits must shift too even if nothing overflowed, so a 0 is
        // inserted at its bit 0.
        if (overflow || parent != null) {
            ensureChild();
            ((OfflineCache) parent).insertBit(0, overflow);
        }
    }

    // Drops expired, empty or oversized entries, then trims the cache to its count and size limits.
    public void evictStaleEntries() {
        final File off = (File) parent;
        final long now = System.currentTimeMillis(), maxBytes = 10 * 1024 * 1024, maxEntries = 20;
        final ArrayList<DownloadRecord> surviving = new ArrayList<>();
        for (final DownloadRecord e : loadEntries()) {
            // The size field holds the savedAt time in milliseconds. Entries dated in the future
            // or older than 30 days are removed, and so are data files that are empty, missing
            // (length 0) or over 10 MiB.
            if (e.size > now || now - e.size > 30L * 24 * 60 * 60 * 1000
                    || e.file.length() <= 0 || e.file.length() > maxBytes) {
                deleteEntryFiles(e);
            } else {
                surviving.add(e);
            }
        }
        surviving.sort(Comparator.comparingLong(new EntryKeyFunction(2)));
        long totalBytes = surviving.stream().mapToLong(new EntryKeyFunction(3)).sum();
        // Entries are dropped from the front of the EntryKeyFunction(2) order until at most 20
        // remain, totalling at most 50 MiB.
        while (surviving.size() > maxEntries || totalBytes > 50L * 1024 * 1024) {
            final DownloadRecord e = surviving.remove(0);
            totalBytes -= e.file.length();
            deleteEntryFiles(e);
        }
        // Leftover files chosen by CacheFileFilter(1) are checked next: a ".pending" file survives
        // one minute after its last change, and any other file needs a sibling with ".meta"
        // appended to its name.
        final File[] temps = off.listFiles(new CacheFileFilter(1));
        // listFiles returns null when the directory is missing or unreadable.
        if (temps != null) {
            for (final File t : temps) {
                final boolean stale = t.getName().endsWith(".pending")
                        ? now - t.lastModified() > 60 * 1000
                        : !new File(off, t.getName() + ".meta").isFile();
                if (stale) {
                    t.delete();
                }
            }
        }
    }

    // Removes the bit at position, shifting the higher bits down by one.
    public boolean removeBit(final int position) {
        if (position >= 64) {
            ensureChild();
            return ((OfflineCache) parent).removeBit(position - 64);
        }
        // With bits 0b10110 and position 2, the bit is cleared, the part above shifts down to
        // 0b1000 and the low 0b10 is kept, giving 0b1010 and returning true.
        final long mask = 1L << position;
        final boolean wasSet = (bits & mask) != 0;
        bits &= ~mask;
        final long lowMask = mask - 1;
        final long movedHigh = bits & ~lowMask;
        // Rotating instead of shifting still works because the bit at position was just cleared,
        // so bit 63 comes out 0 and is refilled from the next node.
        bits = (bits & lowMask) | Long.rotateRight(movedHigh, 1);
        final OfflineCache child = (OfflineCache) parent;
        if (child != null) {
            // The next node's bit 0 moves into bit 63 here, and removing it there pulls the rest
            // of the chain down.
            if (child.isBitSet(0)) {
                setBit(63);
            }
            ((OfflineCache) parent).removeBit(0);
        }
        return wasSet;
    }

    public void clearAll() {
        // Every node is reset but the chain is kept, so its length does not shrink.
        this.bits = 0;
        final OfflineCache child = (OfflineCache) this.parent;
        if (child != null) {
            child.clearAll();
        }
    }

    public void setBit(final int idx) {
        if (idx >= 64) {
            this.ensureChild();
            ((OfflineCache) this.parent).setBit(idx - 64);
        } else {
            this.bits |= 1L << idx;
        }
    }

    @Override
    public int skip(final int length) throws IOException {
        // Skips and reads go straight to the wrapped input; only position and length queries are
        // shifted by the start offset.
        return ((ExtractorInput) this.parent).skip(length);
    }

    public Object apply(final Object p1) {
        // In this role bits is the next request time, parent is the TransportContext, and p1 must
        // be a SQLiteDatabase.
        final long nextRequestMs = this.bits;
        final String[] selectionArgs = new String[2];
        final TransportContext context = (TransportContext) this.parent;
        final SQLiteDatabase database = (SQLiteDatabase) p1;
        final Encoding encoding = Encoding.of("proto");
        final ContentValues values = new ContentValues();
        values.put("next_request_ms", Long.valueOf(nextRequestMs));
        selectionArgs[0] = context.getBackendName();
        final Priority priority = context.getPriority();
        selectionArgs[1] = String.valueOf(PriorityMapping.toInt(priority));
        // Rows are matched on backend name and integer priority, and a row with all three columns
        // is inserted only when the update changed no row.
        if (database.update("transport_contexts", values, "backend_name = ? and priority = ?", selectionArgs) < 1) {
            values.put("backend_name", context.getBackendName());
            values.put("priority", Integer.valueOf(PriorityMapping.toInt(priority)));
            database.insert("transport_contexts", null, values);
        }
        return null;
    }

    @Override
    public boolean readFully(final byte[] targetBytes, final int name, final int group, final boolean text) throws IOException {
        return ((ExtractorInput) this.parent).readFully(targetBytes, name, group, text);
    }

    @Override
    public long getLength() {
        // Lengths and positions are relative to the start offset: with offset 100 and a wrapped
        // position of 150, getPosition gives 50.
        return ((ExtractorInput) this.parent).getLength() - this.bits;
    }

    @Override
    public boolean advancePeekPosition(final int length, final boolean allowEndOfInput) throws IOException {
        return ((ExtractorInput) this.parent).advancePeekPosition(length, allowEndOfInput);
    }

    @Override
    public <E extends Throwable> void setRetryPosition(final long position, final E e) throws E {
        // The retry position is given relative to the start offset, like getPosition.
        ((ExtractorInput) this.parent).setRetryPosition(position + this.bits, e);
    }

    @Override
    public void endTracks() {
        ((ExtractorOutput) this.parent).endTracks();
    }

    @Override
    public int peek(final byte[] targetBytes, final int name, final int group) throws IOException {
        return ((ExtractorInput) this.parent).peek(targetBytes, name, group);
    }

    @Override
    public long getPosition() {
        return ((ExtractorInput) this.parent).getPosition() - this.bits;
    }

    @Override
    public void resetPeekPosition() {
        ((ExtractorInput) this.parent).resetPeekPosition();
    }

    @Override
    public void advancePeekPosition(final int skipBytes) throws IOException {
        ((ExtractorInput) this.parent).advancePeekPosition(skipBytes);
    }

    @Override
    public boolean skipFully(final int skipBytes, final boolean endOfInputAllowed) throws IOException {
        return ((ExtractorInput) this.parent).skipFully(skipBytes, endOfInputAllowed);
    }

    /**
     * The seek map is wrapped so the offset is added back and seek positions point into the
     * wrapped input, not into this view.
     */
    @Override
    public void seekMap(final SeekMap sso) {
        ((ExtractorOutput) this.parent).seekMap(new OffsetSeekMap(this, sso, sso));
    }

    @Override
    public boolean peekFully(final byte[] targetBytes, final int content, final int byteLength, final boolean endOfInputAllowed) throws IOException {
        return ((ExtractorInput) this.parent).peekFully(targetBytes, content, byteLength, endOfInputAllowed);
    }

    @Override
    public long getPeekPosition() {
        return ((ExtractorInput) this.parent).getPeekPosition() - this.bits;
    }

    @Override
    public void peekFully(final byte[] targetBytes, final int off, final int byteLength) throws IOException {
        ((ExtractorInput) this.parent).peekFully(targetBytes, off, byteLength);
    }

    @Override
    public TrackOutput track(final int id, final int type) {
        return ((ExtractorOutput) this.parent).track(id, type);
    }

    @Override
    public void skipFully(final int changes) throws IOException {
        ((ExtractorInput) this.parent).skipFully(changes);
    }

    @Override
    public int read(final byte[] bArr, final int offset, final int byteCount) throws IOException {
        return ((ExtractorInput) this.parent).read(bArr, offset, byteCount);
    }

    @Override
    public void readFully(final byte[] bArr, final int off, final int length) throws IOException {
        ((ExtractorInput) this.parent).readFully(bArr, off, length);
    }

    public synchronized ArchiveRequest createEntry(final String rawPageUrl, final String pageCookies, final String startMedia, final String startMediaCookies) throws IOException {
        final String source = canonicalCacheUrl(rawPageUrl);
        if (source == null) {
            return null;
        }
        final File off = (File) parent;
        // Directory creation is attempted only when the path is not already a directory.
        if (!off.isDirectory() && !off.mkdirs()) {
            throw new IOException("Offline directory unavailable");
        }
        evictStaleEntries();
        // The request gets a fresh random ".pending" file and the current removeMatching counter.
        // Its start-media URL is null when startMedia is not cacheable, and a null cookie argument
        // gives the empty-cookie signature.
        return new ArchiveRequest(
                source,
                cookieSignature(pageCookies),
                new File(off, UUID.randomUUID() + ".pending"),
                bits,
                canonicalCacheUrl(startMedia),
                cookieSignature(startMediaCookies)
        );
    }

    public void clearBit(final int idx) {
        // Clearing beyond the chain does nothing and, unlike setBit, creates no node, since a
        // missing node already reads as zeros.
        if (idx >= 64) {
            final OfflineCache child = (OfflineCache) this.parent;
            if (child != null) {
                child.clearBit(idx - 64);
            }
        } else {
            this.bits &= ~(1L << idx);
        }
    }

    @Override
    public String toString() {
        switch (kind) {
            default:
                return super.toString();
            case 6:
                // The higher node's text comes first, and toBinaryString drops leading zeros, so
                // node boundaries are not aligned in the output.
                return this.parent == null ? Long.toBinaryString(this.bits) : (this.parent.toString() + "xx" + Long.toBinaryString(this.bits));
        }
    }

    // Deletes the entries whose page or entry URL is listed (all entries when urls is null).
    public synchronized boolean removeMatching(final ArrayList<String> urls) {
        // The counter is raised before deleting, so createEntry calls made after this carry a
        // different value from requests made before.
        bits++;
        boolean allDeleted = true;
        for (final DownloadRecord e : loadEntries()) {
            // URI.create can't fail here, because url passed canonicalCacheUrl in loadEntries and
            // handle is that method's output.
            if (urls == null || urls.contains(e.url) || urls.contains(URI.create(e.url).getPath())
                    || e.handle != null && (urls.contains(e.handle) || urls.contains(URI.create(e.handle).getPath()))) {
                // The deletion is written first so it still runs after an earlier failure; the &&
                // only folds in its result.
                allDeleted = deleteEntryFiles(e) && allDeleted;
            }
        }
        // Files chosen by CacheFileFilter(2) are deleted whatever urls holds.
        final File[] orphans = ((File) this.parent).listFiles(new CacheFileFilter(2));
        if (orphans != null) {
            for (final File f : orphans) {
                allDeleted = f.delete() && allDeleted;
            }
        }

        return allDeleted;
    }
    public int countBitsBefore(final int idx) {
        // Counts the set bits below idx across the chain; for example, idx 70 counts all 64 bits
        // of this node plus bits 0 to 5 of the next.
        final OfflineCache child = (OfflineCache) this.parent;
        if (child == null) {
            // Without a next node every bit at or above 64 is 0, so this node's whole count is the
            // answer.
            if (idx >= 64) {
                return Long.bitCount(this.bits);
            }
            return Long.bitCount(this.bits & ((1L << idx) - 1L));
        } else {
            if (idx < 64) {
                return Long.bitCount(this.bits & ((1L << idx) - 1L));
            }
            return child.countBitsBefore(idx - 64) + Long.bitCount(this.bits);
        }
    }
    public void ensureChild() {
        if (this.parent == null) {
            this.parent = new OfflineCache();
        }
    }
    /**
     * Copies bits into the AtomicLong when the task fails.
     */
    @Override
    public void onFailure(final Exception e) {
        ((AtomicLong) this.parent).set(this.bits);
    }

    // Reads every ".meta" file; unreadable or invalid entries are deleted along with their data file.
    public ArrayList<DownloadRecord> loadEntries() {
        final ArrayList<DownloadRecord> entries = new ArrayList<>();
        final File off = (File) parent;
        final File[] metas = off.listFiles(new CacheFileFilter(0));
        if (metas == null) {
            return entries;
        }
        for (final File meta : metas) {
            try (FileInputStream in = new FileInputStream(meta)) {
                final Properties p = new Properties();
                p.load(in);
                final DownloadRecord e = new DownloadRecord();

                // The data file's name is the meta name with ".meta" removed, and tempFile holds
                // the meta file itself, so deleteEntryFiles removes both.
                e.file = new File(off, meta.getName().replace(".meta", ""));
                e.tempFile = meta;

                e.url = p.getProperty("url");
                // The record's fields are reused: mimeType keeps the session value, size the
                // savedAt time, handle the canonical entryUrl or null, and kind the entrySession
                // value.
                e.mimeType = p.getProperty("session", "");
                e.size = Long.parseLong(p.getProperty("savedAt", "0"));
                e.handle = canonicalCacheUrl(p.getProperty("entryUrl"));
                e.kind = p.getProperty("entrySession", "");
                // An entry is kept only when its url is still cacheable and its session is 64
                // lowercase hex characters, the cookieSignature format.
                if (canonicalCacheUrl(e.url) == null
                        || !e.mimeType.matches("[0-9a-f]{64}")) {
                    throw new IOException("Invalid offline metadata");
                }
                entries.add(e);
            } catch (IOException | RuntimeException ex) {
                new File(off, meta.getName().replace(".meta", "")).delete();
                meta.delete();
            }
        }
        return entries;
    }

    public OfflineCache(final AtomicLong extractor, final long estimatedSize) {
        this.kind = 5;
        this.parent = extractor;
        this.bits = estimatedSize;
    }

    public OfflineCache(final File off) {
        this.kind = 3;
        this.parent = off;
    }

    public OfflineCache(final ExtractorInput input, final long initialOffset) {
        this.kind = 0;
        this.parent = input;
        // The wrapped input must already be at or past the start offset, or construction fails
        // with IllegalArgumentException.
        Assertions.checkArgument(input.getPosition() >= initialOffset);
        this.bits = initialOffset;
    }

    public OfflineCache() {
        this.kind = 6;
        this.bits = 0L;
    }
}
