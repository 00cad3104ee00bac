package com.dortaria.mobile;

import java.util.Vector;

/**
 * This class models a record.
 *
 */
public class Record
{
	private Vector theFields;
	
	private static final Object[] EMPTY_ARRAY = new Object[0]; 
	
	/**
	 * Create a new empty record.
	 */
	public Record() {
		theFields = new Vector(2);
	}
	
	/**
	 * Create a record using the provided list of fields.
	 * @param fields Contains the set of field values for this record
	 */
	public Record(Vector fields) {
		// The given Vector is used as is. It may be null, which getFields and toString handle, but
		// add and remove need a non-null list.
		theFields = fields;
	}
	
	/**
	 * Add a field to the record.
	 * @param field The field to add
	 */
	public void add(Object field)
	{
		theFields.addElement(field);
	}
	
	/**
	 * Remove the field at the given index from the record.
	 * @param index The index of the field to remove
	 */
	public void remove(int index)
	{
		theFields.removeElementAt(index);
	}
	
	/**
	 * Remove the specified field from the record.
	 * @param field The field to remove
	 */
	public void remove(Object field)
	{
		theFields.removeElement(field);
	}
	
	/**
	 * Get an array of the fields in this record
	 * @return An array of fields
	 */
	public Object [] getFields() {
		Object []array;
		if(theFields == null)
			array = EMPTY_ARRAY;
		else {
			// Returns a new array each call; changing it does not alter the record.
			array = new Object [theFields.size()];
			for(int i=0; i<array.length; i++)
				array[i] = theFields.elementAt(i);
		}
		return array;
	}
	
	public String toString()
	{
		// Go and build up a string representation of the record
		String result;
		
		if(theFields == null || theFields.size() <= 0)
			result = "Record has no fields";
		else {
			StringBuffer buf = new StringBuffer();
			for(int i=0; i<theFields.size(); i++) {
				if(i>0)
					buf.append("<FD>");
				
				// Every field must be a String, or the cast throws. Two fields "a" and "b" give
				// "a<FD>b".
				buf.append((String)theFields.elementAt(i));
			}
			result = buf.toString();
		}
		
		return result;
	}

}
