package com.daldevex.fit.googleanalytics;

/**
 * Breadcrumb used to tally the various types of items shared
 */
public class CrumbShare extends CrumbBase {

    public String Service;	// name of the service used for sharing the data
    public int[] SharedItems; // counts of each data type shared for this occurrence [Readings, Reports, GroupedReports, Images]
    public int NumberOfBits;
    public int Bitfield;

    public CrumbShare(String service, int readings, int reports, int groupedReports, int images) {
        super(CrumbType.Share);

        Service = service;
        // The order matches the parameters and the rdns/reps/grps/imgs keys below.
        SharedItems = new int[]{readings, reports, groupedReports, images};

        boolean[] bits = new boolean[4];
        // Zero or negative counts count as not shared. The exact counts are sent separately.
        bits[0] = (readings > 0); // capture if each item was shared, not the quantity
        bits[1] = (reports > 0);
        bits[2] = (groupedReports > 0);
        bits[3] = (images > 0);

        NumberOfBits = bits.length;
        Bitfield = convertBooleanArrayToInt(bits);

        // dictionary
        _dictionary.put("svc", Service);
        _dictionary.put("sbit", String.valueOf(Bitfield));
        _dictionary.put("rdns", String.valueOf(SharedItems[0]));
        _dictionary.put("reps", String.valueOf(SharedItems[1]));
        _dictionary.put("grps", String.valueOf(SharedItems[2]));
        _dictionary.put("imgs", String.valueOf(SharedItems[3]));
    }
}
