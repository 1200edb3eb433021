/*
 * Turns app actions such as login, saving a combination or loading comments into HTTP requests to
 * the app's server and to a film-development service, and hands each result to a
 * JsonResponseHandler. Each public call builds a map of short parameter keys and passes it to
 * execPost or execGet. Those check connectivity, start the handler's progress, add an
 * Accept-Language header, wrap everything in a GsonRequest with the handler's response type and
 * listeners, set a retry policy and add it to one shared Volley queue. Server addresses live in
 * static fields filled when getInstance builds the first instance, so that call should come before
 * the static URL helpers are used. Results arrive later through the handler's listeners, not as
 * return values.
 */
package it.ralrovio.android.comunication;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import it.ralrovio.android.R;
import it.ralrovio.android.beans.AgitationParameters;
import it.ralrovio.android.beans.Combination;
import it.ralrovio.android.beans.User;
import it.ralrovio.android.comunication.response.GenericJSONResponse;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import ua.com.crosp.solutions.library.prettytoast.PrettyToast;

public class DataLoader {

    /**
     * The only instance, created lazily by getInstance and kept for the life of the process.
     */
    private static DataLoader singleton;
    /**
     * Per-attempt timeout in milliseconds, used by every request except loadFavoritesCombinations,
     * which passes its own.
     */
    private static int DEFAULT_TIMEOUT_MS = 20000;


    /**
     * Application context taken in the constructor, used for connectivity checks and package
     * lookups.
     */
    private Context context;
    /**
     * Status code meaning no network; showDefaultErrorMessage(Context, int, Throwable) maps it to
     * the network-not-available text.
     */
    public static final int STATUS_CODE_CONNECTION_NOT_AVAILABLE = -100;
    /**
     * Base of every app-server address, read once from manifest meta-data and otherwise set to a
     * built-in default; null until the first instance is constructed.
     */
    private static String BASE_ADDRESS = null;
    /**
     * Base for the recipe endpoint; it may stay null, in which case FILMDEV_BASE_ADDRESS supplies
     * a default.
     */
    private static String FILMDEV_ADDRESS = null;
    /**
     * Single Volley queue for all requests; it runs them off the main thread and delivers listener
     * callbacks on the main thread.
     */
    private RequestQueue requestQueue;


    /**
     * The server's success code. RalrovioResponseHandler treats any other code as an application
     * error.
     */
    public static final int RETURN_CODE_OK         =    1000;


    /**
     * Synchronized so two threads cannot build two instances. The first non-null context creates
     * the instance and later contexts are ignored; with no instance yet and a null context it
     * returns null, so a context must be passed at least once.
     */
    public static synchronized DataLoader getInstance(Context context){
        if( singleton==null && context!=null){
            singleton = new DataLoader(context);
        }
        return singleton;
    }

