/*
 * Hosts the setup screens from the setup_layout layout.
 */
package kr.co.lantavio.mbox;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

public class SetupActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setup_layout);
	}


	@Override
	public void onBackPressed() {
		// When the layout has no setup_content view, a fragment in setup_menu whose tag is not
		// "setup_menu" is removed with a slide-out animation, and the activity does not close.
		if(findViewById(R.id.setup_content)==null) {
			Fragment fragment=getSupportFragmentManager().findFragmentById(R.id.setup_menu);
			if(!fragment.getTag().equals("setup_menu")) {
				FragmentTransaction ft=getSupportFragmentManager().beginTransaction();
				ft.setCustomAnimations(R.anim.in_from_right, R.anim.out_to_right);
				ft.remove(fragment);
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
				ft.commit();
				return;
			}
		}
		
		super.onBackPressed();
	}

}
