/*
 * Builds the HTML snippets and plain strings that show a film/developer combination, and converts
 * between stored codes (film size, agitation type, agitation timings in seconds, zone labels) and
 * positions. Those positions index Android string-array resources or radio groups. The detail
 * builders collect lines through addStringDetail, which joins them with <br/>. The body and detail
 * builders index resource arrays with the position converters, so each converter's numbering has
 * to follow the order of the array it indexes. It also shows a one-button alert, formats times and
 * reads the checked radio button.
 */
package it.ralrovio.android.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import it.ralrovio.android.R;
import it.ralrovio.android.beans.AgitationParameters;
import it.ralrovio.android.beans.Combination;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

public class UIUtils {


    /**
     * Builds a new default-locale formatter on each call, capped at one fraction digit, so a
     * rating of 4.36 prints as "4.4" (or "4,4" where the comma is the decimal separator).
     */
    public static NumberFormat getRatingNumberFormat() {
        NumberFormat ratingNumberFormat = DecimalFormat.getNumberInstance();
        ratingNumberFormat.setMaximumFractionDigits(1);
        return ratingNumberFormat;
    }

    /**
     * Both getFilm() and getDeveloper() must be non-null, since their names are read without a
     * check.
     */
    public static String createCombinationTitleString(Combination combination){
        return combination.getFilm().getName()+" in "+combination.getDeveloper().getName();
    }


    /**
     * Produces two HTML lines: the film with its brand, bold exposure index and lowercased size
     * label, then the developer with dilution, agitation label and temperature. Film and developer
     * must be non-null, but brand, size and agitation may be missing.
     */
    public static String createCombinationBodyHtmlString(Context context, Combination combination){
        String filmSizeString = "";
        if (combination.getFilm_size() != null) {
            // The size code is turned into an index into films_formats, so the displayed label
            // comes from resources rather than the stored code.
            String filmSize = context.getResources().getStringArray(R.array.films_formats)[getFilmSizePositionFromString(combination.getFilm_size())];
            filmSize = filmSize.toLowerCase(Locale.getDefault());

            filmSizeString = context.getResources().getString(R.string.film_size) + ": " + filmSize;
        }
        String filmString = "";
        // The brand prefix is added only when both the brand and its name exist, otherwise the
        // line starts with the film name.
        if (combination.getFilm().getBrand() != null) {
            if (combination.getFilm().getBrand().getName() != null){
                filmString = combination.getFilm().getBrand().getName() + " ";
            }
        }
        // With brand "B", film "F", sensibility 400 and no size this gives "B F<b>@400</b>, ",
        // because the comma is appended even when filmSizeString is empty.
        filmString += combination.getFilm().getName() + "<b>@" + combination.getSensibility() + "</b>" + ", " + filmSizeString;

        String agitationString = "";
        // A null agitation type leaves agitationString empty, so the bold agitation slot renders
        // with nothing in it.
        if (combination.getAgitation_type() != null) {
            agitationString = context.getResources().getStringArray(R.array.agitations_types)[getAgitationPositionFromString(combination.getAgitation_type())];
        }
        // For dilution "1+9", agitation label "Continuous" and temperature 20.0 this reads "name
        // <b>1+9</b>, ag.: <b>continuous</b>, <b>20.0°</b>".
        String developerString = combination.getDeveloper().getName() + " <b>" + combination.getDilution() + "</b>, ag.: <b>" + agitationString.toLowerCase(Locale.getDefault()) + "</b>,"
                + " <b>" + combination.getTemperature() + "°</b>";


        return filmString + "<br/>" + developerString;


    }

    /**
     * Combines the bold title with the two-line body in small text, so it inherits the null
     * requirements of both helpers.
     */
    public static String createCombinationShortHtmlString(Context context, Combination combination){
        return "<b>" + createCombinationTitleString(combination) + "</b>"
                + "<br/><small>" + createCombinationBodyHtmlString(context, combination) + "</small>";
    }

    public static String createUserDetailString(Context context, Combination combination) {
        String string = "";
        // Only a combination with both a user and a username is credited to a creator; anything
        // else gets the system-combination label.
        if (combination.getUser() != null && combination.getUser().getUsername() != null) {
            string += context.getString(R.string.Creator) + ": <b>" + combination.getUser().getUsername() + "</b>";
        } else {
            string = context.getString(R.string.System_combination);
        }
        return string;
    }

