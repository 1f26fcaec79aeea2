package com.daldevex.fit.fcmobile.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daldevex.fiberchekmobile.classic.R;
import com.daldevex.fit.fcmobile.ui.persistence.DependenciesBase;

/**
 * Borderless popup near the bottom of the screen with an optional message, action button with
 * icon, and number. It reports back through INotification.
 */
public class Notification extends MessageBox
{
	/**
	 * Read from the "DEPENDENCIES" argument. Each null field hides its view.
	 */
	public static class Action extends DependenciesBase
	{
		private static final long serialVersionUID = 1603926814631349489L;
		public transient String _message;
		public transient INotification _callback;
		public transient String _action;
		public transient Integer _icon;
		public transient Integer _number;
		
		public Action(String message, INotification callback) 
		{
			this(message, callback, null, null, null);
		}
		
		public Action(String message, INotification callback, Integer number) 
		{
			this(message, callback, null, null, number);
		}
		
		public Action(String message, INotification callback, String action) 
		{
			this(message, callback, action, null, null);
		}

		public Action(String message, INotification callback, String action, Integer icon) 
		{
			this(message, callback, action, icon, null);
		}

		public Action(String message, INotification callback, String action, Integer icon, Integer number) 
		{
			_message = message;
			_callback = callback;
			_action = action;
			_icon = icon;
			_number = number;
		}
	}
	
    /**
     * onAction runs when the action button is pressed. onDismiss runs for any other way the popup
     * closes.
     */
    public interface INotification extends android.content.DialogInterface.OnDismissListener
    {
        public void onAction();
    }
    
    /**
     * Set by the action button so that onDismiss skips the callback, since onAction already
     * reported.
     */
    private boolean _dismissWithoutCallback;
    private INotification _callback;
    
    public Notification()
    {
    	super();
    }
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) 
	{
		android.content.Context contextThemeWrapper = new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Dialog); 

		final Dialog dialog = new Dialog( contextThemeWrapper , R.style.Dialog_No_Border);
		
		// The used layout
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View layout = inflater.inflate( 
				R.layout.notification , 
				(ViewGroup) getActivity().findViewById(android.R.id.content), 
				false 
		);
		
		// Remove the title from the view since we define our own.
		dialog.setTitle(null);
		dialog.setContentView(layout);

		// Set the message of the notification
	    String msg = ((Action)getArguments().get("DEPENDENCIES"))._message;
	    TextView messageField = ((TextView) layout.findViewById(R.id.notifyMessage));
	    // INVISIBLE keeps the view's space in the layout, unlike GONE.
	    if(msg != null)				
	    	messageField.setText(msg);
	    else
	    	messageField.setVisibility(View.INVISIBLE);
	    
	    // Set the callback
	    _callback = ((Action)getArguments().get("DEPENDENCIES"))._callback;
	    
	    // Set the action field text if one was provided
		String action = ((Action)getArguments().get("DEPENDENCIES"))._action;
		final TextView actionField = ((TextView) layout.findViewById(R.id.notifyAction));
		LinearLayout layButton = (LinearLayout)layout.findViewById(R.id.notifyButton);
	    // Without action text, the button and text are hidden, so onAction can never fire.
	    if(action != null)
	    {				
	    	actionField.setText(action);
			
	    	// Set icon if there is one
		    Integer icon = ((Action)getArguments().get("DEPENDENCIES"))._icon;
		    ImageView imgIcon = ((ImageView) layout.findViewById(R.id.notifyIcon));
		    if(icon != null)
		    	imgIcon.setImageResource(icon);
		    else
		    	imgIcon.setVisibility(View.INVISIBLE);
			
			// Set on on pressed listener
			layButton.setOnClickListener(
				new View.OnClickListener() 
				{					
					@Override
					public void onClick(View v) 
					{
						// Launch custom action and then have it dismiss
						_callback.onAction();
						// Close the dialog without invoking a normal callback
						_dismissWithoutCallback = true;
						// The flag must be set before this call, because dismiss leads to
						// onDismiss, which reads it.
						dialog.dismiss();
					}
				}
			);
	    }
	    else
	    {
	    	// No action, make the button invisible
	    	layButton.setVisibility(View.INVISIBLE);
	    	actionField.setVisibility(View.INVISIBLE);
	    }
	    
	    // Set the notification number, if there is one
		Integer num = ((Action)getArguments().get("DEPENDENCIES"))._number;
	    TextView numField = ((TextView) layout.findViewById(R.id.notifyNumber));
	    if(num != null)
	    	numField.setText(num.toString());
	    else
	    	numField.setVisibility(View.INVISIBLE);
	    
	    // Have the notification go away when the user touches anywhere else on the screen
		dialog.setCanceledOnTouchOutside(true);

		// Remove darkening
		android.view.Window window = dialog.getWindow();
	    // Edits the existing attributes instead of replacing them. y = 64 px above the bottom, and
	    // dimming is switched off.
	    WindowManager.LayoutParams wlp = window.getAttributes();
	    wlp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
	    wlp.y = 64;
	    wlp.dimAmount = 0;
	    wlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
	    wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
	    window.setAttributes(wlp);
		
	    // Show the layout
	    dialog.show();
        
		return dialog;
	}
	

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        // The callback must be non-null whenever the dialog closes other than through the action
        // button.
        if (!_dismissWithoutCallback)
        {
            _callback.onDismiss(dialog);
        }

        // Base dismiss handling runs whether or not the callback was skipped.
        super.onDismiss(dialog);
    }

    @Override
    public void onDestroyView()
    {
        // A configuration change dismisses the dialog, and onDismiss arrives later, after detach.
        if (getActivity() != null && getActivity().isChangingConfigurations())
            _dismissWithoutCallback = true;
        super.onDestroyView();
    }

}
