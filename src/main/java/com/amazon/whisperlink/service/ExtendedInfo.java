/*
 * Holds six optional descriptive strings about a device (class major and minor, manufacturer,
 * model, OS major and minor) plus an optional nested Dictionary of capabilities, and moves them to
 * and from a field-tagged Protocol stream. A null field means unset: the isSet, unset and
 * setXIsSet methods, the copy constructor, write, equals, hashCode and compareTo all use null to
 * decide whether a field exists. write emits only the non-null fields, each tagged by its static
 * descriptor, then a stop marker. read loops over the incoming fields, dispatching on the field id
 * until it reaches the type-0 end marker.
 */
package com.amazon.whisperlink.service;

import java.io.Serializable;

import unnamed.HashCodeBuilder;
import unnamed.ReadWriteStruct;
import unnamed.CompareUtils;
import unnamed.ProtocolException;
import unnamed.FieldDescriptor;
import unnamed.Protocol;
import unnamed.ProtocolUtil;
import unnamed.StructDescriptor;

public class ExtendedInfo
  implements ReadWriteStruct, Serializable
{

  /**
   * Nested struct sent as field 7; when null it is left out of write, equals, hashCode, compareTo
   * and toString alike.
   */
  public Dictionary capabilities;
  public String deviceClassMajor;
  public String deviceClassMinor;
  public String manufacturer;
  public String model;
  public String OSMajor;
  public String OSMinor;
  /**
   * Each descriptor carries the name, the wire type code and the field id; read's switch matches
   * these same ids and type codes, so changing one here without changing its case in read breaks
   * round-tripping.
   */
  private static final FieldDescriptor DEVICE_CLASS_MAJOR_FIELD_DESC = new FieldDescriptor("deviceClassMajor", (byte)11, (short)1);
  private static final FieldDescriptor DEVICE_CLASS_MINOR_FIELD_DESC = new FieldDescriptor("deviceClassMinor", (byte)11, (short)2);
  private static final FieldDescriptor MANUFACTURER_FIELD_DESC = new FieldDescriptor("manufacturer", (byte)11, (short)3);
  private static final FieldDescriptor MODEL_FIELD_DESC = new FieldDescriptor("model", (byte)11, (short)4);
  private static final FieldDescriptor OSMAJOR_FIELD_DESC = new FieldDescriptor("OSMajor", (byte)11, (short)5);
  private static final FieldDescriptor OSMINOR_FIELD_DESC = new FieldDescriptor("OSMinor", (byte)11, (short)6);
  /**
   * Type 12 is the code read expects before handing the stream to Dictionary.read, as opposed to
   * 11 for the string fields.
   */
  private static final FieldDescriptor CAPABILITIES_FIELD_DESC = new FieldDescriptor("capabilities", (byte)12, (short)7);

  /**
   * Leaves every field null, so writing a fresh instance produces only the struct frame and the
   * stop marker.
   */
  public ExtendedInfo()
  {
  }

  /**
   * Capabilities is not a parameter and stays null until set separately.
   */
  public ExtendedInfo(String deviceClassMajor, String deviceClassMinor, String manufacturer, String model, String osMajor, String osMinor)
  {
    this();
    this.deviceClassMajor = deviceClassMajor;
    this.deviceClassMinor = deviceClassMinor;
    this.manufacturer = manufacturer;
    this.model = model;
    this.OSMajor = osMajor;
    this.OSMinor = osMinor;
  }

  /**
   * The string references are shared, but capabilities gets a new Dictionary built from the
   * other's instead of the same reference; a null other throws NullPointerException on the first
   * isSet call.
   */
  public ExtendedInfo(ExtendedInfo other)
  {
    if (other.isSetDeviceClassMajor())
      this.deviceClassMajor = other.deviceClassMajor;
    if (other.isSetDeviceClassMinor())
      this.deviceClassMinor = other.deviceClassMinor;
    if (other.isSetManufacturer())
      this.manufacturer = other.manufacturer;
    if (other.isSetModel())
      this.model = other.model;
    if (other.isSetOSMajor())
      this.OSMajor = other.OSMajor;
    if (other.isSetOSMinor())
      this.OSMinor = other.OSMinor;
    if (other.isSetCapabilities())
      this.capabilities = new Dictionary(other.capabilities);
  }

  /**
   * Goes through the copy constructor, so how deep the capabilities copy is depends on
   * Dictionary's own copy constructor.
   */
  public ExtendedInfo deepCopy()
  {
    return new ExtendedInfo(this);
  }

  /**
   * Returns the object to the same all-unset state as the no-arg constructor.
   */
  public void clear()
  {
    this.deviceClassMajor = null;
    this.deviceClassMinor = null;
    this.manufacturer = null;
    this.model = null;
    this.OSMajor = null;
    this.OSMinor = null;
    this.capabilities = null;
  }

  public Dictionary getCapabilities()
  {
    return this.capabilities;
  }

  public String getDeviceClassMajor()
  {
    return this.deviceClassMajor;
  }

  public String getDeviceClassMinor()
  {
    return this.deviceClassMinor;
  }

  public String getManufacturer()
  {
    return this.manufacturer;
  }

  public String getModel()
  {
    return this.model;
  }

  public String getOSMajor()
  {
    return this.OSMajor;
  }

  public String getOSMinor()
  {
    return this.OSMinor;
  }

  /**
   * Presence has no separate flag: it is derived from null-ness, so setting a field to null and
   * unsetting it are the same thing.
   */
  public boolean isSetCapabilities()
  {
    return this.capabilities != null;
  }

  public boolean isSetDeviceClassMajor()
  {
    return this.deviceClassMajor != null;
  }

  public boolean isSetDeviceClassMinor()
  {
    return this.deviceClassMinor != null;
  }

  public boolean isSetManufacturer()
  {
    return this.manufacturer != null;
  }

  public boolean isSetModel()
  {
    return this.model != null;
  }

  public boolean isSetOSMajor()
  {
    return this.OSMajor != null;
  }

  public boolean isSetOSMinor()
  {
    return this.OSMinor != null;
  }

  /**
   * Fills fields in place without clearing first, so any field the stream does not contain keeps
   * whatever value it already had; call clear beforehand to start from an empty object.
   */
  @Override
  public void read(Protocol protocol)
    throws ProtocolException
  {
    protocol.readStructBegin();
    // Runs until the type-0 end marker arrives; each pass handles exactly one field, whether it is
    // kept or skipped.
    while (true)
    {
      FieldDescriptor field = protocol.readFieldBegin();
      // a field of type 0 marks the end of the struct
      if (field.type == 0)
      {
        protocol.readStructEnd();
        validate();
        return;
      }
      switch (field.id)
      {
      case 1:
        // A known id with an unexpected type is skipped instead of failing. For example, id 3
        // arriving with type 12 is skipped, and manufacturer keeps its earlier value.
        if (field.type == 11)
          this.deviceClassMajor = protocol.readString();
        else
          ProtocolUtil.skip(protocol, field.type);
        break;
      case 2:
        if (field.type == 11)
          this.deviceClassMinor = protocol.readString();
        else
          ProtocolUtil.skip(protocol, field.type);
        break;
      case 3:
        if (field.type == 11)
          this.manufacturer = protocol.readString();
        else
          ProtocolUtil.skip(protocol, field.type);
        break;
      case 4:
        if (field.type == 11)
          this.model = protocol.readString();
        else
          ProtocolUtil.skip(protocol, field.type);
        break;
      case 5:
        if (field.type == 11)
          this.OSMajor = protocol.readString();
        else
          ProtocolUtil.skip(protocol, field.type);
        break;
      case 6:
        if (field.type == 11)
          this.OSMinor = protocol.readString();
        else
          ProtocolUtil.skip(protocol, field.type);
        break;
      case 7:
        if (field.type == 12)
        {
          // A fresh Dictionary is made on each read, so an existing capabilities object is
          // replaced rather than merged into.
          this.capabilities = new Dictionary();
          this.capabilities.read(protocol);
        }
        else
        {
          ProtocolUtil.skip(protocol, field.type);
        }
        break;
      // Unknown ids are skipped, so streams that carry extra fields still parse and only fields 1
      // to 7 are kept.
      default:
        ProtocolUtil.skip(protocol, field.type);
        break;
      }
      // Called after every field, including skipped ones, so each readFieldBegin stays paired with
      // a readFieldEnd.
      protocol.readFieldEnd();
    }
  }

  public void setCapabilities(Dictionary capabilities)
  {
    this.capabilities = capabilities;
  }

  /**
   * Passing true has no effect, because presence follows the value; only false clears the field.
   * The same holds for every setXIsSet method below.
   */
  public void setCapabilitiesIsSet(boolean isSet)
  {
    if (!isSet)
      this.capabilities = null;
  }

  public void setDeviceClassMajor(String deviceClassMajor)
  {
    this.deviceClassMajor = deviceClassMajor;
  }

  public void setDeviceClassMajorIsSet(boolean isSet)
  {
    if (!isSet)
      this.deviceClassMajor = null;
  }

  public void setDeviceClassMinor(String deviceClassMinor)
  {
    this.deviceClassMinor = deviceClassMinor;
  }

  public void setDeviceClassMinorIsSet(boolean isSet)
  {
    if (!isSet)
      this.deviceClassMinor = null;
  }

  public void setManufacturer(String manufacturer)
  {
    this.manufacturer = manufacturer;
  }

  public void setManufacturerIsSet(boolean isSet)
  {
    if (!isSet)
      this.manufacturer = null;
  }

  public void setModel(String model)
  {
    this.model = model;
  }

  public void setModelIsSet(boolean isSet)
  {
    if (!isSet)
      this.model = null;
  }

  public void setOSMajor(String osMajor)
  {
    this.OSMajor = osMajor;
  }

  public void setOSMajorIsSet(boolean isSet)
  {
    if (!isSet)
      this.OSMajor = null;
  }

  public void setOSMinor(String osMinor)
  {
    this.OSMinor = osMinor;
  }

  public void setOSMinorIsSet(boolean isSet)
  {
    if (!isSet)
      this.OSMinor = null;
  }

  public void unsetCapabilities()
  {
    this.capabilities = null;
  }

  public void unsetDeviceClassMajor()
  {
    this.deviceClassMajor = null;
  }

  public void unsetDeviceClassMinor()
  {
    this.deviceClassMinor = null;
  }

  public void unsetManufacturer()
  {
    this.manufacturer = null;
  }

  public void unsetModel()
  {
    this.model = null;
  }

  public void unsetOSMajor()
  {
    this.OSMajor = null;
  }

  public void unsetOSMinor()
  {
    this.OSMinor = null;
  }

  public void validate()
  {
  }

  /**
   * Fields go out in id order 1 to 7, and null fields are omitted entirely. A reader that reuses
   * an object therefore keeps its old value for any omitted field instead of getting null.
   */
  @Override
  public void write(Protocol protocol)
    throws ProtocolException
  {
    validate();
    // Only the field ids and types are checked by read; the struct name passed here is not used by
    // the read side shown.
    protocol.writeStructBegin(new StructDescriptor("ExtendedInfo"));
    if (this.deviceClassMajor != null)
    {
      protocol.writeFieldBegin(DEVICE_CLASS_MAJOR_FIELD_DESC);
      protocol.writeString(this.deviceClassMajor);
      protocol.writeFieldEnd();
    }
    if (this.deviceClassMinor != null)
    {
      protocol.writeFieldBegin(DEVICE_CLASS_MINOR_FIELD_DESC);
      protocol.writeString(this.deviceClassMinor);
      protocol.writeFieldEnd();
    }
    if (this.manufacturer != null)
    {
      protocol.writeFieldBegin(MANUFACTURER_FIELD_DESC);
      protocol.writeString(this.manufacturer);
      protocol.writeFieldEnd();
    }
    if (this.model != null)
    {
      protocol.writeFieldBegin(MODEL_FIELD_DESC);
      protocol.writeString(this.model);
      protocol.writeFieldEnd();
    }
    if (this.OSMajor != null)
    {
      protocol.writeFieldBegin(OSMAJOR_FIELD_DESC);
      protocol.writeString(this.OSMajor);
      protocol.writeFieldEnd();
    }
    if (this.OSMinor != null)
    {
      protocol.writeFieldBegin(OSMINOR_FIELD_DESC);
      protocol.writeString(this.OSMinor);
      protocol.writeFieldEnd();
    }
    if ((this.capabilities != null) && (this.capabilities != null))
    {
      protocol.writeFieldBegin(CAPABILITIES_FIELD_DESC);
      this.capabilities.write(protocol);
      protocol.writeFieldEnd();
    }
    // Writes the end marker that read's type-0 check waits for; without it, read would go on
    // consuming whatever follows in the stream.
    protocol.writeFieldStop();
    protocol.writeStructEnd();
  }

  /**
   * An object of another class is ordered by comparing class names; a null argument throws
   * NullPointerException at getClass. Otherwise fields are compared in id order, first by presence
   * and then, only if both are set, by value, and the first nonzero result decides. For example,
   * two objects with equal deviceClassMajor and deviceClassMinor but different manufacturer get
   * the manufacturer comparison.
   */
  public int compareTo(Object other)
  {
    int i;
    if (!getClass().equals(other.getClass()))
    {
      i = getClass().getName().compareTo(other.getClass().getName());
      return i;
    }
    ExtendedInfo that = (ExtendedInfo)other;
    i = CompareUtils.compareTo(isSetDeviceClassMajor(), that.isSetDeviceClassMajor());
    if (i != 0)
      return i;
    if (isSetDeviceClassMajor())
    {
      i = CompareUtils.compareTo(this.deviceClassMajor, that.deviceClassMajor);
      if (i != 0)
        return i;
    }
    i = CompareUtils.compareTo(isSetDeviceClassMinor(), that.isSetDeviceClassMinor());
    if (i != 0)
      return i;
    if (isSetDeviceClassMinor())
    {
      i = CompareUtils.compareTo(this.deviceClassMinor, that.deviceClassMinor);
      if (i != 0)
        return i;
    }
    i = CompareUtils.compareTo(isSetManufacturer(), that.isSetManufacturer());
    if (i != 0)
      return i;
    if (isSetManufacturer())
    {
      i = CompareUtils.compareTo(this.manufacturer, that.manufacturer);
      if (i != 0)
        return i;
    }
    i = CompareUtils.compareTo(isSetModel(), that.isSetModel());
    if (i != 0)
      return i;
    if (isSetModel())
    {
      i = CompareUtils.compareTo(this.model, that.model);
      if (i != 0)
        return i;
    }
    i = CompareUtils.compareTo(isSetOSMajor(), that.isSetOSMajor());
    if (i != 0)
      return i;
    if (isSetOSMajor())
    {
      i = CompareUtils.compareTo(this.OSMajor, that.OSMajor);
      if (i != 0)
        return i;
    }
    i = CompareUtils.compareTo(isSetOSMinor(), that.isSetOSMinor());
    if (i != 0)
      return i;
    if (isSetOSMinor())
    {
      i = CompareUtils.compareTo(this.OSMinor, that.OSMinor);
      if (i != 0)
        return i;
    }
    i = CompareUtils.compareTo(isSetCapabilities(), that.isSetCapabilities());
    if (i != 0)
      return i;
    if (isSetCapabilities())
    {
      // Relies on Dictionary's own ordering; that.capabilities is known to be non-null here
      // because the presence comparison above returned 0.
      i = this.capabilities.compareTo(that.capabilities);
      if (i != 0)
        return i;
    }
    return 0;
  }

  @Override
  public boolean equals(Object other)
  {
    // Routes to the typed overload; null and objects of other types are never equal.
    if ((other != null) && (other instanceof ExtendedInfo))
      return equals((ExtendedInfo)other);
    return false;
  }

  /**
   * Each field matches if both sides are unset, or if both are set with equal values. For example,
   * model "X" on one side and null on the other returns false, while null on both sides passes
   * that field.
   */
  public boolean equals(ExtendedInfo other)
  {
    if (other == null)
      return false;
    boolean thisPresent = isSetDeviceClassMajor();
    boolean thatPresent = other.isSetDeviceClassMajor();
    // The short-circuit order matters: the value equals call is only reached when both are
    // present, so it never dereferences null.
    if ((thisPresent || thatPresent) && (!thisPresent || !thatPresent || !this.deviceClassMajor.equals(other.deviceClassMajor)))
      return false;
    thisPresent = isSetDeviceClassMinor();
    thatPresent = other.isSetDeviceClassMinor();
    if ((thisPresent || thatPresent) && (!thisPresent || !thatPresent || !this.deviceClassMinor.equals(other.deviceClassMinor)))
      return false;
    thisPresent = isSetManufacturer();
    thatPresent = other.isSetManufacturer();
    if ((thisPresent || thatPresent) && (!thisPresent || !thatPresent || !this.manufacturer.equals(other.manufacturer)))
      return false;
    thisPresent = isSetModel();
    thatPresent = other.isSetModel();
    if ((thisPresent || thatPresent) && (!thisPresent || !thatPresent || !this.model.equals(other.model)))
      return false;
    thisPresent = isSetOSMajor();
    thatPresent = other.isSetOSMajor();
    if ((thisPresent || thatPresent) && (!thisPresent || !thatPresent || !this.OSMajor.equals(other.OSMajor)))
      return false;
    thisPresent = isSetOSMinor();
    thatPresent = other.isSetOSMinor();
    if ((thisPresent || thatPresent) && (!thisPresent || !thatPresent || !this.OSMinor.equals(other.OSMinor)))
      return false;
    thisPresent = isSetCapabilities();
    thatPresent = other.isSetCapabilities();
    if ((thisPresent || thatPresent) && (!thisPresent || !thatPresent || !this.capabilities.equals(other.capabilities)))
      return false;
    return true;
  }

  /**
   * Appends a presence flag before each value and covers the same seven fields as equals, so
   * objects that are equal always produce the same hash.
   */
  @Override
  public int hashCode()
  {
    HashCodeBuilder builder = new HashCodeBuilder();
    boolean present = isSetDeviceClassMajor();
    builder.append(present);
    if (present)
      builder.append(this.deviceClassMajor);
    present = isSetDeviceClassMinor();
    builder.append(present);
    if (present)
      builder.append(this.deviceClassMinor);
    present = isSetManufacturer();
    builder.append(present);
    if (present)
      builder.append(this.manufacturer);
    present = isSetModel();
    builder.append(present);
    if (present)
      builder.append(this.model);
    present = isSetOSMajor();
    builder.append(present);
    if (present)
      builder.append(this.OSMajor);
    present = isSetOSMinor();
    builder.append(present);
    if (present)
      builder.append(this.OSMinor);
    present = isSetCapabilities();
    builder.append(present);
    if (present)
      builder.append(this.capabilities);
    return builder.toHashCode();
  }

  /**
   * Always prints all six strings, showing "null" for unset ones, but adds capabilities only when
   * it is set. The inner null check is therefore never taken, and an unset capabilities leaves no
   * trace in the output.
   */
  @Override
  public String toString()
  {
    StringBuffer buffer = new StringBuffer("ExtendedInfo(");
    buffer.append("deviceClassMajor:");
    if (this.deviceClassMajor == null)
      buffer.append("null");
    else
      buffer.append(this.deviceClassMajor);
    buffer.append(", ");
    buffer.append("deviceClassMinor:");
    if (this.deviceClassMinor == null)
      buffer.append("null");
    else
      buffer.append(this.deviceClassMinor);
    buffer.append(", ");
    buffer.append("manufacturer:");
    if (this.manufacturer == null)
      buffer.append("null");
    else
      buffer.append(this.manufacturer);
    buffer.append(", ");
    buffer.append("model:");
    if (this.model == null)
      buffer.append("null");
    else
      buffer.append(this.model);
    buffer.append(", ");
    buffer.append("OSMajor:");
    if (this.OSMajor == null)
      buffer.append("null");
    else
      buffer.append(this.OSMajor);
    buffer.append(", ");
    buffer.append("OSMinor:");
    if (this.OSMinor == null)
      buffer.append("null");
    else
      buffer.append(this.OSMinor);
    if (isSetCapabilities())
    {
      buffer.append(", ");
      buffer.append("capabilities:");
      if (this.capabilities == null)
        buffer.append("null");
      else
        buffer.append(this.capabilities);
    }
    buffer.append(")");
    return buffer.toString();
  }
}
