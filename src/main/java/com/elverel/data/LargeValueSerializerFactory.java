package com.elverel.data;

import com.elverel.data.oracle.SpatialSerializer;

/**
* Finds the correct LargeValueSerializer for the given object.
*/
public class LargeValueSerializerFactory
{
  /**
   * Every large value goes to the spatial serializer, whatever the object's type.
   */
  public static LargeValueSerializer newInstance(Object obj) throws Exception
  {
    return SpatialSerializer.newInstance(obj);
  }
}
