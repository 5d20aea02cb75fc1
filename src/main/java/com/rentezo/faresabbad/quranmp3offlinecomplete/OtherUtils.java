/*
 * Constants for themes, private-folder types and folder names, repeat modes, notification intents,
 * orientations, payload keys, list view types and a seek step, plus two mutable ad counters. Many
 * ints repeat across groups: 4 is THEME_BLUE_DARK, INTENT_NEXT, TYPE_FORGROUND and
 * VIEW_TYPE_VIDEO, so a value only has meaning within its own group.
 */
package com.rentezo.faresabbad.quranmp3offlinecomplete;

public class OtherUtils {

    public static final String PLAYED_POSITON = "played_position";

    /**
     * Mutable static counters shared by every caller in the process; they reset only on process
     * start or when code writes them.
     */
    public static int Ads_Added_In_All_Videos = 0;

    public static int Ads_Added_In_This_Folder = 0;
    public static final int THEME_GREEN_LIGHT = 1;
    public static final int THEME_GREEN_DARK = 2;
    public static final int THEME_BLUE_LIGHT = 3;
    public static final int THEME_BLUE_DARK = 4;
    public static final int THEME_MAGENTA_LIGHT = 5;
    public static final int THEME_MAGENTA_DARK = 6;
    public static final int THEME_CODING_ADDICT = 7;

    public static final int PRIVATE_TYPE_IMGS = 80;
    public static final int PRIVATE_TYPE_VIDS = 70;
    public static final int PRIVATE_TYPE_AUDS = 90;

    /**
     * Different from Consts: here 1 means REPEAT_ALL, but Consts.REPEAT_NONE is also 1.
     */
    public static final int REPEAT_ALL = 1;
    public static final int REPEAT_CURRENT = 2;
    public static final int REPEAT_STOP_THERE = 3;

    public static final int INTENT_PREV = 1;
    public static final int INTENT_PLAY = 2;
    public static final int INTENT_PAUSE = 3;
    public static final int INTENT_NEXT = 4;
    public static final int INTENT_REWIND = 5;
    public static final int INTENT_FORWARD = 6;

    public static final int ORIENT_PORTRAIT = 7;
    public static final int ORIENT_LANDSCAPE = 8;

    public static final String PRIVATE_FOLDER_IMAGE = "Pri_Img";
    public static final String PRIVATE_FOLDER_VIDS = "Pri_vid";
    public static final String PRIVATE_FOLDER_AUDIO = "Pri_aud";

    public static final long SEEK_MULTIPLIER = 500;

    /**
     * These keys are not final, so reassigning one changes the key for every reader and writer.
     */
    public static String KEY_TITLE = "title_text";
    public static String KEY_BODY = "body_text";
    public static String KEY_BUTTON_TEXT = "button_text";
    public static String KEY_PHOTO_LINK = "photo_link";
    public static String KEY_MAP = "mapp";
    public static String KEY_VISIT_LINK = "visit_link";
    public static String KEY_TYPE = "type";

    public static final String PRIVATE_TYPE_KEY = "private_type";
    public static final int TYPE_FORGROUND = 4;
    public static final int TYPE_BACKGROUND = 5;

    public static final int ADS_REPEAT_RATE = 30;

    /**
     * Stored as short, with values 6 and 4, unlike the int view types 1 and 2 in Consts.
     */
    public static final short VIEW_TYPE_AD = 6;
    public static final short VIEW_TYPE_VIDEO = 4;
}
