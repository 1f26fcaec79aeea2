package com.daldevex.fit.fcmobile.archives;

import com.daldevex.fit.dotnet.EventWaitHandle;
import com.daldevex.fit.dotnet.ReadOnlyObservableCollection;

import java.util.Collection;
import java.util.Comparator;

/**
 * Represents a model of an ArchiveActivity.
 *
 */
public interface IArchiveModel {
    /**
     * Gets the filtered, sorted list of items in the Archive.
     * @return Returns the filtered sorted list of items in the Archive.
     */
    public ReadOnlyObservableCollection<IArchivable> getFilteredItems();

    /**
     * Detects whether a file with the given name exists in the archive
     * @param name The name of the file
     * @return Returns whether a file with the given name exists in the archive
     */
    public boolean fileExistsInArchive(String name);
    /**
     * Gets the number of items in the Archive.
     * @return Returns the number of items in the Archive.
     */
    public int getTotalItemsCount();
    /**
     * Gets the number of items in the Filtered, Sorted list.
     * @return Returns the number of items in the Filtered, Sorted list.
     */
    public int getTotalFilteredItemsCount();
    /**
     * Gets the current selected category.
     * @return Returns the current selected category.
     */
    public ArchiveCategory getSelectedCategory();
    /**
     * Sets the selected category.
     * @param category The category to set.
     */
    public void setSelectedCategory(ArchiveCategory category);

    /**
     * Gets a list of filters that apply to the current category.
     * @return Returns a list of filters that apply to the current category.
     */
    public ReadOnlyObservableCollection<IFilter> getLocationFilters();
    /**
     * Sets the current location filter.
     * @param filter The filter to set.
     */
    public void setSelectedLocationFilter(IFilter filter);

    /**
     * Gets a list of filters that apply to the current category.
     * @return Returns a list of filters that apply to the current category.
     */
    public ReadOnlyObservableCollection<IFilter> getDateFilters();
    /**
     * Sets the current date filter.
     * @param filter The filter to set.
     */
    public void setSelectedDateFilter(IFilter filter);

    /**
     * Gets a list of filters that apply to the current category.
     * @return Returns a list of filters that apply to the current category.
     */
    public ReadOnlyObservableCollection<IFilter> getJobIDFilters();
    /**
     * Sets the current JobID filter.
     * @param filter The filter to set.
     */
    public void setSelectedJobIDFilter(IFilter filter);

    /**
     * Gets a list of filters that apply to the current category.
     * @return Returns a list of filters that apply to the current category.
     */
    public ReadOnlyObservableCollection<IFilter> getResultFilters();
    /**
     * Sets the current result filter.
     * @param filter The filter to set.
     */
    public void setSelectedResultFilter(IFilter filter);

    /**
     * Gets a list of filters that apply to the current category.
     * @return Returns a list of filters that apply to the current category.
     */
    public ReadOnlyObservableCollection<IFilter> getDeviceFilters();
    /**
     * Sets the current Device filter.
     * @param filter The filter to set.
     */
    public void setSelectedDeviceFilter(IFilter filter);

    /**
     * Gets the current selected sort option.
     * @return Gets the current selected sort option.
     */
    public Comparator<IArchivable> getSelectedSortOption();
    /**
     * Sets the selected sort option.
     * @param item The sort option to set.
     */
    public void setSelectedSortOption(Comparator<IArchivable> item);
    /**
     * Gets a list of sort options that apply to the current category.
     * @return Returns a list of sort options that apply to the current category.
     */
    public ReadOnlyObservableCollection<Comparator<IArchivable>> getFilteredSortingOptions();

    /**
     * Tells the model to delete all items marked for deletion.
     */
    public void deleteMarkedItems();
    /**
     * Removes the marked items as candidates for deletion.
     */
    public void undoDeletion();
    /**
     * Adds the given items to the list of items that should be deleted when
     * deleteMarkedItems is called.
     * @param items The items to delete later
     */
    public void markForDeletion(Collection<IArchivable> items);

    /**
     * Gets a wait handle that will fire when the archive is "Loaded"
     * @return Returns a wait handle that will fire when the archive is "Loaded"
     */
    public EventWaitHandle getIsLoaded();

    /**
     * Gets an IOPMLogViewer for the given IArchivable.
     * @param selectedItem
     * @return Gets an IOPMLogViewer for the given IArchivable.
     */
    public IOPMLogViewer getOPMLogViewer(IArchivable selectedItem);
}
