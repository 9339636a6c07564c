package app.main;

import org.json.JSONArray;

/**
 * Delegates to source when one is present; otherwise it falls back to the stored timestamp and
 * fixed defaults.
 */
public final class AppUpdatePayload implements z.s_2
{
    public final long fallbackTimestamp;
    public final Object source;
    public final Object payload;

    public AppUpdatePayload(long fallbackTimestamp, String source, JSONArray payload)
    {
        this.fallbackTimestamp = fallbackTimestamp;
        this.source = source;
        // A null payload becomes an empty JSONArray.
        this.payload = payload == null ? new JSONArray() : payload;
    }

    @Override
    public z.f2_2 b()
    {
        return (z.f2_2)this.payload;
    }

    @Override
    public long e()
    {
        z.s_2 source = (z.s_2) this.source;
        if (source != null)
        {
            return source.e();
        }
        else
        {
            // -1 marks no fallback timestamp; with no source either, this throws instead of
            // returning a value.
            long t = this.fallbackTimestamp;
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
    public z.p_2 j()
    {
        z.s_2 source = (z.s_2) this.source;

        return source != null
            ? source.j()
            : z.p_2.UNKNOWN;

    }

    @Override
    public z.r_2 l()
    {
        z.s_2 source = (z.s_2) this.source;

        return source != null
            ? source.l()
            : z.r_2.UNKNOWN;

    }

    @Override
    public int p()
    {
        z.s_2 source = (z.s_2) this.source;

        // Without a source this defaults to 1.
        return source != null
            ? source.p()
            : 1;
    }

    @Override
    public z.q_2 v()
    {
        z.s_2 source = (z.s_2) this.source;

        return source != null
            ? source.v()
            : z.q_2.UNKNOWN;
    }

    public AppUpdatePayload(z.s_2 source, z.f2_2 payload, long fallbackTimestamp)
    {
        this.source = source;
        this.payload = payload;
        this.fallbackTimestamp = fallbackTimestamp;
    }
}