    /**
     * A null combination yields bare labels for film, size and exposure index, so the layout keeps
     * the same rows with no values.
     */
    public static String createFilmDetailString(Context context, Combination combination) {
        String string = "";
        if (combination != null) {
            if (combination.getFilm() != null) {
                String filmName;
                // An empty brand name is treated like a missing one, so no leading space is added
                // before the film name.
                if (combination.getFilm().getBrand() != null && combination.getFilm().getBrand().getName() != null
                        && !combination.getFilm().getBrand().getName().equals("")) {
                    filmName = combination.getFilm().getBrand().getName() + " " + combination.getFilm().getName();
                } else {
                    filmName = combination.getFilm().getName();
                }
                string = addStringDetail(string, context.getString(R.string.Film) + ": <b>" + filmName + "</b>");
            }
            if (combination.getFilm_size() != null) {
                // Unlike the body string, the size label here is shown as stored in the resource,
                // not lowercased.
                string = addStringDetail(string, context.getString(R.string.Film_size) + ": <b>" + context.getResources().getStringArray(R.array.films_formats)[getFilmSizePositionFromString(combination.getFilm_size())] + "</b>");
            }
            // A sensibility of 0 counts as unset and its line is omitted.
            if (combination.getSensibility() != 0) {
                string = addStringDetail(string, context.getString(R.string.Exposure_index) + ": <b>" + combination.getSensibility() + "</b>");
            }
        } else {
            string = addStringDetail(string, context.getString(R.string.Film) + ":");
            string = addStringDetail(string, context.getString(R.string.Film_size) + ":");
            string = addStringDetail(string, context.getString(R.string.Exposure_index) + ":");
        }
        return string;
    }

    /**
     * Follows the same pattern as the film details: brand prefix only when non-empty, a dilution
     * line only when non-null, and label-only rows for a null combination.
     */
    public static String createDeveloperDetailString(Context context, Combination combination) {
        String string = "";
        if (combination != null) {
            if (combination.getDeveloper() != null) {
                String developerName;
                if (combination.getDeveloper().getBrand() != null && combination.getDeveloper().getBrand().getName() != null
                        && !combination.getDeveloper().getBrand().getName().equals("")) {
                    developerName = combination.getDeveloper().getBrand().getName() + " " + combination.getDeveloper().getName();
                } else {
                    developerName = combination.getDeveloper().getName();
                }
                string = addStringDetail(string, context.getString(R.string.Developer) + ": <b>" + developerName + "</b>");

            }
            if (combination.getDilution() != null) {
                string = addStringDetail(string, context.getString(R.string.Dilution) + ": <b>" + combination.getDilution() + "</b>");
            }
        } else {
            string = addStringDetail(string, context.getString(R.string.Developer) + ":");
            string = addStringDetail(string, context.getString(R.string.Dilution) + ":");
        }
        return string;
    }

    /**
     * Adds the temperature, then the agitation label, and for the "U" code alone the initial,
     * per-interval and repeat parameters. Each parameter line is added only if its value is
     * present.
     */
    public static String createCombinationDetailString(Context context, Combination combination) {
        String string = "";
        if (combination != null) {
            // A temperature of exactly 0 is treated as not set.
            if (combination.getTemperature() != 0f) {
                string = addStringDetail(string, context.getString(R.string.Temperature) + ": <b>" + combination.getTemperature() + "</b>");
            }
            if (combination.getAgitation_type() != null) {
                String agitationType = context.getResources().getStringArray(R.array.agitations_types)[getAgitationPositionFromString(combination.getAgitation_type())];
                string = addStringDetail(string, context.getString(R.string.Agitation) + ": <b>" + agitationType + "</b>");
                // The agitation-parameter lines are shown only for the "U" code. Any other code
                // prints just its label, even if parameters exist.
                if (combination.getAgitation_type().equals("U") && combination.getAgitation_parameters() != null) {
                    AgitationParameters agitationParameters = combination.getAgitation_parameters();
                    if (agitationParameters.getInitial() != null) {

                        // The null check matters because the value is passed to an int parameter
                        // and is unboxed there.
                        string = addStringDetail(string, context.getString(R.string.Initially) + " " + context.getResources().getStringArray(R.array.agitation_initials)[getInitialAgitationPositionFromSeconds(agitationParameters.getInitial())]);

                    }

                    // Number and duration are printed together as "agitate N times in <duration>",
                    // so the line is skipped unless both are present.
                    if (agitationParameters.getNumber() != null && agitationParameters.getDuration() != null) {
                        string = addStringDetail(string, context.getString(R.string.Then_agitate) + " " + agitationParameters.getNumber() + " " + context.getString(R.string.times_in) + " "
                                + context.getResources().getStringArray(R.array.agitation_duration)[getAgitationDurationPositionFromSeconds(agitationParameters.getDuration())]);
                    }

                    if (agitationParameters.getRepeat() != null) {
                        string = addStringDetail(string, context.getString(R.string.Every) + ": " + context.getResources().getStringArray(R.array.agitation_repeat)[getAgitationRepeatEverPositionFromSeconds(agitationParameters.getRepeat())]);
                    }


                }

            }
        } else {
            string = addStringDetail(string, context.getString(R.string.Agitation) + ":");
            string = addStringDetail(string, context.getString(R.string.Temperature) + ":");
        }


        return string;
    }

