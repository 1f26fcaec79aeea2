package com.daldevex.fit.smartclassfiber;

public enum ImageContrast
{
    /// <summary>
    /// Contrast detection OFF.
    /// </summary>
    OFF,

    /// <summary>
    /// Calculate contrast for live images only.
    /// </summary>
    LIVE,

    /// <summary>
    /// Calculate contrast for still images only.
    /// </summary>
    STILL,

    /// <summary>
    /// Contrast calculation is done for both live and still images.
    /// </summary>
    BOTH;
    
    public static ImageContrast fromInteger(int x) {
        switch(x) {
        case 0:
          return OFF;
        case 1:
          return LIVE;
        case 2:
          return STILL;
        case 3:
          return BOTH;
        }
        return OFF;
      }
    
    public static ImageContrast fromString(String text) {
        if (text.equalsIgnoreCase("OFF"))
            return OFF;
        else if (text.equalsIgnoreCase("LIVE"))
            return LIVE;
        else if (text.equalsIgnoreCase("STILL"))
            return STILL;
        else if (text.equalsIgnoreCase("BOTH"))
            return BOTH;
        return null;
    }
}
