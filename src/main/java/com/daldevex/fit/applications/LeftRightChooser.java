/*
 * Keeps two ordered lists of items, a left and a right one, each with an observable selected item,
 * and offers four commands that move the selected item to the other list or up and down within its
 * own list. Each selection lives in an ObservableProperty whose change handler re-raises this
 * chooser's PropertyChanged with the property name. PropertyEvaluator triggers listen for those
 * names and recompute whether each command can execute. Up and down act on the right selection
 * when there is one, otherwise on the left. The add, remove, replace and move methods set the
 * _collectionsChanged flag when they change a list, and changes to either list are forwarded into
 * one shared collection-changed event.
 */
package com.daldevex.fit.applications;

import com.daldevex.fit.applications.commands.CATActionCommand;
import com.daldevex.fit.applications.commands.ICATCommand;
import com.daldevex.fit.dotnet.CollectionChangedAction;
import com.daldevex.fit.dotnet.CollectionChangedEvent;
import com.daldevex.fit.dotnet.EqualityComparer;
import com.daldevex.fit.dotnet.EventArgs;
import com.daldevex.fit.dotnet.IAction;
import com.daldevex.fit.dotnet.IActionT;
import com.daldevex.fit.dotnet.ICollectionChangedEventHandler;
import com.daldevex.fit.dotnet.IEqualityComparer;
import com.daldevex.fit.dotnet.IFuncT;
import com.daldevex.fit.dotnet.IPropertyChangedEvent;
import com.daldevex.fit.dotnet.ObservableCollection;
import com.daldevex.fit.dotnet.PropertyChangedEvent;
import com.daldevex.fit.dotnet.PropertyChangedEventArgs;
import com.daldevex.fit.dotnet.ReadOnlyObservableCollection;
import com.daldevex.fit.dotnetcommons.Utils;
import com.daldevex.fit.logging.FCMLog;
import com.daldevex.fit.logging.ILogger;
import com.daldevex.fit.logging.ILoggerFactory;

import java.util.Locale;

public class LeftRightChooser<T> implements ILeftRightChooser<T> {

    /**
     * Carries the names LeftSelectedItem, RightSelectedItem, LeftItems and RightItems, raised by
     * this class.
     */
    private PropertyChangedEvent _propertyChanged = new PropertyChangedEvent();

    public IPropertyChangedEvent PropertyChanged() {
        return _propertyChanged;
    }

    protected void NotifyPropertyChanged(String propertyName) {
        _propertyChanged.Invoke(this, new PropertyChangedEventArgs(propertyName));
    }

    /**
     * Single event fed by both lists' CollectionChanged, so a listener gets the action, items and
     * index but cannot tell which list changed.
     */
    private CollectionChangedEvent<T> _collectionChangedEvent = new CollectionChangedEvent<T>();

    private boolean _selectionChanging = false;

    /**
     * Static and created only while still null, so the first instance constructed names all three
     * loggers; later instances, whatever their T or subclass, reuse those names and ignore their
     * own logger factory.
     */
    private static ILogger _Logger;

    private static ILogger _PropertyLogger;

    private static ILogger _CommandLogger;

    private Class<T> _class;
    protected IEqualityComparer<T> _itemComparer;
    protected IEqualityComparer<Boolean> _booleanComparer;
    protected ObservableCollection<T> _leftItems;
    protected ObservableCollection<T> _rightItems;
    private ReadOnlyObservableCollection<T> _roLeftItems;
    private ReadOnlyObservableCollection<T> _roRightItems;
    protected ObservableProperty<T> _leftSelectedItemProp;
    protected ObservableProperty<T> _rightSelectedItemProp;
    protected CATActionCommand _moveLeftCommand;
    protected CATActionCommand _moveRightCommand;
    protected CATActionCommand _moveUpCommand;
    protected CATActionCommand _moveDownCommand;

    /**
     * Field initialisers run before the constructor body, so this handler already exists when the
     * selection properties are built; it passes a selection property's name straight on as a
     * chooser-level PropertyChanged.
     */
    private IActionT<String> _obsPropChangeHandler = new IActionT<String>() {
        @Override
        public void Invoke(String item) {
            NotifyPropertyChanged(item);
        }
    };


