/*
 * Turns an ironSource JSON block into a segments flag plus a list of revenue segments, built one
 * by one from the "segments" array. Any entry that throws while being built is logged and skipped,
 * so one bad element does not drop the others.
 */
package games.my.mrgs.internal.config;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class IronSourceConfig
{
    private static final String J_SEGMENTS_ENABLED = "segmentsEnabled";
    private static final String J_SEGMENTS = "segments";

    private final boolean isSegmentEnabled;
    /**
     * Filled only in the constructor, and getSegments hands out this same list.
     */
    private final List<Segment> segments = new ArrayList<Segment>();

    public static IronSourceConfig from(JSONObject json)
    {
        return new IronSourceConfig(json);
    }

    @Override
    public String toString()
    {
        return "IronSourceConfig{" +
               "isSegmentEnabled=" + isSegmentEnabled +
               ", segments=" + segments +
               '}';
    }

    private IronSourceConfig(JSONObject json)
    {
        this.isSegmentEnabled = json.optInt(J_SEGMENTS_ENABLED) == 1;
        final JSONArray segmentsJson = json.optJSONArray(J_SEGMENTS);
        // A missing or non-array "segments" value leaves the list empty.
        if (segmentsJson != null)
        {
            for (int i = 0; i < segmentsJson.length(); i++)
            {
                try
                {
                    // If element i is not an object, optJSONObject returns null and Segment's
                    // first optString call throws, which lands in the catch below.
                    segments.add(new Segment(segmentsJson.optJSONObject(i)));
                }
                catch (Exception ex)
                {
                    Log.d("MRGService", "Couldn't parse segment, cause: " + ex);
                }
            }
        }
    }

    public List<Segment> getSegments()
    {
        return segments;
    }

    public boolean isSegmentEnabled()
    {
        return isSegmentEnabled;
    }

    public static class Segment
    {
        public final String name;
        public final double minRevenue;
        public final double maxRevenue;

        private static final String J_NAME = "name";
        private static final String J_MIN_REVENUE = "minRevenue";
        private static final String J_MAX_REVENUE = "maxRevenue";

        Segment(JSONObject json)
        {
            this.name = json.optString(J_NAME);
            // A missing minRevenue gives optDouble's NaN, while a missing maxRevenue falls back to
            // Double.MAX_VALUE, which leaves the range open at the top.
            this.minRevenue = json.optDouble(J_MIN_REVENUE);
            this.maxRevenue = json.optDouble(J_MAX_REVENUE, Double.MAX_VALUE);
        }

        @Override
        public String toString()
        {
            return "Segment{" +
                   "name='" + name + '\'' +
                   ", minRevenue=" + minRevenue +
                   ", maxRevenue=" + maxRevenue +
                   '}';
        }
    }
}