    /**
     * Runs only from getInstance, so the address lookup below normally happens once per process.
     */
    private DataLoader(Context context){


        // The null test makes the meta-data lookup a one-time step, because static fields outlive
        // any instance.
        if( BASE_ADDRESS == null) {
            try {
                // the server address can be overridden in the manifest meta-data
                ApplicationInfo ai= context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                // The GET_META_DATA flag above is what fills metaData; if the manifest declares no
                // meta-data at all the bundle is null, the next line throws, and the catch logs
                // it.
                Bundle bundle = ai.metaData;
                // A missing key leaves server null and BASE_ADDRESS unset for the finally block; a
                // value that is not a String throws ClassCastException, which is also caught
                // below.
                String server = (String) bundle.get("SERVER_BASE_URL");
                if( server != null){
                    BASE_ADDRESS = server;
                }
                // Read whether or not SERVER_BASE_URL was present; a null here is resolved later
                // by FILMDEV_BASE_ADDRESS.
                FILMDEV_ADDRESS = (String) bundle.get("FILMDEV_BASE_URL");
            }catch (Exception e){
                // Failures are only logged, so construction always completes and requests still go
                // to the default server.
                Log.e(this.getClass().getSimpleName(), e.getMessage(), e);
            }finally {
                // The finally block runs on success and failure alike, so BASE_ADDRESS is non-null
                // once the first construction finishes.
                if( BASE_ADDRESS==null){
                    BASE_ADDRESS = "https://www.darkroom-app.example";
                }
            }
        }

        // Keeping the application context instead of the caller's means the long-lived singleton
        // does not keep an Activity alive after it is destroyed.
        this.context = context.getApplicationContext();
        // Volley.newRequestQueue creates and starts the queue, so requests added later are
        // dispatched without a further start call.
        requestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    /**
     * Static so any screen can report a failed GenericJSONResponse without an instance; the text
     * is shown as an error toast through PrettyToast.
     */
    public static void showDefaultErrorMessage(Context context, GenericJSONResponse response) {

        // A null response or a null or empty server message falls back to the generic error text.
        String message = context.getString(R.string.generic_error);

        if( response != null && response.getResponseMessage()!=null && !response.getResponseMessage().equals(""))
            message = response.getResponseMessage();

        PrettyToast.showError(context, message);
    }



    /**
     * Chooses between two fixed texts by status code: -100 gives the network-not-available text,
     * and any other code, for example 500 or 404, gives the generic communication-error text.
     */
    public static void showDefaultErrorMessage(Context context, int statusCode, Throwable throwable) {
        if (statusCode == DataLoader.STATUS_CODE_CONNECTION_NOT_AVAILABLE) {
            PrettyToast.showError(context, context.getString(R.string.network_not_available));
        } else {
            PrettyToast.showError(context, context.getString(R.string.generic_comunication_error));
        }
    }


    /**
     * The file name is appended as given after img=, so the caller must pass a value that is
     * already valid inside a query string.
     */
    public static String getProfileThumbUrl(String filename){
        return BASE_ADDRESS + "/images/profilethumb?img="+filename;
    }

    /**
     * Built from BASE_ADDRESS like the endpoints below; loadPrivacyPolicy posts to this same
     * address.
     */
    public static String getPrivacyPolicyURL(){
        return BASE_ADDRESS + "/jsonusers/privacypolicy";
    }

    /**
     * A network that is still connecting counts as available, so a request can be queued while the
     * link comes up; with no active network getActiveNetworkInfo returns null and the result is
     * false.
     */
    public static boolean isNetworkAvailable(Context c){
        ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null &&
                activeNetwork.isConnectedOrConnecting();
    }


    /**
     * Overload for calls that need a custom timeout but no file parts.
     */
    private void execPost(String address, Map<String, String> params, JsonResponseHandler responseHandler, int timeout){
        execPost(address, params, null, responseHandler, timeout);
    }

    /**
     * this does the post
     * @param address
     * @param params
     * @param responseHandler
     */
    private void execPost(String address, Map<String, String> params, JsonResponseHandler responseHandler){
        // Most endpoints come through here, with no file parts and the 20000 ms default.
        execPost(address, params, null, responseHandler, DEFAULT_TIMEOUT_MS);
    }


    /**
     * this does the post
     * @param address
     * @param params
     * @param dataParts
     * @param responseHandler
     */
    private void execPost(String address, Map<String, String> params, Map<String, GsonRequest.DataPart> dataParts, JsonResponseHandler responseHandler){
        // Used by saveProfileImage to add file data at the default timeout.
        execPost(address, params, dataParts, responseHandler, DEFAULT_TIMEOUT_MS);
    }

    /**
     * Core send path shared by the POST overloads. When the network check fails it reports through
     * onHttpError without calling onStart, so the progress handler sees neither start nor finish;
     * otherwise onStart runs before queueing and the handler's listeners call onFinish later.
     */
    private void execPost(String address, Map<String, String> params, Map<String, GsonRequest.DataPart> dataParts, JsonResponseHandler responseHandler, int timeout){

        if( isNetworkAvailable(context)) {
            // Starting progress here, before the request is queued, keeps onStart ahead of any
            // listener that calls onFinish.
            if (responseHandler != null && responseHandler.getProgressHandler() != null)
                responseHandler.getProgressHandler().onStart();


            Map<String, String> headers = new HashMap<String, String>();
            // Joins language and country with an underscore: an Italian device set to Italy gives
            // "it_IT", and a locale with no country gives "it_".
            headers.put("Accept-Language", Locale.getDefault().getLanguage()+"_" +Locale.getDefault().getCountry());

            // The handler's type tells GsonRequest which class to parse the JSON body into; the
            // listeners come from the handler, so a RalrovioResponseHandler can check the server's
            // return code before onSuccess.
            GsonRequest req =new GsonRequest(address, responseHandler.getType(),
                    headers, params, dataParts,
                    responseHandler.createResponseListener(), responseHandler.createErrorListener());

            // Volley's defaults of one retry and backoff multiplier 1 apply: with the 20000 ms
            // default the first attempt may wait 20 s and the retry 40 s, and with 3000 ms the
            // waits are 3 s and 6 s.
            RetryPolicy rp = new DefaultRetryPolicy(timeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
            req.setRetryPolicy(rp);

            // add returns at once; the request runs in the background and its result reaches the
            // listeners set above.
            requestQueue.add(req);


        }else{
            if (responseHandler != null) {
                // The error is built here, so the handler takes the same onHttpError path as for a
                // real HTTP failure; the default handler logs it and shows its message in a toast.
                responseHandler.onHttpError(new VolleyError(new Exception("Network not available")));
            }
        }
    }



    /**
     * this does the get
     * @param address
     * @param params
     * @param responseHandler
     */
    private void execGet(String address, Map<String, String> params, JsonResponseHandler responseHandler){
        // Same flow as execPost, but with an explicit GET method, no file parts and always the
        // default timeout.
        if( isNetworkAvailable(context)) {
            if (responseHandler != null && responseHandler.getProgressHandler() != null)
                responseHandler.getProgressHandler().onStart();

            Map<String, String> headers = new HashMap<String, String>();
            headers.put("Accept-Language", Locale.getDefault().getLanguage()+"_"+Locale.getDefault().getCountry());

            // The parameters map is handed to GsonRequest as for a POST; the only caller,
            // loadFilmDevReceipe, passes null.
            GsonRequest req =new GsonRequest(address, Request.Method.GET, responseHandler.getType(),
                    headers, params,null,
                    responseHandler.createResponseListener(), responseHandler.createErrorListener());

            RetryPolicy rp = new DefaultRetryPolicy(DEFAULT_TIMEOUT_MS, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
            req.setRetryPolicy(rp);

            requestQueue.add(req);

        }else{
            if (responseHandler != null) {
                responseHandler.onHttpError(new VolleyError(new Exception("Network not available")));
            }
        }
    }


    /**
     * Uses the film-development base address rather than the app server and puts the recipe id in
     * the path; a null id is written as "null".
     */
    public void loadFilmDevReceipe(Integer filmDevRecipeId, JsonResponseHandler responseHandler){

        String ADDRESS = FILMDEV_BASE_ADDRESS()+"/api/recipe/"+filmDevRecipeId;
        execGet(ADDRESS,null, responseHandler);
    }

    public void loadCombinations(Integer user_id,
                                 String account_cypher,
                                 Integer search_combination_user_id,
                                 JsonResponseHandler responseHandler){
        
        // Keys are the server's short names: u carries user_id, c carries account_cypher and cu
        // carries search_combination_user_id.
        String ADDRESS = BASE_ADDRESS+"/jsoncombinations/list";
        Map<String, String> params = new HashMap<String, String>();

        // Credentials are sent only as a pair, so the request carries neither when either one is
        // null.
        if( user_id != null && account_cypher != null) {
            params.put("u", String.valueOf(user_id));
            params.put("c", account_cypher);
        }

        // Optional filter; a null value leaves cu out.
        if( search_combination_user_id != null) {
            params.put("cu", String.valueOf(search_combination_user_id));
        }

        execPost(ADDRESS,params, responseHandler);
    }

    public void loadFavoritesCombinations(Integer user_id, String account_cypher, JsonResponseHandler responseHandler){

        String ADDRESS = BASE_ADDRESS+"/jsoncombinations/listfavorites";
        Map<String, String> params = new HashMap<String, String>();

        if( user_id != null && account_cypher != null) {
            params.put("u", String.valueOf(user_id));
            params.put("c", account_cypher);
        }

        // Passes a 3000 ms timeout instead of the 20000 ms default, so this call gives up much
        // sooner on a slow server.
        execPost(ADDRESS,params, responseHandler, 3000);
    }

    public void loadRecentCombinations(int limit, int offset, JsonResponseHandler responseHandler){

        String ADDRESS = BASE_ADDRESS+"/jsoncombinations/listrecents";
        Map<String, String> params = new HashMap<String, String>();

        // Both paging values are always sent, converted to decimal text, for example "20" and
        // "40".
        params.put("l", String.valueOf(limit));
        params.put("o", String.valueOf(offset));

        execPost(ADDRESS,params, responseHandler);
    }


    /**
     * All four values are sent unconditionally; a null user id goes as the text "null", since
     * String.valueOf of a null Integer returns "null".
     */
    public void changePassword(Integer user_id, String session_cypher, String old_password, String new_password, JsonResponseHandler responseHandler){
        String ADDRESS = BASE_ADDRESS+"/jsonusers/changepassword";
        Map<String, String> params = new HashMap<String, String>();
        params.put("u", String.valueOf(user_id));
        params.put("c", session_cypher);
        params.put("o", old_password);
        params.put("n", new_password);
        execPost(ADDRESS,params, responseHandler);
    }

    public void requestNewFilm(String email, String film_name, JsonResponseHandler responseHandler){

        String ADDRESS = BASE_ADDRESS+"/jsonfilms/requestnew";
        Map<String, String> params = new HashMap<String, String>();
        // The email is optional and left out when null, while the film name is always put.
        if( email != null)
            params.put("e", email);
        params.put("fn", film_name);

        execPost(ADDRESS,params, responseHandler);
    }

    public void requestNewDeveloper(String email, String developer_name, JsonResponseHandler responseHandler){

        String ADDRESS = BASE_ADDRESS+"/jsondevelopers/requestnew";
        Map<String, String> params = new HashMap<String, String>();
        // Same rule as requestNewFilm: e only when an email is given, dn always.
        if( email != null)
            params.put("e", email);
        params.put("dn", developer_name);

        execPost(ADDRESS,params, responseHandler);
    }


    public void login( String username, String password, JsonResponseHandler resultHandler){

        String ADDRESS = BASE_ADDRESS+"/jsonusers/login";
        Map<String, String> loginParams = new HashMap<String, String>();
        loginParams.put("email", username);
        loginParams.put("password", password);
        // dt, cos and cv describe the client: a fixed "android" device type, the Android release
        // string such as "13", and the app's versionName.
        loginParams.put("dt", "android");
        loginParams.put("cos", Build.VERSION.RELEASE);
        try {
            // If the package cannot be found, cv is left out and the login is still sent; a null
            // versionName would go as the text "null".
            loginParams.put("cv", String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName));
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(DataLoader.class.getName(), e.getMessage(), e);
        }

        execPost(ADDRESS,loginParams,resultHandler);
    }

    public void register( String username, String email, String password, JsonResponseHandler resultHandler){

        String ADDRESS = BASE_ADDRESS+"/jsonusers/register";
        Map<String, String> registerParams = new HashMap<String, String>();
        registerParams.put("username", username);
        registerParams.put("email", email);
        registerParams.put("password", password);
        registerParams.put("dt", "android");
        registerParams.put("cos", Build.VERSION.RELEASE);
        try {
            // Same client fields as login, with the same fallback when the version lookup fails.
            registerParams.put("cv", String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName));
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(DataLoader.class.getName(), e.getMessage(), e);
        }

        execPost(ADDRESS,registerParams,resultHandler);
    }

    public void forgotPassword( String email, JsonResponseHandler resultHandler){

        String ADDRESS = BASE_ADDRESS+"/jsonusers/forgotpassword";
        Map<String, String> params = new HashMap<String, String>();
        // Only the email is sent; no session values are needed.
        params.put("email", email);

        execPost(ADDRESS, params, resultHandler);
    }


    public void verifySession( Integer user_id, String session_cypher, JsonResponseHandler resultHandler){

        String ADDRESS = BASE_ADDRESS+"/jsonusers/verify";
        Map<String, String> verifyParams = new HashMap<String, String>();
        verifyParams.put("u", String.valueOf(user_id));
        verifyParams.put("c", session_cypher);
        // Sends the same client description as login along with the session pair, so each check
        // reports the current OS release and app version.
        verifyParams.put("dt", "android");
        verifyParams.put("cos", Build.VERSION.RELEASE);
        try {
            verifyParams.put("cv", String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName));
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(DataLoader.class.getName(), e.getMessage(), e);
        }

        execPost(ADDRESS, verifyParams, resultHandler);
    }

