package com.daldevex.fit.dotnetcommons.treesettings;

import com.daldevex.fit.dotnet.EqualityComparer;
import com.daldevex.fit.dotnet.IEqualityComparer;
import com.daldevex.fit.dotnet.INotifyPropertyChanged;
import com.daldevex.fit.dotnet.IPropertyChangedEvent;
import com.daldevex.fit.dotnet.IPropertyChangedEventHandler;
import com.daldevex.fit.dotnet.PropertyChangedEvent;
import com.daldevex.fit.dotnet.PropertyChangedEventArgs;
import com.daldevex.fit.dotnetcommons.Utils;
import com.daldevex.fit.logging.FCMLog;
import com.daldevex.fit.logging.ILogger;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A {@link ITreeSettingsNode} derived class for a terminal leaf.<br/>
 * The leaf holds a single value that is loaded from and saved through the given storage provider.<br/>
 * For more details see {@link TreeSettingsLeaf#setValue(Object)} | {@link TreeSettingsLeaf#getValue()}<br/>
 *
 * @param <T> The underlying datatype.
 */
public class TreeSettingsLeaf<T>
        implements ITreeSettingsNode, INotifyPropertyChanged, ISaveable
{

    protected String _name;
    protected String _path;
    protected Class<T> _valueType;
    protected T _value;
    protected T _originalValue;
    protected IStorageDelegate<T> _storageDelegate;
    protected ITreeSettingsNode _parent;
    protected IEqualityComparer<T> _equalityComparer;

    protected PropertyChangedEvent _propChangedEvent;
    protected Map<String, ITreeSettingsNode> _children;

    private ILogger _logger;

    /**
     * Creates a new instance of the class.
     *
     * @param parent The parent node of this node
     * @param name The name of the node. Names must be unique in to the current parent node
     * @param handler Event handler to hook up for property change event
     * @param defaultValue The default value to set to the underlying field.
     */
    public TreeSettingsLeaf(Class<T> valueType, ITreeSettingsNode parent, String name, IPropertyChangedEventHandler handler, IStorageProvider storageProvider, T defaultValue)
    {
        this(valueType, parent, name, handler, storageProvider, EqualityComparer.getDefault(valueType), defaultValue, null);
    }

    /**
     * Creates a new instance of the class.
     *
     * @param parent The parent node of this node
     * @param name The name of the node. Names must be unique in to the current parent node
     * @param handler Event handler to hook up for property change event
     * @param defaultValue The default value to set to the underlying field.
     * @param logger The logger used for this instance
     */
    public TreeSettingsLeaf(Class<T> valueType, ITreeSettingsNode parent, String name, IPropertyChangedEventHandler handler, IStorageProvider storageProvider, T defaultValue, ILogger logger)
    {
        this(valueType, parent, name, handler, storageProvider, EqualityComparer.getDefault(valueType), defaultValue, logger);
    }

    /**
     * Creates a new instance of the class.
     *
     * @param parent The parent node of this node
     * @param name The name of the node. Names must be unique in to the current parent node
     * @param handler Event handler to hook up for property change event
     * @param defaultValue The default value to set to the underlying field.
     * @param logger The logger used for this instance
     * @param equalityComparer A {@link IEqualityComparer} used to compare the value of the node with new values to set.
     */
    public TreeSettingsLeaf(Class<T> valueType, ITreeSettingsNode parent, String name, IPropertyChangedEventHandler handler, IStorageProvider storageProvider, T defaultValue, ILogger logger, IEqualityComparer<T> equalityComparer)
    {
        this(valueType, parent, name, handler, storageProvider, equalityComparer, defaultValue, logger);
    }

    /**
     * <b>Fine granular constructor!</b><br/>
     * Creates a new instance of the class.
     *
     * @param parent The parent node of this node
     * @param name The name of the node. Names must be unique in to the current parent node
     * @param handler Event handler to hook up for property change event
     * @param defaultValue The default value to set to the underlying field.
     * @param equalityComparer A {@link IEqualityComparer} used to compare the value of the node with new values to set.
     */
    public TreeSettingsLeaf(Class<T> valueType, ITreeSettingsNode parent, String name, IPropertyChangedEventHandler handler, IStorageProvider storageProvider, T defaultValue, IEqualityComparer<T> equalityComparer)
    {
        this(valueType, parent, name, handler, storageProvider, equalityComparer, defaultValue, null);
    }

    /**
     * <b>Fine granular constructor!</b><br/>
     * Creates a new instance of the class.
     *
     * @param parent The parent node of this node
     * @param name The name of the node. Names must be unique in to the current parent node
     * @param handler Event handler to hook up for property change event
     * @param equalityComparer A {@link IEqualityComparer} used to compare the value of the node with new values to set.
     * @param defaultValue The default value to set to the underlying field.
     * @param logger The logger used for this instance
     */
    public TreeSettingsLeaf(Class<T> valueType, ITreeSettingsNode parent, String name, IPropertyChangedEventHandler handler, IStorageProvider storageProvider, IEqualityComparer<T> equalityComparer, T defaultValue, ILogger logger)
    {
        _valueType = valueType;
        _parent = parent;
        _name = name;
        // Without an explicit logger the name is derived from the parent and the node. Parent
        // "General" with name "Volume" gives "General.Volume.Property", and a root "Volume" gives
        // "Volume.Property".
        if (logger != null)
            _logger = logger;
        else if (parent != null)
            _logger = FCMLog.getLogger(String.format(Locale.US, "%s.%s.Property", parent.getName(), _name));
        else
            _logger = FCMLog.getLogger(String.format(Locale.US, "%s.Property", _name));

        String parentPath = null;
        if (parent != null)
        {
            parentPath = parent.getPath();
        }
        // A null or empty parent path gives the bare name, with no leading dot. Parent
        // "User.General" with name "Volume" gives "User.General.Volume". This path is also the
        // storage key.
        if (parentPath == null || parentPath.isEmpty())
            _path = name;
        else
            _path = parentPath + "." + name;

        _propChangedEvent = new PropertyChangedEvent();
        _propChangedEvent.AddHandler(handler);

        HashMap<String, ITreeSettingsNode> tmpChildren = new HashMap<>();
        // A leaf never gets children. The unmodifiable empty map makes any put on getChildren()
        // throw.
        _children = Collections.unmodifiableMap(tmpChildren); //no chidren are allowed for leafs, this will stay empty for all time!
        _equalityComparer = equalityComparer;

        this._value = Utils.defaultValue(valueType);
        // _path must already be set, because the full path is the storage key. An unsupported
        // value type throws on the read that follows, so the leaf is never built.
        _storageDelegate = storageProvider.getStorageDelegate(getPath(), valueType);
        // Both fields start from the stored value, or from defaultValue if nothing is stored. Save
        // therefore writes nothing until the value actually changes.
        this._value = this._originalValue = _storageDelegate.getValue(defaultValue);
    }

    public IPropertyChangedEvent PropertyChanged()
    {
        return _propChangedEvent;
    }

    /**
     * The name of the tree node. Tree nodes are identified via their names.<br/>
     * But no two to nodes must have the same name under the same parent node.
     *
     * @return The name of the node.
     */
    public String getName()
    {
        return _name;
    }

    /**
     * The path to this node. Parted by dots, the complete path to the current node is returned.
     *
     * @return The full path to this node.
     */
    public String getPath()
    {
        return _path;
    }

    /**
     * The parent of the current node. see {@link ITreeSettingsNode#getChildren()}
     *
     * @return The parent of the current node (null if its a root node).
     */
    public ITreeSettingsNode getParent()
    {
        return this._parent;
    }

    /**
     * All children of this node. If its a terminating leaf, the children will be empty.<br/>
     * The key is equal to the name of the @link ITreeSettingsNode child.
     *
     * @return All children of this node. If its a terminating leaf, the children will be empty.
     */
    public Map<String, ITreeSettingsNode> getChildren()
    {
        return this._children;
    }

    /**
     * Creates a deep clone of the current node and its children.<br/>
     * <b>Note:</b>This action is not legal for a leaf node and therefore not implemented!
     *
     * @throws UnsupportedOperationException
     */
    @Deprecated
    @Override
    public ITreeSettingsNode Clone()
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Copies the value of the given node into the current node.
     *
     * @param other The node to copy from.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void CopyFrom(ITreeSettingsNode other)
    {
        if (other == null)
            throw new IllegalArgumentException("argument cannot be null");

        // other must be this class or a subclass, and its _valueType must be the very same Class
        // object. The copy goes through setValue, so change events and the parent's Save fire as
        // for any other set.
        if (this.getClass().isAssignableFrom(other.getClass()))
        {
            if (this._valueType == ((TreeSettingsLeaf<?>) other)._valueType)
            {
                this.setValue((T) ((TreeSettingsLeaf<?>) other).getValue());
            }
            else
                throw new IllegalArgumentException("The given node is not the same runtime type as this node");
        }
        else
            throw new IllegalArgumentException("The given node is not the same runtime type as this node");
    }

    public T getValue()
    {

        return _value;
    }

    /**
     * Nothing happens when the comparer finds the value unchanged. Otherwise the value is set
     * first, PropertyChanged is raised with the node's name (not its path), and then the parent is
     * asked to Save. A non-null parent must implement ISaveable or a ClassCastException follows.
     */
    public void setValue(T value)
    {
        if (!_equalityComparer.Equals(this._value, value))
        {
            this._value = value;
            _propChangedEvent.Invoke(this, new PropertyChangedEventArgs(_name));

            if (_parent != null)
            {
                ((ISaveable) _parent).Save();
            }
        }
    }

    public void Save()
    {
        // Writes only if the value differs from the last loaded or saved one. Setting a value and
        // then setting the original back raises two events but writes nothing. Persisting still
        // needs the provider's commit().
        if (!_equalityComparer.Equals(this._value, this._originalValue))
        {
            _storageDelegate.setValue(this._value);
            this._originalValue = this._value;
        }
    }

}
