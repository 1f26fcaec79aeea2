package com.daldevex.fit.smartclassfiber;

/**
 * Categories designate the different types of messages used in SCF communication.
 */
public class SCFMessageCategories
{
    /**
     Indicates a feature map message for SCF communication.
     **/
    public static final byte FeatureMap = 70; //'F';

    /**
     Indicates a still image message for SCF communication.
     **/
    public static final byte StillImage = 83; //'S';

    /**
     Indicates a list of files to download

     **/
    public static final byte FileMessage = 76; //'L';

    /**
     Indicates an inspection report message for SCF communication.
     **/
    public static final byte InspectionReport = 73; //'I';

    /**
     * Each value is the ASCII code of the letter in its comment. For example, 78 is 'N' and 86 is
     * 'V'.
     */
    public static final byte Notification = 78; // 'N'

    public static final byte PowerMeterData = 80; // 'P'

    public static final byte TextMessage = 84; // 'T'

    public static final byte VideoFrame = 86; // 'V'
}
