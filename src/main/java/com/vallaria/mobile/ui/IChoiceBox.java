package com.vallaria.mobile.ui;

/**
 * Represents a device independent choice box for VallaRia clients.  The
 * choice box is a list of Objects, accessible by Strings (names) for
 * display and an inner index, thus enabling quick access to the selected
 * item.
 * 
 */
public interface IChoiceBox extends IFocusable {
	
	/**
	 * Inserts the specified Object/String at the specified position in the choice box.
	 * 
	 * @param	index 	the position at which to insert the item
	 * @param 	text	the text label for the object
	 * @param 	object	the object to insert
	 */
	public void insert (int index, String text, Object object);
	
	/**
	 * Inserts the specified Object at the specified position in the choice box.
	 * 
	 * @param	index 	the position at which to insert the object
	 * @param 	object	the object to insert
	 */
	public void insert (int index, Object object);
	
	/**
	 * Appends the specified Object/String to the end of the choice box.
	 * 
	 * @param	text	the text label for the object
	 * @param 	object	the object to append to the choicebox
	 * 
	 * @return	the index of the appended object
	 * 
	 * @see append(Object)
	 */
	public int append(String text, Object object);
	
	/**
	 * Appends the specified Object to the end of the choice box.
	 * 
	 * @param 	object	the object to append to the choice box.
	 * 
	 * @return	the index of the appended object
	 * 
	 * @see append(String, Object)
	 */
	public int append(Object object);
	
	/**
	 * Deletes the entry at the specified index
	 * 
	 * @param 	index 	the position to delete the entry
	 */
	public void delete(int index);

	/**
	 * Deletes all the entries of this choice box
	 */
	public void deleteAll();

	/**
	 * Gets the index of the selected entry
	 * 
	 * @return 	the selected index
	 */
	public int getSelectedIndex();
	
	/**
	 * Gets the selected object
	 * 
	 * @return 	the selected object
	 */
	public Object getSelectedObject();
	
	/**
	 * Gets the String (display/label) of the selected item
	 * 
	 * @return	the selected label
	 */
	public String getSelectedString();
	
	/**
	 * Gets the object at the specified index
	 * 
	 * @param 	index 	the index of the object to get
	 * 
	 * @return 	the object
	 */
	public Object getObject(int index);
	
	/**
	 * Gets the display/label string of the object at the specified index
	 * 
	 * @param 	index 	the index of the object
	 * 
	 * @return	the entry string
	 */
	public String getString(int index);
	
	/**
	 * Sets the enabled/disabled state of the choice box
	 * 
	 * @param 	enabled	true for enabled, false otherwise.
	 */
	public void setEnabled(boolean enabled);
	
	/**
	 * Set the selected index to the specified index
	 * 
	 * @param 	index	the index to set the focus on.
	 * 
	 */
	public void setSelectedIndex(int index);
	
	/**
	 * Returns the size of the choice box (number of entries)
	 * 
	 * @return	the number of entries in the choice box
	 */
	public int size();
}
