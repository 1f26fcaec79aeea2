/*
 * Holds the measurements and per-pixel feature values of one fiber inspection. Constructors size a
 * column-by-row FeatureMap from a VideoImage. They can first read scalar values and scratch and
 * particle features from the XML block whose Magnification attribute matches, then decode the
 * image bytes into FeatureMap. GetHighMagFeatureMap separately builds a 2x zoom of a low
 * magnification feature map around the fiber center. Kryo serialization writes and reads the
 * fields in one fixed order.
 */
package com.daldevex.fit.fcmobile.inspection;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.KryoSerializable;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.daldevex.fit.fcmobile.graphix.FCProImage;
import com.daldevex.fit.fcmobile.microscopes.MagnificationType;
import com.daldevex.fit.java.lang.StringUtils;
import com.daldevex.fit.smartclassfiber.VideoImage;
import com.daldevex.fit.usbpowermeter.OPMMessageUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.configuration.HierarchicalConfiguration;
import org.apache.commons.configuration.XMLConfiguration;

public class RawInspectionResult
  implements Serializable, KryoSerializable
{
	private static final long serialVersionUID = -4911080860029385480L;

	public double XGlassCenterPix;
	public double YGlassCenterPix;
	public double XHoleCenter;
	public double YHoleCenter;
	public double HoleDiameter;
	public double MaxCoreSaturationPercent;
	public double CoreSaturationPercent;
	public double EpoxyRingGap;
	public double UMPerPixel;
	/**
	 * Indexed [x][y], each entry is the decoded value minus one, or 0 for pixels whose value is 0
	 * or has its high bit set.
	 */
	public short[][] FeatureMap;
	public ArrayList<Feature> Features;
	

	/**
	 * Kryo's default instantiation calls this no-argument constructor before read fills the
	 * fields.
	 */
	public RawInspectionResult()
	{
	}

	public RawInspectionResult(XMLConfiguration document, MagnificationType magnification, VideoImage featureMap)
	{
	  // Sizes Features and FeatureMap first, since buildFeatureMap writes into FeatureMap by
	  // index.
	  this (featureMap.Width, featureMap.Height);
		loadFromXml(document, magnification);
		buildFeatureMap(featureMap);
	}

	public RawInspectionResult(MagnificationType magnification, VideoImage featureMap)
	{
	  this(featureMap.Width, featureMap.Height);

		buildFeatureMap(featureMap);
	}

	public RawInspectionResult(int cols, int rows)
	{
		Features = new ArrayList<Feature>(64);
		FeatureMap = new short[cols][rows];
	}
	
	private void loadFromXml(XMLConfiguration document, MagnificationType magnification)
	{
	  // Takes the first RawInspectionResult block whose Magnification attribute equals the
	  // magnification's name, ignoring case.
	  List<HierarchicalConfiguration> configs=document.configurationsAt("RawInspectionResult");
	  HierarchicalConfiguration config=null;
	  for(HierarchicalConfiguration c:configs)
	  {
	    if(StringUtils.equalsIgnoreCase(magnification.toString(), c.getString("[@Magnification]"))){
	      config=c;
	      break;
	    }
	      
	  }
		
		// With no matching block the scalar fields stay 0 and Features stays empty; missing child
		// values default to 0.
		if (config != null)
		{
			XGlassCenterPix = config.getDouble("XGlassPix", 0);
			YGlassCenterPix = config.getDouble("YGlassPix", 0);
			HoleDiameter = config.getDouble("HoleDiameterUM", 0);
			CoreSaturationPercent = config.getDouble("CoreSaturationPercent", 0);
			MaxCoreSaturationPercent = config.getDouble("MaxCoreSaturationPercent", 0);
			UMPerPixel = config.getDouble("UMPerPixel", 0);
			
			List<HierarchicalConfiguration> scratches=config.configurationsAt("Scratches.Scratch");
			for(HierarchicalConfiguration scratch:scratches)
			{
			  Features.add(new Scratch(scratch));
			}

			List<HierarchicalConfiguration> particles=config.configurationsAt("Particles.Particle");
			for(HierarchicalConfiguration particle:particles)
			{
        Features.add(new Defect(particle));
      }
			// Scratches and particles end up in one list ordered by ascending Label.
			Collections.sort(Features,new Comparator<Feature>(){
        @Override
        public int compare(Feature left, Feature right)
        {
          return left.Label - right.Label;
        }
			  
			});
		}
	}

	private void buildFeatureMap(VideoImage featureMap)
	{
		int width = featureMap.Width;
		int height = featureMap.Height;
		int len    = featureMap.Image.length;

		//transform byte array to short array
		short[] features = new short[width*height];
		// Each pair of image bytes becomes one 16-bit value, so features[k] comes from bytes 2k
		// and 2k+1.
		for(int i=0;i<len;i+=2)
		  features[i/2]=OPMMessageUtils.ReadInt16(featureMap.Image, i, true);
		
		int offset = 0;
		for (int y = 0; y < height; y++)
		{
			for (int x = 0; x < width; x++)
			{
				// offset is y times width, so the flat array is read row by row.
				short feature = features[x + offset];

				// We need to see if the feature's high bit is set, (ie. negative value)
				// this indicates that it is in a epoxy ring only and is not a core feature

				if ((feature & 32768) == 32768)
				{
					// Values with bit 15 set are negative as a short and map to 0; otherwise a
					// value of 5 becomes 4 and 0 stays 0.
					FeatureMap[x][y] = 0;
				}
				else
				{
					// Now we need to subtract 1 so we have a 0 based array
					FeatureMap[x][y] = (short)(feature > 0 ? feature - 1 : 0);
				}
			}

			offset += width;
		}
	}

	//@param lowMagImage a low magnification scope image that contains the fiber circle metadata
	//@param lowMagFeatureMap a low magnification feature map image
	//@returns a feature map with the same dimensions, zoomed 2x around the fiber center
	 
	public static VideoImage GetHighMagFeatureMap(FCProImage lowMagImage, VideoImage lowMagFeatureMap)
	{
		// transfrom the low mag feature map to a high mag feature map

		VideoImage featureMap = new VideoImage(lowMagFeatureMap.Width, lowMagFeatureMap.Height, lowMagFeatureMap.BytesPerPixel);

		int width = featureMap.Width;
		int height = featureMap.Height;
		int bytesPerPixel = featureMap.BytesPerPixel;

		// center point of the fiber inside the low mag image
		double Cx = lowMagImage.Metadata.FiberCircle.XCenter / (double)(width * 10.0f);
		// The center is divided by ten times the image size, giving a fraction: width 640 and
		// XCenter 3200 give Cx 0.5.
		double Cy = lowMagImage.Metadata.FiberCircle.YCenter / (double)(height * 10.0f);

		// top left of the half-size viewing window centered on the fiber
		int Vx = (int)Math.max(0, (width * Cx) - (width / 4));
		// The window is half the width and height; for width 640 and Cx 0.5, Vx = 320 - 160 = 160.
		int Vy = (int)Math.max(0, (height * Cy) - (height / 4));

		// simple limiting
		Vx = Math.min(Vx, width - (width / 2));
		// Caps the corner so the half-size window stays inside the image: for width 640, Vx is at
		// most 320.
		Vy = Math.min(Vy, height - (height / 2));

		int stridex = width * bytesPerPixel;
		int startRow = Vy;
		int endRow = Vy + (height / 2);
		// Columns are counted in bytes, so the inner loop steps by bytesPerPixel.
		int startCol = Vx * bytesPerPixel;
		int endCol = startCol + ((width / 2) * bytesPerPixel);

		byte highValue;
		byte lowValue;

		int offset1 = 0;
		int offset2 = startRow * stridex;

		// Each source pixel's two bytes go to two adjacent destination pixels on this row and the
		// row below, a 2x2 block, so a 320 by 240 window fills 640 by 480.
		for (int row = startRow; row < endRow; row++)
		{
			for (int col = startCol; col < endCol; col += bytesPerPixel)
			{
				lowValue = lowMagFeatureMap.Image[offset2 + col];
				highValue = lowMagFeatureMap.Image[offset2 + col + 1];

				featureMap.Image[offset1] = lowValue;
				featureMap.Image[offset1 + 1] = highValue;
				featureMap.Image[offset1 + 2] = lowValue;
				featureMap.Image[offset1 + 3] = highValue;
				featureMap.Image[stridex + offset1] = lowValue;
				featureMap.Image[stridex + offset1 + 1] = highValue;
				featureMap.Image[stridex + offset1 + 2] = lowValue;
				featureMap.Image[stridex + offset1 + 3] = highValue;

				offset1 += 4;
			}

			// Skips the destination row already filled through the stridex offset, so the
			// destination advances two rows per source row.
			offset1 += stridex;
			offset2 += stridex;
		}

		return featureMap;
	}

	 

	/**
	 * Fields must be read in exactly the order write emits them, or values land in the wrong
	 * fields.
	 */
	@Override
	public void read(Kryo kryo, Input input)
	{
		// Note: the order of reading is important.
		Features = kryo.readObject(input, ArrayList.class);
		FeatureMap = kryo.readObject(input, short[][].class);
		XHoleCenter = input.readDouble();
		YHoleCenter = input.readDouble();
		XGlassCenterPix = input.readDouble();
		YGlassCenterPix = input.readDouble();
		HoleDiameter = input.readDouble();
		MaxCoreSaturationPercent = input.readDouble();
		CoreSaturationPercent = input.readDouble();
		EpoxyRingGap = input.readDouble();
		UMPerPixel = input.readDouble();
	}

	@Override
	public void write(Kryo kryo, Output output)
	{
		kryo.writeObject(output, Features);
		kryo.writeObject(output, FeatureMap);
		output.writeDouble(XHoleCenter);
		output.writeDouble(YHoleCenter);
		output.writeDouble(XGlassCenterPix);
		output.writeDouble(YGlassCenterPix);
		output.writeDouble(HoleDiameter);
		output.writeDouble(MaxCoreSaturationPercent);
		output.writeDouble(CoreSaturationPercent);
		output.writeDouble(EpoxyRingGap);
		output.writeDouble(UMPerPixel);
	}
}
