/*
 * Shows a form in which the user writes an inquiry about one House, optionally picks stay dates,
 * and sends it. The create methods pass the House as JSON in the fragment arguments, and onCreate
 * parses it back, along with any dates and inquiry id kept in saved state. onCreateView builds the
 * form and fills it from remembered preferences. Send runs buildInquiry, then validate, then
 * sendInquiry and persist, and mHttpListener handles the result. The result handling reads and
 * writes the shared fields mLayout, mHouse, mCheckin, mCheckout, mInquiryId and mProgressManager.
 */
package com.fenbelio.adwell;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.text.InputType;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenbelio.adwell.api.Api;
import com.fenbelio.adwell.api.InquiryTask;
import com.fenbelio.adwell.model.House;
import com.fenbelio.adwell.model.Inquiry;
import com.fenbelio.adwell.service.Flurry;
import com.fenbelio.adwell.util.FormPostTask;
import com.fenbelio.adwell.util.Log;
import com.fenbelio.adwell.util.Progress;
import com.fenbelio.adwell.util.ProgressManager;
import com.fenbelio.adwell.util.ProgressManager.ProgressDialogListener;
import com.fenbelio.adwell.util.ThreadPool;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The form for sending a note to the owner asking for more info.
 */
public class EmailTheOwnerFragment extends DialogFragment {

	/**
	 * Bundle keys. The house JSON travels in the arguments, while the inquiry id and dates go into
	 * saved state; onCreate also reads the dates from the arguments, but both create methods put
	 * only the JSON, so a fresh start reads 0 there.
	 */
	private static final String EXTRA_HOUSE_JSON = "fenbelio.extra.house_json";
	private static final String EXTRA_INQUIRY_ID = "fenbelio.extra.inquiry_id";
	private static final String EXTRA_CHECKIN = "fenbelio.extra.checkin";
	private static final String EXTRA_CHECKOUT = "fenbelio.extra.checkout";
	/**
	 * View id meaning "no field"; showError skips scrolling and focusing for it, and getFieldId
	 * returns it for server field names it does not know.
	 */
	private static final int ID_NONE = 0;
	private static final String LOG_TAG = "EmailTheOwnerFragment";
	private static final String FRAGMENT_TAG = "email_the_owner_fragment";
	/**
	 * Request code for DatePickerActivity; onActivityResult handles only this code and passes any
	 * other to the superclass.
	 */
	private static final int DATE_PICKER_REQUEST = 1;
	
	/**
	 * Root view inflated in onCreateView and cleared in onDestroyView; the private findViewById
	 * returns null while this is null.
	 */
	private ViewGroup mLayout = null;
	private House mHouse = null;
	private ProgressManager mProgressManager = null;
	private String mInquiryId = null; // a unique id passed to the backend and returned if they return it
	/**
	 * Picked stay dates. When both are non-null, buildInquiry formats them instead of reading the
	 * dates field; in saved state they are stored as epoch millis, with 0 meaning null.
	 */
	private Date mCheckin = null;
	private Date mCheckout = null;

	/**
	 * Serializes with House.getGson so that onCreate parses the string with the same Gson setup;
	 * the House travels as a string so it survives fragment recreation.
	 */
	public static EmailTheOwnerFragment create(House house) {
		Gson gson = House.getGson();
		String houseJson = gson.toJson(house);
		return create(houseJson);
	}

	public static EmailTheOwnerFragment create(String houseJson) {
		EmailTheOwnerFragment f = new EmailTheOwnerFragment();

		Bundle args = new Bundle();
		args.putString(EXTRA_HOUSE_JSON, houseJson);
		f.setArguments(args);

		return f;
	}