    /**
     * Uses an empty accumulator to mean "first line", so the first detail gets no leading <br/>
     * and every later one is prefixed by it.
     */
    private static String addStringDetail(String string, String detailString){
        if (string.equals("")){
            string += detailString;
        } else {
            string += "<br/>"+detailString;
        }
        return string;
    }

    /**
     * Builds and shows the dialog right away with a single hard-coded "Ok" button. The button only
     * dismisses the dialog, so the caller gets no callback.
     */
    public static void showDefaultMessage(Context context, CharSequence message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message)
                .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    public static String formatTime(Combination combination){
        // The time is in seconds. 150 splits into m=2 and s=30, giving 2' 30"; 120 gives m=2 and
        // s=0, so the seconds part is dropped and only 2' is shown.
        int m = combination.getTime()/60;
        int s = combination.getTime()-(m*60);
        return m+"'"+(s>0 ? " "+s+"\"" : "");


    }
    /**
     * Pads single digits to two characters, so 7 becomes "07" and 12 stays "12".
     */
    public static String formatTime(int time){
        return time > 9 ? String.valueOf(time) : "0"+time;
    }

    /**
     * Calls equals on the argument, so callers check for null first. Any unrecognised code falls
     * back to position 0, the same as "All".
     */
    public static int getFilmSizePositionFromString(String filmSize){
        if (filmSize.equals("All")){
            return 0;
        } else if (filmSize.equals("35mm")){
            return 1;
        } else if (filmSize.equals("Roll")){
            return 2;
        } else if (filmSize.equals("Sheet")){
            return 3;
        } else {
            return 0;
        }
    }

    /**
     * Inverse of the method above. Any position outside 1–3 maps back to "All".
     */
    public static String getFilmSizeFromPosition(int filmSizePosition){
        switch(filmSizePosition){
            case 1:
                return "35mm";
            case 2:
                return "Roll";
            case 3:
                return "Sheet";
            default:
                return "All";

        }
    }

    /**
     * Unknown codes map to 4, the same position as "U". The inverse's default is "I", so an
     * out-of-range position and an unknown code do not round-trip to each other.
     */
    public static int getAgitationPositionFromString(String agitation){
        if (agitation.equals("K")){
            return 0;
        } else if (agitation.equals("I")){
            return 1;
        } else if (agitation.equals("C")){
            return 2;
        } else if (agitation.equals("S")){
            return 3;
        } else if (agitation.equals("U")){
            return 4;
        } else {
            return 4;
        }
    }

    public static String getAgitationFromPosition(int agitationPosition){
        switch (agitationPosition){
            case 0:
                return "K";
            case 1:
                return "I";
            case 2:
                return "C";
            case 3:
                return "S";
            case 4:
                return "U";
            default:
                return "I";
        }
    }



    /**
     * Eight durations map to positions 0–7. An unlisted value such as 15 falls back to position 1,
     * which the inverse turns back into 10 seconds.
     */
    public static int getAgitationDurationPositionFromSeconds(int seconds){
        switch (seconds){
            case 5:
                return 0;
            case 10:
                return 1;
            case 20:
                return 2;
            case 30:
                return 3;
            case  60:
                return 4;
            case  120:
                return 5;
            case  180:
                return 6;
            case  300:
                return 7;
            default:
                return 1;
        }
    }