    public void logout( Integer user_id, String session_cypher, JsonResponseHandler resultHandler){

        String ADDRESS = BASE_ADDRESS+"/jsonusers/logout";
        Map<String, String> params = new HashMap<String, String>();
        // No null checks here: a null user id is sent as the text "null".
        params.put("u", String.valueOf(user_id));
        params.put("c", session_cypher);

        execPost(ADDRESS, params, resultHandler);
    }


    /**
     * Requires combination, its film and its developer to be non-null, since their getters are
     * called without checks; the nullable parts are handled below.
     */
    public void saveCombination(Integer user_id, String session_cypher, Combination combination, JsonResponseHandler responseHandler){


        String ADDRESS = BASE_ADDRESS+"/jsoncombinations/save";

        Map<String, String> params = new HashMap<String, String>();
        params.put("u", String.valueOf(user_id));
        params.put("c", session_cypher);

        // ci is added only when the combination already has an id, so a combination with a null id
        // is sent without it.
        if( combination.getCombination_id() != null)
            params.put("ci", String.valueOf(combination.getCombination_id()));

        params.put("fi", String.valueOf(combination.getFilm().getFilm_id()));
        params.put("ff", combination.getFilm_size());
        // Numeric fields go as decimal text through String.valueOf; text fields such as film size,
        // dilution and notes are put in unchanged.
        params.put("fei", String.valueOf(combination.getSensibility()));

        params.put("di", String.valueOf(combination.getDeveloper().getDeveloper_id()));
        params.put("dil", combination.getDilution());

        params.put("t", String.valueOf(combination.getTemperature()));

        params.put("a", combination.getAgitation_type());

        params.put("time", String.valueOf(combination.getTime()));

        params.put("n", combination.getNotes());

        params.put("p", String.valueOf(combination.getVisible()));


        // The four agitation values travel as a group: ar, ai, an and ad are all sent or none of
        // them is.
        if( combination.getAgitation_parameters()!=null){
            AgitationParameters ag = combination.getAgitation_parameters();
            params.put("ar", String.valueOf(ag.getRepeat()));
            params.put("ai", String.valueOf(ag.getInitial()));
            params.put("an", String.valueOf(ag.getNumber()));
            params.put("ad", String.valueOf(ag.getDuration()));
        }

        // zsi is left out when null, unlike notes and dilution, which are always put.
        if( combination.getZone_system_indication() != null){
            params.put("zsi", combination.getZone_system_indication());
        }

        execPost(ADDRESS, params, responseHandler);
    }


