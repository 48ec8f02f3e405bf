/*
 * Decides whether to show an in-layout rating prompt, then drives it through a small state
 * machine. checkAndShow starts RateCheckTask, whose background step checks the view lookup, any
 * stored decision, install age, a stored start date and the launch count. Only if all of these
 * pass does onPostExecute bind the buttons and show the first question. Yes and No move
 * ASK_IF_ENJOYING to ASK_FOR_APP_STORE or ASK_FOR_FEEDBACK. The second answer or the clear button
 * hides the prompt and stores a UserResponse in preferences, which makes later checks stop early.
 * The view fields are filled by initViews and then shared by the listeners and applyStateUi, so
 * initViews must succeed first.
 */
package com.eldanor.lockscreenobserver.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.eldanor.lockscreenobserver.R;

import java.util.Calendar;
import java.util.Date;

public class RateAnReviewUtil {

    /**
     * Thresholds fixed in the constructor: days since first install, days since the stored start
     * date, and the minimum launch count.
     */
    private final int installDaysRequired;
    private final int askAfterDays;
    private final int minLaunchCount;

    /**
     * These view fields stay null until initViews has run inside the check task.
     */
    Activity activity;
	TextView titleView;
	Button yesButton;
	Button noButton;
    ImageButton clearButton;

    ViewGroup rootView;
    /**
     * Starts at ASK_IF_ENJOYING for each new instance and changes only through onYesClicked and
     * onNoClicked.
     */
    PromptState state = PromptState.ASK_IF_ENJOYING;

    public RateAnReviewUtil(ViewGroup rootView, Activity activity){
        this.installDaysRequired = 5;
        this.askAfterDays = 5;
        this.minLaunchCount = 10;

        this.rootView = rootView;
        this.activity = activity;
    }

	/**
	 * Returns at once. The checks run on a background thread, and the prompt appears later on the
	 * UI thread, if at all.
	 */
	public void checkAndShow(){
       RateCheckTask task = new RateCheckTask();
        task.execute();
    }

    private void persistDecision(UserResponse response){
		debugLog("Persist User Decision: " + response);
        AppPreferences prefs = AppPreferences.getInstance();
        // Stores the enum's string code, not its name, under rate_app_user_decision;
        // hasUserResponded reads it back through fromValue.
        prefs.putStringPreference(activity, "rate_app_user_decision", response.getValue());
    }

    /**
     * 1.step) User wants to rate
     */
    private void onYesClicked() {
        // In the first state Yes only advances to the store question; in the later states it hides
        // the prompt and acts. Accepting feedback also stores USER_RATED, so it ends prompting the
        // same way a store rating does.
        if (state == PromptState.ASK_IF_ENJOYING){
            state = PromptState.ASK_FOR_APP_STORE;
            applyStateUi();

        } else if (state == PromptState.ASK_FOR_APP_STORE){
            rootView.setVisibility(View.GONE);
            persistDecision(UserResponse.USER_RATED);
            openPlayStore();
            ImageManager.getInstance().trackRatingRequest(activity, "Rating: User rated", "joy, and user will rate!");

        } else if (state == PromptState.ASK_FOR_FEEDBACK){
            rootView.setVisibility(View.GONE);
            persistDecision(UserResponse.USER_RATED);
            sendFeedbackMail();
            ImageManager.getInstance().trackRatingRequest(activity, "Rating: User dismissed", "no joy, user will send feedback");
        }
    }

    /**
     * 1.step) User does not wants to rate
     */
    private void onNoClicked() {
        // No at the first question leads to the feedback offer. No at either later question stores
        // USER_NEVER_WANTS_TO_RATE, which hasUserResponded counts as answered.
        if (state == PromptState.ASK_IF_ENJOYING){
            state = PromptState.ASK_FOR_FEEDBACK;
            applyStateUi();

        } else if (state == PromptState.ASK_FOR_APP_STORE){
            rootView.setVisibility(View.GONE);
            persistDecision(UserResponse.USER_NEVER_WANTS_TO_RATE);
            ImageManager.getInstance().trackRatingRequest(activity, "Rating: User dismissed", "joy, but no rating");

        } else if (state == PromptState.ASK_FOR_FEEDBACK){
            rootView.setVisibility(View.GONE);
            persistDecision(UserResponse.USER_NEVER_WANTS_TO_RATE);
            ImageManager.getInstance().trackRatingRequest(activity, "Rating: User dismissed", "no joy, user will send no feedback");
        }
    }

    /**
     * 1.step) User clicked on the clear button
     */
    private void onClearClicked() {
        rootView.setVisibility(View.GONE);
        // USER_CANCELED is one of the values hasUserResponded treats as answered, so clearing at
        // any step also ends future prompts.
        persistDecision(UserResponse.USER_CANCELED);
        ImageManager.getInstance().trackRatingRequest(activity, "Rating: User dismissed", "cleared");
    }

