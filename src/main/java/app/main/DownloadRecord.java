/*
 * Plain mutable holder for one download's files, handle, source URL, size and type.
 */
package app.main;

import java.io.File;

public final class DownloadRecord {
    public File file;
    public File tempFile;
    public String handle;
    public String url;
    public long size;
    public String mimeType;
    public String kind;
}
