/*
 * Declares the app's shared constant values: SharedPreferences file names and keys, activity
 * request codes, Intent extra keys, result action codes, and fixed string codes and numeric tables
 * for temperature, zone-system, agitation, film size and ISO choices. All of them are static
 * fields with no behaviour. SessionVariables reads and writes the session keys in the preference
 * file named by SHARED_PREFERENCES_SESSION_NAME.
 */
package it.ralrovio.android;

public class Constants {

    /**
     * Name of the private preference file that SessionVariables opens. Lookups match the exact
     * string, so renaming this or any key below leaves values saved by an installed copy
     * unreachable.
     */
    public static final String SHARED_PREFERENCES_SESSION_NAME = "id.ralrovio.RalroVio.SessionData";
    public static final String SHARED_PREFERENCES_USERNAME = "id.ralrovio.RalroVio.USERNAME";
    public static final String SHARED_PREFERENCES_EMAIL = "id.ralrovio.RalroVio.EMAIL";
    public static final String SHARED_PREFERENCES_COOKIE = "id.ralrovio.RalroVio.COOKIE";
    public static final String SHARED_PREFERENCES_USER_ID = "id.ralrovio.RalroVio.USER_ID";
    public static final String SHARED_PREFERENCES_THUMB_FILENAME = "id.ralrovio.RalroVio.THUMB_FILENAME";

    /**
     * A second preference file, separate from the session file, with its own group of default-time
     * keys. A key written to one file is not found when reading the other.
     */
    public static final String SHARED_PREFERENCES_VARIABLES_NAME = "id.ralrovio.RalroVio.Variables";
    public static final String SHARED_PREFERENCES_DEFAULT_DEVELOPER_MINUTES = "id.ralrovio.RalroVio.DEFAULT_DEVELOPER_MINUTES";
    public static final String SHARED_PREFERENCES_DEFAULT_DEVELOPER_SECONDS = "id.ralrovio.RalroVio.DEFAULT_DEVELOPER_SECONDS";
    public static final String SHARED_PREFERENCES_DEFAULT_WASH_MINUTES = "id.ralrovio.RalroVio.DEFAULT_WASH_MINUTES";
    public static final String SHARED_PREFERENCES_DEFAULT_PRE_WASH_MINUTES = "id.ralrovio.RalroVio.DEFAULT_PRE_WASH_MINUTES";
    public static final String SHARED_PREFERENCES_DEFAULT_PRE_WASH_SECONDS = "id.ralrovio.RalroVio.DEFAULT_PRE_WASH_SECONDS";
    public static final String SHARED_PREFERENCES_DEFAULT_IMMINENT_END_NOTICE_TIME = "id.ralrovio.RalroVio.DEFAULT_IMMINENT_END_NOTICE_TIME";
    public static final String SHARED_PREFERENCES_DEFAULT_FIX_MINUTES = "id.ralrovio.RalroVio.DEFAULT_FIX_MINUTES";
    public static final String SHARED_PREFERENCES_DEFAULT_FIX_SECONDS = "id.ralrovio.RalroVio.DEFAULT_FIX_SECONDS";
    public static final String SHARED_PREFERENCES_DEFAULT_STOP_MINUTES = "id.ralrovio.RalroVio.DEFAULT_STOP_MINUTES";
    public static final String SHARED_PREFERENCES_DEFAULT_STOP_SECONDS = "id.ralrovio.RalroVio.DEFAULT_STOP_SECONDS";
    public static final String SHARED_PREFERENCES_DEFAULT_SECTION_AUTOSTART_WAIT_TIME = "id.ralrovio.RalroVio.DEFAULT_SECTION_AUTOSTART_WAIT_TIME";
    public static final int REQUEST_PERMISSION_FOREGROUND = 1000;

    /**
     * Pair of temperature bounds, 15 and 40. When editing, keep MIN below MAX.
     */
    public static final int TEMPERATURE_MIN = 15;
    public static final int TEMPERATURE_MAX = 40;

    /**
     * Zone-system indications from N-3 to N+3 around a base of N. They are kept as strings, so
     * code must compare them with equals rather than with arithmetic.
     */
    public static final String ZONE_SYSTEM_INDCATION_N = "N";
    public static final String ZONE_SYSTEM_INDCATION_NMINUS1 = "N-1";
    public static final String ZONE_SYSTEM_INDCATION_NMINUS2 = "N-2";
    public static final String ZONE_SYSTEM_INDCATION_NMINUS3 = "N-3";
    public static final String ZONE_SYSTEM_INDCATION_NPLUS1 = "N+1";
    public static final String ZONE_SYSTEM_INDCATION_NPLUS2 = "N+2";
    public static final String ZONE_SYSTEM_INDCATION_NPLUS3 = "N+3";