    /**
     * The id is a primitive int, so ci is always a number here, unlike the nullable Integer ids
     * elsewhere.
     */
    public void deleteCombination( Integer user_id, String session_cypher, int combination_id, JsonResponseHandler responseHandler){
        String ADDRESS = BASE_ADDRESS+"/jsoncombinations/delete";

        Map<String, String> params = new HashMap<String, String>();
        params.put("u", String.valueOf(user_id));
        params.put("c", session_cypher);
        params.put("ci", String.valueOf(combination_id));

        execPost(ADDRESS, params, responseHandler);
    }


    public void deleteCombinationComment( Integer user_id, String session_cypher, int combination_id, JsonResponseHandler responseHandler){
        // Sends the same three keys as deleteCombination; only the endpoint differs.
        String ADDRESS = BASE_ADDRESS+"/jsoncombinations/deleteratereview";

        Map<String, String> params = new HashMap<String, String>();
        params.put("u", String.valueOf(user_id));
        params.put("c", session_cypher);
        params.put("ci", String.valueOf(combination_id));

        execPost(ADDRESS, params, responseHandler);
    }


    public void insertCombinationRateReview(Integer user_id, String session_cypher, Integer combination_id,
                                            String review_text, Float review_rate, JsonResponseHandler responseHandler){


        String ADDRESS = BASE_ADDRESS+"/jsoncombinations/ratereview";

        Map<String, String> params = new HashMap<String, String>();
        params.put("u", String.valueOf(user_id));
        params.put("c", session_cypher);
        params.put("ci", String.valueOf(combination_id));
        params.put("t", review_text);
        // The rate is a Float sent as its String.valueOf text, so 4.5 goes as "4.5" and a null
        // rate as "null".
        params.put("r", String.valueOf(review_rate));

        execPost(ADDRESS, params, responseHandler);
    }


