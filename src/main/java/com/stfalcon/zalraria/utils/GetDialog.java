/*
 * Builds AlertDialogs from inflated layouts for a numbered set of input tasks and reports the
 * user's choice back through one callback. The tasks include editing a name, changing a password,
 * picking a locale, a time, an abuse reason or a distance. A single shared instance holds that
 * callback in a weak reference: createDialog or createSimpleDialog stores it, inflates the layout,
 * wires the buttons, and every click handler funnels into sendCallback. Results travel as a
 * HashMap whose "type" key carries the dialog constant; other keys ("value", "value1", "title",
 * "reg", "item_type") depend on the case, and null means cancel or unchanged input. The returned
 * dialog is only created here, so the caller must show it.
 */
package com.stfalcon.zalraria.utils;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import com.zalraria.R;
import com.stfalcon.zalraria.ZalraRiaApp;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Locale;

/**
 * Lazily created single shared instance. Because every dialog goes through it, the button fields
 * and the stored callback are overwritten by each new dialog, so a click in an earlier dialog that
 * is still open is delivered to the most recently registered callback.
 */
public class GetDialog {
	private static final String LOG_TAG = "zalraria_get_dialog";
	
	private static GetDialog instance;
	
    /**
     * Dialog kinds passed as typeDialog and echoed back under "type". createDialog has no case for
     * the COMPANY title, phone, website, description and email constants and returns null for
     * them; createSimpleDialog accepts any of these numbers.
     */
    public static final int DIALOG_NAME = 1;
    public static final int DIALOG_PASSWORD = 2;
    public static final int DIALOG_MESSAGE_LANGUAGE = 3;
    public static final int DIALOG_LANGUAGE_INTERFACE =4;
    public static final int DIALOG_EMAIL = 5;
    public static final int DIALOG_AUTHORIZATION = 6;
    public static final int DIALOG_TIME = 7;
    public static final int DIALOG_CHANGE_GROUP_CHAT_THEME = 8;
    public static final int DIALOG_CHANGE_ABUSE_TYPE = 9;
    public static final int DIALOG_CONFIRM_SOCIAL_LOGIN = 10;
    public static final int DIALOG_SELECT_SOCIAL_REG_TYPE = 11;
    public static final int DIALOG_SOCIAL_REG_USERNAME = 12;
    public static final int DIALOG_SOCIAL_CONNECT_EMAIL = 13;
    public static final int DIALOG_COMPANY_TITLE = 14;
    public static final int DIALOG_COMPANY_PHONE = 15;
    public static final int DIALOG_COMPANY_WEBSITE = 16;
    public static final int DIALOG_COMPANY_DESCRIPTION = 17;
    public static final int DIALOG_COMPANY_EMAIL = 18;
    public static final int DIALOG_COMPANY_DISTANCE = 19;

    /**
     * Buttons of the dialog currently being built. They are reassigned per case and only read
     * while listeners are attached, so each listener stays bound to its own dialog's buttons.
     */
    private Button positive, negative;
    
    /**
     * Weak so this long-lived instance does not hold the caller alive; sendCallback dereferences
     * it at click time, so the caller must stay strongly reachable while its dialog is open.
     */
    private WeakReference<GenerateCallback> generateCallback;
    /**
     * Receives the result map, or null for Cancel or for input left equal to the prefill.
     */
    public interface GenerateCallback {
    	public void onDialogResult(HashMap<String, Object> result);
    }
    
    /**
     * Creates the shared instance on first call and returns that same object on every later call.
     */
    public static GetDialog getInstance() {
    	if (instance == null) {
    		instance = new GetDialog();
    	}
    	
    	return instance;
    }

