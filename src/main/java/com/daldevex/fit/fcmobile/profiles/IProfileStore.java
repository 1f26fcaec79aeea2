package com.daldevex.fit.fcmobile.profiles;

import com.daldevex.fit.dotnet.EventHandlerDelegate;

/**
 * Interface for retrieving and saving profiles
 */
public interface IProfileStore {
    /**
     * Listeners subscribe here to be told when this store's changes are committed.
     */
    EventHandlerDelegate ChangesCommitted();

    /**
     * Gets all of the current profiles
     */
    Iterable<InspectionProfile> GetProfiles();

    /**
     * Commits changes, given a set of profiles to add and a set of profiles to remove.
     */
    void CommitChanges(Iterable<InspectionProfile> added, Iterable<InspectionProfile> removed);
}
