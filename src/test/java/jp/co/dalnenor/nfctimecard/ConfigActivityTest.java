/*
 * Checks that choosing device mode with a radius in the settings screen saves both values, shows
 * them again on a freshly started screen, and then decides whether the background service offers a
 * punch prompt.
 */
package jp.co.dalnenor.nfctimecard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ConfigActivityTest extends AppTestBase {

	@Test
	public void deviceModeRadiusIsSavedShownAgainAndUsedByTheService() {
		menu(0);
		ConfigActivity config = openNext(ConfigActivity.class).get();
		((RadioButton) config.findViewById(R.id.radiobutton_mode_0)).setChecked(true);
		((EditText) config.findViewById(R.id.edittext_radius)).setText("250");
		config.findViewById(R.id.button_ok).performClick();
		// After OK the screen must be finishing; the saved values are then read back from a new
		// instance below.
		assertTrue(config.isFinishing());

		ConfigActivity again = start(ConfigActivity.class);
		assertEquals(R.id.radiobutton_mode_0, ((RadioGroup) again.findViewById(R.id.radiogroup_mode)).getCheckedRadioButtonId());
		assertEquals("250", text(again, R.id.edittext_radius));

		// 半径250m：300m先は範囲外、200m先は範囲内
		addLocationStaff("高橋");
		// The service is created only after the settings are saved and the located staff member
		// exists, and the two moves below fall on either side of the 250 radius.
		Robolectric.buildService(MainService.class).create();
		assertNull(moveNorth(0.3));
		assertEquals(PunchDialogActivity.class.getName(), moveNorth(0.2).getComponent().getClassName());
	}
}
