/*
 * Implements CameraX's CameraCaptureResult in two roles, chosen by constructor. The
 * (CameraCaptureResult, TagBundle, long) constructor wraps a capture result: every state and mode
 * getter forwards to it, and getTimestamp uses the given timestamp when there is no source. The
 * (long, String, JSONArray) constructor instead carries a cache purge plan in version, scope and
 * urls and leaves source and payload null. For a purge plan, every camera getter returns UNKNOWN,
 * getTagBundle returns null, and getTimestamp returns the version unless it is -1.
 */
package app.main;

import androidx.camera.core.impl.CameraCaptureMetaData;
import androidx.camera.core.impl.CameraCaptureResult;
import androidx.camera.core.impl.TagBundle;

import org.json.JSONArray;

public final class AppUpdatePayload implements CameraCaptureResult
{
    public final long fallbackTimestamp;
    public final Object source;
    public final Object payload;
    // The cache purge plan's readers call its values version, scope and urls.
    public final long version;
    public final Object scope;
    public final Object urls;

    public AppUpdatePayload(long fallbackTimestamp, String source, JSONArray payload)
    {
        this.fallbackTimestamp = fallbackTimestamp;
        // A purge plan has no capture result to delegate to, and no tag bundle.
        this.source = null;
        this.payload = null;
        // version doubles as the timestamp, which getTimestamp returns when it is not -1.
        this.version = fallbackTimestamp;
        this.scope = source;
        // A null url list becomes an empty JSONArray, so this constructor never leaves urls null.
        this.urls = payload == null ? new JSONArray() : payload;
    }

    @Override
    public TagBundle getTagBundle()
    {
        return (TagBundle)this.payload;
    }

    @Override
    public long getTimestamp()
    {
        CameraCaptureResult source = (CameraCaptureResult) this.source;
        if (source != null)
        {
            return source.getTimestamp();
        }
        else
        {
            long t = this.fallbackTimestamp;
            // -1 marks a missing timestamp: a fallback of 1500 returns 1500, while -1 with no
            // source throws IllegalStateException.
            if (t != -1L)
            {
                return t;
            }
            else
            {
                throw new IllegalStateException("No timestamp is available.");
            }
        }
    }

    @Override
    public CameraCaptureMetaData.AfState getAfState()
    {
        CameraCaptureResult source = (CameraCaptureResult) this.source;

        return source != null
            ? source.getAfState()
            : CameraCaptureMetaData.AfState.UNKNOWN;

    }

    @Override
    public CameraCaptureMetaData.AwbState getAwbState()
    {
        CameraCaptureResult source = (CameraCaptureResult) this.source;

        return source != null
            ? source.getAwbState()
            : CameraCaptureMetaData.AwbState.UNKNOWN;

    }

    @Override
    public CameraCaptureMetaData.FlashState getFlashState()
    {
        CameraCaptureResult source = (CameraCaptureResult) this.source;

        // Without a source this defaults to UNKNOWN.
        return source != null
            ? source.getFlashState()
            : CameraCaptureMetaData.FlashState.UNKNOWN;
    }

    @Override
    public CameraCaptureMetaData.AeState getAeState()
    {
        CameraCaptureResult source = (CameraCaptureResult) this.source;

        return source != null
            ? source.getAeState()
            : CameraCaptureMetaData.AeState.UNKNOWN;
    }

    @Override
    public CameraCaptureMetaData.AfMode getAfMode()
    {
        CameraCaptureResult source = (CameraCaptureResult) this.source;
        return source != null ? source.getAfMode() : CameraCaptureMetaData.AfMode.UNKNOWN;
    }

    @Override
    public CameraCaptureMetaData.AeMode getAeMode()
    {
        CameraCaptureResult source = (CameraCaptureResult) this.source;
        return source != null ? source.getAeMode() : CameraCaptureMetaData.AeMode.UNKNOWN;
    }

    @Override
    public CameraCaptureMetaData.AwbMode getAwbMode()
    {
        CameraCaptureResult source = (CameraCaptureResult) this.source;
        return source != null ? source.getAwbMode() : CameraCaptureMetaData.AwbMode.UNKNOWN;
    }

    /**
     * Capture-result constructor; version copies the fallback timestamp, while scope and urls stay
     * null for readers of the purge fields.
     */
    public AppUpdatePayload(CameraCaptureResult source, TagBundle payload, long fallbackTimestamp)
    {
        this.source = source;
        this.payload = payload;
        this.fallbackTimestamp = fallbackTimestamp;
        this.version = fallbackTimestamp;
        this.scope = null;
        this.urls = null;
    }
}
