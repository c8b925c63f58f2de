/*
 * Holds an attribute id array and named indexes into it.
 */
package app.attrs;

/**
 * Defines constants associated with attributes of some component.
 */
public abstract class AttrIds {
    public static final int NONE = 0;
    /**
     * Indexes 9, 10 and 11 select the last three entries of the twelve-entry ATTRS array.
     */
    public static final int STYLE_INDEX_A = 9;
    public static final int STYLE_INDEX_B = 10;
    public static final int STYLE_INDEX_C = 11;
    public static final int[] ATTRS = {0x010100c4, 0x010100eb, 0x010100f1,
        0x7f030087, 0x7f030088, 0x7f030089, 0x7f03008a, 0x7f03008b,
        0x7f0300ae, 0x7f0300e6, 0x7f0300f4, 0x7f0300fa,};
}
