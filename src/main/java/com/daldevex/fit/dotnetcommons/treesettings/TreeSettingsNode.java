package com.daldevex.fit.dotnetcommons.treesettings;

import com.daldevex.fit.dotnet.INotifyPropertyChanged;
import com.daldevex.fit.dotnet.IPropertyChangedEvent;
import com.daldevex.fit.dotnet.IPropertyChangedEventHandler;
import com.daldevex.fit.dotnet.PropertyChangedEvent;
import com.daldevex.fit.dotnet.PropertyChangedEventArgs;
import com.daldevex.fit.dotnetcommons.Utils;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Represents a node in a tree hierarchy.<br/>
 */
public class TreeSettingsNode implements ITreeSettingsNode, INotifySettingChanged, INotifyPropertyChanged, ISaveable
{

    protected String _name;
    protected String _path;
    protected TreeSettingsNode _parent;
    protected Map<String, ITreeSettingsNode> _children;
    protected PropertyChangedEvent _propChangedEvent;
    protected SettingChangedEvent _settingChangedEvent;

    /**
     * Pass this to child leaves as their handler so that their changes are forwarded through
     * leaf_PropertyChanged, which subclasses may override.
     */
    protected IPropertyChangedEventHandler leaf_PropertyChangedHandler = new IPropertyChangedEventHandler()
    {
        @Override
        public void Invoke(Object sender, PropertyChangedEventArgs e)
        {
            leaf_PropertyChanged(sender, e);
        }
    };

    public TreeSettingsNode(TreeSettingsNode parent, String name)
    {
        _parent = parent;
        _name = name;
        // Parent path "User" with name "General" gives "User.General".
        _path = _name;
        if (_parent != null)
            _path = _parent.getPath() + "." + _path;
        _children = new HashMap<>();

        _propChangedEvent = new PropertyChangedEvent();
        _settingChangedEvent = new SettingChangedEvent();
    }

    public TreeSettingsNode()
    {
        // A root named "TreeSettingsNode", so the paths of its descendants start with that name.
        this(null, "TreeSettingsNode");
    }

    /**
     * An event for the forwarding of underlying PropertyChanged events up in the hierarchy.
     *
     * @return An event for the forwarding of underlying PropertyChanged events up in the hierarchy.
     */
    @Override
    public IPropertyChangedEvent PropertyChanged()
    {
        return _propChangedEvent;
    }

    /**
     * An event for the forwarding of underlying PropertyChanged events up in the hierarchy.<br/>
     * The {@link ISettingChangedEvent} is a {@link IDelegate} that expects {@link String}, pathToSetting.<br/>
     *
     * @return An event for the forwarding of underlying PropertyChanged events up in the hierarchy.
     */
    @Override
    public ISettingChangedEvent SettingChanged()
    {
        return _settingChangedEvent;
    }

    /**
     * The name of the tree node. Tree nodes are identified via their names.<br/>
     * But no two tree nodes must have the same name under the same parent node.
     *
     * @return The name of the node.
     */
    @Override
    public String getName()
    {
        return _name;
    }

    /**
     * The path to this node. Parted by dots, the complete path to the current node is returned.
     *
     * @return The full path to this node.
     */
    @Override
    public String getPath()
    {
        return this._path;
    }

    /**
     * The parent of the current node. see {@link ITreeSettingsNode#getParent()}
     *
     * @return The parent of the current node (null if its a root node).
     */
    @Override
    public TreeSettingsNode getParent()
    {
        return _parent;
    }

    /**
     * All children of this node. If its a terminating leaf, the children will be empty.<br/>
     * The key is equal to the name of the @link {@link ITreeSettingsNode} child.
     *
     * @return All children of this node. If its a terminating leaf, the children will be empty.
     */
    @Override
    public Map<String, ITreeSettingsNode> getChildren()
    {
        return _children;
    }