    /**
     * Each of the three values is added only when non-null, so a call without a user sends just
     * ci, and a call with all three null sends an empty map.
     */
    public void incrementCombinationViewsCounter( Integer user_id,
                                                  String session_cypher,
                                                  Integer combination_id,
                                                  JsonResponseHandler responseHandler
    ){
        String ADDRESS = BASE_ADDRESS+"/jsoncombinations/incrementviewscounter";

        Map<String, String> params = new HashMap<String, String>();
        if(user_id != null)
            params.put("u", String.valueOf(user_id));

        if(session_cypher != null)
            params.put("c", session_cypher);

        if(combination_id != null)
            params.put("ci", String.valueOf(combination_id));

        execPost(ADDRESS, params, responseHandler);
    }


    /**
     * Unlike the counters, every value is put even when null, so a null id goes as "null".
     */
    public void setUnsetFavorite( Integer user_id, String session_cypher, Integer combination_id, JsonResponseHandler responseHandler){
        String ADDRESS = BASE_ADDRESS+"/jsoncombinations/setunsetfavorite";

        Map<String, String> params = new HashMap<String, String>();
        params.put("u", String.valueOf(user_id));
        params.put("c", session_cypher);
        params.put("ci", String.valueOf(combination_id));

        execPost(ADDRESS, params, responseHandler);
    }