    /**
     * Before any other call is made, this method must be called to initialize the view objects.
     */
    private boolean initViews(){
		// Returns false instead of throwing, so a missing container or any missing child view just
		// skips the prompt.
		if (rootView == null){
			debugLog("cancel, View is null");
			return false;
		}
		
		titleView = (TextView) rootView.findViewById(R.id.rate_title);
		yesButton = (Button) rootView.findViewById(R.id.button_yes);
		noButton = (Button) rootView.findViewById(R.id.button_no);
        clearButton = (ImageButton) rootView.findViewById(R.id.buttonClear);

		if(titleView == null || noButton == null || yesButton == null || clearButton == null){
			debugLog("cancel, View component is null");
			return false;
		}
		debugLog("view is initialized");
		return true;
	}

	private boolean hasUserResponded(){
		try{
            AppPreferences prefs = AppPreferences.getInstance();
            // Falls back to NEVER_ASKED's code when nothing is stored. NEVER_ASKED and
            // USER_WANTS_TO_RATE_LATER are not treated as answers, so prompting may still go on.
            String stringValue = prefs.getStringPreference(activity, "rate_app_user_decision", UserResponse.NEVER_ASKED.getValue());
            UserResponse response = UserResponse.fromValue(stringValue);

			if(response == UserResponse.USER_NEVER_WANTS_TO_RATE
					|| response == UserResponse.USER_RATED
                    || response == UserResponse.USER_CANCELED){
				debugLog("cancel, user still rated or never wants to: " + response);
				return true;
			}
			
			debugLog("user did not denied: " + response);
			return false;
			
		}catch (Exception e){
			// An unknown stored code makes fromValue throw, and this branch then treats the user
			// as not having responded.
			Log.e("RateAnReviewUtil", "could not determine if user was asked before", e);
			return false;
		}
	}

    /**
     * Returns true, if the app has been installed for [installDaysRequired] or more days.
     * Method is not relying on the default date shared preference and therefore works for
     * existing users that are updating.
     */
    private boolean isInstalledLongEnough(){
        try {
            PackageManager pm = activity.getPackageManager();
            PackageInfo info;
            try {
                info = pm.getPackageInfo(activity.getPackageName(), PackageManager.GET_META_DATA);

                // Example: first installed on day 0 with 5 required days gives rateAfter on day 5,
                // and the check passes from that moment on.
                Date installDate = new Date(info.firstInstallTime);
                Calendar date = Calendar.getInstance();
                date.setTime(installDate);
                date.add(Calendar.DATE, this.installDaysRequired);
                Date rateAfter = date.getTime();

                if (rateAfter.after(new Date())){
                    debugLog("cancel, app is not long enough installed. Since: " + rateAfter.toString());
                    return false;
                }

                debugLog("app is long enough installed: " + installDate.toString() + " ask after: " + rateAfter.toString());

            } catch (PackageManager.NameNotFoundException e1) {
                // If the package info cannot be read, execution falls through and the method
                // returns true, leaving the decision to the other checks.
                e1.printStackTrace();
            }

            return true;
        } catch (Exception e){
            Log.e("RateAnReviewUtil", "could not determine if user was asked before", e);
            return true;
        }
    }

    /**
     * Checks if [x] days have been passed since the installation of this version.
     */
    private boolean isEnoughTimeSinceInstall() {
        AppPreferences prefs = AppPreferences.getInstance();
        long installDate = prefs.getLongPreference(activity, "rate_app_version_install_date", -1L);

        // The first call only records the current time and returns false, so prompting waits
        // askAfterDays from the first check that reaches this point.
        if (installDate == -1){
            AppPreferences.getInstance().putLongPreference(activity, "rate_app_version_install_date", System.currentTimeMillis());
            debugLog("enough time: no, newly installed");
            return false;
        }

        Date date = new Date(installDate);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Example: a date stored on day 3 plus 5 days gives day 8. Before that moment the check
        // fails; at or after it, it passes.
        calendar.add(Calendar.DATE, this.askAfterDays);
        Date askAfter = calendar.getTime();
        Date currentDate = new Date();

        if (askAfter.after(currentDate)){
            debugLog("enough time: no, not old enough. ask after " + askAfter.toString() + ", installed: " + date.toString());
            return false;
        } else {
            debugLog("enough time: yes, ask after " + askAfter.toString() + ", installed: " + date.toString());
            return true;
        }
    }

