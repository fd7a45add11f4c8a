/*
 * Closes any activity built on it when it resumes with no logged-in user, meaning a null login
 * item or an id of zero.
 */
package com.sytatec.android.sierrasecureenforce.activity;

import com.sytatec.android.sierrasecureenforce.SecureParkApplication;
import com.sytatec.android.sierrasecureenforce.types.LoginItem;

public class LoggedActivity extends BaseActivity
{
	@Override
	public void onResume()
	{
		super.onResume();
		
		LoginItem loginItem = SecureParkApplication.getLoginItem();
		if (loginItem == null || loginItem.getId() == 0)
		{
			finish();
		}
	}
}