    /**
     * Same optional-key rule as incrementCombinationViewsCounter, posted to the used-counter
     * endpoint.
     */
    public void incrementCombinationUsedCounter( Integer user_id,
                                                  String session_cypher,
                                                  Integer combination_id,
                                                  JsonResponseHandler responseHandler
    ){
        String ADDRESS = BASE_ADDRESS+"/jsoncombinations/incrementusedcounter";

        Map<String, String> params = new HashMap<String, String>();
        if(user_id != null)
            params.put("u", String.valueOf(user_id));

        if(session_cypher != null)
            params.put("c", session_cypher);

        if(combination_id != null)
            params.put("ci", String.valueOf(combination_id));

        execPost(ADDRESS, params, responseHandler);
    }


    /**
     *
     * @param user_id
     * @param session_cypher
     * @param combinationId combination to load
     * @param commentsStartIndex index of the first comment to load
     * @param commentsCount number of comments to load
     * @param responseHandler
     */
    public void loadCombination(Integer user_id,
                                String session_cypher,
                                Integer combinationId,
                                Integer commentsStartIndex,
                                Integer commentsCount,
                                JsonResponseHandler responseHandler
    ){

        String ADDRESS = BASE_ADDRESS+"/jsoncombinations/fulldetail";
        Map<String, String> params = new HashMap<String, String>();

        // Credentials are optional and are sent only as a pair. The combination id and the comments
        // page are always sent, and a null one goes as the text "null".
        if(user_id != null && session_cypher != null){
            params.put("u", String.valueOf(user_id));
            params.put("c", session_cypher);
        }

        params.put("ci", String.valueOf(combinationId));
        // Asking for comments from index 0, ten at a time, sends si "0" and co "10".
        params.put("si", String.valueOf(commentsStartIndex));
        params.put("co", String.valueOf(commentsCount));

        execPost(ADDRESS,params, responseHandler);
    }


    /**
     * The page arguments come first here, unlike loadCombination where they follow the ids; userId
     * goes under cu rather than u, and no session value is sent.
     */
    public void loadCombinationComments( Integer commentsStartIndex, Integer commentsCount, Integer userId, Integer combinationId, JsonResponseHandler responseHandler){

        String ADDRESS = BASE_ADDRESS+"/jsoncombinations/listcomments";
        Map<String, String> params = new HashMap<String, String>();

        // The user and the combination are optional. The comments page is always sent.
        if( userId != null)
            params.put("cu", String.valueOf(userId));

        if( combinationId != null)
            params.put("ci", String.valueOf(combinationId));

        params.put("si", String.valueOf(commentsStartIndex));
        params.put("co", String.valueOf(commentsCount));

        execPost(ADDRESS,params, responseHandler);
    }


