/*
 * Stands in for an inspection document when there is none. Every flag getter returns false. Every
 * image, magnification, inspection result, command and event getter returns null. Callers must
 * check for null before they run a command or subscribe to changes.
 */
package com.daldevex.fit.fcmobile.application.inspection;

import com.daldevex.fit.applications.commands.ICATCommand;
import com.daldevex.fit.applications.commands.ICATCommandT;
import com.daldevex.fit.dotnet.IPropertyChangedEvent;
import com.daldevex.fit.fcmobile.graphix.FCProImage;
import com.daldevex.fit.fcmobile.inspection.CombinedInspectionResult;
import com.daldevex.fit.fcmobile.microscopes.MagnificationType;

/**
 * A null implementation of {@link IInspectionDocumentModel}.
 */
public class NullInspectionDocumentModel implements IInspectionDocumentModel {
    @Override
    public boolean getHasLowMagImage() {
        return false;
    }

    @Override
    public boolean getHasHighMagImage() {
        return false;
    }

    @Override
    public boolean getHasScratchViewImage() {
        return false;
    }

    /**
     * No image is ever selected, so views that draw from this model get null rather than an empty
     * image.
     */
    @Override
    public FCProImage getSelectedImage() {
        return null;
    }

    @Override
    public MagnificationType getSelectedMagnification() {
        return null;
    }

    @Override
    public boolean getShowOverlays() {
        return false;
    }

    @Override
    public boolean getShowScratchView() {
        return false;
    }

    @Override
    public CombinedInspectionResult getSourceInspectionResult() {
        return null;
    }

    /**
     * Every command getter returns null instead of a no-op command, so calling Execute on the
     * result throws NullPointerException.
     */
    @Override
    public ICATCommandT<MagnificationType> getSetMagnification() {
        return null;
    }

    @Override
    public ICATCommandT<Boolean> getSetShowOverlays() {
        return null;
    }

    @Override
    public ICATCommandT<Boolean> getSetShowScratchView() {
        return null;
    }

    @Override
    public ICATCommand getToggleMagnification() {
        return null;
    }

    @Override
    public ICATCommand getToggleShowOverlays() {
        return null;
    }

    @Override
    public ICATCommand getToggleShowScratchView() {
        return null;
    }

    /**
     * Also returns null, so a caller that adds a handler without a null check throws
     * NullPointerException.
     */
    @Override
    public IPropertyChangedEvent PropertyChanged() {
        return null;
    }

}
