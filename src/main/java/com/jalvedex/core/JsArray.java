package com.jalvedex.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * js array
 * 
 */
public final class JsArray extends JsValue implements List<JsValue> {

	/**
	 * All List behaviour delegates to this list; the JsValue part only records the ARRAY type.
	 */
	private ArrayList<JsValue> items;

	public JsArray() {
		super();
		setType(JsType.ARRAY);
		items = new ArrayList<JsValue>();
	}

	/**
	 * size is only the starting capacity; the array begins empty, and a negative size throws.
	 */
	public JsArray(int size) {
		super();
		setType(JsType.ARRAY);
		items = new ArrayList<JsValue>(size);
	}

	/**
	 * Copies the given collection, so later changes to it do not reach this array; null throws.
	 */
	public JsArray(Collection<? extends JsValue> table) {
		super();
		setType(JsType.ARRAY);
		items = new ArrayList<JsValue>(table);
	}

	/* (non-Javadoc)
	 * @see java.util.List#add(int, java.lang.Object)
	 */
	public void add(int index, JsValue object) {
		// index may equal size to append; otherwise it must lie within 0 to size.
		items.add(index, object);
	}

	/* (non-Javadoc)
	 * @see java.util.List#add(java.lang.Object)
	 */
	public boolean add(JsValue object) {
		return items.add(object);
	}

	/* (non-Javadoc)
	 * @see java.util.List#addAll(int, java.util.Collection)
	 */
	public boolean addAll(int index, Collection<? extends JsValue> collection) {
		return items.addAll(index, collection);
	}

	/* (non-Javadoc)
	 * @see java.util.List#addAll(java.util.Collection)
	 */
	public boolean addAll(Collection<? extends JsValue> collection) {
		return items.addAll(collection);
	}

	/* (non-Javadoc)
	 * @see java.util.List#clear()
	 */
	public void clear() {
		items.clear();
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#clone()
	 */
	@Override
	public Object clone() {
		// Returns a shallow copy of the inner ArrayList, not a JsArray; the elements are shared.
		return items.clone();
	}

	/* (non-Javadoc)
	 * @see java.util.List#contains(java.lang.Object)
	 */
	public boolean contains(Object object) {
		return items.contains(object);
	}

	/* (non-Javadoc)
	 * @see java.util.List#containsAll(java.util.Collection)
	 */
	@SuppressWarnings("unchecked")
    public boolean containsAll(Collection collection) {
		// A null collection gives false instead of throwing.
		return collection != null && items.containsAll(collection);
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object object) {
		// Equal to any List, JsArray or not, holding equal elements in the same order.
		return items.equals(object);
	}

	/* (non-Javadoc)
	 * @see java.util.List#get(int)
	 */
	public JsValue get(int index) {
		return items.get(index);
	}

	/* (non-Javadoc)
	 * @see java.util.List#indexOf(java.lang.Object)
	 */
	public int indexOf(Object object) {
		return items.indexOf(object);
	}

	/* (non-Javadoc)
	 * @see java.util.List#isEmpty()
	 */
	public boolean isEmpty() {
		return items.isEmpty();
	}

	/* (non-Javadoc)
	 * @see java.util.List#iterator()
	 */
	public Iterator<JsValue> iterator() {
		// The iterator fails fast if items changes structurally while iterating.
		return items.iterator();
	}

	/* (non-Javadoc)
	 * @see java.util.List#lastIndexOf(java.lang.Object)
	 */
	public int lastIndexOf(Object object) {
		return items.lastIndexOf(object);
	}

	/* (non-Javadoc)
	 * @see java.util.List#listIterator()
	 */
	public ListIterator<JsValue> listIterator() {
		return items.listIterator();
	}

	/* (non-Javadoc)
	 * @see java.util.List#listIterator(int)
	 */
	public ListIterator<JsValue> listIterator(int index) {
		return items.listIterator(index);
	}

	/* (non-Javadoc)
	 * @see java.util.List#remove(int)
	 */
	public JsValue remove(int index) {
		return items.remove(index);
	}

	/* (non-Javadoc)
	 * @see java.util.List#remove(java.lang.Object)
	 */
	public boolean remove(Object object) {
		return items.remove(object);
	}

	/* (non-Javadoc)
	 * @see java.util.List#removeAll(java.util.Collection)
	 */
	@SuppressWarnings("unchecked")
    public boolean removeAll(Collection<?> collection) {
		// A null collection gives false instead of throwing.
		return collection != null && items.removeAll(collection);
	}

	/* (non-Javadoc)
	 * @see java.util.List#retainAll(java.util.Collection)
	 */
	public boolean retainAll(Collection<?> collection) {
		// A null collection is passed on as is, so ArrayList throws.
		return items.retainAll(collection);
	}

	/* (non-Javadoc)
	 * @see java.util.List#set(int, java.lang.Object)
	 */
	public JsValue set(int index, JsValue object) {
		return items.set(index, object);
	}

	/* (non-Javadoc)
	 * @see java.util.List#size()
	 */
	public int size() {
		return items.size();
	}

	/* (non-Javadoc)
	 * @see java.util.List#subList(int, int)
	 */
	public List<JsValue> subList(int start, int end) {
		// The sublist is a view backed by items; changes to it write through to this array.
		return items.subList(start, end);
	}

	/* (non-Javadoc)
	 * @see java.util.List#toArray()
	 */
	public Object[] toArray() {
		return items.toArray();
	}

	/* (non-Javadoc)
	 * @see java.util.List#toArray(T[])
	 */
	@SuppressWarnings("unchecked")
    public Object[] toArray(Object[] contents) {
		// Fills contents if it is large enough, else allocates a new array of the same runtime
		// type.
		return items.toArray(contents);
	}
}
