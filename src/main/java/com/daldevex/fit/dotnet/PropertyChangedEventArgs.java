package com.daldevex.fit.dotnet;

/**
 * Contains event data for the INotifyPropertyChanged.PropertyChanged event.
 */
public class PropertyChangedEventArgs extends EventArgs {

	protected String _propertyName;
	
	/**
	 * ObservableCollection passes its Count constant as the property name.
	 */
	public PropertyChangedEventArgs(String propertyName) {
		_propertyName = propertyName;
	}
	
	public String getPropertyName() {
		return _propertyName;
	}
}