    /**
     * Returns true, if the app has been launched often enough
     */
	private boolean hasEnoughLaunches(){
		try{
            // This class only reads the launch count; nothing here increments it.
            int launchCount = AppPreferences.getInstance().getLaunchCount(activity);
			if(launchCount >= this.minLaunchCount){
				debugLog("app is launched often enough: " + launchCount + "/" + this.minLaunchCount);
				return true;
			}
			
			debugLog("cancel, app is not launched often enough: " + launchCount + "/" + this.minLaunchCount);
			return false;
			
		}catch (Exception e){
			Log.e("RateAnReviewUtil", "could not determine if user was asked before", e);
			return false;
		}
	}
	
	/**
	 * The buttons come from initViews, so this must run after it succeeded; onPostExecute calls it
	 * only when every check has passed.
	 */
	private void bindListeners(){
		noButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onNoClicked();
			}
		});
		
		yesButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onYesClicked();
			}
		});

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClearClicked();
            }
        });
	}

	private void applyStateUi() {
		
		if (this.state == PromptState.ASK_IF_ENJOYING){
            this.titleView.setText(this.activity.getString(R.string.rate_initial_title));
            this.yesButton.setText(this.activity.getString(R.string.rate_initial_yes));
            this.noButton.setText(this.activity.getString(R.string.rate_initial_no));

            // The first question appears after a 900 ms delay through the root view's queue, while
            // the later questions swap their text and show at once.
            rootView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    rootView.setVisibility(View.VISIBLE);
                }
            }, 900);
		
		} else if (state == PromptState.ASK_FOR_FEEDBACK){
            rootView.setVisibility(View.GONE);
            this.titleView.setText(this.activity.getString(R.string.rate_feedback_title));
            this.yesButton.setText(this.activity.getString(R.string.rate_feedback_yes));
            this.noButton.setText(this.activity.getString(R.string.rate_feedback_no));
            rootView.setVisibility(View.VISIBLE);

		} else if (state == PromptState.ASK_FOR_APP_STORE){
            rootView.setVisibility(View.GONE);
            this.titleView.setText(this.activity.getString(R.string.rate_store_title));
            this.yesButton.setText(this.activity.getString(R.string.rate_store_yes));
            this.noButton.setText(this.activity.getString(R.string.rate_store_no));
            rootView.setVisibility(View.VISIBLE);
		}
	}
	
    /**
     * Send a simple text email containing a default feedback email address
     */
    private void sendFeedbackMail() {
        String[] recipients = {activity.getString(R.string.about_contact_mail)};
        // ACTION_SENDTO with a bare mailto: URI targets email apps; the recipient and subject
        // travel as extras.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:"));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Lockscreen Observer Feedback");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, recipients);


        // If no app can handle the intent, nothing starts, even though the caller has already
        // stored the decision and hidden the prompt.
        if (emailIntent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivity(emailIntent);
        }
    }
	
	/**
	 * Open the app store to start a user review
	 */
	private void openPlayStore(){
		// The string resource is tried as a full URI first; if no activity handles it, the same
		// value is appended to a web store address.
		final String appPackageName = activity.getString(R.string.about_play_store_url);
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(appPackageName));
		try {
			activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
		}
	}
	
	/**
	 * Does nothing, so every debugLog call is discarded at runtime.
	 */
	private void debugLog(String text){
		// logging disabled
	}
	
	// ------------------------------------------------------------------------------------
	// ---------------------------------------------------------------------------- ASYNC TASK
	// ------------------------------------------------------------------------------------

    private class RateCheckTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... values) {
            // Order matters. isEnoughTimeSinceInstall stores its start date, so it is reached only
            // after the view, response and install-age checks pass. Because hasEnoughLaunches
            // runs after it, the date is stored even while the launch count is still too low.
            if (initViews() == false) {
                return false;
            }

            if (hasUserResponded()) {
                return false;
            }

            if (isInstalledLongEnough() == false) {
                return false;
            }

            if (isEnoughTimeSinceInstall() == false) {
                return false;
            }

            if (hasEnoughLaunches() == false) {
                return false;
            }
	
			// only track request, if all conditions have passed
			ImageManager.getInstance().trackRatingRequest(activity, "Rating: Question displayed", "question displayed");
			// The result is passed to onPostExecute, which runs on the UI thread.
			return true;
        }

        @Override
        protected void onPostExecute(Boolean checksPassed) {
            // When any check failed, listeners stay unbound and the prompt's visibility is never
            // changed here.
            if (checksPassed == false){
                return;
            }

            bindListeners();
            applyStateUi();
            debugLog("init");
        }
    }

    // ------------------------------------------------------------------------------------
    // --------------------------------------------------------------------------- ENUMERATIONS
    // ------------------------------------------------------------------------------------

    /**
     * Enumeration of the 2 step user review prompt sequence.
     *
     * 1) Ask The User If They Love The App Already.
     * 2) Ask The User If they want to rate, or enter feedback via mail
     */
    enum PromptState {ASK_IF_ENJOYING, ASK_FOR_FEEDBACK, ASK_FOR_APP_STORE}

}