	/**
	 * Removing a prior instance with the same tag in the same transaction keeps at most one such
	 * dialog showing; show commits the transaction under FRAGMENT_TAG.
	 */
	public static EmailTheOwnerFragment showDialog(House house, FragmentManager fm) {
		// remove any previous instance of this dialog
		FragmentTransaction ft = fm.beginTransaction();
		Fragment prev = fm.findFragmentByTag(FRAGMENT_TAG);
		if (prev != null) {
			ft.remove(prev);
		}
		ft.addToBackStack(null);

		EmailTheOwnerFragment fragment = EmailTheOwnerFragment.create(house);
		fragment.show(ft, FRAGMENT_TAG);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (Log.d()) {
			Log.d(LOG_TAG, "CB: onCreate");
		}
		super.onCreate(savedInstanceState);
		// setStyle has to run before onCreateDialog, which reads the style back through getTheme.
		setStyle(STYLE_NORMAL, R.style.EmailDialog);
		
		// getArguments is dereferenced without a check, so the fragment must be built through
		// create.
		String houseJson = getArguments().getString(EXTRA_HOUSE_JSON);
		if (houseJson != null) {
			Gson gson = House.getGson();
			mHouse = gson.fromJson(houseJson, House.class);
		}

		long checkin;
		long checkout;
		// Saved state wins over the arguments, so picked dates survive recreation; a stored 0
		// leaves the matching date null.
		if (savedInstanceState != null) {
			mInquiryId = savedInstanceState.getString(EXTRA_INQUIRY_ID);
			checkin = savedInstanceState.getLong(EXTRA_CHECKIN);
			checkout = savedInstanceState.getLong(EXTRA_CHECKOUT);
		} else {
			checkin = getArguments().getLong(EXTRA_CHECKIN);
			checkout = getArguments().getLong(EXTRA_CHECKOUT);
		}
		if (checkin != 0) {
			mCheckin = new Date(checkin);
		}
		if (checkout != 0) {
			mCheckout = new Date(checkout);
		}
		// Logs the inquiry event only on first creation, not again after a configuration change.
		if (savedInstanceState == null) {
			Flurry.logInquiryEvent(mHouse);
		}
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mLayout = (ViewGroup) inflater.inflate(R.layout.email_the_owner, container, false);

		// initDebug adds its marker to the container inside mLayout, so mLayout must be inflated
		// first.
		initProgress();
		initDebug();
		initForm();
		
		// On recreation the form is not refilled from preferences, so the views keep the state
		// they restored themselves.
		if (savedInstanceState == null) {
			prepopulate();
		}

		return mLayout;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// EmailDialog turns the back key into a discard prompt. The custom title feature is
		// requested here, before any content is set, and initTitleBar later supplies the title
		// layout.
		Dialog d = new EmailDialog(getActivity(), getTheme());
		d.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		return d;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Dialog d = getDialog();
		if (d != null) {
			// Stretches the dialog window to full height; the title bar and its button listeners
			// are set again on every resume.
			WindowManager.LayoutParams p = d.getWindow().getAttributes();
			p.height = WindowManager.LayoutParams.MATCH_PARENT;
			
			d.getWindow().setAttributes(p);
			
			// custom title bar
			initTitleBar();
		}
		
	}

