/*
 * A List that keeps a parallel Vector with one associated object per row, so each displayed string
 * can carry data. Every insert, set and delete path updates the Vector together with the list so
 * indexes stay aligned. All append overloads go through the four-argument insert at the end of the
 * list. getObject and getSelectedObject return null for an out-of-range or missing selection.
 */
package com.vallaria.mobile.midp.ui.lcdui;

import com.vallaria.mobile.IAssociatedObjectList;

import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public class EcList extends List implements IAssociatedObjectList {
	/**
	 * Objects associated with each element
	 */
	private Vector objects = new Vector();

    public EcList(String title, int listType, String[] stringElements,
		Image[] imageElements, Object[] objectElements) {
        super(title, listType, stringElements, imageElements);

        // The Vector is padded with null when objectElements is null or shorter; for example,
        // three strings and one object give [obj, null, null].
        for (int i = 0; i < super.size(); i++) {
			if ((objectElements != null) && (i < objectElements.length)) {
				objects.addElement(objectElements[i]);
			}
			else {
				objects.addElement(null);
			}
        }
	}

    public EcList(String title, int listType) {
        super(title, listType);
    }

    public int append(String stringElement, Image imageElement,
		Object objectElement) {
    	insert(size(), stringElement, imageElement, objectElement);
		// After inserting at the old size, the new row's index is size() - 1.
		return size() - 1;
    }

    public int append(String stringElement, Image imageElement) {
        return this.append(stringElement, imageElement, null);
    }

    public int append(Object objectElement) {
        // The object's toString() becomes the row label, so a null object throws
        // NullPointerException here.
        return this.append(objectElement.toString(), null, objectElement);
    }

    public void delete(int elementNum) {
        // The Vector is changed first, so an invalid index throws before the list itself is
        // touched.
        objects.removeElementAt(elementNum);
        super.delete(elementNum);
	}

    public void deleteAll() {
        objects.removeAllElements();
        super.deleteAll();
	}

    public Object getObject(int elementNum) {
		Object obj = null;
        // A bounds check gives null instead of an exception, so a selected index of -1 yields
        // null.
        if (0 <= elementNum && elementNum < objects.size()) {
            obj = objects.elementAt(elementNum);
        }
		return obj;
	}

     public Object getSelectedObject() {
		return this.getObject(this.getSelectedIndex());
	}

    public String getSelectedString() {
        int index = getSelectedIndex();
        // Returns "" when nothing is selected.
        return (index >= 0) ? getString(index) : "";
	}

    public void insert(int elementNum, String stringElement, Image imageElement,
		Object objectElement) {
		objects.insertElementAt(objectElement, elementNum);
        super.insert(elementNum, stringElement, imageElement);
	}

    public void insert(int elementNum, String stringElement,
		Image imageElement) {
		this.insert(elementNum, stringElement, imageElement, null);
	}

    public void insert(int elementNum, Object obj) {
		this.insert(elementNum, obj.toString(), null, obj);
	}

    public void set(int elementNum, String stringElement, Image imageElement,
		Object obj) {
        // The object slot is replaced before the row, keeping both at the same index.
        objects.setElementAt(obj, elementNum);
		super.set(elementNum, stringElement, imageElement);
	}

    public void set(int elementNum, String stringElement, Image imageElement) {
		set(elementNum, stringElement, imageElement, null);
	}

    public void set(int elementNum, Object obj) {
		set(elementNum, obj.toString(), null, obj);
	}
}
