/*
 * Shows the zones of the web service as a radio list filled from a local SQLite cache. On resume
 * the cache is refilled on a background thread when it is empty, has not been filled yet in this
 * process, or is more than an hour old; otherwise it is read directly. Pressing the right button
 * turns the checked button's tag and text into a Zone and starts WhooshPasses with it under the
 * "ZONE" extra. Typed letters, digits and spaces build a prefix that scrolls the list to the first
 * zone starting with it.
 */
package com.garroro.aimsmobile.data.webservices.parkeon.whoosh;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;

import com.garroro.aimsmobile.R;
import com.garroro.aimsmobile.api.AIMSAPIConnectException;
import com.garroro.aimsmobile.api.data.Zone;
import com.garroro.aimsmobile.gui_helpers.DialogHelper;
import com.garroro.aimsmobile.gui_helpers.ProgressDialogHelper;
import com.garroro.aimsmobile.gui_helpers.custom_activities.AIMSMobileActivity;
import com.garroro.aimsmobile.wizard.PicklistItems;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class WhooshZoneSelection extends AIMSMobileActivity
{
	/**
	 * Static, so every instance in the process shares it; it stays null until a fetch returns at
	 * least one zone.
	 */
	public static Date lastRefreshed;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_zones_selection);
		
		ActionBar ab = getActionBar();
		ab.setDisplayHomeAsUpEnabled(true);


		// When cleared() is true, stop() is called and none of the button listeners below are
		// attached.
		if (cleared())
		{
			stop();
			return;
		}

		Button btn = (Button) findViewById(R.id.bottom_action_bar_button_left);
		btn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});

		btn = (Button) findViewById(R.id.bottom_action_bar_button_right);
		btn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Null when no button is checked or the checked button has no tag.
				Integer zone = getValue();
				if (zone == null)
				{
					DialogHelper.showErrorDialog(WhooshZoneSelection.this, "Invalid Zone", "Must select a zone to view");
				}
				else
				{
					// finish() only schedules teardown, so the views read below are still
					// available.
					finish();

					Intent intent = new Intent(WhooshZoneSelection.this, WhooshPasses.class);
					Zone z = new Zone();
					z.code = Integer.toString(zone);
					RadioGroup radio_group = (RadioGroup) findViewById(R.id.activity_zones_selection_radio_group);
					// This works because refreshZones tags each button with an Integer of the zone
					// code, and findViewWithTag matches tags by equals.
					RadioButton radio_button = (RadioButton) radio_group.findViewWithTag(zone);
					z.description = radio_button.getText().toString();
					intent.putExtra("ZONE", z);
					startActivity(intent);
				}
			}
		});

		ImageButton keyboard = (ImageButton) findViewById(R.id.bottom_action_bar_button_keyboard);
		keyboard.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
				imm.toggleSoftInputFromWindow(v.getWindowToken(), 0, 0);
			}
		});
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		
		// The cached zone count is read first so that an empty cache forces a fetch even within
		// the hour.
		WhooshSQLiteHelper dbhelper = new WhooshSQLiteHelper(this);
		dbhelper.open();
		int zone_count = dbhelper.getAllZones().size();
		dbhelper.close();
		
		Date currentTime = new Date();
		boolean oneHourHasElapsed = false;
		if (lastRefreshed != null)
		{
			// Example: refreshed at 10:00:00.000 gives a limit of 11:00:00.000, so a resume at
			// 11:00:00.001 triggers a fetch.
			long diff = lastRefreshed.getTime() + 3600000;
			oneHourHasElapsed = diff < currentTime.getTime();
		}
		
		if (lastRefreshed == null || oneHourHasElapsed || zone_count == 0)
		{
			final ProgressDialogHelper.EDCProgressDialog progressDialog;
			progressDialog = ProgressDialogHelper.showEDCProgressDialog(
					WhooshZoneSelection.this,
					"Loading Zones",
					"Please wait... ");
	
			Thread getZonesThread = new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					WhooshWebService ws = new WhooshWebService();
					Integer sessionId = null;
					try
					{
						sessionId = ws.CreateSession();
						Zone[] zones = ws.GetZones(sessionId);
						// Zones are stored in their natural order, so the list shows them in that
						// order.
						Arrays.sort(zones);
	
						// An empty reply leaves the old cache and lastRefreshed alone, so the next
						// resume tries again.
						if (zones.length > 0)
						{
							WhooshSQLiteHelper dbhelper = new WhooshSQLiteHelper(WhooshZoneSelection.this);
							dbhelper.open();
							// The table is emptied before inserting, so the cache holds only the
							// latest set.
							dbhelper.clearTable();
							for (Zone zone : zones)
								dbhelper.insertZone(zone);
							dbhelper.close();

							lastRefreshed = new Date();
						}
					}
					catch (Exception e)
					{
					}
					finally
					{
						try
						{
							// The session is closed only if CreateSession returned one, even when
							// a later step threw.
							if (sessionId != null)
								ws.TerminateSession(sessionId);
						}
						catch (AIMSAPIConnectException e)
						{
						}
					}
					// Runs whether the fetch succeeded or failed; refreshZones then shows the
					// cache, or a dialog that closes the screen when the cache is empty.
					runOnUiThread(new Runnable()
					{
						public void run()
						{
							refreshZones();
						}
					});
					progressDialog.dismiss();
				}
			});
			getZonesThread.start();
		}
		else
		{
			refreshZones();
		}
	}

	/**
	 * Reads the Integer tag of the checked button; getCheckedRadioButtonId returns -1 when nothing
	 * is checked, which gives null.
	 */
	private Integer getValue()
	{
		RadioGroup radio_group = (RadioGroup) findViewById(R.id.activity_zones_selection_radio_group);
		int id = radio_group.getCheckedRadioButtonId();
		Integer val = null;
		if (id >= 0)
		{
			RadioButton radio_button = (RadioButton) radio_group.findViewById(id);
			if (radio_button != null)
			{
				Object tag = radio_button.getTag();
				if (tag != null)
				{
					val = ((Integer) tag).intValue();
				}
			}
		}
		return val;
	}

	/**
	 * Rebuilds the radio list from the cache and touches views, so it must run on the UI thread.
	 */
	public void refreshZones()
	{
		PicklistItems picklist = new PicklistItems();
		WhooshSQLiteHelper dbhelper = new WhooshSQLiteHelper(this);
		dbhelper.open();
		List<Zone> zones = dbhelper.getAllZones();
		dbhelper.close();
		if (zones.size() == 0)
		{
			DialogHelper.showConfirmDialog(this, "Unable to Connect", "Unable to Connect to Parkeon", new DialogHelper.DialogButtonClick()
			{
				@Override
				public void onClick()
				{
					finish();
				}
			});
		}
		else
		{
			for (Zone z : zones)
			{
				// Zone codes must parse as integers; Integer.parseInt throws NumberFormatException
				// otherwise.
				picklist.Items.add(new PicklistItems.PicklistItem(z.description, Integer.parseInt(z.code)));
			}

			RadioGroup radio_group = (RadioGroup) findViewById(R.id.activity_zones_selection_radio_group);
			// Clearing first stops each resume from appending a second copy of the list.
			radio_group.removeAllViews();
			for (int i = 0; i < picklist.Items.size(); i++)
			{
				PicklistItems.PicklistItem item = picklist.Items.get(i);
				RadioButton radio_button = new RadioButton(this);
				radio_button.setTag(Integer.valueOf(item.Value));
				radio_button.setText(item.Description);
				radio_button.setTextAppearance(this, R.style.white_text_view);
				radio_button.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				// Rows 1, 3, 5 and so on get the alternate background.
				if (i % 2 != 0) radio_button.setBackgroundResource(R.drawable.on_red_alt_row_background);
				radio_group.addView(radio_button);
			}
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		keyDownTracking(event);

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Time of the last accepted letter, digit or space; null until the first one.
	 */
	protected Date last_press;
	protected StringBuilder intercepted_keys = new StringBuilder();

	/**
	 * Keeps a typed prefix: a gap of more than two seconds since the last accepted key starts a
	 * new prefix, delete clears it, and letters, digits and spaces are appended.
	 */
	public void keyDownTracking(KeyEvent event)
	{
		final Date now = new Date();

		if (last_press == null)
		{
			// do nothing
		}
		else
		{
			// determine if so many milliseconds have passed since last keystroke
			Long milliseconds = Long.valueOf(2000);

			Date time_expired = new Date(last_press.getTime() + milliseconds);

			// Date.compareTo returns 1 only when now is later; example: last press at 0 ms and a
			// key at 2500 ms is past the 2000 ms limit, so the prefix restarts.
			if (now.compareTo(time_expired) == 1)
			{
				// reset intercepted_keys so that arbitrary keystrokes don't get picked up
				intercepted_keys = new StringBuilder();
			}
		}


		// clear key map
		int keyCode = event.getKeyCode();
		// Delete clears the whole prefix, not just the last character.
		if (keyCode == KeyEvent.KEYCODE_DEL)
		{

			intercepted_keys = new StringBuilder();

		}
		else if (Character.isLetterOrDigit(event.getUnicodeChar()) || keyCode == KeyEvent.KEYCODE_SPACE)
		{
			last_press = now;

			int c = event.getUnicodeChar();
			intercepted_keys.append(Character.toChars(c));
		}

		// Runs for any key while a prefix exists, even one that added nothing.
		if (intercepted_keys.length() > 0)
		{
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					// Reads intercepted_keys when the runnable runs, not when it was posted.
					processKeyTracking(intercepted_keys.toString());
				}
			});
		}
	}

	public void processKeyTracking(String str)
	{
		scrollTo(str);
	}

	/**
	 * Scrolls to the first button whose text starts with str, ignoring case; nothing happens if
	 * none matches.
	 */
	public void scrollTo(String str)
	{
		final ScrollView scroll_view = (ScrollView) findViewById(R.id.activity_zones_selection_scroll_view);
		final RadioGroup radio_group = (RadioGroup) findViewById(R.id.activity_zones_selection_radio_group);

		final int strlen = str.length();
		// take strlen from each value and compare str to the substring
		for (int i = 0; i < radio_group.getChildCount(); i++)
		{
			final RadioButton radio_button = (RadioButton) radio_group.getChildAt(i);
			String text = radio_button.getText().toString();
			// Shorter labels are skipped so substring cannot go past their end.
			if (text.length() >= str.length())
			{
				String sub = text.substring(0, strlen);
				if (sub.equalsIgnoreCase(str))
				{

					// Posted so the scroll uses the button's laid-out position.
					scroll_view.post(new Runnable()
					{
						@Override
						public void run()
						{
							// Centres the button: bottom 500, view height 400 and button height 40
							// give 500 - 200 - 20 = 280.
							scroll_view.scrollTo(0, (radio_button.getBottom() - (scroll_view.getHeight() / 2)) - (radio_button.getHeight() / 2));
						}
					});

					break;
				}
			}
		}
	}
}
