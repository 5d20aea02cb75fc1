/*
 * Shared ids, stop codes, list view types, a broadcast action with command extras, and repeat
 * modes. These repeat values (1 to 3) use the same numbers as OtherUtils' repeat constants but for
 * different modes, so the two sets must not be mixed.
 */
package com.rentezo.faresabbad.quranmp3offlinecomplete;

public class Consts {
    public final static int id_offline = 3;
    public final static int id_online = 4;
    public final static int id_apps = 5;
    public final static int id_rate = 6;

    public final static int STOP_OFFLINE = 30;
    public final static int STOP_ONLINE = 31;

    public final static int VIEW_TYPE_AD = 1;
    public final static int VIEW_TYPE_CONTENT = 2;

    public static final String ACTION = "com.rentezo.faresabbad.quranmp3offlinecomplete";
    public static final String NEXT = "next";
    public static final String PREVIOUS = "previous";
    public static final String PLAY = "play";
    public static final String EXIT = "exit";
    public static final String KEY_STOP = "key";


    /**
     * StorageUtils.getRepeat returns REPEAT_ALL (3) when nothing has been stored.
     */
    public static final int REPEAT_NONE = 1;
    public static final int REPEAT_ONE = 2;
    public static final int REPEAT_ALL = 3;
}
