/*
 * Holds four fixed integer resource ids as class constants, assigned once in a static block.
 */
package app.res;

public abstract class ResourceIds
{
    public static final int LABEL_ID;
    public static final int HINT_ID;
    public static final int ERROR_ID;
    public static final int BUTTON_ID;

    static
    {
        LABEL_ID = 2131755012;
        HINT_ID = 2131755291;
        ERROR_ID = 2131755303;
        BUTTON_ID = 2131755304;
    }
}
