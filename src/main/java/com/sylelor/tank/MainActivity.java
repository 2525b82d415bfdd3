/*
 * Acts as a trampoline: once its window is attached, it starts UnityMainActivity with a copy of
 * its own intent's extras and then finishes itself.
 */
package com.sylelor.tank;

import android.app.Activity;
import android.content.Intent;

public class MainActivity extends Activity {

	public MainActivity() { }
	
	@Override
	public void onAttachedToWindow (){
		super.onAttachedToWindow ();
		
		Intent intent = new Intent(MainActivity.this, UnityMainActivity.class);
		intent.putExtras(getIntent());
		startActivity(intent);
		finish();
	}
	 
}