    public LeftRightChooser(Class<T> myClass, Iterable<T> leftSideItems, Iterable<T> rightSideItems,
                            IEqualityComparer<T> itemComparator, ILoggerFactory loggerFactory) {


        if (_Logger == null) {
            if (loggerFactory == null) {
                loggerFactory = FCMLog.getLoggerFactory();
            }

            // For a LeftRightChooser of String this gives
            // "com.daldevex.fit.applications.LeftRightChooser<java.lang.String>", plus ".Property" and
            // ".Command" variants. getClass() names the subclass when there is one.
            String loggerName = String.format(Locale.US, "%s<%s>", getClass().getName(), myClass.getName());
            _Logger = loggerFactory.CreateLogger(loggerName);
            _PropertyLogger = loggerFactory.CreateLogger(loggerName + ".Property");
            _CommandLogger = loggerFactory.CreateLogger(loggerName + ".Command");
        }

        this._class = myClass;
        this._itemComparer = itemComparator;
        // Without a comparer, the default equality for myClass decides whether a new selection
        // differs from the current one.
        if (_itemComparer == null) {
            _itemComparer = EqualityComparer.getDefault(_class);
        }

        this._booleanComparer = EqualityComparer.getDefault(Boolean.class);

        // Null sources give empty lists rather than null fields, so later indexOf, add and remove
        // calls need no null checks.
        if (leftSideItems == null) {
            this._leftItems = new ObservableCollection<T>();
        } else {
            this._leftItems = new ObservableCollection<T>(leftSideItems);
        }

        if (rightSideItems == null) {
            this._rightItems = new ObservableCollection<T>();
        } else {
            this._rightItems = new ObservableCollection<T>(rightSideItems);
        }

        // Callers receive these read-only views, while the add, remove and move methods below
        // change the lists and keep the selection and change flag updated with them.
        this._roLeftItems = new ReadOnlyObservableCollection<T>(this._leftItems);
        this._roRightItems = new ReadOnlyObservableCollection<T>(this._rightItems);

        // Hook up the collection changed handlers
        _rightItems.CollectionChanged().AddHandler(new ICollectionChangedEventHandler<T>() {

            @Override
            public void Invoke(CollectionChangedAction action, T oldItem, T newItem, int index) {
                _collectionChangedEvent.Invoke(action, oldItem, newItem, index);

            }
        });

        _leftItems.CollectionChanged().AddHandler(new ICollectionChangedEventHandler<T>() {

            @Override
            public void Invoke(CollectionChangedAction action, T oldItem, T newItem, int index) {
                _collectionChangedEvent.Invoke(action, oldItem, newItem, index);
            }
        });

        // Both selections share the item comparer, the property logger and the name-forwarding
        // handler, so a right-selection change is announced as RightSelectedItem.
        this._leftSelectedItemProp = new ObservableProperty<T>(this, "LeftSelectedItem", _obsPropChangeHandler,
                this._itemComparer, _PropertyLogger);

        this._rightSelectedItemProp = new ObservableProperty<T>(this, "RightSelectedItem", _obsPropChangeHandler,
                this._itemComparer, _PropertyLogger);

        // Each command runs a protected *Impl method, so a subclass can override the behaviour
        // without touching this wiring.
        this._moveLeftCommand = new CATActionCommand(this, "MoveLeft",
                new IAction() {
                    @Override
                    public void Invoke() {
                        MoveLeftImpl();
                    }
                },
                _CommandLogger);

        this._moveRightCommand = new CATActionCommand(this, "MoveRight",
                new IAction() {

                    @Override
                    public void Invoke() {
                        MoveRightImpl();
                    }
                },
                _CommandLogger);

        this._moveUpCommand = new CATActionCommand(this, "MoveUp",
                new IAction() {

                    @Override
                    public void Invoke() {
                        MoveUpImpl();
                    }
                },
                _CommandLogger);

        this._moveDownCommand = new CATActionCommand(this, "MoveDown",
                new IAction() {
                    @Override
                    public void Invoke() {
                        MoveDownImpl();
                    }
                },
                _CommandLogger);

        // MoveLeft takes the right selection to the left list, so it is enabled exactly when the
        // right side has a selection and is re-evaluated whenever RightSelectedItem is announced.
        PropertyEvaluator<Boolean> moveLeftEvaluator = new PropertyEvaluator<Boolean>();
        moveLeftEvaluator.setEvaluateFunction(new IFuncT<Boolean>() {

            @Override
            public Boolean Invoke() {
                return getRightSelectedItem() != null;
            }
        });

        moveLeftEvaluator.AddPropertyTrigger(this, "RightSelectedItem");
        this._moveLeftCommand.ConfigureCanExecuteStrategy(moveLeftEvaluator);

        // Mirror of the MoveLeft setup, keyed on the left selection.
        PropertyEvaluator<Boolean> moveRightEvaluator = new PropertyEvaluator<Boolean>();
        moveRightEvaluator.setEvaluateFunction(new IFuncT<Boolean>() {

            @Override
            public Boolean Invoke() {
                return getLeftSelectedItem() != null;
            }
        });

        moveRightEvaluator.AddPropertyTrigger(this, "LeftSelectedItem");
        this._moveRightCommand.ConfigureCanExecuteStrategy(moveRightEvaluator);

        // Up and down re-evaluate on both selection names because CanMoveUp and CanMoveDown depend
        // on which side is selected. Reordering a list is not a trigger, so the move methods set
        // the selection to null and back to force a re-evaluation.
        PropertyEvaluator<Boolean> moveUpEvaluator = new PropertyEvaluator<Boolean>();
        moveUpEvaluator.setEvaluateFunction(new IFuncT<Boolean>() {

            @Override
            public Boolean Invoke() {
                return CanMoveUp();
            }
        });

        moveUpEvaluator.AddPropertyTrigger(this, "RightSelectedItem");
        moveUpEvaluator.AddPropertyTrigger(this, "LeftSelectedItem");
        moveUpEvaluator.AddPropertyTrigger(this, "AllowDualSelection");
        moveUpEvaluator.AddPropertyTrigger(this, "EnableAutoSort");
        this._moveUpCommand.ConfigureCanExecuteStrategy(moveUpEvaluator);

        PropertyEvaluator<Boolean> moveDownEvaluator = new PropertyEvaluator<Boolean>();
        moveDownEvaluator.setEvaluateFunction(new IFuncT<Boolean>() {

            @Override
            public Boolean Invoke() {
                return CanMoveDown();
            }
        });

        moveDownEvaluator.AddPropertyTrigger(this, "RightSelectedItem");
        moveDownEvaluator.AddPropertyTrigger(this, "LeftSelectedItem");
        moveDownEvaluator.AddPropertyTrigger(this, "AllowDualSelection");
        moveDownEvaluator.AddPropertyTrigger(this, "EnableAutoSort");
        this._moveDownCommand.ConfigureCanExecuteStrategy(moveDownEvaluator);

    }

