/*
 * Remaps an 8-bit grayscale image through a contrast table chosen by fiber type and, in the same
 * pass, scores focus from the steepest step between neighbouring pixels in each row. The tables
 * are built once in the constructor; each call picks one, writes the remapped image when an output
 * buffer is given, and keeps a caller-held peak focus value.
 */
package com.daldevex.fit.fcmobile.microscopes;

import com.daldevex.fit.dotnet.Ref;
import com.daldevex.fit.fcmobile.profiles.FiberType;

import java.util.HashMap;

public class ImageEnhance
{
	/**
	 * Contrast tables keyed by fiber type; a type with no entry here uses _default.
	 */
	private HashMap<FiberType, ContrastLUT> _contrastLookup = new HashMap<FiberType, ContrastLUT>();
	private ContrastLUT _default;
	/**
	 * Reset by the fiber-type switch at the start of each call and then enlarged as needed, so no
	 * value carries over between calls.
	 */
	private float FocusScaleFactor;
	
	public ImageEnhance()
	{
		_contrastLookup.put( FiberType.Simplex, new ContrastLUT(80,200,0.6f) );
		_contrastLookup.put( FiberType.Ribbon, new ContrastLUT(170,255,0.6f) );
		_default = new ContrastLUT(80,200,0.6f);
	}
	
	/**
	 * Example of the held peak in focusHW: with a stored 200 and a new focus of 150, the drop of
	 * 50 exceeds 40, so it resets to 0 and then takes 150; a new focus of 170 leaves 200.
	 */
	public int EnhanceImageContrastAndGetFocus(int Width, int Height, byte[] imgIn, byte[] imgOut, Ref<Integer> focusHW,FiberType t )
	{
	    int NumRows = 0;
	    int SumMaxSlope = 0;
	    int SumPixels = 0;
	    int NumPixels = 0;
	    Ref<ContrastLUT> Current = new Ref<ContrastLUT>();
	    
	    //this allows two constants for the focus scale factor depending on the fiber type.
		switch (t)
		{
			case Ribbon: FocusScaleFactor = 0.1f; break;
			default: FocusScaleFactor = 0.2f; break;
		}
	
	    if( focusHW.item > 255 ){focusHW.item = 255;}
	    else if( focusHW.item < 0 ){focusHW.item = 0;}
	    
	    Current.item = _contrastLookup.get(t);
	    if( Current.item == null ){Current.item = _default;}
	    
	    long Size = (Height*Width);
	   
	    // Walks the image one row of Width bytes per pass. Every pixel is remapped. Slopes are
	    // taken between neighbouring pixels, on the remapped values when imgOut is given and
	    // otherwise on the input. Only the Width-2 interior pixels of each row count toward the
	    // brightness average.
	    for(int i = 0; i < Size; ){
	        int j = i+1;
	        if(imgOut != null){
	        	imgOut[i] = (byte)Current.item.getLUT(imgIn[i] & 0xFF);
	        }
	        int MaxSlope = 0;
	        NumRows++;
	        for( int k = Width - 2; k > 0; --k )
	        {
	            SumPixels += imgIn[j] & 0xFF;
	            NumPixels++;
	            if(imgOut != null){
	            
	                imgOut[j] = (byte)Current.item.getLUT(imgIn[j] & 0xFF);
	                if( (Math.abs((imgOut[j] & 0xFF)-(imgOut[j-1] & 0xFF))) > MaxSlope ){
	            		MaxSlope = Math.abs((imgOut[j] & 0xFF)-(imgOut[j-1] & 0xFF));
	                }
	            
		        }else{
		            if( Math.abs((imgIn[j] & 0xFF)-(imgIn[j-1] & 0xFF)) > MaxSlope ){
		            	MaxSlope = Math.abs((imgIn[j] & 0xFF)-(imgIn[j-1] & 0xFF));
		            }
		            
		        } //if output pointer is not null
		        
	            j++;
	        }
	
	        if(imgOut != null){
	        	imgOut[i + Width - 1] = (byte)Current.item.getLUT(imgIn[i + Width - 1] & 0xFF);
	        }
	        SumMaxSlope += MaxSlope;
	        i += Width;
	    }
	
	    float AvgPixelVal = (float)SumPixels/(float)NumPixels;
	
	    // Example: an average row slope of 50 and an average pixel of 100 give 50 - 4 = 46; with
	    // scale 0.2, 46 is within 51, so the result is 230.
	    float focus = (((float)SumMaxSlope/(float)NumRows) - (0.04f * AvgPixelVal));
	
	    if( focus < 0 ){focus = 0;}
	    // Grows the scale by 10% until focus fits under 255 times the scale, so the divided result
	    // never exceeds 255.
	    while( focus > (255f*FocusScaleFactor) ){FocusScaleFactor *= 1.1f;}
	
	    focus = focus/FocusScaleFactor;
	
	    if( (float)focusHW.item - focus > 40 ){focusHW.item = 0;}
	    if( (float)focusHW.item < focus ){focusHW.item = Math.round(focus);}
	
	    return (int)focus;
	}
	
	/**
	 * Three linear segments over 0..255. With (80, 200, 0.6), inputs 0..80 map to 0..32 and inputs
	 * 80..200 map to 32..233 with a slope of about 1.675. Inputs 200..255 map to 233..255 with a
	 * slope of 0.4.
	 */
	private class ContrastLUT
	{
		private int LUT[];
		private int HighMid;
		private int LowMid;
		private float ExpFactor;
		
		/**
		 * Identity table: each input maps to itself.
		 */
		public ContrastLUT()
		{
		    LUT = new int[256];
		    HighMid=0;
		    LowMid=0;
		    ExpFactor=1f;
		
		    for(int i = 0; i < 256; i++)
		    {
		        LUT[i] = i;
		    }
		}
		
		public ContrastLUT(int lm, int hm, float exp)
		{
			LowMid = lm;
			HighMid = hm;
			ExpFactor = exp;
			LUT = new int[256];
			
		    // Clamps ExpFactor to 0..1, so the segment end points stay inside 0..255.
		    if( ExpFactor<0.0 ){ExpFactor=0.0f;}
		    if( ExpFactor>1.0 ){ExpFactor=1.0f;}
		
		    int lowMidOut = (int)Math.round(((1.0-ExpFactor)*LowMid));
		    int highMidOut = Math.round( (ExpFactor * (255-HighMid)) + HighMid);
		
		    float slope = 1f-ExpFactor;
		    int i;
		
		    //The area up to LowMid in the input image is scaled down by (1.0-ExpFactor)
		    for( i = 0; i<=LowMid; i++ )
		    {
		        LUT[i] = Math.round(i*slope);
		    }
		
		    slope = (highMidOut-lowMidOut)/(float)(HighMid-LowMid);
		    //Contrast is increased so that the area from LowMid to HighMid in
		    //the input image maps to a range of:
		    // LowMid*(1.0-ExpFactor) to HighMid+((255-HighMid)*ExpFactor)
	
		    for( i=LowMid+1; i<=HighMid; i++ )
		    {
		        LUT[i] = Math.round((i-LowMid)*slope)+lowMidOut;
		    }
		
		    slope = (255f-highMidOut)/(255f-HighMid);
		    //The area from HighMid to 255 in the input image maps to
		    //the range from the HighMid output value up to 255.
		    for( i=HighMid+1; i<=255; i++ )
		    {
		        LUT[i] = Math.round((i-HighMid)*slope) + highMidOut;
		    }
		    
		    
		}
		
		public void setLUT(int index, int value)
		{
			LUT[index] = value;
		}
		
		public int getLUT(int index)
		{
			return LUT[index];
		}
	}
}