    /**
     * Mirror of the duration lookup above; out-of-range positions give 10 seconds, matching that
     * method's fallback position.
     */
    public static int getAgitationDurationSecondsFromPosition(int position){
        switch (position){
            case 0:
                return 5;
            case 1:
                return 10;
            case 2:
                return 20;
            case 3:
                return 30;
            case 4:
                return 60;
            case 5:
                return 120;
            case 6:
                return 180;
            case 7:
                return 300;
            default:
                return 10;
        }
    }

    /**
     * Both 45 and 60 seconds map to position 3, and unlisted values also map there. The inverse
     * has no case for 3 and returns 60 by default, so a stored 45 comes back as 60 after a round
     * trip.
     */
    public static int getAgitationRepeatEverPositionFromSeconds(int seconds){
        switch (seconds){
            case 0:
                return 0;
            case 15:
                return 1;
            case 30:
                return 2;
            case 45:
                return 3;
            case 60:
                return 3;
            case 120:
                return 4;
            case 180:
                return 5;
            case 240:
                return 6;
            case 600:
                return 7;
            case 1800:
                return 8;
            default:
                return 3;
        }
    }

    /**
     * Position 3 is handled by the default branch and yields 60 seconds, as does any position
     * outside 0–8.
     */
    public static int getAgitationRepeatEverSecondsFromPosition(int position){
        switch (position){
            case 0:
                return 0;
            case 1:
                return 15;
            case 2:
                return 30;
            case 4:
                return 120;
            case 5:
                return 180;
            case 6:
                return 240;
            case 7:
                return 600;
            case 8:
                return 1800;
            default:
                return 60;
        }
    }

    /**
     * Eight initial-agitation values map to positions 0–7. Unlisted seconds fall back to position
     * 4, which the inverse turns into 60 seconds.
     */
    public static int getInitialAgitationPositionFromSeconds(int seconds){
        switch (seconds){
            case 0:
                return 0;
            case 15:
                return 1;
            case 30:
                return 2;
            case 45:
                return 3;
            case 60:
                return 4;
            case 120:
                return 5;
            case 180:
                return 6;
            case 300:
                return 7;
            default:
                return 4;
        }
    }

    /**
     * Positions outside 0–7 return 60 seconds, consistent with the fallback position used above.
     */
    public static int getInitialAgitationSecondsFromPosition(int position){
        switch (position){
            case 0:
                return 0;
            case 1:
                return 15;
            case 2:
                return 30;
            case 3:
                return 45;
            case 4:
                return 60;
            case 5:
                return 120;
            case 6:
                return 180;
            case 7:
                return 300;
            default:
                return 60;
        }
    }

    /**
     * Maps the seven zone labels from "N-3" to "N+3" onto indices 0–6 and returns -1 for anything
     * else. A null argument throws, because a switch on a String dereferences it.
     */
    public static int getZoneIndex(String zone) {
        switch (zone) {
            case "N-3":
                return 0;
            case "N-2":
                return 1;
            case "N-1":
                return 2;
            case "N":
                return 3;
            case "N+1":
                return 4;
            case "N+2":
                return 5;
            case "N+3":
                return 6;
            default:
                return -1;
        }
    }

    /**
     * Inverse of getZoneIndex; an index outside 0–6 returns null, so callers must handle that.
     */
    public static String getZone(int zoneIndex) {
        switch (zoneIndex) {
            case 0:
                return "N-3";
            case 1:
                return "N-2";
            case 2:
                return "N-1";
            case 3:
                return "N";
            case 4:
                return "N+1";
            case 5:
                return "N+2";
            case 6:
                return "N+3";
            default:
                return null;
        }
    }
    /**
     * Returns the index of the first checked child, or -1 if none is checked. Every child is cast
     * to RadioButton, so a group holding any other kind of view throws ClassCastException when it
     * reaches that child.
     */
    public static int getCheckedIndex(RadioGroup radioGroup) {
        for (int i = 0; i < radioGroup.getChildCount(); i++) {
            if (((RadioButton) radioGroup.getChildAt(i)).isChecked()) {
                return i;
            }
        }
        return -1;
    }
}
