/*
 * Keeps an in-memory catalogue of the archive folder under Downloads and exposes a filtered,
 * sorted view of it. HTML reports and PNG images get parsed metadata, and CSV logs are wrapped as
 * is. refreshArchives scans the folder and caches items by file name and last-modified time, then
 * rebuilds the filter choices and the filtered list; three application events trigger it, and it
 * sets the isLoaded handle when it is done. Changing a selected filter, the sort option or the
 * category passes through NotifyPropertyChanged, which refilters before raising PropertyChanged.
 * Deletion takes two steps: marking hides items, then they are either restored or deleted from
 * disk.
 */
package com.daldevex.fit.fcmobile.archives;

import com.daldevex.fit.applications.ObservableProperty;
import com.daldevex.fit.applications.events.CATEventArgs;
import com.daldevex.fit.applications.events.CATEventArgsT;
import com.daldevex.fit.applications.events.IEventScope;
import com.daldevex.fit.applications.unity.IUnityContainer;
import com.daldevex.fit.dotnet.EventResetMode;
import com.daldevex.fit.dotnet.EventWaitHandle;
import com.daldevex.fit.dotnet.IActionT;
import com.daldevex.fit.dotnet.IEqualityComparer;
import com.daldevex.fit.dotnet.INotifyPropertyChanged;
import com.daldevex.fit.dotnet.ObservableCollection;
import com.daldevex.fit.dotnet.PropertyChangedEvent;
import com.daldevex.fit.dotnet.PropertyChangedEventArgs;
import com.daldevex.fit.dotnet.ReadOnlyObservableCollection;
import com.daldevex.fit.dotnetcommons.Folders;
import com.daldevex.fit.dotnetcommons.Utils;
import com.daldevex.fit.fcmobile.application.EventIDs;
import com.daldevex.fit.fcmobile.application.IApplicationStatus;
import com.daldevex.fit.fcmobile.application.workflow.ThreadPool;
import com.daldevex.fit.fcmobile.ui.ActivityArchives;
import com.daldevex.fit.logging.FCMLog;
import com.daldevex.fit.logging.ILogger;
import com.daldevex.fit.sst.IPropertyMap;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

public class ArchivedFilesModel implements IArchiveModel, INotifyPropertyChanged {

	private ActivityArchives _archivesActivity;
	private PNGImageParser _imageParser;
	private InspectionReportParser _reportParser;
	/**
	 * Monitor for the item maps and collections; synchronized is reentrant, so
	 * refreshFilteredItems can call refreshFilters and resetFilter, which lock it again, without
	 * blocking itself.
	 */
	private Object _lock = new Object();
	File _archives = new File(Folders.Downloads + "/" +
					"JDSU" + "/" + "FiberChekMOBILE" + "/" + "Archives" + "/");
	private final ILogger _logger = FCMLog.getLogger(this);
	private PropertyChangedEvent _propertyChangedEvent = new PropertyChangedEvent();
	// Holds the event subscriptions so they are not garbage collected
	private ArrayList<Object> _keepAliveRefs = new ArrayList<Object>();
	IUnityContainer _container;
    private IApplicationStatus _status;
    private IEventScope _eventScope;
	/**
	 * Manual-reset handle: refreshArchives resets it before scanning and sets it after the
	 * filtered list is rebuilt, so waiters stay released until the next refresh starts.
	 */
	private EventWaitHandle _isLoaded;
	/**
	 * Comparators allowed under the current filters and category, rebuilt by refreshFilteredItems
	 * from getSortOptions.
	 */
	private ObservableCollection<Comparator<IArchivable>> _filteredSortingOptions;

	/**
	 * Each filter kind pairs a selected value with a choice list. The list starts with the trivial
	 * filter built from null. Before refreshFilters appends new choices, resetFilter strips every
	 * entry except that trivial filter and the current selection.
	 */
	private ObservableProperty<IFilter> _selectedDateFilter;
	private ObservableCollection<IFilter> _dateFilters;

	private ObservableProperty<IFilter> _selectedJobIDFilter;
	private ObservableCollection<IFilter> _jobIDFilters;

	private ObservableProperty<IFilter> _selectedLocationFilter;
	private ObservableCollection<IFilter> _locationFilters;

