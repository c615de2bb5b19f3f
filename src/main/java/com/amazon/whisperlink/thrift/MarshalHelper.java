/*
 * Converts between Java values and a Thrift protocol stream by reflection, using each value's
 * declared generic Type to pick a wire type code. classToTType maps a Type to that code;
 * readElement and writeElement switch on it and recurse through the struct, map, set and list
 * helpers for nested values. Structs are matched field by field through TFieldMetadata
 * annotations, keeping the optional __isset_vector boolean array in step, while DeviceCallback
 * uses its own read and write. readFields reads a bare argument struct into an array ordered by
 * caller-given ids, and checked exceptions leave the read and write paths unchecked through
 * sneakyThrow.
 */
package com.amazon.whisperlink.thrift;

import com.amazon.whisperlink.service.DeviceCallback;
import com.amazon.whisperlink.thrift.impl.EndpointSerializer;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperplay.ServiceEndpoint;
import com.amazon.whisperplay.thrift.TException;
import com.amazon.whisperplay.thrift.TFieldMetadata;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import unnamed.FieldDescriptor;
import unnamed.ListMetadata;
import unnamed.MapMetadata;
import unnamed.Protocol;
import unnamed.ProtocolUtil;
import unnamed.SetMetadata;
import unnamed.StructDescriptor;

/**
 * Only static methods and a constant log tag, so no state is shared between calls.
 */
public final class MarshalHelper {
	private static final String TAG = "MarshalHelper";

    // Maps a Java type to its Thrift wire type code, or -1 if there is none.
    public static byte classToTType(Type type){
        // Stays -1 only when no branch matches, so callers that compare it with a wire type never
        // get a match and skip the field.
        byte ret = -1;
        if ( 
        		 Void.class.equals(type) || 
        		 void.class.equals(type)
        		)
        {
        	ret = 1;
        } else if ( 
       		 Boolean.class.equals(type) || 
   		     boolean.class.equals(type)
          ) {
           ret =  2;
        } else if ( 
                 Byte.class.equals(type) || 
        		 byte.class.equals(type)
              ) {
       ret =  3;
        } else if ( 
        		Double.class.equals(type) || 
				double.class.equals(type)
              ) {
        	ret = 4;
        } else if (
       		Short.class.equals(type) || 
			short.class.equals(type)
        		 ) {
        	ret = 6;
        } else if (
       		Integer.class.equals(type) || 
			int.class.equals(type)
        		 ) {
        	ret = 8;
        } else if (
        	Long.class.equals(type) || 
			long.class.equals(type)
        		 ) {
        	ret = 10;			
        } else if (
        	String.class.equals(type)
        		 ) {
        	// String, byte[], ServiceEndpoint and generic byte arrays all share code 11, so the
        	// reader must look at the declared type again to choose between readString, readBinary
        	// and the endpoint serializer.
        	ret = 11;			
        } else if (
        	byte[].class.equals(type)
        		 ) {
        	ret = 11;
        } else if (
        		ServiceEndpoint.class.equals(type)
        		 ) {
            		ret = 11;
        } else if (
        	(type instanceof GenericArrayType) &&
        	(
        		((GenericArrayType) type).getGenericComponentType().equals(Byte.TYPE) ||
        		((GenericArrayType) type).getGenericComponentType().equals(Byte.class)
        	)
        		 ) {
        	ret = 11;
        } else if (
            (type instanceof ParameterizedType) &&
        	(((ParameterizedType) type).getRawType().equals(List.class))
               ) {
        	ret = 15;
        } else if (
            (type instanceof ParameterizedType) &&
            (((ParameterizedType) type).getRawType().equals(Map.class))
               ) {
            		ret = 13;
        } else if (
            (type instanceof ParameterizedType) &&
            (((ParameterizedType) type).getRawType().equals(Set.class))
               ){
                ret = 14;			
            } else if (
            (type instanceof Class<?>) &&
            (Enum.class.isAssignableFrom( (Class<?>) type))
               ){
                ret = 8;			
        		
        } else if (
            (type instanceof Class<?>)
               ){		
                ret = 12;			
        } else {
        	// Reached for a type that is neither a Class nor a List, Map or Set parameterization,
        	// such as a type variable or a wildcard.
        	Log.info(TAG, "Unknown Type " + type + " is NOT Class instance, but is:" + type.getClass());
        	if (type instanceof ParameterizedType) {
        		Log.info(TAG, "Unknown Type " + type + " is a parameterized type with raw type " + ((ParameterizedType)type).getRawType());
        	}
        	Log.error(TAG, "classToTType: Cannot convert to TType.  Type to convert:" + type);
        }

        return ret;    	
    }