    /**
     * Falls back to the FCMLog logger factory.
     */
    public LeftRightChooser(Class<T> myClass, Iterable<T> leftSideItems, Iterable<T> rightSideItems,
                            IEqualityComparer<T> itemComparator) {
        this(myClass, leftSideItems, rightSideItems, itemComparator, null);
    }

    /**
     * Uses default equality for myClass and the FCMLog logger factory.
     */
    public LeftRightChooser(Class<T> myClass, Iterable<T> leftSideItems, Iterable<T> rightSideItems) {
        this(myClass, leftSideItems, rightSideItems, null, null);
    }

    public LeftRightChooser(Class<T> myClass, Iterable<T> leftSideItems, Iterable<T> rightSideItems, ILoggerFactory loggerFactory) {
        this(myClass, leftSideItems, rightSideItems, null, loggerFactory);
    }

    /**
     * Replaces both lists and their read-only views with new ones built from the sources, where
     * null gives an empty list. It then announces LeftItems and RightItems so that bound views
     * fetch the new collections.
     */
    public void ResetCollections(Iterable<T> leftSideItems, Iterable<T> rightSideItems) {
        if (leftSideItems == null) {
            this._leftItems = new ObservableCollection<T>();
        } else {
            this._leftItems = new ObservableCollection<T>(leftSideItems);
        }

        if (rightSideItems == null) {
            this._rightItems = new ObservableCollection<T>();
        } else {
            this._rightItems = new ObservableCollection<T>(rightSideItems);
        }

        this._roLeftItems = new ReadOnlyObservableCollection<T>(_leftItems);
        this._roRightItems = new ReadOnlyObservableCollection<T>(_rightItems);

        NotifyPropertyChanged("LeftItems");
        NotifyPropertyChanged("RightItems");
    }

