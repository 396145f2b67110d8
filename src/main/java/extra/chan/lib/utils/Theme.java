/*
 * Holds ARGB colour values for titles, list items, buttons, spinners and content backgrounds; the
 * fields are public and non-final, so callers can replace them at run time.
 */
package extra.chan.lib.utils;

public class Theme {
    public static int titleBgColor = 0xB0454545;
    public static int listItemOnPressBgColor = 0xAA99CCFF;
    public static int listLineColor = 0xAAAAAAAA;
    public static int listItemBgColor = 0xCCEEEEEE;
    public static int btnOnPressBgColor = 0xAACCCCCC;
    public static int contentBgColor = 0xCCEEEEEE;
    public static int spinnerBgColor = 0xCCF0F0F0;
    public static int btnBlueColor = 0xCC4559DA;
    public static int btnGrayColor = 0xCC666666;
    public static int btnWithIconColor = 0xCC666666;

    public static int btnRedColor = 0xBBDD0000;
}