	@Override
	public void onDestroyView() {
		// Destroys the progress manager and drops mLayout, so that post callbacks arriving later
		// find a null manager in updateProgress.
		finalizeProgress();
		mLayout = null;
		super.onDestroyView();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mInquiryId != null) {
			outState.putString(EXTRA_INQUIRY_ID, mInquiryId);
		}
		// Null dates are saved as 0, which is the value onCreate treats as "no date".
		long checkin = mCheckin != null ? mCheckin.getTime() : 0;
		long checkout = mCheckout != null ? mCheckout.getTime() : 0;
		outState.putLong(EXTRA_CHECKIN, checkin);
		outState.putLong(EXTRA_CHECKOUT, checkout);
	}

	private void initForm() {
		// When the house requires dates, the dates field stops taking typed input and opens the
		// picker on tap; otherwise it stays free text, which buildInquiry sends as typed.
		if (mHouse != null) {
			TextView toView = (TextView) findViewById(R.id.to_view);
			toView.setText(mHouse.title());
			
			if (mHouse.datesRequiredForEmail()) {
				EditText dates = (EditText) findViewById(R.id.dates_view);
				dates.setFocusable(false);
				dates.setFocusableInTouchMode(false);
				dates.setClickable(true);
				dates.setInputType(InputType.TYPE_NULL);
				
				dates.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						onPickDatesClick();
					}
				});
			}
		}
	}
	
	private void initTitleBar() {
		Dialog d = getDialog();
		if (d != null) {
			// Installs the title bar layout, then wires its discard and send buttons, which are
			// looked up on the dialog rather than in mLayout.
			d.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.email_the_owner_title_bar);
			
			d.findViewById(R.id.actionbar_discard).
				setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						onClickDiscard(v);
					}
				});
			
			d.findViewById(R.id.actionbar_send).
				setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						onClickSend(v);
					}
				});
		}
	}
	
	/**
	 * For use when the form sits in an activity with an action bar instead of a dialog; it wires
	 * the same discard and send handlers.
	 */
	public void initActionBar(ActionBar actionBar) {
		LayoutInflater inflater = (LayoutInflater) actionBar.getThemedContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View abMainView = inflater.inflate(R.layout.email_the_owner_actionbar, null);
		
		abMainView.findViewById(R.id.actionbar_discard).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickDiscard(v);
			}
		});
		
		abMainView.findViewById(R.id.actionbar_send).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickSend(v);
			}
		});
		
		ActionBarHelper.initFullWidthCustomActionBar(actionBar, abMainView);
	}

	private void onPickDatesClick() {
		if (Log.d()) {
			Log.d(LOG_TAG, "Opening date picker");
		}
		// Hides the keyboard and moves focus to the container, so a focused text field does not
		// keep the keyboard up behind the picker.
		View viewWithFocus = mLayout.getFocusedChild();
		if (viewWithFocus != null) {
			if (Log.v()) {
				Log.v(LOG_TAG, "Hiding keyboard");
			}
			InputMethodManager inputMethodManager = (InputMethodManager) viewWithFocus.getContext()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			inputMethodManager.hideSoftInputFromWindow(viewWithFocus.getWindowToken(), 0);
			findViewById(R.id.container).requestFocus();
		}
		
		// A boolean resource chooses the picker. The popup fragment reports back through its
		// listener, while the activity reports back through onActivityResult; both paths end in
		// onDatesPicked.
		if (getActivity().getResources().getBoolean(R.bool.popup_email_date_picker)) {
			DatePickerFragment f = DatePickerFragment.showDialog(mHouse, mCheckin, mCheckout, getActivity().getSupportFragmentManager());
			f.setListener(new DatePickerFragment.Listener() {
				@Override
				public void onDatesPicked(Date checkin, Date checkout) {
					EmailTheOwnerFragment.this.onDatesPicked(checkin, checkout);
				}
			});
		} else {
			Intent i = DatePickerActivity.createIntent(getActivity(), mHouse, mCheckin, mCheckout);
			startActivityForResult(i, DATE_PICKER_REQUEST);
		}
	}

	private void onDatesPicked(Date checkin, Date checkout) {
		if (Log.d()) {
			Log.d(LOG_TAG, "Picked dates " + checkin + " - " + checkout);
		}
		mCheckin = checkin;
		mCheckout = checkout;
		
		// If either date is null, the text stays null and the field is cleared. Formatting uses
		// GMT, the same zone buildInquiry uses, so the shown day matches the sent day.
		String text = null;
		if (checkin != null && checkout != null) {
			SimpleDateFormat fmt = new SimpleDateFormat("EEE MMM d", Locale.US);
			fmt.setTimeZone(TimeZone.getTimeZone("GMT"));
			text = fmt.format(checkin);
			text += " - ";
			text += fmt.format(checkout);
		}
		EditText dates = (EditText) findViewById(R.id.dates_view);
		dates.setText(text);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (Log.d()) {
			Log.d(LOG_TAG, "onActivityResult " + requestCode + " - " + resultCode);
		}
		if (requestCode == DATE_PICKER_REQUEST) {
			// A cancelled picker changes nothing, so the earlier dates and text remain.
			if (resultCode == Activity.RESULT_OK) {
				Date checkin = DatePickerActivity.getCheckinFromIntent(intent);
				Date checkout = DatePickerActivity.getCheckoutFromIntent(intent);
				onDatesPicked(checkin, checkout);
			}
		} else {
			super.onActivityResult(requestCode, resultCode, intent);
		}
	}

	private void onClickDiscard(View view) {
		if (Log.d()) {
			Log.d(LOG_TAG, "Clicked discard");
		}
		confirmDiscard();
	}

	private void onClickSend(View view) {
		if (Log.d()) {
			Log.d(LOG_TAG, "Clicked send");
		}
		sendIfValid();
	}
	
	/**
	 * Reached from the discard button and from a back press; only the OK button discards, and
	 * cancel just closes the prompt.
	 */
	public void confirmDiscard() {
		Context context = new ContextThemeWrapper(getActivity(), R.style.LightErrorDialog);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage("Discard this message?"); // $NON-NLS-1$
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				discard();
			}
		});
		builder.show();
	}

	private void discard() {
		if (Log.d()) {
			Log.d(LOG_TAG, "Discarding message");
		}
		Flurry.logInquiryCancelEvent(mHouse);
		finish();
	}

	/**
	 * Also called by the progress retry. persist runs right after the asynchronous send has
	 * started, so the fields are remembered even if the post later fails.
	 */
	private void sendIfValid() {
		Inquiry inquiry = buildInquiry();
		if (validate(inquiry)) {
			sendInquiry(inquiry);
			persist(inquiry);
			Flurry.logInquirySendEvent(mHouse);
		} else {
			if (Log.d()) {
				Log.d(LOG_TAG, "Not sending inquiry: validation failed");
			}
		}
	}

	private Inquiry buildInquiry() {
		Inquiry inquiry = new Inquiry(mHouse);
		// Reuses the id the server returned with an earlier validation error, so a resend carries
		// it.
		if (mInquiryId != null) {
			inquiry.id = mInquiryId;
		}
		inquiry.name = ((TextView) findViewById(R.id.name_view)).getText();
		inquiry.email = ((TextView) findViewById(R.id.email_view)).getText();
		inquiry.phone = ((TextView) findViewById(R.id.phone_view)).getText();
		inquiry.message = ((TextView) findViewById(R.id.message_view)).getText();
		
		// Picked dates are sent as two MM/dd/yyyy values joined by "-" in GMT; without both dates,
		// whatever text is in the field is sent instead.
		if (mCheckin != null && mCheckout != null) {
			SimpleDateFormat fmt = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
			fmt.setTimeZone(TimeZone.getTimeZone("GMT"));
			String dates = fmt.format(mCheckin);
			dates += "-";
			dates += fmt.format(mCheckout);
			inquiry.dates = dates;
		} else {
			inquiry.dates = ((TextView) findViewById(R.id.dates_view)).getText();
		}
		return inquiry;
	}

	/**
	 * Checks dates, name, email, phone, then message, and stops at the first error, so each
	 * attempt shows at most one error dialog.
	 */
	private boolean validate(Inquiry inquiry) {
		boolean valid = false;

		int errorId;
		errorId = inquiry.getDatesError();
		if (errorId != Inquiry.ERROR_NONE) {
			showError(R.id.dates_view, errorId);
		} else {
			errorId = inquiry.getNameError();
			if (errorId != Inquiry.ERROR_NONE) {
				showError(R.id.name_view, errorId);
			} else {
				errorId = inquiry.getEmailError();
				if (errorId != Inquiry.ERROR_NONE) {
					showError(R.id.email_view, errorId);
				} else {
					errorId = inquiry.getPhoneError();
					if (errorId != Inquiry.ERROR_NONE) {
						showError(R.id.phone_view, errorId);
					} else {
						errorId = inquiry.getMessageError();
						if (errorId != Inquiry.ERROR_NONE) {
							showError(R.id.message_view, errorId);
						} else {
							valid = true;
						}
					}
				}
			}
		}
		return valid;
	}

	private void sendInquiry(Inquiry inquiry) {
		// The progress state is set before the branch, so the disabled path also moves through
		// IN_PROGRESS to COMPLETE.
		updateProgress(Progress.State.IN_PROGRESS);
		// With inquiries disabled or under a monkey test run, no request is made and
		// onPostCompleted is called directly, so the form closes just as after a real send.
		if (FenbelioApp.ENABLE_INQUIRIES && !ActivityManager.isUserAMonkey()) {
			String url = Api.inquiryUrl(mHouse.id);
			
			InquiryTask task = new InquiryTask(inquiry);
			task.setPostListener(mHttpListener);
			// If the pool does not accept the task, failure is reported at once through the same
			// listener.
			if (!ThreadPool.tryExecute(task, url)) {
				mHttpListener.onPostFailed();
			}
		} else {
			Log.i(LOG_TAG, "NOT SENDING INQUIRY");
			mHttpListener.onPostCompleted();
		}
	}

	private void showError(int errorViewId, int errorMessageId) {
		showError(errorViewId, getActivity().getString(errorMessageId));
	}
	
	private void showError(int errorViewId, String errorMessage) {
		// A field id of ID_NONE gives a null target, so the dialog appears without scrolling and
		// OK focuses nothing.
		final TextView focusTarget = errorViewId == ID_NONE ? null : (TextView) findViewById(errorViewId);
		
		ScrollView scrollView = (ScrollView) findViewById(R.id.scroll_view);
		if (focusTarget != null) {
			// Scrolls so the faulty field is at the top, and focuses it only after OK so the field
			// is not covered by the dialog.
			scrollView.scrollTo(0, focusTarget.getTop());
		}
		
		Context context = new ContextThemeWrapper(getActivity(), R.style.LightErrorDialog);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(errorMessage).
				setTitle(R.string.email_error_dialog_title);
		builder.setIcon(R.drawable.ic_warning_dark);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				if (focusTarget != null) {
					focusTarget.requestFocus();
				}
			}
		});
		builder.show();
	}

	private void showSuccess() {
		View customView = getActivity().getLayoutInflater().inflate(R.layout.email_the_owner_toast, null);
		if (mHouse.flipkeyInquiry()) {
			customView.findViewById(R.id.flipkey_text).setVisibility(View.VISIBLE);
			customView.findViewById(R.id.flipkey_logo).setVisibility(View.VISIBLE);
		}
		// The toast uses the application context because finish usually closes the fragment right
		// after this call.
		Toast toast = new Toast(getActivity().getApplicationContext()); 
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(customView);
		toast.show();
	}
	
	private void initProgress() {
		// Any previous manager is destroyed before it is replaced, so only one is tied to
		// mProgressDialogListener.
		if (mProgressManager != null) {
			mProgressManager.destroy();
		}
		Context context = new ContextThemeWrapper(getActivity(), R.style.LightErrorDialog);
		mProgressManager = new ProgressManager(context, mProgressDialogListener);
		mProgressManager.setProgressMessage(R.string.send_progress);
	}

	private void finalizeProgress() {
		if (mProgressManager != null) {
			mProgressManager.destroy();
			mProgressManager = null;
		}
	}

	private void updateProgress(Progress.State progressState) {
		// The manager is null after onDestroyView, yet post callbacks can still arrive, so the
		// call is skipped then.
		if (mProgressManager != null) {
			mProgressManager.updateProgress(progressState);
		}
	}

	private void prepopulate() {
		// Storage is an inner class, so it fills views through the fragment's own findViewById and
		// needs mLayout to be inflated.
		Storage storage = new Storage();
		storage.prepopulateForm(getActivity());
	}

	private void persist(Inquiry inquiry) {
		Storage storage = new Storage();
		storage.persistInquiry(getActivity(), inquiry);
	}

	private View findViewById(int id) {
		// Callers cast and use the result without a null check, so they may only run while the
		// view exists.
		return mLayout != null ? mLayout.findViewById(id) : null;
	}

	private void setTitleIfWindow(CharSequence title) {
		if (!getShowsDialog()) {
			getActivity().setTitle(title);
		}
	}

	private void finish() {
		// Dismisses when shown as a dialog; otherwise the form fills its host activity, and that
		// activity is finished.
		if (getShowsDialog()) {
			dismiss();
		} else {
			getActivity().finish();
		}
	}
	
	/**
	 * Receives the outcome from InquiryTask, or directly from sendInquiry. UI work happens only
	 * while the fragment is added, but the analytics event is logged either way.
	 */
	private FormPostTask.FormPostListener mHttpListener = new FormPostTask.FormPostListener() {

		@Override
		public void onPostCompleted() {
			if (Log.d()) {
				Log.d(LOG_TAG, "Inquiry post complete");
			}
			if (isAdded()) {
				updateProgress(Progress.State.COMPLETE);
				showSuccess();
				finish();
			}
			Flurry.logInquirySuccessEvent(mHouse);
		}

		@Override
		public void onPostFailed() {
			if (Log.w()) {
				Log.w(LOG_TAG, "Inquiry post failed");
			}
            // FAILED leaves the form open; the retry in mProgressDialogListener sends it again
            // through sendIfValid.
            updateProgress(Progress.State.FAILED);
            Flurry.logInquiryErrorEvent(mHouse);
		}

		@Override
		public void onPostValidationError(FormPostTask.ValidationError error) {
			if (Log.d()) {
				Log.d(LOG_TAG, "Inquiry post validation error: " + error.message);
			}
			updateProgress(Progress.State.COMPLETE);
			// Keeps the id the server returned so that the next buildInquiry reuses it.
			mInquiryId = error.id;
			// The post can finish after the fragment is detached; the dialog needs its activity.
			if (isAdded()) {
				showError(getFieldId(error.field), error.message);
			}
			Flurry.logInquiryValidationErrorEvent(mHouse);
		}

		// Maps server field names to form views; for an unknown name the error is still shown,
		// just without a field to scroll to.
		private int getFieldId(String field) {
			int viewId = ID_NONE;
			if ("when".equals(field)) { //$NON-NLS-1$
				viewId = R.id.dates_view;
			} else if ("name".equals(field)) { //$NON-NLS-1$
				viewId = R.id.name_view;
			} else if ("email".equals(field)) { //$NON-NLS-1$
				viewId = R.id.email_view;
			} else if ("phone".equals(field)) { //$NON-NLS-1$
				viewId = R.id.phone_view;
			} else if ("text".equals(field)) { //$NON-NLS-1$
				viewId = R.id.message_view;
			} else {
				if (Log.d()) {
					Log.d(LOG_TAG, "Error on unknown field: " + field);
				}
			}
			return viewId;
		}
	};
	
	private void initDebug() {
		// When inquiries are disabled, adds a small coloured square to the top right of the
		// container; tapping it fills the form with test values.
		if (!FenbelioApp.ENABLE_INQUIRIES) {
			final int debugStatusColorId;
			if (!FenbelioApp.ENABLE_INQUIRIES) {
				debugStatusColorId = R.color.debug_status_disabled;
			} else {
				debugStatusColorId = R.color.debug_status_dev;
			}
			
			final float insetDp = 15;
			// Converts 15 dp to pixels by screen density and truncates; at density 2.0 it gives 30
			// px.
			int insetPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, insetDp,
					getActivity().getResources().getDisplayMetrics());
			RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(insetPx, insetPx);
			param.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			param.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			View debug = new View(getActivity());
			debug.setBackgroundColor(getResources().getColor(debugStatusColorId));
			debug.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					debugFillForm();
				}
			});
			ViewGroup container = (ViewGroup) findViewById(R.id.container);
			container.addView(debug, param);
		}
	}

	private void debugFillForm() {
		((TextView) findViewById(R.id.name_view)).setText("Test Name");
		((TextView) findViewById(R.id.email_view)).setText("test@test.com");
		((TextView) findViewById(R.id.dates_view)).setText("mid summer");
		((TextView) findViewById(R.id.phone_view)).setText("206-555-1212");
		((TextView) findViewById(R.id.message_view)).setText("test inquiry please ignore");
	}
	
	/**
	 * A retry rebuilds and validates the inquiry from the current fields; cancel closes the form.
	 */
	private final ProgressDialogListener mProgressDialogListener = new ProgressDialogListener() {
		@Override
		public void onRetry() {
			sendIfValid();
		}

		@Override
		public void onCancel() {
			finish();
		}
	};
	
	/**
	 * Turns the back key into the discard prompt instead of an immediate dismiss.
	 */
	private class EmailDialog extends Dialog {
		public EmailDialog(Context context, int theme) {
			super(context, theme);
		}
		
		@Override
		public void onBackPressed() {
			if (Log.v()) {
				Log.v(LOG_TAG, "onBackPressed");
			}
			confirmDiscard();
		}
	}
	
	/**
	 * Remembers the user's contact details with no time limit, and the last message and dates for
	 * seven days, in a private preferences file.
	 */
	private class Storage {

		/**
		 * 7 × 86,400,000 ms = 604,800,000 ms.
		 */
		private static final long OLD_TIME_THRESH_MS = DateUtils.DAY_IN_MILLIS * 7;

		private static final String PREF_FILE = "remember";

		private static final String KEY_NAME = "user_name";
		private static final String KEY_EMAIL = "user_email";
		private static final String KEY_PHONE = "user_phone";
		private static final String KEY_MESSAGE = "inquiry_message";
		private static final String KEY_DATES = "inquiry_dates";

		private static final String KEY_TIMESTAMP = "inquiry_timestamp";

		public Storage() {
		}

		public void prepopulateForm(Context context) {
			SharedPreferences prefs = getPrefs(context);
			boolean old = isOld(prefs);
			String value;
			value = prefs.getString(KEY_NAME, null);
			// Empty stored values are skipped, so any text already in the field is left.
			if (!TextUtils.isEmpty(value)) {
				((TextView) findViewById(R.id.name_view)).setText(value);
			}
			value = prefs.getString(KEY_EMAIL, null);
			if (!TextUtils.isEmpty(value)) {
				((TextView) findViewById(R.id.email_view)).setText(value);
			}
			value = prefs.getString(KEY_PHONE, null);
			if (!TextUtils.isEmpty(value)) {
				((TextView) findViewById(R.id.phone_view)).setText(value);
			}
			if (old) {
				if (Log.v()) {
					Log.v(LOG_TAG, "Inquiry details are too old");
				}
			} else {
				// Remembered dates are not filled in when the house needs picked dates, because
				// that field is driven by the picker.
				if (mHouse == null || !mHouse.datesRequiredForEmail()) {
					value = prefs.getString(KEY_DATES, null);
					if (!TextUtils.isEmpty(value)) {
						((TextView) findViewById(R.id.dates_view)).setText(value);
					}
				}
				value = prefs.getString(KEY_MESSAGE, null);
				if (!TextUtils.isEmpty(value)) {
					((TextView) findViewById(R.id.message_view)).setText(value);
				}
			}
		}

		public void persistInquiry(Context context, Inquiry inquiry) {
			SharedPreferences prefs = getPrefs(context);
			Editor editor = prefs.edit();

			// Stored dates may be the MM/dd/yyyy form that buildInquiry produced, and
			// prepopulateForm can later show that text.
			putString(editor, KEY_DATES, inquiry.dates);
			putString(editor, KEY_NAME, inquiry.name);
			putString(editor, KEY_EMAIL, inquiry.email);
			putString(editor, KEY_PHONE, inquiry.phone);
			putString(editor, KEY_MESSAGE, inquiry.message);
			// The timestamp is rewritten on each send, which restarts the seven-day window for the
			// message and dates.
			editor.putLong(KEY_TIMESTAMP, System.currentTimeMillis());

			editor.commit();
		}

		private void putString(Editor editor, String key, CharSequence value) {
			// Empty values remove the key, so an older value is not filled in later.
			if (TextUtils.isEmpty(value)) {
				editor.remove(key);
			} else {
				editor.putString(key, value.toString());
			}
		}

		private boolean isOld(SharedPreferences prefs) {
			// A missing timestamp reads as 0, so details are old until something is saved; one
			// saved eight days ago exceeds 604,800,000 ms and is old too.
			long timestamp = prefs.getLong(KEY_TIMESTAMP, 0);
			long now = System.currentTimeMillis();
			return (now - timestamp) > OLD_TIME_THRESH_MS;
		}

		private SharedPreferences getPrefs(Context context) {
			return context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
		}
	}
}