    /**
     * fieldIds and expectedTypes must be the same length; results[i] receives the value for
     * fieldIds[i], and any id that never arrives leaves its slot null.
     */
    public static Object[] readFields(Protocol proto, short[] fieldIds, Type[] expectedTypes, EndpointSerializer endpointSerializer) {
    	Object[] results = new Object[fieldIds.length];
    	
    	proto.readStructBegin();
    	
    	while (true) {
    		FieldDescriptor descriptor = proto.readFieldBegin();
            // field stop marker
            if (descriptor.type == 0) { 
                break;
            }
            
            int foundIndex;
            
            // Determine the field id
            for (foundIndex = 0; foundIndex < fieldIds.length; foundIndex++){
            	if (fieldIds[foundIndex] == descriptor.id){
            		break;
            	}
            }
            
            if (foundIndex ==  fieldIds.length) {
            	// unsupported field 
            	foundIndex = -1;
            }
            
            if ( foundIndex == -1 ) {
                ProtocolUtil.skip(proto, descriptor.type);
            } else {
            	Type type = expectedTypes[foundIndex];
                boolean isRead = false;
            
                // A type mismatch is skipped rather than failing; for example, an Integer slot (8)
                // that receives an i64 (10) is skipped and stays null.
                if ( descriptor.type == classToTType(type) ) 
                {
                	// The endpoint serializer is only applied at this top level; nested reads go
                	// through the overload without one.
                	results[foundIndex] = readElement(proto, descriptor.type, type, endpointSerializer);
                	isRead = true;
                }
                if ( !isRead ) {
                    ProtocolUtil.skip(proto, descriptor.type);
                }
            }
            // Each field that is not the stop marker ends here, whether it was read or skipped,
            // which keeps the protocol in step.
            proto.readFieldEnd();
    	}
    	
    	proto.readStructEnd();
    	    	
	    return results;
    }
    
    /**
     * Passes no serializer, so a ServiceEndpoint read this way comes back as raw bytes, after an
     * error is logged.
     */
    public static Object readElement(Protocol proto, int type, Type genericType) {
        return readElement(proto, type, genericType, null);
    }

    /**
     * type is the code seen on the wire and genericType the declared Java type; for codes 8 and 11
     * the declared type chooses the reader. A code with no case, including 1, returns null without
     * reading anything.
     */
    public static Object readElement(Protocol proto, int type, Type genericType, EndpointSerializer endpointSerializer) {
        try {
        Object returnValue = null;
        switch(type) {
            case 2: // bool
            	returnValue = proto.readBool();
            	break;
            case 3: // byte
            	returnValue = proto.readByte();
            	break;
            case 4: // double
            	returnValue = proto.readDouble();
            	break;
            case 6: // i16
            	returnValue = proto.readI16();
            	break;
            case 8: // i32 or enum
            	// Any declared type other than int or Integer is treated as an enum class that has
            	// a static findByValue(int).
            	if(genericType.equals(Integer.TYPE) || genericType.equals(Integer.class)) {
            	    returnValue = proto.readI32();
            	} else {
                	// Any failure in finding or calling findByValue is logged and leaves the
                	// result null instead of propagating.
                	try {
                		Class enumClass = (Class)genericType;
                		Method meth = enumClass.getMethod("findByValue", Integer.TYPE);
                		if(meth != null) {
                			// Called with a null receiver because findByValue is static; the int
                			// read from the stream is mapped to a constant of the enum.
                			returnValue = meth.invoke(null, new Integer(proto.readI32()));
                		}
            	    } catch(Exception e) {
                        Log.error(TAG, "Exception reading enum", e);
                	}	
            	}
            	break;
            case 10: // i64
            	returnValue = proto.readI64();
            	break;
            case 11: // string, binary or endpoint
            	if (genericType.equals(String.class)) {
            		returnValue = proto.readString();
            	} else if (genericType.equals(ServiceEndpoint.class)) {
                    if (endpointSerializer != null) {
                        try {
                            returnValue = endpointSerializer.deserialize(proto.readString());
                        } catch (IOException e) {
                            // The IOException becomes a TException, which the outer catch then
                            // rethrows.
                            throw new TException("Could not deserialize service endpoint");
                        }
                    } else {
                        Log.error(TAG, "Trying to deserialize endpoint without providing mechanism");
                        // Without a serializer the payload is read as binary, so the caller
                        // receives a byte[] where a ServiceEndpoint was declared.
                        returnValue = proto.readBinary();
                    }
                } else {
            		returnValue = proto.readBinary();
            	}
            	break;
            case 12: // struct
            	returnValue = readStruct(proto, genericType);
            	break;
            case 13: // map
            	returnValue = readMap(proto, genericType);
            	break;
            case 14: // set
            	returnValue = readSet(proto, genericType);
            	break;
            case 15: // list
            	returnValue = readList(proto, genericType);
            	break;
            default:
            	break;
        }
        
        return returnValue;
        } catch (Throwable t) {
            // sneakyThrow never returns; the throw only completes the method's flow, while checked
            // exceptions such as TException escape undeclared.
            throw sneakyThrow(t);
        }
    }