    /**
     * Builds, but does not show, the dialog for typeDialog after replacing the stored callback.
     * The expected type of extra depends on the case: String for the name and username prefill,
     * CharSequence for the social texts, Integer for distance, any object for abuse. A mismatched
     * type fails with ClassCastException.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public Dialog createDialog(final Context context, int typeDialog, final GenerateCallback callback, final Object extra){
    	final LayoutInflater inflater = LayoutInflater.from(context);
    	AlertDialog dialog =null;
    	// Stored before the switch so every listener built below reports to this caller.
    	generateCallback = new WeakReference<GenerateCallback>(callback);
    	
    	switch (typeDialog){

    		case DIALOG_NAME:
    			// Inflated without a parent because the AlertDialog adopts the view through
    			// setView.
    			View dialogview = inflater.inflate(R.layout.dialog_name, null);
    			final EditText name = (EditText)dialogview.findViewById(R.id.editName);
    			name.setText((String)extra);
    			
    			positive = (Button)dialogview.findViewById(R.id.ok);
    			negative = (Button)dialogview.findViewById(R.id.cancel);
    			
    			AlertDialog.Builder dialogbuilder = getBuilder(context, dialogview);
    			
    			positive.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
    					// Leaving the prefill unchanged reports null, exactly like Cancel: extra
    					// "abc" kept as "abc" sends null, edited to "abcd" sends type 1 with value
    					// "abcd". A null extra never matches, so any text is reported.
    					if (name.getText().toString().equals(extra)) sendCallback(null);
    					else {
		    				HashMap<String, Object> hm  = new HashMap<String, Object>();
		    	    		hm.put("type", DIALOG_NAME);
		    	    		hm.put("value", name.getText().toString());
		    	    		sendCallback(hm);
    					}
                    }
                });
    			negative.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                    	sendCallback(null);
                    }
                });
    			
    	    	dialog = dialogbuilder.create();
    			break;

    		case DIALOG_PASSWORD:
    			View dialogpass = inflater.inflate(R.layout.dialog_password, null);
                
    			positive = (Button)dialogpass.findViewById(R.id.ok);        
                negative = (Button)dialogpass.findViewById(R.id.cancel);
            
                final EditText oldpass = (EditText)dialogpass.findViewById(R.id.editOld);
                final EditText newpass = (EditText)dialogpass.findViewById(R.id.editNew);
                final EditText confpass = (EditText)dialogpass.findViewById(R.id.confirmNew);
                
                
    			AlertDialog.Builder dialogpassbuilder = getBuilder(context, dialogpass);
    			
    			positive.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                    	
                    	// Old and new passwords must be non-empty and new must equal the
                    	// confirmation; otherwise a toast appears and no callback is sent. New
                    	// "x1" with confirmation "x2" gives the mismatch toast, an empty old field
                    	// gives the empty-password toast. An empty confirmation against a
                    	// non-empty new password fails the match.
                    	if (oldpass.getText().length() > 0 && newpass.getText().length() > 0) {
    	                	if (newpass.getText().toString().equals(confpass.getText().toString())) {
    				    		HashMap<String, Object> hm  = new HashMap<String, Object>();
    				    		hm.put("type", DIALOG_PASSWORD);
    				    		// Old password under "value", new password under "value1".
    				    		hm.put("value", oldpass.getText().toString());
    				    		hm.put("value1", newpass.getText().toString());
    				    		sendCallback(hm);
    	                	}
    	                	else {
    	                		ZalraRiaApp.showToastMessage(context.getString(R.string.setting_dialog_error_pass_dont_match), ZalraRiaApp.TOAST_MESSAGE);
    	                	}
    					}
						else ZalraRiaApp.showToastMessage(context.getString(R.string.setting_dialog_error_empty_pass), ZalraRiaApp.TOAST_MESSAGE);
                    }
                });
    			negative.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                    	sendCallback(null);
                    }
                });
    			
    	    	dialog = dialogpassbuilder.create();
    			break;

    		case DIALOG_MESSAGE_LANGUAGE:
    			View dialogmsgLang = inflater.inflate(R.layout.dialog_message_language, null);
                
    			positive = (Button)dialogmsgLang.findViewById(R.id.ok);
    			negative = (Button)dialogmsgLang.findViewById(R.id.cancel);
            
    			AlertDialog.Builder dialogmsgLangbuilder = getBuilder(context, dialogmsgLang);
    			
    			positive.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
    					HashMap<String, Object> hm  = new HashMap<String, Object>();
    		    		hm.put("type", DIALOG_PASSWORD);
    		    		hm.put("value", "test");
    		    		sendCallback(hm);
                    }
                });
    			negative.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                    	sendCallback(null);
                    }
                });

    	    	dialog = dialogmsgLangbuilder.create();
    			break;

    		case DIALOG_LANGUAGE_INTERFACE:
    			// Locale codes come from the app resources, read through the app-wide context
    			// rather than the dialog's; each entry becomes one radio button.
    			String[] s = ZalraRiaApp.context.getResources().getStringArray(R.array.locale);

    			View dialoginterfaceLang = inflater.inflate(R.layout.dialog_interface_language, null);
    			
    			positive = (Button)dialoginterfaceLang.findViewById(R.id.ok);
    			negative = (Button)dialoginterfaceLang.findViewById(R.id.cancel);
        
                final RadioGroup radioGroup = (RadioGroup)dialoginterfaceLang.findViewById(R.id.locales);
                
    			// Language code of the current default locale, used below to preselect the
    			// matching button.
    			String displayLanguage = Locale.getDefault().getLanguage();
                
                for(int i=0; i<s.length; i++) {
                	RadioButton newRadioButton = new RadioButton(context);
                	newRadioButton.setButtonDrawable(R.drawable.radio_filter_selector);
                	
                	// Full-width rows; setMargins takes pixels, so the spacing does not scale with
                	// screen density.
                	LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                	params.setMargins(10, 15, 10, 7);
                	newRadioButton.setLayoutParams(params);
                	
                	// Labels each button with the locale's name in that same locale, e.g. "fr"
                	// shows "français", while the tag keeps the raw code the positive button
                	// reports.
                	Locale loc = new Locale(s[i]);
                	newRadioButton.setText(loc.getDisplayName ( loc ));

                	newRadioButton.setTag(s[i]);
                	radioGroup.addView(newRadioButton);
    	       }   
               
               ((RadioButton)radioGroup.getChildAt(0)).setChecked(true);
               // Child 0 was checked first as a fallback; this loop then checks the button whose
               // code equals the default language, and the RadioGroup unchecks the previous one.
               // With codes {"en","uk"} and default "uk", the second button ends up checked.
               // Children are indexed against s, so the group must contain only the buttons added
               // above and at least one locale is needed for child 0.
               for (int i=0; i<radioGroup.getChildCount(); i++) {
               	if (displayLanguage.equals(s[i])) ((RadioButton)radioGroup.getChildAt(i)).setChecked(true);
               }
    	    	
    			// Built directly rather than through getBuilder; AlertDialog.Builder is cancelable
    			// by default, so back-key behaviour is the same.
    			AlertDialog.Builder dialoginterfaceLangbuilder = new AlertDialog.Builder(context);
    			dialoginterfaceLangbuilder.setView(dialoginterfaceLang);
    			
    			positive.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
    					HashMap<String, Object> hm  = new HashMap<String, Object>();
    		    		hm.put("type", DIALOG_LANGUAGE_INTERFACE);
    		    		// RadioGroup gives an id to each child added without one, so the checked
    		    		// id finds the selected button and its tag yields the locale code.
    		    		hm.put("value", radioGroup.findViewById(radioGroup.getCheckedRadioButtonId()).getTag());
    		    		sendCallback(hm);
                    }
                });
    			negative.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                    	sendCallback(null);
                    }
                });
    			
    	    	dialog = dialoginterfaceLangbuilder.create();
    	    	break;

    		case DIALOG_EMAIL:
    			View dialogemail = inflater.inflate(R.layout.dialog_email, null);
                
    			final EditText email = (EditText)dialogemail.findViewById(R.id.editEmail);
    			final EditText pass = (EditText)dialogemail.findViewById(R.id.editPassword);
            
    			positive = (Button)dialogemail.findViewById(R.id.ok);
    			negative = (Button)dialogemail.findViewById(R.id.cancel);
            
    			AlertDialog.Builder dialogemailbuilder = getBuilder(context, dialogemail);
    			
    			positive.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
    					// No validation here: both fields are sent as typed, empty strings
    					// included, with the password under "value1".
    					HashMap<String, Object> hm  = new HashMap<String, Object>();
    		    		hm.put("type", DIALOG_EMAIL);
    		    		hm.put("value", email.getText().toString());
    		    		hm.put("value1", pass.getText().toString());
    		    		sendCallback(hm);
                    }
                });
    			negative.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                    	sendCallback(null);
                    }
                });
    			
    	    	dialog = dialogemailbuilder.create();
    			break;

    		case DIALOG_AUTHORIZATION:
    			View dialogAuth = inflater.inflate(R.layout.dialog_auth, null);
                
    			// The enter_btn button reports reg true and register_btn reports reg false;
    			// neither sends null, so backing out is the only way to leave without a result.
    			positive = (Button)dialogAuth.findViewById(R.id.enter_btn);
    			negative = (Button)dialogAuth.findViewById(R.id.register_btn);
            
    			AlertDialog.Builder dialogAuthbuilder = getBuilder(context, dialogAuth);
    			
    			positive.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
    					HashMap<String, Object> hm  = new HashMap<String, Object>();
    		    		hm.put("type", DIALOG_AUTHORIZATION);
    		    		hm.put("reg", true);
    		    		sendCallback(hm);
    		    		
                    }
                });
    			negative.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
    					HashMap<String, Object> hm  = new HashMap<String, Object>();
    		    		hm.put("type", DIALOG_AUTHORIZATION);
    		    		hm.put("reg", false);
    		    		sendCallback(hm);
                    }
                });
    			
    	    	dialog = dialogAuthbuilder.create();
    			break;			

    		case DIALOG_TIME:
    			View timeDialog = inflater.inflate(R.layout.dialog_time, null);
                
            	final TimePicker timePicker = (TimePicker)timeDialog.findViewById(R.id.timePicker);
            	// 24-hour mode keeps the hour in 0 to 23, so the result string needs no AM/PM
            	// marker.
            	timePicker.setIs24HourView(true);
    			
    			positive = (Button)timeDialog.findViewById(R.id.ok);
    			negative = (Button)timeDialog.findViewById(R.id.cancel);
            
    			AlertDialog.Builder timeDialogbuilder = getBuilder(context, timeDialog);

    			positive.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
    	                    String minute = null;
    						// Only the minute is zero-padded: 9 h 5 min gives "9:05", 14 h 30 min
    						// gives "14:30".
    						if (timePicker.getCurrentMinute()<10) minute = "0"+ timePicker.getCurrentMinute().toString();
    						else minute = timePicker.getCurrentMinute().toString();
    	            		HashMap<String, Object> hm  = new HashMap<String, Object>();
    			    		hm.put("type", DIALOG_TIME);
    			    		hm.put("value", timePicker.getCurrentHour().toString() + ":" + minute);
    			    		sendCallback(hm);
                    }
                });
    			negative.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                    	sendCallback(null);
                    }
                });
    		
    	    	dialog = timeDialogbuilder.create();
    			break;	
    			
    		case DIALOG_CHANGE_GROUP_CHAT_THEME:
    			View changeGroupChatThemeDialog = inflater.inflate(R.layout.dialog_group_chat_theme, null);
    	
    			final EditText title = (EditText)changeGroupChatThemeDialog.findViewById(R.id.editTheme);
    	
    			positive = (Button)changeGroupChatThemeDialog.findViewById(R.id.ok);
    			negative = (Button)changeGroupChatThemeDialog.findViewById(R.id.cancel);
    			
	    		AlertDialog.Builder changeGroupChatThemeDialogbuilder = getBuilder(context, changeGroupChatThemeDialog);
    			
	    		positive.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
    					HashMap<String, Object> hm  = new HashMap<String, Object>();
    		    		hm.put("type", DIALOG_CHANGE_GROUP_CHAT_THEME);    	
    		    		// Sends the text as typed under "title", even when empty or unchanged.
    		    		hm.put("title", title.getText().toString());
    		    		sendCallback(hm);		    		
                    }
                });
    			negative.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                    	sendCallback(null);
                    }
                });
    		
    	    	dialog = changeGroupChatThemeDialogbuilder.create();
    			break;	
    			
    		case DIALOG_CHANGE_ABUSE_TYPE:
    			View changeAbuseTypeDialog = inflater.inflate(R.layout.dialog_abuse, null);            
            	// This case has no ok or cancel buttons and leaves the positive and negative
            	// fields untouched; tapping a row reports immediately.
            	ListView lv_abuse = (ListView) changeAbuseTypeDialog.findViewById(R.id.lv_abuse);    			
    			AlertDialog.Builder changeAbuseTypeDialogBuilder = getBuilder(context, changeAbuseTypeDialog);
    			
    			String[] abuseTypes = context.getResources().getStringArray(R.array.abuse_array);
    			
    			lv_abuse.setAdapter(new ArrayAdapter<String>(context, R.layout.simple_list_item_with_padding, R.id.text1,
    	                abuseTypes));
    			
    			lv_abuse.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    				@Override
    				public void onItemClick(AdapterView<?> parent, View view,
    						int position, long id) {
						HashMap<String, Object> hm  = new HashMap<String, Object>();
			    		hm.put("type", DIALOG_CHANGE_ABUSE_TYPE);
			    		// Reports the row text and passes extra back unchanged under "item_type".
			    		hm.put("title", String.valueOf(parent.getItemAtPosition(position)));
			    		hm.put("item_type", extra);
			    		sendCallback(hm);
    				}
    			});
    		
    	    	dialog = changeAbuseTypeDialogBuilder.create();    	
    			break;
    			
    		case DIALOG_CONFIRM_SOCIAL_LOGIN:
    			View confirmSocialLoginDialog = inflater.inflate(R.layout.dialog_confirm_social_login, null);    			
    			TextView tvText = (TextView)confirmSocialLoginDialog.findViewById(R.id.tv_text);
    			String text = tvText.getText().toString();
    			// The layout text holds a "%s" placeholder; every occurrence is replaced by extra,
    			// which must be a non-null CharSequence, and text without the placeholder is left
    			// as is.
    			text = text.replace("%s", (CharSequence) extra);
    			tvText.setText(text);
    			
    			positive = (Button)confirmSocialLoginDialog.findViewById(R.id.ok);
    			negative = (Button)confirmSocialLoginDialog.findViewById(R.id.cancel);
    			    			
    			
    			AlertDialog.Builder confirmSocialLoginDialogBuilder = getBuilder(context, confirmSocialLoginDialog);
    			
    			positive.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
    					HashMap<String, Object> hm  = new HashMap<String, Object>();
    		    		hm.put("type", DIALOG_CONFIRM_SOCIAL_LOGIN);
    		    		// The confirmation carries only the type key.
    		    		sendCallback(hm);
                    }
                });
    			negative.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                    	sendCallback(null);
                    }
                });
    			    		
    	    	dialog = confirmSocialLoginDialogBuilder.create();    	
    			break;
    			
    		case DIALOG_SELECT_SOCIAL_REG_TYPE:
    			View selectSocialRegistrationTypeDialog = inflater.inflate(R.layout.dialog_select_social_reg_type, null);
    			Button btnCreateNew = (Button)selectSocialRegistrationTypeDialog.findViewById(R.id.btn_create_new);
    			Button btnConnect = (Button)selectSocialRegistrationTypeDialog.findViewById(R.id.btn_connect);   			
    			TextView tvCreatedOrConnect = (TextView)selectSocialRegistrationTypeDialog.findViewById(R.id.tv_created_or_connect);
    			String strCreatedOrConnect = tvCreatedOrConnect.getText().toString();
    			// Same "%s" substitution as the social login confirmation, with the same non-null
    			// CharSequence requirement on extra.
    			strCreatedOrConnect = strCreatedOrConnect.replace("%s", (CharSequence) extra);
    			tvCreatedOrConnect.setText(strCreatedOrConnect);
    			
    			// Only negative is reassigned here; the two choice buttons are locals with their
    			// own listeners.
    			negative = (Button)selectSocialRegistrationTypeDialog.findViewById(R.id.cancel);    			
    			AlertDialog.Builder selectSocialRegistrationTypeDialogBuilder = getBuilder(context, selectSocialRegistrationTypeDialog);

    			btnCreateNew.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {                  	
    					HashMap<String, Object> hm  = new HashMap<String, Object>();
    		    		hm.put("type", DIALOG_SELECT_SOCIAL_REG_TYPE);
    		    		// Create-new reports "create" and connect reports "connect" under "value".
    		    		hm.put("value", "create");
    		    		sendCallback(hm);
                    }
                });
    			btnConnect.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
    					HashMap<String, Object> hm  = new HashMap<String, Object>();
    		    		hm.put("type", DIALOG_SELECT_SOCIAL_REG_TYPE);
    		    		hm.put("value", "connect");
    		    		sendCallback(hm);
                    }
                });
    			negative.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                    	sendCallback(null);
                    }
                });
    	    	dialog = selectSocialRegistrationTypeDialogBuilder.create();    	
    			break;	
    			
    		case DIALOG_SOCIAL_REG_USERNAME:
    			View socialRegisterUsernameDialogView = inflater.inflate(R.layout.dialog_social_reg_username, null);    			
    			final EditText etUsername = (EditText)socialRegisterUsernameDialogView.findViewById(R.id.editUsername);
    			// Prefilled from extra, which must be a String or null.
    			etUsername.setText((String)extra);

    			positive = (Button)socialRegisterUsernameDialogView.findViewById(R.id.ok);
    			negative = (Button)socialRegisterUsernameDialogView.findViewById(R.id.cancel);
    			    			
    			AlertDialog.Builder socialRegisterUsernameBuilder = getBuilder(context, socialRegisterUsernameDialogView);
    			
    			positive.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
    					// Same rule as the name dialog: an unchanged prefill reports null instead
    					// of a result.
    					if (etUsername.getText().toString().equals(extra)) sendCallback(null);
    					else {
		    				HashMap<String, Object> hm  = new HashMap<String, Object>();
		    	    		hm.put("type", DIALOG_SOCIAL_REG_USERNAME);
		    	    		hm.put("value", etUsername.getText().toString());
		    	    		sendCallback(hm);
    					}
    					
    		    		              	    		
                    }
                });
    			negative.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                    	sendCallback(null);
                    }
                });
    			    		
    	    	dialog = socialRegisterUsernameBuilder.create();    	
    			break;
    			
    		case DIALOG_SOCIAL_CONNECT_EMAIL:
    			View socialConnectEmailDialogView = inflater.inflate(R.layout.dialog_social_connect_email, null);    			
    			// Unlike the username dialog, extra does not prefill this field; it is only
    			// compared, so typing exactly extra sends null.
    			final EditText etEmail = (EditText)socialConnectEmailDialogView.findViewById(R.id.editEmail);

    			positive = (Button)socialConnectEmailDialogView.findViewById(R.id.ok);
    			negative = (Button)socialConnectEmailDialogView.findViewById(R.id.cancel);
    			    			
    			AlertDialog.Builder socialConnectEmailBuilder = getBuilder(context, socialConnectEmailDialogView);
    			
    			positive.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
    					if (etEmail.getText().toString().equals(extra)) sendCallback(null);
    					else {
		    				HashMap<String, Object> hm  = new HashMap<String, Object>();
		    	    		hm.put("type", DIALOG_SOCIAL_CONNECT_EMAIL);
		    	    		hm.put("value", etEmail.getText().toString());
		    	    		sendCallback(hm);
    					}
                    }
                });
    			negative.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                    	sendCallback(null);
                    }
                });
    	    	dialog = socialConnectEmailBuilder.create();    	
    			break;
    			
    		case DIALOG_COMPANY_DISTANCE:
    			View distanceDialog = inflater.inflate(R.layout.dialog_distance, null);			             
                positive = (Button)distanceDialog.findViewById(R.id.ok);
            	negative = (Button)distanceDialog.findViewById(R.id.cancel);
            	// Both widgets are created up front because the click handler needs final
            	// references whichever branch runs.
            	final NumberPicker npDistance = new NumberPicker(context); 
            	final EditText et =  new EditText(context);
            	FrameLayout fl = (FrameLayout) distanceDialog.findViewById(R.id.fl_distance);
            	
            	// From API 11 on, a NumberPicker spanning 0 to 9999 starts at extra, which must be
            	// a non-null Integer.
            	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            		npDistance.setMinValue(0);
                	npDistance.setMaxValue(9999);
                	npDistance.setValue((Integer) extra);
                	fl.addView(npDistance, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            		
            	} else {            			
	            	et.setText(String.valueOf(extra));
	            	et.setInputType(InputType.TYPE_CLASS_NUMBER);
            		
	            	fl.addView(npDistance, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            	}
            
            	AlertDialog.Builder dialogDistanceBuilder = getBuilder(context, distanceDialog);

            	positive.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                    	HashMap<String, Object> hm  = new HashMap<String, Object>();
			    		hm.put("type", DIALOG_COMPANY_DISTANCE);
			    		
			    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				    		// Clearing focus makes the picker apply any number typed into its text
				    		// field before getValue reads it.
				    		npDistance.clearFocus();
				    		// The picker's int is boxed into the map, so "value" holds an Integer
				    		// here rather than a String.
				    		hm.put("value", npDistance.getValue());
				    		sendCallback(hm);
				    		
			    		} else {
			    			// Below API 11 the typed text must pass validateDistance; on failure
			    			// nothing is sent and no message is shown.
			    			if (validateDistance(et.getText().toString())) {
			    				hm.put("value", Integer.valueOf(et.getText().toString()));
					    		sendCallback(hm);			    			
			    			}
			    			
			    		}
                    }
                });
            	negative.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                    	sendCallback(null);
                    }
                });
    			
    	    	dialog = dialogDistanceBuilder.create();
    			break;

    	}
    	// Null when typeDialog matches no case.
    	return dialog;
    }
    
    /**
     * Validate distance
     */
    private boolean validateDistance(String distance) {
    	// Accepts whole numbers from 0 through 9998: "250" passes, "9999" and "-1" fail, and "12a"
    	// throws NumberFormatException, which is printed and yields false.
    	try {
    	    int dist = Integer.valueOf(distance);
    	    if (dist >= 0 && dist < 9999) return true;
    	} catch(NumberFormatException e) { 
    		e.printStackTrace();
    	} 

    	return false;
    }
        
