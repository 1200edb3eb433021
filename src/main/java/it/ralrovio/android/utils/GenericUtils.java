/*
 * Stateless static helpers that can be called in any order. They parse a dilution ratio into its
 * two numbers, build arrays of consecutive numbers (optionally suffixed with a minute or seconds
 * mark), scale a bitmap so its longer side fits a target, and resolve a content URI to a file path
 * through MediaStore.
 */
package it.ralrovio.android.utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.util.ArrayList;

public class GenericUtils {
    /**
     * Accepts forms such as "1+4", "1:4" or "1 : 4": spaces are removed and colons become plus
     * signs, so "1 : 4" turns into "1+4" and then [1, 4]. Null or empty input, any split into
     * other than two parts (e.g. "1+2+3"), or a part that is not an integer (e.g. "+4") gives
     * null, because the parse exception is caught.
     */
    public static ArrayList<Integer> createDilutionInstructions(String diluition) {
        if (!TextUtils.isEmpty(diluition)) {
            try {
                diluition = diluition.replace(" ", "");
                diluition = diluition.replace(":", "+");
                String[] array = diluition.split("\\+");
                if (array.length == 2) {
                    ArrayList<Integer> ret = new ArrayList<>();
                    ret.add(Integer.parseInt(array[0]));
                    ret.add(Integer.parseInt(array[1]));
                    return ret;
                }
            } catch (Exception e) {
            }
        }
        return null;
    }

    /**
     * Returns end - start + 1 labels from start to end inclusive, each followed by a minute mark,
     * e.g. (0, 2) gives 0', 1', 2'. If end equals start - 1 the array is empty, and a lower end
     * makes the size negative and throws.
     */
    public static String[] createMinutesArray(int start, int end) {
        String[] ret = new String[end - start + 1];
        int ind = 0;
        for (int i = start; i <= end; i++) {
            ret[ind] = i + "'";
            ind++;
        }
        return ret;
    }

    /**
     * Built like createMinutesArray but with a seconds mark, e.g. (5, 6) gives 5" and 6".
     */
    public static String[] createSecondsArray(int start, int end) {
        String[] ret = new String[end - start + 1];
        int ind = 0;
        for (int i = start; i <= end; i++) {
            ret[ind] = i + "\"";
            ind++;
        }
        return ret;
    }

    /**
     * Boxed values from start to end inclusive, with the same length rule as the label arrays.
     */
    public static Integer[] createIntArray(int start, int end) {
        Integer[] ret = new Integer[end - start + 1];
        int ind = 0;
        for (int i = start; i <= end; i++) {
            ret[ind] = i;
            ind++;
        }
        return ret;
    }

    /**
     * Scales by the longer side, fitting newHeight for portrait images and newWidth otherwise, and
     * keeps the aspect ratio. For example, 400x800 with newHeight 200 gives scale 0.25 and a
     * 100x200 result.
     */
    public static Bitmap scaleBitmap(Bitmap bm, int newWidth, int newHeight) {
        float scale;
        if (bm.getHeight() > bm.getWidth()) {
            scale = (float) newHeight / bm.getHeight();
        } else {
            scale = (float) newWidth / bm.getWidth();
        }
        // Only one target is honoured. A square image takes the width branch, and 800x400 with
        // newWidth 200 gives scale 0.25 and 200x100 whatever newHeight is. Rounding keeps each
        // side within a pixel of the exact ratio.
        newWidth = Math.round(bm.getWidth() * scale);
        newHeight = Math.round(bm.getHeight() * scale);
        return Bitmap.createScaledBitmap(bm, newWidth, newHeight, true);
    }

    public static String getRealPathFromURI(Context context, Uri contentUri) {
        Cursor cursor = null;
        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            // Only the DATA column is requested, and its value is read from the first row. The
            // finally block closes the cursor whether the method returns or throws.
            cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
