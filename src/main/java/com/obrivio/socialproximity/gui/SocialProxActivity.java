/*
 * ActionBarSherlock base for the app's screens, holding a controller field that subclasses assign,
 * as SearchResultActivity does in onCreate.
 */
package com.obrivio.socialproximity.gui;

import com.actionbarsherlock.app.SherlockActivity;
import com.obrivio.socialproximity.controller.Controller;

/**
 * Base of the screens reached after log in; each sets the controller it works through.
 */
public class SocialProxActivity extends SherlockActivity {
	protected Controller controller;
}
