/*
 * Persists inspection display choices in a settings tree node: the preferred magnification, the
 * overlay and scratch-view toggles, and a preferred profile and calibration name for each
 * microscope. The three toggles are leaves built once in the constructor, put into the node's
 * children map and read or written through their getValue and setValue. Microscope preferences are
 * not held in fields. Each get or set builds a fresh String leaf at
 * "Microscope.<serial>.<property>" on the same storage provider, and a set saves that leaf and
 * commits the provider at once. A read that yields the "UNKNOWN" default is reported as null.
 */
package com.daldevex.fit.fcmobile.application.inspection;

import com.daldevex.fit.dotnetcommons.Utils;
import com.daldevex.fit.dotnetcommons.treesettings.IStorageProvider;
import com.daldevex.fit.dotnetcommons.treesettings.TreeSettingsLeaf;
import com.daldevex.fit.dotnetcommons.treesettings.TreeSettingsNode;
import com.daldevex.fit.fcmobile.application.settings.ISelections;
import com.daldevex.fit.fcmobile.microscopes.IMicroscope;
import com.daldevex.fit.fcmobile.microscopes.MagnificationType;

public class DocumentModelState extends TreeSettingsNode implements ISelections
{
    /**
     * Last path segment for a microscope's preferred calibration name.
     */
    private static final String CALIBRATION_PROPERTY = "Calibration";

    /**
     * Last path segment for a microscope's preferred profile name.
     */
    private static final String PROFILE_PROPERTY = "Profile";

    /**
     * Default value of actual string when property has not been set yet.
     */
    private static final String UNSTORED_PROPERTY_VALUE = "UNKNOWN";

    /**
     * Shared by the fixed leaves and by every per-microscope leaf, so they all read and write the
     * same store.
     */
    private IStorageProvider _storageProvider;

    private TreeSettingsLeaf<MagnificationType> _magnification;

    private TreeSettingsLeaf<Boolean> _showOverlays;

    private TreeSettingsLeaf<Boolean> _showScratchView;

    @Override
    public MagnificationType getPreferredInspectedMag()
    {
        return _magnification.getValue();
    }

    @Override
    public boolean getShowOverlays()
    {
        return _showOverlays.getValue();
    }

    @Override
    public boolean getShowScratchView()
    {
        return _showScratchView.getValue();
    }

    public DocumentModelState(TreeSettingsNode parent, String name, IStorageProvider provider)
    {
        super(parent, name);

        // The provider has to be assigned before the leaves below are built, because each leaf
        // receives _storageProvider.
        _storageProvider = provider;

        //add static properties to node
        _magnification = new TreeSettingsLeaf<>(MagnificationType.class, this,
                "PreferredInspectedMag", leaf_PropertyChangedHandler,
                _storageProvider, MagnificationType.Low);
        // The children key matches the leaf's own name; the per-microscope leaves are not put into
        // _children by this class.
        _children.put("PreferredInspectedMag", _magnification);

        // Defaults when nothing is stored: magnification Low, overlays shown, scratch view hidden.
        _showOverlays = new TreeSettingsLeaf<>(Boolean.class, this,
                "ShowOverlays", leaf_PropertyChangedHandler,
                _storageProvider, true);
        _children.put("ShowOverlays", _showOverlays);

        _showScratchView = new TreeSettingsLeaf<>(Boolean.class, this,
                "ShowScratchView", leaf_PropertyChangedHandler,
                _storageProvider, false);
        _children.put("ShowScratchView", _showScratchView);

    }

    @Override
    public void setPreferredInspectedMag(MagnificationType value)
    {
        _magnification.setValue(value);
    }

    @Override
    public void setShowScratchView(Boolean value)
    {
        _showScratchView.setValue(value);
    }

    @Override
    public void setShowOverlays(Boolean value)
    {
        _showOverlays.setValue(value);
    }

    @Override
    public void setPreferredProfile(IMicroscope selectedMicroscope,
            String name)
    {
        // The serial number keys the preference, so each microscope keeps its own profile name.
        _setMicroscopePropertyName(selectedMicroscope.getSerialNumber(),
                PROFILE_PROPERTY, name);
    }

    @Override
    public String getPreferredProfile(IMicroscope selectedMicroscope)
    {
        return _getMicroscopePropertyName(selectedMicroscope.getSerialNumber(),
                PROFILE_PROPERTY);
    }

    @Override
    public void setPreferredCalibration(IMicroscope selectedMicroscope,
            String name)
    {
        _setMicroscopePropertyName(selectedMicroscope.getSerialNumber(),
                CALIBRATION_PROPERTY, name);
    }

    @Override
    public String getPreferredCalibration(IMicroscope selectedMicroscope)
    {
        return _getMicroscopePropertyName(selectedMicroscope.getSerialNumber(),
                CALIBRATION_PROPERTY);
    }

    private String _getMicroscopePropertyPath(String serialNo, String propertyName)
    {
        // For serial "A1" and the profile property this yields "Microscope.A1.Profile".
        return String.format("Microscope.%s.%s", serialNo, propertyName);
    }
    
    private void _setMicroscopePropertyName(String serialNo,
            String propertyName, String value)
    {
        // A null or empty serial, property name or value returns without saving or committing, so
        // an empty name cannot clear a stored preference.
        if (Utils.IsNullOrEmpty(serialNo) || Utils.IsNullOrEmpty(propertyName)
                || Utils.IsNullOrEmpty(value))
        {
            return;
        }

        @SuppressWarnings({ "rawtypes", "unchecked" })
        TreeSettingsLeaf<String> property = new TreeSettingsLeaf<>(String.class, this,
                _getMicroscopePropertyPath(serialNo, propertyName),
                leaf_PropertyChangedHandler, _storageProvider, UNSTORED_PROPERTY_VALUE);
        // Saving the leaf and then committing the provider persists each preference as soon as it
        // is set.
        property.setValue(value);
        property.Save();

        _storageProvider.commit();

    }

    private String _getMicroscopePropertyName(String serialNo,
            String propertyName)
    {
        String value = null;
        // A missing serial or property name returns null without touching storage.
        if (Utils.IsNullOrEmpty(serialNo) || Utils.IsNullOrEmpty(propertyName))
        {
            return value;
        }

        @SuppressWarnings({ "rawtypes", "unchecked" })
        TreeSettingsLeaf<String> property = new TreeSettingsLeaf<>(String.class, this,
                _getMicroscopePropertyPath(serialNo, propertyName),
                leaf_PropertyChangedHandler, _storageProvider, UNSTORED_PROPERTY_VALUE);

        String storedValue = property.getValue();

        // A leaf with no stored value returns the UNKNOWN default, which maps to null; a stored
        // value that is literally "UNKNOWN" is therefore also reported as null.
        if (!UNSTORED_PROPERTY_VALUE.equals(storedValue))
        {
            value = storedValue;
        }
        return value;
    }
}
