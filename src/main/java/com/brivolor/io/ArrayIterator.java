package com.brivolor.io;

import java.lang.reflect.Array;
import java.util.Iterator;

/**
 * Provides an {@link java.util.Iterator Iterator} over an array object instance.
 * Please note the array type's direct component type is not considered when enumerating the elements
 * of an array. Therefore use caution when enumerating over multi-dimesional array types.
 */
public class ArrayIterator implements Iterator
  {
  /**
   * The length of the array.
   */
  private final int size;
  
  /**
   * The current position of the cursor.
   */
  private int cursor;
  
  /**
   * The array object.
   */
  private final Object array;
  

  /**
   * Constructor.
   * @param array the array object.
   */
  public ArrayIterator(Object array)
    {
    this.array = array;
    // Array.getLength throws IllegalArgumentException for a non-array, so a bad argument fails
    // here too. The length is read once, because an array's length cannot change.
    this.size = Array.getLength(array);
    }
  
  
  /**
   * Gets a new instance of this class.
   * @param obj the array object.
   * @return a new <code>ArrayIterator</code> instance.
   * @throws IllegalArgumentException if <code>obj</code> does not represent the type of an array.
   */
  public static Iterator getInstance( final Object obj ) 
    {
    // A null obj throws NullPointerException here.
    final Class type = obj.getClass();
    if( ! type.isArray() ) 
      throw new IllegalArgumentException( "Invalid type: " + type );
    else
      return new ArrayIterator( obj );
    }
  
  
  /**
   * This operation is not supported.
   * @throws UnsupportedOperationException in all cases.
   */
  public void remove() 
    {
    throw new UnsupportedOperationException();
    }
  
  
  /**
   * Returns true if the iteration has more elements.
   */
  public boolean hasNext() 
    {
    return (cursor < size);
    }
  
  
  /**
   * Returns the next element in the iteration.
   */
  public Object next() 
    {
    // Elements of primitive arrays come back wrapped, for example an int element as an Integer.
    return Array.get( array, cursor++ );
    }
  }