    private void OnCollectionsChanged(Object sender, EventArgs e) {
        _collectionsChanged = true;
    }

    public T getLeftSelectedItem() {
        return _leftSelectedItemProp.getValue();
    }

    /**
     * Null always passes and clears the selection. A non-null value is applied only when it is in
     * the left list. Example: with left list [A, B], setLeftSelectedItem(C) gets index -1 and
     * leaves the selection as it was.
     */
    public void setLeftSelectedItem(T value) {
        int index = 0;  // Empty collection will give -1.
        if (value != null) {
            index = _leftItems.indexOf(value);
        }

        if (index >= 0) {
            this._leftSelectedItemProp.setValue(value);
        }
    }

    public T getRightSelectedItem() {
        return _rightSelectedItemProp.getValue();
    }

    /**
     * Same rule as setLeftSelectedItem, checked against the right list.
     */
    public void setRightSelectedItem(T value) {
        int index = 0; //Empty collection will give -1.
        if (value != null) {
            index = _rightItems.indexOf(value);
        }
        if (index >= 0) {
            this._rightSelectedItemProp.setValue(value);
        }
    }

    public ReadOnlyObservableCollection<T> getLeftItems() {
        return this._roLeftItems;
    }

    public ReadOnlyObservableCollection<T> getRightItems() {
        return this._roRightItems;
    }

    public ICATCommand getMoveLeft() {
        return this._moveLeftCommand;
    }

    public ICATCommand getMoveRight() {
        return this._moveRightCommand;
    }

    public ICATCommand getMoveUp() {
        return this._moveUpCommand;
    }

    public ICATCommand getMoveDown() {
        return this._moveDownCommand;
    }

    /**
     * Sticky flag: code in this class only ever sets it to true, never back to false.
     */
    protected boolean _collectionsChanged;

    public boolean getCollectionsChanged() {
        return this._collectionsChanged;
    }

    /**
     * The item becomes the left selection only if add reports a change; it is then in the list, so
     * the setter accepts it.
     */
    public void AddLeftItem(T item) {
        if (this._leftItems.add(item)) {
            this._collectionsChanged = true;
            this.setLeftSelectedItem(item);
        }
    }

    /**
     * After a successful removal, the left selection is reset to Utils.defaultValue for the item
     * class, whether or not the removed item was the one selected.
     */
    public void RemoveLeftItem(T item) {
        if (this._leftItems.remove(item)) {
            this._collectionsChanged = true;
            this.setLeftSelectedItem(Utils.defaultValue(_class));
        }
    }

    public void AddRightItem(T item) {
        if (_rightItems.add(item)) {
            _collectionsChanged = true;
            setRightSelectedItem(item);
        }
    }

    /**
     * Inserts newItem at oldItem's position before removing oldItem, so newItem takes its slot;
     * oldItem must be in the right list because its index is the insertion point. Example:
     * replacing B with X in [A, B, C] gives [A, X, B, C], then [A, X, C], and X is selected.
     */
    public void ReplaceRightItem(T oldItem, T newItem) {
        int index = _rightItems.indexOf(oldItem);
        _rightItems.add(index, newItem);
        _rightItems.remove(oldItem);
        setRightSelectedItem(newItem);
        this._collectionsChanged = true;
    }

    public void RemoveRightItem(T item) {
        if (this._rightItems.remove(item)) {
            this._collectionsChanged = true;
            this.setRightSelectedItem(Utils.defaultValue(_class));
        }
    }

    /**
     * Clears the left selection before removing the item, so no listener sees LeftSelectedItem
     * naming an item already gone from the left list, and MoveRight is re-evaluated to disabled.
     * The item is selected on the right only after it has been added there, because the setter
     * ignores items that are not in the list.
     */
    protected void MoveRightImpl() {
        T item = this.getLeftSelectedItem();
        if (item != null) {
            this.setLeftSelectedItem(null);
            if (this._leftItems.remove(item)) {
                this._collectionsChanged = true;
            }
            if (this._rightItems.add(item)) {
                this._collectionsChanged = true;
            }
            this.setRightSelectedItem(item);
        }
    }