    /**
     * One-field variant: title and hint are string resource ids, extra (String or null) prefills
     * the field, and typeDialog is echoed unchanged as the result type, so the caller chooses what
     * "type" will hold.
     */
    public Dialog createSimpleDialog(final Context context, int title, int hint, final int typeDialog, final GenerateCallback callback, final Object extra){
    	final LayoutInflater inflater = LayoutInflater.from(context);
    	AlertDialog dialog =null;
    	// Replaces the stored callback just as createDialog does, so the shared-instance rule
    	// applies here too.
    	generateCallback = new WeakReference<GenerateCallback>(callback);
    		
    	View dialogview = inflater.inflate(R.layout.dialog_simple, null);
    	
    	TextView tvTitle = (TextView)dialogview.findViewById(R.id.tv_title);
    	tvTitle.setText(context.getString(title));    	
    	final EditText etValue = (EditText)dialogview.findViewById(R.id.et_value);
    	etValue.setHint(context.getString(hint));
    	etValue.setText((String)extra);
    			
    	positive = (Button)dialogview.findViewById(R.id.ok);
    	negative = (Button)dialogview.findViewById(R.id.cancel);
    			
    	AlertDialog.Builder dialogbuilder = getBuilder(context, dialogview);
    			
       	positive.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View view) {
				// Unchanged text reports null; with a null extra every entry, including empty
				// text, is reported.
				if (etValue.getText().toString().equals(extra)) sendCallback(null);
				else {
    				HashMap<String, Object> hm  = new HashMap<String, Object>();
    	    		hm.put("type", typeDialog);
    	    		hm.put("value", etValue.getText().toString());
    	    		sendCallback(hm);
				}
    		}
       	});
    	negative.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View view) {
    			sendCallback(null);
    		}
    	});
    			
    	dialog = dialogbuilder.create();
    	return dialog;
    }

    /**
     * Shared builder setup. It is cancelable, so the back key closes the dialog, but no cancel
     * listener is set, so that path sends no callback at all, unlike the Cancel buttons.
     */
    private AlertDialog.Builder getBuilder(Context context, View dialog){
    	AlertDialog.Builder dialogbuilder = new AlertDialog.Builder(context);
    	dialogbuilder.setView(dialog);
    	dialogbuilder.setCancelable(true);
    			
    	return dialogbuilder;
    }
        
    private void sendCallback(HashMap<String, Object> value){
		// Read at click time, so the result reaches whichever callback was stored last; the map is
		// passed on as built, without copying.
		GenerateCallback mCallback = generateCallback.get();
		mCallback.onDialogResult(value);
    }
}