	private ObservableProperty<IFilter> _selectedResultFilter;
	private ObservableCollection<IFilter> _resultFilters;

	private ObservableProperty<IFilter> _selectedDeviceFilter;
	private ObservableCollection<IFilter> _deviceFilters;

	/**
	 * File name to cached item; together with _observedTimes (file name to lastModified) it tells
	 * refreshArchives which files are new, changed or gone.
	 */
	private HashMap<String, IArchivable> _observedFiles;
	private HashMap<String, Long> _observedTimes = new HashMap<String, Long>();
	private ObservableCollection<IArchivable> _allItems;
	private ObservableCollection<IArchivable> _filteredItems;
	/**
	 * Items hidden by markForDeletion that wait for undoDeletion or deleteMarkedItems; their files
	 * are still on disk.
	 */
	private LinkedList<IArchivable> _markedForDeletion;
	private ObservableProperty<Comparator> _selectedSortOption;
	private ObservableProperty<ArchiveCategory> _selectedCategory;

    public ArchivedFilesModel(IUnityContainer container, IApplicationStatus status, IEventScope eventScope) {
		// Routes every ObservableProperty change into NotifyPropertyChanged, so changing a
		// selection refilters the list.
		final IActionT<String> changeHandler = (String item) -> NotifyPropertyChanged(item);
		_container = container;
        _status = status;
        _eventScope = eventScope;
		_isLoaded = new EventWaitHandle(false, EventResetMode.ManualReset);
		_filteredSortingOptions = new ObservableCollection<Comparator<IArchivable>>();

		Class filterClass = IFilter.class;
		// Two null filters are equal, and a null filter never equals a non-null one. Otherwise the
		// wrapped getFilter() values are compared with equals, and two null values count as equal,
		// so result keeps its initial true.
		IEqualityComparer<IFilter> filterComparer = new IEqualityComparer<IFilter>() {
			@Override
			public boolean Equals(IFilter left, IFilter right) {
				boolean result = true;

				if (left != null || right != null) {

					if (left == null && right != null ||
						left != null && right == null) {

						result = false;
					}
					else if (left.getFilter() == null && right.getFilter() != null ||
							 left.getFilter() != null && right.getFilter() == null) {

						result = false;
					}
					else if (left.getFilter() != null && right.getFilter() != null) {
						result = left.getFilter().equals(right.getFilter());
					}
				}

				return result;
			}};

		// The default selection is the trivial (null) filter, and it is also seeded as the first
		// choice in the list.
		_selectedDateFilter = new ObservableProperty<IFilter>(this, "SelectedDateFilter", filterClass, changeHandler, _logger, FilterOption.filterByDate(null), filterComparer);
		_dateFilters = new ObservableCollection<IFilter>();
		_dateFilters.add(_selectedDateFilter.getValue());

		_selectedJobIDFilter = new ObservableProperty<IFilter>(this, "SelectedJobIDFilter", IFilter.class, changeHandler, _logger,FilterOption.filterByJobID(null), filterComparer);
		_jobIDFilters = new ObservableCollection<IFilter>();
		_jobIDFilters.add(_selectedJobIDFilter.getValue());

		_selectedLocationFilter = new ObservableProperty<IFilter>(this, "SelectedLocationFilter", IFilter.class, changeHandler, _logger,FilterOption.filterByLocation(null), filterComparer);
		_locationFilters = new ObservableCollection<IFilter>();
		_locationFilters.add(_selectedLocationFilter.getValue());

		_selectedResultFilter = new ObservableProperty<IFilter>(this, "SelectedResultFilter", IFilter.class, changeHandler, _logger,FilterOption.filterByResult(null), filterComparer);
		_resultFilters = new ObservableCollection<IFilter>();
		_resultFilters.add(_selectedResultFilter.getValue());

		_selectedDeviceFilter = new ObservableProperty<IFilter>(this, "SelectedDeviceFilter", IFilter.class, changeHandler, _logger,FilterOption.filterByDevice(null), filterComparer);
		_deviceFilters = new ObservableCollection<IFilter>();
		_deviceFilters.add(_selectedDeviceFilter.getValue());

		_observedFiles = new HashMap<String, IArchivable>();
		_allItems = new ObservableCollection<IArchivable>();
		_filteredItems = new ObservableCollection<IArchivable>();
		_markedForDeletion = new LinkedList<IArchivable>();

		// Each of the three handlers marks the application busy around a full refreshArchives;
		// they are registered with the thread pool's underlying service.
		_keepAliveRefs.add(_eventScope.getEvent(EventIDs.Window.ArchivesOpened).AddHandler((CATEventArgsT<IArchiveModel> args) -> {
            _status.pushIsBusy();
			refreshArchives();
            _status.popIsBusy();
		}, IArchiveModel.class, 2, ThreadPool.getUnderlyingService()));

		_keepAliveRefs.add(_eventScope.getEvent(EventIDs.Application.ImportComplete).AddHandler((CATEventArgs args) -> {
            _status.pushIsBusy();
			refreshArchives();
            _status.popIsBusy();
		}, 2, ThreadPool.getUnderlyingService()));

		_keepAliveRefs.add(_eventScope.getEvent(EventIDs.Window.SoftwareSetupOpened).AddHandler((CATEventArgs args) -> {
            _status.pushIsBusy();
			refreshArchives();
            _status.popIsBusy();
		}, 2, ThreadPool.getUnderlyingService()));

        // Initial view: Reports category sorted by date, which is also the first option
        // getSortOptions offers while the date filter is trivial.
        _selectedSortOption = new ObservableProperty<Comparator>(this, "SelectedSortOption", Comparator.class, changeHandler, _logger, SortOption.sortByDate);
		_selectedCategory = new ObservableProperty<ArchiveCategory>(this, "SelectedCategory", ArchiveCategory.class, changeHandler, _logger, ArchiveCategory.Reports);
	}
		
