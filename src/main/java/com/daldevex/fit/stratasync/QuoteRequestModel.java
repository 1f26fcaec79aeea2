/*
 * Holds the contact details of a quote request and raises PropertyChanged with the property's name
 * whenever a setter really changes a value. A ShouldValidate flag controls checking: changing it
 * re-checks the name, email, phone and contact-method rules, records a message per failing
 * property in an error map, and notifies listeners for each of those properties. Turning the flag
 * off makes every check remove its entry, which empties the map.
 */
package com.daldevex.fit.stratasync;

import com.daldevex.fit.dotnet.INotifyPropertyChanged;
import com.daldevex.fit.dotnet.PropertyChangedEvent;
import com.daldevex.fit.dotnet.PropertyChangedEventArgs;
import com.daldevex.fit.dotnetcommons.Utils;

import java.util.HashMap;

	public class QuoteRequestModel implements IQuoteRequestModel, INotifyPropertyChanged 
	{
		/**
		 * Every notification from this class passes through here, using the capitalised property
		 * name, such as "Email", as the event argument.
		 */
		protected void NotifyPropertyChanged(String propertyName)
		{
			_propertyChangedEvent.Invoke(this, new PropertyChangedEventArgs(propertyName));
		}
		
		private PropertyChangedEvent _propertyChangedEvent = new PropertyChangedEvent();
		
		@Override
		public PropertyChangedEvent PropertyChanged() { return _propertyChangedEvent; }

		private String _name;
		
		@Override
		public String getName() { return _name; }
		@Override
		public void setName(String value)
		{
			// Null-safe change test: null to null and "a" to "a" raise nothing, while null to "a"
			// or "a" to null store the value and notify.
			if (_name == null ? value != null : !_name.equals(value))
			{
				_name = value;
				this.NotifyPropertyChanged("Name");
			}
		}

		private String _email;
		
		@Override
		public String getEmail() { return _email; }
		@Override
		public void setEmail(String value)
		{
			if (_email == null ? value != null : !_email.equals(value))
			{
				_email = value;
				this.NotifyPropertyChanged("Email");
			}
		}


		private String _phone;
		
		@Override
		public String getPhone() { return _phone; }
		@Override
		public void setPhone(String value)
		{
			if (_phone == null ? value != null : !_phone.equals(value))
			{
				_phone = value;
				this.NotifyPropertyChanged("Phone");
			}
		}


		private String _company;
		
		@Override
		public String getCompany() { return _company; }
		@Override
		public void setCompany(String value)
		{
			if (_company == null ? value != null : !_company.equals(value))
			{
				_company = value;
				this.NotifyPropertyChanged("Company");
			}
		}


		private String _salesRep;
		
		@Override
		public String getSalesRep() { return _salesRep; }
		@Override
		public void setSalesRep(String value)
		{
			if (_salesRep == null ? value != null : !_salesRep.equals(value))
			{
				_salesRep = value;
				this.NotifyPropertyChanged("SalesRep");
			}
		}

		private boolean _allowContact;
		
		@Override
		public boolean getAllowContact() { return _allowContact; }
		@Override
		public void setAllowContact(boolean value)
		{
			// Primitive comparison; setting the same boolean again raises no event.
			if (_allowContact != value)
			{
				_allowContact = value;
				this.NotifyPropertyChanged("AllowContact");
			}
		}

		private boolean _contactByEmail;
		
		@Override
		public boolean getContactByEmail() { return _contactByEmail; }
		@Override
		public void setContactByEmail(boolean value)
		{
			if (_contactByEmail != value)
			{
				_contactByEmail = value;
				this.NotifyPropertyChanged("ContactByEmail");
			}
		}

		private boolean _contactByPhone;
		
		@Override
		public boolean getContactByPhone() { return _contactByPhone; }
		@Override
		public void setContactByPhone(boolean value)
		{
			if (_contactByPhone != value)
			{
				_contactByPhone = value;
				this.NotifyPropertyChanged("ContactByPhone");
			}
		}

        // Tracks if we should run validation
		private boolean _shouldValidate;
		
		@Override
		public boolean getShouldValidate() { return _shouldValidate; }
		/**
		 * Unlike the other setters, this raises no event of its own; the four validations below
		 * send the notifications.
		 */
		@Override
		public void setShouldValidate(boolean value)
		{
			if (_shouldValidate != value)
			{
                // Must be assigned before the checks run, because each one reads getShouldValidate
                // to decide whether to add or remove its error.
                _shouldValidate = value;
				ValidateName(true);
				ValidateEmail(true);
				ValidatePhone(true);
				ValidateContactMethod(true);
			}
		}

        // Validation errors keyed by property name
		private HashMap<String,String> _errorMap = new HashMap<String, String>();


		/**
		 * With validation on, a null, empty or whitespace-only name such as "   " stores "Enter a
		 * contact name" under "Name"; otherwise the entry is removed.
		 */
		private void ValidateName(boolean notify)
		{
            if (getShouldValidate() && Utils.IsNullOrWhiteSpace(_name))
            {
                _errorMap.put("Name", "Enter a contact name");
            }
            else
            {
                _errorMap.remove("Name");
            }            	

            if(notify) NotifyPropertyChanged("Name");
}

		private void ValidateEmail(boolean notify)
		{
			if (getShouldValidate() && Utils.IsNullOrWhiteSpace(_email))
			{
				_errorMap.put("Email", "Enter a contact email");
			}
			else
			{
				_errorMap.remove("Email");
			}		
			
			if(notify) NotifyPropertyChanged("Email");
		}


		private void ValidatePhone(boolean notify)
		{
			if (getShouldValidate() && Utils.IsNullOrWhiteSpace(_phone))
			{
				_errorMap.put("Phone", "Enter a contact phone");
			}
			else
			{
				_errorMap.remove("Phone");
			}		
			
			if(notify) NotifyPropertyChanged("Phone");
}

		private void ValidateContactMethod(boolean notify)
		{
            // Example: ShouldValidate true, AllowContact true and both contact methods false store
            // the error; setting ContactByPhone to true, or AllowContact to false, removes it on
            // the next check.
            if (getShouldValidate() && getAllowContact() && (!getContactByEmail() && !getContactByPhone()) )
            {
                _errorMap.put("AllowContact", "Select a method of contact");
            }
            else
            {
                _errorMap.remove("AllowContact");
            }        
            
            if(notify) NotifyPropertyChanged("AllowContact");
}
	}
