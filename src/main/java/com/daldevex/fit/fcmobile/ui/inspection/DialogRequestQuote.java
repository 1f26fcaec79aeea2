/*
 * Collects contact details for a quote request on the selected microscope and hands a filled-in
 * email to whichever mail app the user picks. inject records the microscope's label and short
 * name, and onCreateDialog builds the form. Once the dialog shows, the Done button is rewired to
 * call prepareEmail, which validates the form and fills a text template into body. Only on success
 * is the send intent started and the dialog closed. A validation failure shows a toast and leaves
 * the dialog open.
 */
package com.daldevex.fit.fcmobile.ui.inspection;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.daldevex.fiberchekmobile.classic.R;
import com.daldevex.fit.applications.binding.android.widgets.ObservableCheckBox;
import com.daldevex.fit.applications.binding.android.widgets.ObservableEditText;
import com.daldevex.fit.fcmobile.application.IMPCSelector;
import com.daldevex.fit.fcmobile.microscopes.IMicroscope;
import com.daldevex.fit.fcmobile.ui.MessageBox;

import org.picocontainer.annotations.Inject;

public class DialogRequestQuote extends MessageBox
{
	/**
	 * prepareEmail swaps each bracketed token with String.replace, which replaces every occurrence
	 * of the token.
	 */
	private static String           requestQuoteTemplate = "Name: \t\t[NAME]\nCompany: \t[COMPANY]\nAddress: \t[ADDRESS]\nPhone: \t[PHONE]\nEmail: \t\t[EMAIL]\n\nVIAVI Sales Rep (Optional): \t[REP]\n[CONTACTME] I would like to have a VIAVI Sales person contact me. (Optional)\n\nDevice: \t\t\t[DEVICE]\nDevice Serial Number: \t[LABEL]\n\nHow would you like to receive your response from VIAVI?\n[PHONEME] Phone\n[EMAILME] Email";

	private ObservableEditText      requestName;
	private ObservableEditText      requestCompany;
	private ObservableEditText      requestAddress;
	private ObservableEditText      requestPhone;
	private ObservableEditText      requestEmail;
	private ObservableEditText      requestRep;

	private ObservableCheckBox      requestContact;
	private ObservableCheckBox      requestByPhone;
	private ObservableCheckBox      requestByEmail;

	private String                  body;
	private String                  device;
	private String                  label;

