/*
 * Builds the archive's filters. Each factory wraps one value in an anonymous Filter whose contains
 * compares that value with one metadata entry or with the item's day, whose toString gives its
 * label, and whose compareTo orders filters of the same kind. A null value makes a filter that
 * matches every item, labels itself with a localized "All ..." text and reports isTrivial. The
 * shared base supplies getFilter, isTrivial, equals and hashCode.
 */
package com.daldevex.fit.fcmobile.archives;

import com.daldevex.fit.fcmobile.ui.adapter.RStringResolver;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

/**
 * Provides some factory methods for getting IFilter implementations for Archive filtering.
 *
 */
public class FilterOption {
    public static IFilter filterByLocation(final String filter) {
        return new Filter(filter) {
            @Override public boolean contains(IArchivable item) {
                // An item without a Location entry is compared as null, which never equals a
                // non-null filter value, so that item is excluded.
                return _filter == null ? true : _filter.equals(item.getMetadata().canGetString("Location") ? item.getMetadata().getString("Location") : null);
            }

            @Override public String toString() {
                return _filter == null ? RStringResolver.getLocalized("All Locations") : (String)_filter;
            }

            @Override public Object getFilter() {
                return _filter;
            }

            @Override public int compareTo(IFilter right) {
                // A null on either side gives 0, so the all filter counts as equal to every other
                // filter; specific values sort alphabetically.
                return right == null || right.getFilter() == null || _filter == null ? 0 : _filter.toString().compareTo(right.getFilter().toString());
            }
        };
    }

    public static IFilter filterByDate(final DateWrapper filter) {
        return new Filter(filter) {
            @Override public boolean contains(IArchivable item) {
                // Matches by calendar day through DateWrapper.equals, so an item from any time on
                // that day passes.
                return _filter == null ? true : _filter.equals(new DateWrapper(item.getDate()));
            }

            @Override public String toString() {
                if (_filter == null) {
                    return RStringResolver.getLocalized("All Dates");
                } else {
                    DateFormat df = SimpleDateFormat.getDateInstance();
                    return df.format(((DateWrapper)_filter).date);
                }
            }

            @Override public Object getFilter() {
                return _filter;
            }

            @Override public int compareTo(IFilter right) {
                // Negated so later dates sort first: comparing a later day with an earlier one
                // gives a positive value, which becomes negative.
                return right == null || right.getFilter() == null || _filter == null ? 0 : -1 * ((DateWrapper)_filter).date.compareTo(((DateWrapper)right.getFilter()).date);
            }
        };
    }

    public static IFilter filterByJobID(final String filter) {
        return new Filter(filter) {
            @Override public boolean contains(IArchivable item) {
                return _filter == null ? true : _filter.equals(item.getMetadata().canGetString("JobID") ? item.getMetadata().getString("JobID") : null);
            }

            @Override public String toString() {
                return _filter == null ? RStringResolver.getLocalized("All Job ID's") : (String)_filter;
            }

            @Override public int compareTo(IFilter right) {
                return right == null || right.getFilter() == null || _filter == null ? 0 : _filter.toString().compareTo(right.getFilter().toString());
            }
        };
    }

    public static IFilter filterByResult(final Boolean filter) {
        return new Filter(filter) {
            @Override public boolean contains(IArchivable item) {
                return _filter == null ? true : (Boolean)_filter == (item.getMetadata().canGetBool("Passes") ? item.getMetadata().getBool("Passes") : null);
            }

            @Override public String toString() {
                return _filter == null ? RStringResolver.getLocalized("All Results") : ((Boolean)_filter) ? RStringResolver.getLocalized("Passed Inspections") : RStringResolver.getLocalized("Failed Inspections");
            }

            @Override public int compareTo(IFilter right) {
                // Negating the string order puts passed before failed: "true".compareTo("false")
                // is 't' minus 'f', which is 14, and that becomes -14.
                return right == null || right.getFilter() == null || _filter == null ? 0 : -1 * _filter.toString().compareTo(right.getFilter().toString());
            }
        };
    }

    public static IFilter filterByDevice(final String filter) {
        return new Filter(filter) {
            @Override public boolean contains(IArchivable item) {
                return _filter == null ? true : _filter.equals(item.getMetadata().canGetString("DeviceUniqueID") ? item.getMetadata().getString("DeviceUniqueID") : null);
            }

            @Override public String toString() {
                return _filter == null ? RStringResolver.getLocalized("All Devices") : (String)_filter;
            }

            @Override public int compareTo(IFilter right) {
                return right == null || right.getFilter() == null || _filter == null ? 0 : _filter.toString().compareTo(right.getFilter().toString());
            }
        };
    }

    /**
     * A filter is trivial only when its value is null. The location and date filters override
     * getFilter with the same result, and the job ID, result and device filters inherit it.
     */
    private static abstract class Filter implements IFilter {
        Object _filter;

        public Filter(Object filter) {
            _filter = filter;
        }

        public boolean isTrivial() {
            return getFilter() == null;
        }

        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof IFilter)) {
                return false;
            }

            IFilter f = (IFilter)obj;
            // Equality needs both the value and the label to match, so two all filters of
            // different kinds are told apart only by their label text.
            return (getFilter() == null ? f.getFilter() == null : getFilter().equals(f.getFilter())) &&
                    toString().equals(f.toString());
        }

        public int hashCode() {
            int hash = 43;
            // Hashes the same two parts that equals compares, so equal filters share a hash.
            hash = hash * 37 + (getFilter() == null ? 0 : getFilter().hashCode());
            hash = hash * 37 + toString().hashCode();
            return hash;
        }

        public Object getFilter() {
            return _filter;
        }
    }
}
