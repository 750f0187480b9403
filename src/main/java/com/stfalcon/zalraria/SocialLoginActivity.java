package com.stfalcon.zalraria;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import com.actionbarsherlock.app.SherlockActivity;
import com.stfalcon.zalraria.entity.ProfileData;
import com.stfalcon.zalraria.services.DataParser;
import com.stfalcon.zalraria.services.DataService;
import com.stfalcon.zalraria.services.HttpService;
import com.stfalcon.zalraria.utils.GetDialog;

import java.util.HashMap;

import signin.SocialSignIn;

/**
 * Base of the login and registration screens: the Facebook and Google+ buttons sign in through
 * the sign-in service, then the app logs in on its own server with the social account. An account
 * the server does not know yet is confirmed, created or connected through GetDialog's social
 * dialogs (types 10 to 13).
 */
public class SocialLoginActivity extends SherlockActivity implements GetDialog.GenerateCallback {

    /**
     * Assigned by the subclass from its layout, before configGPlusAuth and configFacebookAuth.
     */
    protected View btnFacebookAuth;
    protected View btnGplusAuth;

    /**
     * Form fields of the signed-in social account: provider, token, email and name. The HttpService
     * social methods add type, lang and uid to the map they get, so every request gets a copy.
     */
    private HashMap<String, Object> socialParams;
    /** The social dialog on screen; GetDialog leaves the dismissing to its caller. */
    private Dialog dialog;

    protected void configGPlusAuth() {
        if (btnGplusAuth != null) {
            btnGplusAuth.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    signIn(SocialSignIn.GOOGLE_PLUS);
                }
            });
        }
    }

    /**
     * The sign-in service keeps no session of its own between screens, so there is nothing to
     * restore from savedInstanceState.
     */
    protected void configFacebookAuth(Bundle savedInstanceState) {
        if (btnFacebookAuth != null) {
            btnFacebookAuth.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    signIn(SocialSignIn.FACEBOOK);
                }
            });
        }
    }

    private void signIn(String provider) {
        SocialSignIn.signIn(provider, new SocialSignIn.Callback() {
            public void onSignedIn(SocialSignIn.Account account) {
                socialParams = new HashMap<String, Object>();
                socialParams.put("provider", account.provider);
                socialParams.put("token", account.token);
                socialParams.put("email", account.email);
                socialParams.put("name", account.name);
                ZalraRiaApp.executeAsyncTask(new TaskSocialLogin(), "");
            }
        });
    }

    private void showSocialDialog(int type, Object extra) {
        dialog = GetDialog.getInstance().createDialog(this, type, this, extra);
        dialog.show();
    }

    /**
     * A null result is a cancel, or a confirm of the empty field (the username and email dialogs
     * get "" as their unchanged value).
     */
    public void onDialogResult(HashMap<String, Object> result) {
        if (dialog != null) {
            dialog.dismiss();
        }
        if (result == null) return;

        switch ((Integer) result.get("type")) {
            case GetDialog.DIALOG_CONFIRM_SOCIAL_LOGIN:
                ZalraRiaApp.executeAsyncTask(new TaskConfirmSocialLogin(), "");
                break;
            case GetDialog.DIALOG_SELECT_SOCIAL_REG_TYPE:
                if ("create".equals(result.get("value"))) {
                    showSocialDialog(GetDialog.DIALOG_SOCIAL_REG_USERNAME, "");
                } else {
                    showSocialDialog(GetDialog.DIALOG_SOCIAL_CONNECT_EMAIL, "");
                }
                break;
            case GetDialog.DIALOG_SOCIAL_REG_USERNAME:
                ZalraRiaApp.executeAsyncTask(new TaskCreateAccount(), (String) result.get("value"));
                break;
            case GetDialog.DIALOG_SOCIAL_CONNECT_EMAIL:
                ZalraRiaApp.executeAsyncTask(new TaskConnectAccount(), (String) result.get("value"));
                break;
        }
    }

    /**
     * A login only saves the keys; the session is marked as logged in by the status check, which
     * MainActivity runs on its start. With "new_thread" the screen goes back to the new thread
     * instead, after the same check.
     */
    protected void onLoginSuccess() {
        if (getIntent().getBooleanExtra("new_thread", false)) {
            ZalraRiaApp.executeAsyncTask(new TaskSession(), "");
        } else {
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }

    private class TaskSession extends AsyncTask<String, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(String... param) {
            return MainActivity.loadSession(getApplicationContext());
        }

        protected void onPostExecute(Boolean result) {
            finish();
        }
    }

    private class TaskSocialLogin extends AsyncTask<String, Integer, HashMap<String, Object>> {

        @Override
        protected HashMap<String, Object> doInBackground(String... param) {
            return DataService.getInstance().loginFromSocial(new HashMap<String, Object>(socialParams));
        }

        protected void onPostExecute(HashMap<String, Object> result) {
            // null and 500 have been toasted by HttpService already.
            if (result == null) return;

            switch ((Integer) result.get(HttpService.RESULT_CODE)) {
                case HttpService.RESULT_LOGIN_OK:
                    onLoginSuccess();
                    break;
                case HttpService.RESULT_LOGIN_NEED_CONFIRM:
                    // The reply is the existing account with the social account's email.
                    ProfileData profile = DataParser.parseProfile((String) result.get(HttpService.RESULT_JSON));
                    showSocialDialog(GetDialog.DIALOG_CONFIRM_SOCIAL_LOGIN,
                            profile != null ? profile.getUsername() : String.valueOf(socialParams.get("email")));
                    break;
                case HttpService.RESULT_LOGIN_USER_NOT_FOUND:
                    showSocialDialog(GetDialog.DIALOG_SELECT_SOCIAL_REG_TYPE, String.valueOf(socialParams.get("name")));
                    break;
            }
        }
    }

    private class TaskConfirmSocialLogin extends AsyncTask<String, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(String... param) {
            return DataService.getInstance().confirmSocialLogin(new HashMap<String, Object>(socialParams));
        }

        protected void onPostExecute(Boolean result) {
            if (result != null && result) onLoginSuccess();
        }
    }

    /**
     * param[0] is the username chosen for the new account. A 400 reply has been toasted by
     * HttpService.
     */
    private class TaskCreateAccount extends AsyncTask<String, Integer, HashMap<String, Object>> {

        @Override
        protected HashMap<String, Object> doInBackground(String... param) {
            HashMap<String, Object> params = new HashMap<String, Object>(socialParams);
            params.put("username", param[0]);
            return DataService.getInstance().createNewAccountFromSocial(params);
        }

        protected void onPostExecute(HashMap<String, Object> result) {
            if (result != null && Integer.valueOf(HttpService.CODE_201).equals(result.get(HttpService.RESULT_CODE))) {
                onLoginSuccess();
            }
        }
    }

    /**
     * param[0] is the email of the existing account, sent in place of the social account's email.
     */
    private class TaskConnectAccount extends AsyncTask<String, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(String... param) {
            HashMap<String, Object> params = new HashMap<String, Object>(socialParams);
            params.put("email", param[0]);
            return DataService.getInstance().connectSocialToAccount(params);
        }

        protected void onPostExecute(Boolean result) {
            if (result != null && result) onLoginSuccess();
        }
    }
}
