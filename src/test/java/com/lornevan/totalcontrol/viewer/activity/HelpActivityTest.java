package com.lornevan.totalcontrol.viewer.activity;

import static org.junit.Assert.assertTrue;

import com.lornevan.totalcontrol.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The help page closes on its back control. */
@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {

	@Test
	public void backClosesTheHelpPage() {
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
		help.findViewById(R.id.back).performClick();
		assertTrue(help.isFinishing());
	}
}
