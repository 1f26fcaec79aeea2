/*
 * Stores CombinedInspectionResult objects under integer indices, each serialized to its own .fcir
 * file in a cache directory. Get, TryGet and Set switch the single current entry, first writing
 * the previous current result to disk and then releasing its in-memory object. Every change to the
 * key set rewrites Index.txt, and the constructor rebuilds the map from that file. Add, Set, Get,
 * TryGet, Delete and DeleteAll run under one lock object.
 */
package com.daldevex.fit.fcmobile.reporting;

import com.daldevex.fit.dotnet.IDisposable;
import com.daldevex.fit.dotnet.Ref;
import com.daldevex.fit.dotnetcommons.Utils;
import com.daldevex.fit.fcmobile.inspection.CombinedInspectionResult;
import com.daldevex.fit.kryo.Serializer;
import com.daldevex.fit.logging.ILogger;
import com.daldevex.fit.logging.NullLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Keeps inspection results on disk in the cache directory and holds in memory only the current
 * item and any result that could not be written. Index.txt maps each index to its file, one
 * "index : path" line each.
 */
public class InspectionResultCollection implements IDisposable
{
	/**
	 * Every log call in the class goes here, and nothing in the class replaces it.
	 */
	private static ILogger Logger = new NullLogger();

	/**
	 * FilePath is relative to the cache directory. Item is the in-memory copy or null. IsCached is
	 * true when the file holds the entry's current data.
	 */
	private class CacheInfo
	{
		public int Index = 0;
		public String FilePath = null;
		public CombinedInspectionResult Item = null;
		public boolean IsCached = false;
	}

	private String _cacheDir;
	private Map<Integer, CacheInfo> _cacheMap;
	private CacheInfo _currentItem;
	private String _indexFile;
	/**
	 * -1 while empty; Add uses it plus one as the next index.
	 */
	private int _greatestIndex;
	private Object _lock;

	public InspectionResultCollection(String cacheDirectory)
	{
		this._currentItem = null;
		this._greatestIndex = -1;
		this._lock = new Object();
		Logger.Error("CREATING NEW CACHE " + cacheDirectory);
		this._cacheDir = cacheDirectory;
		this._cacheMap = new HashMap<Integer, CacheInfo>();
		this._indexFile = new File(this._cacheDir, "Index.txt").getAbsolutePath();

		this.LoadIndex();
	}

	/**
	 * Loaded entries start with Item null and IsCached true, so the first Get reads them from
	 * disk. A line whose file no longer exists, or that repeats an index already loaded, is
	 * dropped, and the index file is rewritten without it.
	 */
	private void LoadIndex()
	{
		File index = new File(this._indexFile);
		if (index.exists())
		{
			// Now build index
			String[] mapItems = Utils.ReadAllLines(this._indexFile);
			boolean resaveIndex = false;

			for (String mapItem : mapItems)
			{
				String[] parts = mapItem.split(":");
				CacheInfo item = new CacheInfo();

				item.Index = Integer.parseInt(parts[0].trim());
				item.FilePath = parts[1].trim();
				item.IsCached = true;

				// When an index appears twice, the first line wins.
				if (new File(this._cacheDir, item.FilePath).exists() && !this._cacheMap.containsKey(item.Index))
				{
					this._cacheMap.put(item.Index, item);
				}
				else
				{
					resaveIndex = true;
				}
			}

			// Now reset the greatest index
			this._greatestIndex = -1;
			for (int i : this._cacheMap.keySet())
			{
				this._greatestIndex = Math.max(this._greatestIndex, i);
			}

			if (resaveIndex)
			{
				this.SaveIndex();
			}
		}
	}

	/**
	 * Appends at one past the greatest index, so with indices 0 and 3 the new result gets 4. A
	 * null result throws before any state changes.
	 */
	public void Add(CombinedInspectionResult result)
	{
		Logger.Info("Entering ADD TO CACHE");
		if (result == null)
		{
			throw new NullPointerException("result");
		}

		synchronized (this._lock)
		{
			Logger.Info("CACHING");
			this.CacheCurrentItem();
			this._greatestIndex++;
			this._currentItem = new CacheInfo();
			this._currentItem.Index = this._greatestIndex;
			this._currentItem.Item = result;
			// Computed after the increment, so the first Add into an empty cache gets index 0 and
			// a file name built from "cache1".
			this._currentItem.FilePath = this.GetNextFilePath();

			this._cacheMap.put(this._greatestIndex, this._currentItem);
			this.SaveIndex();
			Logger.Info("CACHED");
		}
		Logger.Info("Exiting ADD TO CACHE");
	}

