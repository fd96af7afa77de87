/*
 * A MIDP ChoiceGroup that keeps a parallel Vector of arbitrary objects, one per element, so
 * callers can get the object behind a displayed entry, most often the selected one. Each append,
 * insert, set and delete first updates the Vector at the same index and then calls the superclass,
 * which keeps the two lists aligned index by index.
 */
package com.vallaria.mobile.midp.ui.lcdui;

import com.vallaria.mobile.IApplication;
import com.vallaria.mobile.IAssociatedObjectList;
import com.vallaria.mobile.ui.IChoiceBox;

import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class EcChoiceGroup extends ChoiceGroup
	implements IChoiceBox, IAssociatedObjectList {
	/**
	 * Objects associated with each element
	 */
	private Vector objects = new Vector();
	private boolean bEnabled = true;

    public EcChoiceGroup(String label,
		int popupType, String[] stringElements, Image[] imageElements,
		Object[] objectElements) {
        super(label, popupType, stringElements, imageElements);

        // Populate the 'objects' list
        for (int i = 0; i < super.size(); i++) {
			// Pads with null when objectElements is null or shorter than the elements, so the
			// sizes match; for example, three strings and one object give [obj, null, null].
			if ((objectElements != null) && (i < objectElements.length)) {
				objects.addElement(objectElements[i]);
			}
			else {
				objects.addElement(null);
			}
        }
	}

    public EcChoiceGroup(String label, int popuptype) {
        // The group starts empty, so the empty Vector already matches it.
        super(label,popuptype);
    }

    public int append(String stringElement, Image imageElement,
		Object objectElement) {
		// Inserting at size() places the new element last, so its index is size() - 1; with two
		// elements already present, it returns 2.
		insert(size(), stringElement, imageElement, objectElement);
		return size() - 1;
    }

    public int append(String stringElement, Image imageElement) {
        return this.append(stringElement, imageElement, null);
    }

    public int append(String stringElement, Object objectElement) {
        return this.append(stringElement, null, objectElement);
    }

    public int append(Object objectElement) {
        // The label comes from toString(), so a null objectElement throws NullPointerException.
        return this.append(objectElement.toString(), null, objectElement);
    }

    public void delete(int elementNum) {
        // Vector.removeElementAt throws ArrayIndexOutOfBoundsException for a bad index before the
        // group is changed.
        objects.removeElementAt(elementNum);
        super.delete(elementNum);
    }

    public void deleteAll() {
        objects.removeAllElements();
        super.deleteAll();
    }

	public Object getObject(int elementNum) {
		Object obj = null;
		// Any out-of-range index, including the -1 that getSelectedIndex returns for an empty
		// group, yields null rather than an exception.
		if (0 <= elementNum && elementNum < objects.size()){
            obj = objects.elementAt(elementNum);
        }

		return obj;
    }

     public Object getSelectedObject() {
		return getObject(getSelectedIndex());
    }

     public String getSelectedString() {
	 	// Returns an empty string, not null, when nothing is selected.
	 	String str = "";
        int index = getSelectedIndex();
        if (index >= 0) {
			str = getString(index);
		}
		return str;
    }

    public void insert(int elementNum, String stringElement, Image imageElement,
		Object objectElement) {
        objects.insertElementAt(objectElement, elementNum);
        super.insert(elementNum, stringElement, imageElement);
	}
    public void insert(int elementNum, String stringElement,
		Image imageElement) {
        insert(elementNum, stringElement, imageElement, null);
    }

    public void insert(int elementNum, String stringElement,
		Object obj) {
        insert(elementNum, stringElement, null, obj);
    }

    public void insert(int elementNum, Object obj) {
        insert(elementNum, obj.toString(), null, obj);
    }

    public void set(int elementNum, String stringElement,
		Image imageElement, Object obj) {
        // The shorter overloads pass null here, which clears any object stored earlier at that
        // index.
        objects.setElementAt(obj, elementNum);
        super.set(elementNum, stringElement, imageElement);
    }

    public void set(int elementNum, String stringElement, Image imageElement) {
        set(elementNum, stringElement, imageElement, null);
    }

    public void set(int elementNum, Object obj) {
        set(elementNum, obj.toString(), null, obj);
    }

	/**
	 * Only records the flag; the ChoiceGroup itself
	 * is not enabled or disabled.
	 * @param bIsEnabled
	 */
	public void setEnabled(boolean bIsEnabled) {
		this.bEnabled = bIsEnabled;
	}

	/**
	 * Just calls setSelectedIndex(selectedItemNum, true)
	 * @param selectedItemNum
	 */
    public void setSelectedIndex(int selectedItemNum) {
    	super.setSelectedIndex(selectedItemNum, true);
    }

	public void requestFocus(IApplication app) {
		// app must be a MIDlet instance, or the cast throws ClassCastException.
		Display.getDisplay((MIDlet)app).setCurrentItem(this);
	}
}
