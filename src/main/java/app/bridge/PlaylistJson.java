/*
 * Checks caller-supplied JSON for playback and builds fresh, normalized JSON objects from it,
 * throwing IllegalArgumentException with a field-specific message at the first invalid value. The
 * typed readers share one rule: a missing or JSON-null key yields the default, while a present
 * value of the wrong type is rejected rather than coerced. The build methods copy only known keys
 * through these readers, so unknown input keys never reach the output, and they check URLs with
 * requireHttpsUrl. The stream playlist carries URLs, while the web payloads carry metadata only.
 */
package app.bridge;

import java.net.URI;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class PlaylistJson
{

    /**
     * A string such as "true" or a number is rejected, not converted.
     */
    public static boolean optBoolean(JSONObject jsonobject, String s, boolean flag)
    {
        if(!jsonobject.has(s) || jsonobject.isNull(s))
        {
            return flag;
        }
        Object obj = jsonobject.opt(s);
        if(!(obj instanceof Boolean))
        {
            throw new IllegalArgumentException(s.concat(" must be a boolean."));
        } else
        {
            return ((Boolean)obj).booleanValue();
        }
    }

    /**
     * The value is trimmed before the length and line-break checks, so "  abc  " with limit 3
     * passes as "abc". The limit counts UTF-16 chars, and the default s1 is returned unchecked.
     */
    public static String optString(JSONObject jsonobject, String s, int i, String s1)
    {
        if(!jsonobject.has(s) || jsonobject.isNull(s))
        {
            return s1;
        }
        Object obj = jsonobject.opt(s);
        if(!(obj instanceof String))
        {
            throw new IllegalArgumentException(s.concat(" must be a string."));
        }
        s1 = ((String)obj).trim();
        if(s1.length() > i || s1.contains("\n") || s1.contains("\r"))
        {
            throw new IllegalArgumentException(s.concat(" is too long or contains an invalid line break."));
        } else
        {
            return s1;
        }
    }

    /**
     * Absent or null keys stay absent in the output rather than becoming empty strings; the ""
     * default is never reached because the key is known to exist.
     */
    public static void copyString(JSONObject jsonobject, JSONObject jsonobject1, String s, int i)
        throws JSONException
    {
        if(jsonobject.has(s) && !jsonobject.isNull(s))
        {
            jsonobject1.put(s, optString(jsonobject, s, i, ""));
        }
    }

    /**
     * Accepts only https in any letter case, with a non-blank host, no user-info and no fragment;
     * queries and ports are allowed. An empty string has no scheme and fails with the "must be an
     * HTTPS URL" message.
     */
    public static void requireHttpsUrl(String s, String s1)
    {
        try
        {
            URI uri = URI.create(s);
            if(!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null || uri.getHost().trim().isEmpty() || uri.getRawUserInfo() != null || uri.getFragment() != null)
            {
                throw new IllegalArgumentException(s1.concat(" must be an HTTPS URL without credentials or a fragment."));
            }
        }
        catch(IllegalArgumentException illegalargumentexception)
        {
            // our own validation message passes through; URI syntax errors get a generic one
            if(illegalargumentexception.getMessage() != null && illegalargumentexception.getMessage().startsWith(s1.concat(" must")))
            {
                throw illegalargumentexception;
            }
            throw new IllegalArgumentException(s1.concat(" must be a valid HTTPS URL."));
        }
    }

    /**
     * Numbers go through double, so 3.0 becomes 3, while 2.5, NaN, infinities and values outside
     * the int range are rejected; the string "3" is not a Number and fails.
     */
    public static int optInt(JSONObject jsonobject, String s, int i)
    {
        if(!jsonobject.has(s) || jsonobject.isNull(s))
        {
            return i;
        }
        Object obj = jsonobject.opt(s);
        if(!(obj instanceof Number))
        {
            throw new IllegalArgumentException(s.concat(" must be an integer."));
        }
        double d = ((Number)obj).doubleValue();
        if(!Double.isFinite(d) || d != Math.rint(d) || d < (double)Integer.MIN_VALUE || d > (double)0x7fffffff)
        {
            throw new IllegalArgumentException(s.concat(" must be an integer."));
        } else
        {
            return (int)d;
        }
    }

    public static boolean isHlsSource(JSONObject jsonobject)
    {
        if(jsonobject == null)
        {
            return false;
        }
        String s = jsonobject.optString("mimeType", "").toLowerCase(Locale.ROOT);
        if(s.contains("mpegurl") || s.contains("m3u8"))
        {
            return true;
        }
        try
        {
            String s1 = URI.create(jsonobject.optString("url", "")).getPath();
            if(s1 != null && s1.toLowerCase(Locale.ROOT).endsWith(".m3u8"))
            {
                return true;
            }
        }
        catch(Exception exception)
        {
            // an unparsable URL is not treated as an HLS source
        }
        return false;
    }

    /**
     * Same checks as optInt, against the long range, but the returned value is longValue() of the
     * original Number, not the double.
     */
    public static long optLong(JSONObject jsonobject, String s, long l)
    {
        if(!jsonobject.has(s) || jsonobject.isNull(s))
        {
            return l;
        }
        Object obj = jsonobject.opt(s);
        if(!(obj instanceof Number))
        {
            throw new IllegalArgumentException(s.concat(" must be an integer."));
        }
        Number number = (Number)obj;
        double d = number.doubleValue();
        if(!Double.isFinite(d) || d != Math.rint(d) || d < -9223372036854775808D || d > (double)Long.MAX_VALUE)
        {
            throw new IllegalArgumentException(s.concat(" must be an integer."));
        }
        return number.longValue();
    }

    /**
     * An empty artworkUrl skips the HTTPS check and is still written as an empty string.
     */
    public static JSONObject buildMetadata(JSONObject jsonobject)
        throws JSONException
    {
        JSONObject jsonobject1 = new JSONObject();
        copyString(jsonobject, jsonobject1, "title", 256);
        copyString(jsonobject, jsonobject1, "artist", 256);
        copyString(jsonobject, jsonobject1, "album", 256);
        if(jsonobject.has("artworkUrl") && !jsonobject.isNull("artworkUrl"))
        {
            String s = optString(jsonobject, "artworkUrl", 4096, "");
            if(!s.isEmpty())
            {
                requireHttpsUrl(s, "artworkUrl");
            }
            jsonobject1.put("artworkUrl", s);
        }
        return jsonobject1;
    }

    /**
     * Each item needs an HTTPS url and gets an id plus optional metadata. autoPlay defaults to
     * true and shuffle to false.
     */
    public static JSONObject buildPlaylist(JSONObject jsonobject)
        throws JSONException
    {
        JSONArray jsonarray;
        // A present but non-array items value, including JSON null, is rejected rather than
        // falling back to the single-track form.
        if(jsonobject.has("items"))
        {
            jsonarray = jsonobject.optJSONArray("items");
            if(jsonarray == null)
            {
                throw new IllegalArgumentException("items must be an array.");
            }
        } else
        {
            // a single track object is treated as a one-item playlist
            jsonarray = (new JSONArray()).put(jsonobject);
        }
        if(jsonarray.length() < 1 || jsonarray.length() > 100)
        {
            throw new IllegalArgumentException("Playlist must contain between 1 and 100 items.");
        }
        JSONArray jsonarray1 = new JSONArray();
        for(int i = 0; i < jsonarray.length(); i++)
        {
            // optJSONObject returns null for entries that are not objects, such as strings or
            // nulls, and those are rejected here.
            JSONObject jsonobject2 = jsonarray.optJSONObject(i);
            if(jsonobject2 == null)
            {
                throw new IllegalArgumentException("Each playlist item must be an object.");
            }
            JSONObject jsonobject1 = new JSONObject();
            // An id that trims to empty is also replaced, so item 2 with id "  " becomes track-2.
            String s2 = optString(jsonobject2, "id", 128, "track-".concat(String.valueOf(i)));
            String s1 = s2;
            if(s2.isEmpty())
            {
                s1 = "track-" + i;
            }
            jsonobject1.put("id", s1);
            // A missing url yields "", which requireHttpsUrl rejects, so every item must carry a
            // valid stream URL.
            String s = optString(jsonobject2, "url", 4096, "");
            requireHttpsUrl(s, "url");
            jsonobject1.put("url", s);
            copyString(jsonobject2, jsonobject1, "title", 256);
            copyString(jsonobject2, jsonobject1, "artist", 256);
            copyString(jsonobject2, jsonobject1, "album", 256);
            copyString(jsonobject2, jsonobject1, "mimeType", 128);
            // Unlike buildMetadata, an empty artworkUrl is dropped from the item instead of being
            // written.
            if(jsonobject2.has("artworkUrl") && !jsonobject2.isNull("artworkUrl"))
            {
                String s4 = optString(jsonobject2, "artworkUrl", 4096, "");
                if(!s4.isEmpty())
                {
                    requireHttpsUrl(s4, "artworkUrl");
                    jsonobject1.put("artworkUrl", s4);
                }
            }
            jsonarray1.put(jsonobject1);
        }

        // The bound is the validated item count, so with 3 items only 0, 1 and 2 pass.
        int i = optInt(jsonobject, "startIndex", 0);
        if(i < 0 || i >= jsonarray1.length())
        {
            throw new IllegalArgumentException("startIndex is outside the playlist.");
        }
        long l = optLong(jsonobject, "startPositionMs", 0L);
        if(l < 0L)
        {
            throw new IllegalArgumentException("startPositionMs must be zero or greater.");
        }
        // The 16-char check runs before lowercasing, so "ALL" is accepted and stored as "all".
        String s3 = optString(jsonobject, "repeatMode", 16, "off").toLowerCase(Locale.ROOT);
        if(!"off".equals(s3) && !"one".equals(s3) && !"all".equals(s3))
        {
            throw new IllegalArgumentException("repeatMode must be off, one, or all.");
        }
        JSONObject jsonobject3 = new JSONObject();
        jsonobject3.put("items", jsonarray1);
        jsonobject3.put("startIndex", i);
        jsonobject3.put("startPositionMs", l);
        jsonobject3.put("autoPlay", optBoolean(jsonobject, "autoPlay", true));
        jsonobject3.put("shuffle", optBoolean(jsonobject, "shuffle", false));
        jsonobject3.put("repeatMode", s3);
        // The cap applies to the serialized result, so even 100 valid items fail if their strings
        // are long enough.
        if(jsonobject3.toString().length() > 60000)
        {
            throw new IllegalArgumentException("Playlist payload is too large.");
        } else
        {
            return jsonobject3;
        }
    }

    public static JSONObject buildWebState(JSONObject jsonobject)
        throws JSONException
    {
        JSONObject jsonobject1 = buildMetadata(jsonobject);
        jsonobject1.put("mode", "web");
        // State is case-sensitive, so "Playing" is rejected; an empty or missing state is simply
        // omitted.
        String s = optString(jsonobject, "state", 16, "");
        if(!s.isEmpty() && !"playing".equals(s) && !"paused".equals(s) && !"stopped".equals(s))
        {
            throw new IllegalArgumentException("Invalid web playback state.");
        }
        if(!s.isEmpty())
        {
            jsonobject1.put("state", s);
        }
        String as[] = new String[2];
        as[0] = "positionMs";
        as[1] = "durationMs";
        // Each time field is copied only when its key exists; a key holding JSON null passes has()
        // and is written as 0, optLong's default.
        for(int i = 0; i < 2; i++)
        {
            String s1 = as[i];
            if(jsonobject.has(s1))
            {
                long l = optLong(jsonobject, s1, 0L);
                if(l < 0L)
                {
                    throw new IllegalArgumentException(s1.concat(" must be non-negative."));
                }
                jsonobject1.put(s1, l);
            }
        }

        return jsonobject1;
    }

    /**
     * An item with a url key at all, even one set to null, is rejected.
     */
    public static JSONObject buildWebPlaylist(JSONObject jsonobject)
        throws JSONException
    {
        JSONArray jsonarray = jsonobject.optJSONArray("items");
        if(jsonarray == null || jsonarray.length() < 1 || jsonarray.length() > 100)
        {
            throw new IllegalArgumentException("Web playlist must contain between 1 and 100 items.");
        }
        JSONArray jsonarray1 = new JSONArray();
        int i = 0;
        while(i < jsonarray.length()) 
        {
            JSONObject jsonobject1 = jsonarray.optJSONObject(i);
            if(jsonobject1 == null || jsonobject1.has("url"))
            {
                throw new IllegalArgumentException("Web playlist items must contain metadata only.");
            }
            JSONObject jsonobject2 = new JSONObject();
            // Here an id that trims to empty is kept as an empty string rather than replaced by
            // track-i.
            jsonobject2.put("id", optString(jsonobject1, "id", 128, "track-".concat(String.valueOf(i))));
            copyString(jsonobject1, jsonobject2, "title", 256);
            copyString(jsonobject1, jsonobject2, "artist", 256);
            copyString(jsonobject1, jsonobject2, "album", 256);
            if(jsonobject1.has("artworkUrl") && !jsonobject1.isNull("artworkUrl"))
            {
                String s = optString(jsonobject1, "artworkUrl", 4096, "");
                if(!s.isEmpty())
                {
                    requireHttpsUrl(s, "artworkUrl");
                    jsonobject2.put("artworkUrl", s);
                }
            }
            jsonarray1.put(jsonobject2);
            i++;
        }
        // The loop counter is reused for startIndex, which must index a validated item.
        i = optInt(jsonobject, "startIndex", 0);
        if(i < 0 || i >= jsonarray1.length())
        {
            throw new IllegalArgumentException("startIndex is outside the playlist.");
        }
        // Missing positionMs and durationMs default to 0, and both are always written.
        long l = optLong(jsonobject, "positionMs", 0L);
        long l1 = optLong(jsonobject, "durationMs", 0L);
        if(l < 0L || l1 < 0L)
        {
            throw new IllegalArgumentException("Web position and duration must be non-negative.");
        }
        // autoPlay defaults to false here, whereas buildPlaylist defaults it to true.
        JSONObject jsonobject3 = (new JSONObject()).put("mode", "web").put("items", jsonarray1).put("startIndex", i).put("positionMs", l).put("durationMs", l1).put("autoPlay", optBoolean(jsonobject, "autoPlay", false));
        if(jsonobject3.toString().length() > 60000)
        {
            throw new IllegalArgumentException("Web playlist payload is too large.");
        } else
        {
            return jsonobject3;
        }
    }

}
