package com.obrivio.socialproximity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import com.google.android.gcm.GCMRegistrar;
import com.obrivio.socialproximity.gui.IndexActivity;
import com.obrivio.socialproximity.gui.LoginActivity;
import com.obrivio.socialproximity.services.BackgroundService;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

public class StartTest extends AppTest {

	@Test
	public void launcherWithoutSessionRegistersStartsServiceAndShowsLoginAfterDelay() {
		Robolectric.buildActivity(IndexActivity.class).setup();

		assertNotEquals("", GCMRegistrar.getRegistrationId(app));
		assertEquals(BackgroundService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		ShadowLooper.idleMainLooper(2400, TimeUnit.MILLISECONDS);
		assertNull(nextActivity());
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		assertEquals(LoginActivity.class.getName(), nextActivity());
	}
}