	/**
	 * For the seven selection properties the filtered list is rebuilt before listeners are told,
	 * so a PropertyChanged handler already sees the new items; any other name is only forwarded.
	 */
	public void NotifyPropertyChanged(String propertyName) {
		if (propertyName.equals("SelectedSortOption") ||
			propertyName.equals("SelectedCategory") ||
			propertyName.equals("SelectedDateFilter") ||
				(propertyName.equals("SelectedJobIDFilter") ||
				propertyName.equals("SelectedLocationFilter") ||
				propertyName.equals("SelectedResultFilter") ||
				propertyName.equals("SelectedDeviceFilter"))) {

            _status.pushIsBusy();
			refreshFilteredItems();
            _status.popIsBusy();
		}

		_propertyChangedEvent.Invoke(this, new PropertyChangedEventArgs(propertyName));
	}

	public void refreshArchives() {
		synchronized(_lock) {
			// Reset before scanning so that anything waiting on getIsLoaded blocks until the final
			// Set.
			_isLoaded.Reset();
			// Collects the name of each regular file found in this scan; afterwards, any cached
			// name missing from it is dropped. If the folder does not exist, the set stays empty
			// and every cached item is removed.
			HashSet<String> seenNames = new HashSet<String>();
			if (_archives.exists()) {
				int count = 0;

				for (File file : _archives.listFiles()) {
					if (!file.isDirectory() && file.isFile()) {
						IArchivable item = null;
						String fileName = file.getName();
						seenNames.add(fileName);

						// A new name is built from scratch. A known name whose lastModified
						// differs from the stored time has its old item removed and is rebuilt. An
						// unchanged file leaves item null and is skipped.
						if (_observedFiles.get(fileName) == null) {
							_logger.Debug("Caching " + fileName);
							item = createArchiveItem(file);
						} else if (_observedFiles.get(fileName) != null && 
							!Long.valueOf(file.lastModified()).equals(_observedTimes.get(fileName))) {

							_logger.Debug("Updating " + fileName);
							item = _observedFiles.get(fileName);
							_allItems.remove(item);
							item = createArchiveItem(file);						
						}

						// Only items that built successfully are cached. A file whose metadata
						// fails, such as a report that parses to zero properties, is not stored
						// and is tried again on every refresh.
						if (item != null) {
							++count;
							_allItems.add(item);
							_observedFiles.put(fileName, item);
							_observedTimes.put(fileName, file.lastModified());
						}
					}
				}
				
				if (count > 0) _logger.Debug("Detected and cached " + count + " new items in archives.");
			}

			// Iterates over a copy of the key set because entries are removed from _observedFiles
			// inside the loop.
			for (String name : new ArrayList<String>(_observedFiles.keySet())) {
				if (!seenNames.contains(name)) {
					_allItems.remove(_observedFiles.remove(name));
					_observedTimes.remove(name);
				}
			}
		}

		// Runs after the lock block is released; both methods take _lock themselves.
		refreshFilters();
		refreshFilteredItems();
		_isLoaded.Set();
	}

