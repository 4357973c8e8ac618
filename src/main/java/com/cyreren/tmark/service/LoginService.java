/*
 * Wraps the account and member endpoints in HttpTask requests and reports each outcome to
 * observers. Each public method builds a request body map, reads an Authorization header from the
 * app's shared preferences and runs a task whose onPostExecute judges success from the response
 * code alone. Guest-token calls are the three logins, register and resetPassword; the other calls
 * use the member's stored access token and member id. The login flows parse the returned token,
 * write the session into preferences, commit, and only then notify their observable. Every
 * operation has its own observable, while the login flows and getProfile share the login_result
 * flag.
 */
package com.cyreren.tmark.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.cyreren.tmark.LoginActivity;
import com.cyreren.tmark.R;
import com.cyreren.tmark.TMarkApplication;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class LoginService {
    /**
     * Both ctfLogin and login report here, so an observer added through getLoginObservable hears
     * card and email logins alike.
     */
    private LoginObservable loginObservable = new LoginObservable();
    /**
     * Kept apart from loginObservable so that SNS login results reach only the observers
     * registered for them.
     */
    private snsLoginObservable snsLoginObservable = new snsLoginObservable();
    /**
     * An HttpObservable rather than a LoginObservable, because register passes the response body
     * to observers along with the success flag.
     */
    private HttpObservable registerObservable = new HttpObservable();
    private LoginObservable resetPasswordObservable = new LoginObservable();
    private LoginObservable validationObservable = new LoginObservable();
    private LoginObservable resendObservable = new LoginObservable();
    private LoginObservable changePasswordObservable = new LoginObservable();
    /**
     * Receives the parsed profile map on success, or the raw response body with false on failure.
     */
    private HttpObservable getProfileObservable = new HttpObservable();
    private LoginObservable editProfileObservable = new LoginObservable();
    /**
     * Shared by every task this class starts. Each login's onPreExecute resets it to false, and it
     * becomes true only after the session has been committed. Because one field serves every task,
     * two requests running at once can overwrite each other's value before it is read.
     */
    private boolean login_result = false;
    /**
     * Overwritten with the access token of each successful login response before that token is
     * written to preferences; a parse failure after this point still leaves the new value here.
     */
    private String access_token = null;

    public LoginObservable getLoginObservable() {
        return loginObservable;
    }

    public snsLoginObservable getSnsLoginObservable() {
        return snsLoginObservable;
    }

    public void addRegisterObserver(HttpObservable.HttpObserver observer) {
        registerObservable.addObserver(observer);
    }

    public void addResetPasswordObserver(LoginObserver observer) {
        resetPasswordObservable.addObserver(observer);
    }

    public void addValidationObserver(LoginObserver observer) {
        validationObservable.addObserver(observer);
    }

    public void addResendObserver(LoginObserver observer) {
        resendObservable.addObserver(observer);
    }

    public void addChangePasswordObserver(LoginObserver observer) {
        changePasswordObservable.addObserver(observer);
    }

    public void addGetMemberInfoObservable(HttpObservable.HttpObserver observer) {
        getProfileObservable.addObserver(observer);
    }

    public void addEditProfileObserver(LoginObserver observer) {
        editProfileObservable.addObserver(observer);
    }

    /**
     * Card-number login against the ctfvip endpoint, authorised with the guest token. Success
     * stores the session and reports true on loginObservable.
     */
    public void ctfLogin(final String card_no, final String password) {
        Map<String, String> json = new HashMap<>();
        json.put("card_no", card_no);
        json.put("password", password);
        HttpTask task = new HttpTask(json) {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // ctfLogin has no else branch for a failed response code, so this reset is what
                // makes observers receive false in that case.
                login_result = false;
            }

            @Override
            protected void onPostExecute(Map resultmap) {
                super.onPostExecute(resultmap);
                String result = (String) resultmap.get("result");
                Integer responseCode = (Integer) resultmap.get("responseCode");
                // Only a success code leads to parsing the body. Any other code skips storage
                // entirely, so preferences keep the previous session.
                if (HttpTask.isSuccess(responseCode)) {
                    try {
                        // A missing key or wrong type in the body throws JSONException before
                        // commit, so a partial response stores nothing and reports false.
                        JSONObject json = (JSONObject) new JSONTokener(result).nextValue();
                        String member_id = json.getString("member_id");
                        JSONObject tokenobj = json.getJSONObject("token");
                        access_token = tokenobj.getString("access_token");
                        Long expires_in = tokenobj.getLong("expires_in");
                        String refresh_token = tokenobj.getString("refresh_token");
                        String token_type = tokenobj.getString("token_type");
                        Context context = TMarkApplication.getContext();
                        SharedPreferences sharedPref = context.getSharedPreferences(
                                context.getString(R.string.preference_name), Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPref.edit();
                        // a different member is logging in: drop the previous session
                        if (!sharedPref.getString("member_id", "DEFAULT").equals(member_id)) {
                            TMarkApplication.logout();
                        }
                        editor.putString(context.getString(R.string.key_member_id), member_id);
                        editor.putString(context.getString(R.string.key_access_token), access_token);
                        // The expiry is stored as an absolute time in milliseconds: now plus
                        // expires_in seconds times 1000. For example, an expires_in of 3600 at
                        // time T gives T + 3,600,000.
                        editor.putLong(context.getString(R.string.key_access_token_expire_time),
                                Calendar.getInstance().getTimeInMillis() + expires_in * 1000);
                        editor.putString(context.getString(R.string.key_refresh_token), refresh_token);
                        editor.putString(context.getString(R.string.key_access_token_type), token_type);
                        // Reads the checkbox statically from LoginActivity. When it is unchecked,
                        // no credentials are written, but values saved by an earlier checked login
                        // are not removed.
                        if (LoginActivity.cbAutoLoginFlag.isChecked()) {
                            editor.putString(context.getString(R.string.key_ctf_card), card_no);
                            editor.putString(context.getString(R.string.key_ctf_password), password);
                        }
                        // Records which flow produced the session. Card logins write "ctfLogin",
                        // email logins write "nativeLogin" and SNS logins write the sns_type.
                        editor.putString(context.getString(R.string.key_login_type), "ctfLogin");
                        // commit writes synchronously, so the new session is already stored when
                        // setResult notifies observers on the next line.
                        editor.commit();
                        login_result = true;
                    } catch (JSONException e) {
                        login_result = false;
                        Log.e("PSP", e.getMessage(), e);
                    }
                }
                // Reached on every path, so observers always get exactly one true or false per
                // ctfLogin call.
                loginObservable.setResult(login_result);
            }
        };
        Context context = TMarkApplication.getContext();
        SharedPreferences sharedPref = context.getSharedPreferences(
                context.getString(R.string.preference_name), Context.MODE_PRIVATE);
        // The header is the token type, a space and the token. A type "Bearer" with token "abc"
        // gives "Bearer abc". If neither value has been stored, it is a single space.
        String authHeader = sharedPref.getString(context.getString(R.string.key_guest_token_type), "")
                + " " + sharedPref.getString(context.getString(R.string.key_guest_token), "");
        task.execute(TMarkApplication.getAPI_HOST() + "/accounts/login/ctfvip", "POST", authHeader);
    }

    /**
     * Login through a social provider's id and access token. sns_type picks the endpoint and is
     * also saved as the login type, and the result goes to snsLoginObservable, not
     * loginObservable.
     */
    public void snsLogin(String sns_id, String sns_access_token, final String sns_type) {
        Map<String, String> json = new HashMap<>();
        json.put("sns_id", sns_id);
        json.put("sns_access_token", sns_access_token);
        HttpTask task = new HttpTask(json) {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Starts the shared flag at false, as the other logins do, so that a non-success
                // response is reported as false.
                login_result = false;
            }

            @Override
            protected void onPostExecute(Map resultmap) {
                super.onPostExecute(resultmap);
                String result = (String) resultmap.get("result");
                Integer responseCode = (Integer) resultmap.get("responseCode");
                // Follows the same parse, logout-check and store sequence as ctfLogin, except that
                // no credentials are saved here.
                if (HttpTask.isSuccess(responseCode)) {
                    try {
                        JSONObject json = (JSONObject) new JSONTokener(result).nextValue();
                        String member_id = json.getString("member_id");
                        JSONObject tokenobj = json.getJSONObject("token");
                        access_token = tokenobj.getString("access_token");
                        Long expires_in = tokenobj.getLong("expires_in");
                        String refresh_token = tokenobj.getString("refresh_token");
                        String token_type = tokenobj.getString("token_type");
                        Context context = TMarkApplication.getContext();
                        SharedPreferences sharedPref = context.getSharedPreferences(
                                context.getString(R.string.preference_name), Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPref.edit();
                        // a different member is logging in: drop the previous session
                        if (!sharedPref.getString("member_id", "DEFAULT").equals(member_id)) {
                            TMarkApplication.logout();
                        }
                        editor.putString(context.getString(R.string.key_member_id), member_id);
                        editor.putString(context.getString(R.string.key_access_token), access_token);
                        editor.putLong(context.getString(R.string.key_access_token_expire_time),
                                Calendar.getInstance().getTimeInMillis() + expires_in * 1000);
                        editor.putString(context.getString(R.string.key_refresh_token), refresh_token);
                        editor.putString(context.getString(R.string.key_access_token_type), token_type);
                        // The same string that selects the endpoint path is stored as the login
                        // type, e.g. an sns_type of "abc" is posted to /accounts/login/sns/abc and
                        // stored as "abc".
                        editor.putString(context.getString(R.string.key_login_type), sns_type);
                        editor.commit();
                        login_result = true;
                    } catch (JSONException e) {
                        login_result = false;
                        Log.e("PSP", e.getMessage(), e);
                    }
                }else{
                    login_result = false;
                }
                snsLoginObservable.setResult(login_result);
            }
        };
        Context context = TMarkApplication.getContext();
        SharedPreferences sharedPref = context.getSharedPreferences(
                context.getString(R.string.preference_name), Context.MODE_PRIVATE);
        String authHeader = sharedPref.getString(context.getString(R.string.key_guest_token_type), "")
                + " " + sharedPref.getString(context.getString(R.string.key_guest_token), "");
        // sns_type is appended unencoded as the last path segment.
        task.execute(TMarkApplication.getAPI_HOST() + "/accounts/login/sns/" + sns_type, "POST", authHeader);
    }

    /**
     * Email and password login against the native endpoint with the guest token. On success it
     * stores the session plus the verification state, and reports on loginObservable.
     */
    public void login(final String email, final String password) {
        Map<String, String> json = new HashMap<>();
        json.put("email", email);
        json.put("password", password);
        HttpTask task = new HttpTask(json) {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                login_result = false;
            }

            @Override
            protected void onPostExecute(Map resultmap) {
                super.onPostExecute(resultmap);
                String result = (String) resultmap.get("result");
                Integer responseCode = (Integer) resultmap.get("responseCode");

                if (HttpTask.isSuccess(responseCode)) {
                    // Logs the response code on success only.
                    Log.d("login", "response code:" + responseCode);
                    try {
                        JSONObject json = (JSONObject) new JSONTokener(result).nextValue();
                        String member_id = json.getString("member_id");
                        // is_verified is read as a string and stored as one, so a JSON boolean is
                        // saved as its text form.
                        String is_verified = json.getString("is_verified");
                        JSONObject tokenobj = json.getJSONObject("token");
                        access_token = tokenobj.getString("access_token");
                        Long expires_in = tokenobj.getLong("expires_in");
                        String refresh_token = tokenobj.getString("refresh_token");
                        String token_type = tokenobj.getString("token_type");
                        Context context = TMarkApplication.getContext();
                        SharedPreferences sharedPref = context.getSharedPreferences(
                                context.getString(R.string.preference_name), Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPref.edit();
                        // a different member is logging in: drop the previous session
                        if (!sharedPref.getString("member_id", "DEFAULT").equals(member_id)) {
                            TMarkApplication.logout();
                        }
                        editor.putString(context.getString(R.string.key_member_id), member_id);
                        editor.putString(context.getString(R.string.key_is_verified), is_verified);
                        editor.putString(context.getString(R.string.key_access_token), access_token);
                        editor.putLong(context.getString(R.string.key_access_token_expire_time),
                                Calendar.getInstance().getTimeInMillis() + expires_in * 1000);
                        editor.putString(context.getString(R.string.key_refresh_token), refresh_token);
                        editor.putString(context.getString(R.string.key_access_token_type), token_type);
                        // Saves email and password under the same keys that register writes, and
                        // only while the auto-login box is checked.
                        if (LoginActivity.cbAutoLoginFlag.isChecked()) {
                            editor.putString(context.getString(R.string.key_email), email);
                            editor.putString(context.getString(R.string.key_password), password);
                        }
                        editor.putString(context.getString(R.string.key_login_type), "nativeLogin");
                        editor.commit();
                        login_result = true;
                    } catch (JSONException e) {
                        login_result = false;
                        Log.e("PSP", e.getMessage(), e);
                    }
                }else{
                    // Failure result for a non-success response, sent to loginObservable below.
                    login_result = false;
                }
                loginObservable.setResult(login_result);
            }
        };
        Context context = TMarkApplication.getContext();
        SharedPreferences sharedPref = context.getSharedPreferences(
                context.getString(R.string.preference_name), Context.MODE_PRIVATE);
        String authHeader = sharedPref.getString(context.getString(R.string.key_guest_token_type), "")
                + " " + sharedPref.getString(context.getString(R.string.key_guest_token), "");
        task.execute(TMarkApplication.getAPI_HOST() + "/accounts/login/native", "POST", authHeader);
    }

    /**
     * Fetches the stored member's profile with the access token. The header and member id are read
     * when the call is made, not when the response arrives.
     */
    public void getProfile() {
        Context context = TMarkApplication.getContext();
        SharedPreferences sharedPref = context.getSharedPreferences(
                context.getString(R.string.preference_name), Context.MODE_PRIVATE);
        String authHeader = sharedPref.getString(context.getString(R.string.key_access_token_type), "")
                + " " + sharedPref.getString(context.getString(R.string.key_access_token), "");
        // With no stored member id, the URL becomes /members//profile.
        String member_id = sharedPref.getString(context.getString(R.string.key_member_id), "");
        HttpTask task = new HttpTask((Map<String, String>) null) {
            @Override
            protected void onPostExecute(Map resultmap) {
                super.onPostExecute(resultmap);
                String result = (String) resultmap.get("result");
                Integer responseCode = (Integer) resultmap.get("responseCode");
                if (HttpTask.isSuccess(responseCode)) {
                    try {
                        // The TypeToken keeps the generic map type for Gson. Gson maps JSON
                        // numbers in an Object-typed map to Double, so observers see numeric
                        // fields as Double.
                        Map<String, Object> m = new Gson().fromJson(result,
                                new TypeToken<Map<String, Object>>() {
                                }.getType());
                        Log.d("Profile", m.toString());
                        // Also sets the shared login_result flag, which the login flows reuse.
                        login_result = true;
                        getProfileObservable.setResult(login_result, m);
                    } catch (Exception e) {
                        login_result = false;
                        Log.e("PSP", e.getMessage(), e);
                        getProfileObservable.setResult(false, result);
                    }
                } else {
                    // On a non-success code, observers again get the raw response body rather than
                    // a map.
                    getProfileObservable.setResult(false, result);
                }
            }
        };
        task.execute(TMarkApplication.getAPI_HOST() + "/members/" + member_id + "/profile", "GET", authHeader);
    }

    /**
     * Updates the member profile with a PUT. email is always sent, and the other fields only when
     * they are not the empty string.
     */
    public void editProfile(String email, String dob, String gender, String location) {
        Map<String, String> json = new HashMap<>();
        json.put("email", email);
        // Only the empty string is skipped. A null location is not equal to "" and is put into the
        // map as null.
        if (!"".equals(location))
            json.put("location", location);
        if (!"".equals(dob))
            json.put("dob", dob);
        if (!"".equals(gender))
            json.put("gender", gender);
        HttpTask task = new HttpTask(json) {
            @Override
            protected void onPostExecute(Map resultmap) {
                super.onPostExecute(resultmap);
                String result = (String) resultmap.get("result");
                Integer responseCode = (Integer) resultmap.get("responseCode");
                if (HttpTask.isSuccess(responseCode)) {
                    // Only the response code decides the result, and the body is not read. The
                    // same holds for the other non-login calls below.
                    editProfileObservable.setResult(true);
                } else {
                    editProfileObservable.setResult(false);
                }
            }
        };
        Context context = TMarkApplication.getContext();
        SharedPreferences sharedPref = context.getSharedPreferences(
                context.getString(R.string.preference_name), Context.MODE_PRIVATE);
        String authHeader = sharedPref.getString(context.getString(R.string.key_access_token_type), "")
                + " " + sharedPref.getString(context.getString(R.string.key_access_token), "");
        // The member id and access token come from the last stored login session.
        String member_id = sharedPref.getString(context.getString(R.string.key_member_id), "");
        task.execute(TMarkApplication.getAPI_HOST() + "/members/" + member_id + "/profile", "PUT", authHeader);
    }

    /**
     * Sends the current and new password to the member's password endpoint, authorised with the
     * access token, and reports on changePasswordObservable.
     */
    public void changePassword(String password, String new_password) {
        Map<String, String> json = new HashMap<>();
        json.put("password", password);
        json.put("new_password", new_password);
        HttpTask task = new HttpTask(json) {
            @Override
            protected void onPostExecute(Map resultmap) {
                super.onPostExecute(resultmap);
                String result = (String) resultmap.get("result");
                Integer responseCode = (Integer) resultmap.get("responseCode");
                if (HttpTask.isSuccess(responseCode)) {
                    changePasswordObservable.setResult(true);
                } else {
                    changePasswordObservable.setResult(false);
                }
            }
        };
        Context context = TMarkApplication.getContext();
        SharedPreferences sharedPref = context.getSharedPreferences(
                context.getString(R.string.preference_name), Context.MODE_PRIVATE);
        String authHeader = sharedPref.getString(context.getString(R.string.key_access_token_type), "")
                + " " + sharedPref.getString(context.getString(R.string.key_access_token), "");
        String member_id = sharedPref.getString(context.getString(R.string.key_member_id), "");
        // Logs the stored member id, which is empty if no login has been stored.
        Log.d("member_id", member_id);
        task.execute(TMarkApplication.getAPI_HOST() + "/members/" + member_id + "/password", "PUT", authHeader);
    }

    /**
     * Requests a password reset for an email with the guest token, since the member is not logged
     * in at this point.
     */
    public void resetPassword(String email) {
        Map<String, String> json = new HashMap<>();
        json.put("email", email);
        HttpTask task = new HttpTask(json) {
            @Override
            protected void onPostExecute(Map resultmap) {
                super.onPostExecute(resultmap);
                String result = (String) resultmap.get("result");
                Integer responseCode = (Integer) resultmap.get("responseCode");
                if (HttpTask.isSuccess(responseCode)) {
                    resetPasswordObservable.setResult(true);
                } else {
                    resetPasswordObservable.setResult(false);
                }
            }
        };
        Context context = TMarkApplication.getContext();
        SharedPreferences sharedPref = context.getSharedPreferences(
                context.getString(R.string.preference_name), Context.MODE_PRIVATE);
        String authHeader = sharedPref.getString(context.getString(R.string.key_guest_token_type), "")
                + " " + sharedPref.getString(context.getString(R.string.key_guest_token), "");
        // The locale segment from TMarkApplication.getLocaleApiString is appended to the path.
        task.execute(TMarkApplication.getAPI_HOST() + "/accounts/password/" + TMarkApplication.getLocaleApiString(), "PUT", authHeader);
    }

    /**
     * Posts an email verification code for the stored member, authorised with the access token.
     */
    public void validation(String code) {
        Map<String, String> json = new HashMap<>();
        json.put("email_vcode", code);
        HttpTask task = new HttpTask(json) {
            @Override
            protected void onPostExecute(Map resultmap) {
                super.onPostExecute(resultmap);
                String result = (String) resultmap.get("result");
                Integer responseCode = (Integer) resultmap.get("responseCode");
                if (HttpTask.isSuccess(responseCode)) {
                    validationObservable.setResult(true);
                } else {
                    validationObservable.setResult(false);
                }
            }
        };
        Context context = TMarkApplication.getContext();
        SharedPreferences sharedPref = context.getSharedPreferences(
                context.getString(R.string.preference_name), Context.MODE_PRIVATE);
        String authHeader = sharedPref.getString(context.getString(R.string.key_access_token_type), "")
                + " " + sharedPref.getString(context.getString(R.string.key_access_token), "");
        String memberId = sharedPref.getString(context.getString(R.string.key_member_id), "");
        task.execute(TMarkApplication.getAPI_HOST() + "/members/" + memberId + "/contacts-verify", "POST", authHeader);
    }

    /**
     * Asks the server to send the verification code again, with the locale in the path. It is
     * authorised with the access token and the task is given a null map.
     */
    public void resendVerifyCode() {
        HttpTask task = new HttpTask((Map<String, String>) null) {
            @Override
            protected void onPostExecute(Map resultmap) {
                super.onPostExecute(resultmap);
                String result = (String) resultmap.get("result");
                Integer responseCode = (Integer) resultmap.get("responseCode");
                if (HttpTask.isSuccess(responseCode)) {
                    resendObservable.setResult(true);
                } else {
                    resendObservable.setResult(false);
                }
            }
        };
        Context context = TMarkApplication.getContext();
        SharedPreferences sharedPref = context.getSharedPreferences(
                context.getString(R.string.preference_name), Context.MODE_PRIVATE);
        String authHeader = sharedPref.getString(context.getString(R.string.key_access_token_type), "")
                + " " + sharedPref.getString(context.getString(R.string.key_access_token), "");
        String memberId = sharedPref.getString(context.getString(R.string.key_member_id), "");
        task.execute(TMarkApplication.getAPI_HOST() + "/members/" + memberId + "/contacts-verify/resend/" + TMarkApplication.getLocaleApiString(), "PUT", authHeader);
    }

    /**
     * Creates an account through the guest-token endpoint. Empty optional fields are left out, as
     * in editProfile.
     */
    public void register(final String email, final String password, String location, String dob, String gender) {
        Map<String, String> json = new HashMap<>();
        json.put("email", email);
        json.put("password", password);
        if (!"".equals(location))
            json.put("location", location);
        if (!"".equals(dob))
            json.put("dob", dob);
        if (!"".equals(gender))
            json.put("gender", gender);
        HttpTask task = new HttpTask(json) {
            @Override
            protected void onPostExecute(Map resultmap) {
                super.onPostExecute(resultmap);
                String result = (String) resultmap.get("result");
                Integer responseCode = (Integer) resultmap.get("responseCode");
                if (HttpTask.isSuccess(responseCode)) {
                    Context context = TMarkApplication.getContext();
                    SharedPreferences.Editor editor = context.getSharedPreferences(
                            context.getString(R.string.preference_name), Context.MODE_PRIVATE).edit();
                    // Registration stores the email and password on every success, whatever the
                    // auto-login checkbox shows.
                    editor.putString(context.getString(R.string.key_email), email);
                    editor.putString(context.getString(R.string.key_password), password);
                    editor.commit();
                }
                // The success flag and the raw body go to observers on both paths, so a failure
                // body can be shown to the user.
                registerObservable.setResult(HttpTask.isSuccess(responseCode), result);
            }
        };
        Context context = TMarkApplication.getContext();
        SharedPreferences sharedPref = context.getSharedPreferences(
                context.getString(R.string.preference_name), Context.MODE_PRIVATE);
        String authHeader = sharedPref.getString(context.getString(R.string.key_guest_token_type), "")
                + " " + sharedPref.getString(context.getString(R.string.key_guest_token), "");
        task.execute(TMarkApplication.getAPI_HOST() + "/accounts/lang/" + TMarkApplication.getLocaleApiString(), "POST", authHeader);
    }

    /**
     * java.util.Observable ignores notifyObservers unless setChanged was called first, and each
     * notify clears that flag again, so every setResult needs both calls.
     */
    public static class snsLoginObservable extends Observable {
        public void setResult(boolean login_result) {
            setChanged();
            notifyObservers(login_result);
        }
    }

    /**
     * data.equals(true) compares with an autoboxed Boolean. Only Boolean.TRUE calls loginSuccess,
     * while false, null or any other object calls loginFail. Unlike LoginObserver, it has no
     * complete hook.
     */
    public static abstract class snsLoginObserver implements Observer {
        @Override
        public void update(Observable observable, Object data) {
            if (data != null && data.equals(true)) {
                loginSuccess();
            } else {
                loginFail();
            }
        }

        abstract public void loginSuccess();

        abstract public void loginFail();
    }

    /**
     * The same setChanged-then-notify pattern, used for every operation that reports only a
     * boolean.
     */
    public static class LoginObservable extends Observable {
        public void setResult(boolean login_result) {
            setChanged();
            notifyObservers(login_result);
        }
    }

    /**
     * Turns the boolean into a loginSuccess or loginFail call, then calls complete after either
     * one.
     */
    public static abstract class LoginObserver implements Observer {
        @Override
        public void update(Observable observable, Object data) {
            if (data != null && data.equals(true)) {
                loginSuccess();
            } else {
                loginFail();
            }
            complete();
        }

        abstract public void loginSuccess();

        abstract public void loginFail();

        /**
         * Empty by default. Subclasses override it to run code after every result, success or
         * failure.
         */
        public void complete() {
        }
    }
}