    /**
     * One-letter agitation codes. Each value is distinct, so a single character is enough to tell
     * them apart with equals.
     */
    public static final String AGITATION_KODAK = "K";
    public static final String AGITATION_ILFORD = "I";
    public static final String AGITATION_STAND = "S";
    public static final String AGITATION_CONTINUOS = "C";
    public static final String AGITATION_CUSTOM = "U";

    /**
     * Film size codes. FILM_SIZE_ALL is a separate value next to the three concrete sizes.
     */
    public static final String FILM_SIZE_35MM = "35mm";
    public static final String FILM_SIZE_120_220 = "Roll";
    public static final String FILM_SIZE_SHEET = "Sheet";
    public static final String FILM_SIZE_ALL = "All";

    /**
     * ISO speeds as boxed Integers in ascending order, from 4 up to 25600. Code that relies on
     * this order, such as finding a neighbouring speed by index, breaks if an entry is inserted
     * out of sequence.
     */
    public static Integer iso[] = new Integer[]{
            4,5, 6,8,10,12,16,20,
            25, 32,40,50,64,80,100,125,160,200,250,320,400,500,640,800,1000,1250,1600,2000,2500,3200,
            6400, 12500, 25600
    };

    /**
     * Intent extra keys all begin with the application id. This keeps them distinct from other
     * extras carried on the same Intent.
     */
    public static final String INTENT_USER_KEY = "it.ralrovio.android.USER";
    public static final String INTENT_USER_ID_KEY = "it.ralrovio.android.USER_ID";

    /**
     * Request codes for activities started for a result. A caller tells results apart by these
     * values in onActivityResult, so codes used by the same activity must differ.
     */
    public static final int REQUEST_CODE_SEARCH_COMBINATION = 1000;
    public static final int REQUEST_CODE_NEW_COMBINATION = 1001;
    public static final int REQUEST_CODE_EDIT_COMBINATION = 4000;

    public static final int REQUEST_CODE_SEARCH_DEVELOPER = 2000;
    public static final int REQUEST_CODE_SEARCH_FILM = 3000;
    public static final int REQUEST_CODE_VIEW_COMBINATION_DETAIL = 7000;
    public static final int REQUEST_CODE_EDIT_PROFILE = 6000;
    public static final int REQUEST_CODE_VIEW_COMBINATION_COMMENT_DETAIL = 8000;

    public static final String INTENT_COMBINATION_KEY = "it.ralrovio.android.COMBINATION";
    public static final String INTENT_COMBINATION_ID_KEY = "it.ralrovio.android.COMBINATION_ID";
    public static final String INTENT_DEVELOPER_KEY = "it.ralrovio.android.DEVELOPER";
    public static final String INTENT_DEVELOPER_NAME_KEY = "it.ralrovio.android.INTENT_DEVELOPER_NAME_KEY";
    public static final String INTENT_DEVELOPER_INSTRUCTION_KEY = "it.ralrovio.android.INTENT_DEVELOPER_INSTRUCTION_KEY";
    public static final String INTENT_FILM_KEY = "it.ralrovio.android.FILM";
    public static final String INTENT_ACTION_KEY = "it.ralrovio.android.ACTION";
    public static final String INTENT_COMMENT_KEY = "it.ralrovio.android.COMMENT";
    public static final String INTENT_FILMDEV_RECEIPE_KEY = "it.ralrovio.android.FILMDEV_RECEIPE";


    /**
     * Result action codes in steps of 100, one for each outcome: modified, deleted, added to
     * favourites, removed from favourites.
     */
    public static final int ACTION_MODIFIED = 100;
    public static final int ACTION_DELETED = 200;
    public static final int ACTION_ADDED_TO_FAVORITE = 300;
    public static final int ACTION_REMOVED_FROM_FAVORITE = 400;

    /**
     * String keys that name the two additional process steps, wash and pre-wash.
     */
    public static final String ADDITIONAL_PROCESS_KEY_WASH = "WASH";
    public static final String ADDITIONAL_PROCESS_KEY_PRE_WASH = "PRE_WASH";
}