	@Override
	public boolean fileExistsInArchive(String fileID) {
		boolean found = false;

		if (fileID != null) {
			synchronized(_lock) {
				for (IArchivable item : _allItems) {
					if (item.getMetadata().canGetString("FileID")) {
						String itemsFileID = item.getMetadata().getString("FileID");
						if (fileID.equals(itemsFileID)) {
							found = true;
							return found;
						}
					}
				}
			}
		}

		return found;
	}

	/**
	 * Picks the item type by a case-sensitive file extension: .html becomes a report, .png an
	 * image and .csv an OPM log, which gets no metadata parsing. Other extensions, or failed
	 * metadata, yield null.
	 */
	private IArchivable createArchiveItem(File file) {
		IArchivable item = null;
		boolean rtn = false;		
		String fileName = file.getName();

		if (fileName.endsWith(".html")) {
			item = new ArchivedReport(file);
			rtn = populateMetadata((ArchivedReport)item);
		} else if (fileName.endsWith(".png")) {
			item = new ArchivedImage(file);
			rtn = populateMetadata((ArchivedImage)item);
		} else if (fileName.endsWith(".csv")) {
			item = new ArchivedOPMLog(file);
			rtn = true;
		}

		if (item == null || !rtn) item = null;
		return item;
	}

	/**
	 * A parsed map with no properties rejects the file. Otherwise Filename, Filesize and Category
	 * are added; getAllItemsByCategory matches on Category.
	 */
	private boolean populateMetadata(ArchivedReport item) {
		boolean result = true;

		if (_reportParser == null) _reportParser = new InspectionReportParser();
		IPropertyMap propertyMap = _reportParser.parse(item.getFile());

		if (propertyMap.getPropertyCount() == 0) {
			result = false;
		} else {
			propertyMap.setString("Filename", item.getFile().getName());
			propertyMap.setLong("Filesize", item.getFile().length());
			propertyMap.setString("Category", ArchiveCategory.Reports.toString());
			item.setMetadata(propertyMap);
		}

		return result;
	}

	/**
	 * Always succeeds, even if the parser returns an empty map, so every decodable or undecodable
	 * PNG is listed.
	 */
	private boolean populateMetadata(ArchivedImage item) {
		boolean result = true;

		if (_imageParser == null) _imageParser = new PNGImageParser();
		IPropertyMap propertyMap = _imageParser.parse(item.getFile());

		propertyMap.setString("Filename", item.getFile().getName());
		propertyMap.setLong("Filesize", item.getFile().length());
		propertyMap.setString("Category", ArchiveCategory.Images.toString());
		item.setMetadata(propertyMap);

		return result;
	}

	/**
	 * A key is offered only while its own filter is trivial, and name is always offered. Job ID,
	 * location and result appear only in the Reports category. For example, Reports with a date
	 * filter selected and the other filters trivial gives Name, JobID, Location, Result, Device.
	 */
	private Collection<Comparator<IArchivable>> getSortOptions() {
		Collection<Comparator<IArchivable>> sortOptions = new ArrayList<Comparator<IArchivable>>();

		if (_selectedDateFilter.getValue().isTrivial()) sortOptions.add(SortOption.sortByDate);
		sortOptions.add(SortOption.sortByName);

		if (getSelectedCategory() == ArchiveCategory.Reports) {
			if (_selectedJobIDFilter.getValue().isTrivial()) sortOptions.add(SortOption.sortByJobID);
			if (_selectedLocationFilter.getValue().isTrivial()) sortOptions.add(SortOption.sortByLocation);
			if (_selectedResultFilter.getValue().isTrivial()) sortOptions.add(SortOption.sortByResult);
		}

		if (_selectedDeviceFilter.getValue().isTrivial()) sortOptions.add(SortOption.sortByDevice);

		return sortOptions;
	}

