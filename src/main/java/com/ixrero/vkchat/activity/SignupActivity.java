/*
 * Drives phone-number sign-in or sign-up through three screens that share one fragment container:
 * phone, code and profile name. Button presses and server replies are all turned into InputEvent
 * values and fed to processEvent. processEvent is a state machine over SignupState that picks the
 * screen to show, the auth request to send, and when to open or dismiss the progress dialog. next
 * reads the back-stack depth to know which screen is showing, so each forward step pushes exactly
 * one entry through changeCurrentFragment. On the code screen a one-second timer counts down and
 * finally requests a call; on success the user becomes an Android account and the chat list opens.
 */
package com.ixrero.vkchat.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.ixrero.mtproto.engine.EventDispatcher;
import com.ixrero.mtproto.engine.EventTimerListener;
import com.ixrero.mtproto.engine.GlobalEventManager;
import com.ixrero.mtproto.engine.Subscriber;
import com.ixrero.mtproto.engine.ThreadType;
import com.ixrero.mtproto.event.Event;
import com.ixrero.mtproto.event.Result;
import com.ixrero.mtproto.service.newnetwork.TelegramClient;
import com.ixrero.mtproto.service.newnetwork.TelegramInstance;
import com.ixrero.mtproto.vk.persistence.User;
import com.ixrero.vkchat.R;
import com.ixrero.vkchat.event.OnSMSReceivedEvent;
import com.ixrero.vkchat.fragment.ConfirmCodeFragment;
import com.ixrero.vkchat.fragment.ConfirmPhoneFragment;
import com.ixrero.vkchat.fragment.NavigationalRoboFragment;
import com.ixrero.vkchat.fragment.ProfileInputFragment;

public class SignupActivity extends CompatRoboActivity implements NavigationalRoboFragment.OnNavigationPressedListener, EventDispatcher, EventTimerListener{

	/**
	 * BACK_PRESSED and the three *_ENTERED values come from the user, INITIALIZED from the
	 * initialize reply, and the rest from the success or failure of server replies.
	 */
	private enum InputEvent { PHONE_ENTERED, INITIALIZED, CODE_ENTERED, SEND_CODE_SUCCESS, SEND_CODE_ERROR,
		NAME_ENTERED, CHECK_CODE_RESPONSE_SUCCESS, CHECK_CODE_RESPONSE_ERROR, SIGNUP_SUCCESS, SIGNUP_ERROR,
		SIGNIN_SUCCESS, SIGNIN_ERROR, BACK_PRESSED }

	/**
	 * Each name pairs what the user has done with what the server has answered, so a reply that
	 * comes before or after the matching input is handled either way. For example,
	 * CODE_ENTERED_NO_RESPONSE means the code was typed before the send-code reply came back.
	 */
	private enum SignupState { START, PHONE_ENTERED_NOT_INITIALIZED, PHONE_NOT_ENTERED_INITIALIZED, WAITING_FOR_CODE, CODE_ENTERED_NO_RESPONSE, CODE_NOT_ENTERED_RESPONDED,
		SIGNIN_WAITING, CHECK_CODE_WAITING, NAME_NOT_ENTERED_VERIFIED, NAME_ENTERED_NOT_VERIFIED, NAME_ENTERED_VERIFIED, SIGNUP_WAITING }

	/**
	 * Set to PHONE_NOT_ENTERED_INITIALIZED in onCreate and changed only inside processEvent and
	 * the processCode it calls; the SMS and timer handlers just read it.
	 */
	private SignupState state;
	private ConfirmPhoneFragment confirmPhoneFragment;
	private ConfirmCodeFragment confirmCodeFragment;
	private ProfileInputFragment profileInputFragment;
	private FragmentManager fragmentManager;

	private Button nextButton;
	private Button backButton;
	private TextView headerText;
	/**
	 * Each ProgressDialog.show replaces this field. The states that dismiss it rely on the dialog
	 * opened when they were entered.
	 */
	private ProgressDialog progressDialog;

