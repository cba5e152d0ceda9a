/*
 * Edits the account id and password kept in the application's SharedPreferences. Both fields are
 * read from the preferences in onStart and stay disabled until the change button enables them. The
 * default button refills them from string resources. onPause writes whatever the fields hold back
 * to the preferences.
 */
package kr.co.lantavio.mbox;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

public class SetupAccountFragment extends Fragment implements View.OnClickListener{

	private EditText mID;
	private EditText mPassword;
	private Button mDefaultButton;
	private Button mChangeButton;
	private SharedPreferences prefs;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saveInstanceState) {
		View v= inflater.inflate(R.layout.setup_account_fragment, container, false);
		
		mDefaultButton=(Button) v.findViewById(R.id.defaultButton);
		mDefaultButton.setOnClickListener(this);
		mChangeButton=(Button) v.findViewById(R.id.changeButton);
		mChangeButton.setOnClickListener(this);
		
		mID=(EditText)v.findViewById(R.id.user_id);
		mPassword=(EditText)v.findViewById(R.id.user_pw);
		
		mID.setEnabled(false);
		mPassword.setEnabled(false);
		
		return v;
	}

	@Override
	public void onStart() {
		super.onStart();
		// prefs is set here, so onPause relies on onStart having run first.
		prefs=((WebDiskApp)getActivity().getApplication()).getPrefs();
		
		// When a key is not yet stored, the string resource supplies the shown value.
		String user_id=prefs.getString("user_id", getActivity().getString(R.string.pref_user_id));
		String user_pw=prefs.getString("user_pw", getActivity().getString(R.string.pref_user_pw));
		
		mID.setText(user_id);
		mPassword.setText(user_pw);
	}

	@Override
	public void onPause() {
		super.onPause();
		
		// Both fields are saved on every pause, even when unchanged or still disabled.
		SharedPreferences.Editor editor=prefs.edit();
		editor.putString("user_id", mID.getText().toString());
		editor.putString("user_pw", mPassword.getText().toString());
		editor.commit();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onClick(View v) {
		if(v.getId()==R.id.defaultButton) {
			// This only fills the fields; the defaults are stored at the next pause.
			mID.setText(getActivity().getString(R.string.pref_user_id));
			mPassword.setText(getActivity().getString(R.string.pref_user_pw));
		}  else if(v.getId()==R.id.changeButton) {
			// Enables editing and selects the text so typing replaces it.
			mID.setEnabled(true);
			mID.selectAll();
			mID.requestFocus();
			mPassword.setEnabled(true);
			mPassword.selectAll();
		}
		
	}

}