    private static Map<Object, Object> readMap(Protocol proto, Type mapType) throws TException {
    	Type[] parameterizedSubTypes = null;
    	if (mapType instanceof ParameterizedType) {
    		parameterizedSubTypes = ((ParameterizedType)mapType).getActualTypeArguments();
    	}
    	
    	// Checked before readMapBegin, so a bad declared type fails before any map header is
    	// consumed.
    	if ((parameterizedSubTypes == null) || (parameterizedSubTypes.length != 2)) {
    		throw new TException("Map expects too many types, or is not parameterized");
    	}
    	
    	MapMetadata meta = proto.readMapBegin();
    	// Negative sizes are rejected; a size of zero gives an empty map after the begin and end
    	// calls.
    	if (meta.size < 0) {
    		throw new TException("Negative map size: " + meta.size);
    	}
    	Map<Object, Object> mapReturn = new HashMap<Object, Object>();
        for (int i = 0; i < meta.size; ++i) {
            // Keys and values are read with the codes from the map header, interpreted through the
            // declared key and value types.
            Object key = readElement(proto, meta.keyType, parameterizedSubTypes[0]);
            Object value = readElement(proto, meta.valueType, parameterizedSubTypes[1]);
            // HashMap.put lets a repeated key replace the earlier value, so the result can hold
            // fewer than meta.size entries.
            mapReturn.put(key, value);
        }
        proto.readMapEnd();
        return mapReturn;
    }
				
    private static Set<Object> readSet(Protocol proto, Type mapType) throws TException{
    	Type[] parameterizedSubTypes = null;
    	if (mapType instanceof ParameterizedType) {
    		parameterizedSubTypes = ((ParameterizedType)mapType).getActualTypeArguments();
    	}
    	
    	if ((parameterizedSubTypes == null) || (parameterizedSubTypes.length != 1)) {
    		throw new TException("Set expects too many types, or is not parameterized");
    	}
    	
        SetMetadata meta = proto.readSetBegin();
        if (meta.size < 0) {
            throw new TException("Negative set size: " + meta.size);
        }
        Set<Object> setReturn = null;
        setReturn = new HashSet<Object>();
        for (int i = 0; i < meta.size; ++i) {
            Object element = readElement(proto, meta.elemType, parameterizedSubTypes[0]);
            // HashSet drops repeated elements, so the set can end up smaller than meta.size.
            setReturn.add(element);
        }
        proto.readSetEnd();
        return setReturn;
    }

