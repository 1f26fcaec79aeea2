package com.daldevex.fit.fcmobile.application.inspection;

import com.daldevex.fit.applications.commands.ICATCommand;
import com.daldevex.fit.applications.commands.ICATCommandT;
import com.daldevex.fit.dotnet.INotifyPropertyChanged;
import com.daldevex.fit.fcmobile.graphix.FCProImage;
import com.daldevex.fit.fcmobile.inspection.CombinedInspectionResult;
import com.daldevex.fit.fcmobile.microscopes.MagnificationType;

/**
 * View state for one inspection document. It raises property change notifications as its settings
 * change. Each display setting has a getter, a toggle command and a typed set command. The
 * Has...Image getters report which images exist. The selected image follows the selected
 * magnification and the show flags, and the overlay flag may be ignored for low magnification.
 */
public interface IInspectionDocumentModel extends INotifyPropertyChanged
{
    /**
     * Gets the inspection result used to help display the view of an image
     */
    CombinedInspectionResult getSourceInspectionResult();

    /**
     * Gets a value indicating whether the High mag image is available for this
     * document.
     */
    boolean getHasHighMagImage();

    /**
     * Gets a value indicating whether the Low mag image is available for this
     * document.
     */
    boolean getHasLowMagImage();

    /**
     * Gets a value indicating whether the Scratch view image is available for
     * this document.
     */
    boolean getHasScratchViewImage();

    /**
     * Gets a value indicating whether the overlays are set to be shown for this
     * document. This value may be ignored under some circumstances (no overlays
     * for low mag).
     */
    boolean getShowOverlays();

    /**
     * Gets a value indicating whether the scratch view is set to be shown for
     * this document.
     */
    boolean getShowScratchView();

    /**
     * Gets the selected magnification for this document.
     */
    MagnificationType getSelectedMagnification();

    /**
     * Gets the image that should be shown with the current document settings.
     */
    FCProImage getSelectedImage();

    /**
     * Gets the command to toggle the value of Show Scratch View.
     */
    ICATCommand getToggleShowScratchView();

    /**
     * Gets the command to toggle the value of mag of this image.
     */
    ICATCommand getToggleMagnification();

    /**
     * Gets the command to toggle the value of Show Overlays
     * This does not matter for the LowMag image.(Redundant to turn off the OverLay)
     */
    ICATCommand getToggleShowOverlays();

    /**
     * Gets the command to set the value of Show Scratch View.
     */
    ICATCommandT<Boolean> getSetShowScratchView();

    /**
     * Gets the command to set the value of the Magnification.
     */
    ICATCommandT<MagnificationType> getSetMagnification();

    /**
     * Gets the command to set the value of Show Overlays.
     */
    ICATCommandT<Boolean> getSetShowOverlays();
}