	/**
	 * For an existing index, the entry becomes current, and a different object (or null) replaces
	 * the in-memory copy and marks it unsaved. Passing the same object leaves IsCached untouched.
	 * With null, the index stays but Get then returns null for it. Null for an unknown index does
	 * nothing.
	 */
	public void Set(int index, CombinedInspectionResult result)
	{
		synchronized (this._lock)
		{
			if (index < 0)
			{
				throw new ArrayIndexOutOfBoundsException("index must be greater than or equal to zero.");
			}
			if (this._cacheMap.containsKey(index))
			{
				if (this._currentItem != null && this._currentItem.Index != index)
				{
					this.CacheCurrentItem();
				}

				this._currentItem = this._cacheMap.get(index);

				if (result == null || this._currentItem.Item != result)
				{
					this._currentItem.Item = result;
					this._currentItem.IsCached = false;
				}
			}
			else if (result != null)
			{
				this.CacheCurrentItem();
				this._currentItem = new CacheInfo();
				this._currentItem.Index = index;
				this._currentItem.Item = result;
				this._currentItem.FilePath = this.GetNextFilePath();
				// Gaps are allowed: Set(10, r) on indices 0 to 2 makes the greatest index 10, so
				// the next Add uses 11.
				this._greatestIndex = Math.max(this._greatestIndex, index);
				this._cacheMap.put(index, this._currentItem);
				this.SaveIndex();
			}
		}
	}

	/**
	 * Returns null for an unknown index. A result read from disk stays attached to the current
	 * entry until the next switch. Read errors propagate, unlike in TryGet.
	 */
	public CombinedInspectionResult Get(int index)
	{
		CombinedInspectionResult item = null;
		synchronized (this._lock)
		{
			if (this._cacheMap.containsKey(index))
			{
				if (this._currentItem != null && this._currentItem.Index != index)
				{
					this.CacheCurrentItem();
				}
				this._currentItem = this._cacheMap.get(index);
				if (this._currentItem.Item != null)
				{
					item = this._currentItem.Item;
				}
				else if (this._currentItem.IsCached)
				{
					item = this.Deserialize(new File(this._cacheDir, this._currentItem.FilePath).getAbsolutePath());
					this._currentItem.Item = item;
				}
			}
		}

		return item;
	}

	/**
	 * Returns false only when reading the file throws. An unknown index returns true and leaves
	 * result untouched.
	 */
	public boolean TryGet(int index, Ref<CombinedInspectionResult> result)
	{
		boolean success = true;
		synchronized (this._lock)
		{
			if (this._cacheMap.containsKey(index))
			{
				if (this._currentItem != null && this._currentItem.Index != index)
				{
					this.CacheCurrentItem();
				}
				this._currentItem = this._cacheMap.get(index);
				if (this._currentItem.Item != null)
				{
					result.item = this._currentItem.Item;
				}
				else if (this._currentItem.IsCached)
				{
					try
					{
						result.item = this.Deserialize(new File(this._cacheDir, this._currentItem.FilePath).getAbsolutePath());
					}
					catch (Exception ex)
					{
						Logger.Error(String.format("Error getting cache from file \"%s\\%s\"", this._cacheDir, this._currentItem.FilePath), ex);
						success = false;
					}
					this._currentItem.Item = result.item;
				}
			}
		}

		return success;
	}

	/**
	 * The greatest index is recomputed, so deleting 4 from {0, 4} makes it 0, and the next Add
	 * reuses index 1.
	 */
	public void Delete(int index)
	{
		synchronized (this._lock)
		{
			if (this._cacheMap.containsKey(index))
			{
				CacheInfo cache = _cacheMap.get(index);
				if (cache != null)
				{
					try
					{
						if (cache.FilePath != null)
						{
							Logger.Error("DELETED " + cache.FilePath);
							File file = new File(this._cacheDir, cache.FilePath);
							if (file.exists())
							{
								file.delete();
							}
						}
					}
					catch (Exception ex)
					{
						Logger.Error(String.format(Locale.US, "Error deleting cache file \"%s\"", cache.FilePath), ex);
					}
				}
				this._cacheMap.remove(index);
				if (this._currentItem != null && this._currentItem.Index == index)
				{
					this._currentItem = null;
				}
				this._greatestIndex = -1;
				for (int i : this._cacheMap.keySet())
				{
					this._greatestIndex = Math.max(this._greatestIndex, i);
				}
				this.SaveIndex();
			}
		}
	}

