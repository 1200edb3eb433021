/*
 * Keeps the user's favourite combinations in a local SQLite table with one flat row per
 * Combination. getFavoriteCombinationContentValues turns a Combination into a row, and
 * loadFavorites rebuilds Combination, Film, Developer, User and AgitationParameters objects from
 * the rows. Every public method is synchronized, opens the database with getWritableDatabase and
 * closes it in finally, so calls on one instance run one at a time. updateFavorites replaces the
 * whole stored set, while addFavorite and removeFavorite change one row.
 */
package it.ralrovio.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import it.ralrovio.android.beans.AgitationParameters;
import it.ralrovio.android.beans.Combination;
import it.ralrovio.android.beans.Developer;
import it.ralrovio.android.beans.Film;
import it.ralrovio.android.beans.User;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DatabaseHelper extends SQLiteOpenHelper {

	private static final String FAVORITE_COMBINATIONS_TABLE = "favorite_combinations";
	private static final String COMBINATION_ID = "combination_id";
	private static final String FILM_ID = "film_id";
	private static final String FILM_NAME = "film_name";
	private static final String DEVELOPER_ID = "developer_id";
	private static final String DEVELOPER_NAME = "developer_name";
	private static final String FILM_SIZE = "film_size";
	private static final String SENSIBILITY = "sensibility";
	private static final String AGITATION_TYPE = "agitation_type";
	private static final String AGITATION_PARAMETER_INITIAL = "agitation_parameter_initial";
	private static final String AGITATION_PARAMETER_NUMBER = "agitation_parameter_number";
	private static final String AGITATION_PARAMETER_DURATION = "agitation_parameter_duration";
	private static final String AGITATION_PARAMETER_REPEAT = "agitation_parameter_repeat";
	private static final String TEMPERATURE = "temperature";
	private static final String TIME = "time";
	private static final String DILUTION = "dilution";
	private static final String NOTES = "notes";
	private static final String RATE = "rate";
	private static final String CREATOR_USER_ID = "creator_user_id";
	private static final String CREATOR_USER_NAME = "creator_user_name";
	private static final String FAVORITES_COUNT = "favorites_count";
	private static final String VIEWS_COUNT = "views_count";
	private static final String USED_COUNT = "used_count";
	private static final String SHARE_LINK = "share_link";
	/**
	 * The constant is named CREATION_DATE, but the column is creation_data. It stores milliseconds
	 * since the epoch from Date.getTime().
	 */
	private static final String CREATION_DATE = "creation_data";

	private static final String DATABASE_NAME = "ralrovio.db";
	/**
	 * A higher version makes SQLiteOpenHelper call the empty onUpgrade, so an existing table keeps
	 * its old schema. Only a database created from scratch runs onCreate.
	 */
	private static final int DATABASE_VERSION = 4;

	/**
	 * combination_id is the INTEGER PRIMARY KEY, so two rows can never share an id. Film,
	 * developer and creator are each stored as an id column plus a name column rather than as
	 * references.
	 */
	private static final String CREATE_FAVORITE_COMBINATIONS_TABLE = "CREATE TABLE " + FAVORITE_COMBINATIONS_TABLE + " (" + COMBINATION_ID
			+ " INTEGER PRIMARY KEY," + FILM_ID + " INTEGER, " + FILM_NAME + " TEXT, " + DEVELOPER_ID + " INTEGER, " + DEVELOPER_NAME + " TEXT, " + FILM_SIZE
			+ " TEXT, " + SENSIBILITY + " INTEGER, " + AGITATION_TYPE + " TEXT, " + AGITATION_PARAMETER_INITIAL + " INTEGER, " + AGITATION_PARAMETER_NUMBER
			+ " INTEGER, " + AGITATION_PARAMETER_DURATION + " INTEGER, " + AGITATION_PARAMETER_REPEAT + " INTEGER, " + TEMPERATURE + " FLOAT, " + TIME + " INTEGER, "
			+ DILUTION + " TEXT, " + NOTES + " TEXT, " + RATE + " FLOAT, " + CREATOR_USER_ID + " INTEGER, " + CREATOR_USER_NAME + " TEXT, " + FAVORITES_COUNT
			+ " INTEGER, " + VIEWS_COUNT + " INTEGER, " + USED_COUNT + " INTEGER, " + SHARE_LINK + " TEXT, " + CREATION_DATE + " INTEGER" + ")";

	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_FAVORITE_COMBINATIONS_TABLE);
	}

	/**
	 * Left empty, so opening an older database file changes nothing in it.
	 */
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Returns a new list that is never null. If an SQLException occurs, it logs the error and
	 * returns the rows read up to that point, which may be none.
	 */
	public synchronized List<Combination> loadFavorites() {
		List<Combination> combinations = new ArrayList<Combination>();

		SQLiteDatabase db = getWritableDatabase();

		try {
			// Passing null columns selects all of them. Rows sort by film name, then developer
			// name, both case-insensitive, so "ilford" and "Ilford" sort together; ties fall back
			// to combination_id.
			Cursor cursor = db.query(FAVORITE_COMBINATIONS_TABLE, null, null, null, null, null, FILM_NAME + " COLLATE NOCASE, " + DEVELOPER_NAME
					+ " COLLATE NOCASE, " + COMBINATION_ID);

			while (cursor.moveToNext()) {
				Combination combination = new Combination();

				AgitationParameters agiParam = new AgitationParameters();
				// Each numeric column is checked with isNull first, so a NULL leaves the bean's
				// field untouched instead of being read as a number.
				if (!cursor.isNull(cursor.getColumnIndex(AGITATION_PARAMETER_DURATION))) {
					agiParam.setDuration(cursor.getInt(cursor.getColumnIndex(AGITATION_PARAMETER_DURATION)));
				}
				if (!cursor.isNull(cursor.getColumnIndex(AGITATION_PARAMETER_INITIAL))) {
					agiParam.setInitial(cursor.getInt(cursor.getColumnIndex(AGITATION_PARAMETER_INITIAL)));
				}
				if (!cursor.isNull(cursor.getColumnIndex(AGITATION_PARAMETER_NUMBER))) {
					agiParam.setNumber(cursor.getInt(cursor.getColumnIndex(AGITATION_PARAMETER_NUMBER)));
				}
				if (!cursor.isNull(cursor.getColumnIndex(AGITATION_PARAMETER_REPEAT))) {
					agiParam.setRepeat(cursor.getInt(cursor.getColumnIndex(AGITATION_PARAMETER_REPEAT)));
				}
				combination.setAgitation_parameters(agiParam);

				// Text columns are read with no null check and passed straight to the setter.
				combination.setAgitation_type(cursor.getString(cursor.getColumnIndex(AGITATION_TYPE)));

				if (!cursor.isNull(cursor.getColumnIndex(COMBINATION_ID))) {
					combination.setCombination_id(cursor.getInt(cursor.getColumnIndex(COMBINATION_ID)));
				}

				if (!cursor.isNull(cursor.getColumnIndex(CREATION_DATE))) {
					combination.setCreation_data(new Date(cursor.getLong(cursor.getColumnIndex(CREATION_DATE))));
				}

				if (!cursor.isNull(cursor.getColumnIndex(CREATOR_USER_ID))) {
					combination.setCreator_user_id(cursor.getInt(cursor.getColumnIndex(CREATOR_USER_ID)));
				}

				// A Developer is built only when developer_id is present, and its name is read
				// from the matching column. This mirrors the write side, which fills both columns
				// only when getDeveloper() is non-null.
				if (!cursor.isNull(cursor.getColumnIndex(DEVELOPER_ID))) {
					Developer developer = new Developer();
					developer.setDeveloper_id(cursor.getInt(cursor.getColumnIndex(DEVELOPER_ID)));
					developer.setName(cursor.getString(cursor.getColumnIndex(DEVELOPER_NAME)));
					combination.setDeveloper(developer);
				}
				combination.setDilution(cursor.getString(cursor.getColumnIndex(DILUTION)));
				// Every row is marked favourite with 1, because this table only ever holds
				// favourites.
				combination.setFavorite(1);
				if (!cursor.isNull(cursor.getColumnIndex(FAVORITES_COUNT))) {
					combination.setFavorites_count(cursor.getInt(cursor.getColumnIndex(FAVORITES_COUNT)));
				}
				if (!cursor.isNull(cursor.getColumnIndex(FILM_ID))) {
					Film film = new Film();
					film.setFilm_id(cursor.getInt(cursor.getColumnIndex(FILM_ID)));
					film.setName(cursor.getString(cursor.getColumnIndex(FILM_NAME)));
					combination.setFilm(film);
				}
				combination.setFilm_size(cursor.getString(cursor.getColumnIndex(FILM_SIZE)));
				combination.setNotes(cursor.getString(cursor.getColumnIndex(NOTES)));

				if (!cursor.isNull(cursor.getColumnIndex(RATE))) {
					combination.setRate(cursor.getFloat(cursor.getColumnIndex(RATE)));
				}

				if (!cursor.isNull(cursor.getColumnIndex(SENSIBILITY))) {
					combination.setSensibility(cursor.getInt(cursor.getColumnIndex(SENSIBILITY)));
				}
				combination.setShare_link(cursor.getString(cursor.getColumnIndex(SHARE_LINK)));
				if (!cursor.isNull(cursor.getColumnIndex(TEMPERATURE))) {
					combination.setTemperature(cursor.getFloat(cursor.getColumnIndex(TEMPERATURE)));
				}

				if (!cursor.isNull(cursor.getColumnIndex(TIME))) {
					combination.setTime(cursor.getInt(cursor.getColumnIndex(TIME)));
				}

				if (!cursor.isNull(cursor.getColumnIndex(USED_COUNT))) {
					combination.setUsed_count(cursor.getInt(cursor.getColumnIndex(USED_COUNT)));
				}

				// The creator id is read a second time to build a User. The User therefore exists
				// whenever creator_user_id is set, even if no name was stored, since the name is
				// written only when getUser() is non-null.
				if (!cursor.isNull(cursor.getColumnIndex(CREATOR_USER_ID))) {
					User user = new User();
					user.setUser_id(cursor.getInt(cursor.getColumnIndex(CREATOR_USER_ID)));
					user.setUsername(cursor.getString(cursor.getColumnIndex(CREATOR_USER_NAME)));
					combination.setUser(user);
				}

				if (!cursor.isNull(cursor.getColumnIndex(VIEWS_COUNT))) {
					combination.setViews_count(cursor.getInt(cursor.getColumnIndex(VIEWS_COUNT)));
				}

				combinations.add(combination);
			}
			cursor.close();
		} catch (SQLException e) {
			Log.e(getClass().getSimpleName(), e.getMessage(), e);
		} finally {
			// Closing after every call makes the next method reopen the database. Because the
			// methods are synchronized, one call cannot close it while another call on the same
			// instance is still using it.
			db.close();
		}
		return combinations;
	}

	/**
	 * Deletes every row, then inserts one row per list item, each as its own statement. A null
	 * list simply empties the table. If the list has two items with id 7, the second insert breaks
	 * the primary key, SQLiteDatabase.insert returns -1, and only the first is kept.
	 */
	public synchronized void updateFavorites(List<Combination> combinations) {
		SQLiteDatabase db = getWritableDatabase();

		try {
			// Elimino tutti i record
			db.delete(FAVORITE_COMBINATIONS_TABLE, null, null);

			if (combinations != null) {
				// Inserisco i nuovi record
				for (Combination combination : combinations) {
					db.insert(FAVORITE_COMBINATIONS_TABLE, null, getFavoriteCombinationContentValues(combination));
				}
			}
		} catch (SQLException e) {
			Log.e(getClass().getSimpleName(), e.getMessage(), e);
		} finally {
			db.close();
		}
	}

	/**
	 * Inserts one row. If the combination_id is already stored, insert returns -1 and leaves the
	 * existing row unchanged, with no error raised to the caller.
	 */
	public synchronized void addFavorite(Combination combination) {
		SQLiteDatabase db = getWritableDatabase();

		try {
			db.insert(FAVORITE_COMBINATIONS_TABLE, null, getFavoriteCombinationContentValues(combination));
		} catch (SQLException e) {
			Log.e(getClass().getSimpleName(), e.getMessage(), e);
		} finally {
			db.close();
		}
	}

	/**
	 * Flattens one Combination into column values. The film, developer, agitation and user columns
	 * are filled only when that object is non-null; otherwise they stay NULL, and loadFavorites
	 * then skips them when rebuilding.
	 */
	private ContentValues getFavoriteCombinationContentValues(Combination combination) {
		ContentValues values = new ContentValues();
		values.put(COMBINATION_ID, combination.getCombination_id());
		if (combination.getFilm() != null) {
			values.put(FILM_ID, combination.getFilm().getFilm_id());
			values.put(FILM_NAME, combination.getFilm().getName());
		}
		if (combination.getDeveloper() != null) {
			values.put(DEVELOPER_ID, combination.getDeveloper().getDeveloper_id());
			values.put(DEVELOPER_NAME, combination.getDeveloper().getName());
		}
		values.put(FILM_SIZE, combination.getFilm_size());

		values.put(SENSIBILITY, combination.getSensibility());

		values.put(AGITATION_TYPE, combination.getAgitation_type());
		if (combination.getAgitation_parameters() != null) {
			values.put(AGITATION_PARAMETER_INITIAL, combination.getAgitation_parameters().getInitial());
			values.put(AGITATION_PARAMETER_NUMBER, combination.getAgitation_parameters().getNumber());
			values.put(AGITATION_PARAMETER_DURATION, combination.getAgitation_parameters().getDuration());
			values.put(AGITATION_PARAMETER_REPEAT, combination.getAgitation_parameters().getRepeat());
		}

		values.put(TEMPERATURE, combination.getTemperature());
		values.put(TIME, combination.getTime());
		values.put(DILUTION, combination.getDilution());
		values.put(NOTES, combination.getNotes());
		values.put(RATE, combination.getRate());
		values.put(CREATOR_USER_ID, combination.getCreator_user_id());
		if (combination.getUser() != null) {
			values.put(CREATOR_USER_NAME, combination.getUser().getUsername());
		}
		values.put(FAVORITES_COUNT, combination.getFavorites_count());
		values.put(VIEWS_COUNT, combination.getViews_count());
		values.put(USED_COUNT, combination.getUsed_count());
		values.put(SHARE_LINK, combination.getShare_link());
		// Stores the date as epoch milliseconds, which loadFavorites turns back with new
		// Date(long). A Combination with no creation date throws a NullPointerException here,
		// which the callers' SQLException handlers do not catch.
		values.put(CREATION_DATE, combination.getCreation_data().getTime());
		return values;
	}

	public synchronized void removeFavorite(int combination_id) {
		SQLiteDatabase db = getWritableDatabase();

		try {
			// The id is bound as a string argument. An id that is not in the table deletes nothing
			// and raises no error.
			db.delete(FAVORITE_COMBINATIONS_TABLE, COMBINATION_ID + "=?", new String[] { String.valueOf(combination_id) });
		} catch (SQLException e) {
			Log.e(getClass().getSimpleName(), e.getMessage(), e);
		} finally {
			db.close();
		}
	}
}