	/**
	 * Narrows all items by category and then by the selected filters, rebuilds the filter choices
	 * from that result, then the sort options, and finally sorts.
	 */
	private void refreshFilteredItems() {
		synchronized(_lock) {
			_filteredItems.clear();
			_filteredItems.addAll(fastFilter(getAllItemsByCategory(getSelectedCategory()), getSelectedFilters()));
			refreshFilters();
			_filteredSortingOptions.clear();
			_filteredSortingOptions.addAll(getSortOptions());
 
			if (!_filteredSortingOptions.contains(getSelectedSortOption())) {
				// get(0) cannot fail because getSortOptions always adds sortByName. This setter
				// re-enters NotifyPropertyChanged and this method under the same lock; the nested
				// pass finds the option present, so the recursion stops there.
				setSelectedSortOption(_filteredSortingOptions.get(0));
			}

			Collections.sort(_filteredItems, getSelectedSortOption());
		}
	}

	/**
	 * Order is date, then (Reports only) job ID, location, result, then device; the list always
	 * has at least two entries, which _fastFilter indexes from 0.
	 */
	private List<IFilter> getSelectedFilters() {
		synchronized (_lock) {
			List<IFilter> filters = new ArrayList<IFilter>();
			filters.add(_selectedDateFilter.getValue());

			if (getSelectedCategory() == ArchiveCategory.Reports) {
				filters.add(_selectedJobIDFilter.getValue());
				filters.add(_selectedLocationFilter.getValue());
				filters.add(_selectedResultFilter.getValue());
			}

			filters.add(_selectedDeviceFilter.getValue());
			return filters;
		}
	}

	/**
	 * Removes every entry except the trivial and selected filters, so these two keep their
	 * positions in the bound list; membership relies on the filters' equals and hashCode.
	 */
	private void resetFilter(ObservableCollection<IFilter> filters, IFilter selectedFilter, IFilter trivialFilter) {
		synchronized(_lock) {
			Collection<IFilter> temp = new HashSet<IFilter>();
			Collection<IFilter> complement = new HashSet<IFilter>();
			temp.add(trivialFilter);
			temp.add(selectedFilter);
			complement.addAll(filters);
			complement.removeAll(temp);
			filters.removeAll(complement);
		}
	}