	/**
	 * The emptied index is written only if the cache directory still exists, so a disposed cache
	 * is not recreated.
	 */
	public void DeleteAll()
	{
		synchronized (this._lock)
		{
			Logger.Error("DELETE ALL");
			for (CacheInfo cache : this._cacheMap.values())
			{
				if (cache != null)
				{
					try
					{
						if (cache.FilePath != null)
						{
							File file = new File(this._cacheDir, cache.FilePath);
							if (file.exists())
							{
								file.delete();
							}
						}
					}
					catch (Exception ex)
					{
						Logger.Error(String.format(Locale.US, "Error deleting cache file \"%s\"", cache.FilePath), ex);
					}
				}
			}

			this._currentItem = null;
			this._cacheMap.clear();
			this._greatestIndex = -1;
			File dir = new File(this._cacheDir);
			if (dir.exists())
			{
				this.SaveIndex();
			}
		}
	}

	public int getGreatestIndex()
	{
		return this._greatestIndex;
	}

	public int getCount()
	{
		return this._cacheMap.size();
	}

	/**
	 * The map's keys are copied into an array before sorting, so callers may iterate while Get and
	 * Set change the current entry.
	 */
	public Iterable<Integer> getIndices()
	{
		List<Integer> keys = Arrays.asList(this._cacheMap.keySet().toArray(new Integer[this._cacheMap.keySet().size()]));
		Collections.sort(keys);
		return keys;
	}

	public String getCacheDirectory()
	{
		return this._cacheDir;
	}

	/**
	 * Does not take the lock itself; the locked methods call it inside their own lock. An entry
	 * whose write fails keeps its object in memory.
	 */
	public void CacheCurrentItem()
	{
		if (this._currentItem != null && this._currentItem.Item != null)
		{
			// Only unsaved results are written; the in-memory copy is dropped once it is on disk,
			// and kept when writing fails.
			if (!this._currentItem.IsCached)
			{
				this._currentItem.IsCached = this.Serialize(this._currentItem.Item, new File(this._cacheDir, this._currentItem.FilePath).getAbsolutePath());
			}

			if (this._currentItem.IsCached)
			{
				this._currentItem.Item = null;
			}
		}
	}

	/**
	 * Creates the cache directory on first use. The name is based on the greatest index plus one,
	 * and the returned name is stored relative to the directory.
	 */
	private String GetNextFilePath()
	{
		File dir = new File(this._cacheDir);
		if (!dir.exists())
		{
			dir.mkdirs();
		}

		return Utils.getNextAvailableFileName("cache" + String.valueOf(this.getGreatestIndex() + 1), this._cacheDir, ".fcir");
	}

	/**
	 * Rewrites the whole file in ascending index order, in the same "index : path" form that
	 * LoadIndex splits on the colon.
	 */
	private void SaveIndex()
	{
		List<String> items = new ArrayList<String>();
		for (int index : this.getIndices())
		{
			String mapItem = String.format("%d : %s", index, this._cacheMap.get(index).FilePath);
			items.add(mapItem);
		}
		String[] itemArray = items.toArray(new String[items.size()]);
		Utils.WriteAllLines(this._indexFile, itemArray);
	}

	private CombinedInspectionResult Deserialize(String filePath)
	{
		return Serializer.deserialize(filePath, CombinedInspectionResult.class);
	}

	private boolean Serialize(CombinedInspectionResult item, String filePath)
	{
		return Serializer.serialize(filePath, item);
	}

	/**
	 * Unlike CacheCurrentItem, this drops the in-memory copy even when writing it to disk failed.
	 */
	void ClearCurrentItemResult()
	{
		this.CacheCurrentItem();
		if ((this._currentItem != null) && (this._currentItem.Item != null))
		{
			this._currentItem.Item = null;
		}
	}

	/**
	 * Deletes every file in the directory, including Index.txt, and then the directory itself. It
	 * does not lock or clear the in-memory map.
	 */
	@Override
	public void Dispose() {
		Logger.Error("DISPOSING OF CACHE " + this._cacheDir);
		File dir = new File(this._cacheDir);
		if (dir.exists())
		{
			for (File file : dir.listFiles())
			{
				file.delete();
			}
			dir.delete();
		}
	}
}
