/*
 * Holds two string grids, each cell carrying a label or nothing, along with a scale and an X/Y
 * shift, and converts them to and from an IObjectMap. On writing, MapTo compresses each grid into
 * a map from label to the list of flattened cell positions, stores its width and height, and
 * writes both under fixed keys. The IObjectMap constructor reads those keys back but keeps only
 * the compressed form. The grids are rebuilt when a getter first asks for them, and one rebuild
 * restores both grids at once from the shared compressed fields and dimensions.
 */
package com.daldevex.fit.fcmobile.graphix;

import com.daldevex.fit.dotnet.Version;
import com.daldevex.fit.java.lang.StringUtils;
import com.daldevex.fit.sst.IPropertyList;
import com.daldevex.fit.sst.IPropertyMap;
import com.daldevex.fit.sst.mcosst.IObjectMap;
import com.daldevex.fit.sst.mcosst.IObjectMappable;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FeatureInfoMap implements IObjectMappable, Serializable {
	private static final long serialVersionUID = 7565022415257361767L;
	
	// member variables
	private String[][] _primaryMap;
	private String[][] _secondaryMap;
	private double _scaleTransform = 1;
	private double _shiftTransformX = 0;
	private double _shiftTransformY = 0;	
	
	// Version
	public static final Version CurVersion = new Version("1.0");
	/**
	 * Replaced by the value read in the IObjectMap constructor, so a round trip writes back the
	 * version that was stored rather than CurVersion.
	 */
	private Version version = CurVersion;
	
	// Transferred information
	private int _primaryMapWidth;
	private int _primaryMapHeight;
	/**
	 * Label-to-positions form of the primary grid, filled by the IObjectMap constructor or by
	 * MapTo; null means there is no grid to rebuild.
	 */
	private HashMap<String, List<Integer>> _compressedPrimaryMap;
	private int _secondaryMapWidth;
	private int _secondaryMapHeight;
	private HashMap<String, List<Integer>> _compressedSecondaryMap;
	
	// default constructor
	public FeatureInfoMap() {
		
	}
	
	public FeatureInfoMap(IObjectMap data) {
		version = data.getObject("Version", Version.class);
		_scaleTransform = data.getDouble("ScaleTransform");
		_shiftTransformX = data.getDouble("ShiftTransformX");
		_shiftTransformY = data.getDouble("ShiftTransformY");
		_primaryMapWidth = data.getInt("PrimaryMapWidth");
        _primaryMapHeight = data.getInt("PrimaryMapHeight");
        HashMap<String, List<Integer>> primaryDict = new HashMap<String, List<Integer>>();
        // When the stored map is null the compressed field stays null, so getPrimaryMap later
        // returns null; the dimensions above are read either way.
        if (!data.isNull("CompressedPrimaryMap")) {
            FromPropertyMap(data.getPropertyMap("CompressedPrimaryMap"), primaryDict);
            _compressedPrimaryMap = primaryDict;            
        }
        
        _secondaryMapWidth = data.getInt("SecondaryMapWidth");
        _secondaryMapHeight = data.getInt("SecondaryMapHeight");
        HashMap<String, List<Integer>> secondaryDict = new HashMap<String, List<Integer>>();
        if (!data.isNull("CompressedSecondaryMap")) {            
        	FromPropertyMap(data.getPropertyMap("CompressedSecondaryMap"), secondaryDict);
        	_compressedSecondaryMap = secondaryDict;            
        }
	}
	
	
	public String[][] getPrimaryMap() {
		// Decompression waits for the first read; once the grid is built, the null check stops it
		// from being rebuilt on later calls.
		if (_primaryMap == null && _compressedPrimaryMap != null) {
			DecompressMaps();
		}
		return _primaryMap;
	}
	public void setPrimaryMap(String[][] value) {
		_primaryMap = value;
	}
	
	
	public String[][] getSecondaryMap() {
		if (_secondaryMap == null && _compressedSecondaryMap!= null) {
			DecompressMaps();
		}
		return _secondaryMap;
	}
	public void setSecondaryMap(String[][] value) {
		_secondaryMap = value;
	}
	
	public double getScaleTransform() {
		return _scaleTransform;
	}
	public void setScaleTransform(double value)	{
		_scaleTransform = value;
	}
	
	public double getShiftTransformX() {
		return _shiftTransformX;
	}
	
	public void setShiftTransformX(double value) {	
		this._shiftTransformX = value;
	}
	
	public double getShiftTransformY() {	
		return _shiftTransformY;
	}
	
	public void setShiftTransformY(double value) {
		_shiftTransformY = value;
	}
	
	private void DecompressMaps() {
		if (_compressedPrimaryMap != null) {
			_primaryMap = Decompress(_compressedPrimaryMap, _primaryMapWidth, _primaryMapHeight);
		} else
		{
			_primaryMap = null;
		}

		if (_compressedSecondaryMap != null) {
			_secondaryMap = Decompress(_compressedSecondaryMap, _secondaryMapWidth, _secondaryMapHeight);
		}
		else
		{
			_secondaryMap = null;
		}
	}

	@Override
	public void MapTo(IObjectMap data) {		
		data.setObject("Version", version);
		
		data.setDouble("ScaleTransform", _scaleTransform);
		data.setDouble("ShiftTransformX", _shiftTransformX);
		data.setDouble("ShiftTransformY", _shiftTransformY);
		
		// Going through the getter first rebuilds a grid that so far exists only in compressed
		// form, so data that was loaded but never read is written out again instead of being
		// dropped.
		if (getPrimaryMap() == null) {
			_compressedPrimaryMap = null;
			_primaryMapWidth = 0;
			_primaryMapHeight = 0;
		}
		else {
			// Width is the first index and height the second, matching Compress and Decompress; an
			// empty outer array gives height 0.
			_primaryMapWidth = _primaryMap.length;
			_primaryMapHeight = _primaryMap.length > 0 ? _primaryMap[0].length : 0;
			_compressedPrimaryMap = Compress(_primaryMap);
		}
		data.setInt("PrimaryMapWidth", _primaryMapWidth);
		data.setInt("PrimaryMapHeight", _primaryMapHeight);
		if (_compressedPrimaryMap != null)
			ToPropertyMap(_compressedPrimaryMap, data.setNewPropertyMap("CompressedPrimaryMap"));
		else
			data.setNull("CompressedPrimaryMap");
		
		if (getSecondaryMap() == null) {
			_compressedSecondaryMap = null;
			_secondaryMapWidth = 0;
			_secondaryMapHeight = 0;
		} else {
			_secondaryMapWidth = _secondaryMap.length;
			_secondaryMapHeight = _secondaryMap.length > 0 ? _secondaryMap[0].length : 0;
			_compressedSecondaryMap = Compress(_secondaryMap);
		}
		data.setInt("SecondaryMapWidth", _secondaryMapWidth);
		data.setInt("SecondaryMapHeight", _secondaryMapHeight);
		
		if (_compressedSecondaryMap != null)
			ToPropertyMap(_compressedSecondaryMap, data.setNewPropertyMap("CompressedSecondaryMap"));
		else
			data.setNull("CompressedSecondaryMap");
	}
			
	/**
	 * Expects a rectangular array, since the height is taken from the first column alone and a
	 * shorter column would throw when indexed. Cells for which StringUtils.isNotBlank is false are
	 * left out, so they come back as null after Decompress. Example: width 3, height 2, label A at
	 * [1][0] and [2][1] gives A -> [1, 5], since 0*3+1 = 1 and 1*3+2 = 5; positions in each list
	 * rise in this scan order.
	 */
	private static HashMap<String, List<Integer>> Compress(String[][] array) {
		HashMap<String, List<Integer>> map = new HashMap<String, List<Integer>>();
		int width = array.length;		
		int height = width > 0 ? array[0].length : 0;
		// the compressed map is represented as:
		// <zone1, list=<position1, position2...>>
		// <zone2, list=<position2,...>>
		// ....
		// note that positions use a integer that corresponds to j*width + i where i=width position
		// and j=height position
		for (int j = 0; j < height; j++) {
			for (int i = 0; i < width; i++) {
				String label = array[i][j];
				if (StringUtils.isNotBlank(label)){
					if (!map.containsKey(label)){						
						map.put(label, new ArrayList<Integer>());						
					}
					map.get(label).add(j* width + i);
				}
			}
		}
		return map;
	}

	/**
	 * Builds a w-by-h array of nulls and puts each label back at its positions: index 5 with w = 3
	 * gives x = 5 % 3 = 2 and y = 5 / 3 = 1. A position beyond w*h - 1 falls outside the array and
	 * throws.
	 */
	private static String[][] Decompress(HashMap<String, List<Integer>>map, int w, int h) {
		int[] dimensions = new int[] {w,h};
		String[][] array = (String[][])Array.newInstance(String.class, dimensions);
		for (String label : map.keySet()) {
			List<Integer> positions = map.get(label);
			for (Integer index : positions) {
				int x = index % w;
				int y = index / w;				
				array[x][y]= label;
			}
		}
		return array;
	}
	
	/**
	 * Each label becomes a named property list of its positions, written in the map's own
	 * iteration order.
	 */
	private static void ToPropertyMap(HashMap<String, List<Integer>> src, IPropertyMap dest) {
		for (Map.Entry<String, List<Integer>> kvp : src.entrySet()) {
			IPropertyList list = dest.setNewPropertyList(kvp.getKey());
				for (int i : kvp.getValue()) {
					list.addInt(i);
				}
			}
	}
	
	/**
	 * Copies each named list into its own ArrayList, the form Compress and Decompress work with.
	 */
	private static void FromPropertyMap(IPropertyMap src, HashMap<String, List<Integer>> dest) {		
		for (String key : src.getPropertyNames())
        {            
            IPropertyList list = src.getPropertyList(key);
            
            dest.put(key, new ArrayList<Integer>(list.asIntList()));
        }
	}		
}
