/*
 * Maps object graphs onto an IPropertyMap. Each named object becomes a nested property map, and
 * each collection becomes a property list of maps. Types that implement IObjectMappable write
 * themselves through MapTo and are read back through a public constructor that takes an
 * IObjectMap. Other types go through an IObjectMapper from the mapper table. Nested ObjectMaps
 * carry the same mapper entries and point at one root, whose stack level counter marks the
 * outermost call. Only that outermost call wraps failures with the property name and resets the
 * counter. The IPropertyMap methods forward to whichever _data the instance currently holds.
 */
package com.daldevex.fit.sst.mcosst;

import com.daldevex.fit.dotnetcommons.Utils;
import com.daldevex.fit.sst.IPropertyList;
import com.daldevex.fit.sst.IPropertyMap;
import com.daldevex.fit.sst.PropertyMapEntry;
import com.daldevex.fit.sst.SSTType;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ObjectMap implements IObjectMap {
	/**
	 * Passes null mappers, so the mapper table is empty and nothing is validated; only
	 * IObjectMappable types can then be mapped.
	 */
	public ObjectMap(IPropertyMap data) {
		this(data, (Map<Class<?>, IObjectMapper>) null, false, null);
	}

	/**
	 * Calls canMapType on every supplied mapper with its key class and throws MCOSSTException at
	 * the first one that refuses.
	 */
	public ObjectMap(IPropertyMap data, Map<Class<?>, IObjectMapper> mappers) {
		this(data, mappers, true, null);
	}

	@Override
	public <T> T getObject(String name, Class<T> type) {
		// The counter lives on the root, so a getObject called from inside a mappable constructor
		// or a mapper runs at level 2 or deeper. It lets its exceptions pass up untouched to the
		// level 1 call, which adds the name.
		this.incStackLevel();
		int stackLevel = this.getStackLevel();
        T result;
		if (stackLevel == 1) {
			try {
                result = (this.doGetObject(name, type));
			} catch (MCOSSTException ex) {
				// The decrement below is skipped when something throws, so the outermost handler
				// resets the counter to zero. For example, a failure at depth 3 would otherwise
				// leave the counter at 3, and every later call would look nested.
				this.setStackLevel(0);
				throw ex;
			} catch (Exception ex) {
                this.setStackLevel(0);
				throw new MCOSSTException(String.format(Locale.US, "Exception thrown while getting object named \"%s\"", name), ex);
			}
		} else {
			result = this.doGetObject(name, type);
		}
		this.decStackLevel();
		return result;
	}

	@Override
	public void setObject(String name, Object obj) {
		this.incStackLevel();
		int stackLevel = this.getStackLevel();
		// Unlike getObject, every exception at the outermost level is wrapped, including an
		// MCOSSTException, with the name attached.
		if (stackLevel == 1) {
			try {
				this.doSetObject(name, obj);
			} catch (Exception ex) {
				this.setStackLevel(0);
				throw new MCOSSTException(String.format(Locale.US, "Exception throw while setting object named \"%s\"", name), ex);
			}
		} else {
			doSetObject(name, obj);
		}
		decStackLevel();
	}

	@Override
	public <T> Collection<T> getCollection(String name, Class<T> type) {
		this.incStackLevel();
		int stackLevel = this.getStackLevel();
        Collection<T> result;
		if (stackLevel == 1) {
			try {
				result = this.doGetCollection(name, type);
			} catch (MCOSSTException ex) {
				this.setStackLevel(0);
				throw ex;
			} catch( Exception ex) {
				this.setStackLevel(0);
				throw new MCOSSTException(String.format(Locale.US, "Exception thrown while getting collection named \"%s\"", name), ex);
			}
        } else {
			result = this.doGetCollection(name, type);
        }
		this.decStackLevel();
		return result;
	}

	@Override
	public void setCollection(String name, Iterable<?> collection) {
		this.incStackLevel();
		// Follows the same level 1 handling as setObject: a nested call propagates its exceptions,
		// and the outermost call wraps them and resets the counter.
		if (getStackLevel() == 1) {
			try {
				doSetCollection(name, collection);
			} catch(Exception ex) {
				this.setStackLevel(0);
				throw new MCOSSTException(String.format(Locale.US, "Exception thrown while setting collection named \"%s\"", name), ex);
			}
		} else {
			this.doSetCollection(name, collection);
		}
		this.decStackLevel();
	}

	/**
	 * Reads the top-level object from this map itself instead of a named child. Named reads done
	 * during construction go through the public getObject at level 2 or deeper.
	 */
	public <T> T getRootObject(Class<T> type) {
		this.incStackLevel();
		T result;
		if (this.getStackLevel() == 1) {
			try {
				result = this.getObject(this, type);
			} catch (Exception ex) {
				this.setStackLevel(0);
				throw new MCOSSTException(String.format(Locale.US, "Exception thrown while getting root object"), ex);
			}
		} else {
            result = this.getObject(this, type);
        }
		this.decStackLevel();
		return result;
	}

	public void setRootObject(Object obj) {
		// Clearing first means no properties from an earlier serialization survive into the new
		// output.
		this.clearAll();
		this.incStackLevel();
		if (this.getStackLevel() == 1) {
			try {
				this.setObject(obj, this);
			} catch (Exception ex) {
				this.setStackLevel(0);
				throw new MCOSSTException(String.format(Locale.US, "Exception thrown while setting root object"), ex);
			}
		} else {
            this.setObject(obj, this);
        }
		this.decStackLevel();
	}


	/*
		Protected fields and methods. Will be accessible to this class and
		inheritors and will be accessible to other objects in the same package.
	 */
	protected IPropertyMap _data;
	/**
	 * On read, a mapper must be keyed by the exact class. On write, the exact class is tried
	 * first, then any key that is a supertype of the object's class.
	 */
	protected Map<Class<?>, IObjectMapper> _mappers;
	/**
	 * The outermost map of a tree, and this instance when it is the root. It holds the shared
	 * stack level counter.
	 */
	protected ObjectMap _root;

	protected ObjectMap(IPropertyMap data, Map<Class<?>, IObjectMapper> mappers, boolean checkMappers, ObjectMap root) {
		this._data = data;
		if (mappers == null) {
			this._mappers = new HashMap<>();
		} else {
			if (checkMappers) {
				for (Map.Entry<Class<?>, IObjectMapper> kvp : mappers.entrySet()) {
					if (!kvp.getValue().canMapType(kvp.getKey())) {
						throw new MCOSSTException(String.format(Locale.US, "The %s keyed at type %s says that it cannot map this type.",
                                                                IObjectMapper.class.getName(),
                                                                kvp.getKey().getName()));
					}
				}
			}
			// Keeps its own HashMap copy, so later changes to the caller's map do not affect this
			// instance.
			this._mappers = new HashMap<>(mappers);
		}
		// A null root makes this instance the root, as the public constructors do.
		this._root = root == null ? this : root;
	}

	@SuppressWarnings("unchecked")
	protected <T> T getObject(ObjectMap source, Class<T> destType) {
		// Mappable types are built by reflection with the source map as the only argument, and the
		// constructor reads its own properties from it.
		if (IObjectMappable.class.isAssignableFrom(destType)) {
			Constructor<T> ctor;
			try {
				ctor = destType.getConstructor(IObjectMap.class);
			} catch (NoSuchMethodException ex) {
				String message = String.format(Locale.US, "The type %s implements %s but does not have a public constructor with exactly one parameter of type %s",
                                               destType.getName(),
                                               IObjectMappable.class.getName(),
                                               IObjectMap.class.getName());
				throw new MCOSSTException(message);
			}
			try {
				return ctor.newInstance(source);
			} catch(Exception ex) {
                // A reflection or constructor failure comes out as a RuntimeException; the
                // outermost public call then wraps it in MCOSSTException.
                throw new RuntimeException(ex);
            }
        } else {
			// There is no supertype fallback here, so a mapper registered for List cannot read
			// into ArrayList.
			if (!_mappers.containsKey(destType)) {
				throw new MCOSSTException(String.format(Locale.US, "The type %s does not implement %s and no suitable %s for this type was found.",
                                                        destType.getName(),
                                                        IObjectMappable.class.getName(),
                                                        IObjectMapper.class.getName()));
            }
            return _mappers.get(destType).getObject(source, destType);
		}
	}

	@SuppressWarnings("unchecked")
	protected void setObject(Object source, ObjectMap dest) {
		// A null source writes nothing, leaving dest as it is. Inside a collection this leaves an
		// empty element map, not a null.
		if (source == null) {
			return;
		}

		Class<?> srcType = source.getClass();
		IObjectMappable objMap = Utils.as(source, IObjectMappable.class);
		// A self-mapping object takes priority over any registered mapper for its class.
		if (objMap != null) {
			objMap.MapTo(dest);
        } else {
			IObjectMapper mapper;
			if (!_mappers.containsKey(srcType)) {
				Class<?> mapperType = null;
				// HashMap order is unspecified, so when several keys are supertypes of the source
				// class, which mapper is picked is not defined. For example, an ArrayList source
				// matches either a List key or a Collection key.
				for (Class<?> k : _mappers.keySet()) {
					if (k.isAssignableFrom(srcType)) {
						mapperType = k;
						break;
					}
				}
				if (mapperType == null) {
					mapper = null;
				} else {
					mapper = _mappers.get(mapperType);
				}
			} else {
				mapper = _mappers.get(srcType);
			}

			if (mapper == null) {
				throw new MCOSSTException(String.format(Locale.US, "The object does not implement %s and no suitable %s for this type was found.",
                                                        IObjectMappable.class.getName(),
                                                        IObjectMapper.class.getName()));
			}
			mapper.putObject(source, dest);
		}
	}

	private <T> T doGetObject(String name, Class<T> type) {
		IPropertyMap newData = _data.getPropertyMap(name);
        Object obj;
		if (newData == null) {
			// A property stored as explicit null reads back as the type's default value. An absent
			// name is an error.
			if (_data.hasProperty(name) && _data.isNull(name)) {
				obj = Utils.defaultValue(type);
            } else {
                throw new MCOSSTException(String.format(Locale.US, "Object named \"%s\" not found.", name));
            }
        } else {
            // The child map keeps the mappers and the root, so nested calls share the root's
            // counter, and the mappers are not checked again.
            obj = getObject(new ObjectMap(newData, _mappers, false, _root), type);
        }
        return (T)obj;
	}

	private void doSetObject(String name, Object obj) {
		if (obj == null) {
			// Storing an explicit null lets doGetObject return the default value instead of
			// failing with "not found".
			_data.setNull(name);
        } else {
			IPropertyMap newData = _data.setNewPropertyMap(name);
			setObject(obj, new ObjectMap(newData, _mappers, false, _root));
        }
	}

	private <T> Collection<T> doGetCollection(String name, Class<T> type) {
		IPropertyList newList = _data.getPropertyList(name);
		List<T> lst;
		if (newList == null) {
			// An explicit null collection reads back as null, while an absent name throws.
			if (_data.hasProperty(name) && _data.isNull(name)) {
				lst = null;
            } else {
                throw new MCOSSTException(String.format(Locale.US, "Object named \"%s\" not found.", name));
            }
        } else {
            lst = new ArrayList<>();
            // One child map is reused and its _data is swapped for each element. A mappable
            // constructor or mapper that kept the map it was given would therefore see later
            // elements' data.
            ObjectMap reusable = new ObjectMap (null, _mappers, false, _root);
			for (int i = 0; i < newList.getCount(); i++) {
				IPropertyMap newData = newList.getPropertyMap(i);
				if (newData == null) {
					// For example, a list holding a map, a null and a map, read as type Foo, gives
					// a Foo, Utils.defaultValue(Foo.class) and a Foo. Any other non-map entry
					// throws with its index.
					if (!newList.isNull(i)) {
						throw new MCOSSTException(String.format(Locale.US, "Cannot get object at index %s", i));
                    } else {
                        lst.add(Utils.defaultValue(type));
                        continue;
                    }
                }
                reusable._data = newData;
                lst.add(getObject(reusable, type));
            }
        }
		return lst;
	}

	private void doSetCollection(String name, Iterable<?> collection) {
		if (collection == null) {
			// A null collection is stored as explicit null, and an empty collection as an empty
			// list.
			_data.setNull(name);
        } else {
			IPropertyList pl = _data.setNewPropertyList(name);
            ObjectMap reusable = new ObjectMap(null, _mappers, false, _root);
			for (Object obj : collection) {
				// Each element gets its own appended map, so element order is preserved. A null
				// element leaves its map empty, and that map later reads back as an object built
				// from no properties rather than as null.
				IPropertyMap newData = pl.addNewPropertyMap();
				reusable._data = newData;
				setObject(obj, reusable);
			}
		}
	}

	// The stack level is kept on the root map and shared by all nested maps.
	private int _stackLevel = 0;

	private int getStackLevel() {
		// These four helpers always act on the root's field, so every map in one tree updates a
		// single counter.
		return _root._stackLevel;
	}

	private void setStackLevel(int value) {
		_root._stackLevel = value;
	}

	private void incStackLevel() {
		_root._stackLevel++;
	}

	private void decStackLevel() {
		_root._stackLevel--;
	}

	/*------------------------------------------------------------------------------------
		Implementation of IPropertyMap
	 ---------------------------------------------------------------------------------------*/
	@Override
	public boolean getBool(String name) {
		// Typed accessors from here on forward to _data. In a reused collection map they act on
		// the element currently assigned.
		return _data.getBool(name);
	}

	@Override
	public void setBool(String name, boolean value) {
		_data.setBool(name, value);
	}

	@Override
	public boolean canGetBool(String name) {
		return _data.canGetBool(name);
	}

	@Override
	public int getInt(String name) {
		return _data.getInt(name);
	}

	@Override
	public void setInt(String name, int value) {
		_data.setInt(name, value);
	}

	@Override
	public boolean canGetInt(String name) {
		return _data.canGetInt(name);
	}

	@Override
	public double getDouble(String name) {
		return _data.getDouble(name);
	}

	@Override
	public void setDouble(String name, double value) {
		_data.setDouble(name, value);
	}

	@Override
	public boolean canGetDouble(String name) {
		return _data.canGetDouble(name);
	}

	@Override
	public long getLong(String name) {
		return _data.getLong(name);
	}

	@Override
	public void setLong(String name, long value) {
		_data.setLong(name, value);
	}

	@Override
	public boolean canGetLong(String name) {
		return _data.canGetLong(name);
	}

	@Override
	public String getString(String name) {
		return _data.getString(name);
	}

	@Override
	public void setString(String name, String value) {
		_data.setString(name, value);
	}

	@Override
	public boolean canGetString(String name) {
		return _data.canGetString(name);
	}

	@Override
	public Calendar getCalendar(String name) {
		return _data.getCalendar(name);
	}

	@Override
	public void setCalendar(String name, Calendar value) {
		_data.setCalendar(name, value);
	}

	@Override
	public boolean canGetCalendar(String name) {
		return _data.canGetCalendar(name);
	}

	@Override
	public byte[] getBinary(String name) {
		return _data.getBinary(name);
	}

	@Override
	public void setBinary(String name, byte[] value) {
		_data.setBinary(name, value);
	}

	@Override
	public boolean canGetBinary(String name) {
		return _data.canGetBinary(name);
	}

	@Override
	public IPropertyMap getPropertyMap(String name) {
		return _data.getPropertyMap(name);
	}

	@Override
	public IPropertyMap setNewPropertyMap(String name) {
		return _data.setNewPropertyMap(name);
	}

	@Override
	public boolean canGetPropertyMap(String name) {
		return _data.canGetPropertyMap(name);
	}

	@Override
	public IPropertyList getPropertyList(String name) {
		return _data.getPropertyList(name);
	}

	@Override
	public IPropertyList setNewPropertyList(String name) {
		return _data.setNewPropertyList(name);
	}

	@Override
	public boolean canGetPropertyList(String name) {
		return _data.canGetPropertyList(name);
	}

	@Override
	public boolean isNull(String name) {
		return _data.isNull(name);
	}

	@Override
	public void setNull(String name) {
		_data.setNull(name);
	}

	@Override
	public boolean hasProperty(String name) {
		return _data.hasProperty(name);
	}

	@Override
	public void clearProperty(String name) {
		_data.clearProperty(name);
	}

	@Override
	public Iterable<String> getPropertyNames() {
		return _data.getPropertyNames();
	}

	@Override
	public int getPropertyCount() {
		return _data.getPropertyCount();
	}

	@Override
	public SSTType getPropertyType(String name) {
		return _data.getPropertyType(name);
	}

	@Override
	public void clearAll() {
		// Clears only the underlying data. setRootObject relies on this before writing a new root
		// object.
		_data.clearAll();
	}

	@Override
	public boolean getIsReadOnly() {
		return _data.getIsReadOnly();
	}

	@Override
	public Iterator<PropertyMapEntry> iterator() {
		// Iterates the entries of the current _data, not any nested object wrappers.
		return _data.iterator();
	}
}
