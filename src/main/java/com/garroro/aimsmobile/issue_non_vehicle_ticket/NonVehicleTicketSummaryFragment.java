/*
 * Shows a wizard page that lists a non-vehicle ticket's fields as label and value rows, and opens
 * an editor dialog activity when certain rows are tapped. onCreateView builds the candidate field
 * list from DataFields.allNonVehicleTicketFields, adding extra violation slots and per-split bylaw
 * rows by config. It then restores any value the WizardActivity holds for this page's position.
 * setValue stores the ticket and refills the adapter with only the fields that are not skipped and
 * have data, and the adapter's getView formats each value from the ticket and the data files.
 * setValue depends on listAdapter and datafields, so onCreateView must run before it.
 */
package com.garroro.aimsmobile.issue_non_vehicle_ticket;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garroro.aimsmobile.data.Constants;
import com.garroro.aimsmobile.R;
import com.garroro.aimsmobile.data.Config;
import com.garroro.aimsmobile.data.DataFields;
import com.garroro.aimsmobile.data.Ticket;
import com.garroro.aimsmobile.gui_helpers.DialogHelper;
import com.garroro.aimsmobile.gui_helpers.EDCFragmentDialogActivity;
import com.garroro.aimsmobile.util.DataFile;
import com.garroro.aimsmobile.util.DataFiles;
import com.garroro.aimsmobile.util.KeyboardUtils;
import com.garroro.aimsmobile.util.StringUtils;
import com.garroro.aimsmobile.wizard.IWizardFragment;
import com.garroro.aimsmobile.wizard.WizardActivity;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class NonVehicleTicketSummaryFragment extends Fragment implements IWizardFragment
{
	/**
	 * Starts empty on each view creation; only setValue adds rows to it.
	 */
	private TicketListAdapter listAdapter;
	/**
	 * Candidate fields in display order; setValue filters this list per ticket and never changes
	 * it.
	 */
	private List<DataFields> datafields;
    /**
     * Set only by setValue; while it is null, getView draws labels without values.
     */
    private Ticket ticket = null;
    /**
     * Read on each row tap: it decides whether an edit is saved and whether public comments can be
     * opened outside issuing.
     */
    public boolean editing = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Bundle args = getArguments();

		// Stays -1 when the arguments carry no "position", and that -1 is still passed to the
		// wizard's getValue below.
		int position = -1;

		if (args != null && args.containsKey("position"))
		{
			position = args.getInt("position");

			((WizardActivity) getActivity()).createNewFragmentKey(position, getTag());
		}

        View view = inflater.inflate(R.layout.wizard_ticket_summary, container, false);

		TextView prompt = (TextView) view.findViewById(R.id.wizard_ticket_summary_prompt);

		if (args != null && args.containsKey("prompt"))
		{
			prompt.setText(args.getString("prompt"));
		}
		else
		{
			// Without a "prompt" argument the prompt takes no layout space at all.
			prompt.setVisibility(View.GONE);
		}

		ListView listView = (ListView) view.findViewById(R.id.wizard_ticket_summary_listview);
		// Rows are inflated by the adapter itself, so the resource passed here only satisfies the
		// ArrayAdapter constructor.
		listView.setAdapter(listAdapter = new TicketListAdapter(getActivity(), R.layout.wizard_ticket_summary_row));
		listView.setOnItemClickListener(new TicketOnItemClickListener());

		// Rebuilt on every view creation, so a config change shows up the next time the view is
		// created.
		datafields = new ArrayList<>();

		for (DataFields datafield : DataFields.allNonVehicleTicketFields)
		{
			switch (datafield)
			{
                // The first violation expands into its own rows plus those of the extra slots.
                // With max violations 3 and per-split bylaws enabled, the list gets eight entries:
                // VIOLCODEID_0, VIOLSECTION_0, NVT_BYLAWID_1, VIOLCODEID_1, VIOLSECTION_1,
                // NVT_BYLAWID_2, VIOLCODEID_2, VIOLSECTION_2. With max 1, it gets only the first
                // two.
                case VIOLCODEID_0:
                {
                    datafields.add(datafield);
                    datafields.add(DataFields.VIOLSECTION_0);

                    if (Config.getMaxNVTViolations() > 1)
                    {
                        if (Config.isFieldEnabled(DataFields.SELECT_BYLAW_PER_SPLIT_TICKET))
                        {
                            datafields.add(DataFields.NVT_BYLAWID_1);
                        }

                        datafields.add(DataFields.VIOLCODEID_1);
                        datafields.add(DataFields.VIOLSECTION_1);
                    }

                    if (Config.getMaxNVTViolations() > 2)
                    {
                        if (Config.isFieldEnabled(DataFields.SELECT_BYLAW_PER_SPLIT_TICKET))
                        {
                            datafields.add(DataFields.NVT_BYLAWID_2);
                        }

                        datafields.add(DataFields.VIOLCODEID_2);
                        datafields.add(DataFields.VIOLSECTION_2);
                    }

                    break;
                }
				case NVT_PRIVATE_COMMENTS:
				{
					// Private comments are listed only when the host is not IssueNonVehicleTicket.
					if(!(getActivity() instanceof IssueNonVehicleTicket)) {
						datafields.add(datafield);
					}

					break;
				}
				// Fields not to show on summary
				case AGENCYID:
				case TICKET_CONTACT_FIRST_NAME:
				case TICKET_CONTACT_LAST_NAME:
				case TICKET_CONTACT_STREET1:
				case TICKET_CONTACT_STREET2:
				case TICKET_CONTACT_STREET3:
				case TICKET_CONTACT_CITY:
				case TICKET_CONTACT_ZIP:
				case TICKET_DELIVERY_OPTION:
				case GPS_LATITUDE:
				case GPS_LONGITUDE:
				case GPS_ACCURACY:
				case NVT_SAVE_SCREEN:
				case NVT_SUMMARY_SCREEN:
					break;

				default:
				{
					datafields.add(datafield);

					break;
				}
			}
		}

        if (getActivity() instanceof WizardActivity)
        {
            // Restores the ticket kept by the wizard for this page. Because getView() is still
            // null at this point, setValue skips hiding the keyboard here.
            if (((WizardActivity) getActivity()).getValue(position) != null)
            {
                this.setValue(((WizardActivity) getActivity()).getValue(position));
            }
        }

		return view;
	}

	@Override
	public String getValue()
	{
		// The summary gives the wizard no value of its own.
		return null;
	}

	@Override
	public void setValue(Object value)
	{
		// The cast throws ClassCastException for any non-null value that is not a Ticket.
		setValue((Ticket) value);
	}

	/**
	 * Clears the adapter and rebuilds it from datafields. A field must first pass
	 * IssueNonVehicleTicket.skipPage, then the hasData checks below. For example, a ticket with
	 * violations in slots 0 and 1 only loses the NVT_BYLAWID_2, VIOLCODEID_2 and VIOLSECTION_2
	 * rows.
	 */
	public void setValue(Ticket ticket)
	{
		this.ticket = ticket;

		listAdapter.clear();

		for (DataFields datafield : datafields)
		{
			if(IssueNonVehicleTicket.skipPage(ticket, datafield))
			{
				continue;
			}

			// Fields without a case below are always listed once they are not skipped.
			boolean hasData = true;

			switch (datafield)
			{
				case TICKET_UPLIFT_AMOUNT:
				case TICKET_UPLIFT_DATE:
				{
					// Both uplift rows are driven by the uplift date alone, so an amount is never
					// shown without a date.
					if (ticket.getUpliftDate() == null)
					{
						hasData = false;
					}

					break;
				}
				case TICKET_DISCOUNT_AMOUNT:
				case TICKET_DISCOUNT_DATE:
				{
					// The discount rows follow the same rule, keyed on the discount date.
					if (ticket.getDiscountDate() == null)
					{
						hasData = false;
					}

					break;
				}
                case VIOLCODEID_1:
                {
                    // Slots 1 and 2 are optional. Slot 0's code row has no case here, so it is
                    // listed whenever it is not skipped.
                    if (ticket.getViolation(1) == null)
                    {
                        hasData = false;
                    }

                    break;
                }
                case VIOLCODEID_2:
                {
                    if (ticket.getViolation(2) == null)
                    {
                        hasData = false;
                    }

                    break;
                }
                case VIOLSECTION_0:
                {
                    try
                    {
                        // The section row is hidden when the violation is absent or its SECTION
                        // column is empty. Any exception from the lookup or the cast also hides
                        // it, instead of showing "ERROR" later.
                        if(ticket.getViolation(0) == null || StringUtils.isNullOrEmpty((String) DataFiles.Violations.Select(ticket.getViolation(0).getViolCodeID(), "SECTION")[0]))
                        {
                            hasData = false;
                        }
                    }
                    catch (Exception e)
                    {
                        hasData = false;
                    }

                    break;
                }
				case VIOLSECTION_1:
				{
					try
					{
						if(ticket.getViolation(1) == null || StringUtils.isNullOrEmpty((String) DataFiles.Violations.Select(ticket.getViolation(1).getViolCodeID(), "SECTION")[0]))
						{
							hasData = false;
						}
					}
					catch (Exception e)
					{
						hasData = false;
					}

					break;
				}
				case VIOLSECTION_2:
				{
					try
					{
						if(ticket.getViolation(2) == null || StringUtils.isNullOrEmpty((String) DataFiles.Violations.Select(ticket.getViolation(2).getViolCodeID(), "SECTION")[0]))
						{
							hasData = false;
						}
					}
					catch (Exception e)
					{
						hasData = false;
					}

					break;
				}
                case NVT_BYLAW:
                {
                    // The bylaw row needs both a location and a bylaw id on it.
                    if (ticket.Location == null || ticket.Location.bylawid == null)
                    {
                        hasData = false;
                    }

                    break;
                }
				case NVT_BYLAWID_1:
				{
					// A bylaw id of zero or less counts as unset, and the row also needs the
					// matching violation slot to be filled.
					if (ticket.getViolation(1) == null || ticket.bylawid_1 <= 0)
					{
						hasData = false;
					}

					break;
				}
				case NVT_BYLAWID_2:
				{
					if (ticket.getViolation(2) == null || ticket.bylawid_2 <= 0)
					{
						hasData = false;
					}

					break;
				}
				default:
				{
					break;
				}
			}

			if (hasData)
			{
				listAdapter.add(datafield);
			}
		}

        // Skipped when called from inside onCreateView, because the view has not been returned
        // yet.
        if (getView() != null)
        {
            KeyboardUtils.hideKeyboard(getActivity());
        }
	}

	/**
	 * Decides from the tapped field and the host whether to open the editor, and what flags to
	 * pass it.
	 */
	private class TicketOnItemClickListener implements ListView.OnItemClickListener
	{
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long l)
		{
			// True when this summary is shown while a ticket is being issued.
			final boolean finalIssuing = getActivity() instanceof IssueNonVehicleTicket;

			final DataFields selectedField = listAdapter.getItem(position);
			// Only open the editor for fields that may be changed from the summary
			if (!(finalIssuing || selectedField == DataFields.NVT_PRIVATE_COMMENTS || (selectedField == DataFields.NVT_PUBLIC_COMMENTS && !editing) || (selectedField == DataFields.TICKET_OBSERVED_DATE_TIME && finalIssuing)))
			{
				// While issuing, every row passes this gate. Outside issuing, only private
				// comments pass, plus public comments when not editing. Passing the gate does not
				// guarantee an editor, because the switch further down may still return.
				return;
			}

			// Every editable field opens the same dialog activity; the "data_field" extra selects
			// which editor it shows.
			final Intent intent = new Intent(getActivity(), EDCFragmentDialogActivity.EDCNonVehicleTicketFragmentDialog.class);
			final Bundle bundle = new Bundle();

			switch (selectedField)
			{
				case VIOLSECTION_0:
				{
					// Section rows have no editor of their own. The section is read from the
					// chosen violation code, so tapping a section row edits that code.
					bundle.putString("data_field", DataFields.VIOLCODEID_0.toString());
					break;
				}
				case VIOLSECTION_1:
				{
					bundle.putString("data_field", DataFields.VIOLCODEID_1.toString());
					break;
				}
				case VIOLSECTION_2:
				{
					bundle.putString("data_field", DataFields.VIOLCODEID_2.toString());
					break;
				}
				default:
				{
					bundle.putString("data_field", selectedField.toString());
					break;
				}
			}

            // The editor receives the whole current ticket, not only the tapped field.
            bundle.putSerializable("ticket", ticket);

			switch (selectedField)
			{
				case VIOLCODEID_0:
				case VIOLSECTION_0:
				case NVT_BYLAWID_1:
				case VIOLCODEID_1:
				case VIOLSECTION_1:
				case NVT_BYLAWID_2:
				case VIOLCODEID_2:
				case VIOLSECTION_2:
				case TICKET_OBSERVED_DATE_TIME:
				case TICKET_CONTACT_ID_NUMBER:
				case TICKET_CONTACT_NAME:
				case TICKET_CONTACT_DOB:
				case TICKET_CONTACT_ADDRESS_SEARCH:
				case TICKET_CONTACT_ADDRESS:
				case TICKET_CONTACT_CITY_ZIP:
				case TICKET_CONTACT_STATE:
				case NVT_LOCATION_BLOCK_NUM:
				case NVT_LOCATION_DIRECTION:
				case NVT_LOCATION_STREET:
				case NVT_LOCATION_CROSS_STREET_1:
				case NVT_LOCATION_CROSS_STREET_2:
				case NVT_PUBLIC_COMMENTS:
				{
					// For these fields the editor is told to save only when an existing ticket is
					// being edited.
					if (editing)
					{
						bundle.putBoolean("save", true);
					}

                    break;
				}
				case NVT_PRIVATE_COMMENTS:
				{
					// Private comments follow the opposite rule: they are saved right away only
					// while issuing.
					if (finalIssuing)
					{
						bundle.putBoolean("save", true);
					}

					break;
				}
				// The case number opens its editor with no save flag.
				case NVT_CASE_NUMBER:
				{
                    break;
                }
				case NVT_BYLAW:
				{
					// The editor opens only if the user confirms. In this case the save flag is
					// set when not issuing, which is the reverse of the editing rule used above.
					DialogHelper.showConfirmDialog(getActivity(), "Change Bylaw?", "Changing the Bylaw will remove any mismatched violations from the ticket. Do you want to continue?", new DialogHelper.DialogButtonClick()
					{
						@Override
						public void onClick()
						{
							if (!finalIssuing)
							{
								bundle.putBoolean("save", true);
							}

							intent.putExtras(bundle);
							getActivity().startActivityForResult(intent, Constants.TICKET_FRAGMENT_REQUEST_CODE);
						}
					}, DialogHelper.AlertType.two_button);

					// Returns so the shared launch below does not open the editor before the user
					// confirms.
					return;
				}
                case DELIVERY_SCREEN:
                {
                    // The delivery editor is told to hide its save control.
                    bundle.putBoolean("hide_save", true);
                    break;
                }
                default:
                {
                    // Any field not listed above opens nothing, even when it passed the gate. For
                    // example, TICKET_AMOUNT tapped while issuing ends here.
                    return;
                }
			}

            intent.putExtras(bundle);
            // Launched from the activity, so the result goes to the host activity's
            // onActivityResult with TICKET_FRAGMENT_REQUEST_CODE.
            getActivity().startActivityForResult(intent, Constants.TICKET_FRAGMENT_REQUEST_CODE);
		}
	}

	/**
	 * Turns each DataFields entry into a row with a label and, once a ticket is set, its formatted
	 * value.
	 */
	private class TicketListAdapter extends ArrayAdapter<DataFields>
	{
		private LayoutInflater inflater;

		TicketListAdapter(Context context, int resource)
		{
			super(context, resource);
			inflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			DataFields datafield = getItem(position);

			View view;

			// Build view
			view = inflater.inflate(R.layout.wizard_ticket_summary_row, parent, false);

			// A fresh row is inflated on each call and convertView is not used, so only odd rows
			// need their background set; even rows keep the layout default.
			if (position % 2 != 0)
			{
				view.setBackgroundResource(R.drawable.on_red_alt_row_background);
			}

			TextView prompt = (TextView) view.findViewById(R.id.wizard_ticket_summary_row_prompt);

			// The public comments label depends on the host: plain "Comments:" while issuing,
			// because private comments are not listed then.
			if (datafield == DataFields.NVT_PUBLIC_COMMENTS) {
				if (getActivity() instanceof IssueNonVehicleTicket) {
					prompt.setText("Comments:");
				} else {
					prompt.setText("Pub. Comm.:");
				}
			} else if (datafield == DataFields.NVT_PRIVATE_COMMENTS) {
				prompt.setText("Priv. Comm.:");
			}
			else
			{
				// All other labels come from DataFields.getLabel with a colon appended.
				prompt.setText(DataFields.getLabel(datafield) + ":");
			}

			if (ticket != null)
			{
                String summaryText;

				try
                {
                    summaryText = null;

                    // Each case reads the ticket or a data-file lookup. Any exception, such as a
                    // null contact or location or a lookup with no rows, turns the value into
                    // "ERROR".
                    switch (datafield)
                    {
						case TICKET_CONTACT_ACCOUNT_NUMBER:
							summaryText = ticket.AccountContact.AccountNumber;
							break;
						case TICKET_CONTACT_ID_NUMBER:
							summaryText = ticket.AccountContact.IDNumber;
							break;
						case TICKET_CONTACT_NAME:
							// Missing name parts become empty strings before joining and trimming.
							// First name "Ann" with a null last name gives "Ann"; both null gives
							// an empty, non-null value.
							summaryText = ((ticket.AccountContact.FirstName != null ? ticket.AccountContact.FirstName : "") + " " + (ticket.AccountContact.LastName != null ? ticket.AccountContact.LastName : "")).trim();
							break;
						case TICKET_CONTACT_DOB:
							summaryText = ticket.AccountContact.DateOfBirth;
							break;
						case TICKET_CONTACT_ADDRESS_SEARCH:
							summaryText = ticket.AccountContact.Street1;
							break;
						case TICKET_CONTACT_ADDRESS:
						{
							// Joins the non-empty street lines with ", ". For example, "12 Main
							// St", null and "Apt 3" give "12 Main St, Apt 3".
							StringBuilder stringBuilderAddress = new StringBuilder();

							if (ticket.AccountContact.Street1 != null && !ticket.AccountContact.Street1.isEmpty())
							{
								stringBuilderAddress.append(ticket.AccountContact.Street1);
							}
							if (ticket.AccountContact.Street2 != null && !ticket.AccountContact.Street2.isEmpty())
							{
								stringBuilderAddress.append(", ").append(ticket.AccountContact.Street2);
							}
							if (ticket.AccountContact.Street3 != null && !ticket.AccountContact.Street3.isEmpty())
							{
								stringBuilderAddress.append(", ").append(ticket.AccountContact.Street3);
							}

							summaryText = stringBuilderAddress.toString();

							break;
						}
                        case TICKET_CONTACT_CITY_ZIP:
                            summaryText = ticket.AccountContact.City + ", " + ticket.AccountContact.Zip;
                            break;
                        case TICKET_CONTACT_STATE:
                            // Shows the state's CODE column, looked up by stateid.
                            summaryText = (String) DataFiles.States.Select(ticket.AccountContact.stateid, "CODE")[0];
                            break;
                        case NVT_LOCATION_BLOCK_NUM:
                            summaryText = ticket.Location.BlockNumber;
                            break;
                        case NVT_LOCATION_DIRECTION:
                        {
                            summaryText = null;

								// With no direction id the value stays null, so the row shows no
								// value.
								if(ticket.Location.directionid != null)
								{
	                                summaryText = (String) DataFiles.Directions.Select(ticket.Location.directionid, "CODE")[0];
								}
                            break;
                        }
                        case NVT_LOCATION_STREET:
                            summaryText = ticket.Location.Street;
                            break;
                        case NVT_LOCATION_CROSS_STREET_1:
                            summaryText = ticket.Location.crossStreet1;
                            break;
                        case NVT_LOCATION_CROSS_STREET_2:
                            summaryText = ticket.Location.crossStreet2;
                            break;
						case TICKET_ISSUE_DATE_TIME:
						{
							// Short date and short time in the default locale, joined by a space.
							summaryText = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault()).format(ticket.IssueDate) + " " + DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault()).format(ticket.IssueDate);

							break;
						}
						case TICKET_OBSERVED_DATE_TIME:
						{
							summaryText = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault()).format(ticket.ObservedDate) + " " + DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault()).format(ticket.ObservedDate);

							break;
						}
						case PRECINCTID:
						{
							// Precinct rows are keyed by precinct and agency together. The
							// DESCRIPTION of the first matching row is shown, and an empty result
							// throws on rows[0], which shows as "ERROR".
							summaryText = (String) (DataFiles.Precincts.Select(DataFile.BinarySearchComparison.get("PRECINCTID", ticket.Location.precinctid, "AGENCYID", ticket.agencyid), new String[]{"AGENCYID", "PRECINCTID"}, new String[] {"DESCRIPTION"}, DataFile.NO_ROW_FILTER, -1).rows[0].getField("DESCRIPTION").getValue());

							break;
						}
                        case NVT_BYLAW:
                            summaryText = (String) DataFiles.ByLaws.Select(ticket.Location.bylawid, "DESCRIPTION")[0];
                            break;
                        case TICKET_UPLIFT_AMOUNT:
                        {
                            BigDecimal discountUpliftAmount = ticket.getUpliftAmount();

                            // A missing amount leaves the value blank rather than formatting zero.
                            if (discountUpliftAmount == null)
                            {
                                summaryText = null;
                                break;
                            }

                            // Currency format of the default locale.
                            summaryText = NumberFormat.getCurrencyInstance().format(discountUpliftAmount);

                            break;
                        }
                        case TICKET_UPLIFT_DATE:
                        {
                            Date discountUpliftDate = ticket.getUpliftDate();

                            if (discountUpliftDate == null)
                            {
                                summaryText = null;
                                break;
                            }

                            summaryText = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault()).format(discountUpliftDate);
                            break;
                        }
                        case TICKET_DISCOUNT_AMOUNT:
                        {
                            BigDecimal discountAmount = ticket.getDiscountAmount();

                            if (discountAmount == null)
                            {
                                summaryText = null;
                                break;
                            }

                            summaryText = NumberFormat.getCurrencyInstance().format(discountAmount);

                            break;
                        }
                        case TICKET_DISCOUNT_DATE:
                        {
                            Date discountDate = ticket.getDiscountDate();

                            if (discountDate == null)
                            {
                                summaryText = null;
                                break;
                            }

                            summaryText = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault()).format(discountDate);
                            break;
                        }
						case TICKET_AMOUNT:
						{
							summaryText = NumberFormat.getCurrencyInstance().format(ticket.getAmount());

							break;
						}
                        case VIOLCODEID_0:
                        {
                            // Code rows show the violation's DISPLAYTEXT, while section rows show
                            // its SECTION column for the same code.
                            summaryText = (String) DataFiles.Violations.Select(ticket.getViolation(0).getViolCodeID(), "DISPLAYTEXT")[0];

                            break;
                        }
                        case VIOLSECTION_0:
                            summaryText = (String) DataFiles.Violations.Select(ticket.getViolation(0).getViolCodeID(), "SECTION")[0];
                            break;
                        case VIOLCODEID_1:
                            summaryText = (String) DataFiles.Violations.Select(ticket.getViolation(1).getViolCodeID(), "DISPLAYTEXT")[0];
                            break;
						case NVT_BYLAWID_1:
							// Per-split bylaw rows show the DESCRIPTION of the bylaw chosen for
							// that violation slot.
							summaryText = (String) DataFiles.ByLaws.Select(ticket.bylawid_1, "DESCRIPTION")[0];
							break;
                        case VIOLSECTION_1:
                            summaryText = (String) DataFiles.Violations.Select(ticket.getViolation(1).getViolCodeID(), "SECTION")[0];
                            break;
                        case VIOLCODEID_2:
                            summaryText = (String) DataFiles.Violations.Select(ticket.getViolation(2).getViolCodeID(), "DISPLAYTEXT")[0];
                            break;
						case NVT_BYLAWID_2:
							summaryText = (String) DataFiles.ByLaws.Select(ticket.bylawid_2, "DESCRIPTION")[0];
							break;
                        case VIOLSECTION_2:
                            summaryText = (String) DataFiles.Violations.Select(ticket.getViolation(2).getViolCodeID(), "SECTION")[0];
                            break;
						case NVT_PUBLIC_COMMENTS:
                            summaryText = ticket.PublicComments;
                            break;
						case NVT_CASE_NUMBER:
							summaryText = ticket.CaseNumber;
							break;
						case DELIVERY_SCREEN:
							// Shows the delivery option's toString form.
							summaryText = ticket.delivery_option.toString();
							break;
						case NVT_PRIVATE_COMMENTS:
							summaryText = ticket.PrivateComments;
							break;
						case BADGEID:
							// Badge numbers are looked up by agency and badge id together; the
							// observer row below uses ObservedBadgeid with the same agency.
							summaryText =(String) DataFiles.BadgeNumbers.Select(DataFile.BinarySearchComparison.get("AGENCYID", ticket.agencyid, "BADGEID", ticket.badgeid), new String[]{"AGENCYID", "BADGEID"}, new String[] {"BADGENUMBER"}, DataFile.NO_ROW_FILTER, -1).rows[0].getField("BADGENUMBER").getValue();
							break;
						case TICKET_NUMBER:
							summaryText = ticket.Number;
							break;
						case OBSERVER_BADGEID:
							summaryText = (String) DataFiles.BadgeNumbers.Select(DataFile.BinarySearchComparison.get("AGENCYID", ticket.agencyid, "BADGEID", ticket.ObservedBadgeid), new String[]{"AGENCYID", "BADGEID"}, new String[] {"BADGENUMBER"}, DataFile.NO_ROW_FILTER, -1).rows[0].getField("BADGENUMBER").getValue();
							break;
						default:
                            summaryText = null;
                            break;
                    }
                }
                catch (Exception e)
                {
                    // A lookup or null failure in one row shows this text instead of breaking the
                    // whole list.
                    summaryText = "ERROR";
                }

                // When the value is null, the value view keeps its inflated default.
                if (summaryText != null)
				{
					TextView value = (TextView) view.findViewById(R.id.wizard_ticket_summary_row_value);
					value.setText(summaryText);

					value = (TextView) view.findViewById(R.id.wizard_ticket_summary_row_value);
					// A marquee scrolls only while the view is selected and single-line. A repeat
					// limit of -1 makes long values scroll without end.
					value.setSelected(true);
					value.setEllipsize(TextUtils.TruncateAt.MARQUEE);
					value.setMarqueeRepeatLimit(-1);
					value.setSingleLine(true);
				}
			}

			return view;
		}
	}
}
