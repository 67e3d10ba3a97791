/*
 * Lists the controller's current result list through a FriendResultAdapter that is built once, in
 * onCreate. On every resume the adapter is told its data changed, so edits made to that list while
 * another screen was in front show up on return.
 */
package com.obrivio.socialproximity.gui;

import android.os.Bundle;
import android.widget.ListView;

import com.obrivio.socialproximity.R;
import com.obrivio.socialproximity.controller.Controller;

/**
 * Lists the people found by the last search, which ResearchFriendActivity left in the controller.
 */
public class SearchResultActivity extends SocialProxActivity {
	private FriendResultAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_result);
		// Must be set before the next line, which reads the result list through it.
		controller = Controller.getInstance();

		adapter = new FriendResultAdapter(this, controller.getResultList());
		((ListView) findViewById(R.id.result_list)).setAdapter(adapter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A chat may have removed a blacklisted person from the results meanwhile.
		adapter.notifyDataSetChanged();
	}
}
