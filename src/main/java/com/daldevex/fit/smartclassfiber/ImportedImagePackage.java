/*
 * Holds everything gathered when one test is imported: low- and high-magnification image and
 * feature-map pairs, the test result XML, raw file metadata, an import status, a single image,
 * linked OPM data and an error code. The constructor creates both magnification holders and sets
 * the status to Success, so the per-image getters and setters can reach into them at once. If a
 * holder is later replaced with null through setLowMagResult or setHighMagResult, those per-image
 * accessors throw NullPointerException. getMetadata parses the raw metadata bytes afresh on each
 * call rather than returning a stored field.
 */
package com.daldevex.fit.smartclassfiber;

import java.io.UnsupportedEncodingException;

public class ImportedImagePackage
{
	public ImportedImagePackage()
	{
		_lowMagResult = new SingleTestResult();
		_highMagResult = new SingleTestResult();
		_importStatus = SmartFiberFileStatus.Success;
	}

	/**
	 * Pairs one captured image with its feature map; as a non-static inner class it needs an
	 * enclosing ImportedImagePackage to be created.
	 */
	public class SingleTestResult
	{
		public VideoImage _image;
		public VideoImage _featureMap;
	}

	public SingleTestResult _lowMagResult;
	public SingleTestResult _highMagResult;
	public String _testResultXML;
	public SmartFiberFile _rawMetadata;	
	public SmartFiberFileStatus _importStatus;
	public StorageMetadata _metadata;
	public VideoImage _singleImage;
	public StoredOPMData _linkedOPMData;
	/**
	 * Stays 0, the Java default, until setTestErrorCode is called.
	 */
	private int _testErrorCode;

	public void setLowMagResult(SingleTestResult value)
	{
		_lowMagResult = value;
	}
	public SingleTestResult getLowMagResult()
	{
		return _lowMagResult;
	}
	public void setLowMagResultImage(VideoImage value)
	{
		_lowMagResult._image = value;
	}
	public VideoImage getLowMagResultImage()
	{
		return _lowMagResult._image;
	}
	public void setLowMagResultFeatureMap(VideoImage value)
	{
		_lowMagResult._featureMap = value;
	}
	public VideoImage getLowMagResultFeatureMap()
	{
		return _lowMagResult._featureMap;
	}
	public void setHighMagResult(SingleTestResult value)
	{
		_highMagResult = value;
	}
	public SingleTestResult getHighMagResult()
	{
		return _highMagResult;
	}
	public void setHighMagResultImage(VideoImage value)
	{
		_highMagResult._image = value;
	}
	public VideoImage getHighMagResultImage()
	{
		return _highMagResult._image;
	}
	public void setHighMagResultFeatureMap(VideoImage value)
	{
		_highMagResult._featureMap = value;
	}
	public VideoImage getHighMagResultFeatureMap()
	{
		return _highMagResult._featureMap;
	}
	public void setTestResultXML(String value)
	{
		_testResultXML = value;
	}
	public String getTestResultXML()
	{
		return _testResultXML;
	}
	public void setRawMetadata(SmartFiberFile value)
	{
		_rawMetadata = value;
	}
	public SmartFiberFile getRawMetadata()
	{
		return _rawMetadata;
	}
	public void setImportStatus(SmartFiberFileStatus value)
	{
		_importStatus = value;
	}
	public SmartFiberFileStatus getImportStatus()
	{
		return _importStatus;
	}
	public void setSingleImage(VideoImage value)
	{
		_singleImage = value;
	}
	public VideoImage getSingleImage()
	{
		return _singleImage;
	}
	public void setLinkedOPMData(StoredOPMData value)
	{
		_linkedOPMData = value;
	}
	public StoredOPMData getLinkedOPMData()
	{
		return _linkedOPMData;
	}
	/**
	 * Reads the same field as getLowMagResultImage; the next three getters likewise mirror the
	 * other per-image getters.
	 */
	public VideoImage getLowMagImage()
	{
		return _lowMagResult._image;
	}
	public VideoImage getHighMagImage()
	{
		return _highMagResult._image;
	}
	public VideoImage getLowMagFeatures()
	{
		return _lowMagResult._featureMap;
	}
	public VideoImage getHighMagFeatures()
	{
		return _highMagResult._featureMap;
	}

	/**
	 * Returns null when there is no raw metadata or its data is null; otherwise the bytes are
	 * decoded as UTF-8 and handed to StorageMetadata.Parse.
	 */
	public StorageMetadata getMetadata()
	{
		StorageMetadata result = null;
		if( _rawMetadata != null && _rawMetadata.getData() != null)
		{
			try 
			{
				result = StorageMetadata.Parse(new String(_rawMetadata.getData(), "UTF-8"));
			} 
			catch (UnsupportedEncodingException e) 
			{
				// Java requires every platform to support UTF-8, so this branch is not expected to
				// run; if it did, null would be returned.
				e.printStackTrace();
			}
		}

		return result;
	}

	/**
	 * Get the error code value stored in this ImportedImagePackage.
	 * 
	 * @return Integer value of the error code for this test
	 */
	public int getTestErrorCode( )
	{
		return _testErrorCode;
	}
	
	public void setTestErrorCode( int value )
	{
		_testErrorCode = value;
	}
}