    /**
     * Creates a deep clone of the current node and its children.
     *
     * @return A deep clone of the current node and its children.
     */
    @Deprecated
    @Override
    public ITreeSettingsNode Clone()
    {
        // New is overridable, so subclasses produce their own type. The clone is built without a
        // parent, and then the source's full path is copied onto it.
        TreeSettingsNode clone = New(null, this._name);
        clone.CopyFrom(this);
        clone._path = this._path;

        return clone;
    }

    /**
     * Creates a new instance of a TreeSettingsNodeType derived class with the given parent and the given name.
     *
     * @param parent The parent node
     * @param name The name of the node
     * @return A new instance of an TreeSettingsNode derived class
     */
    protected TreeSettingsNode New(TreeSettingsNode parent, String name)
    {

        return new TreeSettingsNode(parent, name);
    }

    /**
     * Copies the children of the given node into the children of the current node.
     *
     * @param other The node to copy from.
     */
    @Override
    public void CopyFrom(ITreeSettingsNode other)
    {
        if (other == null)
            throw new IllegalArgumentException("argument cannot be null");

        // other must be this class or a subclass, or the child-by-child copy below would mismatch.
        if (!this.getClass().isAssignableFrom(other.getClass()))
        {
            throw new IllegalArgumentException("The given node is not the same runtime type as this node");
        }

        //Copy all of the children recursively
        for (String childName : this._children.keySet())
        {
            // Only children of this node are visited, matched by name in other. If other lacks a
            // name, null is passed down, and a leaf rejects that with IllegalArgumentException.
            this._children.get(childName).CopyFrom(other.getChildren().get(childName));
        }
    }

    /**
     * This Method forwards properties change events to the setting change event method. If need it changes a full path to the property (e.g. UserSettings.General.MyProperties)
     *
     * @param sender The instance of the sender.
     * @param propArgs All information about the changed property.
     */
    protected void leaf_PropertyChanged(Object sender, PropertyChangedEventArgs propArgs)
    {
        // For leaf "Volume" under "General" under "User", General raises PropertyChanged and
        // SettingChanged with "Volume". User then gets SettingChanged with "General.Volume". Only
        // this node raises PropertyChanged, and each ancestor's event names that ancestor as
        // sender.
        TreeSettingsNode curNode = this;
        String pathToLeaf = propArgs.getPropertyName();

        //raise on this node, then notify every ancestor with the path prefixed by the child's name
        curNode._propChangedEvent.Invoke(this, new PropertyChangedEventArgs(pathToLeaf));
        curNode._settingChangedEvent.Invoke(this, pathToLeaf);
        while (curNode.getParent() != null)
        {
            pathToLeaf = curNode.getName() + "." + pathToLeaf;
            curNode.getParent()._settingChangedEvent.Invoke(curNode.getParent(), pathToLeaf);
            curNode = curNode.getParent();
        }
    }

    @Override
    public void Save()
    {
        // Saves the whole subtree. Children for which Utils.as gives null are skipped.
        for (ITreeSettingsNode child : _children.values())
        {
            ISaveable saveableChild = Utils.as(child, ISaveable.class);
            if (saveableChild != null)
                saveableChild.Save();
        }
    }

    /**
     * Registers child nodes held in fields, so call it after those fields are assigned. Only
     * fields declared by the runtime class are seen, not inherited ones. Null fields are skipped.
     * Two children with the same name leave only one entry, and a field that cannot be read is
     * printed and skipped.
     */
    protected void putAllChildren()
    {
        Field[] fields_array = this.getClass().getDeclaredFields();
        List<Field> fields_fiList = Arrays.asList(fields_array);
        for (Iterator<Field> it_fiList = fields_fiList.iterator(); it_fiList.hasNext();)
        {
            Field f = it_fiList.next();
            if (ITreeSettingsNode.class.isAssignableFrom(f.getType()))
            {
                try
                {
                    // Needed to read private and protected fields.
                    f.setAccessible(true);
                    ITreeSettingsNode child = (ITreeSettingsNode) f.get(this);
                    if (child != null)
                        this._children.put(child.getName(), child);

                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
    }
}