	/**
	 * Runs before the dialog is built, so device and label are set by the time prepareEmail reads
	 * them; the selector must already hold a microscope.
	 */
	@Inject
	public void inject(IMPCSelector mpcSelector)
	{
		// Microscope
		IMicroscope microscope = mpcSelector.getSelectedMicroscope();
		label = microscope.getLabel();
		device = microscope.getShortName();

	}
	
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		Context context = new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Dialog);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setIcon(R.drawable.ic_checkmark);
		builder.setTitle("Complete All Required Fields");
		// getLayout inflater and create custom view 
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View convertView = inflater.inflate(R.layout.dialogfragment_request_quote_fields, (ViewGroup) getActivity().findViewById(android.R.id.content), false);
		this.requestName = (ObservableEditText) convertView.findViewById(R.id.requestName);
		this.requestCompany = (ObservableEditText) convertView.findViewById(R.id.requestCompany);
		this.requestAddress = (ObservableEditText) convertView.findViewById(R.id.requestAddress);
		this.requestPhone = (ObservableEditText) convertView.findViewById(R.id.requestPhone);
		this.requestEmail = (ObservableEditText) convertView.findViewById(R.id.requestEmail);
		this.requestRep = (ObservableEditText) convertView.findViewById(R.id.requestRep);

		this.requestContact = (ObservableCheckBox) convertView.findViewById(R.id.requestContact);
		this.requestByPhone = (ObservableCheckBox) convertView.findViewById(R.id.requestByPhone);
		this.requestByEmail = (ObservableCheckBox) convertView.findViewById(R.id.requestByEmail);
		
		builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.dismiss();
			}
		});

		// handled in the show listener so the dialog stays open on invalid input
		builder.setPositiveButton(R.string.Done, new DialogInterface.OnClickListener()
		{
			// Passing a listener makes the builder create the positive button, which onShow then
			// fetches and overrides.
			public void onClick(DialogInterface dialog, int id)
			{
			}
		});

		builder.setView(convertView);
		builder.setCancelable(false);
		Dialog dialog = builder.create();
		dialog.setOnShowListener(new DialogInterface.OnShowListener()
		{

			@Override
			public void onShow(DialogInterface dialog)
			{
				// The button exists only once the dialog is shown, which is why it is looked up
				// here rather than after create().
				Button done = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
				done.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// 0 means body is ready, -1 means a required field is empty, and -2 means
						// neither response method is ticked.
						int ret = prepareEmail();
						if(ret == 0)
						{
							// build email message
							Intent sendIntent = new Intent(Intent.ACTION_SEND);
							// The message/rfc822 type limits the chooser to apps that handle email
							// messages.
							sendIntent.setType("message/rfc822");
							sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]
							{ "quotes@vendor.example" });
							sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Quote Request: FiberChekMOBILE Activation Key (SW-FCM-A1)");
							sendIntent.putExtra(Intent.EXTRA_TEXT, body);
							try
							{
								startActivity(Intent.createChooser(sendIntent, "Send request using..."));
							}
							catch(ActivityNotFoundException ex)
							{
								// When no app can take the intent the user is told so, and the
								// dialog still closes below.
								Toast.makeText(getActivity(), "There are no email clients installed.", Toast.LENGTH_SHORT).show();
							}
							catch(Exception e)
							{
								e.printStackTrace();
							}
							// Closes after any send attempt, successful or not, once validation
							// has passed.
							dialog.dismiss();
						}
						else if(ret == -1)
						{
							Toast.makeText(getActivity(), "You must complete all required fields.", Toast.LENGTH_SHORT).show();
						}
						else if(ret == -2)
						{
							Toast.makeText(getActivity(), "You must select at least one option for receiving a response.", Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		});
		return dialog;
	}
	
	/**
	 * Fills body from the template and reports whether the form is valid. The response-method
	 * check comes first: if neither phone nor email is ticked, it returns -2 without reading any
	 * text. Otherwise name, company, address, phone and email must each be non-empty, in that
	 * order; the first empty one ends the chain and leaves -1, with body only partly filled. For
	 * example, name and company filled but address empty gives -1, with [ADDRESS] still in body.
	 */
	private int prepareEmail()
	{
		int ret = -1;
		if(requestByPhone.isChecked() || requestByEmail.isChecked())
		{
			body = requestQuoteTemplate.replace("[DEVICE]", device);
			body = body.replace("[LABEL]", label);

			if(!"".equals(requestName.getTextString()))
			{
				body = body.replace("[NAME]", requestName.getTextString());
				if(!"".equals(requestCompany.getTextString()))
				{
					body = body.replace("[COMPANY]", requestCompany.getTextString());
					if(!"".equals(requestAddress.getTextString()))
					{
						body = body.replace("[ADDRESS]", requestAddress.getTextString());
						if(!"".equals(requestPhone.getTextString()))
						{
							body = body.replace("[PHONE]", requestPhone.getTextString());
							if(!"".equals(requestEmail.getTextString()))
							{
								body = body.replace("[EMAIL]", requestEmail.getTextString());
								// The rep field is optional, so an empty field simply removes the
								// [REP] token.
								body = body.replace("[REP]", requestRep.getTextString());

								// check contact boxes
								body = body.replace("[CONTACTME]", requestContact.isChecked() ? "[X]" : "[ ]");
								// A ticked box renders as "[X]" and an unticked one as "[ ]".
								body = body.replace("[PHONEME]", requestByPhone.isChecked() ? "[X]" : "[ ]");
								body = body.replace("[EMAILME]", requestByEmail.isChecked() ? "[X]" : "[ ]");
								ret = 0;
							}
						}
					}
				}
			}
		}
		else
		{
			// Returned before any field is checked, so a form with empty fields reports -2 rather
			// than -1 when no response method is ticked.
			ret = -2;
		}
		return ret;
	}

}
