/*
 * Reads the showcase block of the remote config, a hide-header flag and an image URL, and keeps
 * each in a final field behind a getter.
 */
package games.my.mrgs.internal.config;

import org.json.JSONObject;

public final class ShowcaseConfig
{
    private static final String J_HIDE_HEADER = "hideHeader";
    private static final String J_IMAGE_URL = "imageUrl";

    static ShowcaseConfig from(JSONObject json)
    {
        return new ShowcaseConfig(json);
    }

    private final boolean hideHeader;
    private final String imgUrl;

    private ShowcaseConfig(JSONObject json)
    {
        // Only 1 hides the header. A missing key uses the explicit default 0, and any other number
        // also leaves the header shown.
        this.hideHeader = json.optInt(J_HIDE_HEADER, 0) == 1;
        this.imgUrl = json.optString(J_IMAGE_URL);
    }

    @Override
    public String toString()
    {
        return "ShowcaseConfig{" +
               "hideHeader=" + hideHeader +
               " imgUrl=" + imgUrl +
               '}';
    }

    public String getImgUrl()
    {
        return imgUrl;
    }

    public boolean shouldHideHeader()
    {
        return hideHeader;
    }
}
