package com.daldevex.fit.fcmobile.graphix;

import com.daldevex.fit.fcmobile.inspection.TestResult;

/**
 * Holds the result and up to four images of an inspection document. A null image field means that
 * magnification is absent.
 */
public class FCProDocumentVisuals 
{

	public DocumentMagType _magnification;

    /// <summary>
    /// Test Result
    /// </summary>
    public TestResult _testResult;

    /// <summary>
    /// Undefined mag image
    /// </summary>
    public FCProImage _undefinedMagImage;

    /// <summary>
    /// Low mag image
    /// </summary>
    public FCProImage _lowMagImage;

    /// <summary>
    /// High mag image
    /// </summary>
    public FCProImage _highMagImage;

    /// <summary>
    /// High mag scratch image
    /// </summary>
    public FCProImage _highMagScratchImage;
    
	/**
     * Returns magnification 
     * @return Magnification
     */
	public DocumentMagType getMagnification() 
	{
		return _magnification;
	}
	
	/**
     * Returns test result
     * @return Test Result
     */
	public TestResult getTestResult()
	{
		return _testResult;
	}
	
	/**
     * Returns Undefined Mag image
     * @return Undefined Mag Image
     */
	public FCProImage getUndefinedMagImage() 
	{
		return _undefinedMagImage;
	}
	
	/**
     * Returns Low Mag image
     * @return Low Mag Image
     */
	public FCProImage getLowMagImage() 
	{
		return _lowMagImage;
	}
	
	/**
     * Returns High Mag image
     * @return High Mag Image
     */
	public FCProImage getHighMagImage()
	{
		return _highMagImage;
	}

   /**
    * Returns the High Mag Scratch image
    * @return High Mag Scratch Image
    */
	public FCProImage getHighMagScratchImage()
	{
		return _highMagScratchImage;
	}


    public boolean hasLowMagImage()
    {
        return _lowMagImage != null;
    }

    public boolean hasHighMagImage()
    {
        return _highMagImage != null;
    }

    public boolean hasHighMagScratchImage()
    {
        return _highMagScratchImage != null;
    }


    /**
     * Undefined always yields false, even when _undefinedMagImage is set. A null argument throws
     * NullPointerException from the switch.
     */
    public boolean HasMagnification(DocumentMagType magnification)
    {
    	boolean result = false;
    	
    	switch (magnification)
        {
            case Low:
                result = hasLowMagImage();
                break;
            case High:
                result = hasHighMagImage();
                break;
            case HighScratchView:
                result = hasHighMagScratchImage();
                break;
            default:
                break;
        }
        return result;
    }; //end HasMagnification()


}
