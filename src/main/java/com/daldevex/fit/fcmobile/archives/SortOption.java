/*
 * Supplies ready-made comparators that order archived items (IArchivable) by name, date, pass/fail
 * result, device ID, job ID or location. Each comparator is an anonymous instance whose toString
 * returns a localized label, so one object serves both as the sort rule and as the text shown for
 * that choice. The metadata-based comparators read values by fixed keys and substitute a default
 * when a value is absent, so items lacking it still get a consistent position.
 */
package com.daldevex.fit.fcmobile.archives;

import com.daldevex.fit.dotnetcommons.Utils;
import com.daldevex.fit.fcmobile.ui.adapter.RStringResolver;

import java.util.Comparator;

public class SortOption
{
	public static final Comparator<IArchivable> sortByName = new Comparator<IArchivable>()
	{
		@Override
		public int compare(IArchivable x, IArchivable y)
		{
			// Case-sensitive String.compareTo, so "Zeta" sorts before "alpha" because uppercase
			// letters have lower code points.
			return x.getName().compareTo(y.getName());
		}

		@Override
		public String toString()
		{
			return RStringResolver.getLocalized("Sort By File Name");
		}
	};

	public static final Comparator<IArchivable> sortByDate = new Comparator<IArchivable>()
	{
		@Override
		public int compare(IArchivable x, IArchivable y)
		{
			// The arguments are reversed, giving newest first.
			return y.getDate().compareTo(x.getDate());
		}

		@Override
		public String toString()
		{
			return RStringResolver.getLocalized("Sort By Date");
		}
	};

	public static final Comparator<IArchivable> sortByResult = new Comparator<IArchivable>()
	{
		@Override
		public int compare(IArchivable x, IArchivable y)
		{
			// Both start as true, so an item with no readable "Passes" value, or a null one, ranks
			// as passing.
			Boolean xResult = true;
			Boolean yResult = true;

			if (x.getMetadata().canGetBool("Passes")) xResult = x.getMetadata().getBool("Passes");
			if (xResult == null)
				xResult = true;
			if (y.getMetadata().canGetBool("Passes")) yResult = y.getMetadata().getBool("Passes");
			if (yResult == null)
				yResult = true;

			if (xResult == yResult) return 0;
			// Passing items go before failing ones: x passing and y failing gives -1, putting x
			// first.
			if (xResult && yResult == false) return -1;
			return 1;
		}

		@Override
		public String toString()
		{
			return RStringResolver.getLocalized("Sort By Result");
		}
	};

	public static final Comparator<IArchivable> sortByDevice = new Comparator<IArchivable>()
	{
		@Override
		public int compare(IArchivable x, IArchivable y)
		{
			// "~" is the highest printable ASCII character, so items with a null or empty device
			// ID sort after those whose ID starts with a letter or digit, e.g. "A12" comes before
			// "~".
			String xDevice = "~", yDevice = "~";

			if (!Utils.IsNullOrEmpty(x.getMetadata().getString("DeviceUniqueID")))
				xDevice = x.getMetadata().getString("DeviceUniqueID");
			if (!Utils.IsNullOrEmpty(y.getMetadata().getString("DeviceUniqueID")))
				yDevice = y.getMetadata().getString("DeviceUniqueID");

			return xDevice.compareTo(yDevice);
		}

		@Override
		public String toString()
		{
			return RStringResolver.getLocalized("Sort By Devices");
		}
	};

	public static final Comparator<IArchivable> sortByJobID = new Comparator<IArchivable>()
	{
		@Override
		public int compare(IArchivable x, IArchivable y)
		{
			// Same placeholder rule as the device comparator, so missing job IDs go last.
			String xJob = "~", yJob = "~";

			if (!Utils.IsNullOrEmpty(x.getMetadata().getString("JobID")))
				xJob = x.getMetadata().getString("JobID");
			if (!Utils.IsNullOrEmpty(y.getMetadata().getString("JobID")))
				yJob = y.getMetadata().getString("JobID");

			return xJob.compareTo(yJob);
		}

		@Override
		public String toString()
		{
			return RStringResolver.getLocalized("Sort By Job ID");
		}
	};

	public static final Comparator<IArchivable> sortByLocation = new Comparator<IArchivable>()
	{
		@Override
		public int compare(IArchivable x, IArchivable y)
		{
			String xLocation = "~", yLocation = "~";

			if (!Utils.IsNullOrEmpty(x.getMetadata().getString("Location")))
				xLocation = x.getMetadata().getString("Location");
			if (!Utils.IsNullOrEmpty(y.getMetadata().getString("Location")))
				yLocation = y.getMetadata().getString("Location");

			return xLocation.compareTo(yLocation);
		}

		@Override
		public String toString()
		{
			return RStringResolver.getLocalized("Sort By Location");
		}
	};

}