	private static List<Object> readList(Protocol proto, Type listType) throws TException {
    	Type[] parameterizedSubTypes = null;
    	if (listType instanceof ParameterizedType) {
    		parameterizedSubTypes = ((ParameterizedType)listType).getActualTypeArguments();
    	}
    	
    	if ((parameterizedSubTypes == null) || (parameterizedSubTypes.length != 1)) {
    		throw new TException("List expects too many types, or is not parameterized");
    	}
    	
			ListMetadata meta = proto.readListBegin();
            if (meta.size < 0) {
                throw new TException("Negative list size: " + meta.size);
            }
            List<Object> listReturn = null;
            listReturn = new ArrayList<Object>();
            for (int i = 0; i < meta.size; ++i) {
                Object element = readElement(proto, meta.elemType, parameterizedSubTypes[0]);
                // An ArrayList keeps wire order and any repeated elements, unlike the set and map
                // readers.
                listReturn.add(element);
            }
            proto.readListEnd();
			return listReturn;
	}
	
	private static Object readStruct(Protocol proto, Type type) throws TException {
        Object returnValue = null;

		// The struct path needs a plain Class with a no-argument constructor; other Type kinds
		// fail this cast.
		Class curClass = (Class) type;

        
		Field[] fields;
		TFieldMetadata[] fieldMetas;
		
		if(type.equals(DeviceCallback.class)) {
		    Log.debug(TAG, "legacy DeviceCallback readStruct marshaling");
		    DeviceCallback deviceCallback = new DeviceCallback();
		    returnValue = deviceCallback;
		    // DeviceCallback reads itself from the protocol instead of being filled through field
		    // annotations.
		    deviceCallback.read(proto);
		} else {	
			try {
		        // Any construction failure is logged and becomes a TException naming the class.
		        returnValue = curClass.newInstance();
			} catch (Exception e) {
				Log.error(TAG, "Exception reading struct - cannot create class:" + curClass);
				throw new TException("Cannot instanciate "+curClass);
			}
			
			// getDeclaredFields returns only this class's own fields, so inherited annotated
			// fields are never filled.
			fields = curClass.getDeclaredFields();
			fieldMetas = new TFieldMetadata[fields.length];

			Field isSetField = null;
			boolean[] isSetData = null;
			
			for(int i = 0; i < fields.length; i++) {
				fieldMetas[i] = fields[i].getAnnotation(TFieldMetadata.class);
                // The first field named __isset_vector holds presence flags, indexed by each
                // field's TFieldMetadata.isSetIndex.
                if ((isSetField == null) && fields[i].getName().equals("__isset_vector")) {
                    isSetField = fields[i];
                }
            }
			
            if (isSetField != null) {
                isSetField.setAccessible(true);
                try {
                    // The flags array is taken from the new instance and updated as fields arrive.
                    isSetData = (boolean[]) isSetField.get(returnValue);
                } catch (Exception e) {
                    Log.error(TAG, "Exception reading struct - cannot get isSet vector");
                }
            }

            proto.readStructBegin();

			while (true) {

				FieldDescriptor descriptor = proto.readFieldBegin();
				// field stop marker
				if (descriptor.type == 0) {
					break;
				}
				
				int foundIndex = -1;
	            // Matches the wire id against annotation ids; fields without TFieldMetadata are
	            // ignored, and the first match wins.
	            for (int i = 0; i < fieldMetas.length; i++) {
	                if (fieldMetas[i] != null && fieldMetas[i].id() == descriptor.id) {
	                    foundIndex = i;
	                    break;
	                }
	            }
	
	            // readFieldEnd is called separately in each branch because the read branch ends
	            // the field before assigning it.
	            if (foundIndex == -1) {
	                ProtocolUtil.skip(proto, descriptor.type);
	                proto.readFieldEnd();
	            } else {
	            	Type curFieldType = fields[foundIndex].getGenericType();
	                boolean isRead = false;
	            
	                if ( descriptor.type == classToTType(curFieldType) ) 
	                {
	                	// Nested reads use the overload without an endpoint serializer.
	                	Object tfield = readElement(proto, classToTType(curFieldType), curFieldType); 
	                    proto.readFieldEnd();
	                    try {
	                        // Field.set runs without setAccessible on the field, so if it cannot
	                        // assign, the exception is logged and the field keeps its constructor
	                        // value.
	                        fields[foundIndex].set(returnValue, tfield);

	                        // For example, isSetIndex 2 sets isSetData[2]; a negative index means
	                        // the field has no flag.
	                        int isSetInd = fieldMetas[foundIndex].isSetIndex();
		                 	if (isSetInd >= 0) {
	                            if (isSetData != null) {
	                                isSetData[isSetInd] = true;
	                            }
	                        }
	                    } 
	                    catch (Exception e) {
	                    	Log.error(TAG, "Exception reading struct - cannot set field:"+fields[foundIndex].getName());
	                    }
	                    
	                    isRead = true;
	                }
	                if ( !isRead ) {
	                	ProtocolUtil.skip(proto, descriptor.type);
	                    proto.readFieldEnd();
	                }
	            }
			}

            if (isSetData != null) {
                try {
                    // Stores the flags back onto the instance once every field has been read.
                    isSetField.set(returnValue, isSetData);
                } catch (Exception e) {
                    Log.error(TAG, "Exception reading struct - cannot set isSet vector");
                }
            }    	
            proto.readStructEnd();

            // Validation runs after the struct end is read; a TException from validate propagates,
            // and other failures are only logged.
            validateStruct(returnValue, curClass);

		}
		
    	
		return returnValue;
	}