    /**
     * Mirror of MoveRightImpl, from the right list to the left.
     */
    protected void MoveLeftImpl() {
        T item = this.getRightSelectedItem();
        if (item != null) {
            this.setRightSelectedItem(null);
            if (this._rightItems.remove(item)) {
                this._collectionsChanged = true;
            }
            if (this._leftItems.add(item)) {
                this._collectionsChanged = true;
            }
            this.setLeftSelectedItem(item);
        }
    }

    /**
     * The right selection wins when both sides have one, matching CanMoveUp.
     */
    protected void MoveUpImpl() {
        if (this.getRightSelectedItem() != null) {
            this.MoveUpImpl(this._rightSelectedItemProp, this._rightItems);
        } else if (this.getLeftSelectedItem() != null) {
            this.MoveUpImpl(this._leftSelectedItemProp, this._leftItems);
        }
    }

    /**
     * Swaps the selected item with its predecessor. Example: in [A, B, C] with B selected, index
     * is 1; remove gives [A, C] and insert at 0 gives [B, A, C]. The selection goes to null and
     * back because setValue ignores an unchanged value, and the two notifications make the
     * evaluators judge the new position. Index 0, or an item not in the list (-1), does nothing.
     */
    protected void MoveUpImpl(ObservableProperty<T> selectedItemProp, ObservableCollection<T> items) {
        T item = selectedItemProp.getValue();
        int index = items.indexOf(item);
        if (item != null && index > 0) {
            selectedItemProp.setValue(null);

            items.remove(index);
            items.add(index - 1, item);

            selectedItemProp.setValue(item);
            this._collectionsChanged = true;
        }
    }

    protected void MoveDownImpl() {
        if (this.getRightSelectedItem() != null) {
            this.MoveDownImpl(this._rightSelectedItemProp, this._rightItems);
        } else if (this.getLeftSelectedItem() != null) {
            this.MoveDownImpl(this._leftSelectedItemProp, this._leftItems);
        }
    }

    /**
     * Example: in [A, B, C] with B selected, index 1 is below size - 1 = 2; remove gives [A, C]
     * and insert at 2 gives [A, C, B]. The last item (index 2) or a missing item (-1) does
     * nothing. The selection goes to null and back for the same reason as in MoveUpImpl.
     */
    protected void MoveDownImpl(ObservableProperty<T> selectedItemProp, ObservableCollection<T> items) {
        T item = selectedItemProp.getValue();
        int index = items.indexOf(item);
        if (item != null && index >= 0 && index < items.size() - 1) {
            selectedItemProp.setValue(null);

            items.remove(index);
            items.add(index + 1, item);

            selectedItemProp.setValue(item);
            this._collectionsChanged = true;
        }
    }

    /**
     * When both sides have a selection, only the right list's selection is considered here.
     */
    protected boolean CanMoveUp() {
        if (this.getRightSelectedItem() != null) {
            return this.CanMoveItemUp(this._rightSelectedItemProp, this._rightItems);
        }
        return this.CanMoveItemUp(this._leftSelectedItemProp, this._leftItems);
    }

    /**
     * True only when something is selected and it is not first; an item not in the list gives -1
     * and false.
     */
    protected boolean CanMoveItemUp(ObservableProperty<T> selectedItemProp, ObservableCollection<T> items) {
        return selectedItemProp.getValue() != null &&
                items.indexOf(selectedItemProp.getValue()) > 0;
    }

    /**
     * Chooses the same side as CanMoveUp, so it agrees with MoveDownImpl.
     */
    protected boolean CanMoveDown() {
        if (this.getRightSelectedItem() != null) {
            return this.CanMoveItemDown(this._rightSelectedItemProp, this._rightItems);
        }
        return this.CanMoveItemDown(this._leftSelectedItemProp, this._leftItems);
    }

    /**
     * Needs a non-null value at an index from 0 to size - 2; in [A, B, C] only A and B can move
     * down.
     */
    protected boolean CanMoveItemDown(ObservableProperty<T> selectedItemProp, ObservableCollection<T> items) {
        int index = items.indexOf(selectedItemProp.getValue());
        return selectedItemProp.getValue() != null && index >= 0 &&
                index < items.size() - 1;
    }

}