	/**
	 * Choices are taken from _filteredItems, not _allItems, so each list only offers values still
	 * present under the current filters.
	 */
	private void refreshFilters() {
		resetFilter(_dateFilters, _selectedDateFilter.getValue(), FilterOption.filterByDate(null));
		resetFilter(_jobIDFilters, _selectedJobIDFilter.getValue(), FilterOption.filterByJobID(null));
		resetFilter(_locationFilters, _selectedLocationFilter.getValue(), FilterOption.filterByLocation(null));
		resetFilter(_resultFilters, _selectedResultFilter.getValue(), FilterOption.filterByResult(null));
		resetFilter(_deviceFilters, _selectedDeviceFilter.getValue(), FilterOption.filterByDevice(null));

		synchronized(_lock) {
			Collection<IFilter> dates = new HashSet<IFilter>();
			Collection<IFilter> jobIDs = new HashSet<IFilter>();
			Collection<IFilter> locations = new HashSet<IFilter>();
			Collection<IFilter> results = new HashSet<IFilter>();
			Collection<IFilter> devices = new HashSet<IFilter>();

			for (IArchivable item : _filteredItems) {
				IPropertyMap metadata = item.getMetadata();
				
				dates.add(FilterOption.filterByDate(new DateWrapper(item.getDate())));
				// Empty or missing strings become a null filter, which the removeAll below drops
				// when it equals the trivial entry already listed.
				jobIDs.add(FilterOption.filterByJobID(Utils.IsNullOrEmpty(metadata.getString("JobID")) ? null : metadata.getString("JobID")));
				locations.add(FilterOption.filterByLocation(Utils.IsNullOrEmpty(metadata.getString(("Location"))) ? null : metadata.getString("Location")));
				// A missing Passes value becomes null rather than false.
				results.add(FilterOption.filterByResult(metadata.canGetBool("Passes") ? metadata.getBool("Passes") : null));
				devices.add(FilterOption.filterByDevice(Utils.IsNullOrEmpty(metadata.getString("DeviceUniqueID")) ? null : metadata.getString("DeviceUniqueID")));					
			}		
		
			// Only values not already listed are kept; they are sorted among themselves and
			// appended after the existing entries, not merged into one sorted order.
			dates.removeAll(_dateFilters);
			List<IFilter> sortedDates = new ArrayList<IFilter>(dates);
			Collections.sort(sortedDates);
			_dateFilters.addAll(sortedDates);

			jobIDs.removeAll(_jobIDFilters);
			List<IFilter> sortedJobIDs = new ArrayList<IFilter>(jobIDs);
			Collections.sort(sortedJobIDs);
			_jobIDFilters.addAll(sortedJobIDs);

			locations.removeAll(_locationFilters);
			List<IFilter> sortedLocations = new ArrayList<IFilter>(locations);
			Collections.sort(sortedLocations);
			_locationFilters.addAll(sortedLocations);

			results.removeAll(_resultFilters);
			List<IFilter> sortedResult = new ArrayList<IFilter>(results);
			Collections.sort(sortedResult);
			_resultFilters.addAll(sortedResult);

			devices.removeAll(_deviceFilters);
			List<IFilter> sortedDevices = new ArrayList<IFilter>(devices);
			Collections.sort(sortedDevices);
			_deviceFilters.addAll(sortedDevices);
		}
	}

	private ObservableCollection<IArchivable> fastFilter(ObservableCollection<IArchivable> items, List<IFilter> filters) {
		return _fastFilter(items, filters, 0);
	}

	// Applies the filters one after another, skipping trivial ones
	private ObservableCollection<IArchivable> _fastFilter(ObservableCollection<IArchivable> items, List<IFilter> filters, int index) {
		boolean trivialFilter = false;
		ObservableCollection<IArchivable> filteredItems = null;

		// A trivial filter passes the collection through unchanged; a non-trivial one copies the
		// items it contains, dropping null items, and hands that copy to the next level. For
		// example, with the date filter trivial and a device selected, level 0 passes everything
		// and level 1 keeps the device's items. When every filter is trivial, the input collection
		// itself is returned.
		if (filters.get(index).isTrivial()) {
			trivialFilter = true;
		} else {
			_logger.Debug("Filtering by " + filters.get(index).toString());
			filteredItems = new ObservableCollection<IArchivable>();

			for (IArchivable item : items) {
				if (item != null) {
					if (filters.get(index).contains(item)) {
						filteredItems.add(item);
					}
				}
			}
		}

		int nextIndex = index + 1;

		if (nextIndex < filters.size()) {
			if (trivialFilter) {
				items = _fastFilter(items, filters, nextIndex);
			} else {
				items = _fastFilter(filteredItems, filters, nextIndex);
			}
		} else {
			if (!trivialFilter) items = filteredItems;
		}

		return items;
	}
	
	@Override
	public Comparator getSelectedSortOption() {
		return _selectedSortOption.getValue();
	}

	@Override
	public void setSelectedSortOption(Comparator sortOption) {
		_selectedSortOption.setValue(sortOption);
	}

	@Override
	public void setSelectedCategory(ArchiveCategory category) {
		_selectedCategory.setValue(category);
	}

	@Override
	public ArchiveCategory getSelectedCategory() {
		return _selectedCategory.getValue();
	}

	@Override
	public int getTotalItemsCount() {
		// Counts exclude items hidden by markForDeletion, since those are removed from _allItems.
		return _allItems.getCount();
	}

	@Override
	public int getTotalFilteredItemsCount() {
		return _filteredItems.getCount();
	}

