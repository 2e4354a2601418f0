/*
 * Reads the ironSource adapter settings from a JSON object into one final flag, exposed through a
 * getter and printed by toString.
 */
package games.my.mrgs.internal.config;

import org.json.JSONObject;

public class IronSourceAdapterConfig
{
    private static final String J_LOAD_WHILE_SHOW = "loadWhileShow";

    private final boolean isLoadWhileShow;

    public static IronSourceAdapterConfig from(JSONObject json)
    {
        return new IronSourceAdapterConfig(json);
    }

    @Override
    public String toString()
    {
        return "IronSourceAdapterConfig{" +
               "isLoadWhileShow=" + isLoadWhileShow +
               '}';
    }

    private IronSourceAdapterConfig(JSONObject json)
    {
        // Only the integer 1 turns the flag on; a missing key reads as 0 through optInt, which
        // gives false.
        this.isLoadWhileShow = json.optInt(J_LOAD_WHILE_SHOW) == 1;
    }

    public boolean isLoadWhileShow()
    {
        return isLoadWhileShow;
    }
}
