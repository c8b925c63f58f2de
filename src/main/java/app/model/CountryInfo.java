/*
 * Describes one country for display: an id, a feed count and a two-letter code that is looked up
 * in two class-wide maps built once when the class loads. The code set through setCountryCode is
 * the only key getCountryName and getFlagResId use, and each falls back when the code is missing
 * from its map. Both maps use the same key set, so a code either has both a name and a flag or
 * neither.
 */
package app.model;

import com.zalberel.policeradio.R;

import java.util.HashMap;
import java.util.Map;

public class CountryInfo
{
    private int feedCount;
    private String countryId;
    private String countryCode;
    private static Map countryNames;

    /**
     * Fills both lookup maps once, before any instance can read them; the getters depend on these
     * maps never being null.
     */
    static
    {
        countryNames = buildNameMap();
        countryFlags = buildFlagMap();
    }
    /**
     * Declared after the static block but with no initializer, so the map assigned above stays;
     * adding an initializer here would run after the block and overwrite it.
     */
    private static Map countryFlags;

    /**
     * Keys must match buildNameMap's keys; note that the United Kingdom is keyed "UK", so a caller
     * passing "GB" gets the unknown flag.
     */
    private static Map buildFlagMap()
    {
        Map flags;
        flags = new HashMap();
        flags.put("AT", R.drawable.flag_austria);
        flags.put("AU", R.drawable.flag_australia);
        flags.put("BE", R.drawable.flag_belgium);
        flags.put("BH", R.drawable.flag_bahrain);
        flags.put("BR", R.drawable.flag_brazil);
        flags.put("CA", R.drawable.flag_canada);
        flags.put("CL", R.drawable.flag_chile);
        flags.put("DE", R.drawable.flag_germany);
        flags.put("IE", R.drawable.flag_ireland);
        flags.put("IL", R.drawable.flag_israel);
        flags.put("IT", R.drawable.flag_italy);
        flags.put("JP", R.drawable.flag_japan);
        flags.put("NL", R.drawable.flag_netherlands);
        flags.put("NZ", R.drawable.flag_new_zealand);
        flags.put("NO", R.drawable.flag_norway);
        flags.put("SI", R.drawable.flag_slovenia);
        flags.put("ES", R.drawable.flag_spain);
        flags.put("CH", R.drawable.flag_switzerland);
        flags.put("UK", R.drawable.flag_uk);
        flags.put("US", R.drawable.flag_usa);
        return flags;
    }

    private static Map buildNameMap()
    {
        Map names;
        names = new HashMap();
        names.put("AT", "Austria");
        names.put("AU", "Australia");
        names.put("BE", "Belgium");
        names.put("BH", "Bahrain");
        names.put("BR", "Brazil");
        names.put("CA", "Canada");
        names.put("CL", "Chile");
        names.put("DE", "Germany");
        names.put("IE", "Ireland");
        names.put("IL", "Israel");
        names.put("IT", "Italy");
        names.put("JP", "Japan");
        names.put("NL", "Netherlands");
        names.put("NZ", "New Zealand");
        names.put("NO", "Norway");
        names.put("SI", "Slovenia");
        names.put("ES", "Spain");
        names.put("CH", "Switzerland");
        names.put("UK", "United Kingdom");
        names.put("US", "United States");
        return names;
    }

    public int getFeedCount()
    {
        return feedCount;
    }

    public int getFlagResId()
    {
        Integer id;
        // Codes absent from the map give null, and so does a null countryCode because the map
        // holds no null key; both cases take the generic unknown-flag drawable.
        id = (Integer)countryFlags.get(countryCode);
        if (id != null)
            return id.intValue();
        else
            return R.drawable.flag_unknown;
    }

    public String getCountryId()
    {
        return countryId;
    }

    public String getCountryName()
    {
        String country;
        // For example "FR" is not in the map, so the name shown is "FR"; a null code returns null.
        country = (String)countryNames.get(countryCode);
        // Unknown codes are shown as the raw code
        if (country == null)
            country = countryCode;
        return country;
    }

    public void setCountryCode(String s)
    {
        countryCode = s;
    }

    public void setFeedCount(int i)
    {
        feedCount = i;
    }

    public void setCountryId(String s)
    {
        countryId = s;
    }
}