	/**
	 * Matches on the Category string set in each item's metadata. This takes no lock itself;
	 * refreshFilteredItems calls it while holding _lock.
	 */
	private ObservableCollection<IArchivable> getAllItemsByCategory(ArchiveCategory filter) {
		ObservableCollection<IArchivable> items = new ObservableCollection<IArchivable>();

		for (IArchivable item : _allItems) {
			if (filter.toString().equals(item.getMetadata().getString("Category"))) {
				items.add(item);
			}
		}

		return items;
	}

	@Override
	public ReadOnlyObservableCollection<IArchivable> getFilteredItems() {
		// Returns a new read-only wrapper on each call over the live collection.
		return new ReadOnlyObservableCollection<IArchivable>(_filteredItems);
	}

	@Override
	public PropertyChangedEvent PropertyChanged() {
		return _propertyChangedEvent;
	}

	@Override
	public ReadOnlyObservableCollection<Comparator<IArchivable>> getFilteredSortingOptions() {
		return new ReadOnlyObservableCollection<Comparator<IArchivable>>(_filteredSortingOptions);
	}

	@Override
	public EventWaitHandle getIsLoaded() {
		return _isLoaded;
	}

	@Override
	public ReadOnlyObservableCollection<IFilter> getDateFilters() {
		return new ReadOnlyObservableCollection<IFilter>(_dateFilters);
	}

	@Override
	public ReadOnlyObservableCollection<IFilter> getJobIDFilters() {
		return new ReadOnlyObservableCollection<IFilter>(_jobIDFilters);
	}

	@Override
	public ReadOnlyObservableCollection<IFilter> getLocationFilters() {
		return new ReadOnlyObservableCollection<IFilter>(_locationFilters);
	}

	@Override
	public ReadOnlyObservableCollection<IFilter> getResultFilters() {
		return new ReadOnlyObservableCollection<IFilter>(_resultFilters);
	}

	@Override
	public ReadOnlyObservableCollection<IFilter> getDeviceFilters() {
		return new ReadOnlyObservableCollection<IFilter>(_deviceFilters);
	}

	@Override
	public void setSelectedDateFilter(IFilter filter) {
		_selectedDateFilter.setValue(filter);
	}

	@Override
	public void setSelectedJobIDFilter(IFilter filter) {
		_selectedJobIDFilter.setValue(filter);
	}

	@Override
	public void setSelectedLocationFilter(IFilter filter) {
		_selectedLocationFilter.setValue(filter);
	}

	@Override
	public void setSelectedResultFilter(IFilter filter) {
		_selectedResultFilter.setValue(filter);
	}

	@Override
	public void setSelectedDeviceFilter(IFilter filter) {
		_selectedDeviceFilter.setValue(filter);
	}

	@Override
	public void markForDeletion(Collection<IArchivable> items) {
		synchronized(_lock) {
			for (IArchivable item : items) {
				String name = item.getFile().getName();
				_allItems.remove(_observedFiles.remove(name));

				_markedForDeletion.add(item);
			}
		}

		refreshFilters();
		refreshFilteredItems();
	}
	
	@Override
	public void undoDeletion() {
		synchronized(_lock) {
			for (IArchivable item : _markedForDeletion) {
				String name = item.getFile().getName();
				// Restores an item only if its name has not been cached again meanwhile, for
				// example by a refresh, so duplicates are not added.
				if (_observedFiles.get(name) == null) {
					_observedFiles.put(name, item);
					_allItems.add(item);
				}
			}

			_markedForDeletion.clear();
		}
		refreshFilters();
		refreshFilteredItems();
	}

	@Override
	public void deleteMarkedItems() {
		for (IArchivable item : _markedForDeletion) {
			String name = item.getFile().getName();

			if (item.getFile().delete()) {
				_logger.Info(("Deleted file " + name));
			} else {
				_logger.Info("Failed to delete file " + name);
			}
		}

		_markedForDeletion.clear();
	}

	@Override
	public IOPMLogViewer getOPMLogViewer(IArchivable item) {
		// The busy flag is popped in finally, so it is balanced even if the viewer constructor
		// throws.
		_status.pushIsBusy();

	    IOPMLogViewer viewer;

		try {
			viewer = new OPMLogViewer(item.getFile());
		} finally {
			_status.popIsBusy();
		}

		return viewer;
	}
}