	/**
	 * Taken from the send-code reply and passed back with signIn, checkCode, signUp and sendCall.
	 */
	private String codeHash;
	/**
	 * Also from the send-code reply. processCode signs in directly when it is true, and otherwise
	 * checks the code and asks for a name.
	 */
	private boolean isRegistred;
	private TelegramClient telegramClient;
	/**
	 * Seconds left before a call is requested. callTimer sends the value and decrements it, from
	 * 59 down to 0; after that it is -1 and the ticks stop until onBackPressed sets it back to 59.
	 */
	private int timer = 59;

	/**
	 * Registered in onCreate for delivery on the UI thread, and unregistered in onDestroy with the
	 * same array.
	 */
	private static final Event.Type[] events = {
			Event.Type.INITIALIZE_RESPONSE,
			Event.Type.SEND_CODE_RESPONSE,
			Event.Type.CHECK_CODE_RESPONSE,
			Event.Type.SIGN_IN_RESPONSE,
			Event.Type.SIGN_UP_RESPONSE,
			Event.Type.SEND_CALL_RESPONSE,
			Event.Type.SMS_RECEIVED,
			Event.Type.CALL_TIMER
	};

	/**
	 * Casts each event to the subclass for its type and hands it to that handler; types without a
	 * case are ignored.
	 */
	@Override
	public void dispatch(Event event) {
			switch(event.getType()){
				case INITIALIZE_RESPONSE:
					onInitializedEvent((Event.OnInitializeResponse) event);
					break;
				case SEND_CODE_RESPONSE:
					onSendCodeResponse((Event.OnSendCodeResponse)event);
					break;
				case SIGN_IN_RESPONSE:
					onSignInResponse((Event.OnSignInResponse)event);
					break;
				case SIGN_UP_RESPONSE:
					onSignUpResponse((Event.OnSignUpResponse)event);
					break;
				case CHECK_CODE_RESPONSE:
					onCheckCodeResponse((Event.OnCheckCodeResponse)event);
					break;
				case SEND_CALL_RESPONSE:
					onSendCallResponse((Event.OnSendCallResponse)event);
					break;
				case SMS_RECEIVED:
					onSMSReceivedEvent((OnSMSReceivedEvent)event);
					break;
				case ERROR:
					onErrorEvent((Event.OnErrorEvent)event);
					break;
				case CALL_TIMER:
					onCallTimerEventOccured((Event.OnCallTimerEventOccured) event);
					break;
			}
	}

	/**
	 * Timer callback registered in onCreate with a 1000 interval.
	 */
	public void onTimer() {
		callTimer();
	}

	private void initActionBar() {
		getSupportActionBar().hide();
	}
	
	private void initLayout() {
        setContentView(R.layout.signup);
		backButton = (Button) findViewById(R.id.signup_nav_back);
		nextButton = (Button) findViewById(R.id.signup_nav_next);
		headerText = (TextView) findViewById(R.id.signup_header);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.signup);
		GlobalEventManager.register(this, ThreadType.UI, events);
		GlobalEventManager.registerTimer(this, 1000);
		
		initLayout();
		initActionBar();

		state = SignupState.PHONE_NOT_ENTERED_INITIALIZED;

		nextButton.setText(getResources().getString(R.string.Next));
		// On recreation the sign-up starts again from the phone screen, whose restored fragment
		// keeps the number: the replies to requests of the former screen do not reach this one.
		if(savedInstanceState == null) {
			progressDialog = new ProgressDialog(this);

			confirmPhoneFragment = new ConfirmPhoneFragment();
			confirmCodeFragment = new ConfirmCodeFragment();
			profileInputFragment = new ProfileInputFragment();


			fragmentManager = getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.add(R.id.signup_fragment_wrapper, confirmPhoneFragment);
			fragmentTransaction.commit();
			
		} else {
			progressDialog = new ProgressDialog(this);
			fragmentManager = getSupportFragmentManager();
			// Popping the whole stack brings back the phone fragment, so findFragmentById finds
			// it, while the code and profile fragments are built anew.
			fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			confirmPhoneFragment = (ConfirmPhoneFragment) fragmentManager.findFragmentById(R.id.signup_fragment_wrapper);
			confirmCodeFragment = new ConfirmCodeFragment();
			profileInputFragment = new ProfileInputFragment();
		}
		
		nextButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				next();
			}
		});
		
		backButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		// The phone screen has nothing to go back to; next makes the button visible after the
		// first step.
		backButton.setVisibility(View.INVISIBLE);

		telegramClient = TelegramInstance.getClient();
	}

	@Override
	protected void onDestroy() {
		GlobalEventManager.unregister(this, events);
		GlobalEventManager.unregisterTimer(this);
		super.onDestroy();
		TelegramInstance.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		TelegramInstance.onPause();
	}

	private void next() {
		int currentScreen = getSupportFragmentManager().getBackStackEntryCount();
		switch (currentScreen) {
		case 0: // phone screen
			processEvent(InputEvent.PHONE_ENTERED);
			break;
		case 1:	// code screen
			processEvent(InputEvent.CODE_ENTERED);
			break;
		case 2:	// profile screen
			processEvent(InputEvent.NAME_ENTERED);
			break;
		}
		backButton.setVisibility(View.VISIBLE);
	}

	/**
	 * super pops one back-stack entry before BACK_PRESSED reaches the state machine, so the depth
	 * that next reads stays in step with the state. processEvent also calls this method to step
	 * back after a failed reply.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		timer = 59;
		processEvent(InputEvent.BACK_PRESSED);
		if (getSupportFragmentManager().getBackStackEntryCount() == 0 ) {
			backButton.setVisibility(View.INVISIBLE);
			headerText.setText(getResources().getString(R.string.YourPhone));
		}
	}
	
	/**
	 * Pushes a back-stack entry, which is what next counts and back pops.
	 */
	private void changeCurrentFragment(Fragment fragment) {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.signup_fragment_wrapper, fragment);
		transaction.addToBackStack(null);
		transaction.commit();
	}
	
	@Override
	public void onNextButtonPressed() {
		next();
	}

	/**
	 * Each state accepts a fixed set of inputs, and any other pair throws IllegalStateException
	 * with the state and event in its message. For example, PHONE_ENTERED in
	 * PHONE_NOT_ENTERED_INITIALIZED shows the code screen, sends the code and moves to
	 * WAITING_FOR_CODE. SEND_CODE_SUCCESS then gives CODE_NOT_ENTERED_RESPONDED, where
	 * CODE_ENTERED calls processCode.
	 */
	private void processEvent(InputEvent event) {
		String message = "state " + state + " event " + event;

		switch (state) {
			case START:
				switch (event) {
					case PHONE_ENTERED:
						state = SignupState.PHONE_ENTERED_NOT_INITIALIZED;
						// The code screen appears at once; the dialog stays up until INITIALIZED
						// arrives.
						progressDialog = ProgressDialog.show(this, "", "Initializing", true);
						showStageTwo();
						break;
					case INITIALIZED:
						state = SignupState.PHONE_NOT_ENTERED_INITIALIZED;
						break;
					default:
						throw new IllegalStateException(message);
				}
				break;
			case PHONE_ENTERED_NOT_INITIALIZED:
				switch (event) {
					case INITIALIZED:
						state = SignupState.WAITING_FOR_CODE;
						progressDialog.dismiss();
						sendCode();
						break;
					default:
						throw new IllegalStateException(message);
				}
				break;
			case PHONE_NOT_ENTERED_INITIALIZED:
				switch (event) {
					case PHONE_ENTERED:
						state = SignupState.WAITING_FOR_CODE;
						showStageTwo();
						sendCode();
						break;
					case BACK_PRESSED:
						break;
					case SEND_CODE_SUCCESS:
					case SEND_CODE_ERROR:
						// The reply to a code request that the user went back from.
						break;
					default:
						throw new IllegalStateException(message);
				}
				break;
			case WAITING_FOR_CODE:
				switch (event) {
					case CODE_ENTERED:
						// The code was typed before the send-code reply, so the app waits behind a
						// dialog; SEND_CODE_SUCCESS then runs processCode from
						// CODE_ENTERED_NO_RESPONSE.
						state = SignupState.CODE_ENTERED_NO_RESPONSE;
						progressDialog = ProgressDialog.show(this, "", "Verifying code", true);
						break;
					case SEND_CODE_SUCCESS:
						state = SignupState.CODE_NOT_ENTERED_RESPONDED;
						break;
					case BACK_PRESSED:
						state = SignupState.PHONE_NOT_ENTERED_INITIALIZED;
						break;
					case SEND_CODE_ERROR:
						// Going back re-enters processEvent with BACK_PRESSED, which ends here in
						// PHONE_NOT_ENTERED_INITIALIZED on the phone screen.
						onBackPressed();
						break;
					default:
						throw new IllegalStateException(message);
				}
				break;
			case CODE_ENTERED_NO_RESPONSE:
				// Dismissed for every input, because the dialog was opened on entering this state.
				progressDialog.dismiss();
				switch (event) {
					case SEND_CODE_SUCCESS:
						processCode();
						break;
					case BACK_PRESSED:
						state = SignupState.PHONE_NOT_ENTERED_INITIALIZED;
						break;
					case SEND_CODE_ERROR:
						onBackPressed();
						break;
					default:
						throw new IllegalStateException(message);
				}
				break;
			case CODE_NOT_ENTERED_RESPONDED:
				switch (event) {
					case BACK_PRESSED:
						state = SignupState.PHONE_NOT_ENTERED_INITIALIZED;
						break;
					case CODE_ENTERED:
						processCode();
						break;
					case CHECK_CODE_RESPONSE_SUCCESS:
					case CHECK_CODE_RESPONSE_ERROR:
						// The reply to a code check that the user went back from.
						break;
					default:
						throw new IllegalStateException(message);
				}
				break;
			// The profile screen is shown while checkCode is pending, so the name and the reply
			// can come in either order.
			case CHECK_CODE_WAITING:
				switch (event) {
					case NAME_ENTERED:
						state = SignupState.NAME_ENTERED_NOT_VERIFIED;
						progressDialog = ProgressDialog.show(this, "", "Verifying", true);
						break;
					case CHECK_CODE_RESPONSE_SUCCESS:
						state = SignupState.NAME_NOT_ENTERED_VERIFIED;
						break;
					case CHECK_CODE_RESPONSE_ERROR:
						// A wrong code steps back to the code screen, where BACK_PRESSED sets
						// CODE_NOT_ENTERED_RESPONDED.
						onBackPressed();
						break;
					case BACK_PRESSED:
						state = SignupState.CODE_NOT_ENTERED_RESPONDED;
						break;
					default:
						throw new IllegalStateException(message);
				}
				break;
			case NAME_NOT_ENTERED_VERIFIED:
				switch (event) {
					case NAME_ENTERED:
						state = SignupState.SIGNUP_WAITING;
						// Name entered after the code was verified: sign up at once, behind the
						// dialog that SIGNUP_WAITING dismisses.
						progressDialog = ProgressDialog.show(this, "", "Signing up", true);
						signup();
						break;
					case BACK_PRESSED:
						state = SignupState.CODE_NOT_ENTERED_RESPONDED;
						break;
					default:
						throw new IllegalStateException(message);
				}
				break;
			case NAME_ENTERED_NOT_VERIFIED:
				progressDialog.dismiss();
				switch (event) {
					case CHECK_CODE_RESPONSE_SUCCESS:
						state = SignupState.SIGNUP_WAITING;
						progressDialog = ProgressDialog.show(this, "", "Signing up", true);
						signup();
						break;
					case CHECK_CODE_RESPONSE_ERROR:
						// Going back re-enters processEvent with BACK_PRESSED, which moves the
						// state to CODE_NOT_ENTERED_RESPONDED on the code screen.
						onBackPressed();
						break;
					case BACK_PRESSED:
						state = SignupState.CODE_NOT_ENTERED_RESPONDED;
						break;
					default:
						throw new IllegalStateException(message);
				}
				break;
			// Only entered with the signing-up dialog showing, which any input dismisses.
			case SIGNUP_WAITING:
				progressDialog.dismiss();
				switch (event) {
					case SIGNUP_SUCCESS:
						onSignInUpSuccess();
						break;
					case SIGNUP_ERROR:
						// A failed sign-up steps back one screen, to the code entry.
						onBackPressed();
						break;
					case BACK_PRESSED:
						state = SignupState.CODE_NOT_ENTERED_RESPONDED;
						break;
					default:
						throw new IllegalStateException(message);
				}
				break;
			// Entered from processCode for a registered phone. No profile screen was pushed here,
			// so back leads to the phone screen.
			case SIGNIN_WAITING:
				progressDialog.dismiss();
				switch (event) {
					case SIGNIN_SUCCESS:
						onSignInUpSuccess();
						break;
					case SIGNIN_ERROR:
						onBackPressed();
						break;
					case BACK_PRESSED:
						state = SignupState.PHONE_NOT_ENTERED_INITIALIZED;
						break;
					default:
						throw new IllegalStateException(message);
				}
				break;
			default:
				break;
		}
	}

	private void onSignInUpSuccess(){
		// register the signed in user as an Android account and enable contacts sync for it
		User user = telegramClient.users.getUserSelf();
		// The account is named by the phone number of the signed-in user.
		Account account = new Account(user.getPhone(), "com.ixrero.vkchat");

		AccountManager.get(getApplicationContext()).addAccountExplicitly(account, "com.ixrero.vkchat", null);
		ContentResolver.setSyncAutomatically(account, "com.android.contacts", true);
		// A value of 1 marks the contacts authority as syncable for this account.
		ContentResolver.setIsSyncable(account, "com.android.contacts", 1);
		telegramClient.settings.pushNotificationsRegister();
		// Opens the chat list and finishes this activity, so back does not return to sign-up.
		showChatList();
	}

	private void showStageTwo() {
		headerText.setText(getResources().getString(R.string.YourCode));
		// The code fragment gets the entered phone before it is pushed.
		confirmCodeFragment.updatePhone(confirmPhoneFragment.getPhone());
		changeCurrentFragment(confirmCodeFragment);
		
	}

	private void showStageThree() {
		headerText.setText(getResources().getString(R.string.YourName));
		changeCurrentFragment(profileInputFragment);
	}
	
	private void sendCode() {

		// The reply arrives as SEND_CODE_RESPONSE and is handled by onSendCodeResponse.
		telegramClient.auth.sendCode(confirmPhoneFragment.getPhone(), 0, Subscriber.ui(this));
	}

	/**
	 * A registered phone signs in behind a dialog. A new phone gets its code checked while the
	 * profile screen is already showing, so the name can be typed before the check reply.
	 */
	private void processCode() {
		if (isRegistred) {
			telegramClient.auth.signIn(confirmPhoneFragment.getPhone(), codeHash, confirmCodeFragment.getCode(), Subscriber.ui(this));
			state = SignupState.SIGNIN_WAITING;
			progressDialog = ProgressDialog.show(this, "", "Signing in", true);
		} else {
			telegramClient.auth.checkCode(confirmPhoneFragment.getPhone(), codeHash, confirmCodeFragment.getCode(), Subscriber.ui(this));
			state = SignupState.CHECK_CODE_WAITING;
			showStageThree();
		}
	}


	private void signup() {
		// Sends phone, hash, code and both name fields; the reply arrives as SIGN_UP_RESPONSE.
		telegramClient.auth.signUp(confirmPhoneFragment.getPhone(), codeHash, confirmCodeFragment.getCode(), profileInputFragment.getFirstName(),
				profileInputFragment.getLastName(), Subscriber.ui(this));
	}

	private void showChatList() {
		Intent intent = new Intent(this, DialogListActivity.class);
		startActivity(intent);
		finish();
	}

	// =========== Event listeners =======================

	public void onInitializedEvent(Event.OnInitializeResponse event) {
		processEvent(InputEvent.INITIALIZED);
	}

	/**
	 * Stores the hash and the flag before sending SEND_CODE_SUCCESS, because that transition may
	 * call processCode, which reads both.
	 */
	public void onSendCodeResponse(Event.OnSendCodeResponse event) {
		if(event.getResult() != Result.SUCCESS){
			Toast.makeText(this, "Error sending code", Toast.LENGTH_LONG).show();
			processEvent(InputEvent.SEND_CODE_ERROR);
		} else {
			codeHash = event.getPhoneCodehash();
			isRegistred = event.isPhoneRegistered();
			processEvent(InputEvent.SEND_CODE_SUCCESS);
		}
	}

	public void onSignInResponse(Event.OnSignInResponse event) {
		if(event.getResult() != Result.SUCCESS){
			Toast.makeText(this, "Error signing in", Toast.LENGTH_LONG).show();
			processEvent(InputEvent.SIGNIN_ERROR);
		} else {
			processEvent(InputEvent.SIGNIN_SUCCESS);
		}
	}

	public void onSignUpResponse(Event.OnSignUpResponse event) {
		if(event.getResult() != Result.SUCCESS){
			Toast.makeText(this, "Error signing up", Toast.LENGTH_LONG).show();
			processEvent(InputEvent.SIGNUP_ERROR);
		} else {
			processEvent(InputEvent.SIGNUP_SUCCESS);
		}
	}

	public void onCheckCodeResponse(Event.OnCheckCodeResponse event) {
		// A reply that arrives but reports a failed check still counts as a wrong code.
		if(event.getResult() != Result.SUCCESS || event.getCheckResult() != Event.OnCheckCodeResponse.CheckResult.SUCCESS){
			Toast.makeText(this, "Code is incorrect", Toast.LENGTH_LONG).show();
			processEvent(InputEvent.CHECK_CODE_RESPONSE_ERROR);
		} else {
			processEvent(InputEvent.CHECK_CODE_RESPONSE_SUCCESS);
		}
	}


	/**
	 * Only reports failure; the state machine is not involved.
	 */
	public void onSendCallResponse(Event.OnSendCallResponse event) {
		if(event.getResult() != Result.SUCCESS){
			Toast.makeText(this, "Can't call", Toast.LENGTH_LONG).show();
		}
	}


	/**
	 * Acts only while the code screen waits for input after the send-code reply. At back-stack
	 * depth 1, next then sends CODE_ENTERED.
	 */
	public void onSMSReceivedEvent(OnSMSReceivedEvent event) {
		if (state == SignupState.CODE_NOT_ENTERED_RESPONDED) {
			confirmCodeFragment.setCode(event.getCode());
			next();
		}
	}

	public void onErrorEvent(Event.OnErrorEvent event) {
		Toast.makeText(this, event.toString(), Toast.LENGTH_LONG).show();
	}

	/**
	 * The post-decrement sends the current value. The first tick sends 59 and leaves 58; the tick
	 * that sends 0 leaves -1, which stops further ticks.
	 */
	public void callTimer() {
		if (state == SignupState.CODE_NOT_ENTERED_RESPONDED && timer >= 0) {
			GlobalEventManager.fire(new Event.OnCallTimerEventOccured(timer--));
		}
	}

	/**
	 * The 0 tick requests a phone call if the code screen is still waiting; every non-negative
	 * tick updates the label.
	 */
	public void onCallTimerEventOccured(Event.OnCallTimerEventOccured event) {
		if (event.getSeconds() == 0 && state == SignupState.CODE_NOT_ENTERED_RESPONDED) {
			telegramClient.auth.sendCall(confirmPhoneFragment.getPhone(), codeHash, Subscriber.ui(this));
		}
		if(event.getSeconds()>=0){
			confirmCodeFragment.updateTimerLabel(event.getSeconds());
		}
	}
}