	public static void writeField(Protocol proto, short fieldId, Type genericType, Object value, String fieldName) {
	    // Uses validate true and no endpoint serializer, so a ServiceEndpoint value here ends in a
	    // TException.
	    writeField(proto, fieldId, genericType, value, fieldName, true, null);
	}

	public static void writeField(Protocol proto, short fieldId, Type genericType, Object value, String fieldName, boolean validate, EndpointSerializer endpointSerializer) {
		// The descriptor name is the field name followed by the id, for example "name" and 3 give
		// "name3".
		FieldDescriptor aFieldDescriptor = new FieldDescriptor(fieldName + (int) fieldId, 
   		 classToTType(genericType), 
   		 fieldId);
		Log.debug(TAG, "Writing Field. Type="+genericType+"  TType="+classToTType(genericType));
		
		// A null value writes nothing at all, so the field is left out of the stream rather than
		// encoded as empty.
		if ( value != null ) {
            proto.writeFieldBegin(aFieldDescriptor);
            
            writeElement(proto, genericType, value, validate, endpointSerializer);
        
            proto.writeFieldEnd();
		}
	}

	public static void writeElement(Protocol aProto, Type type, Object data) {
	    writeElement(aProto, type, data, true);
	}

	public static void writeElement(Protocol aProto, Type type, Object data, boolean validate) {
	    writeElement(aProto, type, data, validate, null);
	}