    /**
     * loads developer list
     * @param responseHandler
     */
    public void loadDevelopers(JsonResponseHandler responseHandler){
        // Sends no parameters map; the handler's type decides how the list is parsed.
        String ADDRESS = BASE_ADDRESS+"/jsondevelopers/list";

        execPost(ADDRESS,null, responseHandler);
    }

    /**
     * loads film list
     * @param responseHandler
     */
    public void loadFilms(JsonResponseHandler responseHandler){
        String ADDRESS = BASE_ADDRESS+"/jsonfilms/list";

        execPost(ADDRESS,null, responseHandler);
    }


    /**
     * Only the user id is sent, so no session pair is needed for this call.
     */
    public void loadPublicUserData(Integer user_id, JsonResponseHandler responseHandler){
        
        String ADDRESS = BASE_ADDRESS+"/jsonusers/loadpublic";
        Map<String, String> params = new HashMap<String, String>();
        params.put("u", String.valueOf(user_id));

        execPost(ADDRESS,params, responseHandler);
    }

    /**
     * Needs the session pair, unlike loadPublicUserData.
     */
    public void loadPrivateUserData(Integer user_id, String session_cypher, JsonResponseHandler responseHandler){

        String ADDRESS = BASE_ADDRESS+"/jsonusers/loadprivate";
        Map<String, String> params = new HashMap<String, String>();
        params.put("u", String.valueOf(user_id));
        params.put("c", session_cypher);

        execPost(ADDRESS,params, responseHandler);
    }

    public void saveUserData(Integer user_id,
                               String session_cypher,
                               User user,
                               JsonResponseHandler responseHandler){
        String ADDRESS = BASE_ADDRESS+"/jsonusers/save";

        Map<String, String> params = new HashMap<String, String>();
        // Username, email, both show flags and website are always put; name and surname are left
        // out when null.
        params.put("u", String.valueOf(user_id));
        params.put("c", session_cypher);
        params.put("un", user.getUsername());
        params.put("e", user.getEmail());
        params.put("se", String.valueOf(user.getShow_email()));
        if(user.getName()!=null)
            params.put("n", user.getName());
        if(user.getSurname()!=null)
            params.put("s", user.getSurname());
        params.put("sn", String.valueOf(user.getShow_real_name()));
        params.put("ws", user.getWebsite());


        execPost(ADDRESS, params, responseHandler);
    }

    public void saveProfileImage(Integer user_id,
                                 String session_cypher,
                                 Bitmap new_bitmap,
                                 JsonResponseHandler responseHandler
                                 ){

        // The profile image goes as a file part next to the session pair.
        String ADDRESS = BASE_ADDRESS+"/images/uploadprofile";

        Map<String, String> params = new HashMap<String, String>();
        params.put("u", String.valueOf(user_id));
        params.put("c", session_cypher);

        Map<String, GsonRequest.DataPart> dataparts = new HashMap<String, GsonRequest.DataPart>();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        BufferedOutputStream bo = new BufferedOutputStream(bos);
        // Compresses to JPEG at quality 90 out of 100, writing through the buffered stream into
        // the byte array.
        new_bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bo);
        try {
            // Without this flush, bytes still held in the BufferedOutputStream's buffer would be
            // missing from toByteArray and the JPEG would be cut short; a failure is only logged
            // and the upload goes ahead with what was written.
            bo.flush();
        } catch (IOException e) {
            Log.e(DataLoader.class.getName(), e.getMessage(), e);
        }
        // The map key and the part's file name are both "image.jpeg".
        dataparts.put( "image.jpeg", new GsonRequest.DataPart("image.jpeg", bos.toByteArray()));

        execPost(ADDRESS, params, dataparts, responseHandler);
    }


    public void loadPrivacyPolicy(JsonResponseHandler responseHandler){
        // Posts with no parameters to the same address that getPrivacyPolicyURL returns.
        execPost(DataLoader.getPrivacyPolicyURL(),null, responseHandler);
    }


    /**
     * Read, like SERVER_BASE_URL, from the manifest meta-data FILMDEV_BASE_URL when the first
     * DataLoader is built; "https://filmdev.org" when that is absent.
     */
    public static String FILMDEV_BASE_ADDRESS() {
        return FILMDEV_ADDRESS != null ? FILMDEV_ADDRESS : "https://filmdev.org";
    }
}
