/*
 * Presents a List<Object> of mixed stored values as a List<T> of one simple SST type, without
 * copying: every call goes to the wrapped list. Reads return an item unchanged when it already is
 * a T, and otherwise pass it through Converter.convert, which can yield null for items it cannot
 * convert; this covers get, iteration, and the old values returned by set and remove. Writes store
 * the given T objects as they are. Search methods compare against the raw stored objects, not
 * converted ones. PropertyList uses this class for its asXList views, so a change made through a
 * view or through the list is visible in both.
 */
package com.daldevex.fit.sst;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.apache.commons.lang.NullArgumentException;

public class ObjectListWrapper<T> implements List<T>
{
	private List<Object> _list;
	private Class<T> _itemType;
	private SSTType _myListType;
	
	public ObjectListWrapper(List<Object> innerList, Class<T> itemType)
	{
        if (innerList == null)
        {
            throw new NullArgumentException("innerList");
        }
		
		_itemType = itemType;
		_myListType = SSTUtils.getSSTType(_itemType);
        // Only simple SST types are accepted, as decided by SSTUtils.isSimpleType. Any other type
        // throws UnsupportedOperationException before the list is stored.
        if (!SSTUtils.isSimpleType(_myListType))
            throw new UnsupportedOperationException();
		
		_list = innerList;
	}
	
	private class MyIterator implements Iterator<T>
	{
		private Iterator<Object> _innerIter;
		
		public MyIterator(Iterator<Object> innerIter)
		{
			_innerIter = innerIter;	
		}
		
		@Override
		public boolean hasNext()
		{
			return _innerIter.hasNext();
		}
	
		@Override
		public T next()
		{
			Object item = _innerIter.next();
			// For example, in a Boolean view a stored String "true" is converted to true, while a
			// stored Integer yields null.
			return _itemType.isInstance(item) ? _itemType.cast(item) : Converter.convert(item, _itemType);
		}
	
		@Override
		public void remove()
		{
			_innerIter.remove();
		}
	}
	
	private static boolean areEqual(Object obj0, Object obj1)
	{
		return obj0 == null ? obj1 == null : obj0.equals(obj1);
	}
	
	@Override
	public void add(int location, T object)
	{
		_list.add(location, object);
	}

	@Override
	public boolean add(T object)
	{
		return _list.add(object);
	}

	@Override
	public boolean addAll(int location, Collection<? extends T> collection)
	{
		return _list.addAll(location, collection);
	}

	@Override
	public boolean addAll(Collection<? extends T> collection)
	{
		return _list.addAll(collection);
	}

	@Override
	public void clear()
	{
		_list.clear();
	}

	@Override
	public boolean contains(Object object)
	{
		// Matching uses equals on the raw items. So in an Integer view that holds the String "5",
		// contains(5) is false even though get returns 5.
		return indexOf(object) != -1;
	}

	@Override
	public boolean containsAll(Collection<?> collection)
	{
		return _list.containsAll(collection);
	}

	@Override
	public T get(int location)
	{
		return _itemType.isInstance(_list.get(location)) ? 
				_itemType.cast(_list.get(location)) : Converter.convert(_list.get(location), _itemType);
		
	}

	@Override
	public int indexOf(Object object)
	{
		for (int i = 0; i < _list.size(); ++i)
		{
			if (areEqual(object, _list.get(i)))
				return i;
		}
		
		return -1;
	}

	@Override
	public boolean isEmpty()
	{
		return _list.isEmpty();
	}

	@Override
	public Iterator<T> iterator()
	{
		return new MyIterator(_list.iterator());
	}

	@Override
	public int lastIndexOf(Object object)
	{
		for (int i = _list.size() - 1; i >= 0; --i)
		{
			if (areEqual(object, _list.get(i)))
				return i;
		}
		
		return -1;
	}

	@Override
	public ListIterator<T> listIterator()
	{
		// List iterators are not supported; use iterator() or get to traverse.
		throw new UnsupportedOperationException();
	}

	@Override
	public ListIterator<T> listIterator(int location)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public T remove(int location)
	{
		Object item = _list.remove(location);
		return _itemType.isInstance(item) ? _itemType.cast(item) : Converter.convert(item, _itemType);
	}

	@Override
	public boolean remove(Object object)
	{
		return _list.remove(object);
	}

	@Override
	public boolean removeAll(Collection<?> collection)
	{
		return _list.removeAll(collection);
	}

	@Override
	public boolean retainAll(Collection<?> collection)
	{
		return _list.retainAll(collection);
	}

	@Override
	public T set(int location, T object)
	{
		Object item = _list.set(location, object);
		return _itemType.isInstance(item) ? _itemType.cast(item) : Converter.convert(item, _itemType);
	}

	@Override
	public int size()
	{
		return _list.size();
	}

	@Override
	public List<T> subList(int start, int end)
	{
		// The result wraps the inner list's own subList view, so it shares storage with this list.
		return new ObjectListWrapper<T>(_list.subList(start, end), _itemType);
	}

	@Override
	public Object[] toArray()
	{
		// Returns the raw stored items, unconverted. toArray(E[]) below instead converts each item
		// by iterating this view.
		return _list.toArray();
	}

	@Override
	public <E> E[] toArray(E[] array)
	{
		ArrayList<T> newList = new ArrayList<T>(size());
		for (T item : this)
			newList.add(item);
		return newList.toArray(array);
	}
}