    /**
     * Dispatches on the code of the declared type, not the value's class; the value must fit the
     * cast for that code, for example an Integer-declared field given a Long throws
     * ClassCastException. Codes with no case, such as -1 or 1, write nothing.
     */
    public static void writeElement(Protocol aProto, Type type, Object data, boolean validate, EndpointSerializer endpointSerializer) {
        try {
        switch(classToTType(type)) {
        case 2: // bool
            aProto.writeBool((Boolean)data);
            break;
        case 3: // byte
            aProto.writeByte((Byte)data);
            break;
        case 4: // double
            aProto.writeDouble((Double)data);
            break;
        case 6: // i16
            aProto.writeI16((Short)data);
            break;
        case 8: // i32 or enum
            // An Integer is written directly; any other value is treated as an enum whose instance
            // getValue() returns an Integer.
            if (data instanceof Integer) {
                aProto.writeI32((Integer)data);
            } else {
                try {
                    Class enumClass = (Class)type;
		            Method meth = enumClass.getMethod("getValue", (Class[])null);
		        	if(meth != null) {
		                Integer val = (Integer)meth.invoke(data, (Object[])null);
                        aProto.writeI32(val.intValue());
		            }
		        } catch(Exception e) {
                    Log.error(TAG, "Exception reading enum", e);
		        }
		    }

            break;
        case 10: // i64
            aProto.writeI64((Long)data);
            break;
        case 11: // string, binary or endpoint

	        // Under code 11 the value's runtime class decides the encoding: byte[] as binary,
	        // ServiceEndpoint through the serializer, anything else cast to String.
	        if ( data instanceof byte[] ) {
	        	aProto.writeBinary((byte[]) data);
            } else if (data instanceof ServiceEndpoint) {
                if (endpointSerializer != null) {
                    try {
                        aProto.writeString(endpointSerializer.serialize((ServiceEndpoint) data));
                    } catch (IOException e) {
                        Log.error(TAG, "We couldn't write JSON, something went REALLY wrong");
                        throw new TException("Could not serialize service endpoint");
                    }
                } else {
                    Log.error(TAG, "Trying to serialize endpoint without providing mechanism");
                    // Without a serializer an endpoint cannot be written, so the call fails.
                    throw new TException("Could not serialize service endpoint");
                }
            } else {
                aProto.writeString((String) data);
            }
            break;
        case 12: // struct
            // validate only reaches this struct; values nested in maps, sets, lists and struct
            // fields are written through overloads that always validate.
            writeStruct(aProto, type, data, validate);
            break;
        case 13: // map
            writeMap(aProto, type, (Map<?, ?>)data);
            break;
        case 14: // set
            writeSet(aProto, type, (Set<?>)data);
            break;
        case 15: // list
            writeList(aProto, type, (List<?>)data);
            break;
        default:
            break;
        }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    private static void writeMap(Protocol aProto, Type mapType, Map<?, ?> data) throws TException {

    	Type[] parameterizedSubTypes = null;
    	if (mapType instanceof ParameterizedType) {
    		parameterizedSubTypes = ((ParameterizedType)mapType).getActualTypeArguments();
    	}
    	
    	if ((parameterizedSubTypes == null) || (parameterizedSubTypes.length != 2)) {
    		throw new TException("Map has too many types, or is not parameterized");
    	}
    	
        // The header codes come from the declared type arguments; for example, Map<String,Integer>
        // with two entries writes key 11, value 8, size 2.
        aProto.writeMapBegin(new MapMetadata(classToTType(parameterizedSubTypes[0]),
        		classToTType(parameterizedSubTypes[1]),
                data.size()));
        // Entries go out in the map's own iteration order.
        for (Map.Entry<?, ?> entry : data.entrySet()) {
            Object key = entry.getKey();
            Object value = entry.getValue();
            writeElement(aProto, parameterizedSubTypes[0], key);
            writeElement(aProto, parameterizedSubTypes[1], value);
        }
        aProto.writeMapEnd();
    }

    private static void writeSet(Protocol aProto, Type setType, Set<?> data) throws TException {
        
    	Type[] parameterizedSubTypes = null;
    	if (setType instanceof ParameterizedType) {
    		parameterizedSubTypes = ((ParameterizedType)setType).getActualTypeArguments();
    	}
    	
    	if ((parameterizedSubTypes == null) || (parameterizedSubTypes.length != 1)) {
    		throw new TException("Set has too many types, or is not parameterized");
    	}
    	
        // The element code comes from the declared type argument and the size from data.size().
        aProto.writeSetBegin(new SetMetadata(classToTType(parameterizedSubTypes[0]),
                data.size()));
        for (Object element : data) {
            writeElement(aProto, parameterizedSubTypes[0], element);
        }
        aProto.writeSetEnd();
    }

    private static void writeList(Protocol aProto, Type listType, List<?> data) throws TException {
        
    	Type[] parameterizedSubTypes = null;
    	if (listType instanceof ParameterizedType) {
    		parameterizedSubTypes = ((ParameterizedType)listType).getActualTypeArguments();
    	}
    	
    	if ((parameterizedSubTypes == null) || (parameterizedSubTypes.length != 1)) {
    		Log.debug(TAG, "List parameters not preserved");
    		throw new TException("List has too many types, or is not parameterized");
    	}

        
    	
        // Elements go out in list order, so readList rebuilds the same order.
        aProto.writeListBegin(new ListMetadata(classToTType(parameterizedSubTypes[0]), data.size()));
        for (Object element : data) {
        	writeElement(aProto, parameterizedSubTypes[0], element);
        }
        aProto.writeListEnd();
    }
    
    private static void writeStruct(Protocol aProto, Type type, Object data, boolean validate) throws TException {
        
    	Class curClass = (Class) type;
    	
    	// DeviceCallback is copied through its copy constructor and writes itself.
    	if(type.equals(DeviceCallback.class)) {
            Log.debug(TAG, "legacy DeviceCallback writeStruct marshaling");
            DeviceCallback devCallbackWrapper = new DeviceCallback((DeviceCallback)data);
            devCallbackWrapper.write(aProto);
    	} else {
            Field fields[] = curClass.getDeclaredFields();
            TFieldMetadata fieldMetas[] = new TFieldMetadata[fields.length];
            
            // Validation runs before anything is written, so a TException from validate leaves the
            // stream untouched.
            if (validate) {
            	validateStruct(data, curClass);
            }
            
            Field isSetField = null;
            
            boolean[] isSetData = null;
            
            for(int i = 0; i < fields.length; i++) {
                fieldMetas[i] = fields[i].getAnnotation(TFieldMetadata.class);
                if ((isSetField == null) && fields[i].getName().equals("__isset_vector")) {
                    isSetField = fields[i];
                }
            }
            if (isSetField != null) {
                isSetField.setAccessible(true);
    	        try {
    	            isSetData = (boolean[])isSetField.get(data);
                } catch(Exception e) {
                    Log.error(TAG, "Exception writing struct - cannot get isSet vector");
    	        }
            }
            
            aProto.writeStructBegin(new StructDescriptor(curClass.getSimpleName()));
            
    		// Fields go out in whatever order getDeclaredFields returns, which the reflection API
    		// does not fix; readers match by id, so the order does not matter to them.
    		for (int i = 0; i < fields.length; i++) {
                if (fieldMetas[i] != null) {
                    TFieldMetadata aFieldMeta = fieldMetas[i];
                    int isSetInd = aFieldMeta.isSetIndex();
                    Object val = null;    
                    try {
        		        // Read without setAccessible; if reading fails, val stays null and
        		        // writeField then writes nothing for it.
        		        val = fields[i].get(data);
                    } catch(Exception e) {
                        Log.error(TAG, "Exception writing struct - cannot get field:" + fields[i].getName());
        		    }
                    // Written when the field has no flag slot (index -1) and is non-null, or when
                    // its flag in __isset_vector is set; any other negative index is never
                    // written.
                    if (((isSetInd == -1) && (val != null)) || ((isSetData != null) && (isSetInd >= 0) && isSetData[isSetInd])) {
                        writeField(aProto, aFieldMeta.id(), fields[i].getGenericType(), val, fields[i].getName());
                    }
                }
		    }
            // The stop marker is the type-0 field that ends the reader loops.
            aProto.writeFieldStop();
            aProto.writeStructEnd();
        }
     }

	private static void validateStruct(Object data, Class<?> curClass) throws TException {
		try {
        	// Looks up a public no-argument validate method; getMethod throws rather than return
        	// null when none exists.
        	Method meth = curClass.getMethod("validate", (Class[])null);
        	if(meth != null) {
        		meth.invoke(data, (Object[])null);
        	}
        } catch(SecurityException e) {
            Log.error(TAG, "Exception calling validate.  data unvalidated");
        } catch(NoSuchMethodException e) {
            Log.warning(TAG, "No validate method, data unvalidated");
        } catch(IllegalArgumentException e) {
            Log.error(TAG, "Exception calling validate.  data unvalidated", e);
        } catch (IllegalAccessException e) {
            Log.error(TAG, "Exception calling validate.  data unvalidated", e);
        } catch(InvocationTargetException e) {
			// Only a TException thrown by validate itself propagates; any other exception from
			// validate is logged and the data passes.
			Throwable orig = e.getCause();
			if (orig instanceof TException) {
				throw (TException) orig;
			} else {				
	            Log.error(TAG, "Exception calling validate.  data unvalidated", e);
			}
        }
	}

	// Rethrows any throwable, including checked ones, without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is unchecked, so any Throwable is thrown as is; the RuntimeException
		// return type lets callers write throw sneakyThrow(t).
		throw (T) thrown;
	}

}
